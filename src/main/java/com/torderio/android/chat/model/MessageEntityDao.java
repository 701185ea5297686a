/*
 * Maps MessageEntity to the MESSAGE_ENTITY SQLite table for greenDAO's AbstractDao, which drives
 * the calls: bindValues fills an insert or update statement, readEntity rebuilds an entity from a
 * cursor row, and updateKeyAfterInsert hands the generated row id back. All three rely on one
 * fixed column order, given by the Properties ordinals and the createTable column list. A column
 * that is added or moved has to change in all of them together, keeping statement slots one higher
 * than cursor offsets. createTable and dropTable are static and work on a raw database.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table MESSAGE_ENTITY.
 */
public class MessageEntityDao extends AbstractDao<MessageEntity, Long> {

    /**
     * Table name matching the text hard-coded in createTable and dropTable.
     */
    public static final String TABLENAME = "MESSAGE_ENTITY";

    /**
     * Properties of entity MessageEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, mapped to the _id column. Every ordinal equals the cursor
         * offset readEntity uses for that field; for example, Timestamp is 9, read at offset + 9
         * and bound to slot 10.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TopicId = new Property(1, long.class, "topicId", false, "TOPIC_ID");
        public final static Property MessageId = new Property(2, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property Text = new Property(4, String.class, "text", false, "TEXT");
        public final static Property TextColor = new Property(5, String.class, "textColor", false, "TEXT_COLOR");
        public final static Property FromUserId = new Property(6, String.class, "fromUserId", false, "FROM_USER_ID");
        public final static Property FromAliasId = new Property(7, String.class, "fromAliasId", false, "FROM_ALIAS_ID");
        public final static Property FromUserName = new Property(8, String.class, "fromUserName", false, "FROM_USER_NAME");
        public final static Property Timestamp = new Property(9, String.class, "timestamp", false, "TIMESTAMP");
        public final static Property Status = new Property(10, int.class, "status", false, "STATUS");
        public final static Property Width = new Property(11, int.class, "width", false, "WIDTH");
        public final static Property Height = new Property(12, int.class, "height", false, "HEIGHT");
        public final static Property Length = new Property(13, long.class, "length", false, "LENGTH");
        public final static Property AttachmentId = new Property(14, String.class, "attachmentId", false, "ATTACHMENT_ID");
        public final static Property AttachmentUrl = new Property(15, String.class, "attachmentUrl", false, "ATTACHMENT_URL");
        public final static Property AttachmentThumb = new Property(16, String.class, "attachmentThumb", false, "ATTACHMENT_THUMB");
        public final static Property StickerId = new Property(17, String.class, "stickerId", false, "STICKER_ID");
    }

    /**
     * Builds a DAO with no session; MessageEntity has no relations that would need one.
     */
    public MessageEntityDao(DaoConfig config) {
        super(config);
    }

    public MessageEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // '_id' INTEGER PRIMARY KEY makes the key an alias of SQLite's rowid, so an insert with a
        // NULL id lets SQLite pick the next free number. Columns for primitive fields are NOT NULL
        // because bindValues always binds them; string columns allow NULL.
        db.execSQL("CREATE TABLE " + constraint + "'MESSAGE_ENTITY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TOPIC_ID' INTEGER NOT NULL ," + // 1: topicId
                "'MESSAGE_ID' TEXT ," + // 2: messageId
                "'TYPE' TEXT ," + // 3: type
                "'TEXT' TEXT ," + // 4: text
                "'TEXT_COLOR' TEXT ," + // 5: textColor
                "'FROM_USER_ID' TEXT ," + // 6: fromUserId
                "'FROM_ALIAS_ID' TEXT ," + // 7: fromAliasId
                "'FROM_USER_NAME' TEXT ," + // 8: fromUserName
                "'TIMESTAMP' TEXT ," + // 9: timestamp
                "'STATUS' INTEGER NOT NULL ," + // 10: status
                "'WIDTH' INTEGER NOT NULL ," + // 11: width
                "'HEIGHT' INTEGER NOT NULL ," + // 12: height
                "'LENGTH' INTEGER NOT NULL ," + // 13: length
                "'ATTACHMENT_ID' TEXT ," + // 14: attachmentId
                "'ATTACHMENT_URL' TEXT ," + // 15: attachmentUrl
                "'ATTACHMENT_THUMB' TEXT ," + // 16: attachmentThumb
                "'STICKER_ID' TEXT);"); // 17: stickerId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Deletes the table and every stored message; with ifExists false, a missing table makes
        // execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MESSAGE_ENTITY'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MessageEntity entity) {
        // The statement is reused across rows, so old bindings are wiped first; a slot skipped
        // below then stays NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves slot 1 NULL, so an insert gets a fresh row id from SQLite.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Primitive fields are bound without a null check, matching their NOT NULL columns.
        stmt.bindLong(2, entity.getTopicId());

        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(3, messageId);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(5, text);
        }

        String textColor = entity.getTextColor();
        if (textColor != null) {
            stmt.bindString(6, textColor);
        }

        String fromUserId = entity.getFromUserId();
        if (fromUserId != null) {
            stmt.bindString(7, fromUserId);
        }

        String fromAliasId = entity.getFromAliasId();
        if (fromAliasId != null) {
            stmt.bindString(8, fromAliasId);
        }

        String fromUserName = entity.getFromUserName();
        if (fromUserName != null) {
            stmt.bindString(9, fromUserName);
        }

        String timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindString(10, timestamp);
        }

        // Slots 11 to 14 hold status, width, height and length; each int widens to long for
        // bindLong without loss.
        stmt.bindLong(11, entity.getStatus());

        stmt.bindLong(12, entity.getWidth());

        stmt.bindLong(13, entity.getHeight());

        stmt.bindLong(14, entity.getLength());

        String attachmentId = entity.getAttachmentId();
        if (attachmentId != null) {
            stmt.bindString(15, attachmentId);
        }

        String attachmentUrl = entity.getAttachmentUrl();
        if (attachmentUrl != null) {
            stmt.bindString(16, attachmentUrl);
        }

        String attachmentThumb = entity.getAttachmentThumb();
        if (attachmentThumb != null) {
            stmt.bindString(17, attachmentThumb);
        }

        String stickerId = entity.getStickerId();
        if (stickerId != null) {
            // stickerId, at ordinal 17, takes the last slot, 18.
            stmt.bindString(18, stickerId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the given offset; a NULL there yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public MessageEntity readEntity(Cursor cursor, int offset) {
        MessageEntity entity = new MessageEntity();
        // Delegates to the three-argument form, so a new entity and a reused one are filled by the
        // same code.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MessageEntity entity, int offset) {
        // Offsets are relative to where this entity's columns start in the cursor, so the same
        // code works when they are not the first columns; with offset 0, TIMESTAMP is column 9.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // NOT NULL columns are read without an isNull check; string columns check first, so a NULL
        // stays null instead of being read as a string.
        entity.setTopicId(cursor.getLong(offset + 1));
        entity.setMessageId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTextColor(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFromUserId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFromAliasId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFromUserName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTimestamp(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setStatus(cursor.getInt(offset + 10));
        entity.setWidth(cursor.getInt(offset + 11));
        entity.setHeight(cursor.getInt(offset + 12));
        entity.setLength(cursor.getLong(offset + 13));
        entity.setAttachmentId(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setAttachmentUrl(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setAttachmentThumb(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setStickerId(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
    }

    @Override
    protected Long updateKeyAfterInsert(MessageEntity entity, long rowId) {
        // Stores SQLite's new row id in the entity, so a later update or delete through this DAO
        // finds the row by it.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MessageEntity entity) {
        // A null entity, or one never inserted, gives a null key.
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
