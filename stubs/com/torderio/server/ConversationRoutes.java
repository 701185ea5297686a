/*
 * Part of the stand-in for the SDK's API server (see StandInServer): the requests of an open
 * conversation besides its topic, members and history (ChatRoutes).
 * - Sticker packs: every player has the game's packs. A sticker's image is a small PNG that this
 *   server draws itself, one solid colour per sticker, and serves under /stickers/.
 * - Attachments: a photo or voice message uploaded to a chat (multipart, as the SDK's FileUploader
 *   sends it) is kept in memory and served back under /attachments/, with its size and, for a
 *   photo, its width, height and a thumbnail that this server scales down from it.
 * - Translation: a plain stand-in, not a translator. It detects a text's language by the script
 *   its letters are written in, and "translates" by marking the text with the target language,
 *   e.g. "[en] привет"; a text already in the target language stays as it is. Finished
 *   translations that the SDK reports are kept in a log.
 * - This server keeps no aliases (profiles say useAlias false), so a chat with an alias is
 *   answered that there is no such alias.
 */
package com.torderio.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.parser.MimeTokenStream;

final class ConversationRoutes {

	/** Longest side of a photo's thumbnail, in pixels. */
	private static final int THUMB_SIZE = 160;

	private static final int STICKER_SIZE = 64;

	private static final Pattern UPLOAD_PATH = Pattern.compile("/chat/([^/]+)/attachments");

	private static final Pattern ATTACHMENT_PATH = Pattern.compile("/attachments/([^/]+)(/thumb)?");

	private static final Pattern STICKER_IMAGE_PATH = Pattern.compile("/stickers/([^/]+)\\.png");

	private static final Pattern PACK_PATH = Pattern.compile("/chat/stickers/([^/]+)");

	private static final Pattern DISPOSITION_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

	private final StandInServer server;

	/** Pack id to its sticker ids, in the order the panel shows them. */
	private final Map<String, List<String>> packs = new LinkedHashMap<String, List<String>>();

	private final Map<String, String> packNames = new HashMap<String, String>();

	private final Map<String, Color> stickerColors = new HashMap<String, Color>();

	private final Map<String, Attachment> attachments = new HashMap<String, Attachment>();

	/** The translations the SDK reported: each {userId, source, target, original, translated}. */
	final List<Map<String, Object>> translationLog = new ArrayList<Map<String, Object>>();

	private static final class Attachment {
		String type;
		String contentType;
		byte[] data;
		byte[] thumb;
	}

	ConversationRoutes(StandInServer server) {
		this.server = server;
		addPack("Smileys", new Color(0xf5c518), new Color(0xf59105), new Color(0xd81e3d), new Color(0x9900cc));
		addPack("Nature", new Color(0x009900), new Color(0x1d67f1), new Color(0x8b5a2b), new Color(0x00a0a0));
	}

	private void addPack(String name, Color... colors) {
		String packId = server.newId(12);
		List<String> stickers = new ArrayList<String>();
		for (Color color : colors) {
			String stickerId = server.newId(12);
			stickers.add(stickerId);
			stickerColors.put(stickerId, color);
		}
		packs.put(packId, stickers);
		packNames.put(packId, name);
	}

	/**
	 * Answers the request when it is one of this part's, and returns whether it was.
	 */
	boolean handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		String baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host");
		Matcher upload = UPLOAD_PATH.matcher(path);
		Matcher attachmentPath = ATTACHMENT_PATH.matcher(path);
		Matcher stickerImage = STICKER_IMAGE_PATH.matcher(path);
		Matcher pack = PACK_PATH.matcher(path);
		boolean get = "GET".equals(method);
		Map<String, String> params = new HashMap<String, String>();
		StandInServer.parseForm(exchange.getRequestURI().getRawQuery(), params);
		Map<String, Object> reply;
		if (get && attachmentPath.matches()) {
			Attachment attachment;
			synchronized (server) {
				attachment = attachments.get(attachmentPath.group(1));
			}
			if (attachment == null) {
				return false;
			}
			boolean thumb = attachmentPath.group(2) != null;
			StandInServer.send(exchange, 200, thumb ? "image/png" : attachment.contentType,
					thumb ? attachment.thumb : attachment.data);
			return true;
		} else if (get && stickerImage.matches() && stickerColors.containsKey(stickerImage.group(1))) {
			StandInServer.send(exchange, 200, "image/png", png(solid(stickerColors.get(stickerImage.group(1)))));
			return true;
		} else if ("POST".equals(method) && upload.matches()) {
			reply = upload(upload.group(1), params, exchange, baseUrl);
		} else if ("POST".equals(method) && path.equals("/translate/log")) {
			StandInServer.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			synchronized (server) {
				StandInServer.Session session = server.session(params);
				translationLog.add(StandInServer.object("userId", session == null ? "" : session.userId,
						"source", params.get("source"), "target", params.get("target"),
						"original", params.get("original"), "translated", params.get("translated")));
			}
			reply = StandInServer.ok(StandInServer.object());
		} else if (get && (path.equals("/user/stickers") || pack.matches() || path.startsWith("/chat/alias/")
				|| path.equals("/translate") || path.equals("/translate/detect"))) {
			synchronized (server) {
				reply = server.session(params) == null ? StandInServer.error(401, "Invalid access token")
						: route(path, pack, params, baseUrl);
			}
		} else {
			return false;
		}
		StandInServer.send(exchange, 200, "application/json; charset=utf-8",
				StandInServer.json(reply).getBytes(StandardCharsets.UTF_8));
		return true;
	}

	private Map<String, Object> route(String path, Matcher pack, Map<String, String> params, String baseUrl) {
		String text = params.get("text") == null ? "" : params.get("text");
		if (path.equals("/user/stickers")) {
			List<Object> stickers = new ArrayList<Object>();
			for (String packId : packs.keySet()) {
				stickers.add(StandInServer.object("stickerId", packId, "name", packNames.get(packId),
						"icon", stickerUrl(baseUrl, packs.get(packId).get(0)), "emojis", emojis(packId, baseUrl)));
			}
			return StandInServer.ok(StandInServer.object("stickers", stickers));
		} else if (pack.matches()) {
			// a pack's id, or the id of one of its stickers, as a sticker message names it
			for (String packId : packs.keySet()) {
				if (packId.equals(pack.group(1)) || packs.get(packId).contains(pack.group(1))) {
					return StandInServer.ok(StandInServer.object("emojis", emojis(packId, baseUrl)));
				}
			}
			return StandInServer.error(404, "No such sticker");
		} else if (path.startsWith("/chat/alias/")) {
			return StandInServer.error(404, "No such alias");
		} else if (path.equals("/translate/detect")) {
			return StandInServer.ok(StandInServer.object("detections", List.of(List.of(
					StandInServer.object("language", detect(text), "isReliable", false, "confidence", 1)))));
		}
		String source = detect(text);
		String target = params.get("lang") == null ? "en" : params.get("lang");
		return StandInServer.ok(StandInServer.object("translations", List.of(StandInServer.object(
				"translatedText", source.equals(target) ? text : "[" + target + "] " + text,
				"detectedSourceLanguage", source))));
	}

	private List<Object> emojis(String packId, String baseUrl) {
		List<Object> emojis = new ArrayList<Object>();
		for (String stickerId : packs.get(packId)) {
			emojis.add(StandInServer.object("emojiId", stickerId, "url", stickerUrl(baseUrl, stickerId)));
		}
		return emojis;
	}

	private static String stickerUrl(String baseUrl, String stickerId) {
		return baseUrl + "/stickers/" + stickerId + ".png";
	}

	/**
	 * The language of the script most of the text's letters are written in; "en" for Latin and
	 * for a text without letters.
	 */
	static String detect(String text) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		String language = "en";
		int most = 0;
		for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
			int letter = text.codePointAt(i);
			if (!Character.isLetter(letter)) {
				continue;
			}
			String code = scriptLanguage(Character.UnicodeScript.of(letter));
			int count = counts.merge(code, 1, Integer::sum);
			if (count > most) {
				most = count;
				language = code;
			}
		}
		return language;
	}

	private static String scriptLanguage(Character.UnicodeScript script) {
		switch (script) {
		case CYRILLIC:
			return "ru";
		case GREEK:
			return "el";
		case ARABIC:
			return "ar";
		case HEBREW:
			return "he";
		case THAI:
			return "th";
		case DEVANAGARI:
			return "hi";
		case HANGUL:
			return "ko";
		case HIRAGANA:
		case KATAKANA:
			return "ja";
		case HAN:
			return "zh";
		default:
			return "en";
		}
	}

	/**
	 * Keeps the "file" part of a member's upload of type image or voice. The reply adds "info" to
	 * the envelope, which the SDK shows after the message when an upload is refused.
	 */
	private Map<String, Object> upload(String topicId, Map<String, String> params, HttpExchange exchange, String baseUrl)
			throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		try {
			MimeTokenStream stream = new MimeTokenStream();
			stream.parseHeadless(exchange.getRequestBody(), exchange.getRequestHeaders().getFirst("Content-Type"));
			String name = null;
			for (int state = stream.getState(); state != MimeTokenStream.T_END_OF_STREAM; state = stream.next()) {
				if (state == MimeTokenStream.T_FIELD && "Content-Disposition".equalsIgnoreCase(stream.getField().getName())) {
					Matcher disposition = DISPOSITION_NAME.matcher(stream.getField().getBody());
					name = disposition.find() ? disposition.group(1) : null;
				} else if (state == MimeTokenStream.T_BODY && name != null) {
					parts.put(name, stream.getInputStream().readAllBytes());
				}
			}
		} catch (MimeException e) {
			return refused(400, "Not a multipart upload");
		}
		String type = parts.containsKey("type") ? new String(parts.get("type"), StandardCharsets.UTF_8) : "";
		byte[] file = parts.get("file");
		Attachment attachment = new Attachment();
		attachment.type = type;
		attachment.data = file;
		BufferedImage image = null;
		if (!"image".equals(type) && !"voice".equals(type)) {
			return refused(400, "Unknown attachment type: " + type);
		} else if (file == null || file.length == 0) {
			return refused(400, "No file");
		} else if ("image".equals(type)) {
			image = ImageIO.read(new ByteArrayInputStream(file));
			if (image == null) {
				return refused(415, "The file is no image");
			}
			attachment.contentType = "image/" + format(file);
			attachment.thumb = png(scale(image));
		} else {
			attachment.contentType = "audio/3gpp";
		}
		synchronized (server) {
			StandInServer.Session session = server.session(params);
			if (session == null) {
				return refused(401, "Invalid access token");
			} else if (!server.chat.isMember(topicId, session.userId)) {
				return refused(403, "Not a member of this chat");
			}
			String attachmentId = server.newId(12);
			attachments.put(attachmentId, attachment);
			String url = baseUrl + "/attachments/" + attachmentId;
			Map<String, Object> data = StandInServer.object("attachmentId", attachmentId, "url", url, "size", file.length);
			if (image != null) {
				data.put("width", image.getWidth());
				data.put("height", image.getHeight());
				data.put("thumb", url + "/thumb");
			}
			Map<String, Object> reply = StandInServer.ok(data);
			reply.put("info", "");
			return reply;
		}
	}

	private static Map<String, Object> refused(int errorCode, String info) {
		Map<String, Object> reply = StandInServer.error(errorCode, "Upload failed:");
		reply.put("info", info);
		return reply;
	}

	private static String format(byte[] file) throws IOException {
		return ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(file))).next()
				.getFormatName().toLowerCase();
	}

	private static BufferedImage scale(BufferedImage image) {
		double factor = Math.min(1.0, (double) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
		int width = Math.max(1, (int) (image.getWidth() * factor));
		int height = Math.max(1, (int) (image.getHeight() * factor));
		BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = thumb.createGraphics();
		graphics.drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
		graphics.dispose();
		return thumb;
	}

	private static BufferedImage solid(Color color) {
		BufferedImage image = new BufferedImage(STICKER_SIZE, STICKER_SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, STICKER_SIZE, STICKER_SIZE);
		graphics.dispose();
		return image;
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}
