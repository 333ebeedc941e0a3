/*
 * Runs the whole app start against the local server. VWelcome selects a server, updates the
 * configuration and hands over to VMain, whose home tab lists the stored books by type. setUp()
 * attaches lifecycle callbacks that record every text VWelcome's message line shows and the
 * loading_bg layer of its background, so the tests can check which start-up steps ran. startApp()
 * drives one launch and returns the home list. Each test starts twice, tearing the device down and
 * setting it up again on the same Application in between.
 */
package com.briderix.tingshubao;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderix.tingshubao.beans.CfgTopBean;
import com.briderix.tingshubao.beans.CfgTotalItemBean;
import com.briderix.tingshubao.beans.ServerInfoBean;
import com.briderix.tingshubao.device.Device;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.Session;
import com.briderix.tingshubao.utils.WebServiceUrl;
import com.briderix.tingshubao.view.VMain;
import com.briderix.tingshubao.view.VWelcome;
import com.quavatix.server.LocalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start-up, VWelcome updating the configuration from the servers, into VMain. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private static final String CFG = "GET " + LocalServer.CONTENT_PATH + "/cfg";

    @Rule
    public final Steps.Env env = new Steps.Env();

    /**
     * Every text the welcomeMsg view takes, in order, filled by the TextWatcher from setUp(); a
     * test clears it before a second start.
     */
    private final List<String> welcomeMessages = new ArrayList<String>();

    /** The loading_bg layer of the last VWelcome's background, as its creation left it. */
    private Drawable welcomeBackground;

    @Before
    public void setUp() {
        // What VWelcome's message line shows, from its creation on.
        env.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity a, Bundle b) {
                if (a instanceof VWelcome) {
                    // Read in onActivityPostCreated, so the layer is taken after VWelcome's
                    // onCreate has set the background; the view's drawable must be a LayerDrawable
                    // or the cast fails.
                    welcomeBackground = ((LayerDrawable) ((ImageView) a.findViewById(
                            R.id.background)).getDrawable()).findDrawableByLayerId(R.id.loading_bg);
                    ((TextView) a.findViewById(R.id.welcomeMsg)).addTextChangedListener(
                            new TextWatcher() {
                                public void beforeTextChanged(CharSequence s, int i, int c, int n) {
                                }

                                public void onTextChanged(CharSequence s, int i, int c, int n) {
                                }

                                public void afterTextChanged(Editable s) {
                                    welcomeMessages.add(s.toString());
                                }
                            });
                }
            }

            // The remaining lifecycle callbacks are required by the interface and do nothing here.
            public void onActivityCreated(Activity a, Bundle b) {
            }

            public void onActivityStarted(Activity a) {
            }

            public void onActivityResumed(Activity a) {
            }

            public void onActivityPaused(Activity a) {
            }

            public void onActivityStopped(Activity a) {
            }

            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    @Test
    public void welcomeUpdatesFromTheServersAndOpensTheHomeTab() throws Exception {
        // Click counts 9 for book id 5 and 4 for id 2 make the app server's top list 5 then 2, the
        // order later checked in the stored top list.
        env.server.setClickCount("5", 9);
        env.server.setClickCount("2", 4);

        ExpandableListView home = startApp();

        // Exactly two messages, in this order: the version check, then the book-list update.
        assertEquals(Arrays.asList(env.app.getString(R.string.checkVersionMsg),
                env.app.getString(R.string.updateBooksListMsg)), welcomeMessages);
        assertEquals(WebServiceUrl.SERVER_PATH,
                ((ServerInfoBean) Session.get("selectedServerInfo")).getServerPath());
        List<String> requests = env.server.getRequests();
        assertTrue(requests.toString(), requests.containsAll(Arrays.asList(
                "GET " + LocalServer.CONTENT_PATH + "/checkStatusV18.html", CFG + "/total.csv",
                CFG + "/bookList.csv", "POST " + LocalServer.APP_PATH + "topList")));
        assertFalse("the app server's top list replaces top.csv",
                requests.contains(CFG + "/top.csv"));

        DBHandler db = DBHandler.getInstance(env.app);
        List<String> total = new ArrayList<String>();
        for (CfgTotalItemBean item : db.getTotalConfigList()) {
            total.add(item.getName() + " " + item.getUpdateTime());
        }
        // Both rows of the default total.csv are stored with their dates, and the default
        // bookList.csv yields 6 books.
        assertEquals(Arrays.asList("bookList 2013/05/01", "top 2013/05/01"), total);
        assertEquals(6, db.getBookList().size());
        List<String> top = new ArrayList<String>();
        for (CfgTopBean t : db.getTopList()) {
            top.add(t.getBookId());
        }
        assertEquals(Arrays.asList("5", "2"), top);

        // The device registration and the loading image download may finish after VMain opens, so
        // both are waited for. The server records the device under Device.DEVICE_ID with the
        // subscriber id as its IMSI.
        assertTrue(Driver.idleUntil(() -> env.server.getDevice(Device.DEVICE_ID) != null, 20000));
        assertEquals(Device.SUBSCRIBER_ID, env.server.getDevice(Device.DEVICE_ID).getImsi());
        File image = env.app.getFileStreamPath("loading_bg.png");
        assertTrue(Driver.idleUntil(image::exists, 20000));
        assertArrayEquals(Files.readAllBytes(new File(LocalServer.DEFAULT_WWW,
                "cfg/loading_bg.png").toPath()), Files.readAllBytes(image.toPath()));

        // The types as groups; the first opened shows its books, newest first.
        assertTrue(Driver.texts().containsAll(Arrays.asList("古典", "评书", "童话")));
        // Expanding group 0 and idling lets the list create its child rows, so Driver.texts() sees
        // the book names; each later name must sit at a larger index.
        home.expandGroup(0);
        Driver.idle();
        List<String> shown = Driver.texts();
        int xiyou = shown.indexOf("西游记");
        assertTrue(shown.toString(), xiyou > 0
                && shown.indexOf("水浒传") > xiyou && shown.indexOf("三国演义") > shown.indexOf("水浒传"));

        // The next start shows the downloaded background and updates again.
        Device.tearDown();
        Device.setUp(env.app, false);
        welcomeMessages.clear();
        // Only requests logged after this count belong to the second start, so the sublist check
        // ignores the first start's checkStatus fetch.
        int requestCount = env.server.getRequests().size();
        startApp();
        assertEquals(env.app.getString(R.string.checkVersionMsg), welcomeMessages.get(0));
        List<String> again = env.server.getRequests();
        assertTrue(again.subList(requestCount, again.size()).contains("GET " + LocalServer.CONTENT_PATH + "/checkStatusV18.html"));
        // Width, height and the corner pixel of the welcome background must match the decoded
        // loading_bg.png saved by the first start.
        Bitmap served = BitmapFactory.decodeFile(image.getPath());
        Bitmap background = ((BitmapDrawable) welcomeBackground).getBitmap();
        assertEquals(served.getWidth(), background.getWidth());
        assertEquals(served.getHeight(), background.getHeight());
        assertEquals(served.getPixel(0, 0), background.getPixel(0, 0));
    }

    @Test
    public void withoutTheServerWelcomeReportsAndVMainShowsTheLocalBooks() throws Exception {
        // A first start with the server up fills the database. The server is then stopped and
        // env.server set to null, so Env.after() does not stop it again.
        startApp();
        Device.tearDown();
        env.server.stop();
        env.server = null;

        // The next start of the app, with the server down.
        Device.setUp(env.app, false);
        welcomeMessages.clear();
        ExpandableListView home = startApp();
        // With the server down, only the version-check message appears and the update-info error
        // is toasted. The home list still shows the three types from the database.
        assertEquals(Arrays.asList(env.app.getString(R.string.checkVersionMsg)), welcomeMessages);
        assertTrue(Driver.allToasts().toString(),
                Driver.allToasts().contains(env.app.getString(R.string.updateInfoGetErr)));
        assertEquals(3, home.getExpandableListAdapter().getGroupCount());
        assertTrue(Driver.texts().containsAll(Arrays.asList("古典", "评书", "童话")));
    }

    /** Launches VWelcome, follows it into VMain and waits for the home tab's list. */
    private ExpandableListView startApp() {
        // 30000 ms covers the whole start-up including the config update; the onCreateErr toast
        // must not appear on any start.
        VMain main = Steps.openMain(30000);
        assertTrue(Driver.current() == main);
        ExpandableListView list = Steps.homeList(main);
        assertTrue(Driver.idleUntil(() -> list.getExpandableListAdapter() != null, 20000));
        assertFalse(Driver.allToasts().contains(env.app.getString(R.string.onCreateErr)));
        return list;
    }
}
