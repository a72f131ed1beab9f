/*
 * Holds one community circle for the main page and maps it to tb_main_community_model through
 * afinal annotations. parseArray builds a list of these from a JSON array, one object per element
 * in the same order, and toString prints every field.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "tb_main_community_model")
public class MainCommunityModel {
    /**
     * parseArray never sets this, so parsed objects keep 0.
     */
    @Id
    private int id;
    /**
     * 圈子ID
     */
    @Property
    private int discuzId;
    /**
     * 圈子名字
     */
    @Property
    private String discuzName;
    /**
     * 圈子头像
     */
    @Property
    private String discuzIcon;
    /**
     * 贴子总数
     */
    @Property
    private int tieCounts;
    /**
     * 其它类型圈子ID
     */
    @Property
    private int dzMapCates;
    /**
     * 最新贴子内容
     */
    @Property
    private String lastTopicContent;
    /**
     * 是否热点
     */
    @Property
    private int isHot;
    /**
     * 热点排位
     */
    @Property
    private int hotRank;
    /**
     * 热点圈子宣传语
     */
    @Property
    private String boardMood;
    /**
     * 圈子状态
     */
    @Property
    private int discuzStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDiscuzId() {
        return discuzId;
    }

    public void setDiscuzId(int discuzId) {
        this.discuzId = discuzId;
    }

    public String getDiscuzName() {
        return discuzName;
    }

    public void setDiscuzName(String discuzName) {
        this.discuzName = discuzName;
    }

    public String getDiscuzIcon() {
        return discuzIcon;
    }

    public void setDiscuzIcon(String discuzIcon) {
        this.discuzIcon = discuzIcon;
    }

    public int getTieCounts() {
        return tieCounts;
    }

    public void setTieCounts(int tieCounts) {
        this.tieCounts = tieCounts;
    }

    public int getDzMapCates() {
        return dzMapCates;
    }

    public void setDzMapCates(int dzMapCates) {
        this.dzMapCates = dzMapCates;
    }

    public String getLastTopicContent() {
        return lastTopicContent;
    }

    public void setLastTopicContent(String lastTopicContent) {
        this.lastTopicContent = lastTopicContent;
    }

    public int getIsHot() {
        return isHot;
    }

    public void setIsHot(int isHot) {
        this.isHot = isHot;
    }

    public int getHotRank() {
        return hotRank;
    }

    public void setHotRank(int hotRank) {
        this.hotRank = hotRank;
    }

    public String getBoardMood() {
        return boardMood;
    }

    public void setBoardMood(String boardMood) {
        this.boardMood = boardMood;
    }

    public int getDiscuzStatus() {
        return discuzStatus;
    }

    public void setDiscuzStatus(int discuzStatus) {
        this.discuzStatus = discuzStatus;
    }

    @Override
    public String toString() {
        return "MainCommunityModel [id=" + id + ", discuzId=" + discuzId
                + ", discuzName=" + discuzName + ", discuzIcon=" + discuzIcon
                + ", tieCounts=" + tieCounts + ", dzMapCates=" + dzMapCates
                + ", lastTopicContent=" + lastTopicContent + ", isHot=" + isHot
                + ", hotRank=" + hotRank + ", boardMood=" + boardMood
                + ", discuzStatus=" + discuzStatus + "]";
    }

    /**
     * Reads all ten keys of each element with strict getters. A missing or wrongly typed key
     * throws JSONException out of the method, so the whole list is lost, not just that element. An
     * empty array gives an empty list, and a null array throws NullPointerException.
     */
    public static List<MainCommunityModel> parseArray(JSONArray dataArray)
            throws JSONException {
        List<MainCommunityModel> mlist = new ArrayList<MainCommunityModel>();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject object = dataArray.getJSONObject(i);
            MainCommunityModel communityModel = new MainCommunityModel();
            communityModel.setDiscuzId(object.getInt("discuz_id"));
            communityModel.setDiscuzName(object.getString("discuz_name"));
            communityModel.setDiscuzIcon(object.getString("discuz_icon"));
            communityModel.setTieCounts(object.getInt("tie_counts"));
            communityModel.setDzMapCates(object.getInt("dz_map_cates"));
            communityModel.setLastTopicContent(object
                    .getString("last_topic_content"));
            communityModel.setIsHot(object.getInt("is_hot"));
            communityModel.setHotRank(object.getInt("hot_rank"));
            communityModel.setBoardMood(object.getString("board_mood"));
            communityModel.setDiscuzStatus(object.getInt("discuz_status"));
            // The result follows the array's order, with no duplicate check.
            mlist.add(communityModel);
        }
        return mlist;
    }
}
