/*
 * Robolectric tests of the download screen, which fetch real files over HTTP from DownloadServer
 * serving stubs/files on localhost. AsyncTask background work goes to a paused executor, so each
 * test decides when downloads run. finishDownloads alternates that executor with the main looper
 * until nothing is queued. The screen keeps its queue in static fields, so resetQueue clears them
 * before every test. The tests check downloaded files, row texts and marks, chapter status in
 * DownloadDatabase and the text of the notification.
 */
package com.renmebex.geeta_sagar_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmebex.geeta_sagar_demo.helper.DownloadDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerNewActivityTest {

	private static HttpServer server;
	/**
	 * A new executor for every test, because JUnit creates a fresh instance for each test method;
	 * queued work waits here until runAll is called.
	 */
	private PausedExecutorService executor = new PausedExecutorService();

	@BeforeClass
	public static void startServer() throws Exception {
		server = DownloadServer.start(new File("stubs/files"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	// The queue is static and outlives each test's app. Downloads wait until the test runs them.
	@Before
	public void resetQueue() {
		// Routes AsyncTask background work to the paused executor instead of running it at once.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		DownloadManagerNewActivity.downloadTasks = null;
		DownloadManagerNewActivity.activeDownloads = 0;
		DownloadManagerNewActivity.nextIndex = 0;
		DownloadManagerNewActivity.completedCount = 0;
	}

	private void finishDownloads() {
		// Running the queued work posts results to the main looper, and draining the looper can
		// queue further downloads, so this repeats until the executor is empty.
		do {
			executor.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.hasQueuedTasks());
	}

	private static ActivityController<DownloadManagerNewActivity> downloadAll(String book) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadManagerNewActivity.class)
				.putExtra("selectedBookName", book);
		return Robolectric.buildActivity(DownloadManagerNewActivity.class, intent).setup();
	}

	private static File file(String folder, String fileName) {
		// Downloaded chapters are expected under the app's external files dir, in the book's
		// folder, named after file_name plus .sof; for example, Demo and chapter3 give
		// .../Demo/chapter3.sof.
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(
				".system data/SO/android/secured/" + folder), fileName + ".sof");
	}

	private static ViewGroup row(Activity activity, int i) {
		// Rows are the children of R.id.parent in creation order, so index i is the i-th queued
		// chapter.
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.parent)).getChildAt(i);
	}

	private static String rowText(Activity activity, int i) {
		return ((TextView) row(activity, i).findViewById(R.id.row_text)).getText().toString();
	}

	private static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	private static Notification notification() {
		// Takes the first notification only; NotificationHelper reuses one id, so its updates
		// replace the earlier notification rather than adding one.
		return notifications().get(0);
	}

	private static String notificationText() {
		return notification().extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void downloadAllFetchesEveryChapterOfTheDemoBook() throws Exception {
		Activity activity = downloadAll("Demo book").get();
		finishDownloads();

		String[] files = { "chapter1", "chapter 2", "chapter3", "chapter4" };
		for (int i = 0; i < files.length; i++) {
			assertTrue(file("Demo", files[i]).exists());
			assertEquals("Chapter " + (i + 1) + " is downloaded successfully", rowText(activity, i));
			ImageView mark = row(activity, i).findViewById(R.id.row_mark);
			assertEquals(R.drawable.row_completed, shadowOf(mark.getDrawable()).getCreatedFromResId());
		}
		// Chapter id 4 is the demo book's Chapter 4 in the seeded table, so this checks that the
		// last download also updated the database.
		assertEquals(1, new DownloadDatabase(activity).getDownloadStatus(4));
		// Four downloaded and none left; the text has two spaces before In queue.
		assertEquals("Downloaded: 4  In queue: 0", notificationText());
	}

	@Test
	public void paidBookFetchesFromItsUrlAndAMissingFileFails() throws Exception {
		Activity activity = downloadAll("Full book").get();
		finishDownloads();

		assertTrue(file("Full", "full1").exists());
		assertEquals("Chapter 1 is downloaded successfully", rowText(activity, 0));
		// full2 is not on the server, so the 404 fails that row, and the failed chapter still
		// counts as in queue.
		assertEquals("Chapter 2 failed to download", rowText(activity, 1));
		assertEquals("Downloaded: 1  In queue: 1", notificationText());
	}

	@Test
	public void chapterSentWithoutItsLengthFails() throws Exception {
		server.createContext("/demo/chapter3.sof", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A length of 0 makes HttpServer send the body chunked, without a Content-Length
				// header. The more specific context overrides the default handler for this path
				// only.
				exchange.sendResponseHeaders(200, 0);
				Files.copy(new File("stubs/files/demo/chapter3.sof").toPath(), exchange.getResponseBody());
				exchange.close();
			}
		});
		try {
			Activity activity = downloadAll("Demo book").get();
			finishDownloads();

			assertEquals("Chapter 3 failed to download", rowText(activity, 2));
			assertEquals("Downloaded: 3  In queue: 1", notificationText());
		} finally {
			// The server is shared by all tests, so the override must be removed even when an
			// assertion fails.
			server.removeContext("/demo/chapter3.sof");
		}
	}

	@Test
	public void downloadedChapterIsCountedAndASameSizeFileIsAlreadyDownloaded() throws Exception {
		// Marks Chapter 1 as downloaded and puts a copy of chapter 2 with the server's size in
		// place before the screen opens.
		new DownloadDatabase(RuntimeEnvironment.getApplication()).markDownloaded("Chapter 1", "Demo");
		FileOutputStream copy = new FileOutputStream(file("Demo", "chapter 2"));
		copy.write(Files.readAllBytes(new File("stubs/files/demo/chapter 2.sof").toPath()));
		copy.close();

		Activity activity = downloadAll("Demo book").get();
		assertEquals("Chapter 1", rowText(activity, 0));
		ImageView mark = row(activity, 0).findViewById(R.id.row_mark);
		assertEquals(R.drawable.row_completed, shadowOf(mark.getDrawable()).getCreatedFromResId());
		// The marked chapter counts as downloaded at once, before any download runs: 1 done and
		// the other 3 in queue.
		assertEquals("Downloaded: 1  In queue: 3", notificationText());
		finishDownloads();

		assertEquals("Chapter 2 is already downloaded", rowText(activity, 1));
		// Finding the same-size file also sets chapter id 2 to status 1.
		assertEquals(1, new DownloadDatabase(activity).getDownloadStatus(2));
	}

	@Test
	public void rowCancelSkipsARunningAndAPendingChapter() throws Exception {
		Activity activity = downloadAll("Demo book").get();
		// Cancelling the last row drops the queue count from 4 to 3, and cancelling the first row
		// drops it from 3 to 2; only chapters 2 and 3 then download.
		row(activity, 3).findViewById(R.id.row_cancel).performClick();
		assertEquals("Downloaded: 0  In queue: 3", notificationText());
		row(activity, 0).findViewById(R.id.row_cancel).performClick();
		assertEquals("Downloaded: 0  In queue: 2", notificationText());
		finishDownloads();

		assertEquals("Chapter 1 is cancelled", rowText(activity, 0));
		assertFalse(file("Demo", "chapter4").exists());
		assertEquals("Downloaded: 2  In queue: 0", notificationText());
	}

	@Test
	public void cancelAllCancelsTheRunningDownloads() throws Exception {
		Activity activity = downloadAll("Demo book").get();
		activity.findViewById(R.id.button_cancel_all).performClick();
		finishDownloads();

		// No download completes after cancel all, and the notification title, not its text,
		// reports the cancel.
		assertEquals(0, DownloadManagerNewActivity.completedCount);
		assertFalse(file("Demo", "chapter1").exists());
		assertFalse(file("Demo", "chapter4").exists());
		assertEquals("Downloads cancelled", notification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void minimiseLeavesDownloadsRunningAndReopeningRebuildsTheRows() throws Exception {
		ActivityController<DownloadManagerNewActivity> first = downloadAll("Demo book");
		first.get().findViewById(R.id.button_minimise).performClick();
		// Minimise finishes the screen while the static queue keeps its downloads.
		assertTrue(first.get().isFinishing());
		first.pause().stop().destroy();

		ActivityController<DownloadManagerNewActivity> second = downloadAll("Demo book");
		// Reopening for the same book rebuilds the four existing rows rather than queuing the
		// chapters again.
		assertEquals(4, ((ViewGroup) second.get().findViewById(R.id.parent)).getChildCount());
		finishDownloads();
		assertTrue(file("Demo", "chapter4").exists());

		// None running now: closing clears the queue and the notification
		second.get().findViewById(R.id.button_minimise).performClick();
		second.pause().stop().destroy();
		assertEquals(0, DownloadManagerNewActivity.downloadQueue.size());
		assertEquals(0, notifications().size());
	}

	@Test
	public void closedScreenStillDownloads() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadManagerNewActivity.class)
				.putExtra("selectedBookName", "Demo book").putExtra("keepActivityOpen", false);
		Activity activity = Robolectric.buildActivity(DownloadManagerNewActivity.class, intent).setup().get();
		// With keepActivityOpen false the screen finishes during setup, yet the queued downloads
		// still complete.
		assertTrue(activity.isFinishing());
		finishDownloads();

		assertTrue(file("Demo", "chapter4").exists());
	}

	@Test
	public void tappedChapterIsDownloadedAndQueuedOnce() throws Exception {
		Activity chapters = Robolectric.buildActivity(ChapterListActivity.class).setup().get();
		ListView list = chapters.findViewById(R.id.chapter_list);
		// Position 2 is the demo book's Chapter 3; the clicked view may be null because the
		// listener does not use it.
		list.performItemClick(null, 2, 2);
		Robolectric.buildActivity(DownloadManagerNewActivity.class,
				shadowOf(chapters).getNextStartedActivity()).setup();
		list.performItemClick(null, 2, 2);
		Activity activity = Robolectric.buildActivity(DownloadManagerNewActivity.class,
				shadowOf(chapters).getNextStartedActivity()).setup().get();

		// Tapping the same chapter again shows the already-queued toast and leaves one entry in
		// the queue.
		assertEquals(activity.getString(R.string.toast_file_already_queue), ShadowToast.getTextOfLatestToast());
		assertEquals(1, DownloadManagerNewActivity.downloadQueue.size());
		finishDownloads();
		assertEquals("Chapter 3 is downloaded successfully", rowText(activity, 0));
		assertTrue(file("Demo", "chapter3").exists());
	}

	@Test
	public void reopenedDownloadAllQueuesACancelledChapterAgain() throws Exception {
		ActivityController<DownloadManagerNewActivity> first = downloadAll("Demo book");
		// Chapter 4 is cancelled before closing; reopening download all queues it again and
		// completes it.
		row(first.get(), 3).findViewById(R.id.row_cancel).performClick();
		first.get().findViewById(R.id.button_minimise).performClick();
		first.pause().stop().destroy();

		Activity second = downloadAll("Demo book").get();
		finishDownloads();

		assertTrue(file("Demo", "chapter4").exists());
		assertEquals(1, new DownloadDatabase(second).getDownloadStatus(4));
	}

	@Test
	public void reopenedDownloadAllWithEveryChapterStarted() throws Exception {
		ActivityController<DownloadManagerNewActivity> first = downloadAll("Full book");
		first.get().findViewById(R.id.button_minimise).performClick();
		first.pause().stop().destroy();

		// Every chapter of the full book is already queued when the screen reopens, and the first
		// one still downloads.
		Activity second = downloadAll("Full book").get();
		finishDownloads();

		assertEquals("Chapter 1 is downloaded successfully", rowText(second, 0));
	}

}
