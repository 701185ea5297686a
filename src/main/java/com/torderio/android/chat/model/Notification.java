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

    /** To-many relationship, resolved on first access. Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<NotificationMessage> getMessages() {
        if (messages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NotificationMessageDao targetDao = daoSession.getNotificationMessageDao();
            List<NotificationMessage> messagesNew = targetDao._queryNotification_Messages(id);
            synchronized (this) {
                if (messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

}
