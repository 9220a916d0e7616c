/*
 * Process-wide holder, reached through one eagerly created instance, for a file list and the
 * position in it. setShareData keeps the given list by reference. clear sets the position to -1
 * and the list to null.
 */
package com.draratro.filemgr.player;

import com.draratro.filemgr.filebrowse.FileInfo;

import java.util.List;

public class PlayerShareDataAccess {

	private static PlayerShareDataAccess _instance = new PlayerShareDataAccess();
	private int filePosition;
	private List<FileInfo> fileInfos;

	public static PlayerShareDataAccess getInstance(){
		return _instance;
	}

    public void setup() {
    }

	public void setShareData(int position, List<FileInfo> infos) {
		// データ保存
		filePosition = position;
		fileInfos = infos;
	}

	public int getFilePosition() {
		return filePosition;
	}

	public List<FileInfo> getFileInfos() {
		return fileInfos;
	}

	/**
	 * クリア
	 */
	public void clear() {
		filePosition = -1;
		fileInfos = null;
	}

}
