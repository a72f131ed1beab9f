/*
 * Describes one board topic for three uses: display, a row in tb_discuz_invitation, and a
 * Parcelable copy passed between Android components. parse turns a JSON array into models,
 * rendering title, latest reply and content as SpannableString through FaceTextUtils. Those spans
 * are transient, and encode copies them into the Str fields, which are what both sqlite and the
 * parcel carry. So call encode before storing or parceling, or the text is lost. A model read back
 * from sqlite or a Parcel has only the Str text, and its spans stay null.
 */
package com.zl.bulogame.po;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;

import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceTextUtils;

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
 * 贴吧话题model
 */
@Table(name = "tb_discuz_invitation")
public class GameDiscuzInvitationModel implements Parcelable {

	/** 主键 */
	@Id
	private int id;
	
	/** 用户id */
	@Property
	private int userId;
	/** 用户名 */
	@Property
	private String nickname;
	/** 头像 */
	@Property
	private String portrait;
	
	/** 主题标题 */
	@Transient
	private SpannableString invitationTitle;
	/**
	 * Stored text form of invitationTitle, filled by encode and carried through the parcel.
	 */
	@Property
	private String invitationTitleStr;
	/** 最近回复 */
	@Transient
	private SpannableString latestReplyContent;
	/**
	 * Stored text form of latestReplyContent, filled by encode.
	 */
	@Property
	private String latestReplyContentStr;
	/** 主题内容 */
	@Transient
	private SpannableString invitationContent;
	/**
	 * Stored text form of invitationContent, filled by encode.
	 */
	@Property
	private String invitationContentStr;
	/** 主题id */
	@Property
	private int invitationId;
	
	/** 排序类型*/
	@Property
	private int sortId;
	/** 最近回复时间 */
	@Property
	private long latestReplyTime;
	/** 回复数 */
	@Property
	private int replyCount;
	/** 点赞数 */
	@Property
	private int likeCount;
	/** 查看数 */
	@Property
	private int visitCount;
	
	/** 类型 */
	@Property
	private int topicType;
	
	/** 图片列表地址 */
	@Property
	private String picture;
	/** 图片列表有无 */
	@Property
	private int hasPicture;
	@Property
	private int gender;
	@Property
	private int age;
	@Property
	private int hasJinhua;
	@Property
	private int width;
	@Property
	private int height;
	@Property
	private int labelId;
	@Property
	private int hasAudio;
	@Property
	private int discuzId;
	@Property
	private int isTop;
	
	/** 是否有奖励 */
	@Property
	private int hasAward;
	/** 是否有投票 */
	@Property
	private int isVote;
	@Property
	private int iscompile;
	/** 是否为营养师 */
	@Property
	private int isDietician;
	
	
	public  int getId() {
		return id;
	}
	public void setId( int id) {
		this.id = id;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public int getReplyCount() {
		return replyCount;
	}
	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}
	public int getLikeCount() {
		return likeCount;
	}
	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}
	public long getLatestReplyTime() {
		return latestReplyTime;
	}
	public void setLatestReplyTime(long latestReplyTime) {
		this.latestReplyTime = latestReplyTime;
	}
	public SpannableString getLatestReplyContent() {
		return latestReplyContent;
	}
	public void setLatestReplyContent(SpannableString latestReplyContent) {
		this.latestReplyContent = latestReplyContent;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public SpannableString getInvitationTitle() {
		return invitationTitle;
	}
	public void setInvitationTitle(SpannableString invitationTitle) {
		this.invitationTitle = invitationTitle;
	}
	public String getPortrait() {
		return portrait;
	}
	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}
	public int getInvitationId() {
		return invitationId;
	}
	public void setInvitationId(int invitationId) {
		this.invitationId = invitationId;
	}
	public int getSortId() {
		return sortId;
	}
	public void setSortId(int sortId) {
		this.sortId = sortId;
	}
	public SpannableString getInvitationContent() {
		return invitationContent;
	}
	public void setInvitationContent(SpannableString invitationContent) {
		this.invitationContent = invitationContent;
	}
	public int getTopicType() {
		return topicType;
	}
	public void setTopicType(int topicType) {
		this.topicType = topicType;
	}
	public int getGender() {
		return gender;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}
	public int getAge() {
		return age;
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
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public int getHasPicture() {
		return hasPicture;
	}
	public void setHasPicture(int hasPicture) {
		this.hasPicture = hasPicture;
	}
	public int getHasJinhua() {
		return hasJinhua;
	}
	public void setHasJinhua(int hasJinhua) {
		this.hasJinhua = hasJinhua;
	}
	public int getHasAudio() {
		return hasAudio;
	}
	public void setHasAudio(int hasAudio) {
		this.hasAudio = hasAudio;
	}
	public int getDiscuzId() {
		return discuzId;
	}
	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}
	public int getVisitCount() {
		return visitCount;
	}
	public void setVisitCount(int visitCount) {
		this.visitCount = visitCount;
	}
	public int getLabelId() {
		return labelId;
	}
	public void setLabelId(int labelId) {
		this.labelId = labelId;
	}
	public int getIsTop() {
		return isTop;
	}
	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}
	public String getLatestReplyContentStr() {
		return latestReplyContentStr;
	}
	public void setLatestReplyContentStr(String latestReplyContentStr) {
		this.latestReplyContentStr = latestReplyContentStr;
	}
	public String getInvitationTitleStr() {
		return invitationTitleStr;
	}
	public void setInvitationTitleStr(String invitationTitleStr) {
		this.invitationTitleStr = invitationTitleStr;
	}
	public String getInvitationContentStr() {
		return invitationContentStr;
	}
	public void setInvitationContentStr(String invitationContentStr) {
		this.invitationContentStr = invitationContentStr;
	}
	public int getHasAward() {
		return hasAward;
	}
	public void setHasAward(int hasAward) {
		this.hasAward = hasAward;
	}
	public int getIsVote() {
		return isVote;
	}
	public void setIsVote(int isVote) {
		this.isVote = isVote;
	}
	public int getIscompile() {
		return iscompile;
	}
	public void setIscompile(int iscompile) {
		this.iscompile = iscompile;
	}
	public int getIsDietician() {
		return isDietician;
	}
	public void setIsDietician(int isDietician) {
		this.isDietician = isDietician;
	}

	/**
	 * Builds one model per entry of trendsArray in array order, skipping entries whose "state" is
	 * -1, so the result can be shorter than the input. picMaxWidth is passed to FaceTextUtils for
	 * each text field. labelId and discuzId are stamped on every model from the arguments. Any
	 * required key that is missing throws JSONException and discards the whole list.
	 */
	public static List parse(JSONArray trendsArray, Context context, int picMaxWidth, int labelId, int discuzId) throws JSONException {
		 List invList = new ArrayList();
		 JSONObject invJsonObj = null;
		 GameDiscuzInvitationModel inv = null;
		 for(int i = 0; i < trendsArray.length(); i++) {
			 invJsonObj = trendsArray.getJSONObject(i);
			 // Entries with state -1 are left out; any other value, including 0, is kept.
			 if(invJsonObj.getInt("state") == -1) 
				 continue;
			 
			 inv = new GameDiscuzInvitationModel();
			 // Title and latest reply go to buildFaceText as they come, unlike content, which is
			 // base64-decoded first.
			 inv.setInvitationTitle(FaceTextUtils.buildFaceText(context, 
					 	invJsonObj.getString("title"), picMaxWidth));
			 inv.setLatestReplyContent(FaceTextUtils.buildFaceText(context, 
					 	invJsonObj.getString("last_reply_content"), picMaxWidth));
			 inv.setLatestReplyTime(invJsonObj.getLong("last_reply_time"));
			 inv.setLikeCount(invJsonObj.getInt("like_num"));
			 inv.setNickname(invJsonObj.getString("nickname"));
			 inv.setPortrait(invJsonObj.getString("face"));
			 inv.setReplyCount(invJsonObj.getInt("reply_num"));
			 inv.setUserId(invJsonObj.getInt("uid"));
			 inv.setInvitationId(invJsonObj.getInt("topic_id"));
			 inv.setSortId(invJsonObj.getInt("sort_id"));
			 inv.setTopicType(invJsonObj.getInt("topic_type"));
			 inv.setGender(invJsonObj.getInt("gender"));
			 inv.setHasJinhua(invJsonObj.getInt("jinhua"));
			 inv.setHasPicture(invJsonObj.getInt("ispic"));
			 inv.setIsTop(invJsonObj.getInt("is_top"));
			 inv.setAge(invJsonObj.getInt("age"));
			 inv.setVisitCount(invJsonObj.getInt("read_num"));
			 inv.setWidth(invJsonObj.getInt("width"));
			 inv.setHeight(invJsonObj.getInt("height"));
			 // Content arrives base64-encoded, so it is decoded by AppUtil.base64Decode before
			 // face text is built.
			 inv.setInvitationContent(FaceTextUtils.buildFaceText(context, 
					 AppUtil.base64Decode(invJsonObj.getString("content")), picMaxWidth));
			 // picture is stored as the raw string from the JSON, with no splitting into separate
			 // addresses here.
			 inv.setPicture(invJsonObj.getString("picture"));
			 inv.setIscompile(invJsonObj.getInt("is_compile"));
			 inv.setIsDietician(invJsonObj.getInt("top_is_yys"));
			 
			 // These two come from the caller, not the JSON, which ties each topic to the label
			 // and board it was requested for.
			 inv.setLabelId(labelId);
			 inv.setDiscuzId(discuzId);
			 
			 invList.add(inv);
		 }
		 
		 return invList;
	}
	
	/** 将SpannableString解析成String，存到sqlite中 */
	public void encode() {
		// Concatenating with "" turns each span into its plain text, which drops its spans; a null
		// span becomes the text "null".
		invitationContentStr = invitationContent + "";
		invitationTitleStr = invitationTitle + "";
		latestReplyContentStr = latestReplyContent + "";
	}

	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes 20 ints, then one long, then six strings, and the Parcel constructor must read them
	 * back in exactly this order and type. Only the Str forms of the texts are written, so encode
	 * must run first. iscompile and isDietician are not part of the parcel and read back as 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(userId);
		dest.writeInt(replyCount);
		dest.writeInt(likeCount);
		dest.writeInt(invitationId);
		dest.writeInt(sortId);
		dest.writeInt(topicType);
		dest.writeInt(gender);
		dest.writeInt(age);
		dest.writeInt(hasPicture);
		dest.writeInt(hasJinhua);
		dest.writeInt(visitCount);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(labelId);
		dest.writeInt(hasAudio);
		dest.writeInt(discuzId);
		dest.writeInt(isTop);
		dest.writeInt(hasAward);
		dest.writeInt(isVote);
		dest.writeLong(latestReplyTime);
		
		dest.writeString(nickname);
		dest.writeString(latestReplyContentStr);
		dest.writeString(invitationTitleStr);
		dest.writeString(invitationContentStr);
		dest.writeString(portrait);
		dest.writeString(picture);
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them; reordering one side without the
	 * other shifts every later value. The SpannableString fields stay null here.
	 */
	public GameDiscuzInvitationModel(Parcel parcel) {
		id = parcel.readInt();
		userId = parcel.readInt();
		replyCount = parcel.readInt();
		likeCount = parcel.readInt();
		invitationId = parcel.readInt();
		sortId = parcel.readInt();
		topicType = parcel.readInt();
		gender = parcel.readInt();
		age = parcel.readInt();
		hasPicture = parcel.readInt();
		hasJinhua = parcel.readInt();
		visitCount = parcel.readInt();
		width = parcel.readInt();
		height = parcel.readInt();
		labelId = parcel.readInt();
		hasAudio = parcel.readInt();
		discuzId = parcel.readInt();
		isTop = parcel.readInt();
		hasAward = parcel.readInt();
		isVote = parcel.readInt();
		latestReplyTime = parcel.readLong();
		
		nickname = parcel.readString();
		latestReplyContentStr = parcel.readString();
		invitationTitleStr = parcel.readString();
		invitationContentStr = parcel.readString();
		portrait = parcel.readString();
		picture = parcel.readString();
	}
	
	/**
	 * No-argument constructor that parse uses to create each model.
	 */
	public GameDiscuzInvitationModel() {
		
	}
	
	/**
	 * Android looks up this static CREATOR field to rebuild models and arrays of them from a
	 * Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public GameDiscuzInvitationModel createFromParcel(Parcel in) {
            return new GameDiscuzInvitationModel(in);
        }

        public GameDiscuzInvitationModel[] newArray(int size) {
            return new GameDiscuzInvitationModel[size];
        }
    };
}
