package com.briderix.tingshubao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.view.VMain;
import com.briderix.tingshubao.view.VWelcome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (not a test: surefire runs it only when asked, mvn -q test -Dtest=Start):
 * the local server on stubs/server/www, VWelcome with its status messages, then VMain's home tab
 * with the server's books, printed and saved as target/screenshots/start-vmain.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Rule
    public final Steps.Env env = new Steps.Env();

    @Test
    public void start() throws Exception {
        VWelcome welcome = Driver.launch(VWelcome.class);
        // Prints the first screen; the watcher below prints it again on each status message.
        Driver.printScreen();
        ((TextView) welcome.findViewById(R.id.welcomeMsg)).addTextChangedListener(
                new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int a, int b, int c) {
                    }

                    public void onTextChanged(CharSequence s, int a, int b, int c) {
                    }

                    public void afterTextChanged(Editable s) {
                        Driver.printScreen();
                    }
                });
        // Waits up to 60 s for VWelcome to start the next activity.
        if (!(Driver.follow(60000) instanceof VMain)) {
            throw new IllegalStateException("VWelcome did not open VMain");
        }
        ExpandableListView list = Steps.homeList((VMain) Driver.current());
        Driver.idleUntil(() -> list.getExpandableListAdapter() != null, 20000);
        // The notice and the new-feature dialogs, closed by their OK as a user does.
        for (int i = 0; i < 2 && ShadowAlertDialog.getLatestAlertDialog() != null; i++) {
            Driver.printScreen();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Driver.idle();
        }
        // Every group is expanded so that all the books appear in the printout and screenshot.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.expandGroup(g);
        }
        // Lets the expanded list lay out before it is printed.
        Driver.idleFor(500);
        Driver.printScreen();
        Driver.screenshot("start-vmain");
    }
}
