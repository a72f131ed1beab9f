/*
 * Represents one news entry stored in the tb_news table through the afinal ORM annotations. Its
 * topics are kept in two forms: a NewsTopicModel list for code and a JSON string column for
 * storage. Because the list is marked @Transient, only topicsJson reaches the table. So encode has
 * to run before saving to capture the list, and decode has to run after loading to rebuild it.
 * Both methods use the same eleven JSON keys, so a string written by encode reads back through
 * decode.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name="tb_news")
public class NewsModel {
	@Id
	private int	id;
	@Property
	private long	dateline;
	@Property
	private int	adType;
	@Property
	private int	discuzId;
	@Property
	private int	extId;
	@Property
	private int	lastId;
	@Property
	private String	newsUrl;
	@Property
	private String	description;
	@Property
	private String	title;
	@Property
	private String	image;
	
	/**
	 * Not persisted; after a load from the table it stays null until decode fills it from
	 * topicsJson.
	 */
	@Transient
	private List<NewsTopicModel>	topics;
	/**
	 * JSON array text of the topics; decode treats both null and the empty string as no topics and
	 * returns without touching the list.
	 */
	@Property
	private String	topicsJson;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<NewsTopicModel> getTopics() {
		return topics;
	}

	public void setTopics(List<NewsTopicModel> topics) {
		this.topics = topics;
	}

	public int getLastId() {
		return lastId;
	}

	public void setLastId(int lastId) {
		this.lastId = lastId;
	}

	public int getAdType() {
		return adType;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public int getDiscuzId() {
		return discuzId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public int getExtId() {
		return extId;
	}

	public void setExtId(int extId) {
		this.extId = extId;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public String getNewsUrl() {
		return newsUrl;
	}

	public void setNewsUrl(String newsUrl) {
		this.newsUrl = newsUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
	


	public String getTopicsJson() {
		return topicsJson;
	}

	public void setTopicsJson(String topicsJson) {
		this.topicsJson = topicsJson;
	}
	
	

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Parses topicsJson into NewsTopicModel entries, one per array element. Each element must
	 * carry all eleven keys, or getString, getInt or getLong throws JSONException. Entries parsed
	 * before the failing element stay in the list.
	 */
	public void decode() throws JSONException{
		if(topicsJson==null||"".equals(topicsJson)){
			return;
		}
		JSONArray array = new JSONArray(topicsJson);
		// Parsed entries are appended to any list already set rather than replacing it, so each
		// further call adds every topic again.
		if (topics == null) {
			topics = new ArrayList<NewsTopicModel>();
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject object1 = array.getJSONObject(i);
			NewsTopicModel tp = new NewsTopicModel();
			tp.setAuthor(object1.getString("author"));
			tp.setCategoryId(object1.getInt("cat_id"));
			tp.setContent(object1.getString("content"));
			tp.setDateline(object1.getLong("dateline"));
			tp.setDescription(object1.getString("description"));
			tp.setImage(object1.getString("image"));
			tp.setLastId(object1.getInt("last_id"));
			tp.setNewsId(object1.getInt("news_id"));
			tp.setNewsUrl(object1.getString("news_url"));
			tp.setSource(object1.getString("source"));
			tp.setTitle(object1.getString("title"));
			topics.add(tp);
		}
	}
	
	/**
	 * Writes topics into topicsJson; for example, a list holding one topic with category 3 becomes
	 * a one-element array string whose object has "cat_id":3. A null list writes the empty string,
	 * which decode then skips.
	 */
	public void encode() throws JSONException{
		if(topics!=null){
			JSONArray array = new JSONArray();
			for(NewsTopicModel model:topics){
				JSONObject object = new JSONObject();
				object.put("cat_id", model.getCategoryId());
				object.put("dateline", model.getDateline());
				object.put("last_id", model.getLastId());
				object.put("news_id", model.getNewsId());
				object.put("author", model.getAuthor());
				object.put("content", model.getContent());
				object.put("description", model.getDescription());
				object.put("image", model.getImage());
				object.put("news_url", model.getNewsUrl());
				object.put("source", model.getSource());
				object.put("title", model.getTitle());
				array.put(object);
			}
			topicsJson=array.toString();
		}else{
			topicsJson = "";
		}
	}
}
