/*
 * Builds one DAO per entity for a session and registers each under its entity class. The
 * constructor clones each DaoConfig that DaoMaster registered, gives the clone an identity scope
 * of the requested type and constructs the matching DAO with it, so sessions do not share scopes.
 * clear drops the cached entities without touching stored rows.
 */
package com.torderio.android.chat.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master configs; their identity scopes are what clear empties.
     */
    private final DaoConfig topicEntityDaoConfig;
    private final DaoConfig messageEntityDaoConfig;
    private final DaoConfig userEntityDaoConfig;
    private final DaoConfig stickerPackDaoConfig;
    private final DaoConfig stickerDaoConfig;
    private final DaoConfig imageDaoConfig;
    private final DaoConfig languageDaoConfig;
    private final DaoConfig stringsDaoConfig;
    private final DaoConfig notificationDaoConfig;
    private final DaoConfig notificationMessageDaoConfig;

    /**
     * Each DAO is final and set once in the constructor, so the getters keep returning the same
     * DAO for this session.
     */
    private final TopicEntityDao topicEntityDao;
    private final MessageEntityDao messageEntityDao;
    private final UserEntityDao userEntityDao;
    private final StickerPackDao stickerPackDao;
    private final StickerDao stickerDao;
    private final ImageDao imageDao;
    private final LanguageDao languageDao;
    private final StringsDao stringsDao;
    private final NotificationDao notificationDao;
    private final NotificationMessageDao notificationMessageDao;

    /**
     * DaoManager reads these getters once and caches the DAOs they return.
     */
    public ImageDao getImageDao() {
        return imageDao;
    }

    public LanguageDao getLanguageDao() {
        return languageDao;
    }

    public StringsDao getStringsDao() {
        return stringsDao;
    }

    /**
     * The map must hold a config for every DAO class used below; a missing entry gives null and
     * the clone call throws.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the master's config untouched, so another session created with a
        // different IdentityScopeType gets its own scope.
        topicEntityDaoConfig = daoConfigMap.get(TopicEntityDao.class).clone();
        // The scope must be set before the DAO is built from this config, because the DAO takes
        // its cache from the config when it is constructed.
        topicEntityDaoConfig.initIdentityScope(type);

        messageEntityDaoConfig = daoConfigMap.get(MessageEntityDao.class).clone();
        messageEntityDaoConfig.initIdentityScope(type);

        userEntityDaoConfig = daoConfigMap.get(UserEntityDao.class).clone();
        userEntityDaoConfig.initIdentityScope(type);

        stickerPackDaoConfig = daoConfigMap.get(StickerPackDao.class).clone();
        stickerPackDaoConfig.initIdentityScope(type);

        stickerDaoConfig = daoConfigMap.get(StickerDao.class).clone();
        stickerDaoConfig.initIdentityScope(type);

        imageDaoConfig = daoConfigMap.get(ImageDao.class).clone();
        imageDaoConfig.initIdentityScope(type);

        languageDaoConfig = daoConfigMap.get(LanguageDao.class).clone();
        languageDaoConfig.initIdentityScope(type);

        stringsDaoConfig = daoConfigMap.get(StringsDao.class).clone();
        stringsDaoConfig.initIdentityScope(type);

        notificationDaoConfig = daoConfigMap.get(NotificationDao.class).clone();
        notificationDaoConfig.initIdentityScope(type);

        notificationMessageDaoConfig = daoConfigMap.get(NotificationMessageDao.class).clone();
        notificationMessageDaoConfig.initIdentityScope(type);

        // Built only after every config has its scope, so each DAO caches into its own session's
        // scope.
        topicEntityDao = new TopicEntityDao(topicEntityDaoConfig, this);
        messageEntityDao = new MessageEntityDao(messageEntityDaoConfig, this);
        userEntityDao = new UserEntityDao(userEntityDaoConfig, this);
        stickerPackDao = new StickerPackDao(stickerPackDaoConfig, this);
        stickerDao = new StickerDao(stickerDaoConfig, this);
        imageDao = new ImageDao(imageDaoConfig, this);
        languageDao = new LanguageDao(languageDaoConfig, this);
        stringsDao = new StringsDao(stringsDaoConfig, this);
        notificationDao = new NotificationDao(notificationDaoConfig, this);
        notificationMessageDao = new NotificationMessageDao(notificationMessageDaoConfig, this);

        // Maps entity classes to DAOs so that the session's generic methods, such as insert given
        // an entity, find the right DAO from the entity's class.
        registerDao(TopicEntity.class, topicEntityDao);
        registerDao(MessageEntity.class, messageEntityDao);
        registerDao(UserEntity.class, userEntityDao);
        registerDao(StickerPack.class, stickerPackDao);
        registerDao(Sticker.class, stickerDao);
        registerDao(Notification.class, notificationDao);
        registerDao(NotificationMessage.class, notificationMessageDao);
        registerDao(Image.class, imageDao);
        registerDao(Language.class, languageDao);
        registerDao(Strings.class, stringsDao);
    }
    
    /**
     * Empties the cached entity objects of all ten DAOs so later loads build fresh objects from
     * the database; the rows themselves stay.
     */
    public void clear() {
        topicEntityDaoConfig.getIdentityScope().clear();
        messageEntityDaoConfig.getIdentityScope().clear();
        userEntityDaoConfig.getIdentityScope().clear();
        stickerPackDaoConfig.getIdentityScope().clear();
        stickerDaoConfig.getIdentityScope().clear();
        notificationDaoConfig.getIdentityScope().clear();
        notificationMessageDaoConfig.getIdentityScope().clear();
        imageDaoConfig.getIdentityScope().clear();
        languageDaoConfig.getIdentityScope().clear();
        stringsDaoConfig.getIdentityScope().clear();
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

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

    public NotificationMessageDao getNotificationMessageDao() {
        return notificationMessageDao;
    }

}
