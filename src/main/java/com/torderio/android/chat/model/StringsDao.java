/*
 * Reads and writes Strings rows for the greenDAO base class with the same hooks as the other DAOs:
 * bind an entity's fields into an insert or update statement, and rebuild an entity from a cursor
 * row. Four of the five columns accept NULL. LANGUAGE_ID does not, because it backs a primitive
 * long.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table STRINGS.
 */
public class StringsDao extends AbstractDao<Strings, Long> {

    /**
     * The create and drop SQL write the table name out literally rather than reading this
     * constant, so a rename must change all three.
     */
    public static final String TABLENAME = "STRINGS";

    /**
     * Properties of entity Strings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set marks _id as the key. Each ordinal equals the
         * column's cursor position relative to offset.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
        public final static Property Code = new Property(3, String.class, "code", false, "CODE");
        public final static Property LanguageId = new Property(4, long.class, "languageId", false, "LANGUAGE_ID");
    }

    public StringsDao(DaoConfig config) {
        super(config);
    }

    public StringsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'STRINGS' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'KEY' TEXT ," + // 1: key
                "'VALUE' TEXT ," + // 2: value
                "'CODE' TEXT ," + // 3: code
                "'LANGUAGE_ID' INTEGER NOT NULL);"); // 4: languageId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STRINGS'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Strings entity) {
        // Resets the reused statement so that columns left unbound below are NULL for this entity,
        // not values left over from an earlier one.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }

        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(4, code);
        }

        // languageId is a primitive, so it is always bound and never skipped. An unset value is
        // stored as 0, which the NOT NULL constraint accepts.
        stmt.bindLong(5, entity.getLanguageId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Strings readEntity(Cursor cursor, int offset) {
        Strings entity = new Strings();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Strings entity, int offset) {
        // isNull is checked first so that a NULL id stays null instead of being read as a number.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // No isNull check here: the column is NOT NULL, so a value is always present.
        entity.setLanguageId(cursor.getLong(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(Strings entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Strings entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class pass the new row id to updateKeyAfterInsert after an
        // insert.
        return true;
    }

}
