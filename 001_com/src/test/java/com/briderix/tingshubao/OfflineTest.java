/*
 * Drives offline downloads end to end against the local server. Chapters picked in the player's
 * download dialog are fetched to files on the emulated card and listed per book on the offline tab
 * with done and total counts. They are played from the card through the local audio player and
 * deleted one by one or as a whole book. Further tests cover a book dropped from the book list,
 * stopping and restarting the queue with the tab's right button, a full card, retries, and the
 * check that stops chapters being offered twice. Helpers read the queue from DBHandler, count
 * audio requests in the server log, and scrape the shown texts and pop-up buttons.
 */
package com.briderix.tingshubao;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.briderix.tingshubao.beans.DownloadItemBean;
import com.briderix.tingshubao.biz.impl.UrlLocalAudioPlayerImpl;
import com.briderix.tingshubao.device.Device;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.device.Services;
import com.briderix.tingshubao.service.TingShuBaoPlayerService;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.Session;
import com.briderix.tingshubao.view.VMain;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chapters chosen in the player are downloaded from the local server, listed on the
 * offline tab, played from the card and deleted; and the queue's rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class OfflineTest {

    /**
     * Status text of a finished chapter row.
     */
    private static final String DONE = "下载完成";
    /**
     * Status text of a chapter row still waiting in the queue.
     */
    private static final String WAITING = "等待下载";

    @Rule
    public final Steps.Env env = new Steps.Env();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File www;
    private VMain main;

    @Before
    public void setUp() {
        // The local server's www folder, where served audio is moved or deleted to force failures.
        www = env.www();
        main = Steps.openMain();
    }

    @Test
    public void downloadChaptersFromPlayerThenListAndPlayOne() throws Exception {
        Steps.openBook(main, "西游记");
        // Unticking row 2 leaves the first two chapters queued, while all three were offered.
        assertEquals(Arrays.asList("第1回", "第2回", "第3回"), download(2));
        assertTrue(Driver.idleUntil(() -> downloaded(1, 1) && downloaded(1, 2), 20000));
        // The card file must be a byte-for-byte copy of a2.mp3.
        assertArrayEquals(Files.readAllBytes(audio(2).toPath()),
                Files.readAllBytes(file(1, 2).toPath()));
        assertFalse(file(1, 3).exists());
        // The untick kept chapter 3 out of the queue, so a second download offers only that
        // chapter.
        assertEquals("later only the rest is offered", Arrays.asList("第3回"), download());
        assertTrue(Driver.idleUntil(() -> downloaded(1, 3), 20000));

        ExpandableListView list = openOfflineTab();
        // Rows read as the group first, then its children: the book name, done over total, then
        // each chapter with its status.
        assertTrue(Driver.idleUntil(() -> rows(list).equals(Arrays.asList("西游记", "3/3",
                "第1回", DONE, "第2回", DONE, "第3回", DONE)), 20000));

        // Tapping 第2回 shows the scroll menu, whose first button plays.
        tapChild(list, 0, 1);
        scrollMenuButtons().get(0).performClick();
        assertTrue(Driver.idleUntil(() -> Steps.drawer(main).isOpened()
                && "第2回".equals(Steps.shownChapter(Steps.player(main)))
                && Steps.mediaPlayer() != null && Steps.mediaPlayer().isPlaying(), 20000));
        // The player service's private mAudioPlayer shows the local-file player was chosen, and
        // the data source is the card file's path.
        assertTrue(ReflectionHelpers.getField(Services.get(TingShuBaoPlayerService.class),
                "mAudioPlayer") instanceof UrlLocalAudioPlayerImpl);
        assertEquals(DataSource.toDataSource(file(1, 2).getPath()),
                shadowOf(Steps.mediaPlayer()).getDataSource());
    }

    @Test
    public void deletingAChapterOrAWholeBookRemovesRowsAndFiles() throws Exception {
        Steps.openBook(main, "西游记");
        // No unticks, so all three chapters are queued.
        download();
        assertTrue(Driver.idleUntil(() -> downloaded(1, 1) && downloaded(1, 2)
                && downloaded(1, 3), 20000));
        ExpandableListView list = openOfflineTab();
        // Eight texts are the group row, its count, and three chapter rows of two texts each.
        assertTrue(Driver.idleUntil(() -> rows(list).size() == 8, 20000));

        // The second scroll-menu button deletes 第1回, and the count drops to 2/2 because the total
        // covers only what is still queued.
        tapChild(list, 0, 0);
        scrollMenuButtons().get(1).performClick();
        assertTrue(Driver.idleUntil(() -> rows(list).equals(
                Arrays.asList("西游记", "2/2", "第2回", DONE, "第3回", DONE)), 20000));
        assertFalse(file(1, 1).exists());
        assertTrue(file(1, 2).exists());

        // Long-pressing the group row, the list's first child, opens the one-entry book menu, and
        // choosing that entry brings a confirm dialog.
        assertTrue(list.getChildAt(0).performLongClick());
        Driver.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("删除整本书"), Driver.texts(menu.getListView()));
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        Driver.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Driver.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 0,
                20000));
        assertFalse(file(1, 2).exists() || file(1, 3).exists());
        // With the last entry gone, the queue reads as null.
        assertNull(DBHandler.getInstance(RuntimeEnvironment.getApplication()).getDownloadQueue(null));
    }

    @Test
    public void aBookGoneFromTheBookListLeavesTheOtherBooksListed() throws Exception {
        Steps.openBook(main, "西游记");
        // Unticking rows 1 and 2 queues only the first chapter of each book, and 岳飞传 is book 4
        // here.
        download(1, 2);
        Steps.toggleDrawer(main, false);
        Steps.openBook(main, "岳飞传");
        download(1, 2);
        assertTrue(Driver.idleUntil(() -> downloaded(1, 1) && downloaded(4, 1), 20000));
        // The book row for id 1 and its file are removed directly through DBHandler's private
        // database, not through the app's own delete.
        SQLiteDatabase db = ReflectionHelpers.getField(DBHandler.getInstance(env.app), "db");
        db.delete("BOOK_LIST_T", "BOOK_ID = ?", new String[] {"1"});
        Files.delete(file(1, 1).toPath());

        ExpandableListView list = openOfflineTab();
        assertTrue(Driver.idleUntil(() -> rows(list).equals(
                Arrays.asList("岳飞传", "1/1", "第1回", DONE)), 20000));
    }

    @Test
    public void theRightButtonStopsAndRestartsTheQueue() throws Exception {
        // a3.mp3 is moved aside, so requests for chapter 3 fail until it is moved back.
        File kept = new File(tmp.getRoot(), "a3.mp3");
        Files.move(audio(3).toPath(), kept.toPath());
        Steps.openBook(main, "西游记");
        // Unticking rows 0 and 1 queues only 第3回.
        download(0, 1);
        ExpandableListView list = openOfflineTab();
        assertTrue("the first try failed, a retry waits", Driver.idleUntil(() -> requests(3) >= 1
                && list.getExpandableListAdapter() != null, 20000));

        rightButton().performClick();
        // The number of tries so far, which a stopped queue must not increase.
        int tries = requests(3);
        assertTrue(Driver.idleUntil(() -> !Session.hasKey("downloadingStatus")
                && rows(list).equals(Arrays.asList("西游记", "0/1", "第3回", WAITING)), 20000));
        // The button's background switches to the btn_download2 drawable once the queue is
        // stopped.
        assertEquals(R.drawable.btn_download2,
                shadowOf(rightButton().getBackground()).getCreatedFromResId());
        // Waiting 2.5 s with no new request shows the pending retry ended with the queue.
        assertFalse("no retry once stopped", Driver.idleUntil(() -> requests(3) > tries, 2500));

        // With the audio back, the second click restarts the queue and the chapter completes.
        Files.move(kept.toPath(), audio(3).toPath());
        rightButton().performClick();
        assertTrue(Driver.idleUntil(() -> rows(list).equals(
                Arrays.asList("西游记", "1/1", "第3回", DONE)), 20000));
        assertTrue(downloaded(1, 3));
    }

    @Test
    public void queueRules() throws Exception {
        // A full card stops the queue at its first chapter.
        Device.setSdcardFreeBytes(1000);
        Steps.openBook(main, "西游记");
        download();
        // With 1000 bytes free, the first chapter is requested once and the queue stops with all
        // three chapters waiting.
        assertTrue(Driver.idleUntil(() -> requests(1) == 1
                && !Session.hasKey("downloadingStatus"), 20000));
        ExpandableListView list = openOfflineTab();
        assertTrue(Driver.idleUntil(() -> rows(list).equals(Arrays.asList("西游记", "0/3",
                "第1回", WAITING, "第2回", WAITING, "第3回", WAITING)), 20000));
        // Restarting while the card is still full gives the full-card toast and one more request,
        // for 2 in all, and leaves no file behind.
        rightButton().performClick();
        assertTrue(Driver.idleUntil(() -> Driver.allToasts().contains("SD卡已满，下载已停止"), 20000));
        assertEquals(2, requests(1));
        assertFalse(file(1, 1).exists());

        // With room again it restarts; a chapter that fails three times ends in the error status.
        Device.setSdcardFreeBytes(1L << 30);
        // a3.mp3 is deleted for good, so chapter 3 fails on every try while the others complete in
        // 1L << 30 = 1,073,741,824 bytes of room.
        Files.delete(audio(3).toPath());
        rightButton().performClick();
        assertTrue(Driver.idleUntil(() -> rows(list).equals(Arrays.asList("西游记", "2/3",
                "第1回", DONE, "第2回", DONE, "第3回", "下载失败")), 20000));
        // a3.mp3 was requested three times in total, and the chapter's queue entry holds status
        // -2.
        assertEquals(3, requests(3));
        assertEquals(-2, status(1, 3));

        // Chapters already in the queue are not offered again.
        Steps.toggleDrawer(main, true);
        // Drains old toasts after the player reopens. The failed chapter 3 still counts as queued,
        // so the all-downloaded toast is the only new one.
        Driver.newToasts();
        Steps.player(main).findViewById(R.id.downloadBtn).performClick();
        Driver.idle();
        assertEquals(Arrays.asList("这本书的章节都已经下载了"), Driver.newToasts());
    }

    // ------------------------------------------------------------------ helpers

    private View rightButton() {
        // The offline tab's right button, which stops a running queue and restarts a stopped one.
        return Steps.embedded(main, "tab_offline").findViewById(R.id.rightBtn);
    }

    private File audio(int n) {
        // The served audio for chapter n in the local www folder.
        return new File(www, "cfg/audio/a" + n + ".mp3");
    }

    private static File file(int bookId, int itemId) {
        // The card file for one chapter: book 1 chapter 2 is quavatix/1w2.tsb under Device's card
        // directory.
        return new File(Device.sdcard(), "quavatix/" + bookId + "w" + itemId + ".tsb");
    }

    /** The chapter is on the card, whole, and marked done (chapter n's audio is a<n>.mp3). */
    private boolean downloaded(int bookId, int itemId) {
        // Only the lengths are compared, so a file of the wrong size fails even when its queue
        // entry already reads 100.
        return status(bookId, itemId) == 100 && file(bookId, itemId).length() == audio(itemId).length();
    }

    private static int status(int bookId, int itemId) {
        List<DownloadItemBean> queue = DBHandler.getInstance(RuntimeEnvironment.getApplication())
                .getDownloadQueue(null);
        // A null queue is read as empty, and ids are compared as strings, so book 1 matches "1".
        // The method returns 0 when no entry matches.
        for (DownloadItemBean b : queue == null ? Collections.<DownloadItemBean>emptyList() : queue) {
            if (b.getBookId().equals("" + bookId) && b.getBookItemBean().getItemId().equals("" + itemId)) {
                return b.getStatus();
            }
        }
        return 0;
    }

    private int requests(int audio) {
        // Counts exact request lines in the server's log, so requests(3) counts every GET of
        // a3.mp3, failed tries included.
        return Collections.frequency(env.server.getRequests(),
                "GET /springServer/app/cfg/audio/a" + audio + ".mp3");
    }

    /**
     * Taps the player's download button, unticks the given rows of the chapter dialog and
     * confirms. Returns the chapters the dialog offered.
     */
    private List<String> download(int... untick) {
        Steps.player(main).findViewById(R.id.downloadBtn).performClick();
        Driver.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择下载章节", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ListView items = (ListView) dialog.findViewById(R.id.itemList);
        List<String> offered = new ArrayList<String>();
        // Collects every offered title before unticking, so the result shows what the dialog
        // offered, not what was chosen.
        for (int i = 0; i < items.getCount(); i++) {
            offered.add((String) items.getItemAtPosition(i));
        }
        for (int i : untick) {
            // getChildAt indexes the shown rows, which match list positions while the short list
            // is unscrolled.
            items.getChildAt(i).performClick();
        }
        // The left button confirms the selection.
        dialog.findViewById(R.id.left_button).performClick();
        return offered;
    }

    private ExpandableListView openOfflineTab() {
        // The player drawer is closed first so the tab bar can be tapped.
        Steps.toggleDrawer(main, false);
        Steps.openTab(main, R.id.tab_offlinelist_wrap);
        return (ExpandableListView) Steps.embedded(main, "tab_offline")
                .findViewById(R.id.offlineList);
    }

    /** The shown texts of the offline list with every book expanded. */
    private static List<String> rows(ExpandableListView list) {
        // Before the tab loads there is no adapter, and the empty list lets polled comparisons
        // fail and try again.
        if (list.getExpandableListAdapter() == null) {
            return Collections.emptyList();
        }
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // Expanding each group puts its chapter rows on screen so their texts can be read.
            list.expandGroup(g);
        }
        return Driver.texts(list);
    }

    private static void tapChild(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        Driver.idle();
        // Turns a packed child position into a flat one. With group 0 expanded, child 1 sits at
        // flat 2, after the group row and child 0. Subtracting the first visible position gives
        // its index among the shown views.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat,
                list.getExpandableListAdapter().getChildId(group, child));
        Driver.idle();
    }

    /** The buttons of the shown pop-up (the offline tab's scroll menu: play, delete). */
    private static List<ImageButton> scrollMenuButtons() {
        List<ImageButton> out = new ArrayList<ImageButton>();
        // Walks each window root that is shown and is not an activity's base window, so only
        // pop-ups such as the scroll menu are searched.
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        for (String name : wmg.getViewRootNames()) {
            View root = wmg.getRootView(name);
            if (root != null && root.isShown() && ((WindowManager.LayoutParams) root.getLayoutParams())
                    .type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                collect(root, out);
            }
        }
        return out;
    }

    private static void collect(View v, List<ImageButton> out) {
        // Walks depth-first in child order, so buttons come out in layout order: play before
        // delete.
        if (v instanceof ImageButton) {
            out.add((ImageButton) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
