/*
 * Follows an app update against the local server. A checkStatus page advertising a newer version
 * makes VMain ask the user, and the answer opens VAutoUpdate. VAutoUpdate downloads the apk under
 * a progress dialog and starts the package installer on the saved file. Other tests start
 * VAutoUpdate directly with the apk URL as the rsltApkNeedUpdate extra, covering a response
 * without a length and a failed download. A last test checks when selectServer() offers an update.
 * checkStatus() writes the page into the copied www folder, which the server serves from then on.
 */
package com.briderix.tingshubao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.briderix.tingshubao.beans.ServerInfoBean;
import com.briderix.tingshubao.device.Device;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.NetUtil;
import com.briderix.tingshubao.utils.Session;
import com.briderix.tingshubao.utils.WebServiceUrl;
import com.briderix.tingshubao.view.VAutoUpdate;
import com.briderix.tingshubao.view.VMain;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A newer version advertised by checkStatus is offered, downloaded and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * What the page's relative /tingshubao.apk resolves to: the server path, then the /cfg config
     * path, then the apk path.
     */
    private static final String APK_URL = WebServiceUrl.SERVER_PATH + "/cfg/tingshubao.apk";

    @Rule
    public final Steps.Env env = new Steps.Env();

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // Version 99 is newer and only demo_11 is listed in $1$, so the update is allowed; all
        // three ad flags are off.
        checkStatus("=/cfg=\n<99,/tingshubao.apk>\n$1$demo_11#\n$2$false,false,false#\n");
        VMain main = Steps.openMain();
        // The selection leaves the apk URL in a Bundle stored in the Session under needUpdate.
        assertEquals(APK_URL, ((Bundle) Session.get("needUpdate")).getString("rsltApkNeedUpdate"));

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(env.app.getString(R.string.updateTitle), shadowOf(ask).getTitle().toString());
        assertEquals(env.app.getString(R.string.updateMsg), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.idle();
        assertTrue("the home tab's finish() finishes VMain", main.isFinishing());

        // The progress dialog is taken as soon as VAutoUpdate opens, then the test waits up to
        // 20000 ms for the installer intent.
        VAutoUpdate update = (VAutoUpdate) Driver.follow();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(Driver.idleUntil(() -> Driver.peekStarted() != null, 20000));
        Intent install = Driver.peekStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is saved as download/etemp.apk on the sdcard and passed as a file Uri. Its bytes
        // equal the served apk, and the progress maximum and final value both equal that length.
        File apk = new File(Device.sdcard(), "download/etemp.apk");
        assertEquals(Uri.fromFile(apk), install.getData());
        byte[] served = Files.readAllBytes(new File(env.www(), "cfg/tingshubao.apk").toPath());
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertEquals(served.length, progress.getMax());
        assertEquals(served.length, progress.getProgress());
        assertFalse(progress.isShowing());
        assertTrue(update.isFinishing());
    }

    @Test
    public void anApkServedWithoutALengthIsHandedToTheInstaller() {
        // With chunked transfer the response carries no length, yet the download still completes
        // and the installer intent is started.
        env.server.setChunked(true);
        Driver.launch(new Intent(env.app, VAutoUpdate.class).putExtra("rsltApkNeedUpdate", APK_URL));
        assertTrue(Driver.idleUntil(() -> Driver.peekStarted() != null, 20000));
        assertEquals(Intent.ACTION_VIEW, Driver.peekStarted().getAction());
    }

    @Test
    public void aMissingApkAsksToRetryAndCancelLeaves() {
        String missing = WebServiceUrl.SERVER_PATH + "/cfg/missing.apk";
        VAutoUpdate update = (VAutoUpdate) Driver.launch(new Intent(env.app, VAutoUpdate.class)
                .putExtra("rsltApkNeedUpdate", missing));
        AlertDialog retry = retryDialog();
        // The positive button retries: a second request for missing.apk is made and a new retry
        // dialog is shown.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.idle();
        AlertDialog again = retryDialog();
        assertNotSame(retry, again);
        assertEquals(2, env.server.getRequests().stream()
                .filter(r -> r.equals("GET /springServer/app/cfg/missing.apk")).count());
        // The negative button gives up: VAutoUpdate finishes and no installer intent is started.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Driver.idle();
        assertTrue(update.isFinishing());
        assertNull(Driver.peekStarted());
    }

    @Test
    public void updateOnlyForANewerVersionOutsideTheChannelsOfTheNoUpdateList() throws Exception {
        // Version 12 is not newer, so the apk URL is the empty string.
        checkStatus("=/cfg=\n<12,/tingshubao.apk>\n");
        assertEquals("", NetUtil.selectServer().getApkUrl());

        Device.newProcess();
        // Version 13 with demo_12 absent from $1$ is offered and canUpdate() is true. In the next
        // page demo_12 is listed, so the absolute URL is still returned but canUpdate() is false.
        checkStatus("=/cfg=\n<13,/tingshubao.apk>\n$1$demo_11,other_12#\n");
        assertEquals(APK_URL, NetUtil.selectServer().getApkUrl());
        assertTrue(CommonUtil.canUpdate());

        Device.newProcess();
        checkStatus("=/cfg=\n<13,http://elsewhere.example/t.apk>\n$1$x_1,demo_12#\n");
        ServerInfoBean server = NetUtil.selectServer();
        assertEquals("http://elsewhere.example/t.apk", server.getApkUrl());
        assertFalse(CommonUtil.canUpdate());
    }

    private void checkStatus(String content) throws IOException {
        Steps.write(env.www(), "checkStatusV18.html", content);
    }

    private AlertDialog retryDialog() {
        assertTrue(Driver.idleUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog, so the download's progress dialog is excluded. The
            // wait ends once a showing non-progress dialog is the latest, and its title and
            // message must be the update-failed texts.
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        }, 20000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(env.app.getString(R.string.updateFailed), shadowOf(d).getTitle().toString());
        assertEquals(env.app.getString(R.string.updateApp), shadowOf(d).getMessage().toString());
        return d;
    }
}
