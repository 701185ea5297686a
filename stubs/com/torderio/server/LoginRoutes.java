/*
 * Stand-in for the log-in part of the SDK's API server (the game's server, which is not rebuilt),
 * with plain stand-ins for the sign-in services whose tokens it takes. It logs players in with a
 * username and password, makes guest accounts for the quick log-in, registers accounts and
 * refuses a taken username, changes an account's username, password, e-mail and full name, and
 * logs in with the companion app's account token and with the sign-in services' tokens: a
 * Facebook or Google token stands for that service's user, who gets an account on the first
 * log-in. The Twitter stand-in is an OAuth 1.0a server under /oauth/ (request_token,
 * authenticate, access_token) that twitter4j reaches through its URL settings; authenticate
 * signs the user in at once (screen_name of the query, or "player") and redirects to the
 * request's callback with the verifier. It checks no signature. State is kept in memory.
 */
package com.torderio.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LoginRoutes {

	static final Set<String> PATHS = new HashSet<String>(Arrays.asList("/login", "/login/quick",
			"/login/facebook", "/login/google", "/google/userinfo", "/login/twitter", "/login/torderio", "/register",
			"/user/info", "/user/game_sdk_info"));

	private static final Pattern OAUTH_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final StandInServer server;

	/** The account of each sign-in service's user, by "service:user". */
	private final Map<String, StandInServer.Account> accountsByServiceUser = new HashMap<String, StandInServer.Account>();

	private final Map<String, TwitterToken> twitterRequestTokens = new HashMap<String, TwitterToken>();

	private final Map<String, TwitterToken> twitterAccessTokens = new HashMap<String, TwitterToken>();

	private final Map<String, Long> twitterUserIds = new HashMap<String, Long>();

	static final class TwitterToken {
		String secret;
		String callback;
		String verifier;
		String screenName;
	}

	LoginRoutes(StandInServer server) {
		this.server = server;
	}

	/**
	 * The reply to a request of PATHS, or null when the method is not the path's. Runs while the
	 * server is locked.
	 */
	Map<String, Object> route(String method, String path, Map<String, String> params) {
		// Any non-empty token is accepted here and comes back as the user's id. Google's userinfo
		// endpoint instead checks the access token, answers 401 for one it does not recognise, and
		// can return more fields than the id, such as the name and e-mail, depending on the
		// granted scopes.
		if ("GET".equals(method) && path.equals("/google/userinfo")) {
			return isEmpty(params.get("token")) ? StandInServer.error(401, "Invalid Google token")
					: StandInServer.ok(StandInServer.object("id", params.get("token")));
		} else if (!"POST".equals(method)) {
			return null;
		} else if (path.equals("/login")) {
			StandInServer.Account account = server.accountsByName.get(params.get("username"));
			if (account == null || !account.password.equals(params.get("password"))) {
				return StandInServer.error(401, "Wrong username or password");
			}
			return logIn(account, params);
		} else if (path.equals("/login/quick")) {
			return quickLogin(params);
		} else if (path.equals("/login/facebook")) {
			return serviceLogIn("facebook", params.get("token"), "Facebook player", params);
		} else if (path.equals("/login/google")) {
			return serviceLogIn("google", params.get("token"), "Google player", params);
		} else if (path.equals("/login/twitter")) {
			TwitterToken token = twitterAccessTokens.get(params.get("token"));
			if (token == null || !token.secret.equals(params.get("tokenSecret"))) {
				return StandInServer.error(401, "Invalid Twitter token");
			}
			return serviceLogIn("twitter", token.screenName, token.screenName, params);
		} else if (path.equals("/login/torderio")) {
			StandInServer.Account account = server.accountsByGameToken.get(params.get("token"));
			return account == null ? StandInServer.error(401, "Invalid TordeRio access token") : logIn(account, params);
		} else if (path.equals("/register")) {
			return register(params);
		} else if (path.equals("/user/info")) {
			StandInServer.Session session = server.session(params);
			if (session == null) {
				return StandInServer.error(401, "Invalid access token");
			}
			String refusal = update(server.accountsById.get(session.userId), params);
			return refusal == null ? StandInServer.object("status", true, "errorCode", 0, "message", "Account updated")
					: StandInServer.error(409, refusal);
		}
		// The game SDK's update names the account by its game access token and reads error_code.
		StandInServer.Account account = server.accountsByGameToken.get(params.get("access_token"));
		String refusal = account == null ? "Invalid game access token" : update(account, params);
		return StandInServer.object("status", refusal == null, "error_code", refusal == null ? 0 : account == null ? 401 : 409,
				"message", refusal == null ? "Account updated" : refusal);
	}

	/**
	 * The reply of a log-in: a new session of the account.
	 */
	private Map<String, Object> logIn(StandInServer.Account account, Map<String, String> params) {
		return StandInServer.ok(server.loginData(account, openSession(account, params)));
	}

	/**
	 * A new session of the account, which becomes a player of the game of the request's API key.
	 */
	private StandInServer.Session openSession(StandInServer.Account account, Map<String, String> params) {
		StandInServer.Game game = server.gamesByApiKey.get(params.get("apiKey"));
		if (game != null) {
			account.gameIds.add(game.gameId);
		}
		return server.openSession(account);
	}

	/**
	 * Makes a guest account and logs it in. The reply has its own shape: error_code, and data
	 * holding the user with its token.
	 */
	private Map<String, Object> quickLogin(Map<String, String> params) {
		StandInServer.Account guest = newAccount("guest", "Guest");
		StandInServer.Session session = openSession(guest, params);
		List<Object> users = new ArrayList<Object>();
		users.add(StandInServer.object("user_id", guest.userId, "username", guest.username,
				"token", StandInServer.object("access_token", session.token, "refresh_token", guest.refreshToken,
						"expires_in", StandInServer.SESSION_LIFETIME_SECONDS)));
		return StandInServer.object("status", true, "error_code", 0, "message", "", "data", users);
	}

	/**
	 * Logs in the account of the service's user, made on the user's first log-in.
	 */
	private Map<String, Object> serviceLogIn(String service, String user, String fullname,
			Map<String, String> params) {
		if (isEmpty(user)) {
			return StandInServer.error(401, "Invalid " + service + " token");
		}
		StandInServer.Account account = accountsByServiceUser.get(service + ":" + user);
		if (account == null) {
			account = newAccount(service, fullname);
			accountsByServiceUser.put(service + ":" + user, account);
		}
		return logIn(account, params);
	}

	private Map<String, Object> register(Map<String, String> params) {
		String username = params.get("username");
		if (isEmpty(username) || isEmpty(params.get("password")) || isEmpty(params.get("email"))
				|| isEmpty(params.get("fullname"))) {
			return StandInServer.error(400, "Username, password, e-mail and full name are needed");
		} else if (server.accountsByName.containsKey(username)) {
			return StandInServer.error(409, "The username " + username + " is taken");
		}
		server.createAccount(username, params.get("password"), params.get("email"), params.get("fullname"));
		return logIn(server.accountsByName.get(username), params);
	}

	/**
	 * Sets the username, and the password, e-mail and full name that the request holds; returns
	 * why it refused, or null.
	 */
	private String update(StandInServer.Account account, Map<String, String> params) {
		String username = params.get("username");
		StandInServer.Account holder = server.accountsByName.get(username);
		if (isEmpty(username)) {
			return "Username is needed";
		} else if (holder != null && holder != account) {
			return "The username " + username + " is taken";
		}
		server.accountsByName.remove(account.username);
		account.username = username;
		server.accountsByName.put(username, account);
		if (params.containsKey("password")) {
			account.password = params.get("password");
		}
		if (params.containsKey("email")) {
			account.email = params.get("email");
		}
		if (params.containsKey("fullname")) {
			account.fullname = params.get("fullname");
		}
		return null;
	}

	private StandInServer.Account newAccount(String prefix, String fullname) {
		String username;
		do {
			username = prefix + "-" + server.newId(3);
		} while (server.accountsByName.containsKey(username));
		server.createAccount(username, server.newId(16), "", fullname);
		return server.accountsByName.get(username);
	}

	/**
	 * The Twitter stand-in. OAuth parameters come in the Authorization header and the form, as
	 * twitter4j sends them; token replies are forms.
	 */
	void handleOAuth(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		StandInServer.parseForm(exchange.getRequestURI().getRawQuery(), params);
		StandInServer.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		for (Matcher parameter = OAUTH_PARAMETER.matcher(authorization == null ? "" : authorization); parameter.find();) {
			params.put(parameter.group(1), URLDecoder.decode(parameter.group(2), StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		String reply = null;
		synchronized (server) {
			TwitterToken requestToken = twitterRequestTokens.get(params.get("oauth_token"));
			if (path.equals("/oauth/request_token") && !isEmpty(params.get("oauth_callback"))) {
				TwitterToken token = new TwitterToken();
				token.secret = server.newId(16);
				token.callback = params.get("oauth_callback");
				String key = server.newId(16);
				twitterRequestTokens.put(key, token);
				reply = "oauth_token=" + key + "&oauth_token_secret=" + token.secret + "&oauth_callback_confirmed=true";
			} else if (path.equals("/oauth/authenticate") && requestToken != null) {
				requestToken.verifier = server.newId(8);
				// Here the screen_name of the query becomes the signed-in user. On Twitter's
				// authenticate page it only prefills the username box, and the user still signs in
				// as whoever they choose.
				requestToken.screenName = isEmpty(params.get("screen_name")) ? "player" : params.get("screen_name");
				exchange.getResponseHeaders().set("Location", requestToken.callback
						+ (requestToken.callback.contains("?") ? "&" : "?") + "oauth_token=" + params.get("oauth_token")
						+ "&oauth_verifier=" + requestToken.verifier);
				StandInServer.send(exchange, 302, "text/plain; charset=utf-8", new byte[0]);
				return;
			} else if (path.equals("/oauth/access_token") && requestToken != null
					&& params.get("oauth_verifier") != null && params.get("oauth_verifier").equals(requestToken.verifier)) {
				twitterRequestTokens.remove(params.get("oauth_token"));
				if (!twitterUserIds.containsKey(requestToken.screenName)) {
					// Each new screen name gets 1000 plus the number of screen names seen before
					// it: the first gets 1000, the second 1001, and the id is kept after that.
					// Because the id is looked up by screen name, a new screen name gives a new
					// id. Twitter keeps the same user id for an account when its screen name
					// changes.
					twitterUserIds.put(requestToken.screenName, 1000L + twitterUserIds.size());
				}
				requestToken.secret = server.newId(16);
				String key = server.newId(16);
				twitterAccessTokens.put(key, requestToken);
				reply = "oauth_token=" + key + "&oauth_token_secret=" + requestToken.secret + "&user_id="
						+ twitterUserIds.get(requestToken.screenName) + "&screen_name=" + requestToken.screenName;
			}
		}
		StandInServer.send(exchange, reply == null ? 401 : 200, "text/plain; charset=utf-8",
				(reply == null ? "Invalid OAuth request" : reply).getBytes(StandardCharsets.UTF_8));
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
