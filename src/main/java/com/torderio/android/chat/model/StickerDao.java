/*
 * Maps Sticker to the four-column STICKER table: bindValues writes the fields into statement slots
 * 1 to 4, readEntity reads them from cursor offsets 0 to 3, and updateKeyAfterInsert stores the
 * generated row id. Properties, createTable and both the read and write paths share one column
 * order that must change together.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table STICKER.
 */
public class StickerDao extends AbstractDao<Sticker, Long> {

    public static final String TABLENAME = "STICKER";

    /**
     * Properties of entity Sticker.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n is the cursor offset for that field and statement slot n + 1, so StickerUrl is
         * offset 3 and slot 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StickerPackId = new Property(1, long.class, "stickerPackId", false, "STICKER_PACK_ID");
        public final static Property StickerId = new Property(2, String.class, "stickerId", false, "STICKER_ID");
        public final static Property StickerUrl = new Property(3, String.class, "stickerUrl", false, "STICKER_URL");
    }

    public StickerDao(DaoConfig config) {
        super(config);
    }

    public StickerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // STICKER_PACK_ID is NOT NULL to match the primitive field, while the sticker id and URL
        // may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "'STICKER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'STICKER_PACK_ID' INTEGER NOT NULL ," + // 1: stickerPackId
                "'STICKER_ID' TEXT ," + // 2: stickerId
                "'STICKER_URL' TEXT);"); // 3: stickerUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STICKER'";
        // Removes every stored sticker along with the table.
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Sticker entity) {
        // Clears the previous entity's values on the reused statement, so a null stickerId or
        // stickerUrl is written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 NULL, and SQLite assigns the next rowid on insert.
            stmt.bindLong(1, id);
        }

        stmt.bindLong(2, entity.getStickerPackId());

        String stickerId = entity.getStickerId();
        if (stickerId != null) {
            stmt.bindString(3, stickerId);
        }

        String stickerUrl = entity.getStickerUrl();
        if (stickerUrl != null) {
            stmt.bindString(4, stickerUrl);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Sticker readEntity(Cursor cursor, int offset) {
        Sticker entity = new Sticker();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Sticker entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Read without an isNull check, since the column is NOT NULL.
        entity.setStickerPackId(cursor.getLong(offset + 1));
        entity.setStickerId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStickerUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(Sticker entity, long rowId) {
        // Copies the new row id into the entity so it can later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Sticker entity) {
        // Returns null for a null entity or an unsaved one.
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
