/*
 * Top settings menu. It loads the owner or guest preference layout depending on whether the
 * connected PWS reports ownership. It then binds click listeners that make SettingActivity show a
 * sub-screen fragment. "setting_other" is bound for both layouts. The five remaining keys are
 * bound only on the owner path. With no connected PWS, the guest layout is used.
 */
package com.draratro.filemgr.setting;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.Preference;

import com.draratro.filemgr.R;
import com.draratro.filemgr.webapi.PwsManager;

/**
 * 設定メニューを表すフラグメントです。
 */
public class MenuFragment extends BasePreferenceFragment {

	@Override
	@SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //ホストとゲストで表示する項目を分岐
        PwsManager.Pws pws = PwsManager.getInstance().getConnectedPws();
        // A null PWS (not connected) falls to the guest branch.
        if (pws != null && pws.isOwner) {
        	addPreferencesFromResource(R.xml.setting_menu_owner);
        } else {
        	addPreferencesFromResource(R.xml.setting_menu_guest);
        }

        //その他
        findPreference("setting_other").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
                ((SettingActivity)getActivity()).replaceFragment(new OtherFragment());
				// Returning true marks the click as handled.
				return true;
			}
		});
        // Same test on the same pws as above, so these keys are looked up only when the owner
        // layout was loaded.
        if (pws != null && pws.isOwner) {
        	//セキュリティ
        	findPreference("setting_security").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		public boolean onPreferenceClick(Preference pref) {
        			((SettingActivity)getActivity()).replaceFragment(new SecurityFragment());
        			return true;
        		}
        	});
        	
        	//インターネット接続
        	findPreference("setting_internet_connection").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		public boolean onPreferenceClick(Preference pref) {
        			((SettingActivity)getActivity()).replaceFragment(new InternetConnectionFragment());
        			return true;
        		}
        	});
        	
        	//権限
        	findPreference("setting_permission").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		public boolean onPreferenceClick(Preference pref) {
        			((SettingActivity)getActivity()).replaceFragment(new PermissionFragment());
        			return true;
        		}
        	});
        	
        	//電源管理
        	findPreference("setting_power_management").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		public boolean onPreferenceClick(Preference pref) {
        			((SettingActivity)getActivity()).replaceFragment(new PowerManagementFragment());
        			return true;
        		}
        	});
        	
        	//システム情報
        	findPreference("setting_system").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		public boolean onPreferenceClick(Preference pref) {
        			((SettingActivity)getActivity()).replaceFragment(new SystemInfoFragment());
        			return true;
        		}
        	});
        }

	}

	@Override
    public void onResume() {
        super.onResume();
        // Done on every resume, not once, so the title is set again whenever this screen becomes
        // active.
        ActionBar actionbar = getActivity().getActionBar();
        // タイトル表示
        actionbar.setTitle(getString(R.string.menu_setting));
	}

}
