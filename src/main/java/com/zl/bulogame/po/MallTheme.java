/*
 * Table row for one mall theme entry, parsed from a server JSON array, with each item tagged by
 * the logged-in uid read once per call from Global. The countdown is stored as a snapshot pair,
 * not an end time. The end moment is nowTime plus surplusSeconds: for example, 1000 and 60 give
 * 1060 in server seconds.
 */
package com.zl.bulogame.po;

import com.zl.bulogame.ui.Global;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商城首页的主题活动，按 currentUID 缓存。productId 大于0时打开该商品，否则打开活动 actId。
 * nowTime 为服务器当时的时间（秒），surplusSeconds 为那时剩余的秒数，两者都为0时不倒计时。
 */
@Table(name = "tb_mall_theme")
public class MallTheme {

	@Id
	private int id;

	@Property
	private int actId;

	@Property
	private int productId;

	@Property
	private String name;

	@Property
	private String intro;

	@Property
	private String pic;

	/**
	 * Both countdown values are long, so second counts beyond int range are kept.
	 */
	@Property
	private long nowTime;

	@Property
	private long surplusSeconds;

	/**
	 * Set only by parseArray; rows built any other way keep 0.
	 */
	@Property
	private int currentUID;

	public int getActId() {
		return actId;
	}

	public int getProductId() {
		return productId;
	}

	public String getName() {
		return name;
	}

	public String getIntro() {
		return intro;
	}

	public String getPic() {
		return pic;
	}

	public long getNowTime() {
		return nowTime;
	}

	public long getSurplusSeconds() {
		return surplusSeconds;
	}

	/**
	 * 解析主题活动，每项归当前登录用户。
	 */
	public static List<MallTheme> parseArray(JSONArray array) throws JSONException {
		List<MallTheme> list = new ArrayList<MallTheme>();
		int uid = Global.get().getUid();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			MallTheme theme = new MallTheme();
			theme.actId = object.getInt("act_id");
			// product_id is required even for entries that open an activity; a missing key still
			// throws and loses the list.
			theme.productId = object.getInt("product_id");
			theme.name = object.getString("name");
			theme.intro = object.getString("intro");
			theme.pic = object.getString("pic");
			theme.nowTime = object.getLong("now_time");
			theme.surplusSeconds = object.getLong("surplus_seconds");
			theme.currentUID = uid;
			list.add(theme);
		}
		return list;
	}
}
