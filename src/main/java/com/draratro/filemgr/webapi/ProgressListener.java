package com.draratro.filemgr.webapi;

/**
 * Receives percentages from 0 to 100 on the thread that sends the request, not necessarily the UI
 * thread.
 */
public interface ProgressListener {

	/**
	 * progress可視化のためのリスナー
	 *
	 * @param p
	 *            進捗率 (%)
	 */
	public void progress(int p);

}
