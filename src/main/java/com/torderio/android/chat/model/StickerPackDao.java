/*
 * Maps StickerPack objects to rows of a four-column SQLite table for the greenDAO base class,
 * which calls these hooks when inserting, loading and updating. Each column has a Properties
 * ordinal, a 1-based bind index (ordinal plus one) and a cursor position (offset plus ordinal),
 * and all three must agree. A column added or moved has to change every one of them together. The
 * _id column is the row key and stays null until SQLite assigns it.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table STICKER_PACK.
 */
public class StickerPackDao extends AbstractDao<StickerPack, Long> {

    public static final String TABLENAME = "STICKER_PACK";

    /**
     * Properties of entity StickerPack.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StickerPackId = new Property(1, String.class, "stickerPackId", false, "STICKER_PACK_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property TabIcon = new Property(3, String.class, "tabIcon", false, "TAB_ICON");
    }

    public StickerPackDao(DaoConfig config) {
        super(config);
    }

    public StickerPackDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, an existing table makes execSQL throw, so code that recreates
        // the table must call dropTable first.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'STICKER_PACK' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'STICKER_PACK_ID' TEXT ," + // 1: stickerPackId
                "'NAME' TEXT ," + // 2: name
                "'TAB_ICON' TEXT);"); // 3: tabIcon
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STICKER_PACK'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, StickerPack entity) {
        // The statement is reused between entities and null fields below are skipped rather than
        // bound. Without this reset a null name would keep the previous entity's name instead of
        // becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so SQLite picks the row id itself on insert.
            stmt.bindLong(1, id);
        }

        String stickerPackId = entity.getStickerPackId();
        if (stickerPackId != null) {
            stmt.bindString(2, stickerPackId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String tabIcon = entity.getTabIcon();
        if (tabIcon != null) {
            stmt.bindString(4, tabIcon);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, 0 for a plain table
        // query, so _id is read at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public StickerPack readEntity(Cursor cursor, int offset) {
        StickerPack entity = new StickerPack();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, StickerPack entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStickerPackId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTabIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(StickerPack entity, long rowId) {
        // Called after an insert with the row id SQLite assigned. For example, an entity inserted
        // with a null id into an empty table gets 1 written back, so later updates and deletes
        // find that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(StickerPack entity) {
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
