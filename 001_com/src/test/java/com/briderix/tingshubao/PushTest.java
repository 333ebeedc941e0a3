/*
 * Sends the push service's broadcasts to the app and checks the results through the stub server's
 * request log and registrations, the book database and the activities Driver follows. In the first
 * test a refresh command downloads the book list and registers the device, and a notification
 * click opens the message screen, whose left button closes it and leads to VWelcome. The second
 * test counts register calls after a run of bind errors and shows a refresh command is ignored
 * while the session marks the app as running.
 */
package com.briderix.tingshubao;

import android.content.Intent;

import com.briderix.tingshubao.device.Device;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.device.Services;
import com.briderix.tingshubao.service.TingShuBaoProcService;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.Session;
import com.briderix.tingshubao.view.VMessageDetail;
import com.briderix.tingshubao.view.VWelcome;
import com.quavatix.util.bean.GcmBean;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What the Baidu push service sends the app (command, bind result, notification click). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Common prefix of the push intent actions; each intent below appends its own suffix.
     */
    private static final String PUSH = "com.baidu.android.pushservice.action.";

    @Rule
    public final Steps.Env env = new Steps.Env();

    @Test
    public void refreshCommandUpdatesTheBooksBindRegistersAndNotificationClickShowsTheMessage()
            throws Exception {
        env.app.sendBroadcast(refreshCommand());
        // Registration comes last, so once the server holds one, the book list download is over
        // too.
        assertTrue(Driver.idleUntil(() -> !env.server.getRegistrations().isEmpty(), 20000));
        assertTrue(env.server.getRequests().contains("GET /springServer/app/cfg/bookList.csv"));
        // The server's book list yields 6 books in the local database.
        assertEquals(6, DBHandler.getInstance(env.app).getBookList().size());
        GcmBean registered = env.server.getRegistrations().values().iterator().next();
        // The id must be two runs of digits joined by one comma.
        assertTrue(registered.getGcmId(), registered.getGcmId().matches("\\d+,\\d+"));
        assertEquals(Device.DEVICE_ID, registered.getImei());
        assertEquals(env.app.getPackageName(), registered.getPackageName());

        env.app.sendBroadcast(new Intent(PUSH + "notification.CLICK")
                .putExtra("notification_title", "新书上架")
                .putExtra("notification_content", "《说岳全传》可以收听了"));
        Driver.idle();
        VMessageDetail detail = (VMessageDetail) Driver.follow();
        assertTrue(Driver.texts().containsAll(Arrays.asList("新书上架", "《说岳全传》可以收听了",
                env.app.getString(R.string.startApp))));
        detail.findViewById(R.id.left_button).performClick();
        assertTrue(detail.isFinishing());
        assertTrue(Driver.follow() instanceof VWelcome);
    }

    @Test
    public void bindErrorsAreRetriedThreeTimesAndTheCommandWaitsWhileTheAppRuns() {
        // Codes 30601 and 10002 are sent as they stand; the count below shows how the retries came
        // out.
        for (int error : new int[] {30601, 30601, 10002, 30601, 30601}) {
            env.app.sendBroadcast(new Intent(PUSH + "RECEIVE").putExtra("method", "method_bind")
                    .putExtra("error_msg", error));
            Driver.idle();
        }
        // each retry's bind answer registers once: three retries, the fourth error gives up, the
        // fifth starts a new round
        assertEquals(4, env.server.getRequests().stream()
                .filter(r -> r.equals("POST /quavatixSpringServer/quavatix/register")).count());

        Session.put("appRunStatus", "appIsRunning"); // as VWelcome marks the running app
        env.app.sendBroadcast(refreshCommand());
        Driver.idleFor(500);
        // The processing service was never started, so the status check request never goes out.
        assertNull(Services.get(TingShuBaoProcService.class));
        assertFalse(env.server.getRequests().contains("GET /springServer/app/checkStatusV18.html"));
    }

    /**
     * Used by both tests, so the same command is checked with the app idle and with it marked
     * running.
     */
    private static Intent refreshCommand() {
        return new Intent(PUSH + "MESSAGE").putExtra("message_string", "CMD_TYPE")
                .putExtra("CmdContent", "cmdRefreshBookList");
    }
}
