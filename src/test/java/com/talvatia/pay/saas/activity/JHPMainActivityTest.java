/*
 * Tests the call-number board in LAN mode. Each cashier server binds a loopback address in a
 * random 127.x.y subnet chosen per test; before each test the app's scanner is pointed at that
 * subnet and the board is switched offline. The single test runs in stages that reuse the running
 * cashiers, so their order matters. One cashier is found and saved automatically, a lost one falls
 * back to the manual IP dialog, two cashiers bring up the choice dialog, and none brings the IP
 * dialog back. After each test the TCP client, the scanner and every started cashier are stopped.
 */
package com.talvatia.pay.saas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvatia.pay.saas.Await;
import com.talvatia.pay.saas.BoardTexts;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.SpeechLog;
import com.talvatia.pay.saas.StandIns;
import com.talvatia.pay.saas.TestLogin;
import com.talvatia.pay.saas.dialog.CashierSelectionDialog;
import com.talvatia.pay.saas.dialog.WsIpDialog;
import com.talvatia.pay.saas.jhp.model.JhpMode;
import com.talvatia.pay.saas.tcp.JhpTcpClient;
import com.talvatia.pay.saas.ws.WsServerScanner;
import com.talvatia.stub.cashier.CashierServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The call-number board in LAN mode, against the main-cashier stand-ins on loopback addresses of
 * a random subnet (so that runs side by side do not meet) and the SaaS stand-in for its template.
 */
@RunWith(RobolectricTestRunner.class)
public class JHPMainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every cashier started through cashier() is kept here, so tearDown stops it even when the
     * test fails midway.
     */
    private final List<CashierServer> cashiers = new ArrayList<>();
    private String subnet;

    @Rule
    public final StandIns standIns = StandIns.saas();

    @Before
    public void setUp() {
        Random random = new Random();
        // Each octet is drawn from 1 to 254, never 0 or 255; for example 127.17.203, so the
        // cashier at host 2 listens on 127.17.203.2.
        subnet = "127." + (1 + random.nextInt(254)) + "." + (1 + random.nextInt(254));
        WsServerScanner.get().setSubnet(subnet);
        // Offline is LAN mode, as the settings test also shows when its LAN radio clears the
        // online flag.
        JhpMode.setOnline(app, false);
    }

    @After
    public void tearDown() {
        // The client and the scanner are reached through static get(), so they outlive the test
        // and must be stopped here, or they would run into the next one.
        JhpTcpClient.get().stop();
        WsServerScanner.get().stop();
        for (CashierServer cashier : cashiers) cashier.stop();
    }

    private CashierServer cashier(int host) throws Exception {
        // All cashiers share one fixed port and differ only in the host octet, which is why the
        // choice dialog rows end in the same :46969.
        CashierServer cashier = new CashierServer(subnet + "." + host, CashierServer.PORT);
        cashier.start();
        cashiers.add(cashier);
        return cashier;
    }

    /** A page with no saved cashier address. */
    private ActivityController<JHPMainActivity> open() {
        // commit, not apply, writes the cleared preferences before the activity is built and reads
        // them.
        app.getSharedPreferences("ws_ip_config", Context.MODE_PRIVATE).edit().clear().commit();
        return Robolectric.buildActivity(JHPMainActivity.class).setup();
    }

    private static void close(ActivityController<JHPMainActivity> page) {
        // The activity is taken down to destroy, and the client is stopped again so the next open
        // starts without a live connection.
        page.pause().stop().destroy();
        JhpTcpClient.get().stop();
    }

    private static boolean showing(Class<? extends Dialog> type) {
        // Only the most recent dialog counts, so an older dialog still on screen does not satisfy
        // the check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return type.isInstance(dialog) && dialog.isShowing();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Collects the texts depth-first, in child order, from every TextView under the given view.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void lanBoardFindsChoosesOrAsksForTheCashierShowsOrdersAndAnnounces() throws Exception {
        // Shipped, the scan takes the device's own subnet; the jhp.scan.subnet property overrides it.
        assertEquals("", app.getString(R.string.jhp_scan_subnet));
        assertTrue(TestLogin.as("jhp01").success);
        CashierServer first = cashier(2);
        // A101 stays in progress and B202 is made ready, which fills both board sections below.
        first.command("add A101");
        first.command("add B202 03");
        first.command("ready B202");

        // One cashier on the LAN: found, connected, its address saved once both lists came.
        ActivityController<JHPMainActivity> page = open();
        JHPMainActivity activity = page.get();
        View root = activity.getWindow().getDecorView();
        // The saved IP shows that discovery chose host 2; the connected status is awaited
        // separately.
        Await.until(() -> (subnet + ".2").equals(WsIpDialog.getSavedIp(app)));
        Await.until(() -> activity.getString(R.string.jhp_connected).equals(text(root, R.id.statusText)));
        View board = activity.findViewById(R.id.jhpDecorationBoard);
        // Section headers carry counts, here one in progress and one ready, and the drawn list
        // follows screen order.
        assertEquals(Arrays.asList("制作中 (1)", "A101", "请取餐 (1)", "B202"), BoardTexts.drawn(board));

        // An order made ready is announced (Robolectric's locale is English: "A", "1 Hundred 1").
        first.command("ready A101");
        // The wait is on the speech queue, not the board, and the line must hold the letter file
        // followed by the digit files in order.
        Await.until(() -> SpeechLog.enqueued().stream().anyMatch(line ->
                line.contains("en_soundComm/a.mp3, en_sound/tran_1.mp3, en_sound/tran_Hundred.mp3, en_sound/tran_1.mp3")));
        // Both now wait for pickup; the page on screen keeps its orders until it turns.
        assertEquals(Arrays.asList("制作中 (0)", "请取餐 (2)", "B202"), BoardTexts.drawn(board));
        // Taken off the window and put back, the board still follows the orders.
        ViewGroup parent = (ViewGroup) board.getParent();
        int index = parent.indexOfChild(board);
        parent.removeView(board);
        parent.addView(board, index);
        first.command("add C303");
        Await.until(() -> BoardTexts.drawn(board).contains("C303"));

        // The cashier gone: reconnecting, then failed and the IP dialog; a typed address connects.
        first.stop();
        // The status passes through reconnecting, and once the IP dialog shows it reads
        // disconnected.
        Await.until(() -> activity.getString(R.string.jhp_reconnecting).equals(text(root, R.id.statusText)));
        Await.until(() -> showing(WsIpDialog.class));
        assertEquals(activity.getString(R.string.jhp_disconnected), text(root, R.id.statusText));
        // Host 3 is started before typing, so the confirmed address has a listener.
        cashier(3);
        Dialog ipDialog = ShadowDialog.getLatestDialog();
        String[] octets = (subnet + ".3").split("\\.");
        int[] segments = {R.id.ipSeg1, R.id.ipSeg2, R.id.ipSeg3, R.id.ipSeg4};
        for (int i = 0; i < 4; i++) ((EditText) ipDialog.findViewById(segments[i])).setText(octets[i]);
        ipDialog.findViewById(R.id.confirmBtn).performClick();
        Await.until(() -> activity.getString(R.string.jhp_connected).equals(text(root, R.id.statusText)));
        // The client's server IP confirms the connection went to the typed host 3.
        assertEquals(subnet + ".3", JhpTcpClient.get().getServerIp());
        close(page);

        // Two cashiers: the choice dialog lists both.
        cashier(2);
        page = open();
        Await.until(() -> showing(CashierSelectionDialog.class));
        List<String> rows = new ArrayList<>();
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), rows);
        // Rows come from the whole dialog tree, and containsAll ignores other texts such as the
        // title.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList(subnet + ".2:46969", subnet + ".3:46969")));
        assertEquals(page.get().getString(R.string.jhp_select_cashier),
                text(page.get().getWindow().getDecorView(), R.id.statusText));
        close(page);

        // None: the IP dialog.
        for (CashierServer cashier : cashiers) cashier.stop();
        page = open();
        Await.until(() -> showing(WsIpDialog.class));
        close(page);
    }
}
