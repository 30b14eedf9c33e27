package com.calvodex.supportcenter.notification.realtimenotification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the live messages of each entity page (module and entity id) for the users viewing it.
 */
public class NotificationUtil {

	private static final NotificationUtil INSTANCE = new NotificationUtil();

	private final Map<String, List<Message>> pageMessages = new ConcurrentHashMap<String, List<Message>>();

	public static NotificationUtil getInstance() {
		return INSTANCE;
	}

	/** Posts the sender's message to the page, dropping the page's lapsed messages. */
	public void sendPageMessage(String senderUserId, Message message, String module, String entityId) {
		List<Message> messages = pageMessages.computeIfAbsent(module + ":" + entityId, k -> new CopyOnWriteArrayList<Message>());
		long now = System.currentTimeMillis();
		messages.removeIf(m -> m.isExpired(now) || senderUserId.equals(m.getFromUserId()));
		messages.add(message);
	}
}
