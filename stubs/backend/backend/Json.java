// The backend stand-in of this project: helpers for the server's usual answer {ret, msg, result}.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ret codes as the app reads them: 0 success, 2 not logged in (the app calls it offline), 4 no
 * (more) data; an area may use others where its caller tells them apart.
 */
public final class Json {

	static final String TYPE = "application/json; charset=utf-8";

	public static final int OK = 0;
	public static final int OFFLINE = 2;
	public static final int NO_DATA = 4;

	private Json() {
	}

	/** {"ret":0,"msg":"ok","result":result}; result may be a JSONObject, JSONArray or value. */
	public static String ok(Object result) {
		return reply(OK, "ok", result);
	}

	public static String ret(int ret, String msg) {
		return reply(ret, msg, null);
	}

	public static String reply(int ret, String msg, Object result) {
		try {
			JSONObject json = new JSONObject();
			json.put("ret", ret);
			json.put("msg", msg);
			if (result != null) {
				json.put("result", result);
			}
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new object with the named keys of record that it holds. */
	public static JSONObject pick(JSONObject record, String... keys) throws JSONException {
		JSONObject copy = new JSONObject();
		for (String key : keys) {
			if (record.has(key)) {
				copy.put(key, record.get(key));
			}
		}
		return copy;
	}

	/** The app decodes post bodies with Base64.decode(DEFAULT); the server sends them encoded. */
	public static String base64(String text) {
		return Base64.getEncoder().encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
	}

	/** The ids of an array joined with sep: [1,2] and "|" give "1|2". */
	public static String join(JSONArray array, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; array != null && i < array.length(); i++) {
			if (sb.length() > 0) {
				sb.append(sep);
			}
			sb.append(array.opt(i));
		}
		return sb.toString();
	}
}
