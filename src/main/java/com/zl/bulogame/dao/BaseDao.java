/*
 * Converts org.json trees into plain Java collections. toMap and toList call each other, so nested
 * objects become HashMaps and nested arrays become LinkedLists. The class also holds paging and
 * retry fields and a FinalDb for subclasses.
 */
package com.zl.bulogame.dao;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDao {
	public int maxRetries = 3;
	public int startPage = 1;
	public int offset = 0;
	
	protected FinalDb db;
	
	/**
	 * 转换成Map
	 * 
	 * @param jObj
	 * @return
	 */
	public static HashMap toMap(JSONObject jObj) {
		// Returns null for a null input, otherwise a map with one entry per readable key. A key
		// whose read throws is logged and left out.
		HashMap map = null;
		if (jObj != null) {
			map = new HashMap();
			Iterator itr = jObj.keys();
			String key = "";
			while (itr.hasNext()) {
				key = (String) itr.next();
				try {
					Object value = jObj.get(key);
					if (value instanceof JSONObject)
						map.put(key, toMap((JSONObject) value));
					else if (value instanceof JSONArray)
						map.put(key, toList((JSONArray) value));
					else {
						map.put(key, value);
					}
				} catch (JSONException e) {
					Log.e("PersonalData", key + ":获取JSONObject数据失败");
				}
			}
		}
		return map;
	}

	/**
	 * 转换成List
	 * 
	 * @param jArray
	 * @return
	 */
	public static LinkedList toList(JSONArray jArray) {
		LinkedList list = new LinkedList();
		if (jArray != null && jArray.length() != 0) {
			int count = jArray.length();
			for (int i = 0; i < count; i++)
				try {
					Object obj = jArray.get(i);
					// Only JSONObject elements are kept, and addFirst reverses their order: [a, b,
					// c] comes back as [c, b, a]. Strings, numbers and nested arrays are dropped.
					if (obj instanceof JSONObject)
						list.addFirst(toMap((JSONObject) obj));
				} catch (JSONException e) {
					Log.e("PersonalData", "解析JSONArray数据失败");
				}

		}
		return list;
	}
}
