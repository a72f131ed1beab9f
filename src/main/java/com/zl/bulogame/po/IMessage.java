/*
 * Holds one chat message and maps it both to the tb_imessage table through afinal annotations and
 * to an Android Parcel. Fields marked @Property are persisted, while @Transient fields and
 * constants stay out of the table. writeToParcel and the Parcel constructor walk the same twenty
 * fields in the same order, and CREATOR rebuilds messages through that constructor. equals and
 * hashCode use only pmid and lastid, so two messages with those two values match however much else
 * differs.
 */
package com.zl.bulogame.po;

import android.os.Parcel;
import android.os.Parcelable;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

@Table(name = "tb_imessage")
public class IMessage implements Parcelable {
    /**
     * Android looks up this CREATOR field to unparcel the type. Each object it makes goes through
     * the Parcel constructor, so only what writeToParcel wrote comes back.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public IMessage[] newArray(int size) {
            return new IMessage[size];
        }

        public IMessage createFromParcel(Parcel source) {
            return new IMessage(source);
        }
    };
    /**
     * Local row key for the table. It is not in the parcel, equals or hashCode.
     */
    @Id
    private int id;
    /**
     * 最后更新的ID
     */
    @Property
    private int lastid;
    /**
     * 消息ID
     */
    @Property
    private int pmid;
    /**
     * 消息接收人
     */
    @Property
    private int toUid;
    /**
     * 消息发送人
     */
    @Property
    private int fromUid;
    /**
     * 消息内容
     */
    @Property
    private String content;
    /**
     * 消息显示图片
     */
    @Property
    private String picture;

    @Property
    private String picture_thumb;
    /**
     * 图片宽
     */
    @Property
    private int width;
    /**
     * 图片高
     */
    @Property
    private int height;

    /**
     * 语音
     */
    @Property
    private String audio;
    /**
     * 消息发送时间
     */
    @Property
    private long dateline;

    /**
     * 消息显示类型
     */
    @Property
    private int showType;

    /**
     * true：接收消息，false：发送消息
     */
    @Property
    private boolean isComMsg;

    /**
     * 消息类型
     */
    @Property
    private int myType;

    /**
     * discuz
     */
    @Property
    private int discuzId;
    /**
     * topicId
     */
    @Property
    private int topicId;

    @Property
    private int msgId;

    @Property
    private int gender;

    @Property
    private int isConnect;

    @Property
    private int maxMsgId;

    @Property
    private int currentUID;

    /**
     * 贴子链接
     */
    @Property
    private String tieUrl;

    /**
     * The in* fields below live only in memory. afinal leaves them out of the table and
     * writeToParcel leaves them out of the parcel, so after a reload or unparcel they are false, 0
     * and null.
     */
    @Transient
    public boolean inShowTime;

    @Transient
    public int inMsgState;

    /**
     * The STATE_ values are 0, 1 and 2. A fresh inMsgState is 0, which equals STATE_NORMAL.
     */
    @Transient
    public static final int STATE_NORMAL = 0;
    @Transient
    public static final int STATE_UPLOADING = 1;
    @Transient
    public static final int STATE_FAILURE = 2;

    /**
     * The TYPE_ values run from 1 to 4 and none is 0, so an int left at its default of 0 matches
     * none of them.
     */
    @Transient
    public static final int TYPE_AUDIO = 3;

    @Transient
    public static final int TYPE_PHOTO = 2;

    @Transient
    public static final int TYPE_TEXT = 1;

    @Transient
    public static final int TYPE_SHARE = 4;

    @Transient
    public String inUUID;


    /**
     * Persisted, but neither parcelled nor printed by toString.
     */
    public int getCurrentUID() {
        return currentUID;
    }

    public void setCurrentUID(int currentUID) {
        this.currentUID = currentUID;
    }

    /**
     * Persisted, but neither parcelled nor printed by toString.
     */
    public String getTieUrl() {
        return tieUrl;
    }

    public void setTieUrl(String tieUrl) {
        this.tieUrl = tieUrl;
    }

    public int getIsConnect() {
        return isConnect;
    }

    public void setIsConnect(int isConnect) {
        this.isConnect = isConnect;
    }

    public int getMaxMsgId() {
        return maxMsgId;
    }

    public void setMaxMsgId(int maxMsgId) {
        this.maxMsgId = maxMsgId;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getDiscuzId() {
        return discuzId;
    }

    public void setDiscuzId(int discuzId) {
        this.discuzId = discuzId;
    }

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLastid() {
        return lastid;
    }

    public void setLastid(int lastid) {
        this.lastid = lastid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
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

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public boolean isComMsg() {
        return isComMsg;
    }

    public void setComMsg(boolean isComMsg) {
        this.isComMsg = isComMsg;
    }

    public int getPmid() {
        return pmid;
    }

    public void setPmid(int pmid) {
        this.pmid = pmid;
    }

    public int getToUid() {
        return toUid;
    }

    public void setToUid(int toUid) {
        this.toUid = toUid;
    }

    public int getFromUid() {
        return fromUid;
    }

    public void setFromUid(int fromUid) {
        this.fromUid = fromUid;
    }

    public String getPicture_thumb() {
        return picture_thumb;
    }

    public void setPicture_thumb(String picture_thumb) {
        this.picture_thumb = picture_thumb;
    }

    public int getMyType() {
        return myType;
    }

    public void setMyType(int myType) {
        this.myType = myType;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding, removing or reordering a field on
     * one side only shifts every later read. id, currentUID, tieUrl and the in* fields are not
     * read and keep their defaults.
     */
    public IMessage(Parcel in) {
        lastid = in.readInt();
        pmid = in.readInt();
        toUid = in.readInt();
        fromUid = in.readInt();
        content = in.readString();
        picture = in.readString();
        picture_thumb = in.readString();
        width = in.readInt();
        height = in.readInt();
        audio = in.readString();
        dateline = in.readLong();
        showType = in.readInt();
        // Any int other than 1 becomes false; writeToParcel only writes 1 or 0.
        isComMsg = in.readInt() == 1 ? true : false;
        myType = in.readInt();
        discuzId = in.readInt();
        topicId = in.readInt();
        msgId = in.readInt();
        gender = in.readInt();
        isConnect = in.readInt();
        maxMsgId = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 says the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Leaves every field at its default, for callers that fill a message through the setters.
     */
    public IMessage() {

    }

    @Override
    public String toString() {
        // Prints every field except currentUID and tieUrl, including the transient ones.
        return "IMessage [id=" + id + ", lastid=" + lastid + ", pmid=" + pmid
                + ", toUid=" + toUid + ", fromUid=" + fromUid + ", content="
                + content + ", picture=" + picture + ", picture_thumb="
                + picture_thumb + ", width=" + width + ", height=" + height
                + ", audio=" + audio + ", dateline=" + dateline
                + ", showType=" + showType + ", isComMsg=" + isComMsg
                + ", myType=" + myType + ", discuzId=" + discuzId
                + ", topicId=" + topicId + ", msgId=" + msgId + ", gender="
                + gender + ", isConnect=" + isConnect + ", maxMsgId="
                + maxMsgId + ", inShowTime=" + inShowTime + ", inMsgState="
                + inMsgState + ", inUUID=" + inUUID + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format the Parcel constructor reads back.
        dest.writeInt(lastid);
        dest.writeInt(pmid);
        dest.writeInt(toUid);
        dest.writeInt(fromUid);
        dest.writeString(content);
        dest.writeString(picture);
        dest.writeString(picture_thumb);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(audio);
        dest.writeLong(dateline);
        dest.writeInt(showType);
        // The boolean travels as int 1 for true and 0 for false.
        dest.writeInt(isComMsg ? 1 : 0);
        dest.writeInt(myType);
        dest.writeInt(discuzId);
        dest.writeInt(topicId);
        dest.writeInt(msgId);
        dest.writeInt(gender);
        dest.writeInt(isConnect);
        dest.writeInt(maxMsgId);
    }

    @Override
    public boolean equals(Object o) {
        boolean flag = false;
        // Anything that is not an IMessage, null included, gives false.
        if (o instanceof IMessage) {
            IMessage message = (IMessage) o;
            // Only pmid and lastid decide equality. For example, two messages with pmid 12 and
            // lastid 3 are equal even if content or id differ, which also governs List.contains
            // and remove.
            if ((pmid == message.pmid
                    && lastid == message.getLastid())) {
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal messages hash alike: pmid 12 and lastid 3
        // give 31*12+3 = 375. Large pmid values wrap in int arithmetic, which still stays
        // consistent.
        return 31 * pmid + lastid;
    }
}
