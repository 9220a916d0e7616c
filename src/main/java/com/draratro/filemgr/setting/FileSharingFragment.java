/*
 * Shows DLNA file sharing settings: a switch in the action bar turns the service on or off, and
 * two preferences trigger an update or a rebuild of its media database. Each remote call runs as a
 * cancelable background task that gets the web client from PwsManager and blocks on the returned
 * future. onCreate starts a config fetch whose result sets the switch and enables the two
 * preferences; later toggles start a task that enables or disables them on success. Failure shows
 * a connection error and then leaves the screen, cancellation leaves at once, and destroyProc
 * cancels tasks still running.
 */
package com.draratro.filemgr.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.draratro.filemgr.R;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;
import com.draratro.filemgr.webapi.WebApiException;

import java.util.concurrent.ExecutionException;

public class FileSharingFragment extends BasePreferenceFragment {

	// ----------------------------------------------------------------
	// UI Definition

	private Switch actionBarSwitch;


	// ----------------------------------------------------------------
	// Parameters

	// Background task
	private GetSystemConfigTask getSystemConfigTask = null;
	/**
	 * Each field keeps the latest task of its kind so destroyProc can cancel it; starting another
	 * replaces the reference.
	 */
	private SetDlnaServiceTask setDlnaServiceTask = null;
	private UpdateDlnaDbTask updateDlnaDbTask = null;
	private RebuildDlnaDbTask rebuildDlnaDbTask = null;

	// OnCheckedChangeListener
	CompoundButton.OnCheckedChangeListener onCheckedChangeListenerImpl = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton button, final boolean val) {
			runDlnaFunction(val);
		}
	};


	// ----------------------------------------------------------------
	// Constructer and destroyer

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.setting_file_sharing);

		// Initialize action bar.
		Activity activity = getActivity();
		// Built in code and placed as the action bar's custom view, vertically centered at the
		// end; onDestroy removes it.
		actionBarSwitch = new Switch(activity);
		int padding = activity.getResources().getDimensionPixelSize(
				R.dimen.action_bar_switch_padding);
		actionBarSwitch.setPadding(0, 0, padding, 0);

		activity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		activity.getActionBar().setCustomView(
				actionBarSwitch,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END));

		// While the activity is finishing no fetch starts, so the switch keeps its default
		// unchecked state.
		if (!activity.isFinishing()) {
			// Request DLNA state.
			getSystemConfigTask = new GetSystemConfigTask();
			getSystemConfigTask.exec();
		}

		// Set event listener.
		actionBarSwitch.setOnCheckedChangeListener(onCheckedChangeListenerImpl);
		findPreference("setting_update_dlna_db").setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(final Preference pref, final Object val) {
						// The new value's string form is sent as the media type; returning true
						// lets the preference keep the value.
						runUpdateDlnaDb(val.toString());
						return true;
					}
				});
		findPreference("setting_rebuild_dlna_db").setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(final Preference pref, final Object val) {
						runRebuildDlnaDb(val.toString());
						return true;
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Disable action bar
		getActivity().getActionBar().setCustomView(null);
	}


	// ----------------------------------------------------------------
	// Methods

	/**
	 * DLNA開始・終了を実行する
	 */
	public void runDlnaFunction(final boolean isEnabled) {
		// The preferences follow the requested state only once the task succeeds.
		setDlnaServiceTask = new SetDlnaServiceTask();
		setDlnaServiceTask.exec(isEnabled);
	}

	/**
	 * DB更新を実行する
	 */
	public void runUpdateDlnaDb(final String mediaType) {
		// Nothing is sent until the user confirms; the cancel button does nothing.
		ViewUtils.showConfirmDialog(getActivity(),
				getString(R.string.conf_dlna_update_title),
				getString(R.string.conf_dlna_update),
				getString(R.string.update), new ViewUtils.Action() {
					@Override
					public void action() {
						updateDlnaDbTask = new UpdateDlnaDbTask();
						updateDlnaDbTask.exec(mediaType);
					}
				}, getString(R.string.cancel), ViewUtils.NO_ACTION);
	}

	/**
	 * DBクリアを実行する
	 */
	public void runRebuildDlnaDb(final String mediaType) {
		// Same confirmation flow as runUpdateDlnaDb, but the confirmed action calls the rebuild
		// request.
		ViewUtils.showConfirmDialog(getActivity(),
				getString(R.string.conf_dlna_rebuild_title),
				getString(R.string.conf_dlna_rebuild),
				getString(R.string.rebuild), new ViewUtils.Action() {
					@Override
					public void action() {
						rebuildDlnaDbTask = new RebuildDlnaDbTask();
						rebuildDlnaDbTask.exec(mediaType);
					}
				}, getString(R.string.cancel), ViewUtils.NO_ACTION);
	}


	/**
	 * DLNAの設定値を各PreferenceUIに設定する
	 */
	private void setPreferenceParameters(final FPSettings.SystemConfig config) {
		// ファイル共有スイッチにDLNAの状態を設定する
		actionBarSwitch.setOnCheckedChangeListener(null);
		actionBarSwitch.setChecked(config.dlnaEnabled);
		actionBarSwitch.setOnCheckedChangeListener(onCheckedChangeListenerImpl);

		// ファイル共有の設定項目にDLNAの状態を設定する
		Preference updateDlnaDb = findPreference("setting_update_dlna_db");
		Preference rebuildDlnaDb = findPreference("setting_rebuild_dlna_db");
		// Both database actions are usable only while DLNA is on.
		updateDlnaDb.setEnabled(config.dlnaEnabled);
		rebuildDlnaDb.setEnabled(config.dlnaEnabled);
	}

	@Override
	public void onResume() {
		super.onResume();

		// タイトルの設定
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setTitle(getString(R.string.set_dlna));
	}

	@Override
	protected void destroyProc() {
		super.destroyProc();

		// Runs after the base class teardown; each of the four tasks that TaskUtils reports as
		// running is cancelled.
		if (TaskUtils.isRunningTask(getSystemConfigTask)) {
			getSystemConfigTask.cancel(true);
		}

		if (TaskUtils.isRunningTask(setDlnaServiceTask)) {
			setDlnaServiceTask.cancel(true);
		}

		if (TaskUtils.isRunningTask(updateDlnaDbTask)) {
			updateDlnaDbTask.cancel(true);
		}

		if (TaskUtils.isRunningTask(rebuildDlnaDbTask)) {
			rebuildDlnaDbTask.cancel(true);
		}
	}


	// ----------------------------------------------------------------
	// Inner class

	/**
	 * DLNA設定値取得の非同期処理
	 */
	class GetSystemConfigTask extends TaskUtils.CancelableTask<Void, FPSettings.SystemConfig> {

		public GetSystemConfigTask() {
			super(FileSharingFragment.this.getActivity());
		}


		@Override
		protected FPSettings.SystemConfig runBackground(final Void... params) throws WebApiException,
				InterruptedException, ExecutionException {
			WebApiClient webClient = PwsManager.getInstance().getWebClient();
			// Without a connected web client the task fails before any request is made.
			if (webClient == null) {
				throw new WebApiException("Not connected.");
			}

			// future comes from CancelableTask; get() blocks this background call until the reply
			// arrives, and its result is cast to the config type.
			future = webClient.getSystemConfig();
			return (FPSettings.SystemConfig) future.get();
		}

		@Override
		protected void onTaskSuccessful(final FPSettings.SystemConfig config) {
			setPreferenceParameters(config);
		}

		@Override
		protected void onTaskCancelled() {
			// Cancellation leaves the screen instead of showing the switch and preferences in
			// their defaults.
			getFragmentManager().popBackStack();
		}

		@Override
		protected void onTaskFailed(final Throwable e) {
			// Show error dialog and go back previous fragment.
			ViewUtils.showErrorDialog(activity,
					getString(R.string.err_not_connect_network), new ViewUtils.Action() {
							@Override
							public void action() {
								getFragmentManager().popBackStack();
							}
						});
		}

	}

	/**
	 * DLNA開始・終了の非同期処理
	 */
	private class SetDlnaServiceTask extends TaskUtils.CancelableTask<Boolean, Void> {
		/**
		 * Set only after the request completes, so onTaskSuccessful applies the state that was
		 * actually sent.
		 */
		boolean isFileSharingEnabled = false;

		public SetDlnaServiceTask() {
			super(FileSharingFragment.this.getActivity());
		}


		@Override
		protected Void runBackground(final Boolean... params) throws WebApiException,
				InterruptedException, ExecutionException {
			WebApiClient webClient = PwsManager.getInstance().getWebClient();
			if (webClient == null) {
				throw new WebApiException("Not connected.");
			}

			future = webClient.setDlnaService(params[0]);
			future.get();

			isFileSharingEnabled = params[0];
			return null;
		}

		@Override
		protected void onTaskSuccessful(final Void params) {
			// ファイル共有の設定項目にDLNAの状態を設定する
			Preference updateDlnaDb = findPreference("setting_update_dlna_db");
			Preference rebuildDlnaDb = findPreference("setting_rebuild_dlna_db");
			// Only the preferences follow the result; the switch already shows the user's choice.
			updateDlnaDb.setEnabled(isFileSharingEnabled);
			rebuildDlnaDb.setEnabled(isFileSharingEnabled);
		}

		@Override
		protected void onTaskCancelled() {
			getFragmentManager().popBackStack();
		}

		@Override
		protected void onTaskFailed(final Throwable e) {
			// Show error dialog and go back previous fragment.
			ViewUtils.showErrorDialog(activity,
					getString(R.string.err_not_connect_network), new ViewUtils.Action() {
							@Override
							public void action() {
								getFragmentManager().popBackStack();
							}
						});
		}

	}

	/**
	 * DLNA内部DB更新の非同期処理
	 */
	private class UpdateDlnaDbTask extends TaskUtils.CancelableTask<String, Void> {

		public UpdateDlnaDbTask() {
			super(FileSharingFragment.this.getActivity());
		}


		@Override
		protected Void runBackground(final String... params) throws WebApiException,
				InterruptedException, ExecutionException {
			WebApiClient webClient = PwsManager.getInstance().getWebClient();
			if (webClient == null) {
				throw new WebApiException("Not connected.");
			}

			future = webClient.updateDlnaDb(params[0]);
			future.get();

			return null;
		}

		@Override
		protected void onTaskSuccessful(final Void params) {
			// Success means the request was accepted; the message announces the update as started.
			ViewUtils.showInfoDialog(getActivity(),
					getString(R.string.msg_dlna_update_started), ViewUtils.NO_ACTION);
		}

		@Override
		protected void onTaskCancelled() {
			getFragmentManager().popBackStack();
		}

		@Override
		protected void onTaskFailed(final Throwable e) {
			// Show error dialog and go back previous fragment.
			ViewUtils.showErrorDialog(activity,
					getString(R.string.err_not_connect_network), new ViewUtils.Action() {
							@Override
							public void action() {
								getFragmentManager().popBackStack();
							}
						});
		}

	}

	/**
	 * DLNA内部DBクリアの非同期処理
	 */
	private class RebuildDlnaDbTask extends TaskUtils.CancelableTask<String, Void> {

		public RebuildDlnaDbTask() {
			super(FileSharingFragment.this.getActivity());
		}


		@Override
		protected Void runBackground(final String... params) throws WebApiException,
				InterruptedException, ExecutionException {
			WebApiClient webClient = PwsManager.getInstance().getWebClient();
			if (webClient == null) {
				throw new WebApiException("Not connected.");
			}

			future = webClient.rebuildDlnaDb(params[0]);
			future.get();

			return null;
		}

		@Override
		protected void onTaskSuccessful(final Void params) {
			// As with the update task, the message announces the rebuild as started once the
			// request returns.
			ViewUtils.showInfoDialog(getActivity(),
					getString(R.string.msg_dlna_rebuild_started), ViewUtils.NO_ACTION);
		}

		@Override
		protected void onTaskCancelled() {
			getFragmentManager().popBackStack();
		}

		@Override
		protected void onTaskFailed(final Throwable e) {
			// Show error dialog and go back previous fragment.
			ViewUtils.showErrorDialog(activity,
					getString(R.string.err_not_connect_network), new ViewUtils.Action() {
							@Override
							public void action() {
								getFragmentManager().popBackStack();
							}
						});
		}

	}

}
