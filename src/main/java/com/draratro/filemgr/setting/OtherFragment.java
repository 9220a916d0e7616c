/*
 * The "Other" settings screen. It loads the owner or guest layout like the top menu and links the
 * display item to its sub-screen. Its auto-run switch stores the USB service permission and starts
 * or stops the alarm. Turning it off also stops DiscoverUSBService. For owners only, it adds links
 * to the PWS and DLNA screens.
 */
package com.draratro.filemgr.setting;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.draratro.filemgr.R;
import com.draratro.filemgr.sysbususb.AlarmManagerUtils;
import com.draratro.filemgr.sysbususb.DiscoverUSBService;
import com.draratro.filemgr.webapi.PwsManager;

public class OtherFragment extends BasePreferenceFragment {

	@Override
	@SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //ホストとゲストで表示する項目を分岐
        PwsManager.Pws pws = PwsManager.getInstance().getConnectedPws();
        if (pws != null && pws.isOwner) {
            addPreferencesFromResource(R.xml.setting_other_owner);
        } else {
        	addPreferencesFromResource(R.xml.setting_other_guest);
        }

        //画面
        findPreference("setting_display").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
                ((SettingActivity)getActivity()).replaceFragment(new DisplayFragment());
				return true;
			}
		});

        //自動実行の許可
		PrefAccess prefAccess = PrefAccess.getInstance();
		SwitchPreference pref = (SwitchPreference) findPreference("setting_auto_exec");
		// The switch starts from the stored permission, not from its own saved state.
		pref.setChecked(prefAccess.isUSBServiceAllowed());
        findPreference("setting_auto_exec").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			//on/offの状態が変化した時の処理
			public boolean onPreferenceChange(Preference pref, Object value) {
				// A SwitchPreference passes its new state as a Boolean.
				boolean isOn = (Boolean)value;
				// Turning on saves the permission before starting the alarm; turning off stops the
				// alarm first, then clears the permission and stops any running USB discovery
				// service.
				if (isOn) {
					//ONにした場合
					PrefAccess prefAccess = PrefAccess.getInstance();
					//許可を保存
					prefAccess.setUSBServiceAllowed(true);
					//自動実行サービスの開始
            		AlarmManagerUtils.startAlarm(getActivity());
				} else {
					//OFFにした場合
					//自動実行サービスの停止
            		AlarmManagerUtils.stopAlarm(getActivity());
					PrefAccess.getInstance().setUSBServiceAllowed(false);
					//USB検出サービスを停止する
					Intent serviceIntent = new Intent(getActivity(),
							DiscoverUSBService.class);
					getActivity().stopService(serviceIntent);
				}
				// Returning true accepts the change so the switch shows the new state.
				return true;
			}

		});

        // Same owner test as above, so these keys are looked up only in the owner layout.
        if (pws != null && pws.isOwner) {
        	//PWS
        	findPreference("setting_pws").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		public boolean onPreferenceClick(Preference pref) {
        			((SettingActivity)getActivity()).replaceFragment(new PwsSettingFragment());
        			return true;
        		}
        	});
        	
        	//DLNA
        	findPreference("setting_dlna").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		public boolean onPreferenceClick(Preference pref) {
        			((SettingActivity)getActivity()).replaceFragment(new FileSharingFragment());
        			return true;
        		}
        	});
        }
	}

	@Override
    public void onResume() {
        super.onResume();
        ActionBar actionbar = getActivity().getActionBar();
        // タイトル表示
        actionbar.setTitle(getString(R.string.other_settings_menu));
	}
	
}
