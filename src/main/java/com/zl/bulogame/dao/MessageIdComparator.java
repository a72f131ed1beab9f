/*
 * Orders messages ascending by local id; the raw Comparator casts both arguments, so anything that
 * is not an IMessage raises ClassCastException.
 */
package com.zl.bulogame.dao;

import com.zl.bulogame.po.IMessage;

import java.util.Comparator;

class MessageIdComparator implements Comparator {

	@Override
	public int compare(Object object1, Object object2) {
		IMessage message1 = (IMessage) object1;
		IMessage message2 = (IMessage) object2;
		return compareById(message1, message2);
	}

	public int compareById(IMessage message1, IMessage message2) {
		
		return message1.getId() > message2.getId() ? 1 
				: message1.getId() == message2.getId() ? 0  : -1;
	}

}
