/*
 * Robolectric tests of StatService against the loopback StatsServer, each starting from new
 * singletons. The asynchronous parts are driven by hand: flush() drains the insert queue into the
 * database, task.run() runs the upload check, and await or awaitReply idle the main looper, where
 * HTTP replies arrive. Stored and received records are compared as pipe-joined strings with the
 * time cut off, and tick() keeps insert times apart so that the newest-first order is fixed.
 */
package com.galmeto.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import statsserver.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class StatServiceTest {
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private Application app;
	private StatsServer server;
	private StatService service;
	/**
	 * The StatIdle lambda passed to init reads this, and the service may call it from its idle
	 * timer thread, so volatile lets that thread see the test's changes.
	 */
	private volatile boolean idle = true;

	@Before
	public void setUp() throws Exception {
		// Both singletons outlive a test; each test starts from new ones, as a new app process would.
		for (Class<?> type : new Class<?>[] { StatService.class, StatisticsDBHelper.class }) {
			for (Field field : type.getDeclaredFields()) {
				// A field typed as its own class holds the singleton; set(null, null) clears it,
				// so getInstance() builds a new one.
				if (field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		app = RuntimeEnvironment.getApplication();
		server = new StatsServer(true);
		// Sends the service's HTTP requests through the loopback server, so consent asks and posts
		// are counted there.
		server.useAsProxy();
		service = StatService.getInstance();
	}

	@After
	public void tearDown() {
		// Cancels any timer the test left running, so its tasks can't fire into the next test's
		// new service.
		for (java.util.Timer timer : new java.util.Timer[] { service.timer, service.timerQueue, service.timer_idle }) {
			if (timer != null) {
				timer.cancel();
			}
		}
		server.stop();
	}

	private void init(Bundle metaData) {
		if (metaData != null) {
			// Replaces the app's manifest meta-data that init reads; null keeps whatever an
			// earlier call set.
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		}
		service.init(() -> idle, 7, app, "dev1", 1, "s1", "Home");
	}

	private void start() {
		init(null);
		// service.timer appears only after the consent reply has been handled on the main looper,
		// so its presence means collection is on.
		await(() -> service.timer != null);
	}

	private static Bundle metaData(boolean statisticsLog, boolean debugLog) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("Statistics_LOG", statisticsLog);
		bundle.putBoolean("Debug_LOG", debugLog);
		return bundle;
	}

	/** Polls the condition for up to 10 s. */
	private static void poll(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	/** Idles the main looper, where replies are handled, until the condition holds. */
	private static void await(BooleanSupplier condition) {
		poll(() -> {
			// Runs posted replies on each round, since HTTP callbacks reach the service only
			// through the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			return condition.getAsBoolean();
		});
	}

	/** Waits for the reply to the server's given post to reach the main looper, then handles it. */
	private void awaitReply(int posts) {
		// The post counter rises before the reply is written, and a looper that is not idle shows
		// the callback is already posted; idling any earlier would run nothing.
		poll(() -> server.posts() >= posts && !shadowOf(Looper.getMainLooper()).isIdle());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives a request that must not be made the time to show up. */
	private static void settle() {
		sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the clock move on, so that the next record is stored later. */
	private static void tick() {
		long now = System.currentTimeMillis();
		// Spins until the millisecond changes, so consecutive inserts get distinct times.
		while (System.currentTimeMillis() == now) {
			Thread.onSpinWait();
		}
	}

	private StatisticsDBHelper db() {
		return StatisticsDBHelper.getInstance(app);
	}

	private void flush() {
		// Runs the queue task at once instead of waiting for timerQueue.
		service.taskQueue.run();
	}

	/** The database's rows as sendInfo posts them, each without its time. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (String record : db().queryStatisticsAll().split(";")) {
			if (!record.isEmpty()) {
				// Cuts from the last pipe on, e.g. 7|dev1|s1|1|P1||late||<millis> becomes
				// 7|dev1|s1|1|P1||late|.
				rows.add(record.substring(0, record.lastIndexOf('|')));
			}
		}
		return rows;
	}

	/** The records that the server received, each without its time. */
	private List<String> sent() {
		List<String> sent = new ArrayList<>();
		for (String[] fields : server.records()) {
			sent.add(String.join("|", Arrays.copyOf(fields, fields.length - 1)));
		}
		return sent;
	}

	private void fill(int count) {
		for (int i = 0; i < count; i++) {
			service.insertStat("P1", "a" + i);
		}
		flush();
	}

	@Test
	public void consentTurnsCollectionOnAndDropsEarlierEvents() {
		init(null);
		// This is stored before the consent reply is handled, so it must not reach the database.
		service.insertStat("P1", "early");
		await(() -> service.timer != null);
		assertEquals(1, server.consentAsks());
		service.insertStat("P1", "late");
		flush();
		assertEquals(Arrays.asList("7|dev1|s1|1|P1||late|"), rows());
	}

	@Test
	public void refusalTurnsCollectionOffAndAsksAgainAfterSevenDays() {
		server.setAllow(false);
		SharedPreferences preferences = app.getSharedPreferences("StatService", 0);
		long before = System.currentTimeMillis();
		init(null);
		await(() -> preferences.getLong("request_time", 0) != 0);
		assertTrue(preferences.getLong("request_time", 0) >= before);
		service.insertStat("P1", "open");
		flush();
		assertEquals(0, db().getSqlCount());

		// Six days back is still inside the seven-day wait, so this init must not ask again.
		preferences.edit().putLong("request_time", System.currentTimeMillis() - 6 * DAY).commit();
		init(null);
		settle();
		assertEquals(1, server.consentAsks());

		server.setAllow(true);
		// At seven days back the wait is over, so init asks again and, now allowed, starts the
		// timer.
		preferences.edit().putLong("request_time", System.currentTimeMillis() - 7 * DAY).commit();
		init(null);
		await(() -> service.timer != null);
		assertEquals(2, server.consentAsks());
	}

	@Test
	public void statisticsLogFalseAsksNothingAndRecordsNothing() {
		init(metaData(false, false));
		service.setUseStatistics(true);
		service.insertStat("P1", "open");
		flush();
		settle();
		// With Statistics_LOG false, init asks for no consent, and setUseStatistics(true) alone
		// does not get inserts stored.
		assertEquals(0, server.consentAsks());
		assertEquals(0, db().getSqlCount());
	}

	@Test
	public void debugLogFollowsMetaData() {
		init(metaData(true, false));
		assertTrue(ShadowLog.getLogsForTag("useStatist").isEmpty());
		init(metaData(true, true));
		assertEquals(1, ShadowLog.getLogsForTag("useStatist").size());
	}

	@Test
	public void recordingStoresTheFourFormsNewestFirst() {
		start();
		long before = System.currentTimeMillis();
		service.insertStat("P1");
		tick();
		service.insertStat("P1", "open");
		tick();
		service.insertStatRemark("P2", "buy", "x2");
		tick();
		service.insertStatRemark("P3", "note");
		// An insert with an empty page is not stored, so only four rows come back.
		service.insertStat("", "lost");
		flush();
		// Newest first; a missing action is stored as 0 and a missing remark as empty, e.g.
		// insertStatRemark("P3", "note") gives action 0 and remark note.
		assertEquals(Arrays.asList("7|dev1|s1|1|P3||0|note", "7|dev1|s1|1|P2||buy|x2", "7|dev1|s1|1|P1||open|",
				"7|dev1|s1|1|P1||0|"), rows());
		for (String record : db().queryStatisticsAll().split(";")) {
			long time = Long.parseLong(record.substring(record.lastIndexOf('|') + 1));
			assertTrue(time >= before && time <= System.currentTimeMillis());
		}
	}

	@Test
	public void sendInfoPostsOnlyAwayFromHomeAndDeletesOnOne() {
		start();
		service.insertStat("P1", "open");
		flush();
		service.sendInfo();
		service.insertStat("HOME");
		flush();
		service.sendInfo();
		settle();
		assertEquals(0, server.posts());

		tick();
		service.insertStat("P2");
		flush();
		List<String> rows = rows();
		// With P2 newest, one post carries all three rows, HOME included, and the reply of 1
		// deletes them.
		service.sendInfo();
		awaitReply(1);
		assertEquals(rows, sent());
		assertEquals(3, rows.size());
		assertEquals(0, db().getSqlCount());
	}

	@Test
	public void sendInfoKeepsRowsOnAnotherReply() {
		start();
		service.insertStat("P2");
		flush();
		server.setAllow(false);
		// A refusing server replies 0, and on that reply the row stays for a later send.
		service.sendInfo();
		awaitReply(1);
		assertEquals(1, db().getSqlCount());
	}

	@Test
	public void rowStoredAfterThePostWentOutSurvivesTheReply() {
		start();
		service.insertStat("P2");
		flush();
		service.sendInfo();
		poll(() -> server.posts() == 1);
		tick();
		// This is stored after the post left but before its reply is handled; the delete on reply
		// 1 must spare it.
		service.insertStat("P3", "later");
		flush();
		awaitReply(1);
		assertEquals(Arrays.asList("7|dev1|s1|1|P2||0|"), sent());
		assertEquals(Arrays.asList("7|dev1|s1|1|P3||later|"), rows());
	}

	@Test
	public void uploadCheckSendsAtOnceWhenIdle() {
		start();
		service.insertStat("P2");
		// Together with P2, this makes exactly Constants.DB_COUNT rows, the count at which the
		// upload check sends.
		fill(Constants.DB_COUNT - 1);
		service.task.run();
		// Idle at check time, so it posts directly and makes no idle-poll timer.
		assertNull(service.timer_idle);
		await(() -> server.posts() == 1);
		assertEquals(Constants.DB_COUNT, server.records().size());
	}

	@Test
	public void uploadCheckPollsIdlenessAndSendsNothingBelowDbCount() {
		start();
		service.insertStat("P2");
		// One row short of DB_COUNT, so the check posts nothing even while idle.
		fill(Constants.DB_COUNT - 2);
		service.task.run();
		settle();
		assertEquals(0, server.posts());

		fill(1);
		idle = false;
		service.task.run();
		// Busy at the threshold: the check starts timer_idle, which polls isIdle(), posts once it
		// turns true and then clears itself.
		assertNotNull(service.timer_idle);
		idle = true;
		await(() -> server.posts() == 1 && service.timer_idle == null);
		assertEquals(0, db().getSqlCount());

		// A second busy check after the reply gets a new idle poll, and it sends again.
		fill(Constants.DB_COUNT);
		idle = false;
		service.task.run();
		idle = true;
		await(() -> server.posts() == 2 && service.timer_idle == null);
	}

	@Test
	public void backstageSendDataRunsOnceUntilReset() {
		start();
		service.insertStat("P1", "open");
		tick();
		service.backstageSendData("P2", "leave");
		// backstageSendData stores its own record at once, without flush(), then sends both rows.
		assertEquals(2, db().getSqlCount());
		service.backstageSendData("P3", "again");
		assertEquals(2, db().getSqlCount());
		awaitReply(1);
		assertEquals(Arrays.asList("7|dev1|s1|1|P2||leave|", "7|dev1|s1|1|P1||open|"), sent());

		service.setHasDestory(false);
		service.insertStat("P4", "back");
		tick();
		service.backstageSendData("P5", "leave");
		awaitReply(2);
		assertEquals(Arrays.asList("7|dev1|s1|1|P5||leave|", "7|dev1|s1|1|P4||back|"), sent().subList(2, 4));
		assertNotNull(service.timer);
	}

	@Test
	public void onDestorySendsStopsTimersAndClosesTheDatabaseOnce() {
		start();
		SQLiteDatabase database = db().getWritableDatabase();
		service.insertStat("P1", "open");
		tick();
		service.onDestory("P2", "exit");
		assertNull(service.timer);
		assertNull(service.timerQueue);
		// onDestory also closes the database handle fetched before it.
		assertFalse(database.isOpen());
		service.onDestory("P3", "again");
		// The second onDestory stores nothing, so only P1 and P2 are left to send.
		assertEquals(2, db().getSqlCount());
		awaitReply(1);
		assertEquals(Arrays.asList("7|dev1|s1|1|P2||exit|", "7|dev1|s1|1|P1||open|"), sent());

		// Initialised again in the same process, it starts new timers.
		start();
		assertNotNull(service.timerQueue);
	}
}
