/*
 * Checks the home tab built from the book list the local server serves. Types become groups, and
 * rows show status, date and the served cover. A tap opens the player at the saved chapter while
 * the server counts the click. Another test feeds a custom CSV to show how groups and books are
 * ordered and filtered, and a third starts without network to show the empty case. The groups and
 * books helpers flatten the adapter into name lists for comparison.
 */
package com.briderix.tingshubao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.device.Device;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.view.VMain;
import com.briderix.tingshubao.view.VMediaPlayer;
import com.briderix.tingshubao.view.VSearch;
import com.briderix.tingshubao.view.VTabHome;
import com.quavatix.server.LocalServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The home tab lists the books by type; a tap opens the player and counts the click. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HomeTabTest {

    @Rule
    public final Steps.Env env = new Steps.Env();

    @Test
    public void typesAsGroupsTapOpensPlayerOnLastChapterCountsClickSearchOpens() {
        // the user had got to chapter 2 of 水浒传 before
        env.app.getSharedPreferences("playerStatus", Context.MODE_PRIVATE).edit()
                .putInt("2", 1).commit();
        // The preference is committed before VMain opens, so the player reads it at start.
        VMain main = Steps.openMain();
        VTabHome home = Steps.embedded(main, "tab_home");
        ExpandableListView list = Steps.homeList(main);
        // With the default list, the adapter holds three groups in this order.
        assertEquals("[古典, 评书, 童话]", groups(list.getExpandableListAdapter()).toString());
        list.expandGroup(0);
        // Lays the list out so the expanded group's rows exist as views.
        Steps.layout(list);
        View row = Steps.rowOf(list, "水浒传");
        // The row shows the name, the status label and value, and the update label and date.
        assertEquals("[水浒传, 状态：, 完结, 更新：, 2013-04-20]", Driver.texts(row).toString());
        // the row ends with the server's cover in place of the default
        Bitmap served = BitmapFactory.decodeFile(
                new File(LocalServer.DEFAULT_WWW, "cfg/img/2.png").getPath());
        ImageView cover = (ImageView) row.findViewById(R.id.bookImage);
        // The cover arrives later, so the check waits until the ImageView holds a bitmap
        // pixel-equal to the server's 2.png.
        assertTrue(Driver.idleUntil(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().sameAs(served),
                Steps.TIMEOUT_MS));

        Steps.tapBook(list, "水浒传");
        assertTrue(Driver.idleUntil(() -> Steps.drawer(main).isOpened(), Steps.TIMEOUT_MS));
        VMediaPlayer player = Steps.player(main);
        assertEquals("水浒传", Steps.shownBook(player));
        // The saved value 1 comes out as 第2回, so the stored index counts chapters from zero.
        assertEquals("第2回", Steps.shownChapter(player));
        // row.getTag() is the row's CfgBookBean, and after the tap the database holds 4 chapters
        // for it.
        assertEquals(4, DBHandler.getInstance(env.app).getBookItemList((CfgBookBean) row.getTag())
                .size());
        // The click is counted on the server under book id 2 and is polled until it arrives.
        assertTrue(Driver.idleUntil(() -> env.server.getClickCount("2") == 1, Steps.TIMEOUT_MS));

        // The tab's right button starts VSearch, which is checked through the next started intent.
        home.findViewById(R.id.rightBtn).performClick();
        assertEquals(VSearch.class.getName(), Driver.peekStarted().getComponent().getClassName());
    }

    @Test
    public void groupsInFirstSeenTypeOrderNewestFirstWithoutHiddenOrUntypedBooks()
            throws Exception {
        // Every row ends with the same cover fields, appended to keep the lines short.
        String img = ",x,http://server.example:6266/springServer/app/cfg/img/1.png\n";
        // Row 5 has 1 in the last column and row 6 has an empty type, so neither appears. Groups
        // follow each type's first row: 评书 from row 1, then 古典 from row 2. Inside a group the
        // newest date comes first: 岳飞传 2013-04-10 before 杨家将 2013-02-28, and 三国演义 05-15, then 水浒传
        // 04-20, then 西游记 03-01.
        Steps.write(env.www(), "cfg/bookList.csv", ""
                + "1,杨家将,佚名,评书,2010,赵强,2013-02-28,连载,0" + img
                + "2,西游记,吴承恩,古典,2012,李明,2013-03-01,完结,0" + img
                + "3,岳飞传,佚名,评书,2010,陈静,2013-04-10,完结,0" + img
                + "4,三国演义,罗贯中,古典,2011,张伟,2013-05-15,连载,0" + img
                + "5,封神榜,佚名,古典,2012,王芳,2013-06-01,完结,1" + img
                + "6,百家讲坛,佚名,,2012,王芳,2013-06-01,完结,0" + img
                + "7,水浒传,施耐庵,古典,2012,王芳,2013-04-20,完结,0" + img);
        VMain main = Steps.openMain();
        ExpandableListAdapter a = Steps.homeList(main).getExpandableListAdapter();
        assertEquals("[评书, 古典]", groups(a).toString());
        assertEquals("[岳飞传, 杨家将]", books(a, 0).toString());
        assertEquals("[三国演义, 水浒传, 西游记]", books(a, 1).toString());
    }

    @Test
    public void firstStartWithoutNetworkShowsNoBooks() {
        // With Wi-Fi off on first start, the no-internet toast comes at once and the empty-list
        // toast later, and the list never gets an adapter.
        Device.setWifiConnected(env.app, false);
        VMain main = Steps.openMain();
        assertTrue(Driver.allToasts().contains(env.app.getString(R.string.noInternet)));
        assertTrue(Driver.idleUntil(() -> Driver.allToasts()
                .contains(env.app.getString(R.string.bookListEmpty)), Steps.TIMEOUT_MS));
        assertNull(Steps.homeList(main).getExpandableListAdapter());
    }

    /**
     * Collects the group labels in adapter order, each one a String.
     */
    private static List<String> groups(ExpandableListAdapter a) {
        List<String> out = new ArrayList<String>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            out.add((String) a.getGroup(g));
        }
        return out;
    }

    /**
     * Collects the names of the given group's children, each one a CfgBookBean.
     */
    private static List<String> books(ExpandableListAdapter a, int group) {
        List<String> out = new ArrayList<String>();
        for (int c = 0; c < a.getChildrenCount(group); c++) {
            out.add(((CfgBookBean) a.getChild(group, c)).getBookName());
        }
        return out;
    }
}
