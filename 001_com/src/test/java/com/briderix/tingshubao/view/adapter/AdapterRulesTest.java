package com.briderix.tingshubao.view.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briderix.tingshubao.R;
import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.beans.DownloadItemBean;
import com.briderix.tingshubao.beans.ServerInfoBean;
import com.briderix.tingshubao.device.Device;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The rules the list screens rest on: grouping, the wall group, lookups and the chapter choice. */
@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

    private Application app;
    private FrameLayout parent;

    @Before
    public void setUp() {
        // Device.setUp clears the app's statics, Session included, so the Session values put below
        // are the only ones the adapters see.
        app = Device.setUp();
        parent = new FrameLayout(app);
    }

    @After
    public void tearDown() {
        Device.tearDown();
    }

    private static CfgBookBean book(String id, String name, String type) {
        CfgBookBean bean = new CfgBookBean();
        bean.setBookId(id);
        bean.setBookName(name);
        bean.setType(type);
        return bean;
    }

    /**
     * Every item starts as DOWNLOAD_NOT_YET, so the completed status set later is the only change
     * the rebound row can show.
     */
    private static DownloadItemBean item(String bookId, String itemId) {
        CfgBookItemBean itemBean = new CfgBookItemBean();
        itemBean.setItemId(itemId);
        DownloadItemBean bean = new DownloadItemBean();
        bean.setBookId(bookId);
        bean.setBookItemBean(itemBean);
        bean.setStatus(Constants.DOWNLOAD_NOT_YET);
        return bean;
    }

    @Test
    public void bookListGroupsFollowSessionAndFreeWallTakesGroupZero() {
        // c is put ahead of a in group x, so a child order of c then a can only come from
        // bookSortedData and not from the all list.
        CfgBookBean a = book("1", "A", "x"), b = book("2", "B", "y"), c = book("3", "C", "x");
        HashMap<String, ArrayList<CfgBookBean>> sorted = new HashMap<String, ArrayList<CfgBookBean>>();
        sorted.put("x", new ArrayList<CfgBookBean>(Arrays.asList(c, a)));
        sorted.put("y", new ArrayList<CfgBookBean>(Arrays.asList(b)));
        Session.put("bookGroupData", new ArrayList<String>(Arrays.asList("x", "y")));
        Session.put("bookSortedData", sorted);
        ArrayList<CfgBookBean> all = new ArrayList<CfgBookBean>(Arrays.asList(a, b, c));

        // No selectedServerInfo is in Session yet, so no wall group is added and the groups are
        // just x and y.
        BookListAdapter plain = new BookListAdapter(app, all);
        assertEquals(2, plain.getGroupCount());
        assertEquals("x", plain.getGroup(0));
        assertSame(c, plain.getChild(0, 0));
        View row = plain.getChildView(0, 1, false, null, parent);
        assertSame(a, row.getTag());

        ServerInfoBean server = new ServerInfoBean();
        // With the flag at index 2 true, the wall takes group 0 and the book groups shift by one,
        // so y moves from 1 to 2.
        server.setAdFlgs(new boolean[] {false, true, true});
        Session.put("selectedServerInfo", server);
        BookListAdapter withWall = new BookListAdapter(app, all);
        assertEquals(3, withWall.getGroupCount());
        assertEquals(app.getString(R.string.hotApp), withWall.getGroup(0));
        assertEquals(0, withWall.getChildrenCount(0));
        assertSame(b, withWall.getChild(2, 0));

        // The same server bean in Session is changed, and a new adapter is built to read it; index
        // 2 false gives two groups again.
        server.setAdFlgs(new boolean[] {false, true, false});
        assertEquals(2, new BookListAdapter(app, all).getGroupCount());
    }

    @Test
    public void downloadListGroupsBooksOnceAndFindsTheShownItemByBookName() {
        CfgBookBean a = book("1", "A", "x"), b = book("2", "B", "x");
        DownloadItemBean a1 = item("1", "1"), a2 = item("1", "2"), b2 = item("2", "2");
        // Book a is passed twice and a null is passed once; the adapter keeps each book once and
        // drops the null, giving two groups.
        DownloadListAdapter adapter = new DownloadListAdapter(app,
                new ArrayList<CfgBookBean>(Arrays.asList(a, a, null, b)),
                new ArrayList<DownloadItemBean>(Arrays.asList(a1, a2, b2)));

        assertEquals(2, adapter.getGroupCount());
        // The group id of group 1, passed to getBookId, gives the id of b.
        assertEquals("2", adapter.getBookId((int) adapter.getGroupId(1)));
        assertEquals(2, adapter.getChildrenCount(0));
        // The lookup goes by book name and item id; B has no item 1, so it gives null.
        assertSame(b2, adapter.getDownloadItemBean("B", "2"));
        assertNull(adapter.getDownloadItemBean("B", "1"));
        assertEquals(Constants.GROUP_VIEW, adapter.getGroupView(0, false, null, parent).getTag().toString());

        View row = adapter.getChildView(0, 1, false, null, parent);
        assertSame(a2, row.getTag());
        // The bean is changed in place and the old row is passed back as convertView, so the
        // reused row must show the new status.
        a2.setStatus(Constants.DOWNLOAD_COMPLETED);
        row = adapter.getChildView(0, 1, false, row, parent);
        assertEquals(app.getString(R.string.downloadCompleted),
                ((TextView) row.findViewById(R.id.downloadStatus)).getText().toString());

        // Null lists give an empty adapter instead of an exception.
        assertEquals(0, new DownloadListAdapter(app, null, null).getGroupCount());
    }

    @Test
    public void chapterChoiceWritesTheCallersFlags() {
        boolean[] flags = {false, true};
        BookItemSelectAdapter adapter = new BookItemSelectAdapter(app, new String[] {"1", "2"}, flags);
        // A click on the checkbox of row 0 and a click on the whole of row 1 both flip a flag, and
        // the flags go into the caller's own array.
        adapter.getView(0, null, parent).findViewById(R.id.checkbox).performClick();
        adapter.getView(1, null, parent).performClick();
        assertTrue(flags[0]);
        assertFalse(flags[1]);
    }
}
