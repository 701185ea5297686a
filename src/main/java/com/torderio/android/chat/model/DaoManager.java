/*
 * Opens the app's single SQLite database through the greenDAO classes and exposes its DAOs, plus
 * query helpers for notifications, stickers, images, languages and localized strings. getInstance
 * builds one shared instance. Its constructor runs initDao, which chains open helper, writable
 * database, DaoMaster and DaoSession and then caches each DAO, so every helper here works on the
 * same session. Where a single row is wanted, helpers build a query per call and read only the
 * first match. Strings are tied to languages by row id, so languages must be stored before their
 * strings.
 */
package com.torderio.android.chat.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.List;

public class DaoManager {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile DaoManager defaultInstance;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private SQLiteDatabase db;
    private Context context;
    private DaoMaster.DevOpenHelper devOpenHelper;

    private NotificationDao notificationDao;
    private NotificationMessageDao notificationMessageDao;
    private TopicEntityDao topicEntityDao;
    private MessageEntityDao messageEntityDao;
    private UserEntityDao userEntityDao;
    private StickerPackDao stickerPackDao;
    private StickerDao stickerDao;
    private ImageDao imageDao;
    private LanguageDao languageDao;
    private StringsDao stringsDao;

    /**
     * Only the first caller's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static DaoManager getInstance(Context context) {
        if (defaultInstance == null) {
            synchronized (DaoManager.class) {
                if (defaultInstance == null) {
                    defaultInstance = new DaoManager(context);
                }
            }
        }

        return defaultInstance;
    }

    private DaoManager(Context context) {
        this.context = context;
        initDao();
    }

    /**
     * Each step needs the one before: the helper opens the database, the master wraps it, the
     * session comes from the master and the DAOs come from the session. The null checks make a
     * repeat call a no-op.
     */
    private void initDao() {
        if (devOpenHelper == null) {
            this.devOpenHelper = new DaoMaster.DevOpenHelper(context, "tordeRio.db", null);
        }

        if (db == null) {
             // Opening the database runs DevOpenHelper.onCreate on first use and onUpgrade when
             // SCHEMA_VERSION has changed, and that upgrade drops every table.
             db = devOpenHelper.getWritableDatabase();
        }

        if (daoMaster == null) {
            daoMaster = new DaoMaster(db);
        }

        if (daoSession == null) {
            daoSession = daoMaster.newSession();
        }

        if (notificationDao == null) {
            notificationDao = daoSession.getNotificationDao();
        }

        if (notificationMessageDao == null) {
            notificationMessageDao = daoSession.getNotificationMessageDao();
        }

        if (topicEntityDao == null) {
            topicEntityDao = daoSession.getTopicEntityDao();
        }

        if (messageEntityDao == null) {
            messageEntityDao = daoSession.getMessageEntityDao();
        }

        if (userEntityDao == null) {
            userEntityDao = daoSession.getUserEntityDao();
        }

        if(stickerPackDao == null){
            stickerPackDao = daoSession.getStickerPackDao();
        }

        if(stickerDao == null){
            stickerDao = daoSession.getStickerDao();
        }

        if(imageDao == null){
            imageDao = daoSession.getImageDao();
        }

        if(languageDao == null){
            languageDao = daoSession.getLanguageDao();
        }

        if(stringsDao == null){
            stringsDao = daoSession.getStringsDao();
        }
    }

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

    public NotificationMessageDao getNotificationMessageDao() {
        return notificationMessageDao;
    }

    public boolean isNotificationExists(String topicId) {
        Query<Notification> query = notificationDao.queryBuilder().where(NotificationDao.Properties.TopicId.eq(topicId)).build();
        List<Notification> list = query.list();
        return list.size() != 0;
    }

    /**
     * Returns 0 when no notification has this topic id; if several match, the first row in query
     * order wins.
     */
    public long getNotificationId(String topicId) {
        Query<Notification> query = notificationDao.queryBuilder().where(NotificationDao.Properties.TopicId.eq(topicId)).build();
        List<Notification> list = query.list();
        return list.size() > 0 ? list.get(0).getId().longValue() : 0;
    }

    /**
     * Same lookup as getNotificationId, but returns the entity itself, or null when there is none.
     */
    public Notification getNotificationByTopicId(String topicId) {
        Query<Notification> query = notificationDao.queryBuilder().where(NotificationDao.Properties.TopicId.eq(topicId)).build();
        List<Notification> list = query.list();
        return list.size() > 0 ? list.get(0) : null;
    }



    /**
     * Collects the primary keys of the NotificationMessage rows linked to the notification; an
     * unknown id gives an empty list.
     */
    public List<Long> getMessageIdByNotificationId(long notificationId) {
        Query<NotificationMessage> query = notificationMessageDao.queryBuilder().where(NotificationMessageDao.Properties.NotificationId.eq(notificationId)).build();
        List<NotificationMessage> messages = query.list();
        List<Long> list = new ArrayList<>();
        for(NotificationMessage item : messages) {
            list.add(item.getId());
        }
        return list;
    }

    public TopicEntityDao getTopicEntityDao() {
        return topicEntityDao;
    }

    public MessageEntityDao getMessageEntityDao() {
        return messageEntityDao;
    }

    public UserEntityDao getUserEntityDao() {
        return userEntityDao;
    }


    public StickerPackDao getStickerPackDao() {
        return stickerPackDao;
    }

    public StickerDao getStickerDao() {
        return stickerDao;
    }

    public ImageDao getImageDao() {
        return imageDao;
    }

    /**
     * Loads every pack and every sticker in two queries, then groups stickers under packs in
     * memory by comparing each pack's row id with each sticker's pack id. With 3 packs and 20
     * stickers that is 60 comparisons. Stickers whose pack id matches no pack are left out.
     */
    public List<StickerPack> getAllStickers(){
        Query<StickerPack> query = stickerPackDao.queryBuilder().build();
        List<StickerPack> list = query.list();

        List<Sticker> stickerList = stickerDao.queryBuilder().build().list();


        for (StickerPack item: list
             ) {
            List<Sticker> stickers = new ArrayList<>();
            for (Sticker sticker : stickerList
                    ) {
                if (item.getId().longValue() == sticker.getStickerPackId()){
                    stickers.add(sticker);
                }

            }

            item.setStickers(stickers);
        }

        return list;
    }

    public void saveStickerPack(StickerPack stickerPack){
        stickerPackDao.insert(stickerPack);
    }

    /**
     * Looks up the pack by its external pack id and stores each sticker with that pack's row id,
     * so the pack must be saved with saveStickerPack first.
     */
    public void saveStickers(List<Sticker> stickers, String packId){
        StickerPack stickerPack = getStickerPackById(packId);
        for (Sticker item:stickers
             ) {
            item.setStickerPackId(stickerPack.getId());
            stickerDao.insert(item);
        }
    }

    public StickerPack getStickerPackById(String packId){
        Query<StickerPack> query = stickerPackDao.queryBuilder().where(StickerPackDao.Properties.StickerPackId.eq(packId)).build();
        List<StickerPack> list = query.list();
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Returns the stored value of the first image with this name, or null when none has it.
     */
    public String getImageByName(String name){
        Query<Image> query = imageDao.queryBuilder().where(ImageDao.Properties.Name.eq(name)).build();
        List<Image> list = query.list();
        return list.size() > 0 ? list.get(0).getValue() : null;
    }


    public boolean checkLangExists(String code) {
        Query<Language> languageQuery = languageDao.queryBuilder().where(LanguageDao.Properties.Code.eq(code)).build();
        List<Language> languageList = languageQuery.list();
        return languageList.size() > 0 ? true : false;
    }

    private boolean checkStringExists(String key) {
        Query<Strings> stringsQuery = stringsDao.queryBuilder().where(StringsDao.Properties.Key.eq(key)).build();
        List<Strings> stringsList = stringsQuery.list();
        return stringsList.size() > 0 ? true : false;
    }

    /**
     * Inserts only languages whose code is not yet stored, so a repeated list leaves the existing
     * rows as they are.
     */
    public void addLanguageToDB(List<Language> languageList) {
        for (Language item : languageList) {
            if(!checkLangExists(item.getCode())) {
                languageDao.insertOrReplace(item);
            }
        }
    }

    public List<Language> getListLanguage() {
        return languageDao.loadAll();
    }

    private Language getLanguageByCode(String code) {
        Query<Language> languageQuery = languageDao.queryBuilder().where(LanguageDao.Properties.Code.eq(code)).build();
        List<Language> languageList = languageQuery.list();
        if ( languageList.size() > 0) {
            return languageList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Does nothing when the language code is unknown. Otherwise each string gets that language's
     * row id and is inserted as a new row.
     */
    public void addStringsToDB(String code, List<Strings> list) {
        Language language = getLanguageByCode(code);
        if (language != null) {
            for (Strings item : list) {
                item.setLanguageId(language.getId());
                stringsDao.insert(item);
            }
        }

    }

    /**
     * Matches on both key and code and returns the first value, or an empty string rather than
     * null when nothing matches.
     */
    public String getStringByKey(String key, String code) {
        Query<Strings> stringsQuery = stringsDao.queryBuilder().where(StringsDao.Properties.Key.eq(key), StringsDao.Properties.Code.eq(code)).build();
        List<Strings> stringsList = stringsQuery.list();
        return stringsList.size() > 0 ? stringsList.get(0).getValue() : "";
    }

    /**
     * Deletes the rows of all ten tables but keeps the schema and the open connection, so the
     * cached DAOs stay usable afterwards.
     */
    public void clearAll() {
        notificationDao.deleteAll();
        notificationMessageDao.deleteAll();
        topicEntityDao.deleteAll();
        messageEntityDao.deleteAll();
        userEntityDao.deleteAll();
        stickerDao.deleteAll();
        stickerPackDao.deleteAll();
        imageDao.deleteAll();
        stringsDao.deleteAll();
        languageDao.deleteAll();
    }
}
