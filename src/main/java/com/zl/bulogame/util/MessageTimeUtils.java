/*
 * Decides which chat messages show a timestamp, using a caller-supplied gap in the same units as
 * getDateline. markShowTimes sets every flag over a whole list; markShowTimeAt updates one message
 * after the others are flagged.
 */
package com.zl.bulogame.util;

import com.zl.bulogame.po.ChatMessage;

import java.util.List;

public class MessageTimeUtils {

	public static void markShowTimes(List<ChatMessage> messages,int timeInterval) {
		// Example with gap 600 and datelines 100, 500, 800: flags are shown, hidden, shown, since
		// 800 is 700 after the last shown message.
		if(messages == null || messages.size() == 0) return;
		long lastTime = 0L;
		for (int i = 0,size = messages.size(); i < size; i++) {
			ChatMessage message = messages.get(i);
			if(lastTime == 0){
				message.inShowTime = true;
				lastTime = message.getDateline();
			}else{
				if(message.getDateline() - lastTime <= timeInterval){
					message.inShowTime = false;
				}else{
					message.inShowTime = true;
					lastTime = message.getDateline();
				}
			}
		}
	}
	
	/**
	 * 标记指定消息时间显示的消息
	 * @param messages 消息列表
	 * @param index 指定消息索引
	 */
	public static void markShowTimeAt(List<ChatMessage> messages,int index,int timeInterval){
		// index must be valid; the search for the nearest shown message starts at index itself.
		if(messages ==null || messages.size() == 0 || messages.get(index).inShowTime) return;
		
		if(messages.size() == 1){
			messages.get(index).inShowTime = true;
			return;
		}
		
		ChatMessage currentChatMessage = messages.get(index);
		
		ChatMessage lastChatMessage = null;
		for(int i = index; i >= 0;i--){
			if(messages.get(i).inShowTime){
				lastChatMessage = messages.get(i);
				break;
			}
		}
		
		if(lastChatMessage == null){
			currentChatMessage.inShowTime = true;
			
			return;
		}
		
		if(currentChatMessage.getDateline() - lastChatMessage.getDateline() <= timeInterval){
			return;
		}else{
			currentChatMessage.inShowTime = true;
			return;
		}
	}
}
