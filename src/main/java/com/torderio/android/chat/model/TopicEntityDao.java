/*
 * Maps TopicEntity objects to a 23-column SQLite table for the greenDAO base class. The base class
 * calls bindValues when inserting or updating, and the read methods when loading rows. Each
 * column's position appears in three places that must agree: the Properties ordinal, the bind
 * index (ordinal plus one) and the cursor offset (ordinal added to offset). The key and nineteen
 * text columns are nullable; the last three back primitives and are NOT NULL. Booleans travel as
 * the integers 1 and 0.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TOPIC_ENTITY.
 */
public class TopicEntityDao extends AbstractDao<TopicEntity, Long> {

    /**
     * The create and drop SQL spell the table name out rather than reading this constant, so a
     * rename has to change all three.
     */
    public static final String TABLENAME = "TOPIC_ENTITY";

    /**
     * Properties of entity TopicEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the key flag true makes _id the primary key. The other 22 properties are
         * non-key, with ordinals 1 to 22 matching the cursor positions read in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TopicId = new Property(1, String.class, "topicId", false, "TOPIC_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Image = new Property(3, String.class, "image", false, "IMAGE");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property SubType = new Property(5, String.class, "subType", false, "SUB_TYPE");
        public final static Property PathSub = new Property(6, String.class, "pathSub", false, "PATH_SUB");
        public final static Property PathPub = new Property(7, String.class, "pathPub", false, "PATH_PUB");
        public final static Property CreatorId = new Property(8, String.class, "creatorId", false, "CREATOR_ID");
        public final static Property CreatorName = new Property(9, String.class, "creatorName", false, "CREATOR_NAME");
        public final static Property CreatorAvatar = new Property(10, String.class, "creatorAvatar", false, "CREATOR_AVATAR");
        public final static Property GameId = new Property(11, String.class, "gameId", false, "GAME_ID");
        public final static Property GameName = new Property(12, String.class, "gameName", false, "GAME_NAME");
        public final static Property GameIcon = new Property(13, String.class, "gameIcon", false, "GAME_ICON");
        public final static Property GamePackageName = new Property(14, String.class, "gamePackageName", false, "GAME_PACKAGE_NAME");
        public final static Property AliasId = new Property(15, String.class, "aliasId", false, "ALIAS_ID");
        public final static Property AliasName = new Property(16, String.class, "aliasName", false, "ALIAS_NAME");
        public final static Property AliasAvatar = new Property(17, String.class, "aliasAvatar", false, "ALIAS_AVATAR");
        public final static Property LastMessage = new Property(18, String.class, "lastMessage", false, "LAST_MESSAGE");
        public final static Property Time = new Property(19, String.class, "time", false, "TIME");
        /**
         * Declared boolean.class while the column is INTEGER; bindValues and readEntity convert
         * between the two.
         */
        public final static Property Notification = new Property(20, boolean.class, "notification", false, "NOTIFICATION");
        public final static Property Unread = new Property(21, boolean.class, "unread", false, "UNREAD");
        /**
         * Ordinal 22 is the last column, so a row read at offset spans offset to offset + 22.
         */
        public final static Property Qos = new Property(22, int.class, "qos", false, "QOS");
    }

    /**
     * Takes a config with no session; the two-argument form also passes the DaoSession this DAO
     * belongs to.
     */
    public TopicEntityDao(DaoConfig config) {
        super(config);
    }

    public TopicEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is false and the table already exists, execSQL throws, so a caller
        // recreating the schema must call dropTable first.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Each column name here must equal the name given in Properties; the trailing comments
        // give the matching ordinal.
        db.execSQL("CREATE TABLE " + constraint + "'TOPIC_ENTITY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TOPIC_ID' TEXT ," + // 1: topicId
                "'NAME' TEXT ," + // 2: name
                "'IMAGE' TEXT ," + // 3: image
                "'TYPE' TEXT ," + // 4: type
                "'SUB_TYPE' TEXT ," + // 5: subType
                "'PATH_SUB' TEXT ," + // 6: pathSub
                "'PATH_PUB' TEXT ," + // 7: pathPub
                "'CREATOR_ID' TEXT ," + // 8: creatorId
                "'CREATOR_NAME' TEXT ," + // 9: creatorName
                "'CREATOR_AVATAR' TEXT ," + // 10: creatorAvatar
                "'GAME_ID' TEXT ," + // 11: gameId
                "'GAME_NAME' TEXT ," + // 12: gameName
                "'GAME_ICON' TEXT ," + // 13: gameIcon
                "'GAME_PACKAGE_NAME' TEXT ," + // 14: gamePackageName
                "'ALIAS_ID' TEXT ," + // 15: aliasId
                "'ALIAS_NAME' TEXT ," + // 16: aliasName
                "'ALIAS_AVATAR' TEXT ," + // 17: aliasAvatar
                "'LAST_MESSAGE' TEXT ," + // 18: lastMessage
                "'TIME' TEXT ," + // 19: time
                "'NOTIFICATION' INTEGER NOT NULL ," + // 20: notification
                "'UNREAD' INTEGER NOT NULL ," + // 21: unread
                "'QOS' INTEGER NOT NULL);"); // 22: qos
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TOPIC_ENTITY'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TopicEntity entity) {
        // Required because the statement is reused between entities and null strings below are
        // skipped rather than bound. Without the reset, a null name would keep the previous
        // entity's name.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so SQLite assigns the row id on insert;
            // updateKeyAfterInsert then copies it back.
            stmt.bindLong(1, id);
        }

        String topicId = entity.getTopicId();
        if (topicId != null) {
            // Each string is bound at its ordinal plus one; for example, TopicId is ordinal 1 and
            // binds at index 2.
            stmt.bindString(2, topicId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(4, image);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }

        String subType = entity.getSubType();
        if (subType != null) {
            stmt.bindString(6, subType);
        }

        String pathSub = entity.getPathSub();
        if (pathSub != null) {
            stmt.bindString(7, pathSub);
        }

        String pathPub = entity.getPathPub();
        if (pathPub != null) {
            stmt.bindString(8, pathPub);
        }

        String creatorId = entity.getCreatorId();
        if (creatorId != null) {
            stmt.bindString(9, creatorId);
        }

        String creatorName = entity.getCreatorName();
        if (creatorName != null) {
            stmt.bindString(10, creatorName);
        }

        String creatorAvatar = entity.getCreatorAvatar();
        if (creatorAvatar != null) {
            stmt.bindString(11, creatorAvatar);
        }

        String gameId = entity.getGameId();
        if (gameId != null) {
            stmt.bindString(12, gameId);
        }

        String gameName = entity.getGameName();
        if (gameName != null) {
            stmt.bindString(13, gameName);
        }

        String gameIcon = entity.getGameIcon();
        if (gameIcon != null) {
            stmt.bindString(14, gameIcon);
        }

        String gamePackageName = entity.getGamePackageName();
        if (gamePackageName != null) {
            stmt.bindString(15, gamePackageName);
        }

        String aliasId = entity.getAliasId();
        if (aliasId != null) {
            stmt.bindString(16, aliasId);
        }

        String aliasName = entity.getAliasName();
        if (aliasName != null) {
            stmt.bindString(17, aliasName);
        }

        String aliasAvatar = entity.getAliasAvatar();
        if (aliasAvatar != null) {
            stmt.bindString(18, aliasAvatar);
        }

        String lastMessage = entity.getLastMessage();
        if (lastMessage != null) {
            stmt.bindString(19, lastMessage);
        }

        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(20, time);
        }

        // SQLite has no boolean type, so true is stored as 1 and false as 0. Being primitive,
        // these three fields are always bound and satisfy NOT NULL.
        stmt.bindLong(21, entity.getNotification() ? 1L : 0L);

        stmt.bindLong(22, entity.getUnread() ? 1L : 0L);

        stmt.bindLong(23, entity.getQos());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row. It is 0 for a plain
        // table query and larger when these columns follow others in the same row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TopicEntity readEntity(Cursor cursor, int offset) {
        // Builds a new entity and fills it through the three-argument overload, so both paths read
        // columns the same way.
        TopicEntity entity = new TopicEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TopicEntity entity, int offset) {
        // isNull is checked before each nullable read so that a NULL column gives null; for
        // example, a row with no LAST_MESSAGE yields a null getLastMessage().
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTopicId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSubType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPathSub(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPathPub(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCreatorId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCreatorName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCreatorAvatar(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setGameId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setGameName(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setGameIcon(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setGamePackageName(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setAliasId(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setAliasName(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setAliasAvatar(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setLastMessage(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setTime(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        // Any nonzero value reads as true, so a stored 2 also means on. No isNull check is needed
        // because the column is NOT NULL.
        entity.setNotification(cursor.getShort(offset + 20) != 0);
        entity.setUnread(cursor.getShort(offset + 21) != 0);
        // QOS comes back exactly as stored; no range check is made here.
        entity.setQos(cursor.getInt(offset + 22));
    }

    @Override
    protected Long updateKeyAfterInsert(TopicEntity entity, long rowId) {
        // The base class calls this with the row id of a fresh insert. Writing it into the entity
        // lets a later update or delete find the same row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TopicEntity entity) {
        // Returns null both for a null entity and for one never inserted, since its id is still
        // null.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class write the new row id back through
        // updateKeyAfterInsert after each insert.
        return true;
    }

}
