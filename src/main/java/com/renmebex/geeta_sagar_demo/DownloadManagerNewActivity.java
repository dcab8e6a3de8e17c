/*
 * Downloads book chapters for offline use. Each chapter is queued, gets a progress row keyed by
 * its queue position, and is started on the AsyncTask thread pool only while fewer than
 * maxConcurrent downloads are counted active. onCreate queues either the single selected chapter
 * or every chapter of the named book through queueDownload, which draws the row and creates a
 * DownloadTask at the same index; startNextDownloads then starts tasks in queue order. Each
 * finished task frees its slot, counts a true result as completed and starts the next waiting
 * item, so the queue drains itself. All queue state is static, so it outlives a closed screen
 * while downloads run, and a notification repeats the completed and remaining counts.
 */
package com.renmebex.geeta_sagar_demo;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renmebex.geeta_sagar_demo.model.DownloadItem;
import com.renmebex.geeta_sagar_demo.helper.ChapterTracker;
import com.renmebex.geeta_sagar_demo.helper.DownloadDatabase;
import com.renmebex.geeta_sagar_demo.helper.NotificationHelper;
import com.renmebex.geeta_sagar_demo.helper.Preferences;
import com.renmebex.geeta_sagar_demo.helper.ProgressRow;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Chapter download screen. Creates an individual progress bar for each
 * download item and runs the downloads as parallel AsyncTasks.
 */

public class DownloadManagerNewActivity extends Activity {

	/**
	 * Read from the intent and used only by loadBookChapters.
	 */
	private String bookName;

	// Global list for maintaing chapter scheduled to download and instance of
	// the download class which is Asynch task
	public  static ArrayList<DownloadItem> downloadQueue;
	/**
	 * Tasks are stored at the same index as their item in downloadQueue, so one queue position
	 * selects both the item and the task that downloads it.
	 */
	public static ArrayList<DownloadTask> downloadTasks;
	/**
	 * Rows keyed by queue position as a string, e.g. "2" for the third item; set to null in
	 * onDestroy because the rows belong to the destroyed screen.
	 */
	private static HashMap<String, ProgressRow> progressViews;

	/**
	 * Set in onCreate and read by the static updateProgress and by the tasks to reach resources;
	 * it refers to the most recently created instance.
	 */
	public static Context context;
	public static Activity activity;

	// Active downloads count for maintaing pool.variable to keep track of next
	// items index. Completed count variable to keep track of total
	// successfully downloaded chapters . Items which are in queue and failed
	// will be here in skipped id list and
	// apart from it cancelled items are kept in the cancelled index list
	public static int activeDownloads = 0;
	/**
	 * With 3 and five queued items, items 0 to 2 start at once, and item 3 starts only when a slot
	 * is freed by a finish or a cancel.
	 */
	public static int maxConcurrent = 3;
	/**
	 * Position of the next queue item startNextDownloads will consider; it only moves forward
	 * until the session state is reset.
	 */
	public static int nextIndex = 0;
	public static int completedCount = 0;
	/**
	 * Ids of items cancelled while their status field was 0; they are never started and are
	 * subtracted from the remaining count.
	 */
	public static ArrayList<Integer> skippedIds;

	/**
	 * When false, queueDownload calls finish after drawing each row, so the downloads carry on
	 * without the screen.
	 */
	private boolean keepOpen;
	static DownloadDatabase database;

	public static NotificationHelper notifier;

	/**
	 * Queue positions cancelled by the user, stored as strings such as "3"; a reopened screen
	 * draws no row for them.
	 */
	private static ArrayList<String> cancelledIndexes;

	/**
	 * True from onCreate until onDestroy; task progress is written to rows only while it is true.
	 */
	public static boolean isActive;

	private Button cancelAllButton;
	private Button minimiseButton;

	public DownloadManagerNewActivity() {
		new Preferences();
		new ChapterTracker();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_activity_main);
		context = this;

		cancelAllButton = findViewById(R.id.button_cancel_all);
		minimiseButton = findViewById(R.id.button_minimise);

		isActive = true;
		activity = this;

		database = new DownloadDatabase(context);
		notifier = new NotificationHelper(this);

		// -------- Get Parameters --------

		getIntent().getIntExtra("appVersion", 0);

		// Defaults to true, so the screen stays open unless the caller asks otherwise.
		keepOpen = getIntent().getBooleanExtra("keepActivityOpen", true);

		// If pools are not else will run on already initialised pool. First
		// cross check that pool is running or not. If pool is free then clear
		// all pre-initialised arrays and cancel notification

		if (downloadQueue != null && downloadTasks != null && skippedIds != null) {

			// Non-null lists mean an earlier instance set up the static state. With no downloads
			// counted active that session is wiped, and the redraw loop below then finds an empty
			// queue.
			if (activeDownloads == 0) {

				Log.d("DownloadManagerNewActivityonCreate",
						"onCreate pool counter got zero");

				downloadQueue.clear();

				nextIndex = 0;
				completedCount = 0;
				skippedIds.clear();
				notifier.cancelNotification();
				cancelledIndexes.clear();
			}

			// Redraws a row for each surviving item that is neither cancelled by position nor
			// skipped by id. fireTask true keeps queueDownload from creating a second task or
			// counting a finished item twice.
			for (int i = 0; i < downloadQueue.size(); i++) {

				if (!cancelledIndexes.contains("" + i)
						&& !isSkipped(downloadQueue.get(i).id))
					queueDownload(i, true);
			}

		} else {
			// First launch in this process, or the session was reset in onDestroy: create the
			// shared lists that the rest of the code expects to exist.
			downloadTasks = new ArrayList<DownloadTask>();
			downloadQueue = new ArrayList<DownloadItem>();
			skippedIds = new ArrayList<Integer>();
			cancelledIndexes = new ArrayList<String>();
		}

		// Check the download type (all chapters of the selected book or only
		// the selected chapter)

		if (getIntent().getBooleanExtra("DOWNLOAD_ONLY_SELECTED_CHAPTER",false)) {
			DownloadItem downItemNew = ChapterListActivity.getSelectedChapter();

			// A chapter that is not yet queued is appended, given a row and a task at its new last
			// position, and scheduling starts.
			if (!isQueued(downItemNew)) {

				downloadQueue.add(downItemNew);
				queueDownload(downloadQueue.size() - 1, false);
				startNextDownloads();

			} else {

				// A chapter that is queued but was skipped by an earlier cancel is appended again
				// at a new position with a fresh task. Its id is removed from skippedIds so
				// startNextDownloads will run it; remove gets an Integer, so it removes by value,
				// not by index.
				if (isSkipped(downItemNew.id)) {
					downloadQueue.add(downItemNew);
					queueDownload(downloadQueue.size() - 1, false);
					DownloadManagerNewActivity.skippedIds.remove(downItemNew.id);
					startNextDownloads();
				} else {
					// A chapter that is queued and not skipped is either running or waiting, so
					// only a message is shown.
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.toast_file_already_queue),
							Toast.LENGTH_SHORT).show();
				}
			}

		} else {

			bookName = getIntent().getStringExtra("selectedBookName");
			// Queues all chapters of the book under the same rules as the single-chapter path
			// above.
			loadBookChapters();

		}

		// check is any download will remain or not
		if (notifier != null) {
			// Remaining counts items that are neither completed nor skipped; e.g. 10 queued, 4
			// completed and 2 skipped gives 4.
			int remain = downloadQueue.size()
					- (DownloadManagerNewActivity.completedCount + skippedIds
							.size());
			Log.d("DownloadManagerNewActivity", "Download remain  " + remain);
			// set notification
			notifier.showNotification(
					getResources().getString(
							R.string.notification_downloading_progress),
					context.getResources().getString(R.string.download_complted)
							+ DownloadManagerNewActivity.completedCount
							+ "  "
							+ context.getResources().getString(
									R.string.download_queue) + remain,
					"TRACK DOWNLOADED");
		}

		// Cancel All button functionality
		cancelAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels each task still running or waiting. activeDownloads is decremented once
				// per list entry, stopping at zero. The decrement is needed here because AsyncTask
				// calls onCancelled instead of onPostExecute after a cancel, so the task never
				// frees its own slot.
				if (downloadTasks != null && downloadTasks.size() > 0) {
					Log.d("DownloadManagerNewActivityAsych cancel", ""
							+ downloadTasks.size());
					for (int i = 0; i < downloadTasks.size(); i++) {
						Log.d("Asych cancel", i + "cancel");

						if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING
								|| downloadTasks.get(i).getStatus() == AsyncTask.Status.PENDING) {
							downloadTasks.get(i).cancel(true);
						}

						if (DownloadManagerNewActivity.activeDownloads != 0)
							DownloadManagerNewActivity.activeDownloads--;

					}

					notifier.showNotification(getResources().getString(R.string.notification_downloading_cancel), "", "TRACK DOWNLOAD FAILED");

				}			}
		});

		// Minimize button functionality
		minimiseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Removes the ongoing notification if a helper was ever created; it can be called without an
	 * instance.
	 */
	public static void resetNotifications() {

		if (notifier != null) {
			notifier.cancelNotification();
		}

	}

	/**
	 * Same cancellation loop as the Cancel All button, but static and without the notification
	 * update, so it works without an instance.
	 */
	public static void cancelAllDownloads() {

		if (downloadTasks != null && downloadTasks.size() > 0) {
			Log.d("Asych cancel", "" + downloadTasks.size());
			for (int i = 0; i < downloadTasks.size(); i++) {
				Log.d("Asych cancel", i + "cancel");

				if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING
						|| downloadTasks.get(i).getStatus() == AsyncTask.Status.PENDING) {
					downloadTasks.get(i).cancel(true);
				}

				if (DownloadManagerNewActivity.activeDownloads != 0)
					DownloadManagerNewActivity.activeDownloads--;

			}

		}
	}

	/**
	 * Inserts at the given position rather than appending, which keeps task indexes equal to queue
	 * positions. The position must not exceed the current task count, or add throws
	 * IndexOutOfBoundsException.
	 */
	private void createDownloadTask(int position) {
		DownloadTask task = new DownloadTask();

		downloadTasks.add(position, task);
		Log.d("DownloadManagerNewActivity", "createAsychPool " + position);
	}

	/**
	 * nextIndex must be below the queue size on entry, since the item is read before any check.
	 * Each pass either steps over a skipped item, or, if a slot is free, runs that position's task
	 * and recurses to fill more slots. With no free slot the loop stops and nextIndex stays put,
	 * so a finishing task resumes from the same item.
	 */
	public final void startNextDownloads() {
		while (true) {
			database = new DownloadDatabase(context);
			String folder = database.getFolderName(
					downloadQueue.get(nextIndex).bookId.intValue());

			// Check is demo or paid chapter as url is different according
			String url;
			// A folder name containing Demo or demo selects the demo base URL; e.g. folder "Demo
			// Book" and file name "ch1" give that base URL followed by "ch1.sof".
			if (folder.contains("Demo") || folder.contains("demo")) {
				url = context.getResources().getString(R.string.demo_download_url)
						+ downloadQueue.get(nextIndex).fileName + ".sof";
			} else {

				url = context.getResources().getString(R.string.paid_download_url)
						+ downloadQueue.get(nextIndex).fileName + ".sof";

			}

			if (!isSkipped(downloadQueue.get(nextIndex).id)) {
				if (activeDownloads < maxConcurrent
						&& nextIndex < downloadQueue.size()) {
					// executeOnExecutor with the thread pool lets tasks run side by side, because
					// plain execute would run them one at a time on the serial executor. The
					// parameters are the URL, the position as a string and the folder.
					downloadTasks.get(nextIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { url, "" + nextIndex, folder });
					nextIndex++;
					activeDownloads++;
					// Recursion fills the remaining free slots; each inner call stops as soon as
					// none are left.
					if (nextIndex < downloadQueue.size())
						startNextDownloads();
				}
				break;
			} else {
				nextIndex++;
				if (nextIndex >= downloadQueue.size())
					break;
			}
		}
	}

	/**
	 * Returns false while the list is missing or empty, so it can be called before onCreate has
	 * created it.
	 */
	private static boolean isSkipped(Integer id) {
		if (skippedIds == null || skippedIds.size() <= 0) {
			return false;
		}
		return skippedIds.contains(id);
	}

	/**
	 * Compares ids, so a chapter anywhere in the queue, including a skipped one, counts as queued.
	 * Returns false before the queue exists.
	 */
	private static boolean isQueued(DownloadItem item) {
		if (downloadQueue != null) {
			for (int i = 0; i < downloadQueue.size(); i++) {

				if (item.id.equals(downloadQueue.get(i).id))
					return true;
			}
			return false;

		}
		return false;

	}

	/**
	 * New ids are appended with a row and a task; skipped ids are queued again and removed from
	 * skippedIds; ids already queued and not skipped are ignored silently. Scheduling starts once,
	 * after the whole book is queued.
	 */
	private void loadBookChapters() {
		DownloadItem[] downloadItems = database
				.getChapters(bookName);

		if (downloadItems != null && downloadItems.length > 0) {
			for (int i = 0; i < downloadItems.length; i++) {

				if (!isQueued(downloadItems[i])) {
					downloadQueue.add(downloadItems[i]);

					queueDownload(downloadQueue.size() - 1, false);
				} else {

					if (isSkipped(downloadItems[i].id)) {
						downloadQueue.add(downloadItems[i]);
						queueDownload(downloadQueue.size() - 1, false);
						DownloadManagerNewActivity.skippedIds
								.remove(downloadItems[i].id);
					}
				}

			}

			if (nextIndex < downloadQueue.size())
				startNextDownloads();
		}
	}

	/**
	 * Draws the row for the item at position according to its stored download status. Status 0
	 * shows a pending row. Status 1 shows a finished row and, for a new item, counts it as
	 * completed. For a new item (fireTask false) either status also creates the task at the same
	 * position, so later indexes stay aligned. Other status values get no row and no task. The
	 * method always returns true.
	 */
	private boolean queueDownload(int position, boolean fireTask) {

		int downloadStatus = database.getDownloadStatus(
				downloadQueue.get(position).id.intValue());

		if (downloadStatus == 0) {

			if (progressViews == null) {
				progressViews = new HashMap<String, ProgressRow>();

				Log.d("DownloadManagerNewActivityonProgressUpdate ",
						"new hash Map created ");
			}

			int remaining = downloadQueue.size()
					- (DownloadManagerNewActivity.completedCount + skippedIds
							.size());
			notifier.showNotification(getResources().getString(R.string.notification_downloading_progress), context.getResources().getString(R.string.download_complted)
					+ DownloadManagerNewActivity.completedCount + "  "+ context.getResources().getString(R.string.download_queue)
					+ remaining, "TRACK DOWNLOADED");
			
			ProgressRow view = new ProgressRow(context,
					R.id.parent);

			// The same string key is later used by updateProgress to find this row.
			progressViews.put("" + position, view);
			view.setTitle(downloadQueue.get(position) .name + " "
					+ getResources().getString(R.string.is_pending));
			view.setKey("" + position);
			view.setProgress(0);
			view.showPending();
			
			// fire the download task only for new item. for old item it it
			// already running or processed
			if (fireTask == false) {
				createDownloadTask(position);

			}
		}

		// Check chapter was already downloaded before
		else if (downloadStatus == 1) {

			if (progressViews == null) {
				progressViews = new HashMap<String, ProgressRow>();

				Log.d("DownloadManagerNewActivityonProgressUpdate ",
						"new hash Map created ");
			}

			ProgressRow view = new ProgressRow(context,
					R.id.parent);

			progressViews.put("" + position, view);
			view.setTitle(downloadQueue.get(position).name);

			view.setKey("" + position);
			view.setProgress(0);
			view.hideProgress();
			view.showCompleted();
			// Counted only for a new item, so redrawing a reopened screen does not count it again.
			if (fireTask == false) {
				completedCount++;
				createDownloadTask(position);

			}

			int remaining = downloadQueue.size()
					- (DownloadManagerNewActivity.completedCount + skippedIds
							.size());
			notifier.showNotification(getResources().getString(R.string.notification_downloading_progress), context.getResources().getString(R.string.download_complted)
					+ DownloadManagerNewActivity.completedCount + "  "+ context.getResources().getString(R.string.download_queue)
					+ remaining, "TRACK DOWNLOADED");

		}

		// Runs after every queued item, so the first call closes the screen while the static queue
		// continues.
		if (keepOpen == false) {
			finish();
		}

		return true;
	}

	/**
	 * Looks up the row by position, then shows the message and the percentage. A message
	 * containing the success text switches the row to its finished state. Failures, such as a null
	 * map after onDestroy or a non-numeric progress string, are caught and printed rather than
	 * stopping the calling task.
	 */
	public static void updateProgress(String message, int index, String progress) {
		try {
			ProgressRow view = progressViews
					.get("" + index);
			view.setStatus(message);

			view.setProgress(Integer.parseInt(progress));
			if (message.contains(context.getResources().getString(R.string.is_downloaded_successfully))) {
				view.hideProgress();

				view.showCompleted();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Wires the title bar each time the screen resumes: back closes it, menu opens the options
	 * menu.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		ImageButton back = findViewById(R.id.title_back_button);
		ImageButton menu = findViewById(R.id.title_menu_button);
		TextView title = findViewById(R.id.window_title);

		title.setText(getResources().getString(R.string.app_label));

		// Back button
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		// Menu button
		menu.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openOptionsMenu();
			}
		});

	}
	/**
	 * Tasks keep running after the screen closes because the queue state is static. With none
	 * counted active the whole session is reset; downloadTasks becomes null so the next onCreate
	 * takes the first-launch branch. Otherwise the notification is refreshed while items still
	 * wait for a slot.
	 */
	@Override
	protected void onDestroy() {

		Log.d("DownloadManagerNewActivityonDestroy", "onDestroy");
		isActive = false;
		progressViews = null;

		if (activeDownloads == 0) {

			Log.d("DownloadManagerNewActivityonDestroy",
					"onDestroy pool counter got zero");

			downloadQueue.clear();

			nextIndex = 0;
			downloadTasks = null;
			completedCount = 0;
			skippedIds.clear();
			notifier.cancelNotification();
			cancelledIndexes.clear();

		}

		else {
			if (nextIndex < downloadQueue.size()
					&& activeDownloads < maxConcurrent) {

				notifier.showNotification(context.getResources().getString(R.string.notification_downloading_progress),
						context.getResources().getString(R.string.download_complted) + completedCount + "  "+ context.getResources().getString(R.string.download_queue)
								+ (downloadQueue.size() - (completedCount + skippedIds.size())),
						"TRACK DOWNLOADED");

			}

		}

		super.onDestroy();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		Log.d("OnBackPress", "OnBackPress");
	}

	// Cancel the asynchronous task with its respective index

	public final void cancelDownload(int position) {
		// Only a RUNNING task is cancelled, and only that frees a slot. The item is marked skipped
		// when its status field is 0, so a task still PENDING is never started. Then the position
		// is recorded, the notification is recounted and a freed slot is refilled.
		if (downloadTasks != null)
			try {
				Log.d("DownloadManagerNewActivity", "cancelAsych :" + position
						+ " status is " + downloadTasks.get(position).getStatus());

				if (downloadTasks.get(position).getStatus() == AsyncTask.Status.RUNNING) {
					downloadTasks.get(position).cancel(true);

					if (activeDownloads != 0) {
						activeDownloads--;
					}

				}

				if (downloadQueue.get(position).status.intValue() == 0) {

					DownloadManagerNewActivity.skippedIds
							.add(downloadQueue.get(position).id);
				}
				DownloadManagerNewActivity.cancelledIndexes.add("" + position);

				int remaining = downloadQueue.size()
						- (DownloadManagerNewActivity.completedCount + DownloadManagerNewActivity.skippedIds
								.size());
				notifier.showNotification(context.getResources()
						.getString(R.string.notification_downloading_progress),
						context.getResources().getString(R.string.download_complted)
								+ DownloadManagerNewActivity.completedCount + "  "
								+ context.getResources().getString(R.string.download_queue)
								+ remaining, "TRACK DOWNLOADED");
				if (nextIndex < downloadQueue.size()
						&& activeDownloads < maxConcurrent) {
					startNextDownloads();
				}

			} catch (Exception e) {

				if (e instanceof IndexOutOfBoundsException) {
					downloadQueue.remove(position);

				}
			}
	}

	
	/**
	 * Asynch task for parallel downloading. Its creating instance per chapter
	 * and cancelling the process by its position index.
	 */
	final class DownloadTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Queue position of this task's item, taken from the second parameter at the start of
		 * download; every callback uses it to find the row and the name.
		 */
		private int index;
		private String folder;

		// call before asynchronous process started
		@Override
		protected final void onPreExecute() {
			
			super.onPreExecute();

		}

		// call after asynchronous process completed
		@Override
		protected final void onPostExecute(Object result) {
			
			// The Boolean from download; true only when a new file was written in full and matched
			// Content-Length.
			Boolean success = (Boolean) result;
			super.onPostExecute(success);

			// Frees the slot whether the download succeeded or failed.
			if (activeDownloads != 0)
				activeDownloads--;

			// download returns false for an already present file, a cancel, an incomplete file or
			// an exception. Only a true result is counted as completed.
			if (success == true) {
				completedCount++;
				int remaining = downloadQueue.size()
						- (DownloadManagerNewActivity.completedCount + skippedIds
								.size());
				notifier.showNotification(context.getResources().getString(R.string.notification_downloading_progress), context.getResources().getString(R.string.download_complted)
						+ DownloadManagerNewActivity.completedCount + "  "+ context.getResources().getString(R.string.download_queue)
						+ remaining, "TRACK DOWNLOADED");
				
			}

			// Refills the freed slot when items are waiting. The size above 1 test means a
			// one-item queue never schedules from here.
			if (DownloadManagerNewActivity.nextIndex < DownloadManagerNewActivity.downloadQueue
					.size()
					&& DownloadManagerNewActivity.activeDownloads < DownloadManagerNewActivity.maxConcurrent
					&& DownloadManagerNewActivity.downloadQueue.size() > 1) {

				DownloadManagerNewActivity.this.startNextDownloads();
			}
		}

		// call in between asynchronous process to publish progress percentage
		// and path status
		@Override
		protected final void onProgressUpdate(Object... values) {
			
			// publishProgress is given a String[], which Java passes as the varargs array itself,
			// so this cast holds. A first element of "-1" marks status text in the second element;
			// otherwise the first element is the percentage.
			String[] msg = (String[]) values;
			super.onProgressUpdate(msg);

			if (msg[0].equals("-1")) {

				// publish path status
				if (isActive) {
					updateProgress(msg[1], index, "0");
				}
			} else {
				// publish progress percentage
				if (isActive) {
					updateProgress(
							downloadQueue.get(index).name,
							index, msg[0]);
				}
			}
		}

		// call when asynch task is cancelled
		@Override
		protected final void onCancelled() {
			// Reached instead of onPostExecute after a cancel, so the slot count is left to the
			// code that cancelled the task.
			super.onCancelled();
			updateProgress(
					downloadQueue.get(index).name+ " "
							+ context.getResources().getString(R.string.is_cancel),
					index, "0");
		}

		@Override
		protected final Object doInBackground(Object... params) {
			return (download((String[]) params));
		}

		private Boolean download(String... params) {

			// Set on the background thread before the first publishProgress, so the UI callbacks
			// never read an unset index.
			this.index = Integer.parseInt(params[1]);
			this.folder = params[2];

			publishProgress(new String[] { "-1", downloadQueue.get(index).name + " "
					+ context.getResources().getString(R.string.is_started) });

			Log.d("DownloadManagerNewActivitydownload ",
					"path " + ".system data" + "/SO/android/secured");
					Log.d("DownloadManagerNewActivitydownload ",
							"progress "
									+ downloadQueue.get(index).bookId);

			// Files go to a folder-specific path inside the app's external files directory.
			File SD = context.getExternalFilesDir(".system data" + "/SO/android/secured/"
					+ folder);

			try {

				String file_path = SD.getAbsolutePath();

				String url = params[0];
				// Only spaces are encoded; e.g. "ch 1.sof" becomes "ch%201.sof".
				url = url.replaceAll(" ", "%20");
				URL u = new URL(url);

				URLConnection conn = u.openConnection();
				conn.connect();

				int lengthOfFile = conn.getContentLength();

				// Check file is already downloaded before or not
				File file = new File(file_path + "/" + downloadQueue.get(index).fileName + ".sof");
				long filesize = file.length();

				// An existing file whose length equals Content-Length is treated as already
				// downloaded. The database is marked and false is returned, so onPostExecute does
				// not count it as completed.
				if (file.exists()) {

					if (filesize == conn.getContentLength()) {
						Log.e("DownloadManagerNewActivityDownload Asych",
								"file is already downloaded");

						publishProgress(new String[] { "-1", downloadQueue.get(index).name + " "
								+ context.getResources().getString(R.string.is_already_downloaded) });

						database.markDownloaded(downloadQueue.get(index).name, folder);
						return false;
					}
					// size differs from the server file
					else {
						// A directory at the file path is removed. A shorter regular file is
						// simply truncated and rewritten by the FileOutputStream below.
						if (file.isDirectory()) {
							file.delete();
						}
					}
				}

				// input stream to read file
				InputStream input = new BufferedInputStream(u.openStream(),
						100000);

				// Output stream to write file
				OutputStream output = new FileOutputStream(SD.getAbsolutePath()+ "/" + downloadQueue.get(index).fileName + ".sof");

				// Reads in 2048-byte chunks; each chunk publishes a progress value before it is
				// written.
				byte data[] = new byte[2048];

				long total = 0;
				int count;

				while ((count = input.read(data)) != -1) {

					// Cancellation is checked between reads. On cancel the streams are closed, and
					// a file whose length differs from the server's is deleted.
					if (isCancelled()) {

						publishProgress(new String[] {
								"-1",
								downloadQueue.get(index).name + " "
										+ context.getResources().getString(R.string.is_cancel) });

						// Flushing output
						output.flush();

						// Closing streams
						output.close();
						input.close();

						// Delete the file if exist
						if (file.exists() && file.length() != conn.getContentLength()) {
							file.delete();
						}
						if (file.isDirectory()) {
							file.delete();
						}

						return false;
					}

					total += count;

					// E.g. 512000 of 2048000 bytes gives 25; total is a long, so the
					// multiplication does not overflow on large files. A Content-Length of 0
					// throws ArithmeticException, which ends in the failure path.
					int progress = (int) (total * 100 / lengthOfFile);

					publishProgress(new String[] { "" + progress });
					Log.d("DownloadManagerNewActivitydownload " + index,
							"progress " + progress);

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

				// Completeness is judged only by comparing the final file length with
				// Content-Length. Any other file is deleted and the download fails.
				if (file.length() == lengthOfFile) {
					Log.d("DownloadManagerNewActivitydownload activity", ""
							+ database);

					// database
					database.markDownloaded(downloadQueue.get(index).name,
							folder);

					publishProgress(new String[] { "-1", downloadQueue.get(index).name + " "
							+ context.getResources().getString(R.string.is_downloaded_successfully) });

				} else {
					// file not completelt dowloaded
					Log.d("DownloadManagerNewActivitydownload activity",
							"file not downloaded completely");
					file.delete();
					publishProgress(new String[] { "-1", downloadQueue.get(index).name + " "
							+ context.getResources().getString(R.string.is_fail_to_download) });
					return false;
				}

			} catch (Exception e) {
				// Any URL, connection or I/O error reports failure on the row and returns false,
				// so nothing is counted as completed.
				Log.d("DownloadManagerNewActivityDownload Asych",
						"ERROR...." + e.getMessage() + "--->" + e.toString());

				publishProgress(new String[] { "-1", downloadQueue.get(index).name + " "
						+ context.getResources().getString(R.string.is_fail_to_download) });
				return false;
			}
			// Reached only after a full write that matched Content-Length.
			return true;
		}

	}

}
