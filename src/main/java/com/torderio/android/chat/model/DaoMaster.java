/*
 * Defines the greenDAO schema at version 26. Static helpers create or drop the ten entity tables.
 * The open helpers build those tables when the database file is new, and DevOpenHelper rebuilds
 * them from scratch on any version change. A DaoMaster instance registers each DAO class so that
 * newSession can hand their configs to a DaoSession.
 */
package com.torderio.android.chat.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper; raising it makes the next open run onUpgrade, which with
     * DevOpenHelper deletes all stored data.
     */
    public static final int SCHEMA_VERSION = 26;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TopicEntityDao.createTable(db, ifNotExists);
        MessageEntityDao.createTable(db, ifNotExists);
        UserEntityDao.createTable(db, ifNotExists);
        StickerPackDao.createTable(db, ifNotExists);
        StickerDao.createTable(db, ifNotExists);
        NotificationDao.createTable(db, ifNotExists);
        NotificationMessageDao.createTable(db, ifNotExists);
        ImageDao.createTable(db, ifNotExists);
        LanguageDao.createTable(db, ifNotExists);
        StringsDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        TopicEntityDao.dropTable(db, ifExists);
        MessageEntityDao.dropTable(db, ifExists);
        UserEntityDao.dropTable(db, ifExists);
        StickerPackDao.dropTable(db, ifExists);
        StickerDao.dropTable(db, ifExists);
        NotificationDao.dropTable(db, ifExists);
        NotificationMessageDao.dropTable(db, ifExists);
        ImageDao.dropTable(db, ifExists);
        LanguageDao.dropTable(db, ifExists);
        StringsDao.dropTable(db, ifExists);
    }
    
    /**
     * Creates tables on a fresh database but leaves onUpgrade to subclasses.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false means the CREATE statements carry no IF NOT EXISTS guard, which holds because
            // onCreate runs only on an empty database.
            createAllTables(db, false);
        }
    }
        /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists true lets the drop pass over tables missing from the old schema; onCreate
            // then recreates the current ones, so no data is migrated.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
    
    /**
     * Each registered class adds a DaoConfig to daoConfigMap. DaoSession looks up all ten by
     * class, so a DAO missing here would make session creation fail.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(TopicEntityDao.class);
        registerDaoClass(MessageEntityDao.class);
        registerDaoClass(UserEntityDao.class);
        registerDaoClass(StickerPackDao.class);
        registerDaoClass(StickerDao.class);
        registerDaoClass(NotificationDao.class);
        registerDaoClass(NotificationMessageDao.class);
        registerDaoClass(ImageDao.class);
        registerDaoClass(LanguageDao.class);
        registerDaoClass(StringsDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // The default Session scope caches loaded entities per session, so the same row loaded
        // twice in one session yields one object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
