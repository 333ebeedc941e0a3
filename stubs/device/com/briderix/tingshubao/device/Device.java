/*
 * Device harness. Stands in for: the state of a phone the app runs on, which Robolectric leaves
 * at test defaults: an sd card mounted (target/device/sdcard, see DeviceEnvironment) with free
 * space (StatFs: 1 GB unless a test sets another amount), the active
 * network WIFI and connected, the manifest's permissions granted (as installed with
 * targetSdkVersion <= 22), a SIM with device id and subscriber id, no call, and a media player
 * stand-in (Robolectric's ShadowMediaPlayer told that every data source, http URL or local file,
 * is an audio of mediaDurationMs that prepares in mediaPreparationDelayMs; an http stream reports,
 * as a phone's streaming player does, how much of it is buffered, mediaBufferedPercent, once it
 * starts playing).
 * Also stands in for a new app process per test: Robolectric gives each test a new Application,
 * database and private files but keeps the app's own static fields, so setUp clears the app's
 * process-wide statics (newProcess()).
 */
package com.briderix.tingshubao.device;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class Device {

    public static final String DEVICE_ID = "867530900000001";
    public static final String SUBSCRIBER_ID = "460001234567890";
    public static final String OPERATOR = "46000";

    /**
     * Duration and preparation delay the media-player stand-in gives every data source (set back
     * to 60000 and 100 by setUp; a test may change them after setUp).
     */
    public static volatile int mediaDurationMs = 60000;
    public static volatile int mediaPreparationDelayMs = 100;
    /** Buffered part of an http stream, in percent (set back to 100 by setUp). */
    public static volatile int mediaBufferedPercent = 100;

    private Device() {
    }

    /** The sd card folder (Environment.getExternalStorageDirectory()), absolute. */
    public static File sdcard() {
        return new File("target/device/sdcard").getAbsoluteFile();
    }

    /** setUp(RuntimeEnvironment.getApplication(), true). */
    public static Application setUp() {
        return setUp(RuntimeEnvironment.getApplication(), true);
    }

    /** setUp(app, true). */
    public static Application setUp(Application app) {
        return setUp(app, true);
    }

    /**
     * Puts the device in its normal state for a test (call it first, in @Before or at the start).
     * wipeSdcard empties the sd card folder, as Robolectric empties the app's private files and
     * databases for each test.
     */
    public static Application setUp(Application app, boolean wipeSdcard) {
        Services.reset();
        Driver.reset();
        newProcess();
        mediaDurationMs = 60000;
        mediaPreparationDelayMs = 100;
        mediaBufferedPercent = 100;
        if (wipeSdcard) {
            delete(sdcard());
        }
        sdcard().mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setSdcardFreeBytes(1L << 30);

        setWifiConnected(app, true);

        try {
            PackageInfo info = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager stm = shadowOf(tm);
        stm.setDeviceId(DEVICE_ID);
        stm.setImei(DEVICE_ID);
        stm.setSubscriberId(SUBSCRIBER_ID);
        stm.setSimState(TelephonyManager.SIM_STATE_READY);
        stm.setSimOperator(OPERATOR);
        stm.setNetworkOperator(OPERATOR);
        stm.setCallState(TelephonyManager.CALL_STATE_IDLE);

        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source gets the same duration, whatever the file or URL holds, unlike a
                // phone's player, which reads it from the media.
                ShadowMediaPlayer.MediaInfo info =
                        new ShadowMediaPlayer.MediaInfo(mediaDurationMs, mediaPreparationDelayMs);
                String uri = ReflectionHelpers.getField(source, "dataSource");
                // Only URIs starting with http get a buffering update, and only once, 1 ms into
                // playback; a phone's player reports it again and again as the stream loads.
                if (uri != null && uri.startsWith("http")) {
                    info.scheduleEventAtOffset(1, new ShadowMediaPlayer.MediaEvent() {
                        @Override
                        public void run(MediaPlayer mp, ShadowMediaPlayer smp) {
                            MediaPlayer.OnBufferingUpdateListener l = ReflectionHelpers
                                    .getField(mp, "mOnBufferingUpdateListener");
                            if (l != null) {
                                l.onBufferingUpdate(mp, mediaBufferedPercent);
                            }
                        }
                    });
                }
                return info;
            }
        });
        return app;
    }

    /** Destroys the activities the driver started and every running service (call in @After). */
    public static void tearDown() {
        Driver.finishAll();
        Services.destroyAll();
    }

    /** The free space the sd card reports through StatFs, in bytes (rounded down to blocks). */
    public static void setSdcardFreeBytes(long bytes) {
        // The total grows with the free space above 1 << 18 blocks (the default 1 GB in 4096-byte
        // blocks), unlike a real card, whose size is fixed.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(sdcard(), Math.max(blocks, 1 << 18), blocks, blocks);
    }

    /** WIFI active and connected (true), or no network at all (false). Mobile data is off. */
    public static void setWifiConnected(Context context, boolean connected) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager scm = shadowOf(cm);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.DISCONNECTED);
        // Robolectric leaves the type names (NetworkInfo.getTypeName) null.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        scm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        scm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        scm.setActiveNetworkInfo(connected ? wifi : null);
    }

    /**
     * A call: sets the TelephonyManager call state (TelephonyManager.CALL_STATE_*) and sends
     * the system's ACTION_PHONE_STATE_CHANGED broadcast (delivered on the next idle).
     */
    public static void setCallState(Context context, int state) {
        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state);
        String extra = state == TelephonyManager.CALL_STATE_RINGING
                ? TelephonyManager.EXTRA_STATE_RINGING
                : state == TelephonyManager.CALL_STATE_OFFHOOK
                        ? TelephonyManager.EXTRA_STATE_OFFHOOK
                        : TelephonyManager.EXTRA_STATE_IDLE;
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra));
    }

    /**
     * The app's static state as a newly started process has it: Session emptied, singletons and
     * the static database connection of the previous test dropped (the connection closed),
     * flags, shared players and the ad SDK stand-ins (initialised, points, offers shown) reset.
     * Called by setUp.
     */
    public static void newProcess() {
        invoke("com.briderix.tingshubao.utils.Session", "clear");
        Object db = getStatic("com.briderix.tingshubao.utils.DBHandler", "db");
        if (db instanceof android.database.sqlite.SQLiteDatabase) {
            try {
                ((android.database.sqlite.SQLiteDatabase) db).close();
            } catch (RuntimeException e) {
                System.err.println("[device] closing the previous database: " + e);
            }
        }
        setStatic("com.briderix.tingshubao.utils.DBHandler", "db", null);
        setStatic("com.briderix.tingshubao.utils.DBHandler", "me", null);
        setStatic("com.briderix.tingshubao.manager.DownloadBookManager", "me", null);
        setStatic("com.briderix.tingshubao.manager.FavoriteManager", "me", null);
        setStatic("com.briderix.tingshubao.process.ImageDownloadProcessor", "isRun", false);
        setStatic("com.briderix.tingshubao.biz.impl.UrlBasePlayer", "mMediaPlayer", null);
        setStatic("com.briderix.tingshubao.biz.impl.UrlBasePlayer",
                "mMediaPlayerStatusListener", null);
        setStatic("com.briderix.tingshubao.biz.impl.UrlBasePlayer",
                "mMediaPlayerErrorListener", null);
        setStatic("com.briderix.tingshubao.view.VMain", "me", null);
        setStatic("com.briderix.tingshubao.broadcast.PushMessageReceiver", "retryBindCount", 0);
        setStatic("net.cyneza.ad.banner.AdBannerManager", "initialized", false);
        setStatic("net.cyneza.wall.AdWallManager", "initialized", false);
        setStatic("net.cyneza.wall.AdWall", "points", 0);
        setStatic("net.cyneza.wall.AdWall", "offersShown", 0);
    }

    private static java.lang.reflect.Field field(String cls, String name) throws Exception {
        java.lang.reflect.Field f =
                Class.forName(cls, false, Device.class.getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object getStatic(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (Exception e) {
            System.err.println("[device] newProcess: " + cls + "." + name + ": " + e);
            return null;
        }
    }

    private static void setStatic(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (Exception e) {
            System.err.println("[device] newProcess: " + cls + "." + name + ": " + e);
        }
    }

    private static void invoke(String cls, String method) {
        try {
            java.lang.reflect.Method m = Class.forName(cls, false, Device.class.getClassLoader())
                    .getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(null);
        } catch (Exception e) {
            System.err.println("[device] newProcess: " + cls + "." + method + "(): " + e);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
