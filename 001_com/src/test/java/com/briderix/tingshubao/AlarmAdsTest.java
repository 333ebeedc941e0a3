/*
 * Runs the app under Robolectric to check two ad paths. The first is the alarm the welcome screen
 * schedules: when it fires, both ad SDKs are marked initialised and a further alarm is set. The
 * second is what the server's flag line turns on across VMain's tabs, the player's download button
 * and the home list. Each test gets a fresh environment from the Steps.Env rule, and setUp marks
 * the notices as read before any screen opens. SDK state and the offer count are read from static
 * fields by reflection.
 */
package com.briderix.tingshubao;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.device.Device;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.view.VMain;
import com.briderix.tingshubao.view.VMediaPlayer;
import com.briderix.tingshubao.view.VWelcome;

import java.util.List;

import net.cyneza.ad.banner.AdBannerManager;
import net.cyneza.ad.banner.AdsView;
import net.cyneza.wall.AdWall;
import net.cyneza.wall.AdWallManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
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

/** The alarm that starts the ad SDKs, and the banner and offer wall the $2$ flags turn on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmAdsTest {

    /**
     * One hour in milliseconds, the lower edge of the window that assertInOneToTwoHours accepts.
     */
    private static final long HOUR_MS = 3600 * 1000L;

    @Rule
    public final Steps.Env env = new Steps.Env();

    @Before
    public void setUp() {
        Steps.noticesRead(env.app);
    }

    @Test
    public void welcomeSetsTheAlarmAndItsFiringStartsTheAdSdksAndSetsTheNext() throws Exception {
        ShadowAlarmManager alarms = shadowOf(env.app.getSystemService(AlarmManager.class));
        // Read before the launch, so the first alarm and the follow-up alarm are both measured
        // from this same instant.
        long now = System.currentTimeMillis();
        Driver.launch(VWelcome.class);
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, first.getType());
        assertInOneToTwoHours(first.getTriggerAtMs() - now);
        // Before the alarm fires, neither SDK has set its static flag.
        assertFalse(initialised(AdWallManager.class) || initialised(AdBannerManager.class));

        // Sending the stored PendingIntent fires the alarm by hand, and Driver.idle then runs the
        // work it posted.
        first.operation.send();
        Driver.idle();
        assertTrue(initialised(AdWallManager.class));
        assertTrue(initialised(AdBannerManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        // The newest alarm is the last in the list, and it must carry a new PendingIntent rather
        // than the one already sent.
        ShadowAlarmManager.ScheduledAlarm next = set.get(set.size() - 1);
        assertNotSame(first.operation, next.operation);
        assertEquals(AlarmManager.RTC, next.getType());
        // This is still measured from the time read before the welcome launch, so the follow-up
        // alarm must also land one to two hours after the test began.
        assertInOneToTwoHours(next.getTriggerAtMs() - now);
    }

    @Test
    public void flagsShowTheBannerGateDownloadsByPointsOrOpenTheOffersFromTheHomeTab()
            throws Exception {
        // With the flags true,true,false, the home and top tabs each carry a banner and the
        // download button asks for points.
        VMain main = start("$2$true,true,false#");
        Activity home = Steps.embedded(main, "tab_home");
        assertBanner(home);
        main.findViewById(R.id.tab_top_wrap).performClick();
        assertBanner(Steps.embedded(main, "tab_top"));

        main.findViewById(R.id.tab_home_wrap).performClick();
        ExpandableListView books = Steps.homeList(main);
        assertTrue(Driver.idleUntil(() -> books.getExpandableListAdapter() != null, 20000));
        // The banner leaves the list its room: a shown book is tapped.
        String name = ((CfgBookBean) books.getExpandableListAdapter().getChild(0, 0)).getBookName();
        Steps.tapHomeBook(books, 0, name);
        assertTrue(books.getHeight() > 0);
        VMediaPlayer player = Steps.player(main);
        assertTrue(Driver.idleUntil(() -> name.equals(Steps.shownBook(player)), 20000));
        player.findViewById(R.id.downloadBtn).performClick();
        // The latest AlertDialog is the points prompt, and its message is the getPointContent
        // string with AdWall.POINT_NAME filled in.
        AlertDialog points = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(env.app.getString(R.string.getPointTitle),
                shadowOf(points).getTitle().toString());
        assertEquals(env.app.getString(R.string.getPointContent, AdWall.POINT_NAME),
                shadowOf(points).getMessage().toString());
        // Accepting the prompt opens the offer wall once, which AdWall's static offersShown
        // counter records.
        points.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.idle();
        assertEquals(1, offersShown());

        // Tearing the device down and setting it up again restarts the app, so the second flag
        // line is read on a fresh start.
        Device.tearDown();
        Device.setUp(env.app, false);
        VMain free = start("$2$true,true,true#");
        ExpandableListView freeBooks = Steps.homeList(free);
        assertTrue(Driver.idleUntil(() -> freeBooks.getExpandableListAdapter() != null, 20000));
        ExpandableListAdapter groups = freeBooks.getExpandableListAdapter();
        // A fresh group view from the adapter is passed to performItemClick. With the third flag
        // true, group 0 stays collapsed while group 1 expands, and the offer count reads 1 after
        // each tap.
        freeBooks.performItemClick(groups.getGroupView(0, false, null, freeBooks), 0, 0);
        assertFalse(freeBooks.isGroupExpanded(0));
        assertEquals(1, offersShown());
        freeBooks.performItemClick(groups.getGroupView(1, false, null, freeBooks), 1, 0);
        assertTrue(freeBooks.isGroupExpanded(1));
        assertEquals(1, offersShown());
    }

    /**
     * Writes the flag line after a "=/cfg=" header into checkStatusV18.html in the local server's
     * www folder, then opens VMain so that this start reads those flags.
     */
    private VMain start(String adFlags) throws Exception {
        Steps.write(env.www(), "checkStatusV18.html", "=/cfg=\n" + adFlags + "\n");
        return Steps.openMain();
    }

    /**
     * Passes only when some direct child of AdLinearLayout is an AdsView and the AdWidget view is
     * GONE. A banner nested deeper than one level is not found.
     */
    private static void assertBanner(Activity tab) {
        ViewGroup container = tab.findViewById(R.id.AdLinearLayout);
        boolean banner = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            banner |= container.getChildAt(i) instanceof AdsView;
        }
        assertTrue(tab + " shows no banner", banner);
        assertEquals(View.GONE, tab.findViewById(R.id.AdWidget).getVisibility());
    }

    /**
     * Accepts delays from one hour minus one second up to two hours plus one minute, that is
     * 3,599,000 to 7,260,000 ms. A delay of 5,400,000 ms passes, and on failure the message is the
     * raw delay.
     */
    private static void assertInOneToTwoHours(long ms) {
        assertTrue(String.valueOf(ms), ms >= HOUR_MS - 1000 && ms <= 2 * HOUR_MS + 60000);
    }

    /**
     * Reads the SDK class's static field named initialized by reflection, as a Boolean.
     */
    private static boolean initialised(Class<?> sdk) {
        return ReflectionHelpers.<Boolean>getStaticField(sdk, "initialized");
    }

    /**
     * Reads AdWall's static offersShown counter by reflection.
     */
    private static int offersShown() {
        return ReflectionHelpers.<Integer>getStaticField(AdWall.class, "offersShown");
    }
}
