/*
 * Holds one consignee address, parsed either from an order's embedded address or from an
 * address-book entry. parse reads the eight shared text keys. parse1 calls parse first and only
 * then adds id and selected, so both variants stay in step. parseArray runs parse1 on each element
 * and drops entries that come back null.
 */
package com.zl.bulogame.po;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货人信息。parse 读订单里的收货地址；parse1 读收货地址簿的一项，另带地址id和是否默认。
 * 随 OrderDetailModel 序列化传递。
 */
public class ConsigneeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 for addresses read through parse; only parse1 fills it.
	 */
	private int addressId;

	private String nation;

	private String province;

	private String city;

	private String district;

	private String address;

	private String postCode;

	private String phone;

	private String receiver;

	private int isSelected;// 1: 默认地址

	public int getAddressId() {
		return addressId;
	}

	public String getNation() {
		return nation;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddress() {
		return address;
	}

	public String getPostCode() {
		return postCode;
	}

	public String getPhone() {
		return phone;
	}

	public String getReceiver() {
		return receiver;
	}

	public int getIsSelected() {
		return isSelected;
	}

	/**
	 * 省市区加详细地址，如 "广东省广州市天河区某路1号"。
	 */
	public String getFullAddress() {
		// Plain string concatenation of four fields; nation and postCode are left out.
		return province + city + district + address;
	}

	/**
	 * Returns null for a null or empty object.
	 */
	public static ConsigneeInfo parse(JSONObject object) throws JSONException {
		// An empty object {} counts as no address, so callers of parse and parse1 must handle
		// null.
		if (object == null || object.length() <= 0)
			return null;
		ConsigneeInfo info = new ConsigneeInfo();
		info.nation = object.getString("nation");
		info.province = object.getString("province");
		info.city = object.getString("city");
		info.district = object.getString("district");
		info.address = object.getString("address");
		// The JSON key is the lower-case postcode.
		info.postCode = object.getString("postcode");
		info.phone = object.getString("phone");
		info.receiver = object.getString("receiver");
		return info;
	}

	/**
	 * 地址簿中的一项：parse 的字段加上 id 和 selected。Returns null for a null or empty object.
	 */
	public static ConsigneeInfo parse1(JSONObject object) throws JSONException {
		ConsigneeInfo info = parse(object);
		if (info != null) {
			// Read from the original object, since parse returns a new ConsigneeInfo without these
			// two values.
			info.addressId = object.getInt("id");
			info.isSelected = object.getInt("selected");
		}
		return info;
	}

	public static List<ConsigneeInfo> parseArray(JSONArray array) throws JSONException {
		List<ConsigneeInfo> list = new ArrayList<ConsigneeInfo>();
		// A null array returns an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			ConsigneeInfo info = parse1(array.getJSONObject(i));
			// Null comes back only for empty element objects; an element that is not a JSON object
			// makes getJSONObject throw instead.
			if (info != null) {
				list.add(info);
			}
		}
		return list;
	}
}
