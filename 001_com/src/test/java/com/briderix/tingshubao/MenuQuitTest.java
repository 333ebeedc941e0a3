/*
 * Checks VMain's menu popup and quit dialog by sending key pairs and pressing dialog buttons. The
 * menu lists feedback and exit, exit opens the quit dialog, and its three buttons cancel, move the
 * task to the back, or quit. Quitting stops TingShuBaoProcService, finishes VMain and drops the
 * run flag from Session. The second test shows back closing the menu or the player drawer before
 * any quit dialog appears.
 */
package com.briderix.tingshubao;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.SlidingDrawer;

import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.device.Services;
import com.briderix.tingshubao.service.TingShuBaoProcService;
import com.briderix.tingshubao.utils.Session;
import com.briderix.tingshubao.view.VMain;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VMain's menu (feedback, exit) and the quit dialog (quit, hide, cancel). */
@RunWith(RobolectricTestRunner.class)
public class MenuQuitTest {

    @Rule
    public final Steps.Env env = new Steps.Env();

    private VMain main;
    private PopupWindow menu;

    @Before
    public void setUp() {
        Steps.noticesRead(env.app);
        main = Steps.openMain();
        Driver.idleFor(300);
        // The popup is taken from VMain's private mMenu field once, after 300 ms of idle, and the
        // same instance is checked at every step.
        menu = ReflectionHelpers.getField(main, "mMenu");
    }

    @Test
    public void exitAsksAndQuitStopsTheServicesAndFinishes() {
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(menu.isShowing());
        assertEquals(Arrays.asList(env.app.getString(R.string.feedback),
                env.app.getString(R.string.exit)), Driver.texts(menu.getContentView()));
        // Tag 1 is exit, the second entry, and the click closes the menu before the quit dialog
        // shows.
        menu.getContentView().findViewWithTag(1).performClick();
        assertFalse(menu.isShowing());

        AlertDialog quit = quitDialog();
        // The right button cancels: the dialog closes and VMain keeps running.
        quit.findViewById(R.id.right_button).performClick();
        assertFalse(quit.isShowing());
        assertFalse(main.isFinishing());

        press(KeyEvent.KEYCODE_BACK);
        AlertDialog hide = quitDialog();
        // The center button hides the app by moving its task back without finishing it.
        hide.findViewById(R.id.center_button).performClick();
        assertFalse(hide.isShowing());
        assertTrue(shadowOf((Activity) main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        // The service is still running after hide, and only the left button stops it.
        assertNotNull(Services.get(TingShuBaoProcService.class));
        press(KeyEvent.KEYCODE_BACK);
        quitDialog().findViewById(R.id.left_button).performClick();
        Driver.idle();
        assertNull(Services.get(TingShuBaoProcService.class));
        assertTrue(main.isFinishing());
        assertFalse("the app no longer counts as running", Session.hasKey("appRunStatus"));
    }

    @Test
    public void backClosesMenuOrPlayerFirstAndTheMenuStaysShutOverThePlayer() {
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(menu.isShowing());
        // A second menu key closes the popup it opened.
        press(KeyEvent.KEYCODE_MENU);
        assertFalse(menu.isShowing());
        press(KeyEvent.KEYCODE_MENU);
        // Back with the menu open only closes the menu, and no quit dialog follows.
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(menu.isShowing());
        assertFalse(quitShown());

        SlidingDrawer drawer = Steps.drawer(main);
        drawer.open();
        // While the player drawer is open, the menu key shows nothing.
        press(KeyEvent.KEYCODE_MENU);
        assertFalse(menu.isShowing());
        press(KeyEvent.KEYCODE_BACK);
        // Back closes the drawer first, and this is polled until the drawer reports closed.
        assertTrue(Driver.idleUntil(() -> !drawer.isOpened(), 20000));
        assertFalse(quitShown());
        assertFalse(main.isFinishing());
    }

    /**
     * Sends a key down then up, as a real press does, then runs what the handlers posted.
     */
    private void press(int keyCode) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Driver.idle();
    }

    /**
     * The latest AlertDialog can be an older one, so it counts only while still showing and while
     * its decor view contains the confirm-quit text.
     */
    private boolean quitShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && Driver.texts(dialog.getWindow()
                .getDecorView()).contains(env.app.getString(R.string.confirmQuit));
    }

    /**
     * Asserts that the quit dialog is up before returning it, so callers can click its buttons
     * directly.
     */
    private AlertDialog quitDialog() {
        assertTrue(quitShown());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
