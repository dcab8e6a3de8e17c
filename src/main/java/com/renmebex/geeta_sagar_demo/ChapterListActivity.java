/*
 * Shows the chapters of the book named by the selectedBookName extra, read from DownloadDatabase,
 * and opens the download screen for one chapter or the whole book. A tap stores the chapter in the
 * static selectedChapter and opens DownloadManagerNewActivity with only the
 * DOWNLOAD_ONLY_SELECTED_CHAPTER flag. The button instead passes the book name on.
 */
package com.renmebex.geeta_sagar_demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renmebex.geeta_sagar_demo.helper.DownloadDatabase;
import com.renmebex.geeta_sagar_demo.model.DownloadItem;

/**
 * Chapter list of one book (the demo book when none is given). A tapped
 * chapter is downloaded alone, and "Download all" downloads the whole book.
 */

public class ChapterListActivity extends Activity {

	/**
	 * Static, so it outlives this activity; it is null until the first tap, and each tap replaces
	 * it, so it holds the last tapped chapter.
	 */
	private static DownloadItem selectedChapter;

	public static DownloadItem getSelectedChapter() {
		return selectedChapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chapter_list);

		String bookName = getIntent().getStringExtra("selectedBookName");
		if (bookName == null)
			bookName = "Demo book";
		// A final copy is needed because bookName is reassigned above, and the button's anonymous
		// listener must capture a final value.
		final String selectedBookName = bookName;

		final DownloadItem[] chapters = new DownloadDatabase(this)
				.getChapters(selectedBookName);
		String[] names = new String[chapters.length];
		for (int i = 0; i < chapters.length; i++)
			names[i] = chapters[i].name;

		ListView list = findViewById(R.id.chapter_list);
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));

		// Download the tapped chapter only
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes chapters directly because names was built from that array in
				// the same order; for example, tapping the third row of the demo book picks
				// Chapter 3.
				selectedChapter = chapters[position];
				startActivity(new Intent(ChapterListActivity.this,
						DownloadManagerNewActivity.class).putExtra(
						"DOWNLOAD_ONLY_SELECTED_CHAPTER", true));
			}
		});

		// Download all chapters of the book
		findViewById(R.id.button_download_all).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(ChapterListActivity.this,
								DownloadManagerNewActivity.class).putExtra(
								"selectedBookName", selectedBookName));
					}
				});
	}

}
