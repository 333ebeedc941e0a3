/*
 * Checks how the top tab orders books and that a tap opens the player, with the local server as
 * the app server. Each test opens VMain, switches to the tab_top activity and reads its topList
 * once an adapter is set.
 */
package com.briderix.tingshubao;

import android.widget.ListView;

import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.view.VMain;
import com.briderix.tingshubao.view.VMediaPlayer;
import com.briderix.tingshubao.view.VTabTop;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The top tab lists the books in the app server's click order; a tap opens the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TopTabTest {

    private static final String TOP_CSV = "GET /springServer/app/cfg/top.csv";

    @Rule
    public final Steps.Env env = new Steps.Env();

    @Test
    public void listsBooksInAppServerClickOrderAndATapOpensThePlayer() {
        // Click counts 9, 5 and 2 for ids 4, 6 and 1 give the order 岳飞传, 格林童话, 西游记; with these
        // counts top.csv is not requested.
        env.server.setClickCount("4", 9);
        env.server.setClickCount("6", 5);
        env.server.setClickCount("1", 2);
        VMain main = Steps.openMain();
        ListView list = openTopTab(main);
        assertEquals("[岳飞传, 格林童话, 西游记]", Steps.names(list).toString());
        assertFalse(env.server.getRequests().contains(TOP_CSV));

        Steps.tapBook(list, "格林童话");
        assertTrue(Driver.idleUntil(() -> Steps.drawer(main).isOpened(), Steps.TIMEOUT_MS));
        VMediaPlayer player = Steps.player(main);
        assertEquals("格林童话", Steps.shownBook(player));
        assertEquals("第1个故事", Steps.shownChapter(player));
        assertTrue(env.server.getRequests().contains("GET /springServer/app/cfg/books/6.csv"));
    }

    @Test
    public void withoutClicksTopCsvOrderSkippingIdsNotInTheBookList() throws Exception {
        // No click counts are set, so top.csv is read; id 9 has no book in the book list and is
        // dropped, leaving ids 5, 2 and 6.
        Steps.write(env.www(), "cfg/top.csv", "5\n9\n2\n6\n");
        ListView list = openTopTab(Steps.openMain());
        assertTrue(env.server.getRequests().contains(TOP_CSV));
        assertEquals("[杨家将, 水浒传, 格林童话]", Steps.names(list).toString());
    }

    private static ListView openTopTab(VMain main) {
        main.findViewById(R.id.tab_top_wrap).performClick();
        VTabTop top = Steps.embedded(main, "tab_top");
        ListView list = (ListView) top.findViewById(R.id.topList);
        // The adapter may not be set yet when the tab opens, so the list is waited for before use.
        assertTrue(Driver.idleUntil(() -> list.getAdapter() != null, Steps.TIMEOUT_MS));
        return list;
    }
}
