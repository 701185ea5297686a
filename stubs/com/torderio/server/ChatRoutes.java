/*
 * Stand-in for the chat part of the SDK's API server, beside StandInServer, which hands it the
 * requests it handles(): chat topics with their members (a direct topic between two players, made
 * on first use, and a clan's topic), the user's recent topics with their last message and whether
 * any is unread, a topic's history, and the players and clans lists with their searches and clan
 * membership. Members publish and subscribe on a topic's path "chat/<topicId>" on the broker
 * (Debian's mosquitto). A paho client of this server subscribes to every chat path and records
 * each message that passes through, so history and recents come from real traffic; a kick_user or
 * add_user that passes through changes the topic's members. A player added to a topic hears of it
 * by an add_user message on the player's own topic "user/<userId>".
 */
package com.torderio.server;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import twitter4j.JSONArray;
import twitter4j.JSONException;
import twitter4j.JSONObject;

public final class ChatRoutes implements MqttCallbackExtended {

	private static final int PAGE_SIZE = 10;

	private static final int HISTORY_LIMIT = 20;

	private static final String CHAT_PATHS = "chat/+";

	private static final Pattern TOPIC_PATH = Pattern.compile("/chat/([^/]+)(/users|/history)?");

	private static final Pattern DIRECT_PATH = Pattern.compile("/chat/user/([^/]+)");

	private static final DateTimeFormatter ISO_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
			.withZone(ZoneOffset.UTC);

	private final StandInServer server;

	private final MqttAsyncClient recorder;

	private final Map<String, Topic> topics = new LinkedHashMap<String, Topic>();

	private final Map<String, Clan> clans = new LinkedHashMap<String, Clan>();

	private long sequence;

	static final class Topic {
		String topicId;
		/** "user" for a direct topic, "clan" for a clan's. */
		String type;
		String creatorId;
		final Set<String> members = new LinkedHashSet<String>();
		/** Oldest first. */
		final List<Record> messages = new ArrayList<Record>();
		/** How many of the messages each member has read. */
		final Map<String, Integer> read = new HashMap<String, Integer>();
	}

	static final class Record {
		long sequence;
		long time;
		Map<String, Object> data;
	}

	static final class Clan {
		String clanId;
		String name;
		String timestamp;
		/** "joined" for members; any other status (such as "requested") is no member yet. */
		final Map<String, String> memberStatus = new LinkedHashMap<String, String>();
		final Map<String, String> roles = new HashMap<String, String>();
	}

	ChatRoutes(StandInServer server, String brokerHost, int brokerPort) {
		this.server = server;
		try {
			recorder = new MqttAsyncClient("tcp://" + brokerHost + ":" + brokerPort, "stand-in-" + server.newId(8),
					new MemoryPersistence());
		} catch (MqttException e) {
			throw new IllegalArgumentException(e);
		}
		recorder.setCallback(this);
		try {
			MqttConnectOptions options = new MqttConnectOptions();
			options.setAutomaticReconnect(true);
			recorder.connect(options).waitForCompletion(5000);
			recorder.subscribe(CHAT_PATHS, 1).waitForCompletion(5000);
		} catch (MqttException e) {
			System.err.println("Chat messages are not recorded: no broker at " + brokerHost + ":" + brokerPort);
		}
	}

	void stop() {
		try {
			if (recorder.isConnected()) {
				recorder.disconnectForcibly(0, 0, false);
			}
			recorder.close();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		try {
			if (reconnect) {
				recorder.subscribe(CHAT_PATHS, 1);
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	@Override
	public void messageArrived(String path, MqttMessage message) {
		synchronized (server) {
			Topic topic = topics.get(path.substring(path.indexOf('/') + 1));
			if (topic != null) {
				record(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Keeps a {"type":"MESSAGE","data":{...}} payload, with the sender's avatar added, in the
	 * topic's history. A message id already kept is not kept twice.
	 */
	private void record(Topic topic, String payload) {
		Map<String, Object> data;
		try {
			JSONObject envelope = new JSONObject(payload);
			if (!"MESSAGE".equalsIgnoreCase(envelope.optString("type")) || envelope.optJSONObject("data") == null) {
				return;
			}
			data = (Map<String, Object>) plain(envelope.getJSONObject("data"));
		} catch (JSONException e) {
			return;
		}
		Object type = data.get("type");
		Object from = data.get("from");
		Map<String, Object> sender = from instanceof Map ? (Map<String, Object>) from : new LinkedHashMap<String, Object>();
		StandInServer.Account account = server.accountsById.get(sender.get("userId"));
		if (data.get("messageId") != null && indexOf(topic, String.valueOf(data.get("messageId"))) >= 0) {
			return;
		}
		sender.put("avatar", account == null ? "" : account.avatar);
		if (account != null && !sender.containsKey("fullname")) {
			sender.put("fullname", account.fullname);
		}
		data.put("from", sender);
		Record record = new Record();
		record.sequence = ++sequence;
		record.time = System.currentTimeMillis();
		if (!data.containsKey("timestamp")) {
			data.put("timestamp", ISO_TIME.format(Instant.ofEpochMilli(record.time)));
		}
		record.data = data;
		topic.messages.add(record);
		if ("kick_user".equals(type)) {
			topic.members.remove(String.valueOf(data.get("userId")));
			Clan clan = clans.get(topic.topicId);
			if (clan != null) {
				clan.memberStatus.remove(String.valueOf(data.get("userId")));
			}
		} else if ("add_user".equals(type)) {
			topic.members.add(String.valueOf(data.get("userId")));
		}
	}

	private static Object plain(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, plain(((JSONObject) value).get(key)));
			}
			return map;
		} else if (value instanceof JSONArray) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				list.add(plain(((JSONArray) value).get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}

	/**
	 * Whether route() answers this request.
	 */
	boolean handles(String method, String path) {
		return "GET".equals(method) && (TOPIC_PATH.matcher(path).matches() || DIRECT_PATH.matcher(path).matches()
				|| path.equals("/players") || path.equals("/players/search") || path.equals("/clans")
				|| path.equals("/clans/search"));
	}

	Map<String, Object> route(String path, Map<String, String> params) {
		StandInServer.Session session = server.session(params);
		if (session == null) {
			return StandInServer.error(401, "Invalid access token");
		}
		StandInServer.Account account = server.accountsById.get(session.userId);
		String query = params.get("query") == null ? "" : params.get("query").toLowerCase();
		Matcher direct = DIRECT_PATH.matcher(path);
		Matcher topicPath = TOPIC_PATH.matcher(path);
		if (path.equals("/chat/recents")) {
			return recents(account, cursor(params));
		} else if (path.equals("/players") || path.equals("/players/search")) {
			return players(account, path.equals("/players") ? null : query, cursor(params));
		} else if (path.equals("/clans") || path.equals("/clans/search")) {
			return clans(account, path.equals("/clans") ? null : query, cursor(params));
		} else if (direct.matches()) {
			StandInServer.Account other = server.accountsById.get(direct.group(1));
			if (other == null) {
				return StandInServer.error(404, "No such player");
			}
			return StandInServer.ok(topicData(directTopic(account, other), account));
		}
		Topic topic = topicPath.matches() ? topics.get(topicPath.group(1)) : null;
		if (topic == null) {
			return StandInServer.error(404, "No such chat");
		} else if (topicPath.group(2) == null) {
			return StandInServer.ok(topicData(topic, account));
		} else if (!topic.members.contains(account.userId)) {
			return StandInServer.error(403, "Not a member of this chat");
		} else if ("/users".equals(topicPath.group(2))) {
			return StandInServer.ok(StandInServer.object("users", users(topic)));
		}
		return history(topic, account, params);
	}

	/**
	 * The topics of the user that have messages, the latest first, a page at a time. The cursor is
	 * the sequence of the last message of the page's last topic, and the next page holds the topics
	 * whose last message is older, so topics that move to the top do not shift later pages.
	 */
	private Map<String, Object> recents(StandInServer.Account account, int before) {
		List<Topic> recent = new ArrayList<Topic>();
		for (Topic topic : topics.values()) {
			if (topic.members.contains(account.userId) && !topic.messages.isEmpty()
					&& (before == 0 || last(topic).sequence < before)) {
				recent.add(topic);
			}
		}
		recent.sort(Comparator.comparingLong((Topic topic) -> last(topic).sequence).reversed());
		List<Object> page = new ArrayList<Object>();
		long cursor = before;
		for (Topic topic : recent.subList(0, Math.min(PAGE_SIZE, recent.size()))) {
			Record last = last(topic);
			cursor = last.sequence;
			page.add(StandInServer.object("name", name(topic, account), "type", topic.type, "topicId", topic.topicId,
					"image", image(topic, account), "pathPub", path(topic), "unread", unread(topic, account.userId) > 0,
					"options", StandInServer.object("qos", 1), "time", ISO_TIME.format(Instant.ofEpochMilli(last.time)),
					"lastMsg", StandInServer.object("fullname", ((Map<?, ?>) last.data.get("from")).get("fullname"),
							"text", preview(last.data))));
		}
		return StandInServer.ok(StandInServer.object("count", page.size(), "cursor", String.valueOf(cursor),
				"topics", page));
	}

	/**
	 * Messages newest first: those before the message id "before" and after "after" (each when
	 * given), of one type when "type" is given, at most "limit". read=1 marks the topic read.
	 */
	private Map<String, Object> history(Topic topic, StandInServer.Account account, Map<String, String> params) {
		int start = params.get("after") == null ? -1 : indexOf(topic, params.get("after"));
		int end = params.get("before") == null ? -1 : indexOf(topic, params.get("before"));
		int limit = params.get("limit") == null ? HISTORY_LIMIT : Integer.parseInt(params.get("limit"));
		String type = params.get("type") == null ? "" : params.get("type");
		List<Object> messages = new ArrayList<Object>();
		for (int i = (end < 0 ? topic.messages.size() : end) - 1; i > start && messages.size() < limit; i--) {
			Map<String, Object> data = topic.messages.get(i).data;
			if (type.isEmpty() || type.equals(data.get("type"))) {
				messages.add(data);
			}
		}
		if ("1".equals(params.get("read"))) {
			topic.read.put(account.userId, topic.messages.size());
		}
		return StandInServer.ok(StandInServer.object("count", messages.size(), "messages", messages));
	}

	private Map<String, Object> players(StandInServer.Account account, String query, int offset) {
		List<StandInServer.Account> found = new ArrayList<StandInServer.Account>();
		for (StandInServer.Account player : server.accountsById.values()) {
			if (player != account && (query == null || player.fullname.toLowerCase().contains(query)
					|| player.username.toLowerCase().contains(query))) {
				found.add(player);
			}
		}
		found.sort(Comparator.comparing((StandInServer.Account player) -> player.username));
		List<StandInServer.Account> shown = query == null
				? found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE_SIZE, found.size())) : found;
		List<Object> players = new ArrayList<Object>();
		for (StandInServer.Account player : shown) {
			players.add(StandInServer.object("userId", player.userId, "fullname", player.fullname, "avatar",
					player.avatar, "followed", account.following.contains(player.userId),
					"followedMe", player.following.contains(account.userId),
					"totalFollower", server.followersOf(player).size()));
		}
		return StandInServer.ok(StandInServer.object("total", found.size(), "count", players.size(),
				"cursor", String.valueOf(offset + players.size()), "players", players));
	}

	/**
	 * Without a query: the user's clans, a page at a time; with one: every clan whose name has it.
	 */
	private Map<String, Object> clans(StandInServer.Account account, String query, int offset) {
		List<Object> found = new ArrayList<Object>();
		for (Clan clan : clans.values()) {
			if (query == null ? clan.memberStatus.containsKey(account.userId) : clan.name.toLowerCase().contains(query)) {
				int members = 0;
				for (String status : clan.memberStatus.values()) {
					members += "joined".equals(status) ? 1 : 0;
				}
				found.add(StandInServer.object("clanId", clan.clanId, "name", clan.name,
						"memberStatus", clan.memberStatus.getOrDefault(account.userId, ""),
						"role", clan.roles.getOrDefault(account.userId, ""), "totalMember", members,
						"totalPost", topics.get(clan.clanId).messages.size(), "timestamp", clan.timestamp));
			}
		}
		if (query != null) {
			return StandInServer.ok(StandInServer.object("count", found.size(), "results", found));
		}
		List<Object> page = found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE_SIZE, found.size()));
		return StandInServer.ok(StandInServer.object("total", found.size(), "count", page.size(),
				"cursor", String.valueOf(offset + page.size()), "clans", page));
	}

	/**
	 * What the user's MQTT client subscribes to besides the user's own topic: every topic the user
	 * is a member of.
	 */
	List<Object> subscriptions(String userId) {
		List<Object> subscriptions = new ArrayList<Object>();
		for (Topic topic : topics.values()) {
			if (topic.members.contains(userId)) {
				subscriptions.add(StandInServer.object("topic", path(topic), "qos", 1));
			}
		}
		return subscriptions;
	}

	boolean isMember(String topicId, String userId) {
		Topic topic = topics.get(topicId);
		return topic != null && topic.members.contains(userId);
	}

	/**
	 * The direct topic of two players, made on first use. Returns its topic id.
	 */
	public String openDirectChat(String username, String otherUsername) {
		synchronized (server) {
			return directTopic(server.accountsByName.get(username), server.accountsByName.get(otherUsername)).topicId;
		}
	}

	/**
	 * Makes a clan with its owner as the first member, and the clan's topic. Returns the clan id,
	 * which is also the topic id.
	 */
	public String createClan(String ownerUsername, String name) {
		synchronized (server) {
			StandInServer.Account owner = server.accountsByName.get(ownerUsername);
			Clan clan = new Clan();
			clan.clanId = server.newId(12);
			clan.name = name;
			clan.timestamp = ISO_TIME.format(Instant.now());
			clans.put(clan.clanId, clan);
			newTopic(clan.clanId, "clan", owner);
			clan.roles.put(owner.userId, "owner");
			setClanMember(clan.clanId, ownerUsername, "joined");
			return clan.clanId;
		}
	}

	/**
	 * Sets a player's status in a clan; "joined" makes the player a member of the clan's topic.
	 */
	public void setClanMember(String clanId, String username, String memberStatus) {
		synchronized (server) {
			StandInServer.Account player = server.accountsByName.get(username);
			Clan clan = clans.get(clanId);
			clan.memberStatus.put(player.userId, memberStatus);
			clan.roles.putIfAbsent(player.userId, "member");
			if ("joined".equals(memberStatus)) {
				addMember(topics.get(clanId), player);
			}
		}
	}

	private Topic directTopic(StandInServer.Account account, StandInServer.Account other) {
		for (Topic topic : topics.values()) {
			if ("user".equals(topic.type) && topic.members.contains(account.userId)
					&& topic.members.contains(other.userId)) {
				return topic;
			}
		}
		Topic topic = newTopic(server.newId(12), "user", account);
		addMember(topic, account);
		addMember(topic, other);
		return topic;
	}

	private Topic newTopic(String topicId, String type, StandInServer.Account creator) {
		Topic topic = new Topic();
		topic.topicId = topicId;
		topic.type = type;
		topic.creatorId = creator.userId;
		topics.put(topicId, topic);
		return topic;
	}

	/**
	 * Adds a member and tells the player, on the player's own topic, with an add_user message.
	 */
	private void addMember(Topic topic, StandInServer.Account player) {
		if (!topic.members.add(player.userId)) {
			return;
		}
		StandInServer.Account creator = server.accountsById.get(topic.creatorId);
		String notice = StandInServer.json(StandInServer.object("type", "MESSAGE", "data", StandInServer.object(
				"topicId", topic.topicId, "type", "add_user", "userId", player.userId,
				"text", player.fullname + " joined", "messageId", server.newId(12),
				"timestamp", ISO_TIME.format(Instant.now()),
				"from", StandInServer.object("userId", creator.userId, "fullname", creator.fullname,
						"avatar", creator.avatar))));
		try {
			if (recorder.isConnected()) {
				recorder.publish("user/" + player.userId, notice.getBytes(StandardCharsets.UTF_8), 1, false);
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	private Map<String, Object> topicData(Topic topic, StandInServer.Account viewer) {
		StandInServer.Account creator = server.accountsById.get(topic.creatorId);
		return StandInServer.object("topicId", topic.topicId, "name", name(topic, viewer), "image", image(topic, viewer),
				"type", topic.type, "pathPub", path(topic), "pathSub", path(topic), "options",
				StandInServer.object("qos", 1), "creator", StandInServer.object("userId", creator.userId,
						"avatar", creator.avatar, "fullname", creator.fullname));
	}

	private List<Object> users(Topic topic) {
		Clan clan = clans.get(topic.topicId);
		List<Object> users = new ArrayList<Object>();
		for (String userId : topic.members) {
			StandInServer.Account member = server.accountsById.get(userId);
			users.add(StandInServer.object("userId", member.userId, "fullname", member.fullname, "avatar", member.avatar,
					"role", clan == null ? "member" : clan.roles.get(userId)));
		}
		return users;
	}

	/** A direct topic is named after the other player, a clan's after the clan. */
	private String name(Topic topic, StandInServer.Account viewer) {
		Clan clan = clans.get(topic.topicId);
		return clan != null ? clan.name : partner(topic, viewer).fullname;
	}

	private String image(Topic topic, StandInServer.Account viewer) {
		return clans.containsKey(topic.topicId) ? "" : partner(topic, viewer).avatar;
	}

	private StandInServer.Account partner(Topic topic, StandInServer.Account viewer) {
		for (String userId : topic.members) {
			if (!userId.equals(viewer.userId)) {
				return server.accountsById.get(userId);
			}
		}
		return viewer;
	}

	private static String path(Topic topic) {
		return "chat/" + topic.topicId;
	}

	private static Record last(Topic topic) {
		return topic.messages.get(topic.messages.size() - 1);
	}

	private static int unread(Topic topic, String userId) {
		int unread = 0;
		for (int i = topic.read.getOrDefault(userId, 0); i < topic.messages.size(); i++) {
			Object from = topic.messages.get(i).data.get("from");
			unread += userId.equals(((Map<?, ?>) from).get("userId")) ? 0 : 1;
		}
		return unread;
	}

	private static int indexOf(Topic topic, String messageId) {
		for (int i = 0; i < topic.messages.size(); i++) {
			if (messageId.equals(topic.messages.get(i).data.get("messageId"))) {
				return i;
			}
		}
		return -1;
	}

	/** The last message's text as a list shows it. */
	private static String preview(Map<String, Object> data) {
		Object type = data.get("type");
		if ("image".equals(type)) {
			return "sent an image";
		} else if ("voice".equals(type)) {
			return "sent a voice message";
		} else if ("sticky".equals(type)) {
			return "sent a sticker";
		}
		return data.get("text") == null ? "" : String.valueOf(data.get("text"));
	}

	private static int cursor(Map<String, String> params) {
		try {
			return Integer.parseInt(params.get("cursor"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
