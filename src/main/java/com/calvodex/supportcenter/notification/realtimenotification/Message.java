package com.calvodex.supportcenter.notification.realtimenotification;

/**
 * A message pushed to the other users on an entity's page, e.g. that a user started ("reply-start")
 * or ended ("reply-end") a reply to a request. It lapses timeout milliseconds after it is made.
 */
public class Message {

	private final String fromName;
	private final long expiresAt;
	private final String fromUserId;
	private final String module;
	private final String type;
	private final String entityId;

	public Message(String fromName, long timeout, String fromUserId, String module, String type, String entityId) {
		this.fromName = fromName;
		this.expiresAt = System.currentTimeMillis() + timeout;
		this.fromUserId = fromUserId;
		this.module = module;
		this.type = type;
		this.entityId = entityId;
	}

	boolean isExpired(long now) {
		return now > expiresAt;
	}

	String getFromUserId() {
		return fromUserId;
	}

	@Override
	public String toString() {
		return module + "/" + entityId + " " + type + " by " + fromName;
	}
}
