/*
 * Process-wide singleton that holds the signed-in user's profile, the HTTP cookie store and the
 * application context, and runs session and push-tag housekeeping. init must run first, because
 * every database, preference, cookie and push call reads the context stored here. The user record
 * and cookie are loaded lazily from the local database and cookie storage and cached in fields;
 * logout and cleanResidualData clear them. Push registration builds a tag array from the cached
 * user and sets it on the push SDK. The tags and client id are then uploaded to the server on the
 * thread pool, with the cookie store attached.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.tauth.Tencent;
import com.zl.bulogame.ContextHolder;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.po.CommentBean;
import com.zl.bulogame.po.CookieInfo;
import com.zl.bulogame.po.FollowBean;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AccountUtils;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.HashUtil;
import com.zl.bulogame.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Global {

	//保存用户的一些信息
	Userinfo userinfo;

	/**
	 * Created eagerly when the class loads, so get() never returns null; the fields stay null
	 * until init and the loaders run.
	 */
	private static Global instance = new Global();
	static String TAG = Global.class.getSimpleName();
	public Context context;

	/**
	 * Built lazily by getCookie from the stored token value. It is set back to null when a new
	 * cookie is saved or the session ends, so the next getCookie rebuilds it.
	 */
	public CookieStore cookieStore;

	private Global() {
	};

	public static Global get() {
		return instance;
	}

	/**
	 * Must run before any other member is used, since database, preference, cookie and push
	 * lookups all read the context stored here.
	 */
	public static void init(Context c) {
		Global.get().context = c;
		ContextHolder.init(c);
	}
	
	public void setUserinfo(Userinfo info){
		userinfo = info;
	}
	
	/**
	 * Reloads from the database when nothing is cached or isDao is true; otherwise it returns the
	 * cached object. The uid comes from the stored cookie record, and the user row is fetched by
	 * that uid. Photos and topic comments with the same uid are then attached. If no row matches,
	 * the cache becomes null and null is returned.
	 */
	public Userinfo getUserinfo(boolean isDao) {
		if (userinfo == null || isDao) {
			FinalDb db = FinalDb.create(context);
			userinfo = null;
			int uid = CookieDao.loadCookieUid(context);
			userinfo = db.getUnique(Userinfo.class, "uid=" + uid);
			if (userinfo != null) {
				// 赋值照片列表
				List<Photo> photos = db.findAllByWhere(Photo.class, "uid="
						+ uid);
				// Photos are appended to the list the loaded object already holds, while topics
				// replace the list through the setter.
				userinfo.getPhotos().addAll(photos);
				// 赋值话题列表
				List<CommentBean> topics = db.findAllByWhere(CommentBean.class, "uid="
						+ uid);
				userinfo.setTopicList(topics);
			}
		}
		return userinfo;
	}
	
	public Userinfo getUserinfo() {
		return getUserinfo(false);
	}
	
	/**
	 * Reads only the cached user, so it returns 0 until getUserinfo or setUserinfo has run, and
	 * again after logout.
	 */
	public int getUid() {
		return userinfo == null ? 0 : userinfo.getUid();
	}
	
	/**
	 * A profile counts as complete once a nickname is set; with no cached user the result is
	 * false.
	 */
	public boolean isImproveProfile() {
		return userinfo != null && !TextUtils.isEmpty(userinfo.getNickname());
	}
	
	/**
	 * Writes the given object to the database only. The cached userinfo changes only through
	 * setUserinfo or a reload with getUserinfo(true).
	 */
	public void updateUserInfo(Userinfo info) {
		if (info != null) {
			FinalDb db = FinalDb.create(context);
			db.update(info);
		}
	}
	
	/**
	 * The new value is written to preferences, the cached store is dropped, and getCookie then
	 * rebuilds it from CookieDao.loadCookieValue.
	 */
	public void resetCookie(String newCookieValue) {
		cookieStore = null;
		Prefs.putString("key.cookie.value", newCookieValue);
		getCookie();
	}

	/**
	 * Returns the cached store, or builds a store holding one cookie from the saved token value;
	 * returns null when no value is stored.
	 */
	public CookieStore getCookie() {
		if (cookieStore != null)
			return cookieStore;
		String cookieValue = CookieDao.loadCookieValue(context);
		if (!TextUtils.isEmpty(cookieValue)) {
			BasicCookieStore cookieStore = new BasicCookieStore();
			// The token value goes into a cookie named Set-Cookie, with version 0 and path /, so
			// it accompanies every request path.
			BasicClientCookie clientCookie = new BasicClientCookie("Set-Cookie", cookieValue);
			clientCookie.setVersion(0);
			// The app's hosts all end in .example; httpclient sends a cookie only to hosts its domain matches.
			clientCookie.setDomain(".example");
			clientCookie.setAttribute(ClientCookie.DOMAIN_ATTR, ".example");
			clientCookie.setPath("/");
			cookieStore.addCookie(clientCookie);
			this.cookieStore = cookieStore;
			return cookieStore;
		}
		
		return null;
	}

	/**
	 * Scans the headers for Set-Cookie, splits each value on ';', and stores the value of the
	 * first access_token pair through CookieDao, together with uid and client type. It returns
	 * after the first match. Example: 'access_token=abc; path=/' splits into 'access_token=abc'
	 * and ' path=/', and 'abc' is saved. Clearing cookieStore first makes the next getCookie
	 * rebuild from storage.
	 */
	public void saveCookie(org.apache.http.Header[] headers, int uid, int clientType) {
		cookieStore = null;

		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase("Set-Cookie")) {
				String[] keyVals = TextUtils.split(header.getValue(), ";");

				for (String keyValStr : keyVals) {
					if (keyValStr.trim().startsWith("access_token")) {
						String[] arr = TextUtils.split(keyValStr, "=");
						String cookievalue = arr[1];
						Logger.log(TAG, "global cookievalue received");

						CookieInfo cookieInfo = new CookieInfo(cookievalue, uid, clientType);
						CookieDao.saveCookie(context, cookieInfo);

						return;
					}
				}
			}
		}
	}

	/**
	 * Inserts a welcome message row from the system helper (uid 0, temp 1) into the local
	 * follow-message table. The count check on uid=0 and temp=1 stops repeated calls from adding
	 * duplicates.
	 */
	public void addSystemHelper() {
		FinalDb db = FinalDb.create(context);
		
		FollowBean helper = new FollowBean();
		helper.setMtype(1);
		helper.setUid(0);
		helper.setNickname("健康达人");
		helper.setFace("http://img.example/u/s/s1.jpg");
		helper.setTitle("欢迎加入健康达人");
		String content = "亲爱的朋友，欢迎加入健康达人！我是你的小优，如果你在使用过程中有任何问题和建议，不要忘记私信我喔！";
		helper.setContent(content);
		// Dateline is stored in seconds, so the millisecond clock is divided by 1000.
		helper.setDateline(System.currentTimeMillis()/1000);
		helper.setFloor(1);
		helper.setTemp(1);
		helper.setGender(0);
		String where = "uid=0 and temp=1";
		int count = db.getCount(FollowBean.class, where);
		if (count == 0) {
			db.save(helper);
		}
	}
	
	/**
	 * On the thread pool, this removes the stored cookie, clears the cached user and cookie store,
	 * resets preferences and empties the image caches. It signs out of a valid Tencent session,
	 * then reinitialises the push SDK. The caller returns before these steps finish.
	 */
	public void logout() {
		ThreadPool.getInstance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				CookieDao.clearCookie(context);
				
				userinfo = null;
				cookieStore = null;
				
				Prefs.resetPreferences();
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiscCache();
				
				Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
				if ( mTencent.isSessionValid() )
					mTencent.logout(context);

				initialized = true;
				
				initGT(context);
			}
		});
	}
	
	/**
	 * 回到登录界面 
	 * @param activity
	 */
	public void reLogin(Activity activity) {
		// The anonymous tag is registered before logout is queued, because registerGTTAGS reads
		// userinfo and cookieStore, which the logout task clears.
		Global.get().registerGTTAGS();
		Global.get().logout();
		AccountUtils.clearAccount(context);
		// Sends the exit action to its receivers before the login screen is opened with enterType
		// 1.
		activity.sendBroadcast( new Intent("application_exit") );
		
		Intent intent = new Intent(activity, Login.class);
		intent.putExtra("enterType", 1);
		activity.startActivity(intent);
	}
	
	/**
	 * 清除数据
	 */
	public void cleanResidualData(){
		// Does the same in-memory and cache clearing as logout, but synchronously. It keeps the
		// stored cookie, the Tencent session and the push SDK as they are.
		userinfo = null;
		cookieStore = null;
		
		Prefs.resetPreferences();
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
	}
	
	//gitui begin	
	public void registerXGService( String operatorType ) {
		// Builds an alias from the operator type and device token, falling back to a second device
		// id when the token is empty, then hashes it and passes it to setJpushAlias. Example: type
		// 'qq' and token 't1' give 'qq_t1' before hashing.
		String deviceToken = AppUtil.getDeviceToken(context);
		
		if( TextUtils.isEmpty(deviceToken) )
			deviceToken = AppUtil.getDeviceId2(context);
		
		String alias = operatorType+"_"+deviceToken;
		
		final String hash_UID = HashUtil.hash( alias );
		
		setJpushAlias(hash_UID);
	}
	
	/**
	 * Replaces the device's push tags with the single anonymous tag. It then uploads an empty tag
	 * string for the cached uid, using the current cookie store.
	 */
	public void registerGTTAGS(){
		Tag[] tags = new Tag[1];
		Tag temp = new Tag();
		temp.setName( "ANONY_ACCOUNT" );
		tags[0] = temp;		

		PushManager.getInstance().setTag(context, tags);
		
		//上传服务器
		registerOurServerGTTAGS( "",
				userinfo.getUid(), cookieStore);
	}
	
	/**
	 * 注册标签
	 * 
	 * @param uid
	 * @param loginType
	 * @param gender
	 * @param join
	 */
	private void registerGTTAGS(int uid, int loginType, int gender, String join){

		// Tag array layout: one DISCUZID_ tag for each '_'-separated entry of join, then four
		// fixed tags in the order version name, install channel, uid section and sex. Example:
		// join '12_34', uid 65000, gender 1 and version '2.1.0' give DISCUZID_12, DISCUZID_34,
		// 2_1_0, the channel, SECTION_2, SEX_MALE.
		StringBuilder sb = new StringBuilder();
		String strId = new StringBuilder().append(uid).toString();

		// Starts as an empty array, so an empty join adds no DISCUZID_ tags and the fixed tags
		// begin at index 0.
		String[] joinArr = new ArrayList<String>().toArray(new String[0]);
		
		if(!"".equals(join)){
			joinArr = join.split("_");
		}
		
		Tag[] tags = new Tag[(!"".equals(join) ? joinArr.length : 0)+4];
		
		if(!"".equals(join)){
			for (int i = 0; i < joinArr.length; i++) {
				Tag temp = new Tag();
				temp.setName("DISCUZID_" + joinArr[i]);
				tags[i] = temp;
			}
		}
		
		Tag temp = new Tag();
		String versionName = AppUtil.getVersionName(context);
		// Dots become underscores, e.g. 1.2.3 becomes 1_2_3.
		versionName = versionName.replace(".",  "_");
		temp.setName(versionName);
		tags[0+(!"".equals(join) ? joinArr.length : 0)] = temp;
		
		temp = new Tag();
		temp.setName(AppUtil.getInstallChannel(context));
		tags[1+(!"".equals(join) ? joinArr.length : 0)] = temp;
		
		temp = new Tag();
		// Integer division groups uids into blocks of 30000: uid 65000 falls in SECTION_2, and uid
		// 29999 in SECTION_0.
		int section = uid / 30000;
		temp.setName("SECTION_" + section);
		tags[2+(!"".equals(join) ? joinArr.length : 0)] = temp;
		
		
		temp = new Tag();
		//根据gender
		if ( gender == 1 )
			temp.setName("SEX_MALE");
		else
			temp.setName("SEX_FEMALE");
		tags[3+(!"".equals(join) ? joinArr.length : 0)] = temp;
		
		PushManager.getInstance().setTag(context, tags);
		
		// Joins the tag names with commas and cuts the trailing comma before upload. The array
		// always holds at least four tags, so the result is never empty.
		for (int i = 0; i < tags.length; i++) {
			sb.append(tags[i].getName()).append(",");
		}

		//上传服务器
		registerOurServerGTTAGS( sb.substring(0, sb.length()-1),
				userinfo.getUid(), cookieStore);
	}
	
	/**
	 * Posts the comma-separated tags and the uid on the thread pool with the given cookie store;
	 * the uid also goes in the query string. The server's ret code is only logged: 0 means
	 * success, 1 no client id, 2 no uid, and other values are ignored. A missing ret prints a
	 * stack trace.
	 */
	private void registerOurServerGTTAGS( final String tags,
			final int uid, final CookieStore cookieStore) {
		ThreadPool.getInstance().execute( new Runnable()
		{
			@Override
			public void run()
			{
		String url = new StringBuilder()
				.append("http://api.example/user/member/uploadGetuiTags")
				.append("?uid=%s")
					.toString();

		url = String.format(url,
				new StringBuilder().append(uid).toString());

				AsyncHttpClient client = new AsyncHttpClient();

				RequestParams params = new RequestParams();
				params.put("tags", tags);
				params.put( "uid", new StringBuilder().append(uid).toString() );
				
				client.setCookieStore(cookieStore);

				client.post(url, params, new SyncJsonHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						int ret = -1;
						try {
							ret = response.getInt("ret");

							switch (ret){
							case 0:
								Logger.log(TAG, "upload cid success");
								break;
							case 1:
								Logger.log(TAG, "no clientid");
								break;
							case 2:
								Logger.log(TAG, "no uid");
								break;
							}
						} catch (JSONException e) {

							e.printStackTrace();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Sends the push client id and uid by GET on the thread pool. The uid and cookie are read from
	 * the singleton when the task runs, not when it is queued. The response is handled as in
	 * registerOurServerGTTAGS.
	 */
	private void registerCID(final String cid ){
		ThreadPool.getInstance().execute(new Runnable()
		{
			@Override
			public void run()
			{
		String url = new StringBuilder()
				.append("http://api.example/user/member/uploadgetuicid")
				.append("?clientid=%s&uid=%s")
					.toString();

				url = String.format( url, cid, new StringBuilder().append(
						Global.get().getUid()).toString() );

				AsyncHttpClient client = new AsyncHttpClient();

				client.setCookieStore( Global.get().getCookie() );

				client.get(url, new SyncJsonHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						int ret = -1;
						try {
							ret = response.getInt("ret");

							switch (ret){
							case 0:
								Logger.log(TAG, "upload cid success");
								break;
							case 1:
								Logger.log(TAG, "no clientid");
								break;
							case 2:
								Logger.log(TAG, "no uid");
								break;
							}
						} catch (JSONException e) {

							e.printStackTrace();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Uses the client id saved in preferences; a missing or empty id registers nothing.
	 */
	public void registerPush() {
		String gt_cid = Prefs.getString("gt_cid_name", "");
		registerPush(gt_cid);
	}
	
	/**
	 * 注册推送服务
	 * 
	 */
	public void registerPush(String gt_cid) {
		// With a client id present, tags are set from the cached user and the forum ids in
		// preferences. The tag upload is queued before the client id upload.
		if( !TextUtils.isEmpty(gt_cid) ){
			
			registerGTTAGS( userinfo.getUid(), userinfo.getLoginType(), userinfo.getGender(),
					Prefs.getString("key.join.discuz", ""));
			this.registerCID(gt_cid);
		}
	}
	
	public void registerTags(int uid, int gender, int type) {
	}
	//gitui end
	
	//jpush begin
	public void regChatroomJpush(String sessionId){
		Userinfo user = Global.get().getUserinfo();
		
		if( user!=null ){
			LinkedHashSet<String> certain_tags = new LinkedHashSet<String>();
			certain_tags.add( HashUtil.hash( user.getUid()+"_"+
					  AppUtil.getDeviceToken(context) ) );
			certain_tags.add("chatroom_" + sessionId);
			
			String hash_UID = HashUtil.hash( user.getUid()+"_"+
					AppUtil.getDeviceToken(context) );
		}
	}
	
	public void unregChatroomJpush() {
		Userinfo user = Global.get().getUserinfo();
		
		if( user!=null ){
			LinkedHashSet<String> certain_tags = new LinkedHashSet<String>();
			certain_tags.add( HashUtil.hash( user.getUid()+"_"+
					  AppUtil.getDeviceToken(context) ) );
			String hash_UID = HashUtil.hash( user.getUid()+"_"+
					AppUtil.getDeviceToken(context) );
		}
	}

	
	static boolean initialized = true;
	/**
	 * Initialises the push SDK with the given context; logout calls it again after clearing the
	 * session.
	 */
	public void initGT(Context context) {
		com.igexin.sdk.PushManager.getInstance().initialize(context);
	}
	
	
	public void setJpushAlias(final String alias) {
	}
}
