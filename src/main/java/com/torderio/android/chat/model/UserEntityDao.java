/*
 * Maps UserEntity objects to an eight-column SQLite table for the greenDAO base class. bindValues
 * fills insert and update statements, while readKey and readEntity rebuild objects from cursor
 * rows. TOPIC_ID and LEVEL back primitives and are NOT NULL; the other five non-key columns are
 * nullable text. Bind indexes are the Properties ordinal plus one and cursor reads use ordinal
 * plus offset, so these must move together.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table USER_ENTITY.
 */
public class UserEntityDao extends AbstractDao<UserEntity, Long> {

    /**
     * The SQL in createTable and dropTable names the table literally, so a rename must change it
     * there as well.
     */
    public static final String TABLENAME = "USER_ENTITY";

    /**
     * Properties of entity UserEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Uses primitive long.class, matching the NOT NULL column. createTable declares no foreign
         * key, so the database does not tie this value to any other table.
         */
        public final static Property TopicId = new Property(1, long.class, "topicId", false, "TOPIC_ID");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        public final static Property AliasId = new Property(3, String.class, "aliasId", false, "ALIAS_ID");
        public final static Property Avatar = new Property(4, String.class, "avatar", false, "AVATAR");
        public final static Property DisplayName = new Property(5, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Role = new Property(6, String.class, "role", false, "ROLE");
        public final static Property Level = new Property(7, int.class, "level", false, "LEVEL");
    }

    public UserEntityDao(DaoConfig config) {
        super(config);
    }

    public UserEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, execSQL throws if the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'USER_ENTITY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TOPIC_ID' INTEGER NOT NULL ," + // 1: topicId
                "'USER_ID' TEXT ," + // 2: userId
                "'ALIAS_ID' TEXT ," + // 3: aliasId
                "'AVATAR' TEXT ," + // 4: avatar
                "'DISPLAY_NAME' TEXT ," + // 5: displayName
                "'ROLE' TEXT ," + // 6: role
                "'LEVEL' INTEGER NOT NULL);"); // 7: level
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_ENTITY'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserEntity entity) {
        // The statement is reused and null strings below are left unbound, so this reset is what
        // makes them NULL instead of the previous entity's values.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Bound unconditionally because it is primitive; an entity whose topicId was never set is
        // stored with 0.
        stmt.bindLong(2, entity.getTopicId());

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }

        String aliasId = entity.getAliasId();
        if (aliasId != null) {
            stmt.bindString(4, aliasId);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(5, avatar);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(6, displayName);
        }

        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(7, role);
        }

        // Level, ordinal 7, is the last parameter at index 8 and is always bound.
        stmt.bindLong(8, entity.getLevel());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks where this entity's columns start in the row. _id sits at offset + 0 and
        // may be NULL, which gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserEntity readEntity(Cursor cursor, int offset) {
        UserEntity entity = new UserEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // No isNull check here because the column is NOT NULL.
        entity.setTopicId(cursor.getLong(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAliasId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAvatar(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDisplayName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRole(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLevel(cursor.getInt(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(UserEntity entity, long rowId) {
        // Writes back the row id SQLite chose for the insert, so an entity inserted with a null id
        // carries its key afterward.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class set the key through updateKeyAfterInsert after an
        // insert.
        return true;
    }

}
