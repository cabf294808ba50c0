/*
 * Stand-in for the app's backend HTTP server, and a plain stand-in for Twitter's OAuth 1.0a
 * sign-in service. It is not part of the app: tests and the start command run it on loopback,
 * http://127.0.0.1:<system property backend.port, default 18642>/, on the JDK's HTTP server.
 * - /api/<ConfigKey>: every endpoint of the bundled config src/main/res/raw/ver, answered from the
 *   seed data stubs/backend/data.json (system property backend.data) and the app's raw pins and
 *   resorts (directory src/main/res/raw, system property backend.raw). What the app changes
 *   (accounts, captions, deleted photos, share settings, shares) stays in memory until reset().
 * - /img/<anything>: a small solid-colour PNG made here.
 * - /oauth/request_token, /oauth/authorize, /oauth/access_token: OAuth 1.0a tokens, no signature
 *   checks; authorize redirects to the callback given at request_token time.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

import org.json.*;

public final class BackendServer {

	private static final String COOKIE = "ASP.NET_SessionId";
	private static final ZoneId DENVER = ZoneId.of("America/Denver");
	private static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8",
			HTML = "text/html; charset=utf-8";
	private static final SecureRandom RANDOM = new SecureRandom();

	private static HttpServer server;
	private static int port;
	private static byte[] ver;
	private static JSONObject db, endpoints, pins, resorts;
	private static final Map<String, Session> sessions = new HashMap<>();
	/** request token -> {secret, callback, verifier} */
	private static final Map<String, String[]> oauthTokens = new HashMap<>();

	private static final class Session {
		String id, user, pass, email;
		boolean verified;
	}

	private static final class Fail extends Exception {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static final class Req {
		final HttpExchange x;
		final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final List<String> cookies = new ArrayList<>();

		Req(HttpExchange x) throws IOException {
			this.x = x;
			parse(x.getRequestURI().getRawQuery(), params);
			parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			List<String> headers = x.getRequestHeaders().get("Cookie");
			for (String h : headers == null ? List.<String>of() : headers)
				for (String c : h.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(COOKIE) && !kv[1].isEmpty()) cookies.add(kv[1]);
				}
		}

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}

		int i(String name, int def) {
			try {
				return Integer.parseInt(p(name));
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	// ---------------------------------------------------------------- lifecycle

	/** Starts the server and loads the seed data fresh; does nothing if it already runs. */
	public static synchronized void start() {
		if (server != null) return;
		try {
			load();
			port = Integer.getInteger("backend.port", 18642);
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			server.createContext("/", BackendServer::handle);
			server.start();
		} catch (IOException e) {
			server = null;
			throw new UncheckedIOException(e);
		}
	}

	public static void stop() {
		HttpServer s;
		synchronized (BackendServer.class) {
			s = server;
			server = null;
		}
		if (s != null) s.stop(0);
	}

	/** Reloads the seed data and forgets every session and OAuth token. */
	public static synchronized void reset() {
		try {
			load();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized void forgetSessions() {
		sessions.clear();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/");
		Thread.currentThread().join();
	}

	private static void load() throws IOException {
		try {
			String raw = System.getProperty("backend.raw", "src/main/res/raw") + "/";
			ver = Files.readAllBytes(Paths.get(raw + "ver"));
			endpoints = new JSONObject(new String(ver, StandardCharsets.UTF_8)).getJSONObject("Endpoints");
			pins = new JSONObject(read(raw + "pins"));
			resorts = new JSONObject(read(raw + "resorts"));
			db = new JSONObject(read(System.getProperty("backend.data", "stubs/backend/data.json")));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		sessions.clear();
		oauthTokens.clear();
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private static void handle(HttpExchange x) {
		try {
			synchronized (BackendServer.class) {
				route(x);
			}
		} catch (Exception e) {
			try {
				send(x, 500, TEXT, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// headers were already sent
			}
		} finally {
			x.close();
		}
	}

	private static void route(HttpExchange x) throws Exception {
		String path = x.getRequestURI().getPath();
		Req r = new Req(x);
		if (path.startsWith("/img/")) {
			send(x, 200, "image/png", png(path));
		} else if (path.startsWith("/oauth/")) {
			oauth(r, path.substring(7));
		} else if (path.startsWith("/api/") && endpoints.has(path.substring(5))) {
			String key = path.substring(5);
			if (key.equals("ServerConfig")) {
				send(x, 200, JSON, ver);
			} else if (key.equals("Terms") || key.equals("FAQs") || key.equals("Privacy")) {
				send(x, 200, HTML, page(key).getBytes(StandardCharsets.UTF_8));
			} else {
				try {
					json(x, 200, api(r, key));
				} catch (Fail f) {
					json(x, f.code, o("Message", f.getMessage()));
				}
			}
		} else {
			send(x, 404, TEXT, ("No such resource: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) x.getResponseBody().write(body);
	}

	private static void json(HttpExchange x, int code, JSONObject body) throws IOException {
		send(x, code, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void parse(String s, Map<String, String> into) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			into.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String token() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte v : b) s.append(String.format("%02x", v));
		return s.toString();
	}

	private static Session newSession(Req r) {
		Session s = new Session();
		s.id = token();
		sessions.put(s.id, s);
		setCookie(r, s);
		return s;
	}

	private static void setCookie(Req r, Session s) {
		r.x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + s.id + "; path=/; HttpOnly");
	}

	// ---------------------------------------------------------------- the API

	private static JSONObject api(Req r, String key) throws Exception {
		switch (key) {
			case "AllPins": return pins;
			case "Mountains": return resorts;
			case "MountainLifts": return o("lifts", db.optJSONArray("lifts"));
			case "MountainTrails": return o("terrains", db.optJSONArray("terrains"));
			case "Weather": return weather();
			case "MountainCameras": return withImages("mountainCameras", "mountainCameraID", "cam_");
			case "RoadConditions": return withImages("roadConditions", "roadCameraID", "road_");
			case "Login": return login(r);
			case "Promotions":
				if (r.cookies.isEmpty()) return promotion("guest");
				break;
			default:
				if (key.startsWith("SignUp")) return signUp(r, key.substring(6));
		}

		JSONObject me = null;
		for (String c : r.cookies) {
			Session s = sessions.get(c);
			if (me == null && s != null && s.user != null) me = user(s.user);
		}
		if (me == null) throw new Fail(400, "Session unknown or expired");
		String uid = me.optString("userID");
		JSONObject who = r.p("userID").isEmpty() ? me : user(r.p("userID"));
		if (who == null) throw new Fail(404, "Unknown user " + r.p("userID"));
		String whoId = who.optString("userID");

		switch (key) {
			case "Promotions": return promotion("member");
			case "UserPins": return o("awardedPins", new JSONArray(filter("awardedPins", "userID", whoId)));
			case "UserStats": return stats(who, r.p("timetype"));
			case "Photos": return r.x.getRequestMethod().equals("POST") ? photoRefresh(r) : photos(r, whoId);
			case "PhotoAlbums": return albums(whoId);
			case "PhotoDelete": {
				JSONObject p = ownPhoto(r, uid);
				JSONArray left = new JSONArray();
				for (JSONObject q : each("photos")) if (q != p) left.put(q);
				db.put("photos", left);
				return albums(uid);
			}
			case "UpdatePhotoCaption": {
				JSONObject p = ownPhoto(r, uid);
				p.put("caption", r.params.containsKey("caption") ? r.params.get("caption") : "");
				return o("photos", new JSONArray().put(photoObj(p)));
			}
			case "Friends": return friends(me);
			case "UserActivities": return feed(List.of(whoId), null);
			case "FriendActivities": return feed(strings(who.optJSONArray("friends")), null);
			case "FriendAndFamilyActivities": {
				List<String> ids = strings(who.optJSONArray("friends"));
				ids.addAll(members(who.optString("familyGroupID")));
				return feed(ids, null);
			}
			case "FamilyActivities": {
				String g = who.optString("familyGroupID");
				return feed(g.isEmpty() ? List.of() : members(g), g.isEmpty() ? null : "lastActivity");
			}
			case "GroupMembers": {
				JSONArray a = new JSONArray();
				for (String m : members(r.p("groupID"))) a.put(userObj(user(m)));
				return o("groupMembers", a);
			}
			case "GroupSeasonStats": return groupStats(r.p("groupID"));
			case "GroupPins": {
				JSONArray a = new JSONArray();
				for (String m : members(r.p("groupID")))
					for (JSONObject p : each("awardedPins"))
						if (m.equals(p.optString("userID")))
							a.put(new JSONObject().put("groupPinID", p.opt("awardedPinID")).put("pinID", p.opt("pinID"))
									.put("resortID", p.opt("resortID")).put("dateAwarded", p.opt("dateAwarded")));
				return o("groupAwardedPins", a);
			}
			case "SettingsGet": return settings(me);
			case "SettingsPost": {
				String net = r.p("type");
				if (!net.equals("Facebook") && !net.equals("Twitter")) throw new Fail(404, "Unknown network " + net);
				JSONObject all = child(db, "settings"), mine = child(all, uid);
				mine.put(net, new JSONObject().put("photos", bool(r, "photo")).put("pins", bool(r, "pin"))
						.put("checkins", bool(r, "checkin")).put("levelUp", bool(r, "levelup")));
				return settings(me);
			}
			case "SharingHasFacebook": return o("HasFacebook", me.optBoolean("hasFacebook"));
			case "SharingHasTwitter": return o("result", me.optBoolean("hasTwitter"));
			case "SharingPostPinToFacebook": return post(r, me, "Facebook", "pin");
			case "SharingPostEarnedPinToFacebook": return post(r, me, "Facebook", "earned pin");
			case "SharingPostPhotoToFacebook": return post(r, me, "Facebook", "photo");
			case "SharingPostPinToTwitter": return post(r, me, "Twitter", "pin");
			case "SharingPostPhotoToTwitter": return post(r, me, "Twitter", "photo");
			case "SharingPhotoMessage": return o("message", photoMessage(me, sharedPhoto(r)));
			case "SharingTwitterPinMessage": return o("message", pinMessage(sharedPin(r)));
			case "SharingTwitterEarnedPinMessage": return o("message", earnedMessage(me, sharedPin(r)));
			case "SharingEmailPinMessage": {
				JSONObject pin = sharedPin(r);
				return o("message", pinMessage(pin)).put("subject", "The " + pin.optString("name") + " pin");
			}
			case "SharingEmailEarnedPinMessage": {
				JSONObject pin = sharedPin(r);
				String m = earnedMessage(me, pin);
				return o("message", m + " " + pin.optString("description"))
						.put("subject", m.startsWith("I earned") ? "I earned the " + pin.optString("name") + " pin" : "The " + pin.optString("name") + " pin");
			}
			case "SharingEmailPhotoMessage": {
				JSONObject p = sharedPhoto(r);
				return o("message", photoMessage(me, p) + "\n" + img("photo_" + p.optInt("profileAssetID") + ".png"))
						.put("subject", "A photo from " + resortName(p.optInt("resortID")));
			}
			default: throw new Fail(404, "Not served: " + key);
		}
	}

	// ---------------------------------------------------------------- login and sign-up

	private static JSONObject login(Req r) throws Exception {
		String id = r.p("loginID"), password = r.params.getOrDefault("password", "");
		for (JSONObject u : each("users"))
			if (!id.isEmpty() && (id.equalsIgnoreCase(u.optString("login")) || id.equalsIgnoreCase(u.optString("email")))
					&& password.equals(u.optString("password"))) {
				newSession(r).user = u.optString("userID");
				JSONArray passes = new JSONArray();
				for (JSONObject p : filter("passes", "userID", u.optString("userID")))
					passes.put(new JSONObject().put("passType", p.opt("passType")).put("passNumber", p.opt("passNumber")));
				return userObj(u).put("passes", passes);
			}
		throw new Fail(400, "Username/Password is invalid");
	}

	/** Sign-up steps; tied together by the session cookie set here. Errors are 200 + errorMessage. */
	private static JSONObject signUp(Req r, String step) throws Exception {
		Session s = null;
		for (String c : r.cookies) if (sessions.containsKey(c)) s = sessions.get(c);
		if (s == null) s = newSession(r);
		else setCookie(r, s);
		JSONObject anonymous = s.user == null ? null : user(s.user);
		if (anonymous != null && !anonymous.optBoolean("anonymous")) anonymous = null;
		JSONObject pass = anonymous != null ? first(filter("passes", "userID", s.user)) : first(filter("passes", "passNumber", s.pass));
		JSONObject out = o("errorMessage", "");
		String error = null;
		switch (step) {
			case "IsGeneric": {
				JSONObject p = first(filter("passes", "passNumber", r.p("PassNumber")));
				out.put("isGenericPass", p != null && p.optBoolean("generic")).put("passAlreadyRegistered", false);
				if (!r.p("AcceptedTerms").equalsIgnoreCase("true")) error = "Please accept the Terms and Conditions.";
				else if (p == null) error = "We could not find that pass number. Please check it and try again.";
				else if (p.has("userID")) {
					error = "This pass is already registered. Please sign in with its account.";
					out.put("passAlreadyRegistered", true);
				} else {
					s.pass = p.optString("passNumber");
					s.verified = false;
				}
				break;
			}
			case "VerifyGeneric":
			case "VerifyNonGeneric": {
				boolean generic = step.equals("VerifyGeneric");
				JSONObject p = first(filter("passes", "passNumber", r.p("PassNumber")));
				if (p == null) error = "We could not find that pass number. Please check it and try again.";
				else if (p.has("userID")) error = "This pass is already registered.";
				else if (p.optBoolean("generic") != generic) error = "Please go back and enter your pass number again.";
				else if (generic && !r.p("ActivationNumber").equalsIgnoreCase(p.optString("activationCode")))
					error = "The activation number does not match this pass.";
				else if (!generic && !(r.p("LastName").equalsIgnoreCase(p.optString("lastName")) && r.p("Zip").equalsIgnoreCase(p.optString("zip"))))
					error = "The last name and zip code do not match this pass.";
				else {
					s.pass = p.optString("passNumber");
					s.verified = true;
					out.put("passProfiles", new JSONArray().put(new JSONObject().put("Type", p.opt("passType")).put("Number", p.opt("passNumber"))));
				}
				break;
			}
			case "CheckEmail": {
				String email = r.p("Email");
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) error = "Please enter a valid email address.";
				else if (emailTaken(email, anonymous)) error = "An account already uses this email address. Please sign in.";
				else s.email = email;
				break;
			}
			case "PersonalInfo": {
				if (anonymous == null && (!s.verified || pass == null)) {
					error = "Please verify your pass first.";
					break;
				}
				JSONObject src = pass == null ? new JSONObject() : pass;
				String email = src.optString("email", s.email == null ? "" : s.email);
				String birth = src.optString("birthDate");
				out.put("personalInformation", new JSONObject().put("FirstName", src.optString("firstName")).put("LastName", src.optString("lastName"))
						.put("Country", src.optString("country")).put("State", src.optString("state")).put("ZipCode", src.optString("zip"))
						.put("Email", email).put("DateOfBirth", birth.isEmpty() ? "" : birth + " 00:00:00").put("GenderString", src.optString("gender")));
				break;
			}
			case "CreateAccount":
				error = createAccount(r, s, anonymous, pass);
				break;
			default:
				throw new Fail(404, "Not served: SignUp" + step);
		}
		if (error != null) out.put("errorMessage", error);
		return out;
	}

	private static String createAccount(Req r, Session s, JSONObject anonymous, JSONObject pass) throws Exception {
		if (anonymous == null && (!s.verified || pass == null || pass.has("userID"))) return "Please verify your pass first.";
		for (String f : new String[] { "FirstName", "LastName", "Country", "notificationEmail" })
			if (r.p(f).isEmpty()) return f.replace("notificationEmail", "Notification email").replace("Name", " name") + " is missing.";
		String email = r.p("Email"), password = r.params.getOrDefault("Password", ""), country = r.p("Country");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Please enter a valid email address.";
		if (emailTaken(email, anonymous)) return "An account already uses this email address.";
		if (password.length() < 6) return "Password should be at least 6 characters.";
		if (!r.p("Gender").equals("female") && !r.p("Gender").equals("male")) return "Please select Male or Female.";
		if (country.equalsIgnoreCase("United States") && r.p("State").isEmpty()) return "State is missing.";
		if ((country.equalsIgnoreCase("United States") || country.equalsIgnoreCase("Canada")) && r.p("Zip").isEmpty()) return "Zip is missing.";
		try {
			LocalDate.parse(r.p("Birthdate"), DateTimeFormatter.ofPattern("MM/dd/uuuu").withResolverStyle(ResolverStyle.STRICT));
		} catch (RuntimeException e) {
			return "Birthdate is not valid.";
		}
		JSONObject u = anonymous;
		if (u == null) {
			int next = 0;
			for (JSONObject o : each("users")) next = Math.max(next, o.optInt("userID"));
			u = new JSONObject().put("userID", String.valueOf(next + 1)).put("profileID", 60000L + next + 1).put("familyGroupID", "")
					.put("friends", new JSONArray()).put("pointTotal", 0).put("pointsAvailable", 100).put("level", 1)
					.put("currentMountainID", 0).put("seasonStats", new JSONArray());
			db.getJSONArray("users").put(u);
			pass.put("userID", u.optString("userID"));
		}
		u.put("login", email).put("email", email).put("password", password).put("anonymous", false)
				.put("firstName", r.p("FirstName")).put("lastName", r.p("LastName")).put("username", r.p("FirstName") + " " + r.p("LastName").charAt(0) + ".")
				.put("country", country).put("state", r.p("State")).put("zip", r.p("Zip")).put("gender", r.p("Gender"))
				.put("birthDate", r.p("Birthdate")).put("notificationEmail", r.p("notificationEmail"));
		s.pass = null;
		s.verified = false;
		return null;
	}

	private static boolean emailTaken(String email, JSONObject except) {
		for (JSONObject u : each("users"))
			if (u != except && (email.equalsIgnoreCase(u.optString("login")) || email.equalsIgnoreCase(u.optString("email")))) return true;
		return false;
	}

	// ---------------------------------------------------------------- users, stats, photos, feeds

	private static JSONObject userObj(JSONObject u) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : new String[] { "userID", "profileID", "familyGroupID", "username", "country", "state", "pointTotal", "pointsAvailable", "level", "currentMountainID" })
			if (u.has(k)) o.put(k, u.opt(k));
		return o.put("anonymous", u.optBoolean("anonymous")).put("avatarURLString", img("avatar_" + u.optString("userID") + ".png"));
	}

	private static JSONObject stats(JSONObject u, String type) throws JSONException {
		JSONObject o = userObj(u);
		if (type.equals("season")) return o.put("seasonStats", u.has("seasonStats") ? u.optJSONArray("seasonStats") : new JSONArray());
		if (type.equals("lifetime")) return o.put("lifeTimeStats", u.has("lifeTimeStats") ? new JSONArray().put(u.optJSONObject("lifeTimeStats")) : new JSONArray());
		JSONArray days = new JSONArray();
		String id = u.optString("userID");
		for (JSONObject d : filter("dayStats", "userID", id)) {
			int photos = 0, pinCount = 0;
			for (JSONObject p : filter("photos", "userID", id))
				if (p.optInt("timeTagID") == d.optInt("timeTagID") && p.optInt("resortID") == d.optInt("resortID")) photos++;
			for (JSONObject p : filter("awardedPins", "userID", id))
				if (p.optInt("resortID") == d.optInt("resortID") && p.optString("dateAwarded").startsWith(d.optString("date").substring(0, 10))) pinCount++;
			days.put(copy(d).put("photos", photos).put("pins", pinCount));
		}
		return o.put("resortDayStats", days);
	}

	private static List<JSONObject> photosOf(String userId) {
		List<JSONObject> l = filter("photos", "userID", userId);
		l.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
		return l;
	}

	private static JSONObject photoObj(JSONObject p) throws JSONException {
		int id = p.optInt("profileAssetID");
		return copy(p).put("thumbnailURLString", img("photo_" + id + "_thumb.png")).put("fullURLString", img("photo_" + id + ".png"));
	}

	private static JSONObject photos(Req r, String userId) throws JSONException {
		String tag = r.p("timeTagId"), resort = r.p("resortID");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject p : photosOf(userId))
			if ((tag.isEmpty() || tag.equals("0") || tag.equals(p.optString("timeTagID"))) && (resort.isEmpty() || resort.equals(p.optString("resortID"))))
				l.add(p);
		int size = r.i("pageSize", 0), page = Math.max(1, r.i("page", 1));
		int from = size > 0 ? Math.min(l.size(), (page - 1) * size) : 0, to = size > 0 ? Math.min(l.size(), from + size) : l.size();
		JSONArray a = new JSONArray();
		for (JSONObject p : l.subList(from, to)) a.put(photoObj(p));
		return o("photos", a).put("pageToken", userId + "." + (tag.isEmpty() ? "0" : tag)).put("page", page)
				.put("pageSize", size > 0 ? size : l.size()).put("recordTotal", l.size());
	}

	private static JSONObject photoRefresh(Req r) throws JSONException {
		JSONObject p = first(filter("photos", "profileAssetID", r.p("profileAssetId")));
		return o("photos", p == null ? new JSONArray() : new JSONArray().put(photoObj(p)));
	}

	private static JSONObject ownPhoto(Req r, String userId) throws Fail {
		JSONObject p = first(filter("photos", "profileAssetID", r.p("profileAssetId")));
		if (p == null) throw new Fail(404, "Unknown photo " + r.p("profileAssetId"));
		if (!userId.equals(p.optString("userID"))) throw new Fail(403, "Not your photo");
		return p;
	}

	private static JSONObject albums(String userId) throws JSONException {
		List<JSONObject> all = photosOf(userId);
		Map<Integer, List<JSONObject>> byTag = new LinkedHashMap<>();
		for (JSONObject p : all) byTag.computeIfAbsent(p.optInt("timeTagID"), k -> new ArrayList<>()).add(p);
		JSONArray a = new JSONArray();
		if (!all.isEmpty()) a.put(album(0, "All Photos", all, userId));
		for (Map.Entry<Integer, List<JSONObject>> e : byTag.entrySet())
			a.put(album(e.getKey(), longDate(e.getValue().get(0).optString("date")), e.getValue(), userId));
		return o("albums", a);
	}

	private static JSONObject album(int tag, String label, List<JSONObject> photos, String userId) throws JSONException {
		return new JSONObject().put("userID", userId).put("timeTagID", tag).put("date", label).put("numberOfPhotos", photos.size())
				.put("topThumbnailURLString", img("photo_" + photos.get(0).optInt("profileAssetID") + "_thumb.png"));
	}

	private static JSONObject friends(JSONObject me) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		l.add(me);
		for (String id : strings(me.optJSONArray("friends"))) if (user(id) != null) l.add(user(id));
		List<JSONObject> ranked = new ArrayList<>(l);
		ranked.sort((a, b) -> b.optInt("pointTotal") - a.optInt("pointTotal"));
		JSONArray a = new JSONArray();
		for (JSONObject u : l) a.put(userObj(u).put("leaderRank", ranked.indexOf(u) + 1));
		return o("friends", a);
	}

	private static List<String> members(String groupId) {
		List<String> l = new ArrayList<>();
		if (!groupId.isEmpty()) for (JSONObject u : filter("users", "familyGroupID", groupId)) l.add(u.optString("userID"));
		return l;
	}

	private static JSONObject groupStats(String groupId) throws JSONException {
		List<String> members = members(groupId);
		Map<Integer, JSONObject> byYear = new TreeMap<>();
		Map<Integer, Integer> bestDays = new HashMap<>();
		String[] sums = { "checkins", "daysOnMountain", "lifts", "photos", "pins", "points", "verticalFeet" };
		for (String m : members) {
			JSONArray seasons = user(m).optJSONArray("seasonStats");
			for (int i = 0; seasons != null && i < seasons.length(); i++) {
				JSONObject s = seasons.optJSONObject(i);
				int year = s.optInt("year");
				JSONObject t = byYear.get(year);
				if (t == null) byYear.put(year, t = new JSONObject().put("year", year).put("yearString", s.optString("yearString"))
						.put("isCurrentSeason", s.optBoolean("isCurrentSeason")).put("mostVisitedMountainID", 0));
				for (String k : sums) t.put(k, t.optLong(k) + s.optLong(k));
				if (s.optInt("daysOnMountain") > bestDays.getOrDefault(year, -1)) {
					bestDays.put(year, s.optInt("daysOnMountain"));
					t.put("mostVisitedMountainID", s.optInt("mostVisitedMountainID"));
				}
			}
		}
		JSONObject g = first(filter("groups", "groupID", groupId));
		return new JSONObject().put("groupID", groupId).put("name", g == null ? "" : g.optString("name"))
				.put("numberOfMembers", members.size()).put("groupSeasonStats", new JSONArray(byYear.values()));
	}

	private static JSONObject feed(List<String> userIds, String lastActivityKey) throws JSONException {
		List<JSONObject> events = new ArrayList<>();
		for (JSONObject e : each("events")) if (userIds.contains(e.optString("userID"))) events.add(e);
		events.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
		JSONArray a = new JSONArray();
		for (JSONObject e : events) {
			JSONObject who = user(e.optString("userID")), item = copy(e);
			item.put("eventPerson", who.optString("username")).put("avatarURLString", img("avatar_" + who.optString("userID") + ".png"));
			String action, description;
			switch (e.optString("activityType")) {
				case "pin":
					action = "earned a pin";
					description = pin(e.optString("pinID")).optString("name");
					break;
				case "photo": {
					JSONObject p = first(filter("photos", "profileAssetID", e.optString("profileAssetID")));
					if (p == null) continue; // deleted since
					item.put("timeTagID", p.opt("timeTagID")).put("caption", p.optString("caption"))
							.put("thumbnailURLString", img("photo_" + p.optInt("profileAssetID") + "_thumb.png"));
					action = "added a photo";
					description = p.optString("caption");
					break;
				}
				case "levelup":
					action = "reached level " + e.optInt("level");
					description = "Level " + e.optInt("level");
					break;
				case "lift":
					action = "rode a lift";
					description = first(filter("lifts", "liftID", e.optString("liftID"))).optString("liftName");
					break;
				default:
					action = "checked in";
					description = "at " + resortName(e.optInt("resortID"));
			}
			a.put(item.put("eventAction", action).put("eventDescription", description));
		}
		JSONObject o = o("activityFeed", a);
		if (lastActivityKey != null && !events.isEmpty()) o.put(lastActivityKey, events.get(0).optString("date"));
		return o;
	}

	// ---------------------------------------------------------------- settings, sharing, promotions

	private static JSONObject settings(JSONObject me) throws JSONException {
		JSONObject mine = db.has("settings") ? db.getJSONObject("settings").optJSONObject(me.optString("userID")) : null;
		JSONArray a = new JSONArray();
		for (String net : new String[] { "Facebook", "Twitter" }) {
			JSONObject s = mine == null || !mine.has(net) ? new JSONObject() : mine.getJSONObject(net);
			JSONObject o = new JSONObject().put("network", net);
			for (String k : new String[] { "photos", "pins", "checkins", "levelUp" }) o.put(k, s.optBoolean(k));
			boolean linked = me.optBoolean("has" + net);
			if (net.equals("Facebook")) o.put("hasFacebook", linked).put("hasPhotoUploadPermissions", linked);
			else o.put("hasTwitter", linked);
			a.put(o);
		}
		return o("settings", a);
	}

	private static JSONObject post(Req r, JSONObject me, String network, String kind) throws JSONException {
		String status = network + "Status";
		boolean facebook = network.equals("Facebook");
		if (facebook ? !r.p("authToken").isEmpty() : !r.p("token").isEmpty() && !r.p("tokenSecret").isEmpty()) me.put("has" + network, true);
		if (!me.optBoolean("has" + network)) return o(status, 2).put("Message", network + " account is not linked");
		boolean photo = kind.equals("photo");
		String id = photo ? r.p("profileAssetId") : r.p("pinId");
		if (photo ? first(filter("photos", "profileAssetID", id)) == null : pin(id) == null)
			return o(status, 1).put("Message", "Unknown " + kind + " " + id);
		JSONObject share = new JSONObject().put("userID", me.optString("userID")).put("network", network).put("kind", kind)
				.put("id", id).put("caption", r.params.getOrDefault("caption", "")).put("date", now());
		JSONArray shares = db.optJSONArray("shares");
		if (shares == null) db.put("shares", shares = new JSONArray());
		shares.put(share);
		return o(status, 0).put("Message", "Shared on " + network).put("shareID", shares.length());
	}

	private static JSONObject sharedPin(Req r) throws Fail {
		JSONObject pin = pin(r.p("pinId"));
		if (pin == null) throw new Fail(404, "Unknown pin " + r.p("pinId"));
		return pin;
	}

	private static JSONObject sharedPhoto(Req r) throws Fail {
		JSONObject p = first(filter("photos", "profileAssetID", r.p("profileAssetId")));
		if (p == null) throw new Fail(404, "Unknown photo " + r.p("profileAssetId"));
		return p;
	}

	private static String pinMessage(JSONObject pin) {
		return "Check out the " + pin.optString("name") + " pin: " + pin.optString("description");
	}

	private static String earnedMessage(JSONObject me, JSONObject pin) {
		for (JSONObject p : filter("awardedPins", "userID", me.optString("userID")))
			if (p.optInt("pinID") == pin.optInt("pinID"))
				return "I earned the " + pin.optString("name") + " pin at " + resortName(p.optInt("resortID")) + " on " + longDate(p.optString("dateAwarded")) + "!";
		return "I'm going for the " + pin.optString("name") + " pin!";
	}

	private static String photoMessage(JSONObject me, JSONObject p) {
		JSONObject owner = user(p.optString("userID"));
		String whose = owner == me ? "My photo" : owner.optString("username") + "'s photo", caption = p.optString("caption");
		return whose + " from " + resortName(p.optInt("resortID")) + " on " + longDate(p.optString("date")) + (caption.isEmpty() ? "" : ": " + caption);
	}

	private static JSONObject promotion(String audience) throws JSONException {
		JSONObject p = first(filter("promotions", "audience", audience));
		return o("promotions", new JSONObject().put("promoID", p.optInt("promoID")).put("promoCopy", p.optString("promoCopy"))
				.put("imageURLString", img("promo_" + p.optInt("promoID") + ".png")).put("linkURLString", p.optString("linkURLString")));
	}

	// ---------------------------------------------------------------- mountains

	private static JSONObject weather() throws JSONException {
		JSONArray a = new JSONArray();
		LocalDate today = LocalDate.now(DENVER);
		for (JSONObject s : each("snowconditions")) {
			JSONObject c = copy(s);
			JSONArray f = c.optJSONArray("weatherForecast");
			for (int i = 0; f != null && i < f.length(); i++) {
				int day = f.getJSONObject(i).optInt("dayCode");
				f.getJSONObject(i).put("dayDescription", day == 0 ? "Today" : day == 1 ? "Tomorrow"
						: today.plusDays(day).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US));
			}
			a.put(c);
		}
		return o("snowconditions", a);
	}

	private static JSONObject withImages(String name, String idKey, String prefix) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject c : each(name)) a.put(copy(c).put("imageURLString", img(prefix + c.optInt(idKey) + ".png")));
		return o(name, a);
	}

	// ---------------------------------------------------------------- pages, images, OAuth

	private static String page(String key) {
		String title = key.equals("FAQs") ? "Frequently Asked Questions" : key.equals("Terms") ? "Terms and Conditions" : "Privacy Policy";
		String body = key.equals("FAQs") ? "<h3>How do I earn pins?</h3><p>Ride lifts, visit resorts and check in; pins are awarded automatically.</p>"
				+ "<h3>Where are my photos?</h3><p>Photos taken by mountain photographers appear in your albums the same day.</p>"
				: key.equals("Terms") ? "<p>By using this app you agree to ski responsibly and to keep your account details to yourself.</p>"
				: "<p>We keep your stats, pins and photos to show them to you, your friends and your family group, and share them only as your settings allow.</p>";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	/** A 48x48 PNG of one colour picked from the path. */
	private static byte[] png(String seed) throws IOException {
		int w = 48, rgb = seed.hashCode() | 0x606060, row = 1 + 3 * w;
		byte[] pixels = new byte[w * row];
		for (int i = 0; i < pixels.length; i++) {
			int c = i % row;
			pixels[i] = c == 0 ? 0 : (byte) (rgb >> (8 * (2 - (c - 1) % 3)));
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(pixels);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream o = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt(data.length);
		o.write(t);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}

	private static void oauth(Req r, String step) throws IOException {
		Map<String, String> p = new TreeMap<>(r.params);
		String header = r.x.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) p.put(m.group(1), decode(m.group(2)));
		}
		String t = p.getOrDefault("oauth_token", "");
		String[] entry = oauthTokens.get(t);
		switch (step) {
			case "request_token": {
				// A request without oauth_callback falls back to "oob" in this stub, unlike OAuth
				// 1.0a, which makes oauth_callback a required parameter of the request-token call.
				// No consumer key or signature is looked at, so any caller gets a fresh token and
				// secret.
				String token = "rt" + token(), secret = token();
				oauthTokens.put(token, new String[] { secret, p.getOrDefault("oauth_callback", "oob"), null });
				send(r.x, 200, TEXT, ("oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8));
				return;
			}
			case "authorize": {
				if (entry == null) break;
				// The verifier is issued straight away, with no sign-in or approval step, unlike
				// Twitter, whose authorize page first asks the user to sign in and allow the app.
				// Calling authorize again for the same token replaces the earlier verifier, so
				// only the latest one is accepted at access_token.
				entry[2] = token();
				if (entry[1].equals("oob")) {
					send(r.x, 200, HTML, ("<html><body><p>Your verifier: " + entry[2] + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
				} else {
					r.x.getResponseHeaders().set("Location", entry[1] + (entry[1].contains("?") ? "&" : "?") + "oauth_token="
							+ URLEncoder.encode(t, StandardCharsets.UTF_8) + "&oauth_verifier=" + entry[2]);
					r.x.sendResponseHeaders(302, -1);
				}
				return;
			}
			case "access_token": {
				if (entry == null || entry[2] == null || !entry[2].equals(p.get("oauth_verifier"))) break;
				oauthTokens.remove(t);
				// The access token and secret are random and kept nowhere, so no later call in
				// this stub checks them. The reply always carries the fixed screen_name skier and
				// no user_id, unlike Twitter, which names the account that approved the request
				// and also returns its user_id.
				send(r.x, 200, TEXT, ("oauth_token=at" + token() + "&oauth_token_secret=" + token() + "&screen_name=skier").getBytes(StandardCharsets.UTF_8));
				return;
			}
			default:
				send(r.x, 404, TEXT, ("No such resource: /oauth/" + step).getBytes(StandardCharsets.UTF_8));
				return;
		}
		send(r.x, 401, TEXT, "Unknown or expired token".getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- small helpers

	private static String img(String name) {
		return "http://127.0.0.1:" + port + "/img/" + name;
	}

	private static String now() {
		return LocalDateTime.now(DENVER).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** "2026-12-05 08:40:00" -> "December 5, 2026" */
	private static String longDate(String date) {
		return LocalDate.parse(date.substring(0, 10)).format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US));
	}

	private static String resortName(int id) {
		JSONArray a = resorts.optJSONArray("mountains");
		for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optInt("mountainID") == id) return a.optJSONObject(i).optString("name");
		return "the mountain";
	}

	private static JSONObject pin(String id) {
		JSONArray a = pins.optJSONArray("pins");
		for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString("pinID").equals(id)) return a.optJSONObject(i);
		return null;
	}

	private static JSONObject user(String id) {
		return first(filter("users", "userID", id));
	}

	private static List<JSONObject> each(String name) {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = db.optJSONArray(name);
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
		return l;
	}

	/** The elements of db's array name whose field key reads as value. */
	private static List<JSONObject> filter(String name, String key, String value) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : each(name)) if (o.has(key) && o.optString(key).equals(value)) l.add(o);
		return l;
	}

	private static JSONObject first(List<JSONObject> l) {
		return l.isEmpty() ? null : l.get(0);
	}

	private static List<String> strings(JSONArray a) {
		List<String> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.optString(i));
		return l;
	}

	private static JSONObject child(JSONObject parent, String key) throws JSONException {
		if (!parent.has(key)) parent.put(key, new JSONObject());
		return parent.getJSONObject(key);
	}

	private static boolean bool(Req r, String name) {
		return Boolean.parseBoolean(r.p(name));
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	private static JSONObject o(String key, Object value) throws JSONException {
		return new JSONObject().put(key, value);
	}
}
