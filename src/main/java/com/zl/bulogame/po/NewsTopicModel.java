/*
 * Plain mutable holder for one news item, with a getter and setter per field. It has no parsing,
 * validation or table mapping of its own, so each value is whatever its caller last set.
 */
package com.zl.bulogame.po;

/**
 * 资讯分类（NewsModel）下的一条资讯，随 NewsModel 以 topicsJson 存储。
 */
public class NewsTopicModel {

	private int newsId;

	private int categoryId;

	/**
	 * Kept apart from newsId; neither is derived from the other here.
	 */
	private int lastId;

	private String title;

	private String author;

	private String source;

	private String description;

	private String content;

	private String image;

	/**
	 * newsUrl and content are independent fields; nothing here keeps them in step.
	 */
	private String newsUrl;

	/**
	 * A long value; this class fixes no unit for it.
	 */
	private long dateline;

	public int getNewsId() {
		return newsId;
	}

	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getLastId() {
		return lastId;
	}

	public void setLastId(int lastId) {
		this.lastId = lastId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getNewsUrl() {
		return newsUrl;
	}

	public void setNewsUrl(String newsUrl) {
		this.newsUrl = newsUrl;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}
}
