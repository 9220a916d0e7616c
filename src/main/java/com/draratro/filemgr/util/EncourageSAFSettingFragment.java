/*
 * Dialog fragment that asks the user to set up storage access before a delete or copy, and on OK
 * hands control to the host activity's picker method chosen by a type code. newInstance stores the
 * type and file name as fragment arguments, and onCreate reads them back into fields.
 * onCreateDialog builds the alert from an inflated view that holds a message and a "don't show
 * again" checkbox. The checkbox state is saved to preferences only when OK is pressed.
 */
package com.draratro.filemgr.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.player.PlayerBaseActivity;
import com.draratro.filemgr.setting.PrefAccess;

/**
 * SAF設定を推奨するアラート表示補助クラスです。
 */
public class EncourageSAFSettingFragment extends DialogFragment {
    /** Dialogを簡単に表示するために、パラメータを持つ。*/

    public static final int    PICKERUI_COPY_BROWSE = 2;
    /**
     * Type codes 0 and 1 call goPicker_delete, and codes 2 and 3 call goPicker_copy with the file
     * name. The BROWSE codes expect a FileBrowseActivity host, and the PLAYER codes expect a
     * PlayerBaseActivity host.
     */
    public static final int    PICKERUI_COPY_PLAYER = 3;
    public static final int    PICKERUI_DELETE_BROWSE = 0;
    public static final int    PICKERUI_DELETE_PLAYER = 1;

    public String mFileName;
    public View mView;
    /**
     * Stays -1 until the arguments are read; if there are no arguments it remains -1 and OK
     * launches no picker.
     */
    public int mPickerUI_type = -1;

    /**
     * pickeruiType、fileNameを渡すメソッド
     * @param pickeruiType ピッカーUIの種別
     * @param fileName ファイル名
     * @return フラグメント
     */
    public static EncourageSAFSettingFragment newInstance(int pickeruiType, String fileName) {
        EncourageSAFSettingFragment encourage = new EncourageSAFSettingFragment();
        // The framework keeps fragment arguments across re-creation, unlike constructor
        // parameters, so these values are available again in onCreate.
        Bundle bundle = new Bundle();
        bundle.putInt("pickeruiType", pickeruiType);
        bundle.putString("fileName", fileName);
        encourage.setArguments(bundle);
        return encourage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateDialog, whose OK handler reads mPickerUI_type and mFileName.
        readArguments();
    }

    /**
     * パラメータの読み込み
     */
    public void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPickerUI_type = bundle.getInt("pickeruiType");
            mFileName = bundle.getString("fileName");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.attention); //"注意"

        // createView assigns mView, which the OK handler later reads to find the checkbox.
        builder.setView(createView());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (mPickerUI_type) {
                case PICKERUI_DELETE_BROWSE:
                    ((FileBrowseActivity) getActivity()).goPicker_delete();
                    break;
                case PICKERUI_DELETE_PLAYER:
                    ((PlayerBaseActivity) getActivity()).goPicker_delete();
                    break;
                case PICKERUI_COPY_BROWSE:
                    ((FileBrowseActivity) getActivity()).goPicker_copy(mFileName);
                    break;
                case PICKERUI_COPY_PLAYER:
                    ((PlayerBaseActivity) getActivity()).goPicker_copy(mFileName);
                    break;
                default:
                    break;
                }
                // The preference is written after the picker call on every OK press, so an
                // unchecked box sets it back to false.
                CheckBox checkbox = (CheckBox) mView.findViewById(R.id.do_not_show_this_message_more_checkbox);
                setNoCheckPickerUI(checkbox.isChecked());
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    // ViewとしてCheckBoxを利用する
    View createView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        mView = layoutInflater.inflate(R.layout.dialog_to_picker_ui, null);
        TextView tv = (TextView) mView.findViewById(R.id.messageText);
        tv.setText(R.string.msg_encourage_saf_setting);
        CheckBox chkBox = (CheckBox) mView.findViewById(R.id.do_not_show_this_message_more_checkbox);
        chkBox.setText(getActivity().getString(R.string.do_not_show_this_message_more));
        return mView;
    }

    /**
     * SAFのUIにアクセスする際の確認ダイアログを表示しないフラグを設定
     * @param checked 今後表示しない場合 true を、表示する場合は false を指定
     */
    void setNoCheckPickerUI(boolean checked) {
        // Stores the flag through the shared PrefAccess instance.
        PrefAccess.getInstance().setNoCheckPickerUI(checked);
    }
}
