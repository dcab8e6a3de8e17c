/*
 * Plain holder filled by DownloadDatabase.getChapters; its boxed fields stay null until they are
 * set.
 */
package com.renmebex.geeta_sagar_demo.model;

/**
 * One chapter of a book as the download screen queues it. status 0 means not
 * downloaded, 1 downloaded.
 */

public class DownloadItem {

	public Integer id;
	public Integer bookId;
	public Integer status;
	public String name;
	public String fileName;

}
