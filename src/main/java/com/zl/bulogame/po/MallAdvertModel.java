/*
 * Models one mall advertisement and turns it into an Android Intent that opens the advertised
 * target. The static parse and parseArray methods read server JSON: common fields go into plain
 * fields, and the type-specific link data goes into the in-memory valueMap, keyed by advertType.
 * Because valueMap is marked transient for the afinal ORM, encode flattens it into valueMapJson,
 * which is the form that is stored and parcelled, and decode rebuilds the map from that string.
 * retriveIntent reads only valueMap, so the map must be filled by parse or decode before that
 * call.
 */
package com.zl.bulogame.po;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.zl.bulogame.ui.BMIActivity2;
import com.zl.bulogame.ui.FragmentMallBrandedProductsActivity;
import com.zl.bulogame.ui.GameDiscuz;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.InvitationDetail;
import com.zl.bulogame.ui.NewsDetail;
import com.zl.bulogame.ui.NewsInvitation;
import com.zl.bulogame.ui.ProductDetail;
import com.zl.bulogame.ui.SpecialColumnDetail;
import com.zl.bulogame.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name="tb_mall_advert_model")
public class MallAdvertModel implements Parcelable {
	@Id
	private int id;//数据库id
	
	@Property
	private String tag;// 标签
	
	@Property
	private String content;// 广告内容
	
	@Property
	private int mainType;// 广告所属主对象
	
	@Property
	private int width;//广告宽度
	
	@Property
	private int height;//广告高度
	
	/**
	 * advertType decides which keys valueMap holds: 0 url; 1 discuz_id, t_id, tietype and optional
	 * extras; 2 brand_id and brand_name; 3 label_id and label_name; 4 product_id and shop_id; 6
	 * the four discuz/board keys. Type 5 has no keys.
	 */
	@Property
	private int advertType;//广告类型0.网页，1.论坛，2.品牌，3.主题，4.商家,5.bmi.6讨论区
	
	@Property
	private int whichInterface;//哪一个页面。
	
	@Property
	private String title;//标题
	
	@Property
	private String picture;//图片地址
	
	/**
	 * The persisted form of valueMap. Only encode refreshes it, so later edits to valueMap are not
	 * reflected here until encode runs again.
	 */
	@Property
	private String valueMapJson;//将数据转化的json串

	/**
	 * A raw untyped map whose values are Integer or String depending on the key. The casts in
	 * encode and retriveIntent assume those types, so a value of any other type throws
	 * ClassCastException.
	 */
	@Transient
	private Map valueMap = new HashMap();

	/** The signed-in user the row was cached for (MallAdvertDao filters on it); set at parse time. */
	private int currentUID;

	public int getCurrentUID() {
		return currentUID;
	}

	public void setCurrentUID(int currentUID) {
		this.currentUID = currentUID;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getMainType() {
		return mainType;
	}

	public void setMainType(int mainType) {
		this.mainType = mainType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getAdvertType() {
		return advertType;
	}

	public void setAdvertType(int advertType) {
		this.advertType = advertType;
	}

	public int getWhichInterface() {
		return whichInterface;
	}

	public void setWhichInterface(int whichInterface) {
		this.whichInterface = whichInterface;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getValueMapJson() {
		return valueMapJson;
	}

	public void setValueMapJson(String valueMapJson) {
		this.valueMapJson = valueMapJson;
	}

	public Map getValueMap() {
		return valueMap;
	}

	/**
	 * Replaces the map reference itself. A null map makes decode, encode and retriveIntent throw
	 * NullPointerException for any type whose case reads keys.
	 */
	public void setValueMap(Map valueMap) {
		this.valueMap = valueMap;
	}
	
	/**
	 * Leaves every field at its default and valueMap empty; both static parse methods start from
	 * this state.
	 */
	public MallAdvertModel(){
		
	}
	
	/**
	 * 将 JSON串解析成map对象
	 * */
	public void decode() throws JSONException{
		// A null or empty string leaves valueMap untouched. decode never clears the map, so
		// existing keys survive and keys with the same name are overwritten.
		if(valueMapJson == null || "".equals(valueMapJson))
			return;
		JSONObject json = new JSONObject(valueMapJson);
		// Every unconditional key must exist for the chosen type, because JSONObject.get throws
		// JSONException when it is missing; a malformed string therefore stops part-way and leaves
		// the map partly filled.
		switch (advertType) {
		case 0:
			valueMap.put("url", json.get("url"));
			break;
		case 1:
			// For tietype 4 the string must also carry content and replyCount. readCounts, face
			// and nickname below are optional and are skipped when absent or JSON null.
			if(json.getInt("tietype") == 4){
				valueMap.put("content", json.get("content"));
				valueMap.put("replyCount", json.get("replyCount"));
			}
			valueMap.put("tietype", json.get("tietype"));
			valueMap.put("discuz_id", json.get("discuz_id"));
			valueMap.put("t_id", json.get("t_id"));
			if(!json.isNull("readCounts"))
				valueMap.put("readCounts", json.get("readCounts"));
			if(!json.isNull("face"))
				valueMap.put("face", json.get("face"));
			if(!json.isNull("nickname"))
				valueMap.put("nickname", json.get("nickname"));
			
			valueMap.get("tietype");
			break;
		case 2:
			valueMap.put("brand_id", json.get("brand_id"));
			valueMap.put("brand_name", json.get("brand_name"));
			break;
		case 3:
			valueMap.put("label_id", json.get("label_id"));
			valueMap.put("label_name", json.get("label_name"));
			break;
		case 4:
			valueMap.put("product_id", json.get("product_id"));
			valueMap.put("shop_id", json.get("shop_id"));
			break;
		case 6:
			valueMap.put("discuz_id", json.get("discuz_id"));
			valueMap.put("discuz_name", json.get("discuz_name"));
			valueMap.put("discuz_icon", json.get("discuz_icon"));
			valueMap.put("board_mood", json.get("board_mood"));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 转化成 JSON串
	 * */
	public void encode() throws JSONException{
		// Builds a fresh object from valueMap for the stored advertType and overwrites
		// valueMapJson with it; type 5 and unknown types produce "{}".
		JSONObject json = new JSONObject();
		switch (advertType) {
		case 0:
			json.put("url", (String)valueMap.get("url"));
			break;
		case 1:
			// Unboxing throws NullPointerException when tietype is missing, so a type-1 map needs
			// tietype before encode. The optional keys are written only when non-null, the same
			// keys decode treats as optional.
			if((Integer) valueMap.get("tietype") == 4){
				json.put("content", (String)valueMap.get("content"));
				json.put("replyCount", (Integer)valueMap.get("replyCount"));
			}
			json.put("discuz_id", (Integer)valueMap.get("discuz_id"));
			json.put("t_id", (Integer)valueMap.get("t_id"));
			json.put("tietype", valueMap.get("tietype"));
			if(valueMap.get("readCounts") != null)
				json.put("readCounts", valueMap.get("readCounts"));
			if(valueMap.get("face") != null)
				json.put("face", valueMap.get("face"));
			if(valueMap.get("nickname") != null)
				json.put("nickname", valueMap.get("nickname"));
			break;
		case 2:
			json.put("brand_id", (Integer)valueMap.get("brand_id"));
			json.put("brand_name", (String)valueMap.get("brand_name"));
			break;
		case 3:
			json.put("label_id", (Integer)valueMap.get("label_id"));
			json.put("label_name", (String)valueMap.get("label_name"));
			break;
		case 4:
			json.put("product_id", (Integer)valueMap.get("product_id"));
			json.put("shop_id", (Integer)valueMap.get("shop_id"));
			break;
		case 6:
			json.put("discuz_id", (Integer)valueMap.get("discuz_id"));
			json.put("discuz_name", (String)valueMap.get("discuz_name"));
			json.put("discuz_icon", (String)valueMap.get("discuz_icon"));
			json.put("board_mood", (String)valueMap.get("board_mood"));
			break;
		default:
			break;
		}
		// Round trip example: type 2 with brand_id 7 and brand_name "A" becomes a JSON object with
		// exactly those two keys, and decode on a model of the same advertType puts back brand_id
		// 7 and brand_name "A".
		valueMapJson = json.toString();
	}
	
	/**
	 * 
	 * @param whichInterface 哪一个页面
	 * 
	 * @return intent
	 * */
	public Intent retriveIntent(Context context, int whichInterface){
		// The switch uses the whichInterface argument, not the stored advertType, and each case
		// reads the valueMap keys that parse and decode store for the same number, so those keys
		// must be present for the value passed. An unmatched value returns an Intent with no
		// target class set.
		Intent intent = new Intent();
		switch (whichInterface) {
		case 0:
			intent.setClass(context, NewsDetail.class);
			intent.putExtra("url", (String)valueMap.get("url"));
			break;
		case 3:
			intent.setClass(context, SpecialColumnDetail.class);
			intent.putExtra("tid", (Integer)valueMap.get("label_id"));
			intent.putExtra("name", (String)valueMap.get("label_name"));
			break;
		case 2:
			intent.setClass(context, FragmentMallBrandedProductsActivity.class);
			intent.putExtra("brandId", (Integer)valueMap.get("brand_id"));
			intent.putExtra("name", (String)valueMap.get("brand_name"));
			break;
		case 6:
			intent.setClass(context, GameDiscuz.class);
			intent.putExtra("discuzId",(Integer)valueMap.get("discuz_id"));
			intent.putExtra("name", (String)valueMap.get("discuz_name"));
			intent.putExtra("sign", (String)valueMap.get("board_mood"));
			// A fixed 0; no count is read from valueMap for this case.
			intent.putExtra("invitationCount", 0);
			intent.putExtra("icon", (String)valueMap.get("discuz_icon"));
			break;
		case 1:
			// Unboxing throws NullPointerException when tietype is absent from valueMap.
			int tietype = (Integer) valueMap.get("tietype");
			if(4 == tietype ){// 长文章比较特殊
				intent.setClass(context, NewsInvitation.class);
				// content is split on a literal pipe and the second piece becomes the url extra:
				// "a|b" gives "b". Content with no pipe makes urls[1] throw
				// ArrayIndexOutOfBoundsException.
				String[] urls = ((String)valueMap.get("content")).split("\\|");
				intent.putExtra("url", urls[1]);
				intent.putExtra("reply", (Integer)valueMap.get("replyCount"));
				intent.putExtra("discuzId", (Integer)valueMap.get("discuz_id"));
				intent.putExtra("topicId", (Integer)valueMap.get("t_id"));
			}else{// 此后是其它论坛.
				intent.setClass(context, InvitationDetail.class);
				intent.putExtra("discuz_id", (Integer)valueMap.get("discuz_id"));
				intent.putExtra("tie_id", (Integer)valueMap.get("t_id"));
			}
			break;
		case 4:
			intent.setClass(context, ProductDetail.class);
			intent.putExtra("productId", (Integer)valueMap.get("product_id"));
			intent.putExtra("shopId", (Integer)valueMap.get("shop_id"));
			break;
		case 5:
			// Opens with no extras and reads no valueMap keys, in line with parse and decode,
			// which store none for type 5.
			intent.setClass(context, BMIActivity2.class);
			break;
		default:
			break;
		}
		return intent;
	}
	
	/**
	 * 对一个JSON对象 解析成 MallAdvertModel
	 * */
	public static MallAdvertModel parse(JSONObject json, int whichInterface) throws JSONException{
		// Returns null only for a null json. ad_type, ad_pic_height, ad_pic_width, ad_pic and
		// ad_name are required, since getInt and getString throw JSONException when a key is
		// absent; tag and ad_content are optional here. mainType and currentUID keep their default
		// 0.
		MallAdvertModel model = null;
		if(json == null)
			return null;
		model = new MallAdvertModel();
		model.advertType = json.getInt("ad_type");
		model.height = json.getInt("ad_pic_height");
		model.width = json.getInt("ad_pic_width");
		model.picture = json.getString("ad_pic");
		model.title = json.getString("ad_name");
		model.whichInterface = whichInterface;
		if(json.has("tag")){
			model.tag = json.getString("tag");
		}
		if(json.has("ad_content")){
			model.content = json.getString("ad_content");
		}
		// Type-specific data sits under the linkurl object, which every case with keys requires.
		// The key names match decode and encode, so the map can later be flattened and rebuilt
		// unchanged.
		switch (model.advertType) {
		case 0:
			model.valueMap.put("url", json.getJSONObject("linkurl").getString("url"));
			break;
		case 3:
			model.valueMap.put("label_id", json.getJSONObject("linkurl").getInt("label_id"));
			model.valueMap.put("label_name", json.getJSONObject("linkurl").getString("label_name"));
			break;
		case 2:
			model.valueMap.put("brand_id", json.getJSONObject("linkurl").getInt("brand_id"));
			model.valueMap.put("brand_name", json.getJSONObject("linkurl").getString("brand_name"));
			break;
		case 6:
			model.valueMap.put("discuz_id", json.getJSONObject("linkurl").getInt("discuz_id"));
			model.valueMap.put("discuz_name", json.getJSONObject("linkurl").getString("discuz_name"));
			model.valueMap.put("discuz_icon", json.getJSONObject("linkurl").getString("discuz_icon"));
			model.valueMap.put("board_mood", json.getJSONObject("linkurl").getString("board_mood"));
			break;
		case 1:
			model.valueMap.put("discuz_id", json.getJSONObject("linkurl").getInt("discuz_id"));
			model.valueMap.put("t_id", json.getJSONObject("linkurl").getInt("t_id"));
			model.valueMap.put("tietype", json.getJSONObject("linkurl").getInt("tietype"));
			// Here the post content is passed through AppUtil.base64Decode before it is stored;
			// the three-argument parse stores it as received.
			model.valueMap.put("content", AppUtil.base64Decode(json.getJSONObject("linkurl").getString("content")));
			// reply_num is required by this unconditional getInt. read_counts, face and nickname
			// are added only when present and not null.
			model.valueMap.put("replyCount", json.getJSONObject("linkurl").getInt("reply_num"));
			if(!json.getJSONObject("linkurl").isNull("read_counts")){
				model.valueMap.put("readCounts", json.getJSONObject("linkurl").getInt("read_counts"));
			}
			if(!json.getJSONObject("linkurl").isNull("reply_num")){
				model.valueMap.put("replyCount", json.getJSONObject("linkurl").getInt("reply_num"));
			}
			if(!json.getJSONObject("linkurl").isNull("face")){
				model.valueMap.put("face", json.getJSONObject("linkurl").getString("face"));
			}
			if(!json.getJSONObject("linkurl").isNull("nickname")){
				model.valueMap.put("nickname", json.getJSONObject("linkurl").getString("nickname"));
			}
			break;
		case 4:
			model.valueMap.put("shop_id", json.getJSONObject("linkurl").getInt("shop_id"));
			model.valueMap.put("product_id", json.getJSONObject("linkurl").getInt("product_id"));
			break;
		default:
			break;
		}
		return model;
	}
	
	/**
	 * 对一个JSON对象 解析成 MallAdvertModel
	 * */
	public static MallAdvertModel parse(JSONObject json, int whichInterface, int mainType) throws JSONException{
		// A stricter variant: ad_content and tag are required, and for type 1 so are read_counts,
		// face and nickname, so a missing key throws JSONException. It also records mainType.
		MallAdvertModel model = null;
		if(json == null)
			return null;
		model = new MallAdvertModel();
		model.advertType = json.getInt("ad_type");
		model.height = json.getInt("ad_pic_height");
		model.width = json.getInt("ad_pic_width");
		model.picture = json.getString("ad_pic");
		model.title = json.getString("ad_name");
		model.content = json.getString("ad_content");
		model.tag = json.getString("tag");
		model.whichInterface = whichInterface;
		model.mainType = mainType;
		model.currentUID = Global.get().getUid();
		
		switch (model.advertType) {
		case 0:
			model.valueMap.put("url", json.getJSONObject("linkurl").getString("url"));
			break;
		case 3:
			model.valueMap.put("label_id", json.getJSONObject("linkurl").getInt("label_id"));
			model.valueMap.put("label_name", json.getJSONObject("linkurl").getString("label_name"));
			break;
		case 2:
			model.valueMap.put("brand_id", json.getJSONObject("linkurl").getInt("brand_id"));
			model.valueMap.put("brand_name", json.getJSONObject("linkurl").getString("brand_name"));
			break;
		case 6:
			model.valueMap.put("discuz_id", json.getJSONObject("linkurl").getInt("discuz_id"));
			model.valueMap.put("discuz_name", json.getJSONObject("linkurl").getString("discuz_name"));
			model.valueMap.put("discuz_icon", json.getJSONObject("linkurl").getString("discuz_icon"));
			model.valueMap.put("board_mood", json.getJSONObject("linkurl").getString("board_mood"));
			break;
		case 1:
			model.valueMap.put("discuz_id", json.getJSONObject("linkurl").getInt("discuz_id"));
			model.valueMap.put("t_id", json.getJSONObject("linkurl").getInt("t_id"));
			model.valueMap.put("tietype", json.getJSONObject("linkurl").getInt("tietype"));
			// Stored exactly as received, with no base64 step.
			model.valueMap.put("content", json.getJSONObject("linkurl").getString("content"));
			model.valueMap.put("replyCount", json.getJSONObject("linkurl").getInt("reply_num"));
			model.valueMap.put("readCounts", json.getJSONObject("linkurl").getInt("read_counts"));
			model.valueMap.put("face", json.getJSONObject("linkurl").getString("face"));
			model.valueMap.put("nickname", json.getJSONObject("linkurl").getString("nickname"));
			break;
		case 4:
			model.valueMap.put("shop_id", json.getJSONObject("linkurl").getInt("shop_id"));
			model.valueMap.put("product_id", json.getJSONObject("linkurl").getInt("product_id"));
			break;
		default:
			break;
		}
		
		return model;
	}
	
	/**
	 * 对一个JSONArray解析成ArrayList<MallAdvertModel>
	 * */
	public static List parseArray(JSONArray jsonArray, int whichInterface) throws JSONException{
		// Returns an empty list, never null, for a null or empty array. getJSONObject throws if an
		// element is not an object, which aborts the whole call instead of skipping that entry.
		List list = new ArrayList();
		if(jsonArray==null || jsonArray.length()==0)
			return list;
		for (int i=0;i<jsonArray.length();i++) {
			JSONObject json = jsonArray.getJSONObject(i);
			MallAdvertModel model = MallAdvertModel.parse(json, whichInterface);
			if(model != null)
				list.add(model);
		}
		return list;
	}
	
	/**
	 * 对一个JSONArray解析成ArrayList<MallAdvertModel>
	 * */
	public static ArrayList parseArray(JSONArray jsonArray, int whichInterface, int mainType) throws JSONException{
		// Same loop, but it returns an ArrayList and passes mainType through to the stricter
		// three-argument parse; one bad entry throws and no partial list comes back.
		ArrayList list = new ArrayList();
		if(jsonArray==null || jsonArray.length()==0)
			return list;
		for (int i=0;i<jsonArray.length();i++) {
			JSONObject json = jsonArray.getJSONObject(i);
			MallAdvertModel model = MallAdvertModel.parse(json, whichInterface, mainType);
			if(model != null)
				list.add(model);
		}
		return list;
	}

	
	/**
	 * Reads in exactly the order writeToParcel writes: four ints, then three strings. Changing one
	 * side without the other shifts every later field. id, tag, content, mainType and currentUID
	 * are not carried and arrive as defaults, and valueMap starts empty, so decode must run before
	 * retriveIntent on an unparcelled model.
	 */
	public MallAdvertModel(Parcel source){
		width = source.readInt();
		height = source.readInt();
		advertType = source.readInt();
		whichInterface = source.readInt();
		title = source.readString();
		picture = source.readString();
		valueMapJson = source.readString();
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// valueMapJson is written as it stands, so encode must run first for the current valueMap
		// contents to reach the receiver.
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(advertType);
		dest.writeInt(whichInterface);
		dest.writeString(title);
		dest.writeString(picture);
		dest.writeString(valueMapJson);
	}
	
	/**
	 * The static CREATOR that Parcelable requires; it hands each Parcel to the Parcel constructor
	 * above.
	 */
	public static final Creator CREATOR = new Creator() {
		
		@Override
		public MallAdvertModel[] newArray(int size) {
			return new MallAdvertModel[size];
		}
		
		@Override
		public MallAdvertModel createFromParcel(Parcel source) {
			return new MallAdvertModel(source);
		}
	};
	
}
