package com.briderix.tingshubao;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.briderix.tingshubao.device.Device;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.device.Services;
import com.briderix.tingshubao.service.TingShuBaoPlayerService;
import com.briderix.tingshubao.service.TingShuBaoProcService;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.view.VMain;
import com.briderix.tingshubao.view.VMediaPlayer;
import com.briderix.tingshubao.view.VTabHome;
import com.briderix.tingshubao.view.VWelcome;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The device harness does what a phone does for the app: services, storage, embedding. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class DeviceHarnessSmokeTest {

    private Application app;

    @Before
    public void setUp() {
        app = Device.setUp();
    }

    @After
    public void tearDown() {
        Device.tearDown();
    }

    @Test
    public void implicitStartServiceRunsProcServiceOnceAndStopsOnFinishBroadcast() {
        final List<Intent> replies = new ArrayList<Intent>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter("requestBookCategoryData"));

        Intent request = new Intent(Constants.SERVICE_PROCESS)
                .putExtra("requestBookCategoryData", "").putExtra("tokenId", "t1");
        ComponentName cn = app.startService(request);
        assertEquals(TingShuBaoProcService.class.getName(), cn.getClassName());
        assertNull("created on the main thread, later", Services.get(TingShuBaoProcService.class));

        assertTrue(Driver.idleUntil(() -> !replies.isEmpty(), 10000));
        TingShuBaoProcService service = Services.get(TingShuBaoProcService.class);
        assertNotNull(service);
        assertEquals("t1", replies.get(0).getStringExtra("tokenId"));

        app.startService(request);
        assertTrue(Driver.idleUntil(() -> replies.size() == 2, 10000));
        assertSame(service, Services.get(TingShuBaoProcService.class));

        app.sendBroadcast(new Intent("requestFinishService"));
        Driver.idle();
        assertNull(Services.get(TingShuBaoProcService.class));
    }

    @Test
    public void bindServiceHandsOverThePlayerBinder() {
        final IBinder[] bound = new IBinder[1];
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        assertTrue(app.bindService(new Intent(Constants.SERVICE_PLAY), conn,
                Context.BIND_AUTO_CREATE));
        Driver.idle();
        assertTrue(bound[0] instanceof TingShuBaoPlayerService.PlayerBinder);

        app.unbindService(conn);
        Driver.idle();
        assertNull(Services.get(TingShuBaoPlayerService.class));
    }

    @Test
    public void welcomeFollowsIntoVMainWithEmbeddedTabs() {
        assertTrue(Constants.APP_FILE_PATH.startsWith(Device.sdcard().getPath()));

        Driver.launch(VWelcome.class);
        Activity next = Driver.follow(20000);
        assertTrue(String.valueOf(next), next instanceof VMain);
        VMain main = (VMain) next;
        Driver.idleFor(300);
        assertSame(main, Driver.current());
        assertTrue(main.getLocalActivityManager().getActivity("tab_home") instanceof VTabHome);
        assertTrue(main.getLocalActivityManager().getActivity("mediaPlayer")
                instanceof VMediaPlayer);
        assertNotNull("the player drawer binds the play service",
                Services.get(TingShuBaoPlayerService.class));
        String screen = Driver.printScreen();
        assertFalse(screen, screen.contains(app.getString(R.string.onCreateErr)));
        assertTrue(Driver.screenshot("smoke-vmain").length() > 0);
    }

    @Test
    public void mediaPlayerPreparesAndPlaysAnHttpSource() throws Exception {
        MediaPlayer mp = new MediaPlayer();
        final boolean[] prepared = {false};
        mp.setOnPreparedListener(p -> prepared[0] = true);
        mp.setDataSource("http://server.example:6266/springServer/app/audio/x.mp3");
        mp.prepareAsync();
        assertTrue(Driver.idleUntil(() -> prepared[0], 3000));
        mp.start();
        Driver.idleFor(300);
        assertTrue(mp.isPlaying());
        assertTrue(mp.getCurrentPosition() > 0);
        assertEquals(Device.mediaDurationMs, mp.getDuration());
        mp.release();
    }
}
