/*
 * Quartz job whose every firing builds a new DatabaseHelper with its own connection and runs one
 * doPVCount pass, which closes that connection.
 */
package com.evvofen.util;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class JsJob implements Job {
	static Logger logger = Logger.getLogger("D");
	static Logger loggerE = Logger.getLogger("E");

	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		// A connection failure throws here, before the start message is logged.
		DatabaseHelper db = new DatabaseHelper();
		logger.info("************定时任务开始执行*************");
		db.doPVCount();
	}
}
