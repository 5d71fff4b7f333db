/*
 * A stand-in for the dating site's backend, which can't be had here: NOT the real server, but a small HTTP
 * server on 127.0.0.1 working on stubs/backend/data.json in memory. Answers are computed from that data; the
 * changing endpoints change it. start() makes it the http proxy, so the app's URLs on made-up hosts reach it.
 * It routes by the path after "export/application/". Answers are JSON, dates "yyyy-MM-dd HH:mm:ss". All but
 * login.php and ResetPassword.php need the id & hash of a log-in, else 403. Unknown endpoint or user: 404.
 *
 * login.php?mail&pass: {id,hash} | {error}.  ResetPassword.php?mail: {status:1} | {error}.
 * nummsg.php: {messages,guest,notice:{companion,appointment,InvToFriends,comments}}, counts of unread messages,
 *   unseen visits and unseen notices to me.
 * userlistmsg.php: {msgId:{to:{toUser,toNickname,srcPh1,real,online},from:{fromUser,fromNickname,srcPh2,real,
 *   online},message,datetime}}, the latest message of each conversation.
 * GetMessages.php?linkid: {msgId:{fromUser,toUser,message,datetime}}, oldest first; marks them read.
 * SendMessage.php?linkid&message: {status:1,id,datetime} | {status:0}.
 * FriendList, FavoritList, FansList, VisitList, InterList, CandidatestList, GuestList .php, Search.php?country&city,
 *   GetNotice.php?notice=companion|appointment|InvToFriends|comments: the user list {uid:{user_info:{online,real,
 *   friend,favorite,status[,GuestTme]},info:{nickname,photo:{id:{src}},changeInform:{time_last_update}}}}. A user
 *   without photos has the empty array [] as photo and mainphoto, as PHP encodes an empty list.
 * AddFriend.php?linkid (accepts linkid's invitation or invites linkid), AddFavorit.php?linkid: {status:1|0}.
 * myprofile.php[?linkid]: {user_info:{birthReg,status,online,friend,favorit},info:{nickname,countryREG,cityREG,
 *   changeInform,mainphoto,formInf:{key:{nameB,infB}},photo:{id:{src,Likes,Comments}}}}; records a visit.
 * CountryList.php: {id:{title,cities:{id:title}}}.  AddLike.php?photoid: {status:1,likes} | {status:0}.
 * upload/users/<id>/photo/<size>/<file>: a placeholder PNG.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.zip.*;

import org.json.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {

	private static final String API = "export/application/", INVITATION = "InvToFriends";
	private static final Pattern PHOTO = Pattern.compile("upload/users/([^/]+)/photo/[^/]+/[^/]+$");
	private static final byte[] PNG = png();

	private final JSONObject countries, users;
	private final JSONArray friends;	// pairs [a, b]
	private final JSONArray favorites;	// pairs [who, favourite]
	private final JSONArray visits;	// {from, to, time, seen}
	private final JSONArray messages;	// {id, from, to, text, time, read}
	private final JSONArray notices;	// {kind, from, to, time, seen}; the InvToFriends ones are pending invitations
	private final Map<String, String> hashes = new HashMap<>();
	private HttpServer server;
	private ExecutorService executor;

	public Backend() {
		try {
			JSONObject data = new JSONObject(Files.readString(Path.of("stubs/backend/data.json")));
			countries = data.getJSONObject("countries");
			users = data.getJSONObject("users");
			friends = data.getJSONArray("friends");
			favorites = data.getJSONArray("favorites");
			visits = data.getJSONArray("visits");
			messages = data.getJSONArray("messages");
			notices = data.getJSONArray("notices");
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot load stubs/backend/data.json", e);
		}
	}

	public void start() {
		try {
			executor = Executors.newFixedThreadPool(4);
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", this::handle);
			server.setExecutor(executor);
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		if (executor != null)
			executor.shutdownNow();
	}

	/** The hash handed out at that user's last log-in, or null. */
	public synchronized String hash(String id) {
		return hashes.get(id);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body = {};
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			Matcher photo = PHOTO.matcher(path);
			String endpoint = path.contains(API) ? path.substring(path.indexOf(API) + API.length()) : null;
			synchronized (this) {
				boolean loggedIn = !query.get("hash").isEmpty() && query.get("hash").equals(hashes.get(query.get("id")));
				JSONObject answer = null;
				if (endpoint == null && photo.find() && users.has(photo.group(1)))
					body = PNG;
				else if (endpoint == null)
					status = 404;
				else if (!loggedIn && !endpoint.equals("login.php") && !endpoint.equals("ResetPassword.php"))
					status = 403;
				else if ((answer = answer(endpoint, query)) == null)
					status = 404;
				else
					body = answer.toString().getBytes(UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			body = new byte[0];
		}
		if (body.length > 0)
			exchange.getResponseHeaders().set("Content-Type", body == PNG ? "image/png" : "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The answer of an endpoint, or null for an unknown endpoint (or profile). */
	private JSONObject answer(String endpoint, Map<String, String> query) {
		String me = query.get("id"), link = query.get("linkid");
		Predicate<JSONObject> toMe = e -> between(e, null, me);
		return switch (endpoint) {
			case "login.php" -> login(query.get("mail"), query.get("pass"));
			case "ResetPassword.php" -> userByMail(query.get("mail")) != null ? status(true) : obj("error", "unknown e-mail");
			case "nummsg.php" -> {
				JSONObject notice = new JSONObject();
				for (String kind : new String[] {"companion", "appointment", INVITATION, "comments"})
					put(notice, kind, "" + rows(notices, toMe.and(e -> is(e, "kind", kind) && !e.optBoolean("seen"))).size());
				yield obj("messages", "" + rows(messages, toMe.and(e -> !e.optBoolean("read"))).size(),
						"guest", "" + rows(visits, toMe.and(e -> !e.optBoolean("seen"))).size(), "notice", notice);
			}
			case "userlistmsg.php" -> conversations(me);
			case "GetMessages.php" -> {
				JSONObject list = new JSONObject();
				for (JSONObject m : messagesOf(me, link)) {
					put(list, m.optString("id"), obj("fromUser", m.opt("from"), "toUser", m.opt("to"), "message", m.opt("text"), "datetime", m.opt("time")));
					if (between(m, link, me))
						put(m, "read", true);
				}
				yield list;
			}
			case "SendMessage.php" -> send(me, link, query.get("message"));
			case "FriendList.php" -> userList(me, ends(friends, me, true, true), false);
			case "FavoritList.php" -> userList(me, ends(favorites, me, true, false), false);
			case "FansList.php" -> userList(me, ends(favorites, me, false, true), false);
			case "VisitList.php" -> userList(me, latest(rows(visits, e -> between(e, me, null)), "to"), false);
			case "InterList.php" -> {
				Map<String, String> partners = new LinkedHashMap<>();
				for (JSONObject m : messagesOf(me, null))
					partners.put(is(m, "from", me) ? m.optString("to") : m.optString("from"), null);
				yield userList(me, partners, false);
			}
			case "CandidatestList.php" -> users(me, id -> !ends(friends, me, true, true).containsKey(id));
			case "GuestList.php" -> seen(rows(visits, toMe), me, true);
			case "GetNotice.php" -> seen(rows(notices, toMe.and(e -> is(e, "kind", query.get("notice")))), me, false);
			case "AddFriend.php" -> addFriend(me, link);
			case "AddFavorit.php" -> {
				boolean added = other(me, link) && !ends(favorites, me, true, false).containsKey(link);
				if (added)
					favorites.put(new JSONArray().put(me).put(link));
				yield status(added);
			}
			case "myprofile.php" -> profile(me, link.isEmpty() ? me : link);
			case "CountryList.php" -> countries;
			case "Search.php" -> users(me, id -> is(users.optJSONObject(id), "country", query.get("country"))
					&& (query.get("city").isEmpty() || is(users.optJSONObject(id), "city", query.get("city"))));
			case "AddLike.php" -> like(query.get("photoid"));
			default -> null;
		};
	}

	private JSONObject login(String mail, String password) {
		String id = userByMail(mail);
		if (id == null || !is(users.optJSONObject(id), "password", password))
			return obj("error", "wrong e-mail or password");
		return obj("id", id, "hash", hashes.computeIfAbsent(id, k -> String.format("%032x", new BigInteger(128, new SecureRandom()))));
	}

	private String userByMail(String mail) {
		return ids().stream().filter(id -> !mail.isEmpty() && users.optJSONObject(id).optString("mail").equalsIgnoreCase(mail)).findFirst().orElse(null);
	}

	private List<String> ids() {
		List<String> ids = new ArrayList<>();
		users.keys().forEachRemaining(ids::add);
		return ids;
	}

	private JSONObject conversations(String me) {
		Map<String, JSONObject> last = new LinkedHashMap<>();
		for (JSONObject m : messagesOf(me, null))
			last.put(is(m, "from", me) ? m.optString("to") : m.optString("from"), m);
		JSONObject list = new JSONObject();
		for (JSONObject m : last.values())
			put(list, m.optString("id"), obj("to", party(m, "to", "srcPh1"), "from", party(m, "from", "srcPh2"), "message", m.opt("text"), "datetime", m.opt("time")));
		return list;
	}

	/** One side ("to" or "from") of a message, for userlistmsg.php. */
	private JSONObject party(JSONObject message, String side, String photo) {
		JSONObject u = users.optJSONObject(message.optString(side));
		return obj(side + "User", message.opt(side), side + "Nickname", u.opt("nickname"), photo, mainPhoto(u), "real", flag(u, "real"), "online", flag(u, "online"));
	}

	private JSONObject send(String me, String link, String text) {
		if (text.isBlank() || !other(me, link))
			return status(false);
		String id = "" + (rows(messages, m -> true).stream().mapToLong(m -> Long.parseLong(m.optString("id"))).max().orElse(0) + 1), now = now();
		messages.put(obj("id", id, "from", me, "to", link, "text", text, "time", now, "read", false));
		return put(status(true), "id", id, "datetime", now);
	}

	/** Accepts link's invitation to me, or else invites link. */
	private JSONObject addFriend(String me, String link) {
		Predicate<JSONObject> invited = e -> is(e, "kind", INVITATION) && between(e, link, me);
		if (!other(me, link) || ends(friends, me, true, true).containsKey(link) || !rows(notices, e -> is(e, "kind", INVITATION) && between(e, me, link)).isEmpty())
			return status(false);
		if (rows(notices, invited).isEmpty()) {
			notices.put(obj("kind", INVITATION, "from", me, "to", link, "time", now(), "seen", false));
		} else {
			for (int i = notices.length() - 1; i >= 0; i--)
				if (invited.test(notices.optJSONObject(i)))
					notices.remove(i);
			friends.put(new JSONArray().put(link).put(me));
		}
		return status(true);
	}

	private JSONObject profile(String me, String id) {
		JSONObject u = users.optJSONObject(id);
		if (u == null)
			return null;
		if (!id.equals(me))
			visits.put(obj("from", me, "to", id, "time", now(), "seen", false));
		JSONObject country = countries.optJSONObject(u.optString("country"));
		JSONObject form = new JSONObject(), rows = u.optJSONObject("info");
		for (Iterator<String> keys = rows.keys(); keys.hasNext();) {
			String key = keys.next();
			put(form, key, obj("nameB", rows.optJSONArray(key).opt(0), "infB", rows.optJSONArray(key).opt(1)));
		}
		return obj("user_info", obj("birthReg", u.opt("birthday"), "status", u.opt("status"), "online", flag(u, "online"),
						"friend", ends(friends, me, true, true).containsKey(id) ? "1" : "0",
						"favorit", ends(favorites, me, true, false).containsKey(id) ? "1" : "0"),
				"info", obj("nickname", u.opt("nickname"),
						"countryREG", country == null ? "" : country.optString("title"),
						"cityREG", country == null ? "" : country.optJSONObject("cities").optString(u.optString("city")),
						"changeInform", obj("birthday", "", "countryChangeName", "", "time_last_update", u.opt("seen")),
						"mainphoto", photos(u, true), "formInf", form, "photo", photos(u, false)));
	}

	private JSONObject like(String photoId) {
		for (String id : ids())
			for (JSONObject photo : rows(users.optJSONObject(id).optJSONArray("photos"), p -> is(p, "id", photoId))) {
				put(photo, "likes", photo.optInt("likes") + 1);
				return put(status(true), "likes", String.valueOf(photo.optInt("likes")));
			}
		return status(false);
	}

	/** The user list of the others who pass the test, in data order. */
	private JSONObject users(String me, Predicate<String> test) {
		Map<String, String> others = new LinkedHashMap<>();
		for (String id : ids())
			if (!id.equals(me) && test.test(id))
				others.put(id, null);
		return userList(me, others, false);
	}

	/** The user list of the events' senders, newest first; marks the events seen. */
	private JSONObject seen(List<JSONObject> events, String me, boolean guests) {
		JSONObject list = userList(me, latest(events, "from"), guests);
		for (JSONObject e : events)
			put(e, "seen", true);
		return list;
	}

	/** The user list; times maps ids to time_last_update (null: last seen), or to GuestTme for guests. */
	private JSONObject userList(String me, Map<String, String> times, boolean guests) {
		Map<String, String> mine = ends(friends, me, true, true), favourites = ends(favorites, me, true, false);
		JSONObject list = new JSONObject();
		times.forEach((id, time) -> {
			JSONObject u = users.optJSONObject(id);
			if (u == null)
				return;
			JSONObject userInfo = obj("online", flag(u, "online"), "real", flag(u, "real"), "friend", String.valueOf(mine.containsKey(id)),
					"favorite", String.valueOf(favourites.containsKey(id)), "status", u.opt("status"));
			if (guests)
				put(userInfo, "GuestTme", time);
			put(list, id, obj("user_info", userInfo, "info", obj("nickname", u.opt("nickname"), "photo", photos(u, true),
					"changeInform", obj("time_last_update", time == null || guests ? u.opt("seen") : time))));
		});
		return list;
	}

	/** A user's photos keyed by id: only the first (main) one, or all with their counts; [] if none. */
	private static Object photos(JSONObject u, boolean mainOnly) {
		JSONObject out = new JSONObject();
		List<JSONObject> photos = rows(u.optJSONArray("photos"), p -> true);
		if (photos.isEmpty())
			return new JSONArray();
		for (JSONObject p : mainOnly ? photos.subList(0, 1) : photos)
			put(out, p.optString("id"), mainOnly ? obj("src", p.opt("src"))
					: obj("src", p.opt("src"), "Likes", String.valueOf(p.optInt("likes")), "Comments", String.valueOf(p.optInt("comments"))));
		return out;
	}

	private static String mainPhoto(JSONObject u) {
		return u.optJSONArray("photos").length() == 0 ? "" : u.optJSONArray("photos").optJSONObject(0).optString("src");
	}

	private static String flag(JSONObject u, String name) {
		return String.valueOf(u.optBoolean(name));
	}

	private boolean other(String me, String link) {
		return users.has(link) && !link.equals(me);
	}

	/** The other ends of the pairs with me first (if first) or second (if second). */
	private static Map<String, String> ends(JSONArray pairs, String me, boolean first, boolean second) {
		Map<String, String> ids = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length(); i++) {
			JSONArray pair = pairs.optJSONArray(i);
			if (first && me.equals(pair.optString(0)))
				ids.put(pair.optString(1), null);
			else if (second && me.equals(pair.optString(1)))
				ids.put(pair.optString(0), null);
		}
		return ids;
	}

	/** The latest time per user (the events' field who), newest first. */
	private static Map<String, String> latest(List<JSONObject> events, String who) {
		Map<String, String> times = new HashMap<>(), sorted = new LinkedHashMap<>();
		for (JSONObject e : events)
			times.merge(e.optString(who), e.optString("time"), (a, b) -> a.compareTo(b) >= 0 ? a : b);
		times.entrySet().stream().sorted(Map.Entry.<String, String>comparingByValue().reversed()).forEach(e -> sorted.put(e.getKey(), e.getValue()));
		return sorted;
	}

	/** My messages (only those with link, unless null), oldest first. */
	private List<JSONObject> messagesOf(String me, String link) {
		List<JSONObject> list = rows(messages, m -> between(m, me, link) || between(m, link, me));
		list.sort(Comparator.comparing(m -> m.optString("time")));
		return list;
	}

	private static List<JSONObject> rows(JSONArray array, Predicate<JSONObject> match) {
		List<JSONObject> rows = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++)
			if (match.test(array.optJSONObject(i)))
				rows.add(array.optJSONObject(i));
		return rows;
	}

	/** Whether the event goes from from to to (null: anyone). */
	private static boolean between(JSONObject e, String from, String to) {
		return (from == null || is(e, "from", from)) && (to == null || is(e, "to", to));
	}

	private static boolean is(JSONObject o, String name, String value) {
		return o.optString(name).equals(value);
	}

	private static JSONObject obj(Object... namesAndValues) {
		return put(new JSONObject(), namesAndValues);
	}

	private static JSONObject put(JSONObject o, Object... namesAndValues) {
		try {
			for (int i = 0; i < namesAndValues.length; i += 2)
				o.put((String) namesAndValues[i], namesAndValues[i + 1]);
			return o;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static JSONObject status(boolean done) {
		return obj("status", done ? 1 : 0);
	}

	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** The URL-decoded parameters; missing ones read as "". */
	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>() {
			@Override
			public String get(Object key) {
				return getOrDefault(key, "");
			}
		};
		for (String pair : (raw == null ? "" : raw).split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.putIfAbsent(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
		}
		return query;
	}

	/** An 8x8 PNG of one colour: zlib-deflated rows in chunks checked with CRC-32. */
	private static byte[] png() {
		byte[] rows = new byte[8 * 25], idat = new byte[256];
		for (int i = 0; i < rows.length; i++)
			rows[i] = (byte) (i % 25 == 0 ? 0 : new int[] {0xE0, 0x40, 0x70}[(i % 25 - 1) % 3]);
		Deflater deflater = new Deflater();
		deflater.setInput(rows);
		deflater.finish();
		idat = Arrays.copyOf(idat, deflater.deflate(idat));
		ByteBuffer png = ByteBuffer.allocate(512).put(new byte[] {-119, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(8).putInt(8).put((byte) 8).put((byte) 2).array());
		chunk(png, "IDAT", idat);
		chunk(png, "IEND", new byte[0]);
		return Arrays.copyOf(png.array(), png.position());
	}

	private static void chunk(ByteBuffer png, String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF_8));
		crc.update(data);
		png.putInt(data.length).put(type.getBytes(UTF_8)).put(data).putInt((int) crc.getValue());
	}
}
