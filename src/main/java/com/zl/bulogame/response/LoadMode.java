package com.zl.bulogame.response;

/**
 * 数据加载方式，下拉或滚动。
 *
 */
public enum LoadMode {
	/** 下拉 */
	PULL,
	/** 滚动 */
	SCROLL
}
