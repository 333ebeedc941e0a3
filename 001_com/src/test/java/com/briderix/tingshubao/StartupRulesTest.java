/*
 * Checks two start-up rules against the local server. The first is how NetUtil.selectServer()
 * reads a checkStatusV18.html page into a ServerInfoBean and into the CommonUtil flags. The second
 * is which total.csv rows the config update service downloads. select() rewrites the page in the
 * copied www folder and clears the cached selection, so each call parses the page anew. update()
 * starts the processing service and returns its final broadcast. Both tests change content through
 * env.www(), so from then on the server serves the temporary copy.
 */
package com.briderix.tingshubao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.briderix.tingshubao.beans.ServerInfoBean;
import com.briderix.tingshubao.biz.BizFactory;
import com.briderix.tingshubao.device.Driver;
import com.briderix.tingshubao.exception.NeedUpdateException;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.NetUtil;
import com.briderix.tingshubao.utils.Session;
import com.briderix.tingshubao.utils.WebServiceUrl;
import com.quavatix.server.LocalServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the start-up rests on: the checkStatus page, and which total.csv rows are fetched. */
@RunWith(RobolectricTestRunner.class)
public class StartupRulesTest {

    /**
     * Prefix of request-log entries for files under the served cfg folder; each log entry is the
     * method, a space, then the path, which is how the contains() checks compare them.
     */
    private static final String CFG = "GET " + LocalServer.CONTENT_PATH + "/cfg";

    @Rule
    public final Steps.Env env = new Steps.Env();

    @Test
    public void checkStatusGivesConfigPathUpdateAndFlags() throws Exception {
        // In this page =/cfg= is the config path and <13,...> is a version code above 12 with an
        // apk path joined to the server path. $1$ lists the channels that may not update, $2$
        // gives the banner, wall and free-wall flags (TRUE also counts as true), and $3$ is the
        // loading image pair.
        ServerInfoBean s = select("=/cfg=\n<13,/tingshubao.apk>\n$1$demo_12,other_3#\n"
                + "$2$true,false,TRUE#\n$3$7,/img/1.png#\n");
        assertEquals(WebServiceUrl.SERVER_PATH, s.getServerPath());
        assertEquals("/cfg", s.getCfgFilePath());
        assertEquals(WebServiceUrl.SERVER_PATH + "/cfg/tingshubao.apk", s.getApkUrl());
        assertArrayEquals(new String[] {"7", "/img/1.png"}, s.getLoadingBackImg());
        assertTrue(CommonUtil.isUseBanner());
        assertFalse(CommonUtil.isUseWall());
        assertTrue(CommonUtil.isFreeWall());
        assertFalse("channel demo_12 is listed in $1$", CommonUtil.canUpdate());
        // Even with canUpdate() false, the advertised newer version makes getTotalConfig() throw
        // NeedUpdateException carrying the apk URL, and total.csv is then not requested.
        try {
            BizFactory.getIConfigReader().getTotalConfig();
            fail("a newer version must be flagged");
        } catch (NeedUpdateException e) {
            assertEquals(s.getApkUrl(), e.getMessage());
        }
        assertFalse(env.server.getRequests().contains(CFG + "/total.csv"));

        // An apk path that is already an absolute URL is kept as it stands rather than joined to
        // the server path.
        s = select("=/cfg=\n<13,http://elsewhere.example/a.apk>\n");
        assertEquals("http://elsewhere.example/a.apk", s.getApkUrl());

        // Version 12 is not newer, so the apk URL is the empty string. A page without $1$, $2$ or
        // $3$ leaves every flag false, getNoAd and the loading image null, and canUpdate true. The
        // config is therefore read: total.csv is fetched and its two rows are returned.
        s = select("=/cfg=\n<12,/tingshubao.apk>\n");
        assertEquals("not newer than versionCode 12", "", s.getApkUrl());
        assertNull(s.getNoAd());
        assertNull(s.getLoadingBackImg());
        assertFalse(CommonUtil.isUseBanner() || CommonUtil.isUseWall() || CommonUtil.isFreeWall());
        assertTrue(CommonUtil.canUpdate());
        assertEquals(2, BizFactory.getIConfigReader().getTotalConfig().size());
        assertTrue(env.server.getRequests().contains(CFG + "/total.csv"));

        // Without a =...= config path, selectServer() returns null and stores nothing under
        // selectedServerInfo.
        assertNull("a page without the config path selects no server", select("$2$true,true,true#\n"));
        assertFalse(Session.hasKey("selectedServerInfo"));
    }

    @Test
    public void totalCsvRowIsFetchedOnlyWhenItsDateIsNewer() throws Exception {
        // The copied total.csv is cut to a single bookList row, so this first run downloads
        // bookList.csv and not top.csv.
        Steps.write(env.www(), "cfg/total.csv", "bookList,2013/05/01,/bookList.csv,books\n");
        assertTrue(update().hasExtra("rsltProcessSuccess"));
        assertTrue(env.server.getRequests().contains(CFG + "/bookList.csv"));
        assertFalse(env.server.getRequests().contains(CFG + "/top.csv"));

        // A row that total.csv adds later is stored and fetched.
        Steps.write(env.www(), "cfg/total.csv",
                "bookList,2013/05/01,/bookList.csv,books\ntop,2013/05/01,/top.csv,top\n");
        // Clearing the log between runs makes each contains() check see only that run's requests;
        // bookList keeps its date, so only the new top row is fetched.
        env.server.clear();
        assertTrue(update().hasExtra("rsltProcessSuccess"));
        assertFalse(env.server.getRequests().contains(CFG + "/bookList.csv"));
        assertTrue(env.server.getRequests().contains(CFG + "/top.csv"));

        // Third run with unchanged dates: only total.csv itself is read, and the server chosen
        // earlier stays in the Session.
        env.server.clear();
        assertTrue(update().hasExtra("rsltProcessSuccess"));
        List<String> requests = env.server.getRequests();
        assertTrue(requests.toString(), requests.contains(CFG + "/total.csv"));
        assertFalse(requests.contains(CFG + "/bookList.csv"));
        assertFalse(requests.contains(CFG + "/top.csv"));
        assertFalse("the selected server is kept",
                requests.contains("GET " + LocalServer.CONTENT_PATH + "/checkStatusV18.html"));

        // Moving bookList to 2013/06/01 makes it newer than the stored 2013/05/01, so it alone is
        // fetched. The two appended rows take the book list from 6 to 8, and the stored date
        // follows the row.
        Steps.write(env.www(), "cfg/total.csv",
                "bookList,2013/06/01,/bookList.csv,books\ntop,2013/05/01,/top.csv,top\n");
        // A row whose last columns are empty still maps.
        Files.write(new File(env.www(), "cfg/bookList.csv").toPath(),
                ("7,白蛇传,佚名,评书,2010,周平,2013-06-01,完结,0,白娘子的故事,http://x/7.png\n"
                        + "8,聊斋,蒲松龄,评书,2010,周平,2013-06-01,完结,,,\n")
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        env.server.clear();
        assertTrue(update().hasExtra("rsltProcessSuccess"));
        assertTrue(env.server.getRequests().contains(CFG + "/bookList.csv"));
        assertFalse(env.server.getRequests().contains(CFG + "/top.csv"));
        DBHandler db = DBHandler.getInstance(env.app);
        assertEquals(8, db.getBookList().size());
        assertEquals("2013/06/01", db.getTotalConfigList().get(0).getUpdateTime());

        // An unexpected failure, here a date that does not parse, is reported as an error.
        Steps.write(env.www(), "cfg/total.csv", "bookList,someday,/bookList.csv,books\n");
        // The final broadcast then holds rsltProcessError with the value tatol instead of
        // rsltProcessSuccess.
        assertEquals("tatol", update().getStringExtra("rsltProcessError"));
    }

    /** Serves this checkStatus page and selects the server anew, as on a new start. */
    private ServerInfoBean select(String checkStatus) throws Exception {
        // The page is written first and both Session keys are removed, so selectServer() fetches
        // and parses it. With selectedServerInfo still set, the kept server would be used, as the
        // third update run above relies on.
        Steps.write(env.www(), "checkStatusV18.html", checkStatus);
        Session.remove("selectedServerInfo");
        Session.remove("canUpdateFlg");
        return NetUtil.selectServer();
    }

    /** The config update as the processing service runs it; returns its final broadcast. */
    private Intent update() {
        // One-element array so the anonymous receiver can hand its intent back to this method.
        final Intent[] result = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts carrying an extra under the empty key are skipped; any other one is
                // kept, and a non-null result ends the wait below.
                if (!intent.hasExtra("")) {
                    result[0] = intent;
                }
            }
        };
        // The receiver is registered before the service starts, so no broadcast on this action is
        // missed; the tokenId extra travels with the request.
        env.app.registerReceiver(receiver, new IntentFilter("requestUpdateConfigData"));
        env.app.startService(new Intent(Constants.SERVICE_PROCESS)
                .putExtra("requestUpdateConfigData", "").putExtra("tokenId", "rules"));
        // Waits up to 30000 ms for a result; the assertion fails on timeout, before the receiver
        // is unregistered.
        assertTrue(Driver.idleUntil(() -> result[0] != null, 30000));
        env.app.unregisterReceiver(receiver);
        return result[0];
    }
}
