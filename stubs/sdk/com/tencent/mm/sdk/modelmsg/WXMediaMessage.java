/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), written for this project: the message
 * that SendMessageToWX.Req carries.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/** The content of a message, such as a web page. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
