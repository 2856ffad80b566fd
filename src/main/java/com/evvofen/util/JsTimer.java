/*
 * Entry point that sets up log4j and then uses Quartz to schedule JsJob at the top of every hour.
 */
package com.evvofen.util;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class JsTimer {
	static Logger logger = Logger.getLogger("D");
	static Logger loggerE = Logger.getLogger("E");

	public static void main(String[] args) {
		// Runs first so that the D and E loggers used throughout take their setup from
		// log4j.properties in the working directory.
		PropertyConfigurator.configure(System.getProperty("user.dir") + File.separator + "log4j.properties");
		logger.info("================程序开始执行================");
		new JsTimer().run();
	}

	public void run() {
		try {
			SchedulerFactory sf = new StdSchedulerFactory();
			Scheduler scheduler = sf.getScheduler();

			JobDetail job1 = JobBuilder.newJob(JsJob.class)
					.withIdentity("chopinjob1", "chopingroup1").build();

			CronTrigger trigger1 = TriggerBuilder
					.newTrigger()
					.withIdentity("chopintrigger1", "chopingroup1")
					.withSchedule(CronScheduleBuilder.cronSchedule("0 0 */1 * * ?")).build();

			scheduler.scheduleJob(job1, trigger1);

			// start only begins firing triggers, and run returns at once.
			scheduler.start();
		} catch (SchedulerException e) {
			// A scheduling error only prints a stack trace, and nothing is retried.
			e.printStackTrace();
		}
	}
}
