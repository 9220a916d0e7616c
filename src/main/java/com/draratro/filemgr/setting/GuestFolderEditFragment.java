/*
 * Shows a dialog where the user picks a storage device and a folder on it for guest access, and
 * sends the choice back through a callback. newInstance puts the caller's values into static
 * fields shared by every instance. onCreateDialog, the device spinner, the folder picker and the
 * buttons all read and change those fields. OK closes the dialog only once a folder is set.
 * Otherwise it shows an error. Cancel, by button or back key, tells the callback only when the
 * dialog was opened to turn guest access on.
 */
package com.draratro.filemgr.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.view.PickDirectoryFragment;
import com.draratro.filemgr.util.ImageSpinnerAdapter;
import com.draratro.filemgr.util.SpinnerItem;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.WebApiClient;

import java.util.ArrayList;
import java.util.List;

public class GuestFolderEditFragment extends DialogFragment implements PickDirectoryFragment.SelectFolderListener{
	private Spinner mDeviceSpinner;
	/**
	 * These are static so that values set in newInstance, before any instance exists, reach the
	 * instance it returns.
	 */
	private static int mTargetStorage;
	private static String mTargetFolder;
	private static boolean isGuestTurnOn = false;
	private Button mFolderButton;
	private View mView;
	public interface GuestFolderEditFragmentCallback{
		public void notifyFolderChanged(int storageType, String folderName, boolean isGuestTurnOn);
		public void notifyGuestTurnOnCanceled();
	}
	private static GuestFolderEditFragmentCallback callback;
	
	public static GuestFolderEditFragment newInstance(GuestFolderEditFragmentCallback listener, int storageType, String folderName, boolean isGuestTurnOn) {
    	callback = listener;
    	mTargetStorage = storageType;
    	// An empty or null folder name is stored as null, which means no folder is chosen yet.
    	if("".equals(folderName)) {
    		mTargetFolder = null;
    	} else {
    		mTargetFolder = folderName; 
    	}
    	GuestFolderEditFragment.isGuestTurnOn = isGuestTurnOn;
    	return new GuestFolderEditFragment();
	}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// A dialog restored with a recreated screen answers to that screen's settings, its target.
    	callback = ((PermissionFragment) getTargetFragment()).callback;
    	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
    		.setTitle(getString(R.string.access_folder_title))
    		.setView(createView())
    		.setIcon(android.R.drawable.ic_dialog_info)
    		.setPositiveButton(R.string.ok, null)
    		.setNegativeButton(R.string.cancel, null);
    	// Must run after createView, which the setView argument above has already called; it fills
    	// in the spinner and button found there.
    	setSpinner();
    	
    	Dialog dialog = alert.create(); 
        // Touches outside no longer cancel; the back key still does and reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
    	return dialog;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
        	Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        	// Setting the listener on the button itself stops AlertDialog's automatic dismiss, so
        	// a tap with no folder keeps the dialog open.
        	positiveButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			if(mTargetFolder != null) {
        				callback.notifyFolderChanged(mTargetStorage, mTargetFolder, isGuestTurnOn);
        				dismiss();
        			} else {
        				ViewUtils.showErrorDialog(getActivity(), getString(R.string.err_must_select_guest_folder), ViewUtils.NO_ACTION);
        			}
                }
        	});
        	Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        	negativeButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			// dismiss() does not call onCancel, so the cancel button sends the turn-on
        			// cancellation itself.
        			if(isGuestTurnOn) {
        				callback.notifyGuestTurnOnCanceled();
        			}
        			dismiss();
                }
        	});
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    	// Reached on back key; a dialog opened only to edit the folder just closes.
    	if(isGuestTurnOn) {
			callback.notifyGuestTurnOnCanceled();
		}
    }
    protected View createView() {
    	mView = LayoutInflater.from(getActivity()).inflate(R.layout.setting_guest_folder_edit, null);
    	mDeviceSpinner = (Spinner) mView.findViewById(R.id.device_spinner);
    	mFolderButton = (Button) mView.findViewById(R.id.folder_button);
    	return mView;
    }
    protected void showPickDirectory(){
    	// Browsing starts at the root of whichever storage the spinner currently holds.
    	PickDirectoryFragment pickDirectoryFragment = PickDirectoryFragment.newInstance(mTargetStorage, "/");
    	pickDirectoryFragment.setSelectFolderListener(this);
    	pickDirectoryFragment.show(getFragmentManager(), "DIALOG_TAG_PICKDIR"); 	
    }
    
	void setSpinner() {
		setFolderButton();
		setDeviceSpinner();
	}
	void setDeviceSpinner() {
		final List<SpinnerItem> deviceList = new ArrayList<SpinnerItem>();
		deviceList.add(new SpinnerItem(getString(R.string.memory_card), WebApiClient.StorageType.SD, null,
				R.drawable.tab_image_sd ));
		deviceList.add(new SpinnerItem(getString(R.string.usb_device),
				WebApiClient.StorageType.USB, null, R.drawable.tab_image_usb ));
		
		final ImageSpinnerAdapter deviceAdapter = new ImageSpinnerAdapter(getActivity(),
				R.layout.line_spinner, deviceList);
		deviceAdapter.setDropDownViewResource(R.layout.line_spinner);

		mDeviceSpinner.setAdapter(deviceAdapter);
		// The storage type is used directly as the list position, so the SD/USB order above must
		// match the storage type numbering.
		mDeviceSpinner.setSelection(mTargetStorage);

		mDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Spinner spinner = (Spinner) parent;
				SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
				// The spinner also reports its first selection; the check keeps a preset folder
				// when that selection matches the stored storage. Example: opened with USB and
				// "/photos", picking SD sets SD, clears the folder, and OK then shows the error.
				if (mTargetStorage != item.storageType) {
					mTargetStorage = item.storageType;
					mTargetFolder = null;
					mFolderButton.setText(getString(R.string.destination_folder_select));
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	void setFolderButton() {
		if(mTargetFolder != null) {
			mFolderButton.setText(mTargetFolder);
		} else {
			mFolderButton.setText(getString(R.string.destination_folder_select));
		}
		mFolderButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPickDirectory();
			}
		});
	}
	
	@Override
	public void select(String selectFolder) {
		// A null pick leaves the previous folder in place.
		if(null != selectFolder) {
			mTargetFolder = selectFolder;
			mFolderButton.setText(mTargetFolder);
		}
	}
	
}
