package com.calvodex.supportcenter.notification.realtimenotification;

/**
 * Stand-in for the real-time communication frame's settings: the frame needs a push server that
 * this program does not include, so it always answers disabled.
 */
public class NotificationConfig {

	private static final NotificationConfig INSTANCE = new NotificationConfig();

	public static NotificationConfig getInstance() {
		return INSTANCE;
	}

	public boolean getIsCommFrameEnabled() {
		return false;
	}
}
