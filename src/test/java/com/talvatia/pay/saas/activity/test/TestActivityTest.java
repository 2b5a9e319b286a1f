/*
 * Drives the debug TestActivity through each of its buttons, checking both the app state each
 * button changes and the lines it appends to the page's log. Before it runs, a local CashierServer
 * is started on a random loopback subnet, the StandIns rule serves the SaaS and broker sides, and
 * the test logs in. The sections run in order and share state: the template saved in the back-end
 * section is what the second info click reports, and the subnet set for the scanner is where the
 * cashier listens. The finally block stops the TCP client and the cashier even when an assertion
 * fails.
 */
package com.talvatia.pay.saas.activity.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.saas.Await;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.StandIns;
import com.talvatia.pay.saas.Started;
import com.talvatia.pay.saas.TestLogin;
import com.talvatia.pay.saas.activity.LoginActivity;
import com.talvatia.pay.saas.config.AppEnvironment;
import com.talvatia.pay.saas.databinding.ActivityTestBinding;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.tcp.JhpTcpClient;
import com.talvatia.pay.saas.voice.OnlineSpeechCache;
import com.talvatia.pay.saas.ws.WsServerScanner;
import com.talvatia.stub.cashier.CashierServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Rule
    public final StandIns standIns = StandIns.saasAndBroker();

    @Test
    public void eachControlDrivesTheAppAndLogs() throws Exception {
        String subnet = "127." + (1 + new Random().nextInt(254)) + "." + (1 + new Random().nextInt(254));
        CashierServer cashier = new CashierServer(subnet + ".2", CashierServer.PORT);
        // Started before the try, so finally only stops a server that came up; if start throws,
        // the test fails without reaching stop.
        cashier.start();
        try {
            // The activity expects a logged-in user; cdp01's template is T1001, which the
            // decoration checks below look for.
            assertTrue(TestLogin.as("cdp01").success);
            // setup() takes the activity through create, start and resume, so its views are laid
            // out and their listeners are set.
            ActivityController<TestActivity> controller =
                    Robolectric.buildActivity(TestActivity.class).setup();
            TestActivity activity = controller.get();
            // The first child of android.R.id.content is the root of the inflated layout, which is
            // what the binding expects.
            ActivityTestBinding page = ActivityTestBinding.bind(
                    ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
            assertTrue(page.deviceText.getText().toString().endsWith(Build.MODEL));

            // The back end: the user's template, the merchant's template list, MQTT; login page.
            page.decorationInfoButton.performClick();
            // The info request answers asynchronously, so the test polls the log rather than
            // reading it straight after the click.
            Await.until(() -> log(page).contains("装修模板 T1001："));
            assertTrue(log(page), log(page).contains("个组件"));
            page.decoMchntTempListButton.performClick();
            Await.until(() -> page.decorationTemplateSpinner.getCount() > 0);
            // A screen type without a decoration type (the test page's) loads the saved template too.
            LoginCtrl.getInstance().saveScreenInfo("XYZ", "");
            page.saveDecorationTemplateButton.performClick();
            // The save button stores the template picked in the spinner, which the merchant-list
            // click has just filled.
            assertEquals("T1001", LoginCtrl.getInstance().getTemplateId());
            page.decorationInfoButton.performClick();
            // With limit -1, split returns one more part than there are matches, so a length of 3
            // means the full template line now appears twice: once from the first info click and
            // once from this one.
            Await.until(() -> log(page).split("装修模板 T1001：5 个组件", -1).length == 3);
            page.mqttButton.performClick();
            Await.until(() -> log(page).contains("MQTT 连接：true"));
            page.loginButton.performClick();
            assertEquals(LoginActivity.class.getName(), Started.nextActivity());

            page.environmentSpinner.setSelection(AppEnvironment.TEST.ordinal());
            // The spinner's selection listener runs only from the main looper, so it is idled
            // before the environment is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(AppEnvironment.TEST, LMAppConfig.getEnvironment());
            assertTrue(page.environmentText.getText().toString().startsWith(AppEnvironment.TEST.title));

            // Printers: the typed address is kept and the network test ticket prints on it.
            SSDeviceManager.getInstance().getTicketTask().clearPrintedTickets();
            page.networkAddressInput.setText("127.0.0.1");
            page.saveNetworkButton.performClick();
            assertEquals("127.0.0.1", SSAppConfig.getDeviceConfig().getNetTicket());
            page.networkPrintButton.performClick();
            assertEquals(DeviceConnectType.NETWORK,
                    SSDeviceManager.getInstance().getTicketTask().getPrintedTickets().get(0).deviceType);
            // No connection is chosen for tickets: the task cannot print, the cash box stays shut.
            page.canPrintButton.performClick();
            page.openCashBoxButton.performClick();
            page.printQueueButton.performClick();
            // All three results are expected as consecutive log lines, in the order the buttons
            // were clicked.
            assertTrue(log(page), log(page).contains("能否打印：false\n打开钱箱：false\n打印排队小票：false"));

            // The main cashier: scan the subnet, connect to what was found, stop.
            WsServerScanner.get().setSubnet(subnet);
            page.wsScanButton.performClick();
            Await.until(() -> log(page).contains("扫描到主收银：[" + subnet + ".2]"));
            page.wsConnectButton.performClick();
            Await.until(() -> log(page).contains("主收银连接：CONNECTED"));
            page.wsStopButton.performClick();
            // Checked straight after the click, so the stop button must disconnect before
            // performClick returns.
            assertFalse(JhpTcpClient.get().isConnected());

            // Voice: the number is queued in the chosen language; a sign it cannot read is refused.
            page.pcmCallNumber.setText("A12");
            // Entry 2 of the language spinner is the one the SpeechPlayer log below must report as
            // en-US.
            page.pcmCallLanguage.setSelection(2);
            page.pcmCallButton.performClick();
            page.pcmCallNumber.setText("1-2");
            page.pcmCallButton.performClick();
            // Waiting on an empty task lets the queued speech work finish; idling then delivers
            // its results to the main thread before the logs are read.
            OnlineSpeechCache.WORKER.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowLog.getLogsForTag("SpeechPlayer").get(0).msg.contains("language=en-US"));
            assertTrue(log(page).contains("语音叫号失败"));

            // The page shows itself again in Chinese; back closes it.
            page.chineseButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The controller is asked for the activity again after idling, and the button text is
            // read from that instance.
            TestActivity shown = controller.get();
            assertEquals("账号登录", ((Button) shown.findViewById(R.id.loginButton)).getText().toString());
            shown.findViewById(R.id.backButton).performClick();
            assertTrue(shown.isFinishing());
        } finally {
            // Both are stopped here so neither outlives a failed assertion.
            JhpTcpClient.get().stop();
            cashier.stop();
        }
    }

    /**
     * The whole log as one string; each check searches or splits it.
     */
    private static String log(ActivityTestBinding page) {
        return page.logText.getText().toString();
    }
}
