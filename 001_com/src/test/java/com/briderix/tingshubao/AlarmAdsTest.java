package com.briderix.tingshubao;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.device.Device;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.view.VMain;
import com.briderix.tingshubao.view.VWelcome;
import com.quavatix.server.LocalServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.cyneza.ad.banner.AdBannerManager;
import net.cyneza.ad.banner.AdsView;
import net.cyneza.wall.AdWall;
import net.cyneza.wall.AdWallManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the alarm that starts the ad SDKs, and the banner and offer wall the $2$ flags turn on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmAdsTest {

    private static final long HOUR_MS = 3600 * 1000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File www;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
        www = tmp.newFolder("www");
        try (Stream<Path> files = Files.walk(LocalServer.DEFAULT_WWW.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = www.toPath().resolve(LocalServer.DEFAULT_WWW.toPath().relativize(p));
                if (!Files.isDirectory(to)) {
                    Files.copy(p, to);
                }
            }
        }
        server = LocalServer.start(www);
        // a user who has already read the start-up note and the new-feature dialog
        app.getSharedPreferences("TingShuBao", 0).edit().putString("importantNote", "importantNote")
                .putInt("newFeatureNo", 10).commit();
    }

    @After
    public void tearDown() {
        Device.tearDown();
        server.stop();
    }

    @Test
    public void welcomeSetsTheAlarmAndItsFiringStartsTheAdSdksAndSetsTheNext() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long now = System.currentTimeMillis();
        Driver.launch(VWelcome.class);
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, first.getType());
        assertInOneToTwoHours(first.getTriggerAtMs() - now);
        assertFalse(initialised(AdWallManager.class) || initialised(AdBannerManager.class));

        first.operation.send();
        Driver.idle();
        assertTrue(initialised(AdWallManager.class));
        assertTrue(initialised(AdBannerManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        ShadowAlarmManager.ScheduledAlarm next = set.get(set.size() - 1);
        assertNotSame(first.operation, next.operation);
        assertEquals(AlarmManager.RTC, next.getType());
        assertInOneToTwoHours(next.getTriggerAtMs() - now);
    }

    @Test
    public void flagsShowTheBannerGateDownloadsByPointsOrOpenTheOffersFromTheHomeTab()
            throws Exception {
        VMain main = start("$2$true,true,false#");
        Activity home = main.getLocalActivityManager().getActivity("tab_home");
        assertBanner(home);
        main.findViewById(R.id.tab_top_wrap).performClick();
        assertBanner(main.getLocalActivityManager().getActivity("tab_top"));

        main.findViewById(R.id.tab_home_wrap).performClick();
        ExpandableListView books = home.findViewById(R.id.categoryList);
        assertTrue(Driver.idleUntil(() -> books.getExpandableListAdapter() != null, 20000));
        books.expandGroup(0);
        View row = books.getExpandableListAdapter().getChildView(0, 0, false, null, books);
        books.performItemClick(row, 1, 0);
        Activity player = main.getLocalActivityManager().getActivity("mediaPlayer");
        String name = ((CfgBookBean) row.getTag()).getBookName();
        assertTrue(Driver.idleUntil(() -> name.equals(
                ((TextView) player.findViewById(R.id.title)).getText().toString()), 20000));
        player.findViewById(R.id.downloadBtn).performClick();
        AlertDialog points = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.getPointTitle), shadowOf(points).getTitle().toString());
        assertEquals(app.getString(R.string.getPointContent, AdWall.POINT_NAME),
                shadowOf(points).getMessage().toString());
        points.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.idle();
        assertEquals(1, offersShown());

        Device.tearDown();
        Device.setUp(app, false);
        VMain free = start("$2$true,true,true#");
        ExpandableListView freeBooks = free.getLocalActivityManager().getActivity("tab_home")
                .findViewById(R.id.categoryList);
        assertTrue(Driver.idleUntil(() -> freeBooks.getExpandableListAdapter() != null, 20000));
        ExpandableListAdapter groups = freeBooks.getExpandableListAdapter();
        freeBooks.performItemClick(groups.getGroupView(0, false, null, freeBooks), 0, 0);
        assertFalse(freeBooks.isGroupExpanded(0));
        assertEquals(1, offersShown());
        freeBooks.performItemClick(groups.getGroupView(1, false, null, freeBooks), 1, 0);
        assertTrue(freeBooks.isGroupExpanded(1));
        assertEquals(1, offersShown());
    }

    private VMain start(String adFlags) throws Exception {
        Files.write(new File(www, "checkStatusV18.html").toPath(),
                ("=/cfg=\n" + adFlags + "\n").getBytes(StandardCharsets.UTF_8));
        Driver.launch(VWelcome.class);
        VMain main = (VMain) Driver.follow(20000);
        Driver.idle();
        return main;
    }

    private static void assertBanner(Activity tab) {
        ViewGroup container = tab.findViewById(R.id.AdLinearLayout);
        boolean banner = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            banner |= container.getChildAt(i) instanceof AdsView;
        }
        assertTrue(tab + " shows no banner", banner);
        assertEquals(View.GONE, tab.findViewById(R.id.AdWidget).getVisibility());
    }

    private static void assertInOneToTwoHours(long ms) {
        assertTrue(String.valueOf(ms), ms >= HOUR_MS - 1000 && ms <= 2 * HOUR_MS + 60000);
    }

    private static boolean initialised(Class<?> sdk) {
        return ReflectionHelpers.<Boolean>getStaticField(sdk, "initialized");
    }

    private static int offersShown() {
        return ReflectionHelpers.<Integer>getStaticField(AdWall.class, "offersShown");
    }
}
