// The backend stand-in of this project: app service area (version check and the package it
// offers, crash, behaviour and activation reports).
package backend;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The version check answers the newest of app_versions (seed); with none held it answers the
 * caller's own version, which is "no newer version". Reports are kept as they were sent.
 */
final class AppService implements Area {

	private final Store store;

	AppService(Store store) {
		this.store = store;
	}

	@Override
	public void register(Router router) {
		router.register("/preload/vcv2", this::versionCheck);
		router.register("update.example", "/preload/vcv2", this::versionCheck);
		router.registerHost("update.example", "application/vnd.android.package-archive", this::apk);
		router.register("/dataupload/android_collapse.php", request -> report(request, "crash_reports"));
		router.register("/dataupload/android_traffic_analysis.php", request -> report(request, "behaviour_reports"));
		router.register("/prism/activateReport", request -> report(request, "activations"));
		router.register("/staticconfig/discuzuserface.html", this::facePackInfo);
		router.registerPage("/staticconfig/discuzuserface.zip", "application/zip", request -> facePack());
	}

	/** result.version: version, wsnew, url. */
	String versionCheck(Request request) throws JSONException {
		String channel = request.param("channel", "");
		JSONObject newest = null;
		for (JSONObject version : store.table("app_versions")) {
			String only = version.optString("channel");
			if ((only.isEmpty() || only.equals(channel))
					&& (newest == null || compare(version.optString("version"), newest.optString("version")) > 0)) {
				newest = version;
			}
		}
		JSONObject version = new JSONObject();
		if (newest == null) {
			version.put("version", request.param("appver", ""));
			version.put("wsnew", "");
			version.put("url", "");
		} else {
			version = Json.pick(newest, "version", "wsnew", "url");
		}
		JSONObject result = new JSONObject();
		result.put("version", version);
		return Json.ok(result);
	}

	/**
	 * The package a version's url names on update.example: a stand-in package (a zip holding the
	 * version and what is new), not an installable one. Other paths fail.
	 */
	byte[] apk(Request request) throws Exception {
		for (JSONObject version : store.table("app_versions")) {
			if (version.optString("url").endsWith("://update.example" + request.path())) {
				java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
				try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
					zip.putNextEntry(new java.util.zip.ZipEntry("version.txt"));
					zip.write((version.optString("version") + "\n" + version.optString("wsnew") + "\n")
							.getBytes(java.nio.charset.StandardCharsets.UTF_8));
					zip.closeEntry();
				}
				return bytes.toByteArray();
			}
		}
		throw new IllegalArgumentException("no package at " + request.path());
	}

	/** Compares dotted versions number by number: "1.10" is newer than "1.9". */
	static int compare(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int m = i < x.length ? number(x[i]) : 0;
			int n = i < y.length ? number(y[i]) : 0;
			if (m != n) {
				return Integer.compare(m, n);
			}
		}
		return 0;
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** result: md5 and url of the board icon pack, which changes with the boards held. */
	String facePackInfo(Request request) throws Exception {
		JSONObject result = new JSONObject();
		StringBuilder md5 = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(facePack())) {
			md5.append(String.format("%02x", b));
		}
		result.put("md5", md5.toString());
		result.put("url", "http://" + request.host() + "/staticconfig/discuzuserface.zip");
		return Json.ok(result);
	}

	/** The icon pack: a zip whose config.json maps each board's id to its icon. */
	byte[] facePack() throws Exception {
		JSONObject config = new JSONObject();
		for (JSONObject board : store.table("boards")) {
			config.put(String.valueOf(board.optInt("discuz_id")), board.optString("discuz_icon"));
		}
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
			java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry("config.json");
			entry.setTime(0);
			zip.putNextEntry(entry);
			zip.write(config.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	private String report(Request request, String table) throws JSONException {
		JSONObject report = new JSONObject();
		for (Map.Entry<String, String> param : request.params().entrySet()) {
			report.put(param.getKey(), param.getValue());
		}
		report.put("time", Store.now());
		store.insert(table, report);
		return Json.ret(Json.OK, "ok");
	}
}
