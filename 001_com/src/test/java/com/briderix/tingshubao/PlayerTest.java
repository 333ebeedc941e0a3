/*
 * Drives the player drawer of the main screen under Robolectric: it taps books, the player's
 * buttons, the chapter wheel and the seek bar, and sets the phone's call state. It then checks the
 * player service through its binder and, by reflection, through its private fields. Each test
 * starts with open, which builds the main screen once and keeps main and player for the helpers
 * that follow. press, pickOnWheel and the seek-bar taps therefore only work after an open.
 * waitPlaying idles until the binder reports playing and the media player's data source equals the
 * expected one.
 */
package com.briderix.tingshubao;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.briderix.tingshubao.biz.impl.UrlAudioFileBufferPlayerImpl;
import com.briderix.tingshubao.biz.impl.UrlAudioPlayerImpl;
import com.briderix.tingshubao.device.Device;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.device.Services;
import com.briderix.tingshubao.service.TingShuBaoPlayerService;
import com.briderix.tingshubao.view.VMain;
import com.briderix.tingshubao.view.VMediaPlayer;
import com.briderix.tingshubao.view.wheel.widget.WheelView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player drawer plays a book's chapters through the player service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlayerTest {

    /**
     * Prefix of the data source the media player is expected to get; a chapter's file name is
     * appended, e.g. AUDIO + "a2.mp3" for the second chapter of the first book.
     */
    private static final String AUDIO = "http://server.example:6266/springServer/app/cfg/audio/";

    @Rule
    public final Steps.Env env = new Steps.Env();

    /**
     * Null until the first open in a test, which builds it; later opens reuse it and its drawer.
     */
    private VMain main;
    private VMediaPlayer player;

    @Test
    public void playPauseNextAndPreviousStopAtTheEnds() {
        open("西游记");
        press(R.id.playPause);
        waitPlaying(AUDIO + "a1.mp3");
        press(R.id.playPause);
        assertTrue(Driver.idleUntil(() -> !binder().isPlaying(), Steps.TIMEOUT_MS));
        press(R.id.playPause);
        waitPlaying(AUDIO + "a1.mp3");

        press(R.id.next);
        waitPlaying(AUDIO + "a2.mp3");
        press(R.id.next);
        waitPlaying(AUDIO + "a3.mp3");
        // Drains the toasts seen so far, so the next newToasts call holds only what pressing next
        // on the last chapter raised.
        Driver.newToasts();
        press(R.id.next);
        assertEquals("[" + env.app.getString(R.string.alreadyLastBookItem) + "]",
                Driver.newToasts().toString());
        assertEquals("第3回", Steps.shownChapter(player));
        // Two previous presses from chapter 3 land on chapter 1 before waitPlaying checks the
        // source.
        press(R.id.previous);
        press(R.id.previous);
        waitPlaying(AUDIO + "a1.mp3");
        press(R.id.previous);
        assertEquals("[" + env.app.getString(R.string.alreadyFirstBookItem) + "]",
                Driver.newToasts().toString());
        assertEquals("第1回", Steps.shownChapter(player));
    }

    @Test
    public void theBookThatPlaysKeepsPlayingWhenTappedAgain() {
        open("西游记");
        press(R.id.playPause);
        waitPlaying(AUDIO + "a1.mp3");
        press(R.id.next);
        waitPlaying(AUDIO + "a2.mp3");
        open("西游记");
        // Gives the service time to restart or switch chapters if reopening the playing book made
        // it do so; the checks below show it did neither.
        Driver.idleFor(500);
        waitPlaying(AUDIO + "a2.mp3");
        assertEquals("第2回", Steps.shownChapter(player));
    }

    @Test
    public void wheelPickPlaysTheChapterAndEachBookOpensOnItsLast() {
        open("西游记");
        // Five rows with the current chapter in the middle: 0.9 × 5 = 4.5 falls in row 4, two rows
        // below the middle row 2, so chapter 1 moves on to chapter 3.
        pickOnWheel(0.9f);
        waitPlaying(AUDIO + "a3.mp3");
        assertEquals("第3回", Steps.shownChapter(player));

        open("岳飞传");
        assertEquals("第1回", Steps.shownChapter(player));
        open("西游记");
        assertEquals("第3回", Steps.shownChapter(player));
    }

    @Test
    public void seekStaysInTheBufferedPartAndOnlyACallThatPausedResumes() {
        // The device then reports half the file buffered, which the bar shows as secondary
        // progress 50.
        Device.mediaBufferedPercent = 50;
        open("西游记");
        press(R.id.playPause);
        waitPlaying(AUDIO + "a1.mp3");
        SeekBar bar = (SeekBar) player.findViewById(R.id.seekBar);
        assertTrue(Driver.idleUntil(() -> bar.getSecondaryProgress() == 50, Steps.TIMEOUT_MS));
        // With a 60000 ms length, 0.8 would be 48000, but the position lands at 30000, the end of
        // the buffered half; 0.2 × 60000 = 12000 is inside it and is taken as tapped.
        tapSeekBar(bar, 0.8f);
        assertPosition(30000);
        tapSeekBar(bar, 0.2f);
        assertPosition(12000);

        // A ringing call pauses playback, and going back to idle resumes it; the second round
        // below pauses first by the button, so idle must leave it paused.
        Device.setCallState(env.app, TelephonyManager.CALL_STATE_RINGING);
        assertTrue(Driver.idleUntil(() -> !binder().isPlaying(), Steps.TIMEOUT_MS));
        Device.setCallState(env.app, TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Driver.idleUntil(() -> binder().isPlaying(), Steps.TIMEOUT_MS));

        press(R.id.playPause);
        Device.setCallState(env.app, TelephonyManager.CALL_STATE_OFFHOOK);
        Device.setCallState(env.app, TelephonyManager.CALL_STATE_IDLE);
        Driver.idleFor(500);
        assertFalse("paused by the user, not resumed after the call", binder().isPlaying());
    }

    @Test
    public void playersTriedInFactoryOrderUntilNoneIsLeft() throws Exception {
        // Appends a fifth chapter to the book list whose scheme the streaming player refuses and
        // whose page the server does not have; it is reached by the last next press.
        Files.write(new File(env.www(), "cfg/books/2.csv").toPath(),
                "5,第5回,httpa://server.example:6266/springServer/app/cfg/page/x.html\n"
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // Stores 2 under the book key "2"; the assertion below shows the book then opens on its
        // third chapter.
        env.app.getSharedPreferences("playerStatus", Context.MODE_PRIVATE).edit()
                .putInt("2", 2).commit();
        open("水浒传");
        assertEquals("第3回", Steps.shownChapter(player));
        // httpa:// is refused by the streaming player; the buffering player fetches the page,
        // then the audio it names, into cache files on the sd card, and plays those on the
        // player's own thread, its length taken from the bytes a millisecond of the first file
        ShadowMediaPlayer.MediaInfoProvider device = ReflectionHelpers.<Optional<ShadowMediaPlayer
                .MediaInfoProvider>>getStaticField(ShadowMediaPlayer.class, "mediaInfoProvider").get();
        // Any source whose media info is asked for from a thread without the main looper; it must
        // stay empty.
        List<String> offMainThread = new CopyOnWriteArrayList<String>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                offMainThread.add(source.toString());
            }
            return device.get(source);
        });
        press(R.id.playPause);
        waitPlaying(new File(Device.sdcard(), "quavatix/cacahe0.tsb").getPath());
        assertEquals("[]", offMainThread.toString());
        SeekBar bar = (SeekBar) player.findViewById(R.id.seekBar);
        // The seek bar's tag carries the length the buffering player worked out; it must come
        // within 10 ms of 60000.
        assertTrue(Driver.idleUntil(() -> Math.abs((Integer) bar.getTag() - 60000) < 10, Steps.TIMEOUT_MS));
        Object buffering = audioPlayer();
        assertTrue(buffering instanceof UrlAudioFileBufferPlayerImpl);
        // The list holds the streaming player that refused the chapter before the buffering player
        // took it.
        assertEquals("[" + UrlAudioPlayerImpl.class.getName() + "]", usedPlayers().toString());
        List<String> requests = env.server.getRequests();
        // The page must be requested before the last request for the audio it names.
        assertTrue(requests.indexOf("GET /springServer/app/cfg/page/2_3.html")
                < requests.lastIndexOf("GET /springServer/app/cfg/audio/a3.mp3"));

        // thunder:// is decoded to its http URL, which the streaming player takes; the chapter
        // picked on the wheel stops the buffering player
        pickOnWheel(0.7f);
        waitPlaying(AUDIO + "a3.mp3");
        assertTrue(audioPlayer() instanceof UrlAudioPlayerImpl);
        // Switching chapters must have ended the buffering player's thread and cleared its field.
        assertNull(ReflectionHelpers.getField(buffering, "mAudioBufferThread"));

        // a page that is not there: both players fail, the user is told
        press(R.id.next);
        String err = env.app.getString(R.string.playBookErr);
        assertTrue(Driver.idleUntil(() -> Driver.allToasts().contains(err), Steps.TIMEOUT_MS));
        assertFalse(binder().isPlaying());
        assertTrue(env.server.getRequests().contains("GET /springServer/app/cfg/page/x.html"));
        // After both players fail, the list of tried players is emptied.
        assertEquals("the next try starts again from the first player", "[]",
                usedPlayers().toString());
    }

    // ------------------------------------------------------------------ user steps

    /** Taps a book on the home tab (the drawer closed first) and waits for the player. */
    private void open(String book) {
        // Built once per test; player is the drawer's view, reused by every helper below.
        if (main == null) {
            main = Steps.openMain();
            player = Steps.player(main);
        }
        // The drawer is closed first, since a tap on the home tab's book is expected to open it
        // again.
        if (Steps.drawer(main).isOpened()) {
            Steps.drawer(main).close();
            Driver.idle();
        }
        Steps.openBook(main, book);
    }

    /** Opens the chapter wheel, taps it at this height (five rows, the current in the middle), OK. */
    private void pickOnWheel(float height) {
        press(R.id.showListBtn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The wheel sits somewhere in the dialog's view tree; find returns the first one in
        // depth-first order.
        WheelView wheel = find(dialog.getWindow().getDecorView(), WheelView.class);
        Steps.tap(wheel, wheel.getWidth() / 2f, wheel.getHeight() * height);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void press(int id) {
        player.findViewById(id).performClick();
        // Lets the work the click posted run before the caller checks anything.
        Driver.idle();
    }

    private static void tapSeekBar(SeekBar bar, float fraction) {
        // Track width without padding; e.g. a 300 px bar with 20 px padding each side gives 260,
        // so a fraction of 0.5 taps x = 20 + 130 = 150.
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        Steps.tap(bar, bar.getPaddingLeft() + width * fraction, bar.getHeight() / 2f);
    }

    private static void assertPosition(int ms) {
        int at = Steps.mediaPlayer().getCurrentPosition();
        // The position is accepted from ms up to, but not including, ms + 1000, since playback
        // keeps moving after the seek.
        assertTrue("at " + at + ", not " + ms, at >= ms && at < ms + 1000);
    }

    private void waitPlaying(String source) {
        // A null source never matches, so the wait also covers the time before a player or data
        // source exists.
        assertTrue(source, Driver.idleUntil(() -> binder().isPlaying()
                && source.equals(sourceOf(Steps.mediaPlayer())), Steps.TIMEOUT_MS));
    }

    /**
     * Depth-first, pre-order: the view itself is tested before its children, and null comes back
     * when nothing in the tree matches.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ player state

    private static TingShuBaoPlayerService service() {
        return Services.get(TingShuBaoPlayerService.class);
    }

    private static TingShuBaoPlayerService.PlayerBinder binder() {
        // Each call binds anew with a null intent and casts the result to the service's binder
        // type.
        return (TingShuBaoPlayerService.PlayerBinder) service().onBind(null);
    }

    private static Object audioPlayer() {
        // Private field read by reflection; renaming it in the service breaks these checks.
        return ReflectionHelpers.getField(service(), "mAudioPlayer");
    }

    private static List<String> usedPlayers() {
        // The player classes the service has already tried for the current chapter, turned into
        // names for string comparison.
        List<Class<?>> used = ReflectionHelpers.getField(service(), "mUsedClassList");
        List<String> names = new ArrayList<String>();
        for (Class<?> c : used) {
            names.add(c.getName());
        }
        return names;
    }

    private static String sourceOf(MediaPlayer mp) {
        // Null when there is no player yet or no data source has been set.
        if (mp == null || shadowOf(mp).getDataSource() == null) {
            return null;
        }
        // Reads the string held inside the shadow's data source object.
        return ReflectionHelpers.getField(shadowOf(mp).getDataSource(), "dataSource");
    }
}
