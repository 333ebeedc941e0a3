/*
 * Drives the favorites flow end to end. A book opened from the home tab is added from the player,
 * shows on the favorites tab, plays from there and is removed with a long press. After each
 * change, storedIds checks the private file that holds the favorites. The second test restarts the
 * app through Device and checks that both the list and the duplicate check survive. Tests run with
 * native graphics on a 360×640 dp screen, with a fresh Steps.Env per test, and setUp opens VMain
 * before each one.
 */
package com.briderix.tingshubao;

import android.app.AlertDialog;
import android.widget.ListView;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.device.Device;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.view.VMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favorites, added from the player, listed, played and deleted on the favorites tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FavoritesTest {

    @Rule
    public final Steps.Env env = new Steps.Env();

    private VMain main;

    @Before
    public void setUp() {
        main = Steps.openMain();
    }

    @Test
    public void addFromPlayerThenListPlayAndDelete() throws Exception {
        Steps.openTab(main, R.id.tab_favorites_wrap);
        ListView favorites = (ListView) Steps.embedded(main, "tab_favorites")
                .findViewById(R.id.favoritesList);
        // The tab starts empty. The ListView reference is kept so later checks can see it refresh
        // while another tab is in front.
        assertEquals(0, favorites.getCount());

        Steps.openTab(main, R.id.tab_home_wrap);
        Steps.openBook(main, "西游记");
        // Clears the toasts seen so far, so the next newToasts call returns only those from the
        // two taps.
        Driver.newToasts();
        // Two taps on the same book give first the success toast and then the already-existing
        // toast, each with the book name filled in.
        Steps.player(main).findViewById(R.id.addFavoritesBtn).performClick();
        Steps.player(main).findViewById(R.id.addFavoritesBtn).performClick();
        Driver.idle();
        assertEquals(Arrays.asList(env.app.getString(R.string.addFavoriteSuccess, "西游记"),
                env.app.getString(R.string.favoriteBookExisted, "西游记")), Driver.newToasts());
        assertEquals("the tab in the background is refreshed by the broadcast",
                Arrays.asList("西游记"), Steps.names(favorites));
        // 西游记 is stored under book id 1.
        assertEquals(Arrays.asList("1"), storedIds());

        // Closes the player drawer so another book can be opened, which leaves 水浒传 as the shown
        // book before the favorite is tapped.
        Steps.toggleDrawer(main, false);
        Steps.openBook(main, "水浒传");
        Steps.toggleDrawer(main, false);
        Steps.openTab(main, R.id.tab_favorites_wrap);
        // Tapping the favorite must reopen the drawer on 西游记 in place of 水浒传.
        favorites.performItemClick(favorites.getChildAt(0), 0, 0);
        assertTrue(Driver.idleUntil(() -> Steps.drawer(main).isOpened()
                && "西游记".equals(Steps.shownBook(Steps.player(main))), 20000));
        Steps.player(main).findViewById(R.id.playPause).performClick();
        assertTrue(Driver.idleUntil(() -> Steps.mediaPlayer() != null
                && Steps.mediaPlayer().isPlaying(), 20000));
        // The player's data source is the a1.mp3 audio on the local server, which ties the
        // favorite to its served chapter.
        assertEquals(DataSource.toDataSource("http://server.example:6266/springServer/app/cfg/audio/a1.mp3"),
                shadowOf(Steps.mediaPlayer()).getDataSource());

        Steps.toggleDrawer(main, false);
        // performLongClick returns true only when the long click was handled, here by opening the
        // delete menu.
        assertTrue(favorites.getChildAt(0).performLongClick());
        Driver.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList(env.app.getString(R.string.deleteFromFavorite)),
                Driver.texts(menu.getListView()));
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        Driver.idle();
        assertEquals(0, favorites.getCount());
        // After the delete, the file still exists and holds an empty list, since storedIds throws
        // on a missing file.
        assertEquals(new ArrayList<String>(), storedIds());
    }

    @Test
    public void favoritesOutliveARestartOfTheApp() throws Exception {
        Steps.openBook(main, "水浒传");
        Steps.player(main).findViewById(R.id.addFavoritesBtn).performClick();

        // A Device tear-down and set-up acts as a restart, and the new VMain reads the favorites
        // back from storage.
        Device.tearDown();
        Device.setUp(env.app, false);
        main = Steps.openMain();
        Steps.openTab(main, R.id.tab_favorites_wrap);
        ListView favorites = (ListView) Steps.embedded(main, "tab_favorites")
                .findViewById(R.id.favoritesList);
        assertEquals(Arrays.asList("水浒传"), Steps.names(favorites));
        Steps.openTab(main, R.id.tab_home_wrap);
        Steps.openBook(main, "水浒传");
        // Drains the earlier toasts so the only new one is the duplicate warning.
        Driver.newToasts();
        Steps.player(main).findViewById(R.id.addFavoritesBtn).performClick();
        assertEquals(Arrays.asList(env.app.getString(R.string.favoriteBookExisted, "水浒传")),
                Driver.newToasts());
    }

    /** Book ids in the private favorites file. */
    @SuppressWarnings("unchecked")
    private List<String> storedIds() throws Exception {
        // Deserialises the whole file as one List of CfgBookBean and keeps each id in stored
        // order. A missing or unreadable file makes the test fail with that exception.
        List<String> out = new ArrayList<String>();
        File file = env.app.getFileStreamPath("cacahef.tsb");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            for (CfgBookBean b : (List<CfgBookBean>) in.readObject()) {
                out.add(b.getBookId());
            }
        }
        return out;
    }
}
