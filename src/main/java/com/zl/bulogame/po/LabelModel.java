/*
 * Stores one category label as a row in tb_catetory_label through afinal annotations, with plain
 * getters and setters for its category fields.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 类描述：标签实体信息
 */

@Table(name = "tb_catetory_label")
public class LabelModel {
    /**
     * Row key. It has no getter or setter here, so callers cannot read or set it directly.
     */
    @Id
    private int id;
    @Property
    private int categoryId;
    @Property
    private String categoryName;
    @Property
    private int categoryToken;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryToken() {
        return categoryToken;
    }

    public void setCategoryToken(int categoryToken) {
        this.categoryToken = categoryToken;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

}
