/*
 * Runs the PDP queue screen end to end under Robolectric, against the SaaS server and MQTT broker
 * that StandIns starts. The test logs in, starts the login services, sets a network ticket printer
 * and takes a number for two guests. It then calls that number on the server and checks that the
 * screen reloads from the MQTT push.
 */
package com.talvatia.pay.pdp.activity;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.TicketTask;
import com.talvatia.pay.saas.Await;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.StandIns;
import com.talvatia.pay.saas.TestLogin;
import com.talvatia.pay.saas.activity.MainActivityRouter;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.stub.saas.QueueEndpoints;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The queue screen of a logged-in PDP user, against the SaaS stand-in and the MQTT broker.
 */
@RunWith(RobolectricTestRunner.class)
public class PDPMainActivityTest {

    @Rule
    public final StandIns standIns = StandIns.saasAndBroker();

    @Test
    public void showsQueueTakesNumberAndReloadsOnQueueChange() {
        assertTrue(TestLogin.as("pdp01").success);
        MainActivityRouter.startLoginServices();
        // The test waits for MQTT to connect before it opens the screen, so the later queue push
        // reaches a connected client.
        Await.until(() -> MqttManager.getInstance().isConnected());
        SSAppConfig.getDeviceConfig().setTicketDevice("NETWORK");
        SSAppConfig.getDeviceConfig().setNetTicket("127.0.0.1");
        // The printer settings are set and saved before the take, so the take has a network ticket
        // printer configured.
        SSAppConfig.saveLocal();

        PDPMainActivity activity = Robolectric.buildActivity(PDPMainActivity.class).setup().get();
        LinearLayout queue = activity.findViewById(R.id.pdpQueueList);
        TextView status = activity.findViewById(R.id.pdpStatusText);
        Await.until(() -> queue.getChildCount() > 0);
        // Row 0 is the header of group 小桌 with a count of 0.
        assertEquals(activity.getString(R.string.pdp_group_waiting, "小桌", 0), text(queue, 0));

        // A party of two takes a number: the ticket prints and the queue shows the number.
        TicketTask printer = SSDeviceManager.getInstance().getTicketTask();
        // The printed tickets are cleared so that get(0) below is the ticket of this take.
        printer.clearPrintedTickets();
        ((TextView) activity.findViewById(R.id.pdpGuestsEdit)).setText("2");
        activity.findViewById(R.id.pdpTakeNumberButton).performClick();
        // The queue change can reload the list before the take's reply sets the status.
        Await.until(() -> status.length() > 0 && text(queue, 1).equals("A001"));
        assertEquals(activity.getString(R.string.pdp_taken, "小桌", "A001", 0), status.getText().toString());
        String ticket = TicketTask.toText(printer.getPrintedTickets().get(0));
        assertTrue(ticket, ticket.contains("演示门店") && ticket.contains("小桌 A001"));

        // The shop calls A001 in and the server tells the screen by MQTT: the queue reloads.
        assertEquals("A001", QueueEndpoints.of(standIns.server()).callNext("S20001", "小桌"));
        // After A001 has been called, row 1 disappears and the header goes back to a count of 0.
        Await.until(() -> text(queue, 1).isEmpty());
        assertEquals(activity.getString(R.string.pdp_group_waiting, "小桌", 0), text(queue, 0));
    }

    private static String text(LinearLayout list, int index) {
        // text returns an empty string for an index past the last row, which lets the waits test
        // for a row's absence.
        return index < list.getChildCount() ? ((TextView) list.getChildAt(index)).getText().toString() : "";
    }
}
