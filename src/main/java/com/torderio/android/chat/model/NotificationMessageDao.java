/*
 * Maps NotificationMessage to the NOTIFICATION_MESSAGE table and answers the to-many lookup behind
 * Notification.getMessages. That lookup builds a WHERE NOTIFICATION_ID = ? query once and caches
 * it for the life of the DAO. On each call it binds the notification id into a thread-local copy
 * of the query before listing the matching rows.
 */
package com.torderio.android.chat.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table NOTIFICATION_MESSAGE.
 */
public class NotificationMessageDao extends AbstractDao<NotificationMessage, Long> {

    public static final String TABLENAME = "NOTIFICATION_MESSAGE";

    /**
     * Properties of entity NotificationMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Message = new Property(1, String.class, "message", false, "MESSAGE");
        /**
         * Ordinal 2 is the foreign key column that _queryNotification_Messages filters on.
         */
        public final static Property NotificationId = new Property(2, long.class, "notificationId", false, "NOTIFICATION_ID");
    }

    /**
     * Lazily built template query shared by all threads; only the copies from forCurrentThread
     * receive parameters.
     */
    private Query<NotificationMessage> notification_MessagesQuery;

    public NotificationMessageDao(DaoConfig config) {
        super(config);
    }

    public NotificationMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // NOTIFICATION_ID is NOT NULL but has no foreign key constraint, so a row can point at a
        // notification id that does not exist.
        db.execSQL("CREATE TABLE " + constraint + "'NOTIFICATION_MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'MESSAGE' TEXT ," + // 1: message
                "'NOTIFICATION_ID' INTEGER NOT NULL);"); // 2: notificationId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NOTIFICATION_MESSAGE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NotificationMessage entity) {
        // Clears the reused statement, so a null message is stored as NULL rather than as the
        // previous row's text.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(2, message);
        }

        // Bound unconditionally; a value never set is stored as 0.
        stmt.bindLong(3, entity.getNotificationId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public NotificationMessage readEntity(Cursor cursor, int offset) {
        NotificationMessage entity = new NotificationMessage();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NotificationMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessage(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNotificationId(cursor.getLong(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(NotificationMessage entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NotificationMessage entity) {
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

    /** Internal query to resolve the "messages" to-many relationship of Notification. */
    public List<NotificationMessage> _queryNotification_Messages(long notificationId) {
        // Locks the DAO so two threads calling at once still build the query only once.
        synchronized (this) {
            if (notification_MessagesQuery == null) {
                QueryBuilder<NotificationMessage> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real id is bound below.
                queryBuilder.where(Properties.NotificationId.eq(null));
                notification_MessagesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy owned by this thread, so setting its parameter cannot
        // race with another thread's call. No ORDER BY is set, so rows come back in whatever order
        // SQLite chooses.
        Query<NotificationMessage> query = notification_MessagesQuery.forCurrentThread();
        query.setParameter(0, notificationId);
        // A notification id with no matching rows yields an empty list.
        return query.list();
    }

}
