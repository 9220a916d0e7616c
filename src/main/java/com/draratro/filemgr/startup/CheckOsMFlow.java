/*
 * Shows a warning on Android M and later, with separate text, link and suppression setting for the
 * USB case and the PWS case, chosen by the constructor flag. start goes straight to the next flow
 * when the matching "do not show again" preference is set or the OS is older than M. Otherwise
 * showWarn builds a dialog from a message-plus-checkbox layout. The checkbox writes its preference
 * each time it is toggled, and the dialog's action continues to the next flow.
 */
package com.draratro.filemgr.startup;

import android.os.Build;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.Flow;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.ViewUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckOsMFlow extends Flow {

    /**
     * Fixed per instance; it selects the suppression preference as well as the message and link
     * that are shown.
     */
    private boolean isUsbPlugged;
    private final String mURL_Android_M_USB = "http://www.vendor.example/note_fmgr_usm/";
    private final String mURL_Android_M_PWS = "http://www.vendor.example/note_fmgr_c20/";

    public CheckOsMFlow(boolean isUsbPlugged) {
        super();
        this.isUsbPlugged = isUsbPlugged;
    }

    @Override
    public void start() {
        LogMgr.debug("called.");
        boolean chk = false;
        if (isUsbPlugged) {
            chk = PrefAccess.getInstance().getNoCheckOsMUsb();
        } else {
            chk = PrefAccess.getInstance().getNoCheckOsMPws();
        }
        if (chk) {
            nextFlow();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            nextFlow();
        } else {
            showWarn();
        }
    }

    // Android M以降で表示する警告ダイアログ
    void showWarn() {
        final ViewUtils.Action act = new ViewUtils.Action() {
            @Override
            public void action() {
                nextFlow();
            }
        };

        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_message_checkbox, null);
        TextView tv = (TextView)layout.findViewById(android.R.id.text1);
        if (isUsbPlugged) {
            // The URL itself serves as the Linkify pattern, so the copy of the URL appended after
            // the message is the text that becomes a link.
            Pattern pattern = Pattern.compile(mURL_Android_M_USB);
            String androidMMsg = getActivity().getString(R.string.msg_tutorial_android_m_usb)
                    + "\n\n" + mURL_Android_M_USB;
            tv.setText(androidMMsg);
            // The transform filter ignores the matched text and always returns the fixed URL as
            // the link target.
            Linkify.TransformFilter transformer = new Linkify.TransformFilter() {
                @Override
                public String transformUrl(final Matcher match, String url) {
                    return mURL_Android_M_USB;
                }
            };
            Linkify.addLinks(tv, pattern, mURL_Android_M_USB, null, transformer);
        } else {
            Pattern pattern = Pattern.compile(mURL_Android_M_PWS);
            String androidMMsg = getActivity().getString(R.string.msg_tutorial_android_m_pws)
                    + "\n\n" + mURL_Android_M_PWS;
            tv.setText(androidMMsg);
            Linkify.TransformFilter transformer = new Linkify.TransformFilter() {
                @Override
                public String transformUrl(final Matcher match, String url) {
                    return mURL_Android_M_PWS;
                }
            };
            Linkify.addLinks(tv, pattern, mURL_Android_M_PWS, null, transformer);
        }

        CheckBox cb = (CheckBox)layout.findViewById(android.R.id.checkbox);
        cb.setText(getActivity().getString(R.string.do_not_show_this_message_more));
        // Each toggle is saved at once, so unchecking the box before closing clears the
        // suppression again; the setting takes effect from the next start.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // チェックONで抑止(抑止する設定の保存)
                if (isUsbPlugged) {
                    PrefAccess.getInstance().setNoCheckOsMUsb(isChecked);
                } else {
                    PrefAccess.getInstance().setNoCheckOsMPws(isChecked);

                }
            }
        });

        // The single action continues to the next flow whatever the checkbox state.
        ViewUtils.showDialog(
                getActivity(),
                android.R.drawable.ic_dialog_alert,
                getActivity().getString(R.string.general_warn_title),
                layout,
                act);
    }
}
