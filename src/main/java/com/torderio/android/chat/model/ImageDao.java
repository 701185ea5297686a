/*
 * greenDAO mapping between Image objects and the SQLite IMAGE table. createTable and dropTable
 * manage the schema. bindValues fills insert and update statements from an entity, and readKey and
 * readEntity rebuild an entity from a cursor. All of them use the same column order, _id, NAME,
 * VALUE, which must match the ordinals in Properties.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table IMAGE.
 */
public class ImageDao extends AbstractDao<Image, Long> {

    public static final String TABLENAME = "IMAGE";

    /**
     * Properties of entity Image.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key is stored in '_id', the column name that Android cursor adapters expect.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
    }

    public ImageDao(DaoConfig config) {
        super(config);
    }

    public ImageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true this runs CREATE TABLE IF NOT EXISTS, so calling it on a database
        // that already has the table does nothing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'IMAGE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT ," + // 1: name
                "'VALUE' TEXT);"); // 2: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'IMAGE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Image entity) {
        // The statement is reused, so old bindings are cleared first; a null field then stays
        // unbound and is written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // SQLite bind positions start at 1, so property ordinal n binds at n + 1: name binds
            // at 2 and value at 3.
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Image readEntity(Cursor cursor, int offset) {
        Image entity = new Image();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Image entity, int offset) {
        // isNull is checked first because reading NULL with getLong gives 0, which would look like
        // a real id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(Image entity, long rowId) {
        // After an insert with a null id, the row id SQLite chose is copied back into the entity.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Image entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
