/*
 * Tests the settings screen against the SaaS server and an MQTT broker that, for this class, start
 * only when a test asks for them. The long test walks the category and section lists by item
 * position. It changes the JHP data mode, checks for updates, uploads a log file, configures
 * printers through dialogs and the permission flow, sets the charset and the queue-ticket switch,
 * then logs out. Each step relies on the login and the services started at its beginning. The
 * short test writes device settings straight into the shared config and reads the printer summary
 * from a freshly built screen.
 */
package com.talvatia.pay.saas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.baselibrary.FULog;
import com.talvatia.pay.saas.Await;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.StandIns;
import com.talvatia.pay.saas.Started;
import com.talvatia.pay.saas.TestLogin;
import com.talvatia.pay.saas.dialog.InputDeviceDialog;
import com.talvatia.pay.saas.jhp.model.JhpMode;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.setting.model.DeviceConfig;
import com.talvatia.stub.saas.SaasServer;
import com.talvatia.stub.saas.SaasState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Started by the settings pages test only. */
    @Rule
    public final StandIns standIns = StandIns.saasAndBrokerOnDemand();

    @Test
    public void settingsPagesKeepTheDeviceSetupUploadLogsAndLogOut() throws Exception {
        // The on-demand rule needs this explicit start; printerSummaryRules never calls it and
        // runs without any server.
        standIns.start();
        SaasServer server = standIns.server();
        // Logged in on the call-number board, with MQTT and the heartbeat running.
        assertTrue(TestLogin.as("jhp01").success);
        // Starts MQTT and the heartbeat as after a normal login, so logout below has both to stop.
        MainActivityRouter.startLoginServices();
        SaasState.Terminal terminal = server.state().terminal(LMAppConfig.appSn);
        // Waiting for exactly one heartbeat fixes the count that the logout check expects to stay
        // at 1.
        Await.until(() -> MqttManager.getInstance().isConnected() && terminal.heartbeats == 1);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("showJhpMode", true)).setup().get();
        String user = text(activity, R.id.userInfoText);
        // Only the presence of the three account values is checked, not the layout of the user
        // text.
        assertTrue(user.contains("叫号屏") && user.contains("演示餐饮") && user.contains("S20001"));
        assertTrue(text(activity, R.id.deviceInfoText).contains(LMAppConfig.appSn));
        // The JHP board opens on its data-mode page; the radio is kept.
        assertTrue(visible(activity, R.id.jhpModePanel));
        activity.findViewById(R.id.jhpLanMode).performClick();
        // The radio writes the mode at once, with no save step.
        assertFalse(JhpMode.isOnline(app));

        // System category: account first, then the update page with its button only.
        click(activity, R.id.settingsCategoryList, 1);
        assertTrue(visible(activity, R.id.accountSettingsPanel));
        assertFalse(visible(activity, R.id.printSettingsPanel));
        // Within the system category, section 1 is the update page and section 2 the log page.
        click(activity, R.id.settingsSectionList, 1);
        assertTrue(visible(activity, R.id.checkUpdateButton));
        assertFalse(visible(activity, R.id.uploadLogButton) || visible(activity, R.id.testPageButton));
        activity.findViewById(R.id.checkUpdateButton).performClick();
        Await.until(() -> app.getString(R.string.update_latest).equals(ShadowToast.getTextOfLatestToast()));

        click(activity, R.id.settingsSectionList, 2);
        // A file in the app's log directory gives the upload something to send.
        Files.writeString(new File(FULog.getLogDirectoryPath(), "settings.log").toPath(), "日志");
        View upload = activity.findViewById(R.id.uploadLogButton);
        upload.performClick();
        // The button is disabled while the upload runs and enabled again when it ends, which is
        // what the wait uses as the end signal.
        assertFalse(upload.isEnabled());
        Await.until(upload::isEnabled);
        assertEquals(app.getString(com.talvatia.translateLib.R.string.success),
                ShadowToast.getTextOfLatestToast());
        // The server must have recorded exactly one upload.
        assertEquals(1, server.state().logUploads().size());

        // Device category: printer through the dialog, charset and queue-ticket switch, all kept.
        click(activity, R.id.settingsCategoryList, 0);
        assertTrue(visible(activity, R.id.printSettingsPanel));
        // A Bluetooth printer: the permission is asked for first, and the grant saves it.
        activity.findViewById(R.id.configurePrinterButton).performClick();
        android.app.Dialog printer = ShadowDialog.getLatestDialog();
        printer.findViewById(R.id.printerTypeBluetooth).performClick();
        ((EditText) printer.findViewById(R.id.printerAddressEdit)).setText("AA:BB:CC:DD:EE:FF");
        printer.findViewById(R.id.printerSaveButton).performClick();
        // Saving a Bluetooth printer does not store it yet: the dialog requests the permission
        // under REQUEST_BLUETOOTH and stays open.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(InputDeviceDialog.REQUEST_BLUETOOTH, asked.requestCode);
        assertTrue(printer.isShowing());
        // Granting on the shadow and then calling the result callback by hand plays the user's
        // answer; only then does the dialog close and the address get saved.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(printer.isShowing());
        assertEquals("AA:BB:CC:DD:EE:FF", SSAppConfig.getDeviceConfig().getBlTicket());

        activity.findViewById(R.id.configurePrinterButton).performClick();
        printer = ShadowDialog.getLatestDialog();
        printer.findViewById(R.id.printerTypeNetwork).performClick();
        ((EditText) printer.findViewById(R.id.printerAddressEdit)).setText("127.0.0.1");
        ((Spinner) printer.findViewById(R.id.printerModelSpinner)).setSelection(1);
        printer.findViewById(R.id.printerSaveButton).performClick();
        assertEquals(app.getString(R.string.settings_printer_summary, DeviceConnectType.NETWORK.getTitle(),
                "ESC/POS 80mm", "127.0.0.1"), text(activity, R.id.printerSummaryText));
        assertTrue(SSDeviceManager.getInstance().getTicketTask().isCanTask());

        activity.findViewById(R.id.printerCharsetRow).performClick();
        AlertDialog charset = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the charset list is UTF-8; it applies only after the positive button, and
        // idling the main looper lets the row update.
        charset.getListView().performItemClick(null, 1, 1);
        charset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("UTF-8", text(activity, R.id.printerCharsetValue));
        activity.findViewById(R.id.queueTicketBitmapPrint).performClick();
        // Running init again before the reads checks that the charset, the switch and the network
        // address survive a fresh load of the config.
        SSAppConfig.init(app);
        assertEquals("UTF-8", SSAppConfig.getTicketConfig().getTicketCharsetName());
        assertTrue(SSAppConfig.getTicketConfig().isQueueTicketBitmapPrint());
        assertEquals("127.0.0.1", SSAppConfig.getDeviceConfig().getNetTicket());

        // Logout after the confirm: heartbeat stopped, offline reported, MQTT down, QR login.
        click(activity, R.id.settingsCategoryList, 1);
        activity.findViewById(R.id.logoutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> terminal.offlineReports == 1 && !MqttManager.getInstance().isConnected());
        // Two idle minutes of main-looper time must not add a heartbeat, so the count is still the
        // single one seen before logout.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1, terminal.heartbeats);
        assertFalse(LoginCtrl.getInstance().isLogin());
        // Logout starts the QR login screen and finishes the settings screen.
        assertEquals(QRLoginActivity.class.getName(), Started.nextActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void printerSummaryRules() {
        String none = app.getString(R.string.settings_printer_not_configured);
        // Unknown type, the missing built-in printer and a blank address are not configured.
        assertEquals(none, summary("", "", "1"));
        assertEquals(none, summary(DeviceConnectType.IN_DEVICE.name(), "", "1"));
        assertEquals(none, summary(DeviceConnectType.USB.name(), "  ", "1"));
        // An unknown model shows as not available; the address is shown as stored.
        assertEquals(app.getString(R.string.settings_printer_summary, DeviceConnectType.BLTTOCH.getTitle(),
                app.getString(R.string.not_available), " AA:BB "),
                summary(DeviceConnectType.BLTTOCH.name(), " AA:BB ", "9"));
    }

    /**
     * The same address goes into both the USB and the Bluetooth field, so the summary finds it for
     * either type; the config object is shared, so values carry over between calls.
     */
    private String summary(String type, String address, String model) {
        DeviceConfig config = SSAppConfig.getDeviceConfig();
        config.setTicketDevice(type);
        config.setUsbTicket(address);
        config.setBlTicket(address);
        config.setTicketCompany(model);
        return text(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.printerSummaryText);
    }

    private static void click(SettingsActivity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // A null view still fires the list's item listener, with the position also passed as the
        // id.
        list.performItemClick(null, position, position);
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(SettingsActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
