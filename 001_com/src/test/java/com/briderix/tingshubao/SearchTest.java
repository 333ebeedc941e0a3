/*
 * Opens the search screen from the home tab's right button, types a name, presses search and
 * checks the toast and the result list. Tapping a result opens the player drawer on that book's
 * first chapter and finishes the search screen. A second test recreates the search screen and
 * checks that the number of receivers for the progress dialog's action stays the same.
 */
package com.briderix.tingshubao;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.view.VMain;
import com.briderix.tingshubao.view.VMediaPlayer;
import com.briderix.tingshubao.view.VSearch;
import com.briderix.tingshubao.view.VTabHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A name typed in VSearch lists the books whose names hold it; a tap opens the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SearchTest {

    @Rule
    public final Steps.Env env = new Steps.Env();

    @Test
    public void typedNameListsMatchesATapPlaysAnEmptyResultSaysSo() {
        VMain main = Steps.openMain();
        Steps.<VTabHome>embedded(main, "tab_home").findViewById(R.id.rightBtn).performClick();
        // The activity the last click started, expected to be the search screen.
        Activity search = Driver.follow();
        assertTrue(String.valueOf(search), search instanceof VSearch);
        ListView results = (ListView) search.findViewById(R.id.resultList);

        search(search, "红楼");
        String empty = env.app.getString(R.string.searchResultEmpty);
        // A name no book holds raises the empty-result toast and leaves the list with no rows.
        assertTrue(Driver.idleUntil(() -> Driver.allToasts().contains(empty), Steps.TIMEOUT_MS));
        assertEquals(0, results.getAdapter().getCount());

        search(search, "传");
        // Two books hold the typed name, so the adapter must reach exactly 2 rows.
        assertTrue(Driver.idleUntil(() -> results.getAdapter().getCount() == 2, Steps.TIMEOUT_MS));
        // The list has no child views until it is laid out, so getChildAt would return null before
        // this.
        Steps.layout(results);
        assertEquals("水浒传", Driver.texts(results.getChildAt(0)).get(0));
        assertEquals("岳飞传", Driver.texts(results.getChildAt(1)).get(0));

        Steps.tapBook(results, "岳飞传");
        assertTrue(Driver.idleUntil(() -> Steps.drawer(main).isOpened(), Steps.TIMEOUT_MS));
        VMediaPlayer player = Steps.player(main);
        assertEquals("岳飞传", Steps.shownBook(player));
        assertEquals("第1回", Steps.shownChapter(player));
        assertTrue("the search screen closes once the player opened", search.isFinishing());
    }

    @Test
    public void aScreenMadeAnewKeepsOneDialogReceiver() {
        ActivityController<VSearch> search = Robolectric.buildActivity(VSearch.class).setup();
        int receivers = dialogReceivers();
        // Recreation destroys the screen and builds a new one, so an equal count shows the old
        // receiver was removed.
        search.recreate();
        assertEquals(receivers, dialogReceivers());
    }

    /** The receivers that close a screen's progress dialog (BaseActivity's, one a screen). */
    private int dialogReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(env.app).getRegisteredReceivers()) {
            // Counts each registered receiver whose filter holds the action; other receivers of
            // the app are ignored.
            n += w.getIntentFilter().hasAction("requestBookItemListData") ? 1 : 0;
        }
        return n;
    }

    private static void search(Activity a, String name) {
        ((EditText) a.findViewById(R.id.bookName)).setText(name);
        a.findViewById(R.id.search).performClick();
    }
}
