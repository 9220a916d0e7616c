// Stand-in for the phone: it starts the app as Android's launcher does, under Robolectric, with the
// PWS stand-in running, and prints the screens the app reaches. Run it with
//   mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.startup.StartUpActivity;
import com.draratro.filemgr.webapi.PwsManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() throws Exception {
        File sd = new File("target/phone/sd");
        File usb = new File("target/phone/usb");
        sd.mkdirs();
        usb.mkdirs();
        PwsStandIn device = new PwsStandIn(sd, usb, null, new File("stubs/data"));
        device.start();
        try {
            launch();
        } finally {
            PwsManager.getInstance().disconnectPws();
            device.stop();
        }
    }

    /**
     * Taps the app's icon and answers each dialog as a user going to the home does (agree, OK, and
     * skip where no device is found); prints each screen and returns the file browser's home.
     */
    public static FileBrowseActivity launch() throws InterruptedException {
        // Unlike a phone's home screen, which also sets FLAG_ACTIVITY_NEW_TASK when it starts an
        // app, this launch intent carries only the MAIN action and the LAUNCHER category.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartUpActivity.class);
        StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class, launcher).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                AlertDialog alert = (AlertDialog) dialog;
                Button skip = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                boolean notFound = skip != null && start.getString(R.string.skip).equals(skip.getText());
                Button answer = alert.getButton(notFound ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
                System.out.println("Dialog: " + shadowOf(alert).getTitle() + " -> " + answer.getText());
                answer.performClick();
            }
            next = shadowOf(start).getNextStartedActivity();
            Thread.sleep(50);
        }
        if (next == null) {
            throw new IllegalStateException("the start reached no next screen");
        }
        System.out.println("Device: " + PwsManager.getInstance().getConnectedPws());
        // Under Robolectric a started activity is only recorded, not run, so the file browser is
        // built here from the captured intent; StartUpActivity is not paused or stopped by this,
        // as it would be on a phone.
        FileBrowseActivity home = Robolectric.buildActivity(FileBrowseActivity.class, next).setup().get();
        ActionBar bar = home.getActionBar();
        StringBuilder screen = new StringBuilder("Home:");
        for (int i = 0; i < bar.getTabCount(); i++) {
            screen.append(" [").append(bar.getTabAt(i).getTag()).append(']');
        }
        GridView tiles = (GridView) home.findViewById(R.id.contents_type_grid);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            View tile = tiles.getAdapter().getView(i, null, tiles);
            screen.append(' ').append(((TextView) tile.findViewById(R.id.tv_label)).getText());
        }
        System.out.println(screen);
        return home;
    }
}
