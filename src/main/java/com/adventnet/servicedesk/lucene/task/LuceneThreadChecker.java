/*
 * Scheduled watchdog that restarts the document indexing schedule when the recorded start time of
 * the Lucene indexing thread is six hours or more in the past. It reads the same index details as
 * the indexing task and acts only when the batch flag is "false". A restart logs a system event,
 * deletes the existing schedule, refreshes the index details and creates a new schedule with the
 * same name and template.
 */
package com.adventnet.servicedesk.lucene.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.lucene.util.DocumentIndexer;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 *         This task will check for the Document Indexing Lucene Thread , if not running ,this will restart the documentschedule.
 *
 */
public class LuceneThreadChecker implements Task {

	private Logger logger = Logger.getLogger(LuceneThreadChecker.class.getName());

	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO, "Inside LuceneThreadChecker Starts");
		Hashtable indexDetails = null;
		try {
			indexDetails = DocumentIndexer.getInstance().getDocIndexDetails(false);
			String isLuceneBatchFileRunning = (String) indexDetails.get("ISLUCENEBATCHFILESTARTS");
			logger.log(Level.INFO, "isLuceneBatchFileRunning... " + isLuceneBatchFileRunning);
			if ("false".equalsIgnoreCase(isLuceneBatchFileRunning)) {
				Long luceneTimeValue = null;
				// A blank value leaves luceneTimeValue null, so no restart happens; a missing key
				// makes trim throw, which the outer catch logs.
				String luceneThreadStartsOn = (String) indexDetails.get("LUCENETHREADSTARTSON");
				logger.log(Level.INFO, "luceneThreadStartsOn... " + luceneThreadStartsOn);
				if (!"".equals(luceneThreadStartsOn.trim())) {
					luceneTimeValue = Long.parseLong(luceneThreadStartsOn);
				}
				Long currentTime = new Long(System.currentTimeMillis());

				if (luceneTimeValue != null) {
					logger.log(Level.INFO, "luceneTimevalue difference... " + (currentTime.longValue() - luceneTimeValue.longValue()));
				}
				// Six hours is 21,600,000 ms, which fits in an int before widening to long; with a
				// start at 1,000,000 ms and now at 22,600,000 ms the difference is exactly
				// 21,600,000 and the restart runs.
				long sixHourseInMilliSec = 6 * 60 * 60 * 1000;
				if (luceneTimeValue != null && ((currentTime - luceneTimeValue) >= sixHourseInMilliSec)) {
					logger.log(Level.INFO, "time greater than 6 hours , DocumentIndexingTaskSchedule may stopeed so restarting the DocumentIndexingTaskSchedule again.........");
					try {
						handleDocumentIndexing();
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception while trying to start documentindexer schedule");
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while trying to Index Documents", e);
		}

		logger.log(Level.INFO, "Inside LuceneThreadChecker Ends");
	}

	@Override
	public void stopTask() {
		logger.log(Level.INFO, "LuceneThreadChecker ---> stopTask() called ... ");
	}

	/**
	 * Removes Schedule rows whose name matches "DocumentIndexingTaskSchedule" with LIKE, so the
	 * old schedule is gone before the new one is created.
	 */
	private void deleteDocumentIndexSchedule() throws Exception {
		logger.log(Level.INFO, "Deleting DocumentIndexingTaskSchedule.............");
		Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "DocumentIndexingTaskSchedule", QueryConstants.LIKE);
		ResourcesUtil.getInstance().getPersistenceRemote().delete(criteria);
	}

	public void handleDocumentIndexing() {
		logger.log(Level.INFO, "Inside handleDocumentIndexing");
		try {
			ServiceDeskUtil.getInstance().populateSystemLog("LUCENE THREAD", "", "Lucene Thread stopped, so restarting the thread again", "", 2, 3);
			// The old schedule is deleted and the index details refreshed before handleScheduling
			// creates the replacement; any failure skips the remaining steps and is only logged.
			deleteDocumentIndexSchedule();
			ServiceDeskUtil.getInstance().updateDocIndexDetails();
			Hashtable hash = new Hashtable();
			hash.put("schedule_name", "DocumentIndexingTaskSchedule");
			// Interval value 5 and the forLuceneThread flag are passed to CalendarScheduler, which
			// returns the new schedule id.
			hash.put("schedule_interval", new Long(5));
			hash.put("template_Name", "DocumentIndexingTaskTemplate");
			hash.put("forLuceneThread", "enableMinutes");
			Long docScheduleId = CalendarScheduler.handleScheduling(hash);
			logger.log(Level.INFO, "newly created documentscheduleid::::::::" + docScheduleId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to start documentindexer schedule", e);
		}
	}

}
