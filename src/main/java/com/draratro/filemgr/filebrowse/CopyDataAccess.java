/*
 * Holds one list of FileInfo shared across the process, which setFileInfos stores and getFileInfos
 * hands back as the same list; after init, getFileInfos returns null until a list is set again.
 */
package com.draratro.filemgr.filebrowse;

import java.util.List;

/**
 * Eagerly created, process-wide holder for the files of the copy that the confirmation hands to
 * CopyService.
 */
public class CopyDataAccess {

	private static CopyDataAccess _instance = new CopyDataAccess();
	private List<FileInfo> fileInfos;

	public static CopyDataAccess getInstance(){
		return _instance;
	}

    /**
     * Does nothing: the instance is complete once the class has loaded.
     */
    public void setup() {
    }

	public void setFileInfos(List<FileInfo> infos) {
		fileInfos = infos;
	}

	public List<FileInfo> getFileInfos() {
		return fileInfos;
	}

	/**
	 * Drops the list rather than clearing it in place: CopyService keeps the list it read just
	 * before calling this.
	 */
	public void init() {
		fileInfos = null;
	}

}
