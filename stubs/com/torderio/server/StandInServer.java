/*
 * Stand-in for the SDK's API server: the game's server, which is not rebuilt here. A plain Java
 * server on the JDK's com.sun.net.httpserver that keeps everything in memory and does the work of
 * the requests the SDK sends: it keeps accounts with passwords, exchanges a game account's access
 * token for a session, hands out the MQTT broker's address and the user's topics, serves profiles,
 * buddies and the strings files, stores submitted scores per board, records analytics events and
 * ends sessions on logout; HomeRoutes serves the home and leaderboard screens, ChatRoutes the chat
 * topics, players and clans, ConversationRoutes the stickers, attachments and translations of a
 * conversation. The broker itself is Debian's mosquitto on localhost.
 *
 * Every reply is the envelope the SDK reads: {status, errorCode, message, error, data}.
 * Start: java -cp <classes>:<resources> com.torderio.server.StandInServer [port [brokerPort
 * [username password email fullname]]]; tests use new StandInServer(0, brokerPort), start(),
 * getBaseUrl() and stop().
 */
package com.torderio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

	/** Lifetime of a session, in seconds, as the replies' expires_in says. */
	static final long SESSION_LIFETIME_SECONDS = 24 * 60 * 60;

	private static final String STRINGS_RESOURCE = "com/torderio/android/core/api/strings.xml";

	private static final Pattern STRINGS_PATH = Pattern.compile("/strings/([a-z]+)\\.xml");

	private static final Pattern SCORES_PATH = Pattern.compile("/leaderboards/([^/]+)/scores");

	private final HttpServer server;

	private final String brokerHost = "localhost";

	private final int brokerPort;

	private final String stringsLastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(
			ZonedDateTime.now(ZoneOffset.UTC).withNano(0));

	private final SecureRandom random = new SecureRandom();

	final Map<String, Account> accountsByName = new HashMap<String, Account>();

	final Map<String, Account> accountsById = new HashMap<String, Account>();

	final Map<String, Account> accountsByGameToken = new HashMap<String, Account>();

	private final Map<String, Session> sessions = new HashMap<String, Session>();

	final Map<String, Game> gamesByApiKey = new HashMap<String, Game>();

	final Map<String, List<Map<String, Object>>> scoresByBoard = new HashMap<String, List<Map<String, Object>>>();

	private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();

	private final LoginRoutes loginRoutes = new LoginRoutes(this);

	/** The requests of the home and leaderboard screens. */
	public final HomeRoutes home = new HomeRoutes(this);

	/** The chat topics, players and clans. */
	public final ChatRoutes chat;

	private final ConversationRoutes conversation = new ConversationRoutes(this);

	static final class Account {
		String userId;
		String username;
		String password;
		String email;
		String fullname;
		String avatar = "";
		int vipLevel;
		/** The game account's access token, which the SDK exchanges for a session. */
		String gameToken;
		String refreshToken;
		final Set<String> following = new LinkedHashSet<String>();
		final Set<String> gameIds = new LinkedHashSet<String>();
	}

	static final class Session {
		String token;
		String userId;
		String clientId;
		long expiresAt;
	}

	static final class Game {
		String gameId;
		String gaId;
	}

	/**
	 * port 0 picks a free port. brokerPort is the port of the MQTT broker on localhost.
	 */
	public StandInServer(int port, int brokerPort) throws IOException {
		this.brokerPort = brokerPort;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.createContext("/oauth/", loginRoutes::handleOAuth);
		chat = new ChatRoutes(this, brokerHost, brokerPort);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		chat.stop();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://localhost:" + getPort();
	}

	/**
	 * Adds an account and returns its game access token.
	 */
	public synchronized String createAccount(String username, String password, String email, String fullname) {
		if (accountsByName.containsKey(username)) {
			throw new IllegalArgumentException("Username taken: " + username);
		}
		Account account = new Account();
		account.userId = newId(12);
		account.username = username;
		account.password = password;
		account.email = email;
		account.fullname = fullname;
		account.gameToken = newId(16);
		account.refreshToken = newId(16);
		accountsByName.put(username, account);
		accountsById.put(account.userId, account);
		accountsByGameToken.put(account.gameToken, account);
		return account.gameToken;
	}

	public synchronized void follow(String username, String followedUsername) {
		accountsByName.get(username).following.add(accountsByName.get(followedUsername).userId);
	}

	/**
	 * The scores submitted to a board, oldest first: each {userId, score, time}.
	 */
	public synchronized List<Map<String, Object>> getScores(String boardId) {
		List<Map<String, Object>> scores = scoresByBoard.get(boardId);
		return scores == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(scores);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (conversation.handle(exchange)) {
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getRawPath();
			String baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host");

			Matcher strings = STRINGS_PATH.matcher(path);
			if ("GET".equals(method) && strings.matches()) {
				sendStrings(exchange, strings.group(1));
				return;
			}
			Map<String, Object> reply;
			synchronized (this) {
				reply = route(method, path, params, baseUrl);
			}
			send(exchange, reply == null ? 404 : 200, "application/json; charset=utf-8",
					json(reply == null ? error(404, "No such request: " + method + " " + path) : reply)
							.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "application/json; charset=utf-8",
					json(error(500, String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The reply to one request, or null when no request has that method and path.
	 */
	private Map<String, Object> route(String method, String path, Map<String, String> params, String baseUrl) {
		Matcher scores = SCORES_PATH.matcher(path);
		Map<String, Object> homeReply = home.route(method, path, params);
		if (homeReply != null) {
			return homeReply;
		} else if (chat.handles(method, path)) {
			return chat.route(path, params);
		} else if ("POST".equals(method) && path.equals("/track")) {
			return track(params, baseUrl);
		} else if ("POST".equals(method) && path.equals("/torderio/access_token")) {
			Account account = accountsByGameToken.get(params.get("token"));
			if (account == null) {
				return error(401, "Invalid game access token");
			}
			return ok(loginData(account, openSession(account)));
		} else if (LoginRoutes.PATHS.contains(path)) {
			return loginRoutes.route(method, path, params);
		} else if ("POST".equals(method) && path.equals("/events")) {
			Session session = session(params);
			events.add(object("userId", session == null ? "" : session.userId, "event", params.get("event"),
					"time", System.currentTimeMillis()));
			return ok(object());
		}

		Session session = session(params);
		boolean known = ("GET".equals(method) && (path.equals("/subscriptions") || path.equals("/user/profile")
				|| path.equals("/buddies")))
				|| ("POST".equals(method) && (path.equals("/logout") || scores.matches()));
		if (!known) {
			return null;
		} else if (session == null) {
			return error(401, "Invalid access token");
		}
		Account account = accountsById.get(session.userId);
		if (path.equals("/subscriptions")) {
			return ok(subscription(account, session));
		} else if (path.equals("/user/profile")) {
			return ok(object("userId", account.userId, "useAlias", "false", "defaultAlias", account.fullname,
					"fullname", account.fullname, "avatar", account.avatar, "vipLevel", account.vipLevel,
					"totalFollower", followersOf(account).size()));
		} else if (path.equals("/buddies")) {
			return ok(buddies(account, params.get("type"), params.get("gameId")));
		} else if (path.equals("/logout")) {
			sessions.remove(session.token);
			return object("status", true, "errorCode", 0, "message", "Logged out", "data", object());
		}
		float score;
		try {
			score = Float.parseFloat(params.get("score"));
		} catch (RuntimeException e) {
			return error(400, "Invalid score");
		}
		String time = params.get("time");
		Map<String, Object> entry = object("userId", account.userId, "score", score,
				"time", time == null ? System.currentTimeMillis() : Long.parseLong(time));
		String boardId = URLDecoder.decode(scores.group(1), StandardCharsets.UTF_8);
		List<Map<String, Object>> board = scoresByBoard.get(boardId);
		if (board == null) {
			board = new ArrayList<Map<String, Object>>();
			scoresByBoard.put(boardId, board);
		}
		board.add(entry);
		return ok(entry);
	}

	/**
	 * The game is the one of the API key sent as deviceId, added on its first track. A signed-in
	 * user is recorded as a player of it.
	 */
	private Map<String, Object> track(Map<String, String> params, String baseUrl) {
		String apiKey = params.get("deviceId");
		if (apiKey == null || apiKey.isEmpty()) {
			return error(400, "Missing deviceId");
		}
		Game game = gamesByApiKey.get(apiKey);
		if (game == null) {
			game = new Game();
			game.gameId = newId(12);
			game.gaId = "GA-" + game.gameId;
			gamesByApiKey.put(apiKey, game);
		}
		Session session = session(params);
		if (session != null) {
			accountsById.get(session.userId).gameIds.add(game.gameId);
		}
		List<Object> languages = new ArrayList<Object>();
		languages.add(object("flag", "", "code", "en", "name", "English", "data", baseUrl + "/strings/en.xml"));
		languages.add(home.markedLanguage(baseUrl));
		return ok(object("languages", languages, "gaId", game.gaId, "gameId", game.gameId));
	}

	Session openSession(Account account) {
		Session session = new Session();
		session.token = newId(16);
		session.userId = account.userId;
		session.clientId = "sdk" + session.token.substring(0, 20);
		session.expiresAt = System.currentTimeMillis() + SESSION_LIFETIME_SECONDS * 1000;
		sessions.put(session.token, session);
		return session;
	}

	/**
	 * The live session of the request's access_token, or null.
	 */
	Session session(Map<String, String> params) {
		Session session = sessions.get(params.get("access_token"));
		if (session != null && session.expiresAt < System.currentTimeMillis()) {
			sessions.remove(session.token);
			return null;
		}
		return session;
	}

	Map<String, Object> loginData(Account account, Session session) {
		return object(
				"torderio", object("access_token", session.token, "userId", account.userId,
						"expires_in", SESSION_LIFETIME_SECONDS, "fullname", account.fullname, "avatar", account.avatar,
						"subscription", object("host", brokerHost, "port", brokerPort, "encrypt", "tcp",
								"clientId", session.clientId, "publicKey", "")),
				"ralbetec", object("access_token", account.gameToken, "refresh_token", account.refreshToken,
						"expires_in", SESSION_LIFETIME_SECONDS, "token_type", "bearer", "user_id", account.userId));
	}

	/**
	 * The broker and what the user's MQTT client subscribes to: the user's own topic and the chat
	 * topics the user is a member of. Its will marks the user offline; the SDK publishes the same
	 * payload with "online" once connected.
	 */
	private Map<String, Object> subscription(Account account, Session session) {
		List<Object> topics = new ArrayList<Object>();
		topics.add(object("topic", "user/" + account.userId, "qos", 1));
		topics.addAll(chat.subscriptions(account.userId));
		return object("host", brokerHost, "port", brokerPort, "encrypt", "tcp", "clientId", session.clientId,
				"auth", object("username", account.userId, "password", session.token),
				"will", object("topic", "presence/" + account.userId,
						"payload", json(object("userId", account.userId, "status", "offline")), "qos", 1),
				"subscriptions", topics);
	}

	/**
	 * type 0: the players the user follows; 1: the players who follow the user; any other: both.
	 * A non-empty gameId keeps only the players of that game.
	 */
	private Map<String, Object> buddies(Account account, String type, String gameId) {
		Set<Account> buddies = new LinkedHashSet<Account>();
		if (!"1".equals(type)) {
			for (String userId : account.following) {
				buddies.add(accountsById.get(userId));
			}
		}
		if (!"0".equals(type)) {
			buddies.addAll(followersOf(account));
		}
		List<Object> players = new ArrayList<Object>();
		for (Account buddy : buddies) {
			if (gameId == null || gameId.isEmpty() || buddy.gameIds.contains(gameId)) {
				players.add(object("userId", buddy.userId, "fullname", buddy.fullname, "avatar", buddy.avatar,
						"followed", account.following.contains(buddy.userId),
						"followedMe", buddy.following.contains(account.userId),
						"totalFollower", followersOf(buddy).size()));
			}
		}
		return object("count", players.size(), "players", players);
	}

	List<Account> followersOf(Account account) {
		List<Account> followers = new ArrayList<Account>();
		for (Account other : accountsById.values()) {
			if (other.following.contains(account.userId)) {
				followers.add(other);
			}
		}
		return followers;
	}

	private void sendStrings(HttpExchange exchange, String languageCode) throws IOException {
		boolean marked = HomeRoutes.MARKED_LANGUAGE.equals(languageCode);
		InputStream in = "en".equals(languageCode) || marked
				? StandInServer.class.getClassLoader().getResourceAsStream(STRINGS_RESOURCE) : null;
		if (in == null) {
			send(exchange, 404, "application/json; charset=utf-8",
					json(error(404, "No strings for " + languageCode)).getBytes(StandardCharsets.UTF_8));
			return;
		}
		exchange.getResponseHeaders().set("Last-Modified", marked ? home.markedStringsLastModified : stringsLastModified);
		send(exchange, 200, "text/xml; charset=utf-8", marked ? HomeRoutes.markStrings(readAll(in)) : readAll(in));
	}

	static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toByteArray();
	}

	static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	String newId(int bytes) {
		byte[] id = new byte[bytes];
		random.nextBytes(id);
		StringBuilder hex = new StringBuilder();
		for (byte b : id) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static Map<String, Object> ok(Object data) {
		return object("status", true, "errorCode", 0, "message", "", "data", data);
	}

	static Map<String, Object> error(int errorCode, String message) {
		return object("status", false, "errorCode", errorCode, "message", message, "error", message);
	}

	static Map<String, Object> object(Object... namesAndValues) {
		Map<String, Object> object = new LinkedHashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			object.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return object;
	}

	static String json(Object value) {
		if (value == null) {
			return "null";
		} else if (value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		} else if (value instanceof Map) {
			StringBuilder json = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				json.append(json.length() > 1 ? "," : "").append(json(entry.getKey())).append(':')
						.append(json(entry.getValue()));
			}
			return json.append('}').toString();
		} else if (value instanceof Collection) {
			StringBuilder json = new StringBuilder("[");
			for (Object item : (Collection<?>) value) {
				json.append(json.length() > 1 ? "," : "").append(json(item));
			}
			return json.append(']').toString();
		}
		StringBuilder json = new StringBuilder("\"");
		for (char c : value.toString().toCharArray()) {
			if (c == '"' || c == '\\') {
				json.append('\\').append(c);
			} else if (c < 0x20) {
				json.append(String.format("\\u%04x", (int) c));
			} else {
				json.append(c);
			}
		}
		return json.append('"').toString();
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? Integer.parseInt(args[1]) : 1883);
		server.start();
		System.out.println("Stand-in API server at " + server.getBaseUrl() + ", broker localhost:" + server.brokerPort);
		if (args.length > 5) {
			System.out.println("Game access token of " + args[2] + ": "
					+ server.createAccount(args[2], args[3], args[4], args[5]));
		}
	}
}
