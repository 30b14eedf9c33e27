package com.adventnet.servicedesk.bulknotify;

import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

/** The scheduled task of a bulk notification: sends the mails that wait in the queue. */
public class BulkNotificationTask implements Task {

    public void executeTask(TaskContext context) {
        BulkNotification.getInstance().processQueue();
    }

    public void stopTask() {
    }
}
