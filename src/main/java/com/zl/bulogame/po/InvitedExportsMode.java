/*
 * Holds one entry of a list of topics, experts or dietitians and maps it to the
 * tb_invitedExports_Mode table through afinal annotations. parseArray holds the only logic. It
 * turns a server JSON array into these objects, chooses which fields to read by link_type and
 * decodes post content with AppUtil.base64Decode. It also drops any entry whose uid already
 * appears in a given list of DietitianDiscuzModel. Latest-topic data arrives as a nested object:
 * it is kept as raw JSON text in the persisted lastTopic field, while the values read out of it go
 * into @Transient fields that the table does not store.
 */
package com.zl.bulogame.po;

import com.zl.bulogame.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：话题 / 专家 / 营养师 的实体bean
 */
@Table(name = "tb_invitedExports_Mode")
public class InvitedExportsMode {
    /**
     * parseArray never sets this, so freshly parsed objects keep 0.
     */
    @Id
    private int id;
    @Property
    private int uid;
    @Property
    private int discuzId;
    @Property
    private int tieId;
    @Property
    private int rank;
    /**
     * Filled from last_topic.tietype, unlike type, which comes from the top-level tietype. It is
     * not stored in the table.
     */
    @Transient
    private int tieType;
    @Property
    private String description;
    @Property
    private int replyCount;
    /**
     * Filled from last_topic.topic_id and not stored.
     */
    @Transient
    private int topicId;
    @Property
    private String title; // tie_title
    @Property
    private String subject; // subject
    @Property
    private int state; // state
    @Property
    private long ctime; // ctime
    @Property
    private String face; // 用户头像
    @Property
    private String nickName; // 用户昵称
    @Property
    private int nutritionist;
    @Property
    private int type; // tietype
    /**
     * Holds the base64-decoded tie_content, not the raw server value.
     */
    @Property
    private String url; // tie_content
    /**
     * In parseArray, 0 selects the discuz_name branch and any other value selects the post branch.
     */
    @Property
    private int linktype; // link_type
    @Property
    private int gender; // gender
    @Property
    private String discuzName; // discuz_name 圈子名字

    // 话题私有数据
    @Transient
    private int tieCount;
    /**
     * Raw text of the last_topic object, "{}" when the server sends an empty one. Of that nested
     * data, only this string is kept in the table.
     */
    @Property
    private String lastTopic;
    @Transient
    private String lastTitle;
    @Transient
    private String lastContent;

    public int getTieType() {
        return tieType;
    }

    public void setTieType(int tieType) {
        this.tieType = tieType;
    }

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public String getLastTitle() {
        return lastTitle;
    }

    public void setLastTitle(String lastTitle) {
        this.lastTitle = lastTitle;
    }

    public String getLastContent() {
        return lastContent;
    }

    public void setLastContent(String lastContent) {
        this.lastContent = lastContent;
    }

    public int getTieCount() {
        return tieCount;
    }

    public void setTieCount(int tieCount) {
        this.tieCount = tieCount;
    }

    public String getLastTopic() {
        return lastTopic;
    }

    public void setLastTopic(String lastTopic) {
        this.lastTopic = lastTopic;
    }

    public int getLinktype() {
        return linktype;
    }

    public void setLinktype(int linktype) {
        this.linktype = linktype;
    }

    public String getDiscuzName() {
        return discuzName;
    }

    public void setDiscuzName(String discuzName) {
        this.discuzName = discuzName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getDiscuzId() {
        return discuzId;
    }

    public void setDiscuzId(int discuzId) {
        this.discuzId = discuzId;
    }

    public int getTieId() {
        return tieId;
    }

    public void setTieId(int tieId) {
        this.tieId = tieId;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getNutritionist() {
        return nutritionist;
    }

    public void setNutritionist(int nutritionist) {
        this.nutritionist = nutritionist;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Builds and returns a new list and changes neither data nor mlist. mlist must be non-null and
     * hold only DietitianDiscuzModel entries; otherwise the size call or the cast throws an
     * exception that the JSONException catch does not handle. A JSONException on one element, such
     * as a missing key, drops only that element and the loop goes on.
     */
    public static List parseArray(JSONArray data,
                                  List mlist) {
        List datalist = new ArrayList();
        for (int i = 0; i < data.length(); i++) {
            // Stays true unless some mlist entry has the same uid.
            boolean flag = true;
            try {
                JSONObject object = data.getJSONObject(i);
                InvitedExportsMode exportsMode = new InvitedExportsMode();
                exportsMode.setUid(object.getInt("uid"));
                exportsMode.setDiscuzId(object.getInt("discuz_id"));
                exportsMode.setTieId(object.getInt("tie_id"));
                exportsMode.setRank(object.getInt("rank"));
                exportsMode.setDescription(object.getString("description"));
                exportsMode.setSubject(object.getString("subject"));
                exportsMode.setState(object.getInt("state"));
                exportsMode.setCtime(object.getLong("ctime"));
                exportsMode.setFace(object.getString("face"));
                exportsMode.setNickName(object.getString("nickname"));
                exportsMode.setNutritionist(object.getInt("nutritionist"));
                exportsMode.setLinktype(object.getInt("link_type"));
                exportsMode.setGender(object.getInt("gender"));
                // With link_type 0 only discuz_name is read. Otherwise tietype, tie_title,
                // tie_content and re_counts are read and discuz_name is ignored, so the other
                // branch's fields stay null or 0.
                if (exportsMode.getLinktype() == 0) {
                    exportsMode.setDiscuzName(object.getString("discuz_name"));
                } else {
                    exportsMode.setType(object.getInt("tietype"));
                    exportsMode.setTitle(object.getString("tie_title"));
                    // tie_content arrives base64-encoded, and url keeps the decoded text.
                    exportsMode.setUrl(AppUtil.base64Decode(object
                            .getString("tie_content")));
                    exportsMode.setReplyCount(object.getInt("re_counts"));
                }
                // Duplicates are checked by uid only. If mlist holds a model with uid 7, an
                // element with uid 7 is parsed in full but never added. The loop keeps going after
                // a match, which does not change the outcome.
                for (int j = 0; j < mlist.size(); j++) {
                    DietitianDiscuzModel m = (DietitianDiscuzModel) mlist.get(j);
                    if (exportsMode.getUid() == m.getUid()) {
                        flag = false;
                    }
                }
                // 以下为 最后一条消息体，如果有的话
                JSONObject lastTopicObject = object
                        .getJSONObject("last_topic");
                exportsMode.setLastTopic(lastTopicObject.toString());
                // An empty object leaves lastTitle and lastContent null and the three ints 0. A
                // non-empty one must carry all five keys, or the element is dropped.
                if (lastTopicObject.length() > 0) {
                    exportsMode.setLastTitle(lastTopicObject.getString("title"));
                    exportsMode.setTieType(lastTopicObject.getInt("tietype"));
                    exportsMode.setTopicId(lastTopicObject.getInt("topic_id"));
                    exportsMode.setLastContent(lastTopicObject
                            .getString("content"));
                    exportsMode.setTieCount(lastTopicObject
                            .getInt("reply_counts"));
                }
                // Added only when it is not a duplicate and every read above succeeded.
                if (flag) {
                    datalist.add(exportsMode);
                }
            } catch (JSONException e) {
                // Prints the error and moves on to the next index.
                e.printStackTrace();
            }
        }
        return datalist;
    }
}
