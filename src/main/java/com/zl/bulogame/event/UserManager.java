/*
 * Drives account sign-in against a remote user service: QQ login or binding, anonymous
 * registration, anonymous registration from an existing Userinfo, profile refresh, face upload and
 * daily check-in. Each method that sends a request first checks the network, builds RequestParams
 * from device identifiers and Prefs values, and sends it through an AsyncHttpClient with a handler
 * that reads ret and result. On success the handlers store the Userinfo, cookies, and uid and type
 * in Prefs, and update Global before calling onComplete(0). Registration from a user can chain
 * into uploadFace, and autoLogin chains into fetchProfile. checkLogin does nothing while busy is
 * true.
 */
package com.zl.bulogame.event;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.UnreadSyncTask;
import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.dao.UserinfoDao2;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.SingtonAsyncHttpClient;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.HashUtil;
import com.zl.bulogame.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

	/**
	 * Every request method sets this client's cookie store from Global just before sending, except
	 * anonymousRegister and anonymousRegisterFromUser, which send without touching it.
	 */
	private AsyncHttpClient httpClient;
	/**
	 * FinalDb, the DAOs, UnreadSyncTask and the outer handler classes all receive this context,
	 * and the outer handlers read it through this package-private field.
	 */
	Context context;
	/**
	 * checkLogin reads this flag; in these files only BusyFlagCallback writes it, setting it true
	 * in onStart and false in onComplete.
	 */
	boolean busy = false;

	/**
	 * verify receives the value CookieDao.loadUserType returns when a cookie is stored, or -1 when
	 * none is.
	 */
	public static interface LoginVerifyListener {
		public void verify(int uid);
	}

	/**
	 * The onComplete codes used here are 0 on success, the server's nonzero ret passed through, -1
	 * when parsing or a later step throws, 16 when no network is found before sending, and 48 when
	 * the request itself fails.
	 */
	public static interface LoginCallback {
		void onStart();

		void onComplete(int errorCode);
	}

	/**
	 * Handles the QQ login reply; bindToCurrent decides which ret values count as success.
	 */
	class QqLoginHandler extends JsonHttpResponseHandler {

		private LoginCallback callback;
		private boolean bindToCurrent;
		private String[] names;

		public QqLoginHandler(LoginCallback callback, String[] names,
				boolean bindToCurrent) {
			this.callback = callback;
			this.names = names;
			this.bindToCurrent = bindToCurrent;
		}

		@Override
		public void onStart() {
			callback.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			try {
				int ret = response.getInt("ret");
				Logger.log(UserManager.class.getSimpleName(), "qq login :"
						+ response.toString());
				// Binding accepts only ret 0, while a plain login also accepts 7. For example, ret
				// 7 with bindToCurrent false runs handleLoginResult and reports 0, but with true
				// it reports 7.
				if (bindToCurrent) {
					if (ret == 0) {
						handleLoginResult(headers, response);
					} else {
						callback.onComplete(ret);
					}
				} else {
					if (ret == 0 || ret == 7) {
						handleLoginResult(headers, response);
					} else {
						callback.onComplete(ret);
					}
				}
			} catch (Exception e) {
				// This catches any exception, including one thrown inside handleLoginResult after
				// it has already changed Global or Prefs, and reports -1.
				callback.onComplete(-1);
				e.printStackTrace();
			}

		}

		/**
		 * Residual data is cleared before the new user is parsed and saved, and the Prefs uid and
		 * type are written before the unread sync starts and 0 is reported.
		 */
		private void handleLoginResult(Header[] headers, JSONObject response)
				throws JSONException {
			// This is read before cleanResidualData runs, so registerPush later receives the
			// client id that was stored before the cleanup.
			String clientid = Prefs.getString("gt_cid_name", "");
			Global.get().cleanResidualData();
			Userinfo userinfo = UserinfoDao2.parseUserinfo(response);

			Logger.log(UserManager.class.getSimpleName(), "margs:");
			// Type 0 takes names[0] as the username; type 2 takes it as the QQ name and marks QQ
			// as bound; other types keep the parsed names.
			if (userinfo.getLoginType() == 0) {
				userinfo.setUsername(names[0]);
			} else if (userinfo.getLoginType() == 2) {
				userinfo.setQqName(names[0]);
				userinfo.setBindQQ(true);
			}

			String token = response.getJSONObject("result").getString("token");
			// The response headers are stored as the cookie first, and resetCookie then runs with
			// the token from result on that same Global.
			Global.get().saveCookie(headers, userinfo.getUid(), userinfo.getLoginType());
			Global global = Global.get();
			global.resetCookie(token);

			UserinfoDao2.saveUserinfo(context, userinfo);
			Global.get().getUserinfo(true);
			global.registerPush(clientid);
			global.addSystemHelper();
			Prefs.putInt("user.uid", userinfo.getUid());
			Prefs.putInt("user.type", userinfo.getLoginType());
			new UnreadSyncTask(context).syncUnreadCounts();
			callback.onComplete(0);
		}

		@Override
		public void onFailure(Throwable error, String responseString) {
			callback.onComplete(48);
		}

	}

	/**
	 * Handles the registration reply for anonymousRegisterFromUser; face holds the local image
	 * path taken from the given Userinfo.
	 */
	class AnonymousLoginHandler extends JsonHttpResponseHandler {

		private LoginCallback callback;
		String alias;
		String face;

		public AnonymousLoginHandler(LoginCallback callback, String alias,
				String face) {
			this.callback = callback;
			this.alias = alias;
			this.face = face;
		}

		@Override
		public void onStart() {
			callback.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {

			try {
				int ret = response.getInt("ret");
				if (ret == 0) {
					JSONObject result = response.getJSONObject("result");
					int uid = result.getInt("uid");
					int gender = result.getInt("gender");
					String nickname = result.getString("nickname");
					String face = result.getString("face");
					// The Userinfo is built field by field from result with the login type fixed
					// at 1, then saved through FinalDb and set on Global.
					Userinfo info = new Userinfo();
					info.setUid(uid);
					info.setGender(gender);
					info.setNickname(nickname);
					info.setFace(face);
					info.setLoginType(1);
					info.setLevel(result.getInt("level"));
					info.setUniqueID(result.getString("uniqueID"));
					FinalDb.create(context).save(info);
					Global.get().setUserinfo(info);
					Global.get().registerXGService(uid + "");
					Global.get().saveCookie(headers, uid, 1);
					Prefs.putInt("user.uid", uid);
					Prefs.putInt("user.type", 1);
					Global.get().addSystemHelper();
					// upload the local face file that was handed in, not the server's one
					if (TextUtils.isEmpty(this.face)) {
						callback.onComplete(0);
					} else {
						uploadFace(uid, new File(this.face), callback);
					}
				} else {
					callback.onComplete(ret);
				}
			} catch (Exception e) {
				callback.onComplete(-1);
			}
		}

		@Override
		public void onFailure(Throwable error, String responseString) {
			callback.onComplete(48);
		}

	}

	/**
	 * Handles the anonymousRegister reply: the server-assigned uid, login type and gender drive
	 * the cookie, Prefs, push tags and which Userinfo fields are stored.
	 */
	class AnonymousRegisterHandler extends JsonHttpResponseHandler {

		private LoginCallback callback;
		String alias;

		public AnonymousRegisterHandler(LoginCallback callback, String alias) {
			this.callback = callback;
			this.alias = alias;
		}

		@Override
		public void onStart() {
			callback.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {

			try {
				Logger.log(UserManager.class.getSimpleName(), "onSuccess :"
						+ response.toString());
				int ret = response.getInt("ret");
				if (ret == 0) {
					// Residual data is cleared before any of the new user's cookie, Prefs or
					// Userinfo values are written.
					Global.get().cleanResidualData();
					JSONObject result = response.getJSONObject("result");
					int uid = result.getInt("uid");
					int loginType = result.getInt("loginType");
					int gender = result.getInt("gender");

					Global.get().registerXGService(uid + "");

					Global.get().saveCookie(headers, uid, loginType);
					Prefs.putInt("user.uid", uid);
					Prefs.putInt("user.type", loginType);

					Userinfo info = new Userinfo();
					info.setUid(uid);
					info.setGender(gender);
					info.setFace(result.getString("face"));
					info.setLoginType(loginType);
					info.setLevel(result.getInt("level"));

					Global.get().registerTags(uid, loginType, gender);

					// A Userinfo is saved only for type 1 with a nonempty nickname, or for type 2,
					// which also adds the QQ name, the bound flag and authType; any other type
					// stores none.
					if (loginType == 1
							&& !TextUtils.isEmpty(result.getString("nickname"))) {
						info.setNickname(result.getString("nickname"));
						UserinfoDao2.saveUserinfo(context, info);
					} else if (loginType == 2) {
						info.setNickname(result.getString("nickname"));
						info.setQqName(result.getString("qq_nickname"));
						info.setBindQQ(true);
						info.setAuthType(result.getString("authType"));
						UserinfoDao2.saveUserinfo(context, info);
					}

					// The ids are joined with underscores and the trailing underscore dropped. For
					// example, ["4","7"] builds "4_7_" and stores "4_7"; an empty array writes
					// nothing, so an earlier value stays.
					JSONArray discuzids = result.getJSONArray("discuz");
					StringBuilder sBuilder = new StringBuilder();
					for (int i = 0; i < discuzids.length(); i++) {
						sBuilder.append(discuzids.getString(i) + "_");
					}
					if (sBuilder.length() > 0) {
						Prefs.putString("key.join.discuz",
								(sBuilder.substring(0, sBuilder.length() - 1)));
						Logger.log(UserManager.class.getSimpleName(),
								(sBuilder.substring(0, sBuilder.length() - 1)));
					}

					if (!TextUtils.isEmpty(result.getString("qq_accesstoken"))) {// 如果服务器有，更新qq登录缓存
						final SharedPreferences.Editor editor = PreferenceManager
								.getDefaultSharedPreferences(context).edit();

						editor.putString("tencent_nickname",
								result.getString("qq_nickname"));
						editor.putString("tencent_gender",
								result.getString("gender"));
						editor.putString("tencent_uid",
								result.getString("qq_openid"));
						editor.putString("tencent_accessToken",
								result.getString("qq_accesstoken"));

						// commit writes the tencent_ values synchronously, before the Userinfo
						// reload and the 0 report.
						editor.commit();
					}
					Global.get().getUserinfo(true);
					Global.get().addSystemHelper();
					callback.onComplete(0);
				} else {
					callback.onComplete(ret);
				}
			} catch (Exception e) {
				// A missing key makes getString throw and lands here, reporting -1; the cookie,
				// Prefs and tags already written above stay in place.
				callback.onComplete(-1);
				Logger.log(UserManager.class.getSimpleName(), "Exception :");
			}
		}

		@Override
		public void onFailure(Throwable error, String responseString) {
			callback.onComplete(48);
			Logger.log(UserManager.class.getSimpleName(), "onFailure :"
					+ responseString);
		}
	}

	public UserManager(Context context) {
		this.context = context;
		httpClient = SingtonAsyncHttpClient.getInstance();
	}

	/**
	 * this is a try synchronized call, means if current is loging or register
	 * now, this call will not being executed;
	 */
	public void checkLogin(Dialog dialog, LoginVerifyListener callback) {
		// When busy is true the listener is never called; otherwise a stored cookie gives
		// loadUserType's value and an empty one gives -1.
		if (!busy) {
			String cookie = CookieDao.loadCookieValue(context);
			if (!TextUtils.isEmpty(cookie)) {
				int uid = CookieDao.loadUserType(context);
				if (callback != null) {
					callback.verify(uid);
				}
			} else {
				callback.verify(-1);
			}
		}
	}

	/**
	 * this method just auto-login check, means if cookie is expired, we can not
	 * check, we think the cookie as validity
	 */
	public boolean autoLogin() {
		String cookie = CookieDao.loadCookieValue(context);
		boolean hasCookie = !TextUtils.isEmpty(cookie);
		if (hasCookie) {
			// A true return means only that a cookie exists. fetchProfile runs asynchronously, and
			// when offline it reports 16 at once to BusyFlagCallback, which just clears busy.
			fetchProfile(new BusyFlagCallback(this));
		}
		return hasCookie;
	}

	public void loginWithQQ(String q, String access_token, String openid,
			String nickname, String gender, String head,
			LoginCallback callback, boolean bindToCurrent) {
		// When offline the callback gets 16 without onStart, and nothing is sent.
		if (!AppUtil.isNetworkAvailable(context)) {
			callback.onComplete(16);
		} else {
			Logger.log(UserManager.class.getSimpleName(), "loginAsQQ accessToken:***"
					+ ",uuid:" + openid + ",qqNickname:"
					+ nickname + ",gender:" + gender + ",head:" + head);
			RequestParams params = new RequestParams();

			String imei = AppUtil.getDeviceId2(context);
			String mac = AppUtil.getDeviceToken(context);// 取device token

			// fall back to the imei when there is no device token
			if (TextUtils.isEmpty(mac))
				mac = imei;
			// For example, imei X with no device token hashes XX; anonymousRegister and
			// anonymousRegisterFromUser skip this fallback.
			String alias = HashUtil.hash(imei + mac);
			// The time is sent in seconds, not milliseconds: 1234567890123 ms is sent as
			// 1234567890.
			long devicetime = System.currentTimeMillis() / 1000;
			String appver = AppUtil.getVersionName(context);
			// This is the stored discuz id as text, or "39" when none is set.
			String discuz_id = Prefs.getInt("key_discuz_id", 39) + "";

			params.put("t", q);
			params.put("openid", openid);
			params.put("nickname", nickname);
			params.put("gender", gender);
			params.put("head", head);
			params.put("access_token", access_token);
			params.put("mac", mac);
			params.put("imei", imei);
			params.put("devicetime", String.valueOf(devicetime));
			params.put("alias", alias);
			params.put("appver", appver);
			params.put("discuz_id", discuz_id);
			params.put("bundleID", "jiankang");
			params.put("jutt", "1");
			params.put("marketid", AppUtil.getInstallChannel(context));
			params.put("lat", Prefs.getString("latitude", ""));
			params.put("lng", Prefs.getString("longitude", ""));
			params.put("province",
					Prefs.getString("key_location_province", ""));
			params.put("city", Prefs.getString("key_location_city", ""));
			params.put("address", Prefs.getString("key_location_address", ""));
			// 有关联操作需要加uid
			if (Global.get().getUserinfo() != null && bindToCurrent) {
				params.put("uid", String.valueOf(Global.get().getUserinfo()
						.getUid()));
			}

			Logger.log(UserManager.class.getSimpleName(),
					"loginAsQQ q:qq, ,openid = " + openid + ",nickname+"
							+ nickname + ",gender=" + gender
							+ ",access_token = ***,mac=" + mac
							+ ",imei=" + imei + ",devicetime=" + devicetime
							+ ",alias=" + alias + ",appver=" + appver
							+ ",discuz_id=" + discuz_id
							+ ",bundleID=jiankang,jutt=1,marketid=health_secret_315");

			// names[0] is the nickname given here; handleLoginResult applies it as the username or
			// the QQ name depending on the login type.
			QqLoginHandler handler = new QqLoginHandler(callback, new String[] {
					nickname, alias }, bindToCurrent);

			// The client gets Global's cookie store before the post, so a bind request goes out
			// with whatever cookies Global holds.
			CookieStore cookieStore = Global.get().getCookie();
			httpClient.setCookieStore(cookieStore);
			httpClient.post("http://api.userservice.example/user/member/authlogin", params, handler);
		}

	}

	/**
	 * Registers this device anonymously; the reply goes to AnonymousRegisterHandler, whose onStart
	 * forwards to callback.onStart.
	 */
	public void anonymousRegister(LoginCallback callback) {
		if (!AppUtil.isNetworkAvailable(context)) {
			callback.onComplete(16);
		} else {
			RequestParams params = new RequestParams();

			String mac = AppUtil.getDeviceToken(context);
			String imei = AppUtil.getDeviceId2(context);
			String alias = HashUtil.hash(imei + mac);
			long devicetime = System.currentTimeMillis() / 1000;
			String appver = AppUtil.getVersionName(context);

			String discuz_id = Prefs.getInt("key_discuz_id", 39) + "";

			params.put("mac", mac);
			params.put("imei", imei);
			params.put("UUID", AppUtil.getUuid(context));
			Logger.log(UserManager.class.getSimpleName(),
					"uuid:" + AppUtil.getUuid(context));
			params.put("os", "1");
			params.put("alias", alias);
			params.put("discuz_id", discuz_id);
			params.put("devicetime", String.valueOf(devicetime));
			params.put("appver", appver);
			params.put("bundleID", "jiankang");
			params.put("jutt", "1");
			params.put("marketid", AppUtil.getInstallChannel(context));

			AnonymousRegisterHandler anonymousRegHandler = new AnonymousRegisterHandler(
					callback, alias);
			httpClient.post("http://api.userservice.example/user/member/anonymousreg_v3", params,
					anonymousRegHandler);

		}
	}

	/**
	 * Uses the same endpoint as anonymousRegister but sends uid, nickname and gender from the
	 * given Userinfo, and its handler may chain into uploadFace with that user's face path.
	 */
	public void anonymousRegisterFromUser(Userinfo userinfo,
			LoginCallback callback) {
		if (!AppUtil.isNetworkAvailable(context)) {
			callback.onComplete(16);
		} else {
			RequestParams params = new RequestParams();

			String mac = AppUtil.getDeviceToken(context);
			String imei = AppUtil.getDeviceId2(context);
			String alias = HashUtil.hash(imei + mac);
			long devicetime = System.currentTimeMillis() / 1000;
			String appver = AppUtil.getVersionName(context);
			String discuz_id = Prefs.getInt("key_discuz_id", 39) + "";

			params.put("mac", mac);
			params.put("imei", imei);
			params.put("os", "1");
			params.put("alias", alias);
			params.put("discuz_id", discuz_id);
			params.put("devicetime", String.valueOf(devicetime));
			params.put("appver", appver);
			params.put("bundleID", "jiankang");
			params.put("jutt", "1");

			params.put("uid", String.valueOf(userinfo.getUid()));
			params.put("nickname", userinfo.getNickname());
			params.put("gender", userinfo.getGender() + "");

			params.put("lat", Prefs.getString("latitude", ""));
			params.put("lng", Prefs.getString("longitude", ""));

			httpClient.post("http://api.userservice.example/user/member/anonymousreg_v3", params,
					new AnonymousLoginHandler(callback, alias, userinfo
							.getFace()));
		}
	}

	/**
	 * Loads the signed-in profile; ProfileDetailHandler reports through callback, which never gets
	 * onStart on this path.
	 */
	void fetchProfile(LoginCallback callback) {
		if (!AppUtil.isNetworkAvailable(context)) {
			callback.onComplete(16);
		} else {
			RequestParams params = new RequestParams();
			String discuz_id = Prefs.getInt("key_discuz_id", 39) + "";

			params.put("discuz_id", discuz_id);
			params.put("bundleID", "jiankang");
			params.put("jutt", "1");
			params.put("marketid", AppUtil.getInstallChannel(context));
			params.put("lat", Prefs.getString("latitude", ""));
			params.put("lng", Prefs.getString("longitude", ""));

			params.put("province", Prefs.getString("key_location_province", ""));
			params.put("city", Prefs.getString("key_location_city", ""));
			params.put("address",
					Prefs.getString("key_location_address", ""));

			CookieStore cookie = Global.get().getCookie();
			httpClient.setCookieStore(cookie);
			httpClient.get("http://api.userservice.example/user/profile/detail_v2", params,
					new ProfileDetailHandler(this, callback));

			// The sync starts right after the request is queued, so it does not wait for the
			// profile reply.
			new UnreadSyncTask(context).syncUnreadCounts();
		}
	}

	/**
	 * Only AnonymousLoginHandler calls this, after registration has succeeded, so a 16 here
	 * arrives with the account already created and saved.
	 */
	private void uploadFace(int uid, File file, LoginCallback callback) {
		if (!AppUtil.isNetworkAvailable(context)) {
			callback.onComplete(16);
		} else {
			RequestParams params = new RequestParams();
			try {
				params.put("image", file);
				params.put("face", "1");
			} catch (FileNotFoundException e) {
				Logger.log(e);
			}
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.post("http://api.userservice.example/uploads/face", params,
					new FaceUploadHandler(this, uid, callback));
		}
	}

	/**
	 * When offline nothing is sent and nothing is reported; the request has no params and relies
	 * on Global's cookies, and CheckInHandler shows the result.
	 */
	public void checkIn() {
		if (AppUtil.isNetworkAvailable(context)) {
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get("http://api.userservice.example/user/profile/checkin", null, new CheckInHandler(this));
		}
	}

}
