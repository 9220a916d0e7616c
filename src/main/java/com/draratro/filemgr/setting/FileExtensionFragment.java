/*
 * Lists each stored file extension as a clickable preference that shows its file type and opening
 * app, and edits one row through a dialog. onCreate loads every row into extDbInfo, and
 * createPreference builds the screen from it, turning MIME types and package names into display
 * names. A click inflates the edit dialog, and setFileTypeSpinner fills the type list. Each type
 * selection calls setExecuteAppSpinner, which rebuilds the app list and execPkgInfo. Confirming
 * reads both spinner positions as indexes, writes the row, reloads extDbInfo and rebuilds the
 * screen.
 */
package com.draratro.filemgr.setting;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.database.CoreDbHelper;
import com.draratro.filemgr.database.ExtensionDbClient;
import com.draratro.filemgr.database.MimeTypeInfo;
import com.draratro.filemgr.util.ImageSpinnerAdapter;
import com.draratro.filemgr.util.SpinnerItem;
import com.draratro.filemgr.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class FileExtensionFragment extends BasePreferenceFragment {

	/**
	 * These three views belong to the most recently opened edit dialog; runEditExtension replaces
	 * them on each click.
	 */
	private Spinner executeAppSpinner;
	private Spinner fileTypeSpinner;
	private TextView extensionText;
	/**
	 * Reused for every rebuild; createPreference empties it first so rows are not duplicated.
	 */
	private PreferenceScreen root;
	/**
	 * When the client returns null no preferences are built; reloaded after each update so dialogs
	 * see current values.
	 */
	private CoreDbHelper.FileExtensionTable.ExtensionDbInfo[] extDbInfo;
	/**
	 * Parallel to the app spinner: slot i holds the package for spinner position i, and the last
	 * slot is the "none" entry.
	 */
	private ExecPackageInfo[] execPkgInfo;

	//	-----------------------------------------------------------------
	//	Method
	//	-----------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 画面作成
		root = getPreferenceManager().createPreferenceScreen(getActivity());

		// Preferenceの作成
		extDbInfo = ExtensionDbClient.getInstance().getAllExtInfo();
		if (extDbInfo != null) {
			createPreference();
		}
	}

	private void createPreference() {
		// Preferenceの作成
		root.removeAll();
		for (int cnt = 0; cnt < extDbInfo.length; cnt++) {

			// MIMEタイプから表示ファイル形式を取得する
			String fileType = convMimeType2FileType(extDbInfo[cnt].mimeType);
			// convMimeType2FileType already falls back to the raw MIME type, so null here only
			// arises for a null stored type.
			if (fileType == null) {
				fileType = extDbInfo[cnt].mimeType;
			}

			// 実行アプリパッケージ名から実行アプリ名を取得する
			String execPkg = convPkgName2AppName(extDbInfo[cnt].execPkg, extDbInfo[cnt].mimeType);
			// Null comes back for no stored package or when the package query could not run; a
			// stored package that no longer matches shows its raw name instead.
			if (execPkg == null) {
				execPkg = getString(R.string.no_app_selected);
			}

			// Preferenceを作成してrootに追加する
			Preference preference = new Preference(getActivity());
			// The key is the row id as a decimal string; the dialog code finds the row again via
			// Integer.toString(id) and parses the key back with Integer.valueOf.
			preference.setKey(Integer.toString(extDbInfo[cnt].id));
			preference.setTitle(extDbInfo[cnt].extString);
			preference.setSummary(String.format(
					        getString(R.string.file_type_title), fileType)
					        + "\n"
					        + String.format(getString(R.string.exe_app_title), execPkg));
			root.addPreference(preference);
		}
		setPreferenceScreen(root);

		// 各Preferenceにリスナを設定
		for (int cnt = 0; cnt < root.getPreferenceCount(); cnt++) {
			root.getPreference(cnt).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					runEditExtension(pref.getKey());
					return true;
				}
			});
		}
	}

	/**
	 * Returns the first matching entry's display name, the argument itself when nothing matches,
	 * and null only for a null argument.
	 */
	private String convMimeType2FileType(final String mimeType) {
		String result = null;

		if (mimeType != null) {
			// MIMEタイプから表示ファイル形式を取得して返す
			MimeTypeInfo[] mimeTypeInfo = MimeTypeInfo.getMimeTypeInfo(getActivity());
			for (int cnt = 0; cnt < mimeTypeInfo.length; cnt++) {
				if (mimeType.equals(mimeTypeInfo[cnt].mimeType)) {
					return mimeTypeInfo[cnt].mimeName;
				}
			}
			result = mimeType;
		}
		return result;
	}

	/**
	 * This app's own package maps to its app name; others are looked up among activities that can
	 * view a file URI of this MIME type, falling back to the raw package name when absent.
	 */
	private String convPkgName2AppName(final String pkgName, final String mimeType) {
		String result = null;

		if (pkgName != null) {
			// ファイル操作アプリの場合
			if (pkgName.equals("com.draratro.filemgr")) {
				result = getString(R.string.app_name);
			} else {
				// パッケージ名から実行アプリ名を取得して返す
				PackageManager packageManager = getActivity().getPackageManager();

				// インテントに必要な情報を設定
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// 任意のスキームとMIMEタイプを設定すれば実行できないアプリは取得されない
				intent.setDataAndType((new Uri.Builder()).scheme("file").build(),
				        mimeType);

				if (packageManager != null) {
					// 該当する実行アプリが一覧で取得される
					List<ResolveInfo> appInfo = packageManager.queryIntentActivities(intent, 0);

					if (appInfo != null) {
						for (ResolveInfo app : appInfo) {
							// 取得したアプリが等しい場合
							if (pkgName.equals(app.activityInfo.packageName)) {
								// 実行アプリ名を返す
								return (String) app.loadLabel(packageManager);
							}
						}
						// 該当するアプリがない場合はパッケージ名を返す
						result = pkgName;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The spinner fields must be assigned before setFileTypeSpinner fills them and before the
	 * dialog action reads them.
	 */
	private void runEditExtension(final String prefKey) {
		View view = LayoutInflater.from(getActivity())
		        .inflate(R.layout.setting_file_extension_edit, null);

		extensionText = (TextView) view.findViewById(R.id.extensionText);
		fileTypeSpinner = (Spinner) view.findViewById(R.id.fileTypeSpinner);
		executeAppSpinner = (Spinner) view.findViewById(R.id.executeAppSpinner);

		setFileTypeSpinner(prefKey);

		ViewUtils.showDialog(getActivity(), android.R.drawable.ic_dialog_info,
		        getString(R.string.ext_set_title), view, new ViewUtils.Action() {

			        @Override
			        public void action() {
				        MimeTypeInfo[] mimeTypeInfo = MimeTypeInfo.getMimeTypeInfo(getActivity());
				        // The type spinner holds one item per MimeTypeInfo in array order, so its
				        // position indexes the array directly; the app position likewise indexes
				        // execPkgInfo, and the "none" slot yields a null package.
				        String mimeType = mimeTypeInfo[fileTypeSpinner.getSelectedItemPosition()].mimeType;
				        int contentType = mimeTypeInfo[fileTypeSpinner.getSelectedItemPosition()].contentType;
				        String execPkg = execPkgInfo[executeAppSpinner.getSelectedItemPosition()].packageName;

				        // 拡張子を更新
				        ExtensionDbClient.getInstance().updateExtInfo(Integer.valueOf(prefKey),
				                mimeType, contentType, execPkg);

				        // Preferenceの更新
				        extDbInfo = ExtensionDbClient.getInstance().getAllExtInfo();
				        createPreference();
			        }
		        }, ViewUtils.NO_ACTION, true);
	}

	/**
	 * If no row matches prefKey the text and spinner stay empty, but the listener is still
	 * attached.
	 */
	private void setFileTypeSpinner(final String prefKey) {
		// 拡張子を取得する
		for (int cnt = 0; cnt < extDbInfo.length; cnt++) {

			if (prefKey.equals(Integer.toString(extDbInfo[cnt].id))) {
				// 該当する拡張子を表示
				extensionText.setText(extDbInfo[cnt].extString);

				List<SpinnerItem> fileTypeList = new ArrayList<SpinnerItem>();
				ImageSpinnerAdapter fileTypeAdapter = new ImageSpinnerAdapter(getActivity(),
				        R.layout.line_spinner, fileTypeList);
				// Stays -1 when the stored type is not listed, leaving the spinner at its default
				// position; with duplicates the last match wins.
				int pmCnt = -1;

				MimeTypeInfo[] mimeTypeInfo = MimeTypeInfo.getMimeTypeInfo(getActivity());
				for (int mCnt = 0; mCnt < mimeTypeInfo.length; mCnt++) {
					// MimeTypeの表示名を追加
					fileTypeAdapter.add(new SpinnerItem(
					        mimeTypeInfo[mCnt].mimeName, 0, null, -1));

					// 該当するパッケージのMimeTypeの位置を保持する
					if (mimeTypeInfo[mCnt].mimeType.equals(extDbInfo[cnt].mimeType)) {
						pmCnt = mCnt;
					}
				}
				fileTypeSpinner.setAdapter(fileTypeAdapter);
				if (pmCnt != -1) {
					fileTypeSpinner.setSelection(pmCnt);
				}
				break;
			}
		}

		// リスナの設定
		fileTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// プルダウンでMimeTypeを選択されたときに実行アプリもそれにあわせて更新させる
				MimeTypeInfo[] mimeTypeInfo = MimeTypeInfo.getMimeTypeInfo(getActivity());
				// Rebuilding on every pick keeps execPkgInfo in step with the type currently
				// shown.
				setExecuteAppSpinner(prefKey, mimeTypeInfo[position].mimeType, mimeTypeInfo[position].isFpSupport);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// 処理なし
			}
		});
	}

	/**
	 * Entries come in fixed order: matching activities, then this app when isFpSupport is 1, then
	 * "none". Three matches with isFpSupport 1 give five slots: 0 to 2 activities, 3 this app, 4
	 * none.
	 */
	private void setExecuteAppSpinner(final String prefKey,
	        final String mimeType, final int isFpSupport) {
		// 実行アプリを取得する
		for (int cnt = 0; cnt < extDbInfo.length; cnt++) {
			if (prefKey.equals(Integer.toString(extDbInfo[cnt].id))) {
				// 実行可能アプリの一覧を取得する
				PackageManager packageManager = getActivity().getPackageManager();

				// インテントに必要な情報を設定
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// 任意のスキームとMIMEタイプを設定すれば実行できないアプリは取得されない
				intent.setDataAndType((new Uri.Builder()).scheme("file").build(),
				        mimeType);

				List<ResolveInfo> appInfo = null;
				if (packageManager != null) {
					// 該当する実行アプリが一覧で取得される
					appInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				}

				List<SpinnerItem> appList = new ArrayList<SpinnerItem>();
				ImageSpinnerAdapter appAdapter = new ImageSpinnerAdapter(getActivity(),
				        R.layout.line_spinner, appList);
				int pCnt = -1;
				// tmpCnt counts filled slots and ends as the index of the "none" entry.
				int tmpCnt = 0;

				if (appInfo != null) {
					// ファイル管理で開くを有効とする場合
					if (isFpSupport == 1) {
						execPkgInfo = new ExecPackageInfo[appInfo.size() + 2];
					} else {
						execPkgInfo = new ExecPackageInfo[appInfo.size() + 1];
					}

					for (ResolveInfo app : appInfo) {
						execPkgInfo[tmpCnt] = new ExecPackageInfo();

						if (packageManager != null) {
							execPkgInfo[tmpCnt].appName = (String) app.loadLabel(packageManager);
						}
						execPkgInfo[tmpCnt].packageName = app.activityInfo.packageName;

						if (execPkgInfo[tmpCnt].appName != null) {
							appList.add(new SpinnerItem(execPkgInfo[tmpCnt].appName, 0,
							        app.activityInfo.loadIcon(packageManager), 0));
						} else {
							appList.add(new SpinnerItem(execPkgInfo[tmpCnt].packageName, 0,
							        app.activityInfo.loadIcon(packageManager), 0));
						}

						// The counter must still advance to keep execPkgInfo aligned with appList.
						if (extDbInfo[cnt].execPkg == null) {
							tmpCnt++;
							continue;
						}

						// 該当するパッケージが選択されていたときに位置を保持
						if (execPkgInfo[tmpCnt].packageName.equals(extDbInfo[cnt].execPkg)) {
							pCnt = tmpCnt;
						}
						tmpCnt++;
					}
				} else {
					// ファイル管理で開くを有効とする場合
					if (isFpSupport == 1) {
						execPkgInfo = new ExecPackageInfo[2];
					} else {
						execPkgInfo = new ExecPackageInfo[1];
					}
				}

				if (isFpSupport == 1) {
					// ファイル管理アプリを追加
					execPkgInfo[tmpCnt] = new ExecPackageInfo();
					execPkgInfo[tmpCnt].appName = getString(R.string.app_name);
					execPkgInfo[tmpCnt].packageName = "com.draratro.filemgr";
					appList.add(new SpinnerItem(execPkgInfo[tmpCnt].appName, 0,
					        getResources().getDrawable(R.drawable.mosra_android), 0));

					if ((extDbInfo[cnt].execPkg != null) &&
					        ("com.draratro.filemgr".equals(extDbInfo[cnt].execPkg))) {
						pCnt = tmpCnt;
					}
					tmpCnt++;
				}

				// 「未選択」を追加
				execPkgInfo[tmpCnt] = new ExecPackageInfo();
				appList.add(new SpinnerItem(getString(R.string.no_app_selected), 0,
				        null, -1));

				executeAppSpinner.setAdapter(appAdapter);

				if (pCnt != -1) {
					executeAppSpinner.setSelection(pCnt);
				} else {
					// 同一の実行アプリがない場合、「未選択」にセットする
					executeAppSpinner.setSelection((tmpCnt));
				}
				break;
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// タイトルの設定
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setTitle(getString(R.string.display_extension_list));
	}


	//	-----------------------------------------------------------------
	//	Private Class
	//	-----------------------------------------------------------------
	private static class ExecPackageInfo {
		/**
		 * Both fields stay null for the "none" entry.
		 */
		public String appName;
		public String packageName;
	}
}
