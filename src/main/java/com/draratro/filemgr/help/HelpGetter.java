/*
 * Opens a locally stored HTML help set that matches the app's major.minor version and language,
 * downloading and unzipping it first when it is absent. open must be called first, because it
 * stores the activity and builds the paths that every later step reads. When no completed
 * extraction exists, GetHelpDownloadURLTask resolves a URL through VersionChecker. A confirm
 * dialog then starts DownloadHelpTask, whose success starts ExtractHelpTask, whose success calls
 * openHelp. The shared enFlg field is set when only English help is found, and it switches every
 * later step to the English directory.
 */
package com.draratro.filemgr.help;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.draratro.filemgr.R;
import com.draratro.filemgr.startup.VersionChecker;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.HttpTool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class HelpGetter {

    public enum HelpType {
        HELP, HELP_USB
    }

    /**
     * Marker written after a full extraction; its presence is the only test for a usable
     * current-language help set.
     */
    static final String HELP_UNZIP_SUCCESS_FLAG = "unzip_success";

    static final String HELP_INDEX_FILE_NAME = "index.html";

    /** ヘルプ保存用ディレクトリ名. */
    static final String HELP_DIRECTORY_NAME = ".help";

    /** USB保存用ディレクトリ名. */
    static final String HELP_USB_DIRECTORY_NAME = ".help_usb";

    /** SDカードにおけるヘルプファイルのディレクトリパス. */
    String helpDirPath = null;

    /** SDカードにおける英語版ヘルプファイルのディレクトリパス. */
    String helpEnDirPath = null;

    /**
     * Once English help replaces the current language, openHelp and ExtractHelpTask use
     * helpEnDirPath from then on.
     */
    boolean enFlg = false;

    /** ヘルプダウンロードURL取得タスク. */
    GetHelpDownloadURLTask mGetHelpDownloadURLTask = null;

    /** ヘルプダウンロードタスク. */
    DownloadHelpTask mDownloadHelpTask = null;

    /** ヘルプ解凍タスク. */
    ExtractHelpTask mExtractHelpTask = null;

    HelpType mHelpType;

    Activity mActivity;

    String pkgName;

    String pkgVer;

    String nowlang;

    String enlang;

    VersionChecker vc;

    VersionChecker.HelpInfo helpInfo;

    public HelpGetter(HelpType helpType) {
        mHelpType = helpType;
    }

    public void open(Activity activity) {
        mActivity = activity;

        createHelpFilePath();

        // A completed extraction opens at once. Otherwise the download chain starts, using a
        // VersionChecker bound to this activity.
        if (!checkStoredHelp()) {
            vc = new VersionChecker(mActivity);
            mGetHelpDownloadURLTask = new GetHelpDownloadURLTask();
            mGetHelpDownloadURLTask.exec();
        } else {
            openHelp();
        }
    }

    void createHelpFilePath() {
        if (mHelpType == HelpType.HELP) {
            pkgName = mActivity.getPackageName();
        } else if (mHelpType == HelpType.HELP_USB) {
            // HELP_USB looks up metadata under the package name with the _usm suffix.
            pkgName = mActivity.getPackageName() + "_usm";
        }
        PackageManager pm = mActivity.getPackageManager();
        if (pm == null) {
            return;
        }
        try {
            PackageInfo packageInfo = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo == null) {
                return;
            }
            // Keeps only major.minor, e.g. versionName 2.3.1 gives pkgVer 2.3. With fewer than
            // three dot-separated parts, the method returns before setting the language or the
            // paths.
            String[] pkgVerArray = packageInfo.versionName.split("\\.");
            if (pkgVerArray.length < 3) {
                return;
            }
            pkgVer = pkgVerArray[0] + "." + pkgVerArray[1];
        } catch (PackageManager.NameNotFoundException e) {
            LogMgr.warn("Package not found.", e);
        }
        nowlang = mActivity.getResources().getConfiguration().locale.getLanguage();
        // For Chinese the lowercase country is appended, e.g. zh with CN gives zh_cn. A country
        // equal to country_hk is replaced with the country of Traditional Chinese.
        if (nowlang.equals(Locale.CHINESE.toString())) {
            String country = mActivity.getResources().getConfiguration().locale.getCountry()
                    .toLowerCase(Locale.ENGLISH);
            if (country.equals(mActivity.getString(R.string.country_hk))) {
                // 香港のみ台湾に替える
                country = Locale.TRADITIONAL_CHINESE.getCountry().toLowerCase(Locale.ENGLISH);
            }
            nowlang = nowlang + "_" + country;
        }
        enlang = Locale.ENGLISH.toString();

        // The paths stay null if external storage has no directory.
        File sdcardDir = Environment.getExternalStorageDirectory();
        if (sdcardDir != null) {
            String sdcardPath = sdcardDir.getPath();
            helpDirPath = createFilePathPrefix(sdcardPath) + nowlang;
            LogMgr.debug("helpDirPath:", helpDirPath);
            helpEnDirPath = createFilePathPrefix(sdcardPath) + enlang;
            LogMgr.debug("helpEnDirPath:", helpEnDirPath);
        }
    }

    String createFilePathPrefix(String sdcardPath) {
        String dirName = HELP_DIRECTORY_NAME;
        if (mHelpType == HelpType.HELP_USB) {
            dirName = HELP_USB_DIRECTORY_NAME;
        }
        // Builds sdcard/auto_dir_parent/.help (or .help_usb)/pkgVer/ with a trailing separator, so
        // appending a language such as en gives the final directory.
        return sdcardPath + File.separator + mActivity.getString(R.string.auto_dir_parent) + File.separator + dirName
                + File.separator + pkgVer + File.separator;
    }

    /** ヘルプ保存確認.
     * @return ヘルプを保存済み(解凍済み)の場合はtrue. */
    boolean checkStoredHelp() {
        File unzipSuccess = new File(helpDirPath, HELP_UNZIP_SUCCESS_FLAG);
        return unzipSuccess.exists();
    }

    /**
     * Checks only that the English directory exists, not the unzip_success marker.
     */
    boolean checkStoredHelpEn() {
        File helpEnDir = new File(helpEnDirPath);
        return helpEnDir.exists();
    }

    /** ヘルプを開く. */
    void openHelp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String helpIndexPath;
        // Reads enFlg to pick either the English or the current-language index.html.
        if (enFlg) {
            helpIndexPath = helpEnDirPath + File.separator + HELP_INDEX_FILE_NAME;
        } else {
            helpIndexPath = helpDirPath + File.separator + HELP_INDEX_FILE_NAME;
        }
        intent.setDataAndType(Uri.fromFile(new File(helpIndexPath)), "text/html");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // If no app handles text/html, an error dialog is shown instead of the viewer.
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogMgr.debug("Activity not found.", e);
            ViewUtils.showErrorDialog(mActivity,
                    mActivity.getString(R.string.err_not_exist_ext_app), ViewUtils.NO_ACTION);
        }
    }

    void extractZipFile(File zipFile, String unZipDirPath) throws IOException {
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            // Canonical paths resolve .. and symbolic links. An entry such as ../x that resolves
            // outside the target aborts the whole extraction with an IOException.
            String canonicalDirPath = new File(unZipDirPath).getCanonicalPath();
            for (ZipEntry zipEntry = in.getNextEntry(); zipEntry != null; zipEntry = in.getNextEntry()) {
                String unZipFilePath = unZipDirPath + File.separator + zipEntry.getName();
                // 展開先ディレクトリ外への書き込みを防ぐ
                String canonicalFilePath = new File(unZipFilePath).getCanonicalPath();
                if (!canonicalFilePath.equals(canonicalDirPath)
                        && !canonicalFilePath.startsWith(canonicalDirPath + File.separator)) {
                    throw new IOException("Invalid zip entry:" + zipEntry.getName());
                }
                // Directory entries must be newly created. mkdirs returns false when the folder
                // already exists, and that also aborts the extraction.
                if (zipEntry.isDirectory()) {
                    File unZipDir = new File(unZipFilePath);
                    if (!unZipDir.mkdirs()) {
                        throw new IOException("Cannot create folder:" + unZipFilePath);
                    }
                } else {
                    LogMgr.debug("Extract:", unZipFilePath);
                    //write file
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(unZipFilePath));
                    // File entries need their parent folder to exist already; otherwise
                    // FileOutputStream throws and extraction ends. Data is copied one byte at a
                    // time through the buffered streams.
                    try {
                        for (int b = in.read(); b != -1; b = in.read()) {
                            out.write(b);
                        }
                    } finally {
                        out.close();
                    }
                }
            }
            //write UnzipSuccess file
            File unzipSuccess = new File(unZipDirPath, HELP_UNZIP_SUCCESS_FLAG);
            // The marker is written last, so checkStoredHelp only sees runs in which every entry
            // was extracted.
            if (!unzipSuccess.createNewFile()) {
                throw new IOException("Cannot create unzip success flag:" + unZipDirPath + File.separator
                        + HELP_UNZIP_SUCCESS_FLAG);
            }
        } finally {
            // The downloaded zip is deleted whether extraction succeeded or threw.
            in.close();
            //Zipファイルが残らないように削除
            deleteHelpFile(zipFile);
        }
    }

    /**
     * Deletes children before their folder. If listing fails, the folder is left in place, and
     * failed deletes are only logged.
     */
    void deleteHelpFile(File helpFile) {
        if (helpFile.isDirectory()) {
            File[] files = helpFile.listFiles();
            if (files == null) {
                return;
            }
            for (File fi : files) {
                deleteHelpFile(fi);
            }
        }
        if (!helpFile.delete()) {
            LogMgr.debug("cannot delete file.", helpFile);
        }
    }

    /*
     * ---------------------------------------------------------------------- *
     * INNER CLASSES
     * ---------------------------------------------------------------------- *
     */

    class ExtractHelpTask extends TaskUtils.NotCancelableTask<File, Void> {
        /**
         * Set in runBackground so that the failure dialog can remove the partly extracted folder.
         */
        String unZipDirPath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setMessage(activity.getString(R.string.dl_help_unzipping));
        }

        ExtractHelpTask() {
            super(mActivity);
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            openHelp();
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            LogMgr.warn("called.", e);
            ViewUtils.showErrorDialog(activity, activity.getString(R.string.err_help_unzipping),
                    new ViewUtils.Action() {
                        @Override
                        public void action() {
                            // Runs when the error dialog's action fires and removes whatever was
                            // extracted.
                            deleteHelpFile(new File(unZipDirPath));
                        }
                    });
        }

        @Override
        protected Void runBackground(File... param) throws IOException, ExecutionException,
        InterruptedException {
            LogMgr.debug("called.");
            // mkdirs must create the folder fresh. The current-language folder was removed before
            // the download, and English is downloaded only when its folder is missing.
            unZipDirPath = (enFlg) ? helpEnDirPath : helpDirPath;
            File unZipDir = new File(unZipDirPath);
            if (!unZipDir.mkdirs()) {
                // ディレクトリが作成できなければ例外
                deleteHelpFile(param[0]);
                throw new IOException("Cannot create folder:" + unZipDirPath);
            }
            extractZipFile(param[0], unZipDirPath);
            return null;
        }
    }

    /**
     * Downloads the zip from the given URL into the file that VersionChecker names. It deletes
     * that file on cancel and chains extraction on success.
     */
    class DownloadHelpTask extends TaskUtils.CancelableTask<String, Void> {
        File helpFile;

        DownloadHelpTask() {
            super(mActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setMessage(activity.getString(R.string.dl_help_downloading));
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            mExtractHelpTask = new ExtractHelpTask();
            mExtractHelpTask.exec(helpFile);
        }

        @Override
        protected void onTaskCancelled() {
            LogMgr.debug("called.");
            deleteHelpFile(helpFile);
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            LogMgr.warn("called.", e);
            ViewUtils.showErrorDialog(activity, activity.getString(R.string.err_not_connect_network),
                    ViewUtils.NO_ACTION);
        }

        @Override
        protected Void runBackground(String... fileURI) throws IOException, InterruptedException,
        ExecutionException {
            LogMgr.debug("called.");
            helpFile = vc.getHelpFile();
            LogMgr.debug("uri", fileURI[0]);
            future = HttpTool.downloadFile(activity, fileURI[0], helpFile);
            // Blocks the background thread until the download finishes; a failed download shows up
            // here as an ExecutionException.
            future.get();
            return null;
        }
    }

    /**
     * Resolves the help download URL. It first clears any current-language folder left without a
     * completed extraction, and falls back to English when the language is not listed.
     */
    class GetHelpDownloadURLTask extends TaskUtils.CancelableTask<Void, String> {

        GetHelpDownloadURLTask() {
            super(mActivity);
        }

        @Override
        protected void onTaskSuccessful(final String url) {
            LogMgr.debug("called.", url);

            // If English was chosen and is already stored, no download is offered. Otherwise the
            // user confirms before DownloadHelpTask starts with this URL.
            if (enFlg && checkStoredHelpEn()) {
                openHelp();
            } else if (url != null) {
                ViewUtils.Action yesAct = new ViewUtils.Action() {
                    @Override
                    public void action() {
                        mDownloadHelpTask = new DownloadHelpTask();
                        mDownloadHelpTask.exec(url);
                    }
                };
                // For HELP_USB the dialog is titled with menu_new_help instead of menu_help.
                int titleResId = R.string.menu_help;
                if (mHelpType == HelpType.HELP_USB) {
                    titleResId = R.string.menu_new_help;
                }
                ViewUtils.showConfirmDialog(activity, activity.getString(titleResId),
                        activity.getString(R.string.dl_help_conf), activity.getString(R.string.ok), yesAct,
                        activity.getString(R.string.cancel), ViewUtils.NO_ACTION);
            } else {
                // A null URL is reported as a network error.
                ViewUtils.showErrorDialog(activity, activity.getString(R.string.err_not_connect_network),
                        ViewUtils.NO_ACTION);
            }
        }

        @Override
        protected void onTaskCancelled() {
            LogMgr.debug("called.");
            // On cancel or failure, stored English help is shown when present, and enFlg is set so
            // that openHelp builds the English path.
            if (checkStoredHelpEn()) {
                enFlg = true;
                openHelp();
            }
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            LogMgr.warn("called.", e);

            if (checkStoredHelpEn()) {
                enFlg = true;
                openHelp();
            } else {
                ViewUtils.showErrorDialog(activity, activity.getString(R.string.err_not_connect_network),
                        ViewUtils.NO_ACTION);
            }
        }

        @Override
        protected String runBackground(Void... noParam) throws InterruptedException, ExecutionException, SAXException,
        IOException, ParserConfigurationException {
            LogMgr.debug("called.");

            // checkStoredHelp was false to reach this point, so any existing folder lacks the
            // marker and is removed before the fetch.
            File helpDir = new File(helpDirPath);
            if (helpDir.exists()) {
                deleteHelpFile(helpDir);
            }
            future = vc.getMetaInfo();
            // Waits for the metadata fetch to finish before parsing it.
            future.get();
            Document dom = vc.parseXml();
            helpInfo = vc.getHelpInfo(dom, pkgName, pkgVer, nowlang);
            // A null result for the current language retries with en and sets enFlg for the rest
            // of the chain.
            if (helpInfo == null) {
                helpInfo = vc.getHelpInfo(dom, pkgName, pkgVer, enlang);
                enFlg = true;
            }
            return helpInfo.url;
        }
    }
}
