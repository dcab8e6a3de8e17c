/*
 * Builds one download row in the activity's layout and offers setters that change its mark, its
 * text and its progress bar. The row is appended to the given parent when it is constructed, so
 * rows appear in the order they are created. Its cancel button passes the parsed key to
 * DownloadManagerNewActivity.cancelDownload, so setKey must be called with a number first.
 */
package com.renmebex.geeta_sagar_demo.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmebex.geeta_sagar_demo.DownloadManagerNewActivity;
import com.renmebex.geeta_sagar_demo.R;

/**
 * One download row: a mark, the chapter's text, a progress bar and a cancel
 * button. It adds itself to the activity's view with the given id, and its
 * key is the queue position that the cancel button hands to the screen.
 */

public class ProgressRow {

	private ImageView mark;
	private TextView text;
	private ProgressBar progress;
	private String key;

	public ProgressRow(final Context context, int parentId) {
		// context must be an Activity, and a DownloadManagerNewActivity for the cancel button to
		// work; otherwise the casts throw ClassCastException.
		ViewGroup parent = ((Activity) context).findViewById(parentId);
		View row = LayoutInflater.from(context).inflate(R.layout.progress_row,
				parent, false);
		parent.addView(row);

		mark = row.findViewById(R.id.row_mark);
		text = row.findViewById(R.id.row_text);
		progress = row.findViewById(R.id.row_progress);

		// Cancel the download at this row's queue position
		row.findViewById(R.id.row_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((DownloadManagerNewActivity) context).cancelDownload(Integer
								.parseInt(key));
					}
				});
	}

	public void setTitle(String title) {
		text.setText(title);
	}

	public void setStatus(String status) {
		// Writes to the same TextView as setTitle, so a status replaces the title.
		text.setText(status);
	}

	public void setProgress(int percent) {
		progress.setProgress(percent);
	}

	public void hideProgress() {
		progress.setVisibility(View.GONE);
	}

	public void showPending() {
		mark.setImageResource(R.drawable.row_pending);
	}

	public void showCompleted() {
		mark.setImageResource(R.drawable.row_completed);
	}

	public void setKey(String key) {
		this.key = key;
	}

}
