package com.galmeto.statistics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import statsserver.StatsServer;

/**
 * The library's example: plays the app's part under Robolectric against the stats server
 * stand-in, and prints what the server received. Run it with mvn -B test -Dtest=StatServiceExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StatServiceExample {

	@Test
	public void run() throws Exception {
		StatsServer server = new StatsServer(true);
		server.useAsProxy();
		Application app = RuntimeEnvironment.getApplication();
		// What the app's manifest declares as meta-data.
		Bundle metaData = new Bundle();
		metaData.putBoolean("Statistics_LOG", true);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

		StatService statService = StatService.getInstance();
		statService.init(new StatIdle() {
			public boolean isIdle() {
				return true;
			}
		}, 42, app, "device-1", 1, "session-1", "HomePage");
		waitForReply(() -> server.consentAsks() == 1);

		statService.insertStat("NewsPage");
		statService.insertStat("NewsPage", "share");
		statService.insertStatRemark("NewsPage", "comment", "first comment");
		statService.insertStatRemark("VideoPage", "opened from news");
		statService.backstageSendData("VideoPage", "background");
		waitForReply(() -> server.posts() == 1);
		System.out.println("rows left after the first send: " + StatisticsDBHelper.getInstance(app).getSqlCount());

		statService.setHasDestory(false);
		statService.insertStat("SettingsPage", "dark mode");
		statService.onDestory("SettingsPage", "exit");
		waitForReply(() -> server.posts() == 2);
		System.out.println("rows left after the last send: " + StatisticsDBHelper.getInstance(app).getSqlCount());

		System.out.println("the server received (userid|device|session|active|page||action|remark|time):");
		for (String[] fields : server.records()) {
			System.out.println("  " + String.join("|", fields));
		}
		server.stop();
	}

	/** Waits until the server has the request and its reply waits on the main looper, then handles it. */
	private static void waitForReply(BooleanSupplier requestArrived) throws InterruptedException {
		for (int i = 0; i < 1000 && (!requestArrived.getAsBoolean() || shadowOf(Looper.getMainLooper()).isIdle()); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
