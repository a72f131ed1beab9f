/*
 * Orders messages ascending by msgId, returning 1, 0 or -1; both arguments are cast to IMessage,
 * so other types throw ClassCastException.
 */
package com.zl.bulogame.dao;

import com.zl.bulogame.po.IMessage;

import java.util.Comparator;

class MessageMsgIdComparator implements Comparator {

	@Override
	public int compare(Object object1, Object object2) {
		IMessage message1 = (IMessage) object1;
		IMessage message2 = (IMessage) object2;
		return compareByMsgId(message1, message2);
	}

	public int compareByMsgId(IMessage message1, IMessage message2) {
		return message1.getMsgId() > message2.getMsgId() ? 1 : message1
				.getMsgId() == message2.getMsgId() ? 0 : -1;
	}

}
