/*
 * Describes one post as shown in lists, cached in tb_secret_invitation and passed between
 * components as a Parcelable. Counters, flags and ids are plain ints and times are longs. The
 * three rich texts exist twice: as transient SpannableString fields for display and as *Str String
 * fields that afinal stores and the parcel carries. encode must run before saving or parcelling,
 * because it is the only step here that copies the display texts into the stored strings. Nothing
 * in this class rebuilds the SpannableStrings from those strings.
 */
package com.zl.bulogame.po;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * 校园小秘令数据模型
 * 
 */
@Table(name = "tb_secret_invitation")
public class SecretInvitationModel implements Parcelable {
	/**
	 * This is the local table key, and it is also written to the parcel, so a copy keeps the row
	 * it came from.
	 */
	@Id
	private int id;
	@Property
	private int userId;
	@Property
	private int replyCount;
	@Property
	private int likeCount;
	@Property
	private long latestReplyTime;
	@Property
	private long updateTime;
	@Property
	private String nickname;
	@Transient
	private SpannableString latestReplyContent;
	/**
	 * Handled the same way as latestReplyContent; its stored form is invitationTitleStr.
	 */
	@Transient
	private SpannableString invitationTitle;
	@Property
	private String portrait;
	/**
	 * invitationId is separate from the local key id, and both travel in the parcel.
	 */
	@Property
	private int invitationId;
	@Property
	private int sortId;
	/**
	 * Handled the same way; its stored form is invitationContentStr.
	 */
	@Transient
	private SpannableString invitationContent;
	@Property
	private int topicType;
	@Property
	private int gender;
	@Property
	private int age;
	@Property
	private int hasPicture;
	@Property
	private int width;
	@Property
	private int height;
	@Property
	private String picture;
	@Property
	private int vipType;
	@Property
	private int hasJinhua;
	@Property
	private int labelId;
	@Property
	private int hasAudio;
	@Property
	private int discuzId;
	@Property
	private int isTop;
	@Property
	private String location;
	@Property
	private int hasAward;
	@Property
	private int isVote;
	@Property
	private int readCount;
	@Property
	private int collectCount;
	// encode string
	@Property
	private String latestReplyContentStr;
	/**
	 * encode writes these three strings, and they are the form of the rich texts that survives
	 * storage and parcelling.
	 */
	@Property
	private String invitationTitleStr;
	@Property
	private String invitationContentStr;

	/**
	 * Leaves every field at 0 or null; objects built this way get their values through the
	 * setters.
	 */
	public SecretInvitationModel() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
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

	/**
	 * This is null after unparcelling or loading from the table until a caller sets it again.
	 */
	public SpannableString getLatestReplyContent() {
		return latestReplyContent;
	}

	public void setLatestReplyContent(SpannableString latestReplyContent) {
		this.latestReplyContent = latestReplyContent;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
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

	

	public int getVipType() {
		return vipType;
	}

	public void setVipType(int vipType) {
		this.vipType = vipType;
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

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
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

	public int getReadCount() {
		return readCount;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public int getCollectCount() {
		return collectCount;
	}

	public void setCollectCount(int collectCount) {
		this.collectCount = collectCount;
	}

	/**
	 * Copies the three display texts into the stored *Str strings. Run it after setting them and
	 * before writeToParcel or a FinalDb save, or the stored and parcelled strings will be stale or
	 * null.
	 */
	public void encode() {
		// Concatenating with "" keeps the characters but drops every span, and a null
		// SpannableString yields the text "null" rather than null.
		this.invitationContentStr = this.invitationContent + "";
		this.invitationTitleStr = this.invitationTitle + "";
		this.latestReplyContentStr = this.latestReplyContent + "";
	}

	/**
	 * Returns 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the wire format read by the Parcel constructor. Adding, removing or
	 * reordering a write without the same change there shifts every later value. The
	 * SpannableString fields are not written, only their *Str copies, and the flags argument is
	 * not read.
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
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(labelId);
		dest.writeInt(hasAudio);
		dest.writeInt(discuzId);
		dest.writeInt(isTop);
		dest.writeInt(hasAward);
		dest.writeInt(isVote);
		dest.writeInt(vipType);
		dest.writeInt(readCount);
		dest.writeInt(collectCount);
		dest.writeLong(latestReplyTime);
		dest.writeLong(updateTime);
		// The strings go last; writeString accepts null, and the reader gets null back.
		dest.writeString(nickname);
		dest.writeString(latestReplyContentStr);
		dest.writeString(invitationTitleStr);
		dest.writeString(invitationContentStr);
		dest.writeString(portrait);
		dest.writeString(picture);
		dest.writeString(location);
	}

	/**
	 * Android looks up this static field by name when unparcelling. createFromParcel hands off to
	 * the Parcel constructor, and newArray supplies typed arrays for parcelled arrays.
	 */
	public static final Parcelable.Creator CREATOR = new Creator() {

		@Override
		public SecretInvitationModel createFromParcel(Parcel source) {

			// This reads the fields back in exactly the order writeToParcel wrote them.
			return new SecretInvitationModel(source);

		}

		@Override
		public SecretInvitationModel[] newArray(int size) {
			// Returns an array of nulls, sized for the caller to fill.
			return new SecretInvitationModel[size];
		}

	};

	/**
	 * Mirrors writeToParcel exactly: 22 ints, two longs, then seven strings. After unparcelling, the
	 * SpannableString getters return null until something rebuilds them from the *Str fields.
	 */
	public SecretInvitationModel(Parcel source) {
		id = source.readInt();
		userId = source.readInt();
		replyCount = source.readInt();
		likeCount = source.readInt();
		invitationId = source.readInt();
		sortId = source.readInt();
		topicType = source.readInt();
		gender = source.readInt();
		age = source.readInt();
		hasPicture = source.readInt();
		hasJinhua = source.readInt();
		width = source.readInt();
		height = source.readInt();
		labelId = source.readInt();
		hasAudio = source.readInt();
		discuzId = source.readInt();
		isTop = source.readInt();
		hasAward = source.readInt();
		isVote = source.readInt();
		vipType = source.readInt();
		readCount = source.readInt();
		collectCount = source.readInt();
		latestReplyTime = source.readLong();
		updateTime = source.readLong();
		nickname = source.readString();
		latestReplyContentStr = source.readString();
		invitationTitleStr = source.readString();
		invitationContentStr = source.readString();
		portrait = source.readString();
		picture = source.readString();
		location = source.readString();
	};

}
