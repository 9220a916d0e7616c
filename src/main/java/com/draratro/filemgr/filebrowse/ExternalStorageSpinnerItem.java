package com.draratro.filemgr.filebrowse;

/**
 * 外部ストレージ一覧アイテム
 */
public class ExternalStorageSpinnerItem {

    /** 表示名 */
    public String dispName;
    /** 書き込み可 */
    public boolean writable;
    /** ファイルアクセス用ルートパス */
    public String rootPath;

    /**
     * コンストラクタ
     *
     * @param dispName 表示名
     * @param writable 書き込み可
     * @param rootPath ファイルアクセス用ルートパス
     */
    public ExternalStorageSpinnerItem(String dispName, boolean writable, String rootPath) {
        // Of these fields, the spinner adapter shows only dispName.
        this.dispName = dispName;
        this.writable = writable;
        this.rootPath = rootPath;
    }

    @Override
    public String toString() {
        // For logs only. The adapter sets dispName itself and does not show this text.
        return "ExternalStorageSpinnerItem [" + dispName + "," + writable + "," + rootPath + " ]";
    }

}
