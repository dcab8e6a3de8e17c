/*
 * SQLite store of books and their chapters, created and seeded with a demo book and a full book on
 * first open. getChapters joins chapters to books by book name and returns them in id order for
 * the list and download screens. getFolderName and getDownloadStatus read single values.
 * markDownloaded sets a chapter's status to 1, matching by chapter name within the book whose
 * folder is given.
 */
package com.renmebex.geeta_sagar_demo.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renmebex.geeta_sagar_demo.model.DownloadItem;

/**
 * Books (name and download folder) and their chapters (name, file name and
 * download status: 0 not downloaded, 1 downloaded).
 */

public class DownloadDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "downloads.db";
	private static final int DATABASE_VERSION = 1;

	public DownloadDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY, name TEXT, folder TEXT)");
		db.execSQL("CREATE TABLE chapters (id INTEGER PRIMARY KEY, book_id INTEGER,"
				+ " name TEXT, file_name TEXT, status INTEGER DEFAULT 0)");

		// Seed: the demo book and one paid book
		db.execSQL("INSERT INTO books VALUES (1, 'Demo book', 'Demo'), (2, 'Full book', 'Full')");
		// Chapter ids are assigned in insertion order: the demo book's chapters get 1 to 4 and the
		// full book's get 5 and 6, so chapter id 4 is the demo book's Chapter 4.
		db.execSQL("INSERT INTO chapters (book_id, name, file_name) VALUES"
				+ " (1, 'Chapter 1', 'chapter1'), (1, 'Chapter 2', 'chapter 2'),"
				+ " (1, 'Chapter 3', 'chapter3'), (1, 'Chapter 4', 'chapter4'),"
				+ " (2, 'Chapter 1', 'full1'), (2, 'Chapter 2', 'full2')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// The chapters of a book, in order
	public DownloadItem[] getChapters(String bookName) {
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT c.id, c.book_id, c.name, c.file_name, c.status FROM chapters c"
						+ " JOIN books b ON b.id = c.book_id WHERE b.name = ? ORDER BY c.id",
				new String[] { bookName });
		// The array is sized from the row count up front; an unknown book name gives an empty
		// array, not null.
		DownloadItem[] items = new DownloadItem[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++) {
			items[i] = new DownloadItem();
			items[i].id = cursor.getInt(0);
			items[i].bookId = cursor.getInt(1);
			items[i].name = cursor.getString(2);
			items[i].fileName = cursor.getString(3);
			items[i].status = cursor.getInt(4);
		}
		cursor.close();
		return items;
	}

	public String getFolderName(int bookId) {
		// stringForQuery throws SQLiteDoneException when no book has that id, rather than
		// returning null.
		return DatabaseUtils.stringForQuery(getReadableDatabase(),
				"SELECT folder FROM books WHERE id = ?", new String[] { "" + bookId });
	}

	/**
	 * Returns 0 or 1 for a seeded chapter; an unknown chapter id throws SQLiteDoneException.
	 */
	public int getDownloadStatus(int chapterId) {
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT status FROM chapters WHERE id = ?", new String[] { "" + chapterId });
	}

	// Marks the chapter of that name in the book kept in that folder
	public void markDownloaded(String chapterName, String folder) {
		getWritableDatabase().execSQL(
				"UPDATE chapters SET status = 1 WHERE name = ?"
						+ " AND book_id IN (SELECT id FROM books WHERE folder = ?)",
				new Object[] { chapterName, folder });
	}

}
