// The backend stand-in of this project: the data it holds (users, sessions, boards, topics,
// notices, mall items...), loaded from the seed files and changed by the requests of the run.
package backend;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tables of JSON records, by name. Each seed file (seed/*.json) is an object whose keys are table
 * names and whose values are arrays of records (other keys, such as "_about", are notes); files
 * are read in name order and tables with the same name are joined. In a seed record a key
 * "x_ago": n becomes "x": now - n and "x_from_now": n becomes "x": now + n (seconds), so dates
 * stay current. Nothing is written back to disk.
 *
 * The app's session: registration and sign-in answer with the cookie access_token=<token>; the
 * app keeps the token and sends it back as a cookie (Global.getCookie names that cookie
 * "Set-Cookie"), so a request belongs to the user whose token is the value of any of its cookies,
 * or else to the user named by its uid parameter.
 */
public final class Store {

	private final Map<String, List<JSONObject>> tables = new LinkedHashMap<String, List<JSONObject>>();
	private final SecureRandom random = new SecureRandom();

	private Store() {
	}

	/** Back to the seed data, as a fresh start of the backend would be. */
	public synchronized void reset() throws Exception {
		tables.clear();
		tables.putAll(load().tables);
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static Store load() throws Exception {
		Store store = new Store();
		File dir = seedDir();
		File[] files = dir == null ? null : dir.listFiles((d, name) -> name.endsWith(".json"));
		if (files == null || files.length == 0) {
			System.err.println("backend: no seed files found (set -Dbackend.seed=<folder>)");
			return store;
		}
		Arrays.sort(files);
		long now = now();
		for (File file : files) {
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			Iterator<String> names = seed.keys();
			while (names.hasNext()) {
				String name = names.next();
				JSONArray records = seed.optJSONArray(name);
				if (records == null) {
					continue;
				}
				for (int i = 0; i < records.length(); i++) {
					store.table(name).add(relativeTimes(records.getJSONObject(i), now));
				}
			}
		}
		// a topic's reply count is that of the replies held for it (a reply request keeps it so)
		for (JSONObject topic : store.table("topics")) {
			topic.put("reply_num", store.findAll("replies", "topic_id", topic.opt("topic_id")).size());
		}
		return store;
	}

	private static File seedDir() throws Exception {
		String property = System.getProperty("backend.seed");
		if (property != null) {
			return new File(property);
		}
		URL url = Store.class.getResource("/seed/");
		if (url != null && "file".equals(url.getProtocol())) {
			return new File(url.toURI());
		}
		File fromRoot = new File("stubs/backend/seed");
		return fromRoot.isDirectory() ? fromRoot : null;
	}

	private static JSONObject relativeTimes(JSONObject record, long now) throws JSONException {
		List<String> keys = new ArrayList<String>();
		Iterator<String> it = record.keys();
		while (it.hasNext()) {
			keys.add(it.next());
		}
		for (String key : keys) {
			if (key.endsWith("_ago")) {
				record.put(key.substring(0, key.length() - 4), now - record.getLong(key));
				record.remove(key);
			} else if (key.endsWith("_from_now")) {
				record.put(key.substring(0, key.length() - 9), now + record.getLong(key));
				record.remove(key);
			}
		}
		return record;
	}

	/** The table's records, in order; an unknown table is made empty. */
	public List<JSONObject> table(String name) {
		List<JSONObject> table = tables.get(name);
		if (table == null) {
			table = new ArrayList<JSONObject>();
			tables.put(name, table);
		}
		return table;
	}

	/** The first record whose key holds value (numbers and strings compare by their text). */
	public JSONObject find(String table, String key, Object value) {
		for (JSONObject record : table(table)) {
			if (matches(record, key, value)) {
				return record;
			}
		}
		return null;
	}

	public List<JSONObject> findAll(String table, String key, Object value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject record : table(table)) {
			if (matches(record, key, value)) {
				found.add(record);
			}
		}
		return found;
	}

	private static boolean matches(JSONObject record, String key, Object value) {
		Object held = record.opt(key);
		return held != null && value != null && String.valueOf(held).equals(String.valueOf(value));
	}

	/** One more than the largest value of key in the table (1 for an empty table). */
	public int nextId(String table, String key) {
		int max = 0;
		for (JSONObject record : table(table)) {
			max = Math.max(max, record.optInt(key));
		}
		return max + 1;
	}

	public JSONObject insert(String table, JSONObject record) {
		table(table).add(record);
		return record;
	}

	public JSONObject user(int uid) {
		return uid <= 0 ? null : find("users", "uid", uid);
	}

	/** The user the request belongs to (see the class comment), or null. */
	public JSONObject currentUser(Request request) {
		for (String value : request.cookies().values()) {
			JSONObject session = find("sessions", "token", value);
			if (session != null) {
				return user(session.optInt("uid"));
			}
		}
		return user(request.intParam("uid", 0));
	}

	/** Opens a session for the user and returns its token. */
	public String openSession(int uid) throws JSONException {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b & 0xff));
		}
		JSONObject session = new JSONObject();
		session.put("token", token.toString());
		session.put("uid", uid);
		session.put("ctime", now());
		insert("sessions", session);
		return token.toString();
	}
}
