/*
 * Works out how much each active ad's running counters grew since the last run and stores that
 * growth in the current hour's column of jsads_pv and jsads_button_pv. The constructor reads the
 * debug flag and opens one JDBC connection. doPVCount picks the date and hour, calls doPVProcess
 * once for each of four ad tables, each tagged with its own ads_type, and then calls close.
 * doPVProcess runs doPVPartOne on jsads_pv and then doPVPartTwo on jsads_button_pv with the same
 * ad query. Every step shares the conn and pst fields, so an instance serves a single doPVCount
 * call.
 */
package com.evvofen.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class DatabaseHelper {
	/**
	 * Taken from the db.url system property when it is set; the user, password and driver class
	 * are fixed.
	 */
	public static final String url = System.getProperty("db.url", "jdbc:mysql://203.0.113.10/jsads");
	public static final String name = "com.mysql.jdbc.Driver";
	public static final String user = "root";
	public static final String password = "DB_PASSWORD";
	/**
	 * Static, so the value read by the most recent constructor applies to every instance; when it
	 * is false, all log output in this class, errors included, is suppressed.
	 */
	public static boolean iniFlag = true;
	static Logger logger = Logger.getLogger("D");
	static Logger loggerE = Logger.getLogger("E");

	private Connection conn = null;
	/**
	 * Reassigned by every prepareStatement call below, so it only ever holds the most recently
	 * prepared statement.
	 */
	private PreparedStatement pst = null;

	public DatabaseHelper() {
		ConfigReader cr = new ConfigReader(System.getProperty("user.dir")
				+ File.separator + "log4j_config.ini");
		// Logging is on only if the debug entry of section1 prints as exactly "[true]".
		iniFlag = cr.get("section1").get("debug").toString().equals("[true]");

		try {
			Class.forName(name);// 指定连接类型
			conn = DriverManager.getConnection(url, user, password);// 获取连接
			if (iniFlag) {
				logger.info("数据库连接成功！");
			}
		} catch (Exception e) {
			if (iniFlag) {
				loggerE.error("数据库连接失败！");
			}
			// Rethrown unchecked, so a constructed helper always has an open connection.
			throw new RuntimeException("数据库连接失败！", e);
		}
	}

	public void doPVCount() {
		Date currentD;
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);// 获取当前小时
		// A run at hour 0 settles the previous day, so the date is moved back 86,400,000 ms; for
		// example, a run at 00:00 on the 10th uses the 9th and later fills pv_hour24.
		if (hour == 0) {
			currentD = new Date((new Date()).getTime() - 60 * 60 * 1000 * 24);
		} else {
			currentD = new Date();
		}
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr = sf.format(currentD);

		String iosSql = "select ads_id from jsads_ios where ads_status=1;";
		String androidSql = "select ads_id from jsads_android where ads_status=1;";
		String androidWxSql = "select ads_id from jsads_android_wx where ads_status=1;";
		String iosWxSql = "select ads_id from jsads_ios_wx where ads_status=1;";

		// The last argument becomes ads_type in the count tables and keeps the four sources apart:
		// 0, 1, 2 and 3, in this order.
		doPVProcess(iosSql, dateStr, hour, 0);
		doPVProcess(androidSql, dateStr, hour, 1);
		doPVProcess(androidWxSql, dateStr, hour, 2);
		doPVProcess(iosWxSql, dateStr, hour, 3);
		// Closes the shared connection, so this instance cannot run again.
		close();
	}

	/**
	 * 执行单个不同的表查询统计
	 * 
	 * @param sql
	 * @param dateStr
	 * @param hour
	 * @param typeNum
	 */
	public void doPVProcess(String sql, String dateStr, int hour, int typeNum) {
		// Each part executes the ad query again, so each sees the ads that are active when it
		// runs.
		doPVPartOne(sql, dateStr, hour, typeNum);
		doPVPartTwo(sql, dateStr, hour, typeNum);
	}

	/**
	 * 执行广告加载次数统计
	 * 
	 * @param sql
	 * @param dateStr
	 * @param hour
	 * @param typeNum
	 */
	public void doPVPartOne(String sql, String dateStr, int hour, int typeNum) {
		if (iniFlag) {
			logger.info("------------开始广告加载次数统计！");
		}
		try {
			pst = conn.prepareStatement(sql);
			ResultSet adsRs = pst.executeQuery();
			while (adsRs.next()) {
				int adsId = adsRs.getInt("ads_id");

				try {
					// Rows are keyed by date, ad id and ads_type, and only the first matching row
					// is read.
					String selectSql = "select * from jsads_pv where pv_date='"
							+ dateStr + "' and ads_id=" + adsId
							+ " and ads_type=" + typeNum + ";";
					pst = conn.prepareStatement(selectSql);
					ResultSet selectRs = pst.executeQuery(selectSql);

					int oldCount = 0;
					int newCount = 0;
					// pv_count is the running total, and the sum of pv_hour1 to pv_hour24 is what
					// earlier runs already assigned to hours.
					if (selectRs.next()) {
						// 取出新统计PV
						newCount = selectRs.getInt("pv_count");
						// 取出旧统计PV
						for (int tmp = 1; tmp < 25; tmp++) {
							oldCount += selectRs.getInt("pv_hour" + tmp);
						}
					} else {
						// Before hour 0 a missing row is created for today. At hour 0 no row is
						// created for the previous day, so the reselect finds nothing, both counts
						// stay 0 and the update matches no row.
						if (hour != 0) {
							String insertSql = "insert into jsads_pv (pv_date,ads_id,ads_type) values ('"
									+ dateStr
									+ "',"
									+ adsId
									+ "," + typeNum + ");";
							pst = conn.prepareStatement(insertSql);
							pst.executeUpdate();
						}

						// Reads the new row back so the counts start from the values the table
						// gives a fresh row.
						String reselectSql = "select * from jsads_pv where pv_date='"
								+ dateStr
								+ "' and ads_id="
								+ adsId
								+ " and ads_type=" + typeNum + ";";
						pst = conn.prepareStatement(reselectSql);
						ResultSet reselectRs = pst.executeQuery(reselectSql);

						if (reselectRs.next()) {
							// 取出新统计PV
							newCount = reselectRs.getInt("pv_count");
							// 取出旧统计PV
							for (int tmp = 1; tmp < 25; tmp++) {
								oldCount += reselectRs.getInt("pv_hour" + tmp);
							}
						}
					}

					// This is the growth since the last run; for example, pv_count 150 with hours
					// 1 to 13 summing to 120 stores 30 in pv_hour14.
					int currentCount = newCount - oldCount;

					String updateSql;
					// Hour 0 fills the previous day's pv_hour24, and hours 1 to 23 fill the column
					// of the same number.
					if (hour == 0) {
						updateSql = "update jsads_pv set pv_hour24="
								+ currentCount + " where pv_date='" + dateStr
								+ "' and ads_id=" + adsId + " and ads_type="
								+ typeNum + ";";
					} else {
						updateSql = "update jsads_pv set pv_hour" + hour + "="
								+ currentCount + " where pv_date='" + dateStr
								+ "' and ads_id=" + adsId + " and ads_type="
								+ typeNum + ";";
					}
					pst = conn.prepareStatement(updateSql);
					pst.executeUpdate();

					// At hour 0 each ad also gets a row for the new day. dateStr is then set back
					// to the previous day because the next ad's select and update key on it.
					if (hour == 0) {
						SimpleDateFormat sf1 = new SimpleDateFormat(
								"yyyy-MM-dd");
						dateStr = sf1.format(new Date());

						String insertTodaySql = "insert into jsads_pv (pv_date,ads_id,ads_type) values ('"
								+ dateStr
								+ "',"
								+ adsId
								+ ","
								+ typeNum + ");";
						pst = conn.prepareStatement(insertTodaySql);
						pst.executeUpdate();

						Date yesterday = new Date((new Date()).getTime() - 60 * 60
								* 1000 * 24);
						dateStr = sf1.format(yesterday);
					}
					if (iniFlag) {
						logger.info("成功--------广告加载函数：单个广告统计处理数据库成功！");
					}
				} catch (SQLException e) {
					if (iniFlag) {
						loggerE.error(getTrace(e));
						loggerE.error("失败--------广告加载函数：单个广告统计处理数据库错误！");
					}
				}

				if (iniFlag) {
					logger.info("广告加载次数统计成功！");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (iniFlag) {
			logger.info("------------结束广告加载次数统计！");
		}
	}

	/**
	 * Turns a stack trace into text so it can go to the error logger.
	 */
	public String getTrace(Throwable t) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);

		t.printStackTrace(writer);
		return stringWriter.toString();
	}

	/**
	 * 执行广告下载次数统计
	 * 
	 * @param sql
	 * @param dateStr
	 * @param hour
	 * @param typeNum
	 */
	public void doPVPartTwo(String sql, String dateStr, int hour, int typeNum) {
		if (iniFlag) {
			logger.info("------------开始广告下载次数统计！");
		}
		try {
			pst = conn.prepareStatement(sql);
			ResultSet adsRs = pst.executeQuery();
			while (adsRs.next()) {
				int adsId = adsRs.getInt("ads_id");

				try {
					// Follows the same steps as doPVPartOne, on jsads_button_pv and its bpv_
					// columns; a change to the counting rule belongs in both methods.
					String selectSql = "select * from jsads_button_pv where bpv_date='"
							+ dateStr
							+ "' and ads_id="
							+ adsId
							+ " and ads_type=" + typeNum + ";";
					pst = conn.prepareStatement(selectSql);
					ResultSet selectRs = pst.executeQuery(selectSql);

					int oldCount = 0;
					int newCount = 0;
					if (selectRs.next()) {
						// 取出新统计PV
						newCount = selectRs.getInt("bpv_count");
						// 取出旧统计PV
						for (int tmp = 1; tmp < 25; tmp++) {
							oldCount += selectRs.getInt("bpv_hour" + tmp);
						}
					} else {
						if (hour != 0) {
							String insertSql = "insert into jsads_button_pv (bpv_date,ads_id,ads_type) values ('"
									+ dateStr
									+ "',"
									+ adsId
									+ "," + typeNum + ");";
							pst = conn.prepareStatement(insertSql);
							pst.executeUpdate();
						}

						String reselectSql = "select * from jsads_button_pv where bpv_date='"
								+ dateStr
								+ "' and ads_id="
								+ adsId
								+ " and ads_type=" + typeNum + ";";
						pst = conn.prepareStatement(reselectSql);
						ResultSet reselectRs = pst.executeQuery(reselectSql);

						if (reselectRs.next()) {
							// 取出新统计PV
							newCount = reselectRs.getInt("bpv_count");
							// 取出旧统计PV
							for (int tmp = 1; tmp < 25; tmp++) {
								oldCount += reselectRs.getInt("bpv_hour" + tmp);
							}
						}
					}

					// For example, bpv_count 40 with earlier hours summing to 35 stores 5 in this
					// hour's column.
					int currentCount = newCount - oldCount;

					String updateSql;
					if (hour == 0) {
						updateSql = "update jsads_button_pv set bpv_hour24="
								+ currentCount + " where bpv_date='" + dateStr
								+ "' and ads_id=" + adsId + " and ads_type="
								+ typeNum + ";";
					} else {
						updateSql = "update jsads_button_pv set bpv_hour" + hour
								+ "=" + currentCount + " where bpv_date='"
								+ dateStr + "' and ads_id=" + adsId
								+ " and ads_type=" + typeNum + ";";
					}
					pst = conn.prepareStatement(updateSql);
					pst.executeUpdate();

					// Adds the same new-day row and resets the date, as in doPVPartOne.
					if (hour == 0) {
						SimpleDateFormat sf2 = new SimpleDateFormat(
								"yyyy-MM-dd");
						dateStr = sf2.format(new Date());

						String insertTodaySql = "insert into jsads_button_pv (bpv_date,ads_id,ads_type) values ('"
								+ dateStr
								+ "',"
								+ adsId
								+ ","
								+ typeNum + ");";
						pst = conn.prepareStatement(insertTodaySql);
						pst.executeUpdate();

						Date yesterday = new Date((new Date()).getTime() - 60 * 60
								* 1000 * 24);
						dateStr = sf2.format(yesterday);
					}
					if (iniFlag) {
						logger.info("成功--------广告下载函数：单个广告统计处理数据库成功！");
					}
				} catch (SQLException e) {
					if (iniFlag) {
						loggerE.error(getTrace(e));
						loggerE.error("失败--------下载统计函数：单个广告下载统计处理数据库错误！");
					}
				}

				if (iniFlag) {
					logger.info("广告下载次数统计成功！");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (iniFlag) {
			logger.info("------------结束广告下载次数统计！");
		}
	}

	/**
	 * 关闭资源
	 * 
	 */
	public void close() {
		try {
			conn.close();
			// pst holds only the last statement prepared, so only that statement is closed here.
			pst.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
