/*
 * Routes events by type number to observers. register puts an Observer into a per-type Observable,
 * and each post wraps its data in an EventMessage and queues delivery on the main looper, so
 * observers run on the main thread whichever thread posted. The channel map is read and changed
 * under the instance lock, while notification runs outside it.
 */
package com.zl.bulogame.event;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.po.NotifyModel;
import com.zl.bulogame.po.SessionBean;

import java.util.Observable;
import java.util.Observer;

/**
 * 应用内事件中心: 界面按事件类型登记为观察者, 各处投递的事件在主线程上交给它们,
 * 观察者的 update 收到一个 EventMessage.
 * 类型: 101 新私信, 102 私信会话变化, 103 新通知, 104 聊天室新消息, 105 有新版本, 106 用户资料变化.
 */
public class EventCenter {
	private static final EventCenter instance = new EventCenter();
	private final SparseArray<Channel> channels = new SparseArray<Channel>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static EventCenter getInstance() {
		return instance;
	}

	/**
	 * Observable ignores an observer that is already registered, so registering twice still gives
	 * one call per event.
	 */
	public synchronized void register(int type, Observer observer) {
		Channel channel = channels.get(type);
		if (channel == null) {
			channel = new Channel();
			channels.put(type, channel);
		}
		channel.addObserver(observer);
	}

	public synchronized void unregister(int type, Observer observer) {
		Channel channel = channels.get(type);
		if (channel != null) {
			channel.deleteObserver(observer);
		}
	}

	public void postMessage(IMessage message) {
		send(101, message);
	}

	public void postSession(SessionBean session) {
		send(102, session);
	}

	public void postNotify(NotifyModel notify) {
		send(103, notify);
	}

	public void postRoomMessage(ChatMessage message) {
		send(104, message);
	}

	public void postNewVersion(boolean hasNewVersion) {
		send(105, hasNewVersion);
	}

	public void notifyUserinfoChanged(String what) {
		send(106, what);
	}

	/**
	 * Nothing is kept when no one listens: a type that has no channel when the runnable runs drops
	 * the event.
	 */
	private void send(final int type, Object data) {
		final EventMessage message = new EventMessage(type, data);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Channel channel;
				synchronized (EventCenter.this) {
					channel = channels.get(type);
				}
				if (channel != null) {
					channel.fire(message);
				}
			}
		});
	}

	private static class Channel extends Observable {
		void fire(EventMessage message) {
			// notifyObservers does nothing unless setChanged was called first, and setChanged is
			// protected, which is why this subclass exists.
			setChanged();
			notifyObservers(message);
		}
	}

	public static class EventMessage {
		public final int type;
		public final Object data;

		public EventMessage(int type, Object data) {
			this.type = type;
			this.data = data;
		}
	}
}
