/*
 * Settings screen for display options. Its preferences are stored in the file
 * PrefAccess.PREF_NAME, and tapping the file extension entry opens FileExtensionFragment inside
 * SettingActivity.
 */
package com.draratro.filemgr.setting;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.Preference;

import com.draratro.filemgr.R;

/**
 * 画面設定: サムネイル表示と拡張子一覧。
 */
public class DisplayFragment extends BasePreferenceFragment {

	@Override
	@SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thumbnail switch is saved in the file PrefAccess.isThumbnailEnabled reads.
        getPreferenceManager().setSharedPreferencesName(PrefAccess.PREF_NAME);
        // Loaded after the file name is set, so each preference reads and writes that file.
        addPreferencesFromResource(R.xml.setting_display);

        //拡張子一覧
        findPreference("setting_file_extension").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			// Returning true marks the click as handled. The host must be a SettingActivity for
			// the cast to work.
			public boolean onPreferenceClick(Preference pref) {
                ((SettingActivity)getActivity()).replaceFragment(new FileExtensionFragment());
				return true;
			}
		});
	}

	@Override
    public void onResume() {
        super.onResume();
        // Set in onResume rather than onCreate, so the title is set again each time this screen
        // comes back into view.
        ActionBar actionbar = getActivity().getActionBar();
        // タイトル表示
        actionbar.setTitle(getString(R.string.set_display));
	}

}
