/*
 * Tests plugin updates and user downloads under Robolectric, with each test served by a fresh
 * local TestServer that is closed afterwards. The update tests put an update list into the config,
 * launch the host, advance the clock so the periodic check fires, and then run by hand the
 * services the app asked to start, in the order it asked. The download tests send user-click
 * intents straight to a DownloadService. A recorder added to DownloadTaskManager appends each
 * callback as a short string to the shared events list, and the assertions compare that list.
 */
package com.raldelia.gongjudashi;

import static com.raldelia.gongjudashi.HostTests.app;
import static com.raldelia.gongjudashi.HostTests.idleFor;
import static com.raldelia.gongjudashi.HostTests.launch;
import static com.raldelia.gongjudashi.HostTests.pluginFolder;
import static com.raldelia.gongjudashi.HostTests.setConfigParam;
import static com.raldelia.gongjudashi.HostTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.raldelia.gongjudashi.lib.commen.FileCheckUtil;
import com.raldelia.gongjudashi.lib.downloader.DownloadContent;
import com.raldelia.gongjudashi.lib.downloader.DownloadException;
import com.raldelia.gongjudashi.lib.downloader.DownloadService;
import com.raldelia.gongjudashi.lib.downloader.DownloadTaskListener;
import com.raldelia.gongjudashi.lib.downloader.DownloadTaskManager;
import com.raldelia.gongjudashi.lib.downloader.DownloadUtils;
import com.raldelia.gongjudashi.lib.downloader.data.AppItem;
import com.ryg.dynamicload.DLProxyService;
import com.ryg.dynamicload.internal.DLPluginManager;
import com.raldelia.gongjudashi.host.ConnectivityChangeListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** Plugin updates: HostUpdateService, DownloadService and DownloadTaskManager against a local server. */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {

	private TestServer server;
	/**
	 * Synchronized because download callbacks may append while the test thread polls the list in
	 * waitFor.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void start() throws Exception {
		// Clears static instances so listeners and tasks from an earlier test don't carry into
		// this one.
		HostTests.resetSingletons();
		server = new TestServer();
	}

	@After
	public void stop() {
		server.close();
	}

	/** Starts the service that was asked for last, as the system would. */
	private static <T extends android.app.Service> T runStartedService(Class<T> service) {
		// getNextStartedService removes the intent it returns, so callers must ask for services in
		// the order the app started them.
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
	}

	@Test
	public void connectedLaunchFetchesANewerPluginIntoThePluginFolder() throws Exception {
		server.files.put("Compass.pkd", Files.readAllBytes(new File(HostTests.TEST_PLUGINS, "Compass-2.apk").toPath()));
		server.files.put("GongJuDaShiHost.pkd", new byte[] { 1 });
		// Only sid 1 is newer than the bundled Compass (version 1). Sid 2 offers version 1 of the
		// host, which is not newer. Sid 3's name climbs out of the plugin folder. The assertion
		// below expects only the first to be fetched.
		setConfigParam("host_check_update", "["
				+ "{\"sid\":1,\"name\":\"Compass.pkd\",\"path\":\"" + server.url("Compass.pkd") + "\",\"md5\":\"\","
				+ "\"vcode\":2,\"force_up\":true,\"pknMinVCode\":1,\"hostMinVCode\":1},"
				+ "{\"sid\":2,\"name\":\"GongJuDaShiHost.pkd\",\"path\":\"" + server.url("GongJuDaShiHost.pkd") + "\",\"md5\":\"\","
				+ "\"vcode\":1,\"force_up\":true,\"pknMinVCode\":1,\"hostMinVCode\":1},"
				+ "{\"sid\":3,\"name\":\"../Compass.pkd\",\"path\":\"" + server.url("Compass.pkd") + "\",\"md5\":\"\","
				+ "\"vcode\":3,\"force_up\":true,\"pknMinVCode\":1,\"hostMinVCode\":1}]");
		launch(new Intent());
		final String compass = new File(pluginFolder(), "Compass.apk").getPath();
		assertEquals(1, FileCheckUtil.getApkFileVcode(app(), compass));

		// Advancing the clock a minute lets the scheduled update check run and ask for its
		// services.
		idleFor(60 * 1000);
		// The update runs in DLProxyService, which asks for DownloadService, so the two are
		// started in that order.
		final DLProxyService update = runStartedService(DLProxyService.class);
		runStartedService(DownloadService.class);
		waitFor("the update service to stop itself", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(update).isStoppedBySelf();
			}
		});
		// Drops cached apk data so the version code is read from the replaced file.
		HostTests.forgetApkAssets();
		assertEquals(2, FileCheckUtil.getApkFileVcode(app(), compass));
		assertEquals("entries that aren't newer or leave the plugin folder are skipped", Arrays.asList("Compass.pkd"),
				server.requests);
		// Only the installed Compass.apk remains, not the downloaded .pkd.
		assertFalse(new File(pluginFolder(), "Compass.pkd").exists());

		// A second launch must not downgrade the plugin to the bundled version 1.
		launch(new Intent());
		assertEquals("the bundled older Compass does not replace it", 2, FileCheckUtil.getApkFileVcode(app(), compass));
	}

	@Test
	public void connectivityChangeListenerRunsTheSameCheckAndFinishesAtOnce() throws Exception {
		launch(new Intent());
		idleFor(60 * 1000);
		// Clears the service queued by the launch check so the assertNull below sees only what the
		// listener starts.
		shadowOf(app()).getNextStartedService();
		// Without this the listener would treat the check as recently done.
		app().getSharedPreferences("pref", 0).edit().remove(ConnectivityChangeListener.PREF_KEY_LAST_UPDATE).commit();
		ConnectivityChangeListener listener = Robolectric.buildActivity(ConnectivityChangeListener.class).create().get();
		assertTrue(listener.isFinishing());
		// The listener starts nothing at once; the service shows up only after the clock moves on.
		assertNull(shadowOf(app()).getNextStartedService());
		idleFor(60 * 1000);
		assertEquals("com.raldelia.gongjudashi.host.service.HostUpdateService",
				shadowOf(app()).getNextStartedService().getStringExtra(DLPluginManager.EXTRA_CLASS));
	}

	/**
	 * The file name comes from sid, so item 1 is saved as item1.pkd in the download dir.
	 */
	private static AppItem item(int sid, String url) {
		AppItem item = new AppItem();
		item.sid = sid;
		item.vcode = 1;
		item.apk = url;
		item.name = "item" + sid + ".pkd";
		return item;
	}

	private static Intent click(AppItem item) {
		return new Intent(app(), DownloadService.class).putExtra(DownloadService.EXT_COMMAND, DownloadService.COMMAND_USER_CLICK)
				.putExtra(DownloadService.EXT_APPITEM, item);
	}

	private DownloadTaskListener recorder() {
		return new DownloadTaskListener() {
			public void downloadStarted(DownloadContent.DownloadTask task, int totalTask, int progressTask, long totalSize) {
				events.add(task.mDownloadItem.sid + " started " + totalSize);
			}

			public void downloadProgress(DownloadContent.DownloadTask task, int totalTask, int progressTask, long doneSize, long totalSize) {
			}

			public void downloadEnded(DownloadContent.DownloadTask task, int totalTask, int progressTask) {
				events.add(task.mDownloadItem.sid + " ended");
			}

			public void startConnecting(DownloadContent.DownloadTask task, int totalTask, int progressTask) {
			}

			public void endConnecting(DownloadContent.DownloadTask task, int totalTask, int progressTask, DownloadException exception) {
				// Logs whether the transfer failed together with the item's state at that moment.
				events.add(task.mDownloadItem.sid + (exception == null ? " complete" : " failed") + " state " + task.mDownloadItem.state);
			}

			public void refreshUI() {
			}

			public void downloadTaskDone(int totalTask, int progressTask, boolean success) {
				events.add("done " + success);
			}
		};
	}

	@Test
	public void userClicksStartPauseResumeAndOpenADownload() throws Exception {
		// Seed 1 gives the same 100000 bytes on every run, so the result can be compared byte for
		// byte.
		final byte[] apk = new byte[100000];
		new java.util.Random(1).nextBytes(apk);
		server.files.put("item1.pkd", apk);
		// The server sends 30000 bytes and then blocks on this latch, which lets the test pause
		// mid-transfer.
		server.hold = new CountDownLatch(1);
		server.holdAfter = 30000;
		File dir = Files.createTempDirectory("downloads").toFile();
		DownloadUtils.initDataDir(dir.getPath());
		final File temp = new File(dir, "item1.pkd.temp");
		final File done = new File(dir, "item1.pkd");
		DownloadTaskManager.getInstance(app()).addListener(recorder());
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		AppItem item = item(1, server.url("item1.pkd"));

		service.onStartCommand(click(item), 0, 1);
		waitFor("the first part", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return temp.length() == 30000;
			}
		});
		// A second click on a running item pauses it.
		service.onStartCommand(click(item), 0, 2);
		final DownloadContent.DownloadTask task = DownloadTaskManager.getInstance(app()).getDownloadTask(app(), "1", "1");
		assertEquals(DownloadTaskManager.STATE_PAUSED, task.mDownloadItem.state);
		// Releases the held response. The sleep and idle give a paused transfer the chance to
		// wrongly write more.
		server.hold.countDown();
		Thread.sleep(300);
		idleFor(0);
		assertEquals("the .temp file stays as it was", 30000, temp.length());
		assertFalse(done.exists());

		// A third click resumes, and the request asks for the rest from byte 30000.
		service.onStartCommand(click(item), 0, 3);
		waitFor("the rest", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return task.mDownloadItem.state == DownloadTaskManager.STATE_DOWNLOADED && events.contains("done true");
			}
		});
		assertEquals(Arrays.asList("item1.pkd", "item1.pkd bytes=30000-"), server.requests);
		assertArrayEquals(apk, Files.readAllBytes(done.toPath()));
		// "started" appears twice, once for the start and once for the resume, each with the full
		// size of 100000. The end callback reports state 4, the state the waitFor above checked.
		assertEquals(Arrays.asList("1 started 100000", "1 started 100000", "1 ended", "1 complete state 4", "done true"), events);

		// A click on a finished item opens the saved apk with the package installer type.
		service.onStartCommand(click(item), 0, 4);
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(done.getPath(), open.getData().getPath());
		assertEquals("application/vnd.android.package-archive", open.getType());
	}

	@Test
	public void failedTransfersEndInADownloadExceptionWithNothingAtTheFinalPath() throws Exception {
		File dir = Files.createTempDirectory("downloads").toFile();
		DownloadUtils.initDataDir(dir.getPath());
		// The URL is taken from a server that is then closed, so connecting to it is refused.
		TestServer closed = new TestServer();
		String refused = closed.url("item3.pkd");
		closed.close();
		DownloadTaskManager.getInstance(app()).addListener(recorder());
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// item2.pkd is not among the server's files, so this request fails on the server side.
		service.onStartCommand(click(item(2, server.url("item2.pkd"))), 0, 1);
		service.onStartCommand(click(item(3, refused)), 0, 2);
		waitFor("both ends", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return events.contains("done false");
			}
		});
		// Both items report a failure with state -1.
		assertTrue(events.toString(), events.containsAll(Arrays.asList("2 failed state -1", "3 failed state -1")));
		assertFalse(new File(dir, "item2.pkd").exists());
		assertFalse(new File(dir, "item3.pkd").exists());
		// The failed task stays registered with the manager.
		assertNotNull(DownloadTaskManager.getInstance(app()).getDownloadTask(app(), "2", "1"));
	}
}
