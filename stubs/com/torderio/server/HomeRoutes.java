/*
 * Part of the stand-in for the SDK's API server (see StandInServer): the requests of the home and
 * leaderboard screens. It serves the user's game (its icon, name, players and the user id of its
 * support account), the game's leaderboards, and the rankings it computes from the scores that
 * players submitted: overall or among the players the user follows, with the user's own rank,
 * a page at a time.
 *
 * It also makes the strings file of the track reply's second language, MARKED_LANGUAGE. That
 * language is a stand-in, not a translation: its file is the English one with each value marked
 * with the language's code, e.g. "[vi] Friends".
 *
 * A game is the one of an API key (StandInServer.track adds it); describeGame gives it the name,
 * icon and support account that a game's developer would register. A leaderboard is a board id
 * that the game's players submitted scores to.
 */
package com.torderio.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HomeRoutes {

	/** The rows of one ranking page. The SDK asks for the next page when a page is this full. */
	static final int PAGE_SIZE = 20;

	static final String MARKED_LANGUAGE = "vi";

	private static final Pattern RANKING_PATH = Pattern.compile("/leaderboards/([^/]+)/(players|friends)");

	private static final Pattern STRING_VALUE = Pattern.compile("(<string name=\"[^\"]*\">)");

	private final StandInServer server;

	/**
	 * The marked file is made after the English one, so its Last-Modified is later. It differs
	 * from the English one's, as the SDK needs: it keeps one Last-Modified for all its strings
	 * files and takes a file whose stamp it has already seen as unchanged.
	 */
	final String markedStringsLastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(
			ZonedDateTime.now(ZoneOffset.UTC).withNano(0).plusSeconds(1));

	private final Map<String, GameDescription> descriptions = new HashMap<String, GameDescription>();

	private static final class GameDescription {
		String name;
		String icon;
		String supportUsername;
	}

	/** One player's place on a board: the best score of the period and when it was reached. */
	private static final class Place {
		StandInServer.Account account;
		float point;
		long time;
		int rank;
	}

	HomeRoutes(StandInServer server) {
		this.server = server;
	}

	/**
	 * Registers what the developer of the game of apiKey tells about it; supportUsername names the
	 * account that answers the support chat, null for none. An undescribed game is named after
	 * its API key and has no icon and no support.
	 */
	public void describeGame(String apiKey, String name, String icon, String supportUsername) {
		synchronized (server) {
			GameDescription description = new GameDescription();
			description.name = name;
			description.icon = icon;
			description.supportUsername = supportUsername;
			descriptions.put(apiKey, description);
		}
	}

	/**
	 * The track reply's entry of the second language.
	 */
	Map<String, Object> markedLanguage(String baseUrl) {
		return StandInServer.object("flag", "", "code", MARKED_LANGUAGE, "name", "Tiếng Việt",
				"data", baseUrl + "/strings/" + MARKED_LANGUAGE + ".xml");
	}

	/**
	 * The second language's strings file: the English file with each value marked.
	 */
	static byte[] markStrings(byte[] englishStrings) {
		String xml = new String(englishStrings, StandardCharsets.UTF_8);
		return STRING_VALUE.matcher(xml).replaceAll("$1[" + MARKED_LANGUAGE + "] ").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The reply to a request of the home and leaderboard screens, or null when the request is not
	 * one of theirs.
	 */
	Map<String, Object> route(String method, String path, Map<String, String> params) {
		Matcher ranking = RANKING_PATH.matcher(path);
		if (!"GET".equals(method) || !(path.equals("/game") || path.equals("/leaderboards") || ranking.matches())) {
			return null;
		}
		StandInServer.Session session = server.session(params);
		if (session == null) {
			return StandInServer.error(401, "Invalid access token");
		}
		StandInServer.Account account = server.accountsById.get(session.userId);
		String apiKey = apiKeyOf(account);
		if (apiKey == null) {
			return StandInServer.error(404, "The user plays no game here");
		}
		StandInServer.Game game = server.gamesByApiKey.get(apiKey);
		if (path.equals("/game")) {
			return StandInServer.ok(game(apiKey, game));
		}
		Set<String> boardIds = leaderboardIds(game);
		if (path.equals("/leaderboards")) {
			List<Object> leaderboards = new ArrayList<Object>();
			for (String boardId : boardIds) {
				Set<String> players = new LinkedHashSet<String>();
				for (Map<String, Object> score : server.scoresByBoard.get(boardId)) {
					players.add((String) score.get("userId"));
				}
				leaderboards.add(StandInServer.object("leaderboardId", boardId, "name", boardId, "image", "",
						"pointType", "points", "pointUnit", "", "submitType", "best", "totalPlayer", players.size()));
			}
			return StandInServer.ok(StandInServer.object("leaderboards", leaderboards));
		}
		String boardId = URLDecoder.decode(ranking.group(1), StandardCharsets.UTF_8);
		if (!boardIds.contains(boardId)) {
			return StandInServer.error(404, "No such leaderboard: " + boardId);
		}
		return ranking(account, boardId, ranking.group(2).equals("friends"), params);
	}

	/**
	 * The API key of the game that the user started playing last, or null.
	 */
	private String apiKeyOf(StandInServer.Account account) {
		String gameId = null;
		for (String id : account.gameIds) {
			gameId = id;
		}
		for (Map.Entry<String, StandInServer.Game> entry : server.gamesByApiKey.entrySet()) {
			if (entry.getValue().gameId.equals(gameId)) {
				return entry.getKey();
			}
		}
		return null;
	}

	private Map<String, Object> game(String apiKey, StandInServer.Game game) {
		GameDescription description = descriptions.get(apiKey);
		int totalPlayer = 0;
		for (StandInServer.Account player : server.accountsById.values()) {
			if (player.gameIds.contains(game.gameId)) {
				totalPlayer++;
			}
		}
		StandInServer.Account support = description == null || description.supportUsername == null ? null
				: server.accountsByName.get(description.supportUsername);
		// This server keeps no clans of games.
		return StandInServer.object("icon", description == null ? "" : description.icon, "gameId", game.gameId,
				"name", description == null ? apiKey : description.name, "totalPlayer", totalPlayer, "totalClan", 0,
				"dev", support == null ? StandInServer.object() : StandInServer.object("userId", support.userId));
	}

	/**
	 * The boards, in order of their ids, that players of the game submitted scores to.
	 */
	private Set<String> leaderboardIds(StandInServer.Game game) {
		Set<String> boardIds = new TreeSet<String>();
		for (Map.Entry<String, List<Map<String, Object>>> board : server.scoresByBoard.entrySet()) {
			for (Map<String, Object> score : board.getValue()) {
				if (server.accountsById.get(score.get("userId")).gameIds.contains(game.gameId)) {
					boardIds.add(board.getKey());
				}
			}
		}
		return boardIds;
	}

	/**
	 * One page of a board's ranking for the period "month" (the scores submitted since the first
	 * of this month, UTC). Each player's best score counts: the highest with order "desc", the
	 * lowest with "asc"; a tie goes to who reached it first, and tied players share a rank. Among
	 * friends, only the user and the players the user follows are ranked. The cursor is the
	 * number of players on the pages before ("" for the first page).
	 */
	private Map<String, Object> ranking(StandInServer.Account account, String boardId, boolean friends,
			Map<String, String> params) {
		final String order = params.get("order");
		if (!"month".equals(params.get("period"))) {
			return StandInServer.error(400, "Unknown period: " + params.get("period"));
		} else if (!"desc".equals(order) && !"asc".equals(order)) {
			return StandInServer.error(400, "Unknown order: " + order);
		}
		String cursor = params.get("cursor");
		int offset;
		try {
			offset = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
		} catch (NumberFormatException e) {
			offset = -1;
		}
		if (offset < 0) {
			return StandInServer.error(400, "Invalid cursor: " + cursor);
		}
		long monthStart = ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate()
				.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();

		Map<String, Place> places = new LinkedHashMap<String, Place>();
		for (Map<String, Object> score : server.scoresByBoard.get(boardId)) {
			String userId = (String) score.get("userId");
			float point = (Float) score.get("score");
			long time = (Long) score.get("time");
			if (time < monthStart || (friends && !userId.equals(account.userId) && !account.following.contains(userId))) {
				continue;
			}
			Place place = places.get(userId);
			if (place == null) {
				place = new Place();
				place.account = server.accountsById.get(userId);
				places.put(userId, place);
			} else if ("desc".equals(order) ? point <= place.point : point >= place.point) {
				continue;
			}
			place.point = point;
			place.time = time;
		}
		List<Place> ranked = new ArrayList<Place>(places.values());
		ranked.sort(new Comparator<Place>() {
			@Override
			public int compare(Place first, Place second) {
				int byPoint = "desc".equals(order) ? Float.compare(second.point, first.point)
						: Float.compare(first.point, second.point);
				return byPoint != 0 ? byPoint : Long.compare(first.time, second.time);
			}
		});
		Map<String, Object> me = StandInServer.object();
		for (int i = 0; i < ranked.size(); i++) {
			Place place = ranked.get(i);
			place.rank = i > 0 && ranked.get(i - 1).point == place.point ? ranked.get(i - 1).rank : i + 1;
			if (place.account == account) {
				me = StandInServer.object("rank", place.rank, "avatar", account.avatar, "fullname", account.fullname,
						"point", place.point);
			}
		}

		List<Object> players = new ArrayList<Object>();
		for (Place place : ranked.subList(Math.min(offset, ranked.size()), Math.min(offset + PAGE_SIZE, ranked.size()))) {
			players.add(StandInServer.object("userId", place.account.userId, "fullname", place.account.fullname,
					"avatar", place.account.avatar, "point", place.point, "rank", place.rank));
		}
		return StandInServer.ok(StandInServer.object("count", players.size(),
				"cursor", String.valueOf(offset + players.size()), "me", me, "players", players));
	}
}
