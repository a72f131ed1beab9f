/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), written for this project: a web page
 * shared in a WXMediaMessage.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
