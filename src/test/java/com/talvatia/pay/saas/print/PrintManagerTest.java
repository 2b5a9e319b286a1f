/*
 * Checks what PrintManager sends to the ticket task of SSDeviceManager, which records each printed
 * ticket; TicketTask.toText renders a ticket as text lines for comparison. setUp clears that
 * record and saves a network printer on loopback, so every test starts with a configured printer
 * and an empty ticket list. The queue test then changes the ticket settings step by step, and each
 * step asserts against the last ticket recorded.
 */
package com.talvatia.pay.saas.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.TicketTask;
import com.talvatia.pay.device.bean.TicketImageBean;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.ShopQueuePrintModel;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.translateLib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrintManagerTest {
    private Application app;
    private TicketTask task;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        task = SSDeviceManager.getInstance().getTicketTask();
        // Clears the record, so last() and the ticket count see only this test's tickets.
        task.clearPrintedTickets();
        // A network printer set up the way the settings store it.
        SSAppConfig.getDeviceConfig().setTicketDevice(DeviceConnectType.NETWORK.name());
        SSAppConfig.getDeviceConfig().setNetTicket("127.0.0.1");
        // Saves the device settings so PrintManager reads the printer just set.
        SSAppConfig.saveLocal();
    }

    @Test
    public void testTicketGoesToTheChosenPrinterAndTheDisplay() {
        PrintManager.getInstance().testTicketPrint(DeviceConnectType.NETWORK);

        TicketPrintBean ticket = last();
        assertEquals(DeviceConnectType.NETWORK, ticket.deviceType);
        // Five lines: serial number, title, barcode, finish text and print time.
        String[] lines = TicketTask.toText(ticket).split("\n");
        assertEquals(5, lines.length);
        assertEquals(app.getString(R.string.she_bei_xu_lie_hao) + LMAppConfig.appSn, lines[0]);
        assertEquals(app.getString(R.string.ce_shi_xiao_piao), lines[1]);
        // The barcode is rendered as a bracketed marker with its data.
        assertEquals("[BARCODE 91627975203001]", lines[2]);
        assertEquals(app.getString(R.string.order_print_test_finish), lines[3]);
        // The print time ends in a 13-digit number.
        assertTrue(lines[4].matches(app.getString(R.string.da_yin_shi_jian_b) + "\\d{13}"));
        // The test print also sends a value to the customer display.
        assertEquals("123.45", SSDeviceManager.getInstance().getLCDText());
    }

    @Test
    public void queueTicketLineByLineAsOneImageOrNotAtAll() {
        JsonObject user = new JsonObject();
        user.addProperty("shopName", "Noodle Bar");
        // The saved user's shop name is the first ticket line.
        LoginCtrl.getInstance().saveUserInfo(user);
        ShopQueuePrintModel model = new ShopQueuePrintModel();
        model.setQueueSetName("Small table");
        model.setQueueCd("A012");
        model.setGuestsNum(2);
        model.setQueueNum(3);
        model.setQrCode("http://127.0.0.1/queue/A012");

        // Switch off: line by line, with the progress QR and its caption.
        assertTrue(PrintManager.getInstance().printShopSortTicket(app, model));
        String text = TicketTask.toText(last());
        assertTrue(text.startsWith("Noodle Bar\nSmall table A012\n"));
        assertTrue(text.contains(app.getString(R.string.ren_shu) + ": 2"));
        // The QR code is drawn as a 320 by 320 image, with its caption on the following line.
        assertTrue(text.contains("[IMAGE 320x320]\n" + app.getString(R.string.sao_ma_cha_kan_pai_dui_jin_du)));
        assertFalse(last().needPrintBitmap);

        // Switch on and 58 mm: the whole ticket is one image, 360 px wide at 58 mm.
        SSAppConfig.getTicketConfig().setQueueTicketBitmapPrint(true);
        SSAppConfig.getTicketConfig().setPrintWidth(58);
        assertTrue(PrintManager.getInstance().printShopSortTicket(app, model));
        TicketPrintBean image = last();
        // The bitmap path holds only when the switch is on and the width is 58 mm.
        assertTrue(image.needPrintBitmap);
        assertEquals(58, image.getWidth());
        assertEquals(1, image.getLineList().size());
        TicketImageBean line = (TicketImageBean) image.getLineList().get(0);
        // At 58 mm the image is 360 px wide, and it is taller than the 320 px QR because the text
        // lines are drawn into it as well.
        assertEquals(360, line.image.getWidth());
        assertTrue(line.image.getHeight() > 320);

        // Any other width keeps the lines.
        SSAppConfig.getTicketConfig().setPrintWidth(76);
        assertTrue(PrintManager.getInstance().printShopSortTicket(app, model));
        assertFalse(last().needPrintBitmap);

        // No printer: nothing is printed.
        SSAppConfig.getDeviceConfig().setTicketDevice("");
        SSAppConfig.saveLocal();
        assertFalse(PrintManager.getInstance().printShopSortTicket(app, model));
        // Three tickets from the three earlier calls and none from the refused one.
        assertEquals(3, task.getPrintedTickets().size());
    }

    private TicketPrintBean last() {
        List<TicketPrintBean> printed = task.getPrintedTickets();
        // Throws when nothing has been printed, which fails the test.
        return printed.get(printed.size() - 1);
    }
}
