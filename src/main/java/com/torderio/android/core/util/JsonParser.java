/*
 * Converts org.json values from server responses into the chat and core model objects. The class
 * holds two separate sets of static methods. Small accessors wrap a single get call, catch
 * JSONException, log it through Logger and return a fallback: null, false, 0 or a default the
 * caller passes. Parse methods, most of which read a payload nested under "data", fill models
 * through their setters. All parse methods except parseLanguages catch JSONException once around
 * their whole body, so a missing or mistyped required key does not propagate: list parsers return
 * the items built before the failure, and single-object parsers return null or a partly filled
 * object.
 */
package com.torderio.android.core.util;

import android.text.TextUtils;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.People;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.Subscription.SubscribeTopic;
import com.torderio.android.chat.model.Subscription.Will;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.core.model.ChatPlayer;
import com.torderio.android.core.model.ClanItem;
import com.torderio.android.core.model.GameInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParser {

	/**
	 * Returns null instead of throwing when the text is not a valid JSON object, and logs the
	 * parse error message. Callers must null-check the result before handing it to the parse
	 * methods, which call methods on their argument directly.
	 */
	public static JSONObject parseObject(String json) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return jsonObject;
	}

	/**
	 * Array counterpart of parseObject: null on malformed text, with the error logged.
	 */
	private static JSONArray parseArray(String json) {
		JSONArray jsonObject = null;
		try {
			jsonObject = new JSONArray(json);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return jsonObject;
	}

	/**
	 * The defValue parameter doubles as the result. It is overwritten only when getString
	 * succeeds, so a missing key or a rejected value returns the caller's default after logging. A
	 * null jsonObject raises NullPointerException, which this catch does not handle.
	 */
	public static String getStringOr(JSONObject jsonObject, String key,
			String defValue) {
		try {
			defValue = jsonObject.getString(key);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return defValue;
	}

	/**
	 * Index-based form of getStringOr; an index out of range also lands in the catch and yields
	 * defValue.
	 */
	private static String getStringAt(JSONArray jsonArray, int index,
			String defValue) {
		try {
			defValue = jsonArray.getString(index);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return defValue;
	}

	/**
	 * The fallback is fixed at false, so a missing key and a stored false give the same result.
	 */
	public static boolean getBoolean(JSONObject jsonObject, String key) {
		boolean defValue = false;
		try {
			defValue = jsonObject.getBoolean(key);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return defValue;
	}

	private static boolean getBooleanAt(JSONArray jsonArray, int index,
			boolean defValue) {
		try {
			defValue = jsonArray.getBoolean(index);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return defValue;
	}

	/**
	 * Fixed fallback of 0, so callers cannot tell a missing key from a stored zero.
	 */
	public static int getInt(JSONObject jsonObject, String key) {
		int defValue = 0;
		try {
			defValue = jsonObject.getInt(key);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return defValue;
	}

	/**
	 * Same behaviour as getStringOr under another name.
	 */
	public static String getString(JSONObject jsonObject, String key, String defValue) { return getStringOr(jsonObject, key, defValue); }

	/**
	 * This and the next three methods only forward to getJsonObject, getJsonObjectAt and
	 * getJsonArray; getJSONObjectAt and getArrayObject behave identically.
	 */
	public static JSONObject getJSONObject(JSONObject jsonObject, String key) { return getJsonObject(jsonObject, key); }

	public static JSONObject getJSONObjectAt(JSONArray jsonArray, int index) { return getJsonObjectAt(jsonArray, index); }

	public static JSONObject getArrayObject(JSONArray jsonArray, int index) { return getJsonObjectAt(jsonArray, index); }

	public static JSONArray getJSONArray(JSONObject jsonObject, String key) { return getJsonArray(jsonObject, key); }

	/**
	 * Same pattern as getStringAt: the caller's default is returned, after logging, when the index
	 * is absent or the value cannot be read as an int.
	 */
	private static int getIntAt(JSONArray jsonArray, int index, int defValue) {
		try {
			defValue = jsonArray.getInt(index);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return defValue;
	}

	/**
	 * Long and double getters follow the same default-on-failure pattern, keyed by name here and
	 * by index in the At forms.
	 */
	private static long getLongOr(JSONObject jsonObject, String key,
			long defValue) {
		try {
			defValue = jsonObject.getLong(key);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return defValue;
	}

	private static long getLongAt(JSONArray jsonArray, int index, long defValue) {
		try {
			defValue = jsonArray.getLong(index);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return defValue;
	}

	private static double getDoubleOr(JSONObject jsonObject, String key,
			double defValue) {
		try {
			defValue = jsonObject.getDouble(key);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return defValue;
	}

	private static double getDoubleAt(JSONArray jsonArray, int index,
			double defValue) {
		try {
			defValue = jsonArray.getDouble(index);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return defValue;
	}

	/**
	 * A missing key, or a value that is not an object, gives null, so the result must be checked
	 * before use.
	 */
	public static JSONObject getJsonObject(JSONObject jsonObject, String key) {
		JSONObject defValue = null;
		try {
			defValue = jsonObject.getJSONObject(key);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return defValue;
	}

	/**
	 * Null when the index is out of range or the element is not an object.
	 */
	public static JSONObject getJsonObjectAt(JSONArray jsonArray, int index) {
		JSONObject defValue = null;
		try {
			defValue = jsonArray.getJSONObject(index);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return defValue;
	}

	/**
	 * Null when the key is missing or the value is not an array.
	 */
	public static JSONArray getJsonArray(JSONObject jsonObjects, String key) {
		JSONArray defValue = null;
		try {
			defValue = jsonObjects.getJSONArray(key);
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return defValue;
	}

	/**
	 * Returns null when "data" is absent, since the player is created only after that read
	 * succeeds. useAlias is read as a string, not a boolean.
	 */
	private static ChatPlayer parseUserInfo(JSONObject response) {

		ChatPlayer player = null;

		try {
			JSONObject data = response.getJSONObject("data");

			// fields read so far stay set if a later key is missing
			player = new ChatPlayer();
			player.setAvatar(data.getString("avatar"));
			player.setFullName(data.getString("fullname"));
			player.setUserId(data.getString("userId"));
			player.setUseAlias(data.getString("useAlias"));
			player.setDefaultAlias(data.getString("defaultAlias"));
			player.setVipLevel(data.getInt("vipLevel"));
			player.setTotalFollower(data.getInt("totalFollower"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return player;
	}

	/**
	 * Same null-versus-partial rule as parseUserInfo.
	 */
	public static GameInfo parseGameInfo(JSONObject response) {

		GameInfo gameInfo = null;

		try {
			JSONObject data = response.getJSONObject("data");

			// fields read so far stay set if a later key is missing
			gameInfo = new GameInfo();
			gameInfo.setIcon(data.getString("icon"));
			gameInfo.setGameId(data.getString("gameId"));
			gameInfo.setName(data.getString("name"));
			gameInfo.setTotalPlayer(data.getInt("totalPlayer"));
			gameInfo.setTotalClan(data.getInt("totalClan"));

			// The alias block is optional. It is read only when "alias" exists and has at least
			// one key, so an empty {} leaves the alias fields unset. If "alias" exists but is not
			// an object, getJSONObject throws and the whole block is skipped.
			if (data.has("alias")) {
				JSONObject alias = data.getJSONObject("alias");

				if (alias.length() > 0) {
					gameInfo.setAliasAvatar(alias.getString("avatar"));
					gameInfo.setAliasId(alias.getString("aliasId"));
					gameInfo.setAlias(alias.getString("alias"));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return gameInfo;
	}

	/**
	 * Each entry requires avatar, fullname and userId; aliasId, followed and followedMe are
	 * optional. A single catch wraps the loop, so a bad entry stops parsing and the players
	 * already added are returned. A missing "data" or "players" gives an empty list, never null.
	 */
	private static List<ChatPlayer> parsePlayers(JSONObject response) {

		List<ChatPlayer> players = new ArrayList<ChatPlayer>();

		try {
			JSONObject data = response.getJSONObject("data");
			JSONArray array = data.getJSONArray("players");
			int count = array.length();
			for (int i = 0; i < count; i++) {
				JSONObject object = array.getJSONObject(i);
				String avatar = object.getString("avatar");
				String fullName = object.getString("fullname");
				String userId = object.getString("userId");

				ChatPlayer player = new ChatPlayer();
				player.setAvatar(avatar);
				player.setFullName(fullName);
				player.setUserId(userId);

				if (object.has("aliasId")) {
					String aliasId = object.getString("aliasId");
					player.setAliasId(aliasId);
				}

				if (object.has("followed")) {
					player.setFollowed(object.getBoolean("followed"));
				}
				
				if(object.has("followedMe")) {
					player.setFollowed(object.getBoolean("followedMe"));
				}

				players.add(player);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return players;
	}

	/**
	 * Every field of an entry is required, including cover. The loop stops at the first entry that
	 * lacks one, keeping the clans already added.
	 */
	private static List<ClanItem> parseClans(JSONObject response) {

		List<ClanItem> clans = new ArrayList<ClanItem>();

		try {
			JSONObject data = response.getJSONObject("data");
			JSONArray array = data.getJSONArray("clans");
			int count = array.length();

			for (int i = 0; i < count; i++) {
				JSONObject object = array.getJSONObject(i);
				String image = object.getString("image");
				String name = object.getString("name");
				String clanId = object.getString("clanId");
				int totalMembers = object.getInt("totalMember");
				String cover = object.getString("cover");

				ClanItem clanItem = new ClanItem();
				clanItem.setImage(image);
				clanItem.setName(name);
				clanItem.setClanId(clanId);
				clanItem.setTotalMember(totalMembers);
				clanItem.setCover(cover);

				clans.add(clanItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return clans;
	}

	/**
	 * Takes a bare array rather than a "data" wrapper. The try sits inside the loop, so an entry
	 * missing flag, code, name or data is skipped and later entries are still parsed. The "data"
	 * value becomes the download URL.
	 */
	public static List<Language> parseLanguages(JSONArray response) {
		List<Language> languages = new ArrayList<Language>();
		int size = response.length();

		for (int i = 0; i < size; i++) {
			try {
				JSONObject obj = response.getJSONObject(i);

				String flag = obj.getString("flag");
				String code = obj.getString("code");
				String name = obj.getString("name");
				String data = obj.getString("data");

				Language language = new Language();
				language.setFlag(flag);
				language.setCode(code);
				language.setName(name);
				language.setDownloadUrl(data);
				languages.add(language);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return languages;
	}
	
	/**
	 * Each topic requires name, type, topicId, image, pathPub, unread, options.qos and lastMsg;
	 * time is optional. A missing required key ends the loop and returns the topics parsed so far.
	 */
	public static List<TopicEntity> parseTopics(JSONObject response) {
		
		List<TopicEntity> topics = new ArrayList<TopicEntity>();

		try {
			JSONObject data = response.getJSONObject("data");
			JSONArray array = data.getJSONArray("topics");

			int count = array.length();
			for (int i = 0; i < count; i++) {

				JSONObject object = array.getJSONObject(i);
				String topicName = object.getString("name");
				String topicType = object.getString("type");
				String topicId = object.getString("topicId");
				String topicImage = object.getString("image");
				String topicPathPub = object.getString("pathPub");
				boolean topicUnread = object.getBoolean("unread");

				int qos = object.getJSONObject("options").getInt("qos");
				String from = "";
				String text = "";

				TopicEntity topic = new TopicEntity();
				topic.setName(topicName);
				topic.setType(topicType);
				topic.setTopicId(topicId);
				topic.setImage(topicImage);
				topic.setPathPub(topicPathPub);
				topic.setUnread(topicUnread);
				topic.setQos(qos);
				
				if(object.has("time")) {
					topic.setTime(object.getString("time"));
				}

				JSONObject lastMsg = object.getJSONObject("lastMsg");
				if (lastMsg.has("fullname")) {
					from = lastMsg.getString("fullname");
				}

				if (lastMsg.has("text")) {
					text = lastMsg.getString("text");
				}

				// For "user" topics the preview is just the text; other types prefix the sender.
				// For example, fullname "A" and text "hi" give "A: hi". A missing fullname or text
				// stays "", so a preview can read ": hi".
				if (object.getString("type").equals("user")) {
					topic.setLastMessage(text);
				} else {
					topic.setLastMessage(from + ": " + text);
				}

				topics.add(topic);
			}

			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return topics;
	}

	/**
	 * An entry carries either an alias or a user identity. When aliasId is present, userId is not
	 * read at all; otherwise userId is required. level falls back to 1 when absent.
	 */
	private static List<People> parseUsers(JSONObject response) {
		List<People> users = new ArrayList<People>();

		try {
			JSONObject data = response.getJSONObject("data");
			JSONArray array = data.getJSONArray("users");
			int count = array.length();

			for (int i = 0; i < count; i++) {
				JSONObject object = array.getJSONObject(i);
				People user = new People();
				user.setAvatar(object.getString("avatar"));
				user.setName(object.getString("fullname"));

				if (object.has("aliasId")) {
					user.setAliasId(object.getString("aliasId"));
				} else {
					user.setUserId(object.getString("userId"));
				}

				if (object.has("level")) {
					user.setLevel(object.getInt("level"));
				} else {
					user.setLevel(1);
				}

				users.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return users;
	}

	/**
	 * Reads the same "clans" array as parseClans but requires status, memberStatus, role and
	 * creator.userId as well, while cover is not read.
	 */
	private static List<ClanItem> parseClanList(JSONObject response) {

		List<ClanItem> clans = new ArrayList<ClanItem>();

		try {
			JSONObject data = response.getJSONObject("data");
			JSONArray array = data.getJSONArray("clans");
			int count = array.length();

			if (count > 0) {
				for (int i = 0; i < count; i++) {

					JSONObject object = array.getJSONObject(i);
					String clanId = object.getString("clanId");
					String name = object.getString("name");
					String image = object.getString("image");

					int totalMembers = object.getInt("totalMember");
					String clanStatus = object.getString("status");
					String memberStatus = object.getString("memberStatus");
					String role = object.getString("role");

					JSONObject creator = object.getJSONObject("creator");
					String creatorId = creator.getString("userId");

					// create clan item object
					ClanItem clanItem = new ClanItem();
					clanItem.setClanId(clanId);
					clanItem.setName(name);
					clanItem.setImage(image);
					clanItem.setTotalMember(totalMembers);
					clanItem.setStatus(clanStatus);
					clanItem.setMemberStatus(memberStatus);
					clanItem.setRole(role);
					clanItem.setCreatorId(creatorId);

					// add item to list
					clans.add(clanItem);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return clans;
	}

	/**
	 * Walks "messages" from the last element to the first, so the returned list reverses the
	 * server order: [m1, m2, m3] becomes [m3, m2, m1]. Types other than text, add_user, kick_user,
	 * sticky, image and voice are skipped. A missing required key ends the loop, and because
	 * parsing runs backwards, the messages kept are the later ones in the array.
	 */
	public static List<Message> parseMessages(JSONObject response) {

		List<Message> messages = new ArrayList<Message>();
		try {
			JSONObject data = response.getJSONObject("data");
			JSONArray messagesArray = data.getJSONArray("messages");

			for (int i = messagesArray.length() - 1; i >= 0; i--) {
				JSONObject singleMessage = messagesArray.getJSONObject(i);
				// "from" is read before the type is checked, so every message of any type must
				// carry a "from" object.
				JSONObject from = singleMessage.getJSONObject("from");

				String type = singleMessage.getString("type");

				// Exactly one of these is set. aliasId wins when present, and userId is then not
				// read; otherwise userId is required, even for add_user and kick_user entries,
				// which do not use it.
				String fromUserId = null;
				String fromAliasId = null;
				if (from.has("aliasId")) {
					fromAliasId = from.getString("aliasId");
				} else {
					fromUserId = from.getString("userId");
				}

				if (TextUtils.equals(type, "text")) {

					String text = singleMessage.getString("text");
					String textColor = null;
					// The color is kept only when it is present and contains no '#'. Otherwise
					// "000000" is used: "ff0000" is kept, while "#ff0000" or a missing key both
					// become "000000".
					if (singleMessage.has("textColor") && !singleMessage.getString("textColor").contains("#")) {
						textColor = singleMessage.getString("textColor");
					} else {
						textColor = "000000";
					}

					String timestamp = singleMessage.getString("timestamp");
					String messageId = singleMessage.getString("messageId");

					String avatar = from.getString("avatar");
					String fullname = from.getString("fullname");

					TextMessage message = new TextMessage();
					message.setText(text);
					message.setTextColor(textColor);
					message.setTimestamp(timestamp);
					message.setMessageId(messageId);
					message.setFromUserAvatar(avatar);
					message.setFromUserId(fromUserId);
					message.setFromAliasId(fromAliasId);
					message.setFromUserName(fullname);
					message.setType(type);
					message.setStatus(0);
					messages.add(message);

				} else if (TextUtils.equals(type, "add_user")
						|| TextUtils.equals(type, "kick_user")) {

					// System entries need only text and timestamp; messageId is optional and the
					// sender fields are left unset.
					String text = singleMessage.getString("text");

					String timestamp = singleMessage.getString("timestamp");

					TextMessage message = new TextMessage();
					message.setText(text);
					message.setType(type);
					message.setTimestamp(timestamp);
					if (singleMessage.has("messageId")) {
						message.setMessageId(singleMessage.getString("messageId"));
					}
					message.setStatus(0);
					messages.add(message);
				} else if (TextUtils.equals(type, "sticky")) {

					String emojiId = singleMessage.getString("emojiId");
					String timestamp = singleMessage.getString("timestamp");
					String messageId = singleMessage.getString("messageId");

					String avatar = from.getString("avatar");
					String fullname = from.getString("fullname");

					StickerMessage message = new StickerMessage(emojiId);
					message.setType(type);
					message.setTimestamp(timestamp);
					message.setMessageId(messageId);
					message.setFromUserAvatar(avatar);
					message.setFromUserId(fromUserId);
					message.setFromAliasId(fromAliasId);
					message.setFromUserName(fullname);
					message.setStatus(0);
					messages.add(message);

				} else if (TextUtils.equals(type, "image")) {

					ImageMessage message = new ImageMessage();
					// attachmentId, height and width are optional for images, while thumb, url,
					// timestamp and messageId are required.
					if (singleMessage.has("attachmentId")) {
						message.setAttachmentId(singleMessage.getString("attachmentId"));
					}

					if (singleMessage.has("height")) {
						message.setHeight(singleMessage.getInt("height"));
					}

					if (singleMessage.has("width")) {
						message.setWidth(singleMessage.getInt("width"));
					}

					String thumb = singleMessage.getString("thumb");
					String url = singleMessage.getString("url");

					String timestamp = singleMessage.getString("timestamp");
					String messageId = singleMessage.getString("messageId");

					String avatar = from.getString("avatar");
					String fullname = from.getString("fullname");

					message.setThumb(thumb);
					message.setUrl(url);
					message.setType(type);
					message.setMessageId(messageId);
					message.setTimestamp(timestamp);
					message.setFromUserAvatar(avatar);
					message.setFromUserId(fromUserId);
					message.setFromAliasId(fromAliasId);
					message.setFromUserName(fullname);
					message.setStatus(0);
					messages.add(message);
				} else if (TextUtils.equals(type, "voice")) {

					// Voice messages, unlike images, require attachmentId and a numeric length.
					String attachmentId = singleMessage.getString("attachmentId");
					String url = singleMessage.getString("url");

					String timestamp = singleMessage.getString("timestamp");
					String messageId = singleMessage.getString("messageId");

					String avatar = from.getString("avatar");
					String fullname = from.getString("fullname");

					VoiceMessage message = new VoiceMessage();
					message.setAttachmentId(attachmentId);

					message.setUrl(url);
					message.setType(type);
					message.setMessageId(messageId);
					message.setTimestamp(timestamp);
					message.setFromUserAvatar(avatar);
					message.setFromUserId(fromUserId);
					message.setFromAliasId(fromAliasId);
					message.setFromUserName(fullname);
					message.setLength(singleMessage.getLong("length"));

					message.setStatus(0);
					messages.add(message);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return messages;
	}

	/**
	 * The entity is created before "data" is read, so the result is never null, and a missing key
	 * yields a partly filled entity. Required keys are topicId, name, image, type, pathPub and
	 * options.qos. subType, creator, pathSub, game and alias are optional blocks, each of which
	 * needs all of its inner keys.
	 */
	public static TopicEntity parseTopic(JSONObject response) {
		TopicEntity topicEntity = null;
		try {
			topicEntity = new TopicEntity();
			JSONObject data = response.getJSONObject("data");

			String topicId = data.getString("topicId");
			String name = data.getString("name");
			String image = data.getString("image");

			// Notification defaults to true when the key is absent.
			if (data.has("notification")) {
				topicEntity.setNotification(data.getBoolean("notification"));
			} else {
				topicEntity.setNotification(true);
			}

			String type = data.getString("type");
			String pathPub = data.getString("pathPub");
			int qos = data.getJSONObject("options").getInt("qos");

			topicEntity.setImage(image);
			topicEntity.setName(name);
			topicEntity.setPathPub(pathPub);
			topicEntity.setQos(qos);
			topicEntity.setTopicId(topicId);
			topicEntity.setType(type);

			if (data.has("subType")) {
				String subType = data.getString("subType");
				topicEntity.setSubType(subType);
			}

			// if creator sent back
			if (data.has("creator")) {
				JSONObject creator = data.getJSONObject("creator");
				topicEntity.setCreatorId(creator.getString("userId"));
				topicEntity.setCreatorAvatar(creator.getString("avatar"));
				topicEntity.setCreatorName(creator.getString("fullname"));
			}
			if (data.has("pathSub")) {
				String pathSub = data.getString("pathSub");
				topicEntity.setPathSub(pathSub);
			}

			if (data.has("game")) {
				JSONObject game = data.getJSONObject("game");
				topicEntity.setGamePackageName(game.getString("bundleId"));
				topicEntity.setGameIcon(game.getString("icon"));
				topicEntity.setGameId(game.getString("gameId"));
				topicEntity.setGameName(game.getString("name"));
			}

			if (data.has("alias")) {
				JSONObject alias = data.getJSONObject("alias");
				topicEntity.setAliasName(alias.getString("alias"));
				topicEntity.setAliasId(alias.getString("aliasId"));
				topicEntity.setAliasAvatar(alias.getString("avatar"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topicEntity;
	}

	/**
	 * Only avatar and fullname are required; userId, aliasId, role and level are each set only
	 * when present. Unlike in parseUsers, both ids may be set, or neither.
	 */
	public static ArrayList<UserEntity> parseUserEntities(JSONObject response) {

		ArrayList<UserEntity> list = new ArrayList<UserEntity>();

		try {
			JSONObject data = response.getJSONObject("data");
			JSONArray array = data.getJSONArray("users");
			int size = array.length();

			for (int i = 0; i < size; i++) {
				JSONObject obj = array.getJSONObject(i);
				UserEntity user = new UserEntity();
				user.setAvatar(obj.getString("avatar"));
				user.setDisplayName(obj.getString("fullname"));

				if (obj.has("userId")) {
					user.setUserId(obj.getString("userId"));
				}

				if (obj.has("aliasId")) {
					user.setAliasId(obj.getString("aliasId"));
				}

				if (obj.has("role")) {
					user.setRole(obj.getString("role"));
				}

				if (obj.has("level")) {
					user.setLevel(obj.getInt("level"));
				}

				list.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Builds one StickerPack per entry of "stickers", with its "emojis" turned into Stickers. The
	 * inner loop shares the outer try, so one bad sticker drops its whole pack and every later
	 * pack, keeping the packs already added.
	 */
	public static List<StickerPack> parseStickerPacks(JSONObject response) {
		List<StickerPack> list = new ArrayList<StickerPack>();
		try {
			JSONObject data = response.getJSONObject("data");
			JSONArray array = data.getJSONArray("stickers");
			int size = array.length();

			for (int i = 0; i < size; i++) {
				StickerPack pack = new StickerPack();
				JSONObject obj = array.getJSONObject(i);
				String icon = obj.getString("icon");
				String stickerPackId = obj.getString("stickerId");
				String name = obj.getString("name");
				pack.setTabIcon(icon);
				pack.setStickerPackId(stickerPackId);
				pack.setName(name);

				JSONArray stickersArray = obj.getJSONArray("emojis");
				int stickersCount = stickersArray.length();
				ArrayList<Sticker> packStickers = new ArrayList<Sticker>();

				for (int j = 0; j < stickersCount; j++) {
					JSONObject stickerJson = stickersArray.getJSONObject(j);
					String stickerId = stickerJson.getString("emojiId");
					String stickerUrl = stickerJson.getString("url");

					Sticker sticker = new Sticker();
					sticker.setStickerId(stickerId);
					sticker.setStickerUrl(stickerUrl);
					packStickers.add(sticker);
				}
				pack.setStickers(packStickers);

				list.add(pack);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The Subscription is created first, so the result is never null. Every read happens before
	 * any field is assigned. If any key is missing or mistyped, including those inside will, a
	 * subscriptions entry or auth, the returned object has none of its fields set from this
	 * response.
	 */
	public static Subscription parseSubscription(JSONObject response) {
		Subscription subscription = null;
		try {
			subscription = new Subscription();
			JSONObject data = response.getJSONObject("data");

			JSONObject will = data.getJSONObject("will");

			String willTopic = will.getString("topic");
			String willPayload = will.getString("payload");
			int willQos = will.getInt("qos");
			Will willObject = new Will();
			willObject.topic = willTopic;
			willObject.payload = willPayload;
			willObject.qos = willQos;

			String host = data.getString("host");
			int port = data.getInt("port");

			JSONArray subTopicsJson = data.getJSONArray("subscriptions");
			ArrayList<SubscribeTopic> list = new ArrayList<SubscribeTopic>();
			int size = subTopicsJson.length();
			for (int i = 0; i < size; i++) {
				JSONObject item = subTopicsJson.getJSONObject(i);
				String topic = item.getString("topic");
				int qos = item.getInt("qos");

				SubscribeTopic topicObject = new SubscribeTopic();
				topicObject.topicName = topic;
				topicObject.qos = qos;

				list.add(topicObject);
			}
			String clientId = data.getString("clientId");
			JSONObject auth = data.getJSONObject("auth");
			String username = auth.getString("username");
			String password = auth.getString("password");

			subscription.clientId = clientId;
			subscription.host = host;
			subscription.port = port;
			subscription.password = password;
			subscription.will = willObject;
			subscription.topics = list;
			subscription.username = username;
			subscription.encrypt = data.getString("encrypt");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return subscription;
	}

}
