/*
 * Holds one download's metadata and progress, and owns the thread doing the transfer.
 * beginDownload and cancelDownload switch the status and the thread. Each status change and each
 * new text status calls update, which posts MSGUPDATESTATUS with the bound DownloadItemView to
 * App's handler, and when no view is bound nothing is sent.
 */
package com.renravel.ex;

public class DownloadItem {

	public enum Status {
		READY, PAUSED, DONE, CURRENT, ERROR
	}

	private String title;
	private String href;
	private String type;
	/**
	 * Stays -1 until setLength is called.
	 */
	private long length = -1;
	private long bytedownloaded;
	private DownloadThread dt;
	private Status status = Status.READY;

	/**
	 * Cancels any previous thread before creating a new one, so dt only holds the newest thread.
	 * The status is set to CURRENT before the thread exists.
	 */
	public void beginDownload() {
		status = Status.CURRENT;
		if (dt != null)
			dt.cancel();
		dt = new DownloadThread(this);
		update();
	}

	public void cancelDownload() {
		// Acts only on a running download, and in every other state the call does nothing. The
		// text status is rebuilt from bytes downloaded and total length.
		if (status == Status.CURRENT) {
			if (dt != null)
				dt.cancel();
			status = Status.READY;
			checkReadyStatus();
			update();
		}
	}

	public void checkReadyStatus() {

		setTextstatus("загружено " + DownloadThread.makeMB(getBytedownloaded())
				+ " из " + DownloadThread.makeMB(getLength()));

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long getBytedownloaded() {
		return bytedownloaded;
	}

	public void setBytedownloaded(long bytedownloaded) {
		this.bytedownloaded = bytedownloaded;
	}

	public DownloadThread getDt() {
		return dt;
	}

	public void setDt(DownloadThread dt) {
		this.dt = dt;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	private String textstatus;

	public String getTextstatus() {
		return textstatus;
	}

	/**
	 * Setting the text also calls update, so the row shows it without a separate call.
	 */
	public void setTextstatus(String textstatus) {
		this.textstatus = textstatus;
		update();
	}

	/**
	 * Posts to the handler instead of touching views, so the redraw runs on the handler's thread
	 * whichever thread calls this.
	 */
	public void update() {
		if (bindview != null)
			App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(
					App.MSGUPDATESTATUS, bindview));
	}

	public DownloadItemView getBindview() {
		return bindview;
	}

	public void setBindview(DownloadItemView bindview) {
		this.bindview = bindview;
	}

	private DownloadItemView bindview;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	private String filename;
	private long lasttime;

	public long getLasttime() {
		return lasttime;
	}

	public void setLasttime(long lasttime) {
		this.lasttime = lasttime;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	private int priority;

}
