/*
 * Keeps the main page's header labels in two forms: labelJson, the JSON text stored in
 * tb_main_head, and labels, an in-memory list of maps that afinal leaves out of the table. decode
 * turns labelJson into label maps and encode turns the maps back into labelJson. A change to one
 * form reaches the other only through these calls. Each label map carries the keys category_id,
 * category_name, default_discuz and lists.
 */
package com.zl.bulogame.po;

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

/**
 * 类描述：首页头部的标签内容
 */
@Table(name = "tb_main_head")
public class MainHead {
    @Id
    private int id;
    /**
     * 存的json格式
     */
    @Property
    private String labelJson;
    /**
     * 标签
     */
    @Transient
    private List labels = new ArrayList();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabelJson() {
        return labelJson;
    }

    public void setLabelJson(String labelJson) {
        this.labelJson = labelJson;
    }

    public List getLabels() {
        return labels;
    }

    public void setLabels(List labels) {
        this.labels = labels;
    }

    /**
     * A null or empty labelJson leaves labels untouched. Otherwise entries are added to the
     * current list without clearing it, so decoding twice doubles them. Every element must have
     * all four keys, because get throws JSONException for a missing one, and lists keeps its raw
     * JSON value.
     */
    public void decode() throws JSONException {
        if (labelJson == null || "".equals(labelJson)) {
            return;
        }
        // Covers an earlier setLabels(null).
        if (labels == null) {
            labels = new ArrayList();
        }
        JSONArray array = new JSONArray(labelJson);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Map labelItem = new HashMap();
            labelItem.put("category_id", object.get("category_id"));
            labelItem.put("category_name", object.get("category_name"));
            labelItem.put("default_discuz", object.get("default_discuz"));
            labelItem.put("lists", object.get("lists"));
            labels.add(labelItem);
        }
    }

    /**
     * Every element of labels must be a Map, or the cast throws. A null list stores an empty
     * string, which decode skips, while an empty list stores [].
     */
    public void encode() throws JSONException {
        if (labels != null) {
            JSONArray array = new JSONArray();
            for (Object obj : labels) {
                Map labelItem = (Map) obj;
                JSONObject object = new JSONObject();
                object.put("category_id", labelItem.get("category_id"));
                object.put("category_name", labelItem.get("category_name"));
                object.put("default_discuz", labelItem.get("default_discuz"));
                object.put("lists", labelItem.get("lists"));
                array.put(object);
            }
            labelJson = array.toString();
        } else {
            labelJson = "";
        }
    }
}
