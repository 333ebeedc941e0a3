package com.briderix.tingshubao;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.view.VMain;
import com.briderix.tingshubao.view.VMediaPlayer;
import com.briderix.tingshubao.view.VWelcome;

import com.quavatix.server.LocalServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;

/** What a user does on the device in the browse-and-play tests, shared by their classes. */
final class Steps {

    static final long TIMEOUT_MS = 20000;

    private Steps() {
    }

    /** A copy of the local server's www folder in dir, for a test that changes some content. */
    static File copyWww(File dir) throws IOException {
        Path from = LocalServer.DEFAULT_WWW.toPath();
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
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
        Files.write(new File(www, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the app at its launcher and follows it into VMain once the config update ended. */
    static VMain openMain() {
        Driver.launch(VWelcome.class);
        Activity next = Driver.follow(TIMEOUT_MS);
        assertTrue(String.valueOf(next), next instanceof VMain);
        Driver.idle();
        return (VMain) next;
    }

    /** The embedded activity VMain keeps under an id ("tab_home", "mediaPlayer" ...). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T embedded(VMain main, String id) {
        return (T) main.getLocalActivityManager().getActivity(id);
    }

    static SlidingDrawer drawer(VMain main) {
        return (SlidingDrawer) main.findViewById(R.id.drawer);
    }

    /** The shown row of a list whose tag is the book with this name, or null. */
    static View rowOf(ListView list, String bookName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTag() instanceof CfgBookBean
                    && bookName.equals(((CfgBookBean) row.getTag()).getBookName())) {
                return row;
            }
        }
        return null;
    }

    /** Taps the shown row of a list that holds the book with this name. */
    static void tapBook(ListView list, String bookName) {
        layout(list);
        View row = rowOf(list, bookName);
        assertTrue(bookName + " not shown", row != null);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Opens the home tab's group of a type and taps the book of that name under it. */
    static void tapHomeBook(ExpandableListView list, int group, String bookName) {
        if (!list.isGroupExpanded(group)) {
            list.expandGroup(group);
        }
        tapBook(list, bookName);
    }

    /** Lays a list out again after its data changed, as the next frame would. */
    static void layout(View v) {
        Driver.idle();
        View root = v.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /** Touches a view at (x, y) of its own and lifts the finger there: a tap. */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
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
