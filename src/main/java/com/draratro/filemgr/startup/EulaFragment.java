/*
 * Shows the EULA text from app assets in a full-width dialog and reports the user's answer to an
 * OnAcceptListener. The asset path is built from the eula folder name, a subfolder chosen by the
 * current locale and the eula file name. Agree yields true; disagree or cancel yields false.
 * Answers are dropped while no listener is set.
 */
package com.draratro.filemgr.startup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.LogMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class EulaFragment extends DialogFragment {

    TextView mEulaTextView;

    OnAcceptListener onAcceptListener = null;

    DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button counts as acceptance; the negative button gives false.
            boolean accepted = (which == DialogInterface.BUTTON_POSITIVE);
            if (onAcceptListener != null) {
                onAcceptListener.accept(accepted);
            }
        }
    };

    public void setOnAcceptListener(OnAcceptListener l) {
        onAcceptListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.eula_title));
        builder.setView(createView());
        builder.setPositiveButton(getString(R.string.eula_agree), mOnClickListener);
        builder.setNegativeButton(getString(R.string.eula_not_agree), mOnClickListener);
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog(), so getDialog() already exists; the window is then widened
        // to the full display width in pixels.
        Dialog dialog = getDialog();
        // The display width.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = width;

        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, for example with Back, counts as declining.
        if (onAcceptListener != null) {
            onAcceptListener.accept(false);
        }
    }

    @SuppressLint("InflateParams")
    View createView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.startup_eula, null);
        mEulaTextView = (TextView) view.findViewById(R.id.eula_text);
        // The text is loaded while the view is built, so onCreateDialog() shows it without a later
        // update.
        setEura();
        return view;
    }

    void setEura() {
        try {
            InputStream in = getInputStream();
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                StringBuilder builder = new StringBuilder();
                String str;
                // readLine() strips line ends, so each line gets "\n" back; an empty file gives
                // empty text, and bytes decode with the platform default charset.
                while ((str = br.readLine()) != null) {
                    builder.append(str);
                    builder.append("\n");
                }
                mEulaTextView.setText(builder.toString());
            } finally {
                // The stream is closed even if reading fails; an IOException from opening, reading
                // or closing goes to ErrorHandler.fatalError.
                in.close();
            }
        } catch (IOException e) {
            ErrorHandler.fatalError(getActivity(), e);
        }
    }

    InputStream getInputStream() throws IOException {
        AssetManager assets = getResources().getAssets();

        String eulaStr = getString(R.string.eula);
        // The subfolders under the eula asset folder are the candidate locale names.
        List<String> countryList = Arrays.asList(assets.list(eulaStr));
        // The result has the shape eula folder, separator, chosen subfolder, separator, file name.
        String path = new StringBuilder(eulaStr)
                .append(File.separator)
                .append(getEulaFolderName(countryList))
                .append(File.separator)
                .append(getString(R.string.eula_file_name))
                .toString();

        LogMgr.debug("path", path);
        return assets.open(path);
    }

    String getEulaFolderName(List<String> countryList) {
        String language = getResources().getConfiguration().locale.getLanguage();
        String region = getString(R.string.region);
        String country = getResources().getConfiguration().locale.getCountry();
        // The combined name joins the locale language, the region string resource and the locale
        // country.
        String lang_country = language + region + country;

        String folderName;
        // The most specific match wins. Example: with locale ja_JP and a list holding only "ja",
        // the combined name misses and "ja" is used; with neither present, the neutral folder is
        // used.
        if (countryList.contains(lang_country)) {
            folderName = lang_country;
        } else if (countryList.contains(language)) {
            folderName = language;
        } else {
            folderName = getString(R.string.eula_neutral);
            LogMgr.debug("show neutral EULA.", lang_country);
        }

        return folderName;
    }

    public interface OnAcceptListener {
        /** EULAへの同意。
         * @param accepted 同意するならtrue。同意しないならfalse。
         */
        void accept(boolean accepted);
    }
}
