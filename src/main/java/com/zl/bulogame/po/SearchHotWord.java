/*
 * Plain holder for a hot keyword and its search count, filled through setters.
 */
package com.zl.bulogame.po;

/**
 * 商城搜索的热门关键词及其搜索次数。
 */
public class SearchHotWord {

	private String keyWord;

	private int times;

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public void setTimes(int times) {
		this.times = times;
	}
}
