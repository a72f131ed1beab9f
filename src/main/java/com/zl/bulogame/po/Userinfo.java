/*
 * Holds a user profile that is both stored in tb_userinfo through afinal's annotations and passed
 * between Android components as a Parcelable. writeToParcel and the Userinfo(Parcel) constructor
 * must write and read the same 22 fields in the same order, and UserinfoCreator reaches that
 * constructor through CREATOR. Fields outside that list, such as id, astro, exp, reload and the
 * follow flags, are stored in the database but lost in a parcel round trip. The three in-memory
 * lists games, topicList and photos are transient for the database, and their getters create an
 * empty list on first use.
 */
package com.zl.bulogame.po;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

@Table(name="tb_userinfo")
public class Userinfo implements Parcelable {
	/**
	 * Android looks up this exact static field name when unparcelling, so it must stay named
	 * CREATOR; it delegates to UserinfoCreator.
	 */
	public static final Parcelable.Creator CREATOR = new UserinfoCreator();
	@Id
	private int id;//影射用户相关信息的关系ID
    @Property
	private int fans_num;//粉丝数
    @Property
	private int age;//年龄
    /**
     * Starts at -1 rather than 0. Because astro is not parcelled, an object rebuilt from a Parcel
     * also gets -1 from this initializer.
     */
    @Property
	private int astro = -1;//星座
    @Property
	private long regtime;//注册时间
    @Property
	private String nickname;
    @Property
	private String signature;//签名
    @Property
	private String face;
    @Property
    private String skin;
    @Property
    private int skinWidth;
    @Property
    private int skinHeight;
    @Property
   	private boolean reload;//代表头像是不是需要被重新加载 因为修改头像后地址是不变的 所以需要这个字段 只当修改头像的时候才置true 其他时间都是false 
    @Property
    private boolean isBindQQ;
    @Property
    private String qqName;
    @Property
    private int identity;
    @Property
    private String marktag_sort;
    @Property
    private int photo_num;
	@Property
	private int topic_num;//社区数
	@Property
	private int game_sum;
	@Property
	private int discuz_sum;
	@Property
	private int favorite_sum;
	/**
	 * Kept out of the database; getGames creates it as an empty list when it is null.
	 */
	@Transient
	private List games;
	
	@Transient
	private List topicList;
    
	@Property
    private int nutritionLevel;//营养等级
    @Property
    private String nutritionLevelIcon;//营养等级的链接
    
    public int getNutritionLevel() {
		return nutritionLevel;
	}

	public void setNutritionLevel(int nutritionLevel) {
		this.nutritionLevel = nutritionLevel;
	}

	public String getNutritionLevelIcon() {
		return nutritionLevelIcon;
	}

	public void setNutritionLevelIcon(String nutritionLevelIcon) {
		this.nutritionLevelIcon = nutritionLevelIcon;
	}

	/**
	 * Excluded from the table but included in the parcel through writeList and readArrayList.
	 */
	@Transient
    private List photos;
	
	/**
	 * Prints only id, uid and nickname, each followed by a space; for example id 3, uid 1001 and
	 * nickname Tom give "id:3 uid:1001 nickname:Tom ".
	 */
	@Override
	public String toString() {
		StringBuilder mBuilder=new StringBuilder();
		mBuilder.append("id:").append(id).append(" ");
		mBuilder.append("uid:").append(uid).append(" ");
		mBuilder.append("nickname:").append(nickname).append(" ");
		return mBuilder.toString();
	}
	
	   @Property
	   private int dailyExp;//每日经验加成
	   @Property
	   private int weekExp;//每周经验加成
	   @Property
	   private long expUpdateDate;//经验最后更新时间，用于判断是否超过一周
	   
	public long getExpUpdateDate() {
		return expUpdateDate;
	}

	public void setExpUpdateDate(long expUpdateDate) {
		this.expUpdateDate = expUpdateDate;
	}
	@Property
	private String username;
	@Property
    private String join_discuz;
   
    @Property
    private int loginType;//登录方式 0 其他登录  1邮箱登录 2手机登录
    
	public String getJoin_discuz() {
		return join_discuz;
	}

	public void setJoin_discuz(String join_discuz) {
		this.join_discuz = join_discuz;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	@Property
    private int level;
    
    public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
    
	public int getExp() {
		return exp;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}
	@Property
    private int exp;


	

	public int getDailyExp() {
		return dailyExp;
	}

	public void setDailyExp(int dailyExp) {
		this.dailyExp = dailyExp;
	}

	public int getWeekExp() {
		return weekExp;
	}

	public void setWeekExp(int weekExp) {
		this.weekExp = weekExp;
	}

	public boolean isReload() {
		return reload;
	}

	public void setReload(boolean reload) {
		this.reload = reload;
	}

	public String getSkin() {
		return skin;
	}

	public void setSkin(String skin) {
		this.skin = skin;
	}

	public int getSkinWidth() {
		return skinWidth;
	}

	public void setSkinWidth(int skinWidth) {
		this.skinWidth = skinWidth;
	}

	public int getSkinHeight() {
		return skinHeight;
	}

	public void setSkinHeight(int skinHeight) {
		this.skinHeight = skinHeight;
	}

	public String getQqName() {
		return qqName;
	}

	public void setQqName(String qqName) {
		this.qqName = qqName;
	}

	public boolean isBindQQ() {
		return isBindQQ;
	}

	public void setBindQQ(boolean isBindQQ) {
		this.isBindQQ = isBindQQ;
	}

	public int getIdentity() {
		return identity;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
	}

	public String getMarktag_sort() {
		return marktag_sort;
	}

	public void setMarktag_sort(String marktag_sort) {
		this.marktag_sort = marktag_sort;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getPhoto_num() {
		return photo_num;
	}

	public void setPhoto_num(int photo_num) {
		this.photo_num = photo_num;
	}

	public int getTopic_num() {
		return topic_num;
	}

	public void setTopic_num(int topic_num) {
		this.topic_num = topic_num;
	}

	public int getGame_sum() {
		return game_sum;
	}

	public void setGame_sum(int game_sum) {
		this.game_sum = game_sum;
	}

	public int getDiscuz_sum() {
		return discuz_sum;
	}

	public void setDiscuz_sum(int discuz_sum) {
		this.discuz_sum = discuz_sum;
	}

	public int getFavorite_sum() {
		return favorite_sum;
	}

	public void setFavorite_sum(int favorite_sum) {
		this.favorite_sum = favorite_sum;
	}
	@Property
	private int uid;
	@Property
    private int gender;//性别
	@Property
    private int follows_num;//关注的槽数量
	@Property
	private boolean isfollow;//是否关注该用户 true-关注
	@Property
	private boolean isfans;//是否是粉丝
	
	/**
	 * Leaves every field at its default, with astro at -1 and the three lists null until their
	 * getters run.
	 */
	public Userinfo() {}
	
	/**
	 * Reads in exactly the order writeToParcel writes; adding, removing or reordering a field on
	 * one side only shifts every later read and corrupts the object.
	 */
	public Userinfo(Parcel source) {
		super();
		this.uid = source.readInt();
		this.gender = source.readInt();
		this.follows_num = source.readInt();
		this.fans_num = source.readInt();
		this.age = source.readInt();
		this.regtime = source.readLong();
		this.nickname = source.readString();
		this.join_discuz=source.readString();
		this.signature = source.readString();
		this.face = source.readString();
		this.skin=source.readString();
		this.level=source.readInt();
		this.loginType=source.readInt();
		authType=source.readString();
		nutritionLevel=source.readInt();
		nutritionLevelIcon=source.readString();
		// The class loader is used to create the list's elements, so Photo objects can be rebuilt
		// in the receiving component.
		photos=source.readArrayList(Photo.class.getClassLoader());
		jinbiNum=source.readInt();
		jifenNum=source.readInt();
		uniqueID=source.readString();
		isUniqueIDChanged=source.readInt();
		isGenderChanged=source.readInt();
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isIsfollow() {
		return isfollow;
	}

	public void setIsfollow(boolean isfollow) {
		this.isfollow = isfollow;
	}

	public boolean isIsfans() {
		return isfans;
	}

	public void setIsfans(boolean isfans) {
		this.isfans = isfans;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getFollows_num() {
		return follows_num;
	}

	public void setFollows_num(int follows_num) {
		this.follows_num = follows_num;
	}

	public int getFans_num() {
		return fans_num;
	}

	public void setFans_num(int fans_num) {
		this.fans_num = fans_num;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getAstro() {
		return astro;
	}

	public void setAstro(int astro) {
		this.astro = astro;
	}

	public void setPhotos(List photos) {
		this.photos = photos;
	}

	public long getRegtime() {
		return regtime;
	}

	public void setRegtime(long regtime) {
		this.regtime = regtime;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	/**
	 * Replaces null with a new empty list and keeps it, so callers can add photos without a null
	 * check and later calls return the same list.
	 */
	public List getPhotos() {
		if (photos==null) {
			photos=new ArrayList();
		}
		return photos;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}
	@Property
	private int jinbiNum;//金币数量
	@Property
	private int jifenNum;//积分数量

	@Property
	private String uniqueID;//游戏唯一ID 国服有 台,fo服没有
	@Property
	private int 	isUniqueIDChanged;
	@Property
	private int isGenderChanged;
	
    /**
     * Like getGames and getPhotos, it creates and keeps an empty list on first access, so the same
     * instance is returned afterward.
     */
    public List<CommentBean> getTopicList() {
    	if (topicList==null) {
			topicList=new ArrayList();
		}
		return topicList;
	}

	public void setTopicList(List topicList) {
		this.topicList = topicList;
	}

	public List getGames() {
    	if (games==null) {
			games=new ArrayList();
		}
		return games;
	}

	public void setGames(List games) {
		this.games = games;
	}

	@Property
    private String authType;//授权方式 
    
	/**
	 * Returns 0 because the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	public int getJinbiNum() {
		return jinbiNum;
	}

	public void setJinbiNum(int jinbiNum) {
		this.jinbiNum = jinbiNum;
	}

	public int getJifenNum() {
		return jifenNum;
	}

	public void setJifenNum(int jifenNum) {
		this.jifenNum = jifenNum;
	}
	

	public int getIsUniqueIDChanged() {
		return isUniqueIDChanged;
	}

	public void setIsUniqueIDChanged(int isUniqueIDChanged) {
		this.isUniqueIDChanged = isUniqueIDChanged;
	}

	public int getIsGenderChanged() {
		return isGenderChanged;
	}

	public void setIsGenderChanged(int isGenderChanged) {
		this.isGenderChanged = isGenderChanged;
	}

	/**
	 * Writes 22 values in a fixed order that the Parcel constructor mirrors; flags is not used,
	 * and fields not written here are not carried across.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(uid);
		dest.writeInt(gender);
		dest.writeInt(follows_num);
		dest.writeInt(fans_num);
		dest.writeInt(age);
		dest.writeLong(regtime);
		dest.writeString(nickname);
		dest.writeString(join_discuz);
		dest.writeString(signature);
		dest.writeString(face);
		dest.writeString(skin);
		dest.writeInt(level);
		dest.writeInt(loginType);
		dest.writeString(authType);
		dest.writeInt(nutritionLevel);
		dest.writeString(nutritionLevelIcon);
		// Writes the field directly, without going through getPhotos, so a list that was never
		// created goes in as null.
		dest.writeList(photos);
		dest.writeInt(jinbiNum);
		dest.writeInt(jifenNum);
		dest.writeString(uniqueID);
		dest.writeInt(isUniqueIDChanged);
		dest.writeInt(isGenderChanged);
	}
	
	
}
