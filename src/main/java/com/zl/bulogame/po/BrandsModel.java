/*
 * Holds one brand entry for the tb_brands_model table and builds lists of them from JSON.
 * parseArray reads each array element and passes it to parseObject. parseObject copies act_id,
 * height, intro, name, pic and width, then stamps the uid from Global. The status field is marked
 * Transient, so afinal does not store it.
 */
package com.zl.bulogame.po;

import com.zl.bulogame.ui.Global;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "tb_brands_model")
public class BrandsModel {

	/**
	 * Local row key; the server's act_id goes to brandId instead.
	 */
	@Id
	private int Id;
	
	@Property
	private int currentUID;
	
	@Property
	private int brandId;
	
	@Property
	private int width;
	
	@Property
	private int height;
	
	@Property
	private String intro;
	
	@Property
	private String name;
	
	@Property
	private String picture;
	
	/**
	 * Not stored and not parsed, so it stays 0 until setStatus is called.
	 */
	@Transient
	private int status;
	
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCurrentUID() {
		return currentUID;
	}

	public void setCurrentUID(int currentUID) {
		this.currentUID = currentUID;
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public int getBrandId() {
		return brandId;
	}

	public void setBrandId(int brandId) {
		this.brandId = brandId;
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

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	private static BrandsModel parseObject(JSONObject json) throws JSONException {
		if(json == null){
			return null;
		}
		BrandsModel brandsModel = new BrandsModel();
		// Every key is required: a missing key or a value that cannot be read as a number throws
		// JSONException, and this ends parsing of the whole array.
		brandsModel.brandId = json.getInt("act_id");
		brandsModel.height = json.getInt("height");
		brandsModel.intro = json.getString("intro");
		brandsModel.name = json.getString("name");
		brandsModel.picture = json.getString("pic");
		brandsModel.width = json.getInt("width");
		brandsModel.currentUID = Global.get().getUid();
		return brandsModel;
	}
	
	public static List parseArray(JSONArray array) throws JSONException{
		List list = new ArrayList();
		// A null or empty array yields an empty list instead of an exception.
		if(array != null && array.length() > 0){
			for(int i =0 ;i < array.length();i++){
				JSONObject object = array.getJSONObject(i);
				BrandsModel  m = parseObject(object);
				if(m != null){
					list.add(m);
				}
			}
		}
		return list;
	}
}
