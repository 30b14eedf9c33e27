/*
 * Scheduled task that indexes pending documents through the shared DocumentIndexer, but only when
 * the stored index details report that the Lucene batch process has not started.
 */
package com.adventnet.servicedesk.lucene.task;

import com.adventnet.servicedesk.lucene.util.DocumentIndexer;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 *         This task will be used to index the documents to lucene
 *
 */
public class DocumentIndexingTask implements Task {

	private Logger logger = Logger.getLogger(DocumentIndexingTask.class.getName());
	private DocumentIndexer documentIndexer = null;

	public DocumentIndexingTask() {
		// The singleton is fetched once per task instance and reused by every executeTask call.
		documentIndexer = DocumentIndexer.getInstance();
		logger.log(Level.INFO, "DocumentIndexingTask instantiated. ");
	}

	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO, "DocumentIndexingTask ---> executeTask() called ... ");
		try {
			Hashtable indexDetails = documentIndexer.getDocIndexDetails(false);
			String isLuceneBatchFileStarted = (String) indexDetails.get("ISLUCENEBATCHFILESTARTS");
			// A missing flag gives null, which fails this test, so indexing is skipped; exceptions
			// are logged and not rethrown to the scheduler.
			if ("false".equalsIgnoreCase(isLuceneBatchFileStarted)) {
				logger.log(Level.INFO, "DocumentIndexingTask ---> Going to index details ... ");
				documentIndexer.getIndexDetails(indexDetails);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while trying to Index Documents", e);
		}
	}

	@Override
	public void stopTask() {
		logger.log(Level.INFO, "DocumentIndexingTask ---> stopTask() called ... ");
	}

}
