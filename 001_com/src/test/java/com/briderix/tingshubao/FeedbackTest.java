/*
 * Checks the feedback screen reached from VMain's menu. It covers the title and content checks,
 * the back confirmation, and the send that lands in the local server's stored feedbacks with the
 * device ids attached. A second test covers sending without network and closing a form nobody
 * filled in. The server's feedback list is polled because it fills only after the success dialog
 * shows.
 */
package com.briderix.tingshubao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.briderix.tingshubao.device.Device;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.device.Services;
import com.briderix.tingshubao.service.TingShuBaoProcService;
import com.briderix.tingshubao.view.VFeedback;
import com.briderix.tingshubao.view.VMain;
import com.quavatix.server.LocalServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback from VMain's menu to the app server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Rule
    public final Steps.Env env = new Steps.Env();

    @Test
    public void feedbackFromTheMenuIsStoredWithTheDeviceInfo() {
        VMain main = Steps.openMain();
        Driver.idleFor(300);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The menu popup is read from VMain's private mMenu field, and its item tagged 0 is
        // feedback.
        PopupWindow menu = ReflectionHelpers.getField(main, "mMenu");
        assertTrue(menu.isShowing());
        menu.getContentView().findViewWithTag(0).performClick();
        // Driver.follow returns the activity the click started, here VFeedback.
        VFeedback feedback = (VFeedback) Driver.follow();

        Spinner title = feedback.findViewById(R.id.feedbackTitle);
        EditText content = feedback.findViewById(R.id.feedbackContent);
        // With no title chosen, the send stops at the title check. Choosing position 2 moves the
        // failure to the empty-content check, so the title is checked first.
        send(feedback);
        assertEquals(env.app.getString(R.string.feedbackTitleEmpty), lastToast());
        title.setSelection(2);
        send(feedback);
        assertEquals(env.app.getString(R.string.feedbackContentEmpty), lastToast());
        // The spaces on both sides are trimmed before sending, as the stored content shows.
        content.setText("  第三章听不了  ");

        // Back on a form with content asks for confirmation, and the negative button keeps the
        // screen open.
        feedback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(env.app.getString(R.string.feedbackBackConfirm),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Driver.idle();
        assertFalse(feedback.isFinishing());

        send(feedback);
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(env.app.getString(R.string.sendFeedbackSuccess),
                shadowOf(sent).getMessage().toString());
        assertTrue(Driver.idleUntil(() -> !env.server.getFeedbacks().isEmpty(), 20000));
        LocalServer.Feedback stored = env.server.getFeedbacks().get(0);
        // The stored title is the spinner's item at position 2, and the device ids are Device's
        // constants.
        assertEquals(title.getItemAtPosition(2), stored.title);
        assertEquals("第三章听不了", stored.content);
        assertEquals(Device.DEVICE_ID, stored.device.getImei());
        assertEquals(Device.SUBSCRIBER_ID, stored.device.getImsi());
        // Only the success dialog's positive button finishes the feedback screen.
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.idle();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void withoutNetworkNothingIsSentAndAnUntouchedFormClosesAtOnce() {
        // With Wi-Fi off, the send stops at the no-internet toast before any TingShuBaoProcService
        // is started.
        Device.setWifiConnected(env.app, false);
        VFeedback feedback = Driver.launch(VFeedback.class);
        ((EditText) feedback.findViewById(R.id.feedbackContent)).setText("hello");
        ((Spinner) feedback.findViewById(R.id.feedbackTitle)).setSelection(1);
        send(feedback);
        assertEquals(env.app.getString(R.string.noInternet), lastToast());
        assertNull(Services.get(TingShuBaoProcService.class));

        // A form with nothing typed or chosen closes on back without a dialog, and after 500 ms of
        // idle nothing has reached the server.
        VFeedback untouched = Driver.launch(VFeedback.class);
        untouched.findViewById(R.id.back).performClick();
        assertTrue(untouched.isFinishing());
        Driver.idleFor(500);
        assertTrue(env.server.getFeedbacks().isEmpty());
    }

    /**
     * Taps the title bar's right button, which is the send action, then runs what it posted.
     */
    private static void send(Activity feedback) {
        feedback.findViewById(R.id.rightBtn).performClick();
        Driver.idle();
    }

    /**
     * Returns the last toast shown so far, or null when none has been shown.
     */
    private static String lastToast() {
        List<String> toasts = Driver.allToasts();
        return toasts.isEmpty() ? null : toasts.get(toasts.size() - 1);
    }
}
