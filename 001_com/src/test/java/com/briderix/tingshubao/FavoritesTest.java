package com.briderix.tingshubao;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaPlayer;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.biz.impl.UrlBasePlayer;
import com.briderix.tingshubao.device.Device;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.view.VMain;
import com.briderix.tingshubao.view.VMediaPlayer;
import com.briderix.tingshubao.view.VWelcome;
import com.quavatix.server.LocalServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: favorites, added from the player, listed, played and deleted on the favorites tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FavoritesTest {

    private Application app;
    private LocalServer server;
    private VMain main;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp();
        server = LocalServer.start();
        Driver.launch(VWelcome.class);
        main = (VMain) Driver.follow(20000);
    }

    @After
    public void tearDown() {
        Device.tearDown();
        server.stop();
    }

    @Test
    public void addFromPlayerThenListPlayAndDelete() throws Exception {
        openTab(R.id.tab_favorites_wrap);
        ListView favorites = (ListView) main.getLocalActivityManager()
                .getActivity("tab_favorites").findViewById(R.id.favoritesList);
        assertEquals(0, favorites.getCount());

        openTab(R.id.tab_home_wrap);
        openBook("西游记");
        Driver.newToasts();
        player().findViewById(R.id.addFavoritesBtn).performClick();
        player().findViewById(R.id.addFavoritesBtn).performClick();
        Driver.idle();
        assertEquals(Arrays.asList(app.getString(R.string.addFavoriteSuccess, "西游记"),
                app.getString(R.string.favoriteBookExisted, "西游记")), Driver.newToasts());
        assertEquals("the tab in the background is refreshed by the broadcast",
                Arrays.asList("西游记"), names(favorites));
        assertEquals(Arrays.asList("1"), storedIds());

        toggleDrawer(false);
        openBook("水浒传");
        toggleDrawer(false);
        openTab(R.id.tab_favorites_wrap);
        favorites.performItemClick(favorites.getChildAt(0), 0, 0);
        assertTrue(Driver.idleUntil(() -> drawer().isOpened()
                && "西游记".equals(text(player(), R.id.title)), 20000));
        player().findViewById(R.id.playPause).performClick();
        assertTrue(Driver.idleUntil(() -> mediaPlayer() != null && mediaPlayer().isPlaying(), 20000));
        assertEquals(DataSource.toDataSource("http://server.example:6266/springServer/app/cfg/audio/a1.mp3"),
                shadowOf(mediaPlayer()).getDataSource());

        toggleDrawer(false);
        assertTrue(favorites.getChildAt(0).performLongClick());
        Driver.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList(app.getString(R.string.deleteFromFavorite)),
                Driver.texts(menu.getListView()));
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        Driver.idle();
        assertEquals(0, favorites.getCount());
        assertEquals(new ArrayList<String>(), storedIds());
    }

    @Test
    public void favoritesOutliveARestartOfTheApp() throws Exception {
        openBook("水浒传");
        player().findViewById(R.id.addFavoritesBtn).performClick();

        Device.tearDown();
        Device.setUp(app, false);
        Driver.launch(VWelcome.class);
        main = (VMain) Driver.follow(20000);
        openTab(R.id.tab_favorites_wrap);
        assertEquals(Arrays.asList("水浒传"), names((ListView) main.getLocalActivityManager()
                .getActivity("tab_favorites").findViewById(R.id.favoritesList)));
        openTab(R.id.tab_home_wrap);
        openBook("水浒传");
        Driver.newToasts();
        player().findViewById(R.id.addFavoritesBtn).performClick();
        assertEquals(Arrays.asList(app.getString(R.string.favoriteBookExisted, "水浒传")),
                Driver.newToasts());
    }

    private VMediaPlayer player() {
        return (VMediaPlayer) main.getLocalActivityManager().getActivity("mediaPlayer");
    }

    private SlidingDrawer drawer() {
        return (SlidingDrawer) main.findViewById(R.id.drawer);
    }

    private static MediaPlayer mediaPlayer() {
        return ReflectionHelpers.getStaticField(UrlBasePlayer.class, "mMediaPlayer");
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void openTab(int wrapId) {
        main.findViewById(wrapId).performClick();
        Driver.idle();
    }

    /** Taps the drawer handle until the player drawer is open (true) or closed (false). */
    private void toggleDrawer(boolean open) {
        if (drawer().isOpened() != open) {
            main.findViewById(R.id.player_handle).performClick();
        }
        assertTrue(Driver.idleUntil(() -> drawer().isOpened() == open, 5000));
    }

    /** Taps a book on the home tab and waits for the player to open on it. */
    private void openBook(String name) {
        ExpandableListView list = (ExpandableListView) main.getLocalActivityManager()
                .getActivity("tab_home").findViewById(R.id.categoryList);
        assertTrue(Driver.idleUntil(() -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() > 0, 20000));
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (name.equals(((CfgBookBean) adapter.getChild(g, c)).getBookName())) {
                    list.expandGroup(g);
                    Driver.idleFor(100);
                    int flat = list.getFlatListPosition(
                            ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()),
                            flat, adapter.getChildId(g, c));
                    assertTrue(Driver.idleUntil(() -> drawer().isOpened()
                            && name.equals(text(player(), R.id.title)), 20000));
                    return;
                }
            }
        }
        throw new AssertionError("no book " + name);
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            out.add(((CfgBookBean) list.getItemAtPosition(i)).getBookName());
        }
        return out;
    }

    /** Book ids in the private favorites file. */
    @SuppressWarnings("unchecked")
    private List<String> storedIds() throws Exception {
        List<String> out = new ArrayList<String>();
        File file = app.getFileStreamPath("cacahef.tsb");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            for (CfgBookBean b : (List<CfgBookBean>) in.readObject()) {
                out.add(b.getBookId());
            }
        }
        return out;
    }
}
