/*
 * Stores one notification row per topic and reaches its NotificationMessage rows through a
 * DaoSession that NotificationDao attaches. Without that session, getMessages throws instead of
 * returning an empty list.
 */
package com.torderio.android.chat.model;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table NOTIFICATION.
 */
public class Notification {

    private Long id;
    private String topicId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Holds only the list from the latest getMessages call; nothing else in the class reads it.
     */
    private List<NotificationMessage> messages;

    public Notification() {
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    /**
     * To-many relationship, queried on every access: the session hands out one cached entity per
     * row, and messages are added to the notification after it was first read. Changes to the
     * list are not persisted, make changes to the target entity.
     */
    public List<NotificationMessage> getMessages() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // id is unboxed to long here, so the entity must have been stored or loaded first; a null
        // id throws NullPointerException.
        messages = daoSession.getNotificationMessageDao()._queryNotification_Messages(id);
        return messages;
    }

}
