package com.briderix.tingshubao;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import com.briderix.tingshubao.view.VTabHome;
import com.briderix.tingshubao.view.VWelcome;

import com.quavatix.server.LocalServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/** The device and server a test runs on, and what a user does there, shared by the test classes. */
final class Steps {

    /**
     * The default wait in ms for the steps below.
     */
    static final long TIMEOUT_MS = 20000;

    private Steps() {
    }

    /**
     * A test's device and local server (@Rule): Device.setUp() and the server started on
     * stubs/server/www before the test; Device.tearDown() and the server stopped after it.
     */
    static final class Env extends ExternalResource {

        Application app;
        /** The running server; a test that stops it itself sets this to null. */
        LocalServer server;
        private final TemporaryFolder tmp = new TemporaryFolder();
        private File www;

        @Override
        protected void before() throws IOException {
            app = Device.setUp();
            server = LocalServer.start();
        }

        @Override
        protected void after() {
            Device.tearDown();
            // This is null when the test has stopped the server itself.
            if (server != null) {
                server.stop();
            }
            tmp.delete();
        }

        /**
         * A copy of the www folder in a temporary folder, served from the first call on, for a
         * test that changes some content.
         */
        File www() {
            // The copy is made and served only on the first call. Later calls return the same
            // folder, so edits made through it are served at once.
            if (www == null) {
                try {
                    tmp.create();
                    www = copyWww(tmp.newFolder("www"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                server.setWwwDir(www);
            }
            return www;
        }
    }

    /** A copy of the local server's www folder in dir. */
    private static File copyWww(File dir) throws IOException {
        Path from = LocalServer.DEFAULT_WWW.toPath();
        try (Stream<Path> all = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so the target folders exist
            // before their files are copied.
            for (Path p : (Iterable<Path>) all::iterator) {
                // The walk's root relativizes to "", which resolves to dir itself.
                Path to = dir.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return dir;
    }

    /** Writes a text file of a www folder (UTF-8). */
    static void write(File www, String path, String text) throws IOException {
        // This replaces the whole file. The parent folder must already exist in the copy.
        Files.write(new File(www, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Marks the start-up note and the new-feature dialog read, as for a user who has seen them. */
    static void noticesRead(Application app) {
        // Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, so the values are stored
        // before the app reads them.
        app.getSharedPreferences("TingShuBao", 0).edit().putString("importantNote", "importantNote")
                .putInt("newFeatureNo", 10).commit();
    }

    /** Starts the app at its launcher and follows it into VMain once the config update ended. */
    static VMain openMain() {
        return openMain(TIMEOUT_MS);
    }

    /** openMain() with the time the start-up may take. */
    static VMain openMain(long timeoutMs) {
        Driver.launch(VWelcome.class);
        Activity next = Driver.follow(timeoutMs);
        // Any activity other than VMain fails here, with its name in the message.
        assertTrue(String.valueOf(next), next instanceof VMain);
        Driver.idle();
        return (VMain) next;
    }

    /** The embedded activity VMain keeps under an id ("tab_home", "mediaPlayer" ...). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T embedded(VMain main, String id) {
        // Unchecked: a wrong T shows up as a ClassCastException at the caller.
        return (T) main.getLocalActivityManager().getActivity(id);
    }

    static SlidingDrawer drawer(VMain main) {
        return (SlidingDrawer) main.findViewById(R.id.drawer);
    }

    static VMediaPlayer player(VMain main) {
        return embedded(main, "mediaPlayer");
    }

    /** The home tab's list of books by type. */
    static ExpandableListView homeList(VMain main) {
        return (ExpandableListView) Steps.<VTabHome>embedded(main, "tab_home")
                .findViewById(R.id.categoryList);
    }

    /** The player's android MediaPlayer, or null. */
    static MediaPlayer mediaPlayer() {
        // The static field is read by name, so it must match the field in UrlBasePlayer.
        return ReflectionHelpers.getStaticField(UrlBasePlayer.class, "mMediaPlayer");
    }

    /** Taps a tab of VMain (the wrap view of its indicator). */
    static void openTab(VMain main, int wrapId) {
        main.findViewById(wrapId).performClick();
        Driver.idle();
    }

    /** Taps the drawer handle until the player drawer is open (true) or closed (false). */
    static void toggleDrawer(VMain main, boolean open) {
        // The handle toggles the drawer, so it is tapped only when the state differs.
        if (drawer(main).isOpened() != open) {
            main.findViewById(R.id.player_handle).performClick();
        }
        assertTrue(Driver.idleUntil(() -> drawer(main).isOpened() == open, 5000));
    }

    /** Taps a book on the home tab (the drawer closed) and waits for the player to open on it. */
    static void openBook(VMain main, String name) {
        ExpandableListView list = homeList(main);
        // The wait ends only when the adapter has at least one group.
        assertTrue(Driver.idleUntil(() -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() > 0, TIMEOUT_MS));
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Children are CfgBookBean. The first group holding the name is used.
                if (name.equals(((CfgBookBean) adapter.getChild(g, c)).getBookName())) {
                    tapHomeBook(list, g, name);
                    assertTrue(Driver.idleUntil(() -> drawer(main).isOpened()
                            && name.equals(shownBook(player(main))), TIMEOUT_MS));
                    return;
                }
            }
        }
        // No group holds a book of that name.
        throw new AssertionError("no book " + name);
    }

    /** The shown row of a list whose tag is the book with this name, or null. */
    static View rowOf(ListView list, String bookName) {
        // Only rows that are currently laid out are searched; a row scrolled out of view gives
        // null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTag() instanceof CfgBookBean
                    && bookName.equals(((CfgBookBean) row.getTag()).getBookName())) {
                return row;
            }
        }
        return null;
    }

    /** The names of the books a list holds. */
    static List<String> names(ListView list) {
        List<String> out = new ArrayList<String>();
        // Unlike rowOf, this covers every adapter item, shown or not.
        for (int i = 0; i < list.getCount(); i++) {
            out.add(((CfgBookBean) list.getItemAtPosition(i)).getBookName());
        }
        return out;
    }

    /** Taps the shown row of a list that holds the book with this name. */
    static void tapBook(ListView list, String bookName) {
        // The layout runs first, so rows exist for data that has just changed.
        layout(list);
        View row = rowOf(list, bookName);
        assertTrue(bookName + " not shown", row != null);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Opens the home tab's group of a type and taps the book of that name under it. */
    static void tapHomeBook(ExpandableListView list, int group, String bookName) {
        // Rows of a collapsed group are not laid out, so tapBook would not find them.
        if (!list.isGroupExpanded(group)) {
            list.expandGroup(group);
        }
        tapBook(list, bookName);
    }

    /** Lays a list out again after its data changed, as the next frame would. */
    static void layout(View v) {
        Driver.idle();
        View root = v.getRootView();
        // The root keeps its current size and bounds; the measure and layout only rebuild the
        // children.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /** Touches a view at (x, y) of its own and lifts the finger there: a tap. */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        // The finger lifts 50 ms later at the same point, well under the long-press timeout.
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        Driver.idle();
    }

    /** The chapter name the player shows. */
    static String shownChapter(VMediaPlayer player) {
        return ((TextView) player.findViewById(R.id.bookItemName)).getText().toString();
    }

    /** The book name the player shows. */
    static String shownBook(VMediaPlayer player) {
        return ((TextView) player.findViewById(R.id.title)).getText().toString();
    }
}
