/*
 * Keeps a local cache of chat topics, their members, messages and sticker packs in DAO-backed
 * tables, and refreshes cached messages from the chat history endpoint. One shared instance holds
 * the DAOs that DaoManager hands out, plus the settings that supply the access token for requests.
 * Topic rows are found by their string topic id, and the row's numeric id then links user and
 * message rows to that topic. Reads turn MessageEntity rows into typed Message objects by their
 * type string, and writes do the reverse, casting by the same string. syncMessages chains
 * background work over the ten most recent topics: a history request after the newest cached
 * status-0 message, a delete of the topic's status-0 rows, then a fresh history load whose parsed
 * messages are inserted and whose last one becomes the topic's preview text.
 */
package com.torderio.android.chat.dao;

import vendor.http.client.net.uri.utils.UriBuilder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torderio.android.chat.model.Alias;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerDao;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.StickerPackDao;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.TopicEntityDao;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.UserEntityDao;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.core.api.ApiClient;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method here is synchronized. Callers of the public methods run the DAO calls on their own
 * thread, while the sync chain runs its steps inside Bolts background tasks.
 */
public class ConversationManager {
	private static final String TAG = ConversationManager.class
			.getSimpleName();

	/**
	 * volatile lets the double-checked lock in getInstance hand other threads a fully built
	 * instance.
	 */
	private static volatile ConversationManager defaultInstance;

	/**
	 * These are set once by initDao in the constructor, and every query method below reads them
	 * without a null check.
	 */
	private MessageEntityDao messageEntityDao;
	private UserEntityDao userEntityDao;
	private TopicEntityDao topicEntityDao;
	private StickerPackDao stickerPackDao;
	private StickerDao stickerDao;

	/**
	 * Used by the sync code to read the access token that goes into each history URL.
	 */
	private AppSettings preferences;
	private Context context;

	/**
	 * The unlocked null check skips the lock once the instance exists. The second check inside the
	 * lock stops two threads that both saw null from each building one. Only the context passed on
	 * the very first call is stored; contexts passed on later calls are ignored.
	 */
	public static ConversationManager getInstance(Context context) {
		if (defaultInstance == null) {
			synchronized (ConversationManager.class) {
				if (defaultInstance == null) {
					defaultInstance = new ConversationManager(context);
				}
			}
		}
		return defaultInstance;
	}

	private ConversationManager(Context context) {
		this.context = context;
		if (preferences == null) {
			preferences = AppSettings.getInstance().init(context);
		}
		initDao();
	}

	/**
	 * All five DAOs come from the same DaoManager, obtained with the stored context.
	 */
	private void initDao() {
		DaoManager manager = DaoManager.getInstance(context);
		topicEntityDao = manager.getTopicEntityDao();
		messageEntityDao = manager.getMessageEntityDao();
		userEntityDao = manager.getUserEntityDao();
		stickerPackDao = manager.getStickerPackDao();
		stickerDao = manager.getStickerDao();
	}

	/**
	 * Each user is linked to the topic by the topic row's numeric id, not by the string topicId.
	 * Nothing is written when the topic is not cached. Every user in the list is inserted; no
	 * lookup is made for a row that already exists for the same user.
	 */
	public void saveTopicUserList(String topicId, List<UserEntity> list) {
		TopicEntity topic = getTopicEntityById(topicId);
		if (topic != null) {
			for (UserEntity userEntity : list) {
				userEntity.setTopicId(topic.getId());
				userEntityDao.insert(userEntity);
			}
		}
	}

	/**
	 * Nothing is deleted when the topic is not cached. The user row is looked up by user id within
	 * the topic, and the first match is deleted.
	 */
	public void removeUser(UserEntity entity, String topicId) {
		TopicEntity topic = getTopicEntityById(topicId);
		if (topic != null) {
			// limit(1) keeps the query to at most one row, even when saveTopicUserList has stored
			// the same user in this topic more than once.
			UserEntity user = userEntityDao.queryBuilder()
					.where(UserEntityDao.Properties.UserId.eq(entity.getUserId()),
							UserEntityDao.Properties.TopicId.eq(topic.getId()))
					.limit(1).unique();
			if (user != null) {
				userEntityDao.delete(user);
			}
		}
	}

	/**
	 * For an unknown topic this returns a new empty list rather than null, so callers can iterate
	 * over the result without a check.
	 */
	public List<UserEntity> getTopicUserList(String topicId) {
		TopicEntity topic = getTopicEntityById(topicId);
		if (topic != null) {
			return userEntityDao
					.queryBuilder()
					.where(UserEntityDao.Properties.TopicId.eq(topic.getId()))
					.list();
		}

		return new ArrayList<UserEntity>();
	}

	/**
	 * Picks the message id to resume history from. Among the topic's rows with status 0 and a
	 * non-empty message id, it takes the one with the latest timestamp. It returns an empty string
	 * when the topic is not cached or no row qualifies, and getLatestMessagesAndNotify reads an
	 * empty string as a reason to skip its request.
	 */
	public String getAfterMessageId(String topicId) {
		TopicEntity topic = getTopicEntityById(topicId);
		if (topic != null) {
			// Rows with an empty message id are filtered out here. Otherwise such a row could win
			// the max and produce an empty string that looks the same as having no result.
			List<MessageEntity> list = messageEntityDao
					.queryBuilder()
					.where(MessageEntityDao.Properties.TopicId.eq(topic.getId()),
							MessageEntityDao.Properties.Status.eq(0),
							MessageEntityDao.Properties.MessageId.notEq(""))
					.list();

			if (list.size() > 0) {
				// The comparator ranks by the value AppUtils.parseIsoDate derives from each
				// timestamp, so max picks the row with the greatest converted time.
				MessageEntity messageEntity = Collections.max(list,
						new MessageComparator());
				return messageEntity.getMessageId();
			}
		}

		return "";
	}

	/**
	 * Pages through at most 20 cached messages per call, matching types case-insensitively. Rows
	 * of any other type are left out of the result. A topic that is not cached has no history.
	 */
	public List<Message> getCachedChatHistory(String topicId, int offset) {
		List<Message> messages = new ArrayList<Message>();
		TopicEntity topic = getTopicEntityById(topicId);
		if (topic == null) {
			return messages;
		}
		// Rows are ordered newest first by their auto id. Offset 0 gives the latest 20 rows and
		// offset 20 the 20 rows before them. For example, with 45 rows and offset 40, only the 5
		// oldest rows come back.
		List<MessageEntity> list = messageEntityDao
				.queryBuilder()
				.where(MessageEntityDao.Properties.TopicId.eq(topic.getId()))
				.orderDesc(MessageEntityDao.Properties.Id).offset(offset)
				.limit(20).list();

		if (list.size() > 0) {
			// The loop walks the page backwards, so the returned list runs from oldest to newest
			// within the page.
			for (int i = (list.size() - 1); i >= 0; i--) {
				MessageEntity messageEntity = list.get(i);
				String type = messageEntity.getType();
				if (type.equalsIgnoreCase("text")) {
					TextMessage msg = new TextMessage();
					msg.setText(messageEntity.getText());
					if (messageEntity.getTextColor() == null
							&& TextUtils
									.isEmpty(messageEntity.getTextColor())) {
						msg.setTextColor("000000");
					} else {
						msg.setTextColor(messageEntity.getTextColor());
					}
					msg.setFromUserId(messageEntity.getFromUserId());
					msg.setFromAliasId(messageEntity.getFromAliasId());
					msg.setFromUserName(messageEntity.getFromUserName());
					msg.setType("text");
					msg.setTimestamp(messageEntity.getTimestamp());
					msg.setStatus(messageEntity.getStatus());
					msg.setMessageId(messageEntity.getMessageId());
					messages.add(msg);

				} else if (type.equalsIgnoreCase("image")) {
					ImageMessage imgMsg = new ImageMessage();
					imgMsg.setFromUserId(messageEntity.getFromUserId());
					imgMsg.setFromAliasId(messageEntity.getFromAliasId());
					imgMsg.setFromUserName(messageEntity.getFromUserName());
					imgMsg.setAttachmentId(messageEntity.getAttachmentId());
					imgMsg.setHeight(messageEntity.getHeight());
					// For image rows the local path is kept in the thumbnail column;
					// updateImageMessage writes it there.
					imgMsg.setLocalPath(messageEntity.getAttachmentThumb());
					imgMsg.setUrl(messageEntity.getAttachmentUrl());
					imgMsg.setWidth(messageEntity.getWidth());
					imgMsg.setType("image");
					imgMsg.setMessageId(messageEntity.getMessageId());
					imgMsg.setTimestamp(messageEntity.getTimestamp());
					imgMsg.setStatus(messageEntity.getStatus());
					messages.add(imgMsg);

				} else if (type.equalsIgnoreCase("sticky")) {
					StickerMessage msg = new StickerMessage();
					msg.setFromUserId(messageEntity.getFromUserId());
					msg.setFromAliasId(messageEntity.getFromAliasId());
					msg.setFromUserName(messageEntity.getFromUserName());
					msg.setStickerId(messageEntity.getStickerId());
					msg.setType("sticky");
					msg.setTimestamp(messageEntity.getTimestamp());
					msg.setStatus(messageEntity.getStatus());
					msg.setMessageId(messageEntity.getMessageId());
					messages.add(msg);

				} else if (type.equalsIgnoreCase("voice")) {
					VoiceMessage voiceMsg = new VoiceMessage();
					voiceMsg.setFromUserId(messageEntity.getFromUserId());
					voiceMsg.setFromAliasId(messageEntity.getFromAliasId());
					voiceMsg.setFromUserName(messageEntity.getFromUserName());
					voiceMsg.setAttachmentId(messageEntity.getAttachmentId());
					voiceMsg.setUrl(messageEntity.getAttachmentUrl());
					voiceMsg.setLength(messageEntity.getLength());
					voiceMsg.setType("voice");
					voiceMsg.setMessageId(messageEntity.getMessageId());
					voiceMsg.setTimestamp(messageEntity.getTimestamp());
					voiceMsg.setStatus(messageEntity.getStatus());
					messages.add(voiceMsg);

				} else if (type.equalsIgnoreCase("add_user")
						|| type.equalsIgnoreCase("kick_user")) {
					// Membership events become TextMessages that carry only their text, type and
					// message id. The sender fields and the timestamp are not copied.
					TextMessage msg = new TextMessage();
					msg.setText(messageEntity.getText());
					msg.setType(type);
					if (messageEntity.getMessageId() != null)
						msg.setMessageId(messageEntity.getMessageId());
					messages.add(msg);
				}
			}

			return messages;
		} else {
			return messages;
		}
	}

	/**
	 * Builds a preview string from a received message's JSON. A text message gives its own text.
	 * Image, voice and sticker messages give "<from.fullname> sent …". Any other type, including
	 * add_user, leaves the empty string, and so does a missing key, because the JSONException is
	 * caught and only printed.
	 */
	public static String getLastReceivedMessage(Context context,
			JSONObject msgContent) {
		String lastMessage = "";
		try {
			String type = msgContent.getString("type");
			if (TextUtils.equals(type, "text")) {
				lastMessage = msgContent.getString("text");
			} else if (TextUtils.equals(type, "image")) {
				lastMessage = String.format("%s sent an image",
						msgContent.getJSONObject("from").getString("fullname"));

			} else if (TextUtils.equals(type, "voice")) {
				lastMessage = String.format(
						"%s sent a voice message",
						msgContent.getJSONObject("from").getString("fullname"));

			} else if (TextUtils.equals(type, "sticky")) {
				lastMessage = String.format("%s sent a sticker",
						msgContent.getJSONObject("from").getString("fullname"));

			} else if (TextUtils.equals(type, "add_user")) {
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lastMessage;
	}

	/**
	 * Inserts a copy of the topic only when no row with its topicId exists yet, and returns that
	 * new row. Otherwise it returns the stored row and ignores the argument's fields, so this
	 * method never changes an existing topic.
	 */
	public TopicEntity addTopicToDB(TopicEntity topic) {
		boolean exists = checkTopicExists(topic.getTopicId());
		TopicEntity item;
		if (!exists) {
			item = new TopicEntity();
			item.setTopicId(topic.getTopicId());
			item.setName(topic.getName());
			item.setImage(topic.getImage());
			item.setType(topic.getType());
			item.setNotification(topic.getNotification());
			// Optional fields are copied only when they are non-null, which leaves the new row's
			// defaults in place for the rest.
			if (topic.getPathSub() != null)
				item.setPathSub(topic.getPathSub());
			if (topic.getPathPub() != null)
				item.setPathPub(topic.getPathPub());
			if (topic.getCreatorId() != null)
				item.setCreatorId(topic.getCreatorId());
			if (topic.getCreatorName() != null)
				item.setCreatorName(topic.getCreatorName());
			if (topic.getCreatorAvatar() != null)
				item.setCreatorAvatar(topic.getCreatorAvatar());
			// The three other game fields are copied whenever a game id is present, even if they
			// are null themselves.
			if (topic.getGameId() != null) {
				item.setGameId(topic.getGameId());
				item.setGamePackageName(topic.getGamePackageName());
				item.setGameIcon(topic.getGameIcon());
				item.setGameName(topic.getName());
			}
			// Alias name and avatar likewise follow the alias id, and are copied even when they
			// are null.
			if (topic.getAliasId() != null) {
				item.setAliasId(topic.getAliasId());
				item.setAliasName(topic.getAliasName());
				item.setAliasAvatar(topic.getAliasAvatar());
			}
			topicEntityDao.insert(item);
		} else {
			item = getTopicEntityById(topic.getTopicId());
		}
		return item;
	}

	/**
	 * Returns true when at least one row has this topic id.
	 */
	public boolean checkTopicExists(String topicId) {
		List<TopicEntity> items = topicEntityDao.queryBuilder()
				.where(TopicEntityDao.Properties.TopicId.eq(topicId)).build()
				.list();

		return items.size() != 0;
	}

	/**
	 * An unknown message id is ignored without any error. The rows written by addMessagesToDB use
	 * status 0.
	 */
	public void updateMessage(String messageId, int status) {
		MessageEntity msg = getMessageEntityById(messageId);
		if (msg != null) {
			msg.setStatus(status);
			messageEntityDao.update(msg);
		}
	}

	/**
	 * Copies the result of an upload onto the stored row with the same message id; nothing happens
	 * when no row has that id. The status, attachment id, width and height are always copied over.
	 */
	public void updateImageMessage(ImageMessage newMsg) {
		MessageEntity msg = getMessageEntityById(newMsg.getMessageId());
		if (msg != null) {
			msg.setStatus(newMsg.getStatus());
			if (newMsg.getUrl() != null)
				msg.setAttachmentUrl(newMsg.getUrl());
			if (newMsg.getLocalPath() != null)
				msg.setAttachmentThumb(newMsg.getLocalPath());
			msg.setAttachmentId(newMsg.getAttachmentId());
			msg.setAttachmentThumb(newMsg.getLocalPath());
			msg.setWidth(newMsg.getWidth());
			msg.setHeight(newMsg.getHeight());
			messageEntityDao.update(msg);
		}
	}

	/**
	 * The url and attachment id are copied as given, null included, along with the status.
	 */
	public void updateVoiceMessage(VoiceMessage newVoiceMsg) {
		MessageEntity msg = getMessageEntityById(newVoiceMsg.getMessageId());
		if (msg != null) {
			msg.setStatus(newVoiceMsg.getStatus());
			msg.setAttachmentUrl(newVoiceMsg.getUrl());
			msg.setAttachmentId(newVoiceMsg.getAttachmentId());
			messageEntityDao.update(msg);
		}
	}

	public void deleteMessage(String messageId) {
		MessageEntity msg = getMessageEntityById(messageId);
		if (msg != null) {
			messageEntityDao.delete(msg);
		}
	}

	/**
	 * Returns the live DAO row, so callers that change it and pass it to update persist their
	 * changes. When several rows share a topicId, the first one returned wins.
	 */
	public TopicEntity getTopicEntityById(String topicId) {
		List<TopicEntity> items = topicEntityDao.queryBuilder()
				.where(TopicEntityDao.Properties.TopicId.eq(topicId)).build()
				.list();
		if (items.size() > 0) {
			return items.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns a detached copy, so callers can change it without touching the cache. The copy is
	 * null when the topic is not cached.
	 */
	public TopicEntity getTopicById(String topicId) {
		List<TopicEntity> items = topicEntityDao.queryBuilder()
				.where(TopicEntityDao.Properties.TopicId.eq(topicId)).build()
				.list();
		if (items.size() > 0) {
			TopicEntity entity = items.get(0);
			TopicEntity item = new TopicEntity();
			item.setTopicId(entity.getTopicId());
			item.setImage(entity.getImage());
			item.setName(entity.getName());
			item.setType(entity.getType());
			item.setPathPub(entity.getPathPub());
			item.setPathSub(entity.getPathSub());
			item.setCreatorId(entity.getCreatorId());
			item.setCreatorName(entity.getCreatorName());
			item.setCreatorAvatar(entity.getCreatorAvatar());
			item.setNotification(entity.getNotification());
			if (entity.getGameId() != null) {
				item.setGameId(entity.getGameId());
			}
			// When a game name is stored, it replaces the topic name in the copy.
			if (entity.getGameName() != null) {
				item.setName(entity.getGameName());
			}
			if (entity.getGameIcon() != null) {
				item.setGameIcon(entity.getGameIcon());
			}
			if (entity.getGamePackageName() != null) {
				item.setGamePackageName(entity.getGamePackageName());
			}
			if (entity.getAliasId() != null
					|| !TextUtils.isEmpty(entity.getAliasId())) {
				item.setAliasId(entity.getAliasId());
				if (entity.getAliasName() != null) {
					item.setAliasName(entity.getAliasName());
				}
				if (entity.getAliasAvatar() != null) {
					item.setAliasAvatar(entity.getAliasAvatar());
				}
			}
			return item;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when no row has this message id. When several rows match, the first one
	 * returned wins.
	 */
	public MessageEntity getMessageEntityById(String messageId) {
		List<MessageEntity> items = messageEntityDao.queryBuilder()
				.where(MessageEntityDao.Properties.MessageId.eq(messageId))
				.build().list();
		if (items.size() > 0) {
			return items.get(0);
		} else {
			return null;
		}
	}

	/**
	 * The lookup ignores the topic. A user saved in several topics gives back whichever of their
	 * rows comes first.
	 */
	public UserEntity getUserEntityById(String userId) {
		List<UserEntity> items = userEntityDao.queryBuilder()
				.where(UserEntityDao.Properties.UserId.eq(userId)).build()
				.list();
		if (items.size() > 0) {
			return items.get(0);
		} else {
			return null;
		}
	}

	/**
	 * These are plain inserts, with no check for a pack that is already stored.
	 */
	public void saveStickerPack(StickerPack stickerPack) {
		stickerPackDao.insert(stickerPack);
	}

	public void saveStickerPacks(List<StickerPack> stickerPacks) {
		for (StickerPack stickerPack : stickerPacks) {
			stickerPackDao.insert(stickerPack);
		}
	}

	/**
	 * The pack must be saved first. For an unknown id, getStickerPackById returns null, and a
	 * non-empty list then throws a NullPointerException at stickerPack.getId().
	 */
	public void saveStickers(List<Sticker> list, String stickerPackId) {
		StickerPack stickerPack = getStickerPackById(stickerPackId);
		for (Sticker sticker : list) {
			sticker.setStickerPackId(stickerPack.getId());
			stickerDao.insert(sticker);
		}
	}

	public StickerPack getStickerPackById(String stickerPackId) {
		List<StickerPack> list = stickerPackDao
				.queryBuilder()
				.where(StickerPackDao.Properties.StickerPackId
						.eq(stickerPackId)).build().list();
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Loads all packs and all stickers in two queries, then groups the stickers in memory. For
	 * example, a pack whose numeric id is 3 gets every sticker with stickerPackId 3, and a pack
	 * with no matching stickers gets an empty list. This takes one comparison for each pack and
	 * sticker pair.
	 */
	public List<StickerPack> getAllStickers() {
		List<StickerPack> stickerPacks = stickerPackDao.queryBuilder().build()
				.list();
		List<Sticker> stickers = stickerDao.queryBuilder().build().list();
		for (StickerPack stickerPack : stickerPacks) {
			List<Sticker> stickyPackStickers = new ArrayList<Sticker>();
			for (Sticker sticker : stickers) {
				if (stickerPack.getId().longValue() == sticker.getStickerPackId()) {
					stickyPackStickers.add(sticker);
				}
			}
			stickerPack.setStickers(stickyPackStickers);
		}

		return stickerPacks;
	}

	public boolean checkMessageExists(String messageId) {
		MessageEntity messageEntity = getMessageEntityById(messageId);
		if (messageEntity != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stores a message at most once per message id. It is skipped when the topic is not cached or
	 * when a row already has the same id. A null message id bypasses the duplicate check, so such
	 * a message is inserted every time it is passed in.
	 */
	public void addMessageToDB(Message message, int status, String topicId) {
		TopicEntity topicEntity = getTopicEntityById(topicId);
		if (topicEntity != null) {
			boolean exists = message.getMessageId() != null && checkMessageExists(message.getMessageId());
			if (!exists) {
				MessageEntity entity = null;
				String type = message.getType();
				if (type.equalsIgnoreCase("text")) {
					// The type string decides the cast, so a message whose class does not match
					// its type throws a ClassCastException.
					TextMessage txtMsg = (TextMessage) message;
					entity = new MessageEntity();
					entity.setType(type);
					entity.setText(txtMsg.getText());
					entity.setTextColor(txtMsg.getTextColor());
					entity.setFromUserId(txtMsg.getFromUserId());
					entity.setFromAliasId(txtMsg.getFromAliasId());
					entity.setFromUserName(txtMsg.getFromUserName());
					entity.setMessageId(txtMsg.getMessageId());
					entity.setTimestamp(txtMsg.getTimestamp());
					entity.setTopicId(topicEntity.getId());
					entity.setStatus(status);

				} else if (type.equalsIgnoreCase("image")) {
					ImageMessage imageMessage = (ImageMessage) message;
					entity = new MessageEntity();
					entity.setType(type);
					entity.setFromUserId(imageMessage.getFromUserId());
					entity.setFromAliasId(imageMessage.getFromAliasId());
					entity.setFromUserName(imageMessage.getFromUserName());
					entity.setMessageId(imageMessage.getMessageId());
					entity.setTimestamp(imageMessage.getTimestamp());
					entity.setWidth(imageMessage.getWidth());
					entity.setHeight(imageMessage.getHeight());
					entity.setAttachmentUrl(imageMessage.getUrl());
					entity.setTopicId(topicEntity.getId());
					entity.setStatus(status);

				} else if (type.equalsIgnoreCase("sticky")) {
					StickerMessage stickerMessage = (StickerMessage) message;
					entity = new MessageEntity();
					entity.setType(type);
					entity.setFromUserId(stickerMessage.getFromUserId());
					entity.setFromAliasId(stickerMessage.getFromAliasId());
					entity.setFromUserName(stickerMessage.getFromUserName());
					entity.setMessageId(stickerMessage.getMessageId());
					entity.setTimestamp(stickerMessage.getTimestamp());
					entity.setStickerId(stickerMessage.getStickerId());
					entity.setTopicId(topicEntity.getId());
					entity.setStatus(status);

				} else if (type.equalsIgnoreCase("voice")) {
					VoiceMessage voiceMessage = (VoiceMessage) message;
					entity = new MessageEntity();
					entity.setType(type);
					entity.setFromUserId(voiceMessage.getFromUserId());
					entity.setFromAliasId(voiceMessage.getFromAliasId());
					entity.setFromUserName(voiceMessage.getFromUserName());
					entity.setMessageId(voiceMessage.getMessageId());
					entity.setTimestamp(voiceMessage.getTimestamp());
					entity.setLength(voiceMessage.getLength());
					entity.setAttachmentUrl(voiceMessage.getUrl());
					entity.setTopicId(topicEntity.getId());
					entity.setStatus(status);
				} else if (type.equalsIgnoreCase("add_user")
						|| type.equalsIgnoreCase("kick_user")) {
					TextMessage txtMsg = (TextMessage) message;
					entity = new MessageEntity();
					entity.setType(type);
					entity.setTopicId(topicEntity.getId());
					entity.setFromUserId(txtMsg.getFromUserId());
					entity.setText(txtMsg.getText());
					entity.setTimestamp(txtMsg.getTimestamp());
					if (txtMsg.getMessageId() != null) {
						entity.setMessageId(txtMsg.getMessageId());
					} else {
						entity.setMessageId("");
					}
					// Membership events are stored with status 0 whatever status was passed in.
					// The empty id set above still keeps them out of getAfterMessageId, which
					// skips empty ids.
					entity.setStatus(0);
				}
				messageEntityDao.insert(entity);
			}
		}
	}

	public MessageEntityDao getMessageEntityDao() {
		return messageEntityDao;
	}

	public StickerPackDao getStickerPackDao() {
		return stickerPackDao;
	}

	/**
	 * Runs in the background. It loads the 10 topics with the latest Time and then builds a chain
	 * with one getLatestMessagesAndNotify per topic, so each topic's sync starts only after the
	 * previous topic's task completes.
	 */
	public void syncMessages() {
		Task.callInBackground(new Callable<List<TopicEntity>>() {
			@Override
			public List<TopicEntity> call() throws Exception {
				Log.d(TAG, "getAllTopics");
				return topicEntityDao.queryBuilder()
						.offset(0)
						.limit(10)
						.orderDesc(TopicEntityDao.Properties.Time)
						.build()
						.list();

			}
		}).continueWithTask(new Continuation<List<TopicEntity>, Task<Void>>() {
			@Override
			public Task<Void> then(Task<List<TopicEntity>> task) throws Exception {
				Task<Void> continueTask = Task.forResult(null);
				Log.d(TAG, "prepare sync");

				// Each continuation captures its own final topic. continueWithTask runs whether
				// the earlier task failed or not, so a failure on one topic does not stop the
				// later ones.
				for (final TopicEntity topic : task.getResult()) {
					continueTask = continueTask.continueWithTask(new Continuation<Void, Task<Void>>() {
						@Override
						public Task<Void> then(Task<Void> task) throws Exception {
							return getLatestMessagesAndNotify(topic);
						}
					});
				}

				return null;
			}
		});
	}

	/**
	 * Runs three steps in order: a background history request after the newest cached status-0
	 * message (skipped when getAfterMessageId returns an empty string), a delete of the topic's
	 * status-0 rows, then getLatestMessages. getLatestMessages returns nothing, so the returned
	 * task ends once it has been called, while its request runs in its own background task.
	 */
	private Task<Void> getLatestMessagesAndNotify(final TopicEntity topic) {
		Task<String> task = Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				String result = null;

				Log.d(TAG, "get all latest message");

				String afterId = getAfterMessageId(topic.getTopicId());
				if (!TextUtils.isEmpty(afterId)) {
					// The positional format fills in the topic id, the token and "en". UriBuilder
					// then appends limit=101 and the after id as further query parameters.
					String url = String.format(
							ApiClient.getBaseUrl() + "/chat/%1$s/history?access_token=%2$s&lang=%3$s&version=1.0",
							topic.getTopicId(),
							preferences.getAccessToken(),
							"en");
					UriBuilder request = new UriBuilder(url);
					request.addParameter("limit", "101");
					request.addParameter("after", afterId);
					result = ApiClient.httpGet(request.build().toString());
				}

				return result;
			}
		});

		// Clear the delivered messages of the topic (status 0), then reload its latest history;
		// queued and failed outgoing messages are not on the server, so they stay
		Task<Void> syncTask = task.continueWithTask(new Continuation<String, Task<Void>>() {
			@Override
			public Task<Void> then(Task<String> task) throws Exception {
				Log.d(TAG, "delete topic messages");
				List<MessageEntity> list = messageEntityDao
						.queryBuilder()
						.where(MessageEntityDao.Properties.TopicId.eq(
								topic.getId()),
								MessageEntityDao.Properties.Status.eq(0)).list();
				// Rows are deleted one at a time, through the same DAO that addMessagesToDB later
				// inserts with.
				for (MessageEntity entity : list) {
					messageEntityDao.delete(entity);
				}

				return null;
			}
		});

		syncTask = syncTask.continueWithTask(new Continuation<Void, Task<Void>>() {
			@Override
			public Task<Void> then(Task<Void> task) throws Exception {
				Log.d(TAG, "sync messages");
				getLatestMessages(topic);

				return null;
			}
		});

		return syncTask;
	}

	/**
	 * Requests the newest 40 messages with read=1. When the response arrives, it parses the
	 * messages and stores them for the topic.
	 */
	private void getLatestMessages(final TopicEntity topicEntity) {

		Task<String> task = Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				String url = String
						.format(ApiClient.getBaseUrl() + "/chat/%1$s/history?access_token=%2$s&lang=%3$s&version=1.0&limit=%4$s&read=%5$s",
								topicEntity.getTopicId(),
								preferences.getAccessToken(),
								"en",
								"40",
								"1");
				return ApiClient.httpGet(url);
			}
		});

		task.continueWithTask(new Continuation<String, Task<Void>>() {
			@Override
			public Task<Void> then(Task<String> task) throws Exception {
				// new JSONObject throws if the result is null or not valid JSON, which ends this
				// continuation's task with that error, and nothing is stored.
				JSONObject response = new JSONObject(task.getResult());
				final List<Message> messages = JsonParser.parseMessages(response);
				addMessagesToDB(messages, topicEntity);

				return null;
			}
		});
	}

	/**
	 * No existence check is made here; in the sync chain the preceding step deletes the topic's
	 * delivered rows, and that is what keeps reloaded messages from being stored twice.
	 */
	private void addMessagesToDB(List<Message> messages, TopicEntity topic) {
		// The topic's numeric id links each new row to it, and every row is stored with status 0.
		long topicId = topic.getId();
		for (int i = 0, size = messages.size(); i < size; i++) {
			Message message = messages.get(i);
			MessageEntity messageEntity = new MessageEntity();
			String type = message.getType();
			if (type.equalsIgnoreCase("text")) {
				TextMessage textMessage = (TextMessage) message;
				messageEntity = new MessageEntity();
				messageEntity.setType(type);
				messageEntity.setText(textMessage.getText());
				messageEntity.setTextColor(textMessage.getTextColor());
				messageEntity.setFromAliasId(textMessage.getFromAliasId());
				messageEntity.setFromUserId(textMessage.getFromUserId());
				messageEntity.setFromUserName(textMessage.getFromUserName());
				messageEntity.setMessageId(textMessage.getMessageId());
				messageEntity.setTimestamp(textMessage.getTimestamp());
				messageEntity.setTopicId(topicId);
				messageEntity.setStatus(0);

				// Only the final message in the list sets the topic's preview text, so the list
				// order from JsonParser decides it. For example, a list that ends with an image
				// leaves "sent an image" as the preview.
				if (i == size - 1) {
					topic.setLastMessage(textMessage.getText());
					topicEntityDao.update(topic);
				}

			} else if (type.equalsIgnoreCase("image")) {
				ImageMessage imageMessage = (ImageMessage) message;
				messageEntity = new MessageEntity();
				messageEntity.setType(type);
				messageEntity.setFromUserId(imageMessage.getFromUserId());
				messageEntity.setFromAliasId(imageMessage.getFromAliasId());
				messageEntity.setFromUserName(imageMessage.getFromUserName());
				messageEntity.setMessageId(imageMessage.getMessageId());
				messageEntity.setTimestamp(imageMessage.getTimestamp());
				messageEntity.setWidth(imageMessage.getWidth());
				messageEntity.setHeight(imageMessage.getHeight());
				messageEntity.setAttachmentUrl(imageMessage.getUrl());
				messageEntity.setTopicId(topicId);
				messageEntity.setStatus(0);

				if (i == size - 1) {
					topic.setLastMessage("sent an image");
					topicEntityDao.update(topic);
				}

			} else if (type.equalsIgnoreCase("sticky")) {
				StickerMessage stickerMessage = (StickerMessage) message;
				messageEntity = new MessageEntity();
				messageEntity.setType(type);
				messageEntity.setFromUserId(stickerMessage.getFromUserId());
				messageEntity.setFromAliasId(stickerMessage.getFromAliasId());
				messageEntity.setFromUserName(stickerMessage.getFromUserName());
				messageEntity.setMessageId(stickerMessage.getMessageId());
				messageEntity.setTimestamp(stickerMessage.getTimestamp());
				messageEntity.setStickerId(stickerMessage.getStickerId());
				messageEntity.setTopicId(topicId);
				messageEntity.setStatus(0);

				if (i == size - 1) {
					topic.setLastMessage("sent a sticker");
					topicEntityDao.update(topic);
				}

			} else if (type.equalsIgnoreCase("voice")) {
				VoiceMessage voiceMessage = (VoiceMessage) message;
				messageEntity = new MessageEntity();
				messageEntity.setType(type);
				messageEntity.setFromUserId(voiceMessage.getFromUserId());
				messageEntity.setFromAliasId(voiceMessage.getFromAliasId());
				messageEntity.setFromUserName(voiceMessage.getFromUserName());
				messageEntity.setMessageId(voiceMessage.getMessageId());
				messageEntity.setTimestamp(voiceMessage.getTimestamp());
				messageEntity.setLength(voiceMessage.getLength());
				messageEntity.setAttachmentUrl(voiceMessage.getUrl());
				messageEntity.setTopicId(topicId);
				messageEntity.setStatus(0);

				if (i == size - 1) {
					topic.setLastMessage("sent a voice message");
					topicEntityDao.update(topic);
				}

			} else if (type.equalsIgnoreCase("add_user")
					|| type.equalsIgnoreCase("kick_user")) {
				TextMessage textMessage = (TextMessage) message;
				messageEntity = new MessageEntity();
				messageEntity.setType(type);
				messageEntity.setTopicId(topicId);
				messageEntity.setFromUserId(textMessage.getFromUserId());
				messageEntity.setText(textMessage.getText());
				messageEntity.setTimestamp(textMessage.getTimestamp());
				if (textMessage.getMessageId() != null) {
					messageEntity.setMessageId(textMessage.getMessageId());
				} else {
					messageEntity.setMessageId("");
				}
				messageEntity.setStatus(0);

				if (i == messages.size() - 1) {
					topic.setLastMessage(textMessage.getText());
					topicEntityDao.update(topic);
				}
			}
			messageEntityDao.insert(messageEntity);
		}
	}

	/**
	 * Returns 1 only when the first timestamp is strictly later, and -1 otherwise, equal times
	 * included. Collections.max replaces its candidate only on a strictly later time, so among
	 * rows with equal timestamps the first one in the query result wins.
	 */
	private class MessageComparator implements Comparator<MessageEntity> {
		@Override
		public int compare(MessageEntity object1, MessageEntity object2) {
			long time1 = AppUtils.parseIsoDate(object1.getTimestamp());
			long time2 = AppUtils.parseIsoDate(object2.getTimestamp());
			if (time1 > time2) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Only the notification setting of the cached topic is changed; nothing happens when the topic
	 * is not cached.
	 */
	public void updateTopicNotification(TopicEntity item) {
		TopicEntity topic = getTopicEntityById(item.getTopicId());

		if (topic != null) {
			topic.setNotification(item.getNotification());
			topicEntityDao.update(topic);
		}
	}

	/**
	 * All three alias fields are overwritten from the Alias, null values included.
	 */
	public void updateTopicAlias(String topicId, Alias alias) {
		TopicEntity topic = getTopicEntityById(topicId);
		if (topic != null) {
			topic.setAliasId(alias.getAliasId());
			topic.setAliasAvatar(alias.getAvatar());
			topic.setAliasName(alias.getAliasName());
			topicEntityDao.update(topic);
		}
	}

	/**
	 * Lists at most six names. Six names give "Seen by" followed by all six. Eight names give the
	 * first six followed by ", 2 more", and seven names end in ", 1 more". An empty list gives
	 * "Seen by " with nothing after it.
	 */
	public static String getSeenMessage(Context context,
			List<String> seenUsername) {
		String seenText = "";
		if (seenUsername.size() < 7) {
			seenText = String.format("Seen by %s",
					TextUtils.join(", ", seenUsername));
		} else {
			seenText = String.format("Seen by %s", TextUtils
					.join(", ", seenUsername.subList(0, 6)));
			int other = seenUsername.size() - 6;
			seenText += ", " + other + " more";
		}
		return seenText;
	}
}
