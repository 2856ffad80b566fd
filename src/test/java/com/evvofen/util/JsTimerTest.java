/*
 * Checks that JsTimer.run leaves the default Quartz scheduler started, with job chopinjob1 in
 * group chopingroup1 bound to JsJob, and that its first trigger next fires on a whole hour no more
 * than one hour away.
 */
package com.evvofen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

public class JsTimerTest {

	@Test
	public void runSchedulesJsJobAtTheTopOfEachHour() throws Exception {
		new JsTimer().run();
		// The default factory returns the same named scheduler instance that run started.
		Scheduler scheduler = new StdSchedulerFactory().getScheduler();
		try {
			JobKey key = new JobKey("chopinjob1", "chopingroup1");
			assertTrue(scheduler.isStarted());
			assertEquals(JsJob.class, scheduler.getJobDetail(key).getJobClass());
			Date next = scheduler.getTriggersOfJob(key).get(0).getNextFireTime();
			assertEquals("00:00.000", new SimpleDateFormat("mm:ss.SSS").format(next));
			assertTrue(next.getTime() - System.currentTimeMillis() <= 60 * 60 * 1000);
		} finally {
			// Shutting down in finally stops the scheduler's threads even when an assertion fails.
			scheduler.shutdown();
		}
	}
}
