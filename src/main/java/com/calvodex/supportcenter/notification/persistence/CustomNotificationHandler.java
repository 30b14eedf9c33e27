package com.calvodex.supportcenter.notification.persistence;

import com.adventnet.persistence.DataObject;

/**
 * Adds a module's own rows for the notifications just stored: refDO holds the entity's rows,
 * notificationDO the stored DynamicNotifications rows.
 */
public interface CustomNotificationHandler {

	void handleDataObject(DataObject refDO, DataObject notificationDO) throws Exception;
}
