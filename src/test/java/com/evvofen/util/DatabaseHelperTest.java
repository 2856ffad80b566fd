/*
 * Integration tests against the database at DatabaseHelper's url, user and password. Each test
 * first empties the four ad tables and both pv tables. It then seeds rows with plain SQL, runs
 * JsJob or a DatabaseHelper method, and reads single integers back. One test also checks
 * ConfigReader parsing, and that logger "D" prints under the default working directory but stays
 * silent once user.dir points at a temporary ini.
 */
package com.evvofen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 需要 db.url 指向由 schema.sql 建好的 jsads 数据库
 */
public class DatabaseHelperTest {
	/**
	 * The index doubles as ads_type: type t uses TABLES[t] and ads_id t+1.
	 */
	static final String[] TABLES = { "jsads_ios", "jsads_android", "jsads_android_wx", "jsads_ios_wx" };
	/**
	 * Milliseconds in a day, so day(DAY) gives yesterday's date.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		conn = DriverManager.getConnection(DatabaseHelper.url, DatabaseHelper.user, DatabaseHelper.password);
		for (String table : TABLES) {
			// Clearing every table keeps counts from earlier tests out of each assertion.
			exec("delete from " + table);
		}
		exec("delete from jsads_pv");
		exec("delete from jsads_button_pv");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	@Test
	public void hourlyRunWritesThePastHourOfActiveAds() throws Exception {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Hour 0 writes the past hour into yesterday's column 24. At 14:xx, for example, the date
		// is today and the column is pv_hour14.
		String date = day(hour == 0 ? DAY : 0);
		int column = hour == 0 ? 24 : hour;
		for (int type = 0; type < 4; type++) {
			// The second value is the status that the job's ads_status=1 query selects, so all
			// four ads are active.
			exec("insert into " + TABLES[type] + " values (" + (type + 1) + ", 1)");
			exec("insert into jsads_pv (pv_date, ads_id, ads_type, pv_count, pv_hour1) values ('"
					+ date + "', " + (type + 1) + ", " + type + ", " + (100 + type) + ", 30)");
			exec("insert into jsads_button_pv (bpv_date, ads_id, ads_type, bpv_count, bpv_hour1) values ('"
					+ date + "', " + (type + 1) + ", " + type + ", " + (10 + type) + ", 3)");
		}
		new JsJob().execute(null);
		for (int type = 0; type < 4; type++) {
			String where = "date='" + date + "' and ads_id=" + (type + 1) + " and ads_type=" + type;
			// The expected value is pv_count minus what hour1 already holds. For type 2 that is
			// 102 - 30 = 72, and for the button table 12 - 3 = 9.
			assertEquals(70 + type, read("select pv_hour" + column + " from jsads_pv where pv_" + where));
			assertEquals(7 + type, read("select bpv_hour" + column + " from jsads_button_pv where bpv_" + where));
		}
	}

	@Test
	public void inactiveAdGetsNothingAndNewActiveAdGetsTodaysRow() throws Exception {
		// Ad 1 has status 0 and ad 2 has status 1.
		exec("insert into jsads_android values (1, 0), (2, 1)");
		new DatabaseHelper().doPVCount();
		assertEquals(0, read("select count(*) from jsads_pv where ads_id=1"));
		assertEquals(0, read("select count(*) from jsads_button_pv where ads_id=1"));
		String where = "date='" + day(0) + "' and ads_id=2 and ads_type=1";
		assertEquals(1, read("select count(*) from jsads_pv where pv_" + where));
		assertEquals(1, read("select count(*) from jsads_button_pv where bpv_" + where));
	}

	@Test
	public void midnightWritesTheRestIntoYesterdaysHour24AndOpensToday() throws Exception {
		String yesterday = day(DAY);
		exec("insert into jsads_android values (1, 1), (2, 1)");
		for (int id = 1; id < 3; id++) {
			exec("insert into jsads_pv (pv_date, ads_id, ads_type, pv_count, pv_hour23) values ('"
					+ yesterday + "', " + id + ", 1, 50, 20)");
			exec("insert into jsads_button_pv (bpv_date, ads_id, ads_type, bpv_count, bpv_hour23) values ('"
					+ yesterday + "', " + id + ", 1, 5, 2)");
		}
		// The query picks only the active android ads, and yesterday is the date whose final hour
		// is filled in.
		new DatabaseHelper().doPVProcess("select ads_id from jsads_android where ads_status=1;", yesterday, 0, 1);
		for (int id = 1; id < 3; id++) {
			// 50 - 20 = 30 lands in hour24, and 5 - 2 = 3 for buttons.
			assertEquals(30, read("select pv_hour24 from jsads_pv where pv_date='" + yesterday + "' and ads_id=" + id));
			assertEquals(3, read("select bpv_hour24 from jsads_button_pv where bpv_date='" + yesterday + "' and ads_id=" + id));
			// Each active ad also gets exactly one fresh row dated today.
			assertEquals(1, read("select count(*) from jsads_pv where pv_date='" + day(0) + "' and ads_id=" + id));
			assertEquals(1, read("select count(*) from jsads_button_pv where bpv_date='" + day(0) + "' and ads_id=" + id));
		}
	}

	@Test
	public void debugSwitchComesFromSection1OfTheIni() throws Exception {
		File ini = new File(folder.getRoot(), "log4j_config.ini");
		FileWriter writer = new FileWriter(ini);
		// The blank line must be skipped, and section1 repeats key with different spacing to test
		// trimming and accumulation.
		writer.write("[section0]\ndebug=true\n\n[section1]\nkey=a\nkey = b\ndebug=false\n");
		writer.close();
		ConfigReader cr = new ConfigReader(ini.getPath());
		assertEquals("[true]", cr.get("section0").get("debug").toString());
		assertEquals(Arrays.asList("a", "b"), cr.get("section1").get("key"));

		final List<String> lines = new ArrayList<String>();
		// Collects every rendered message sent to logger "D" so the test can tell whether debug
		// output ran.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				lines.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger("D").addAppender(appender);
		String userDir = System.getProperty("user.dir");
		try {
			new DatabaseHelper().doPVCount();
			assertFalse(lines.isEmpty());
			lines.clear();
			// Points user.dir at the folder whose section1 sets debug=false, after which the
			// second run must log nothing.
			System.setProperty("user.dir", folder.getRoot().getPath());
			new DatabaseHelper().doPVCount();
			assertTrue(lines.isEmpty());
		} finally {
			// Restoring user.dir and removing the appender in finally keeps later tests unaffected
			// even when an assertion fails.
			System.setProperty("user.dir", userDir);
			Logger.getLogger("D").removeAppender(appender);
		}
	}

	private void exec(String sql) throws SQLException {
		conn.createStatement().executeUpdate(sql);
	}

	private int read(String sql) throws SQLException {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		// Returns -1 when no row comes back, so a missing row fails an assertEquals instead of
		// throwing.
		return rs.next() ? rs.getInt(1) : -1;
	}

	private static String day(long before) {
		// Formats the instant that lies before milliseconds in the past as yyyy-MM-dd.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - before));
	}
}
