/*
 * Two-pane settings screen: the category list on the left picks which SettingPage entries fill the
 * section list, and picking a section shows or hides fixed panels in one content area.
 * selectedPage is the one piece of navigation state. showSettingPage writes it, the category click
 * handler reads it, and onSaveInstanceState stores its ordinal so initSettingsMenu can restore the
 * same page. The print panel reads and writes the ticket settings held by SSAppConfig and saves
 * locally after each change. The printer and charset dialogs are kept in fields so repeat clicks,
 * permission results and onDestroy reach the instance that is showing.
 */
package com.talvatia.pay.saas.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.test.TestActivity;
import com.talvatia.pay.saas.adapter.SettingsMenuAdapter;
import com.talvatia.pay.saas.constants.DataConstants;
import com.talvatia.pay.saas.dialog.InputDeviceDialog;
import com.talvatia.pay.saas.dialog.SelectListDialog;
import com.talvatia.pay.saas.jhp.model.JhpMode;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.ApkUpdateManager;
import com.talvatia.pay.saas.manager.LogUploadManager;
import com.talvatia.pay.saas.model.UserModel;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.setting.model.DeviceConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SettingsActivity extends BaseActivity {

    private static final String STATE_SETTINGS_PAGE = "settings_page";


    /**
     * category is the row index in the category list, 0 for the device category and 1 for the
     * system category, so declaration order also sets the order of sections within each category.
     * A descriptionId of 0 marks a page that does not use the system tools panel.
     */
    private enum SettingPage {
        PRINT(0, R.string.print_settings, 0),
        DEVICE_INFO(0, R.string.settings_device_info, 0),
        ACCOUNT(1, R.string.settings_account_info, 0),
        UPDATE(1, R.string.settings_app_update, R.string.settings_update_description),
        LOGS(1, R.string.upload_log, R.string.settings_logs_description),
        TEST(1, R.string.test_page, R.string.settings_test_description),
        JHP_MODE(0, R.string.jhp_data_mode, 0);

        final int category;
        final int titleId;
        final int descriptionId;

        SettingPage(int category, int titleId, int descriptionId) {
            this.category = category;
            this.titleId = titleId;
            this.descriptionId = descriptionId;
        }
    }

    private SettingsMenuAdapter categoryAdapter;

    private SettingsMenuAdapter sectionAdapter;

    private SelectListDialog<String> charsetSelectDialog;

    /**
     * Holds the pages shown in the section list, in the same order as its rows, so a row position
     * indexes straight into this list; each selectCategory call rebuilds it.
     */
    private final List<SettingPage> sectionPages = new ArrayList<>();

    private InputDeviceDialog inputDeviceDialog;

    /**
     * Only showSettingPage writes this; its ordinal is what onSaveInstanceState saves.
     */
    private SettingPage selectedPage = SettingPage.PRINT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ((TextView) findViewById(R.id.userInfoText)).setText(buildUserInfo());
        ((TextView) findViewById(R.id.deviceInfoText)).setText(buildDeviceInfo());

        initPrintSettings();
        RadioGroup jhpModeGroup = findViewById(R.id.jhpModeGroup);
        // The stored mode is checked before the listener is attached, so this initial check is not
        // written back through JhpMode.setOnline.
        jhpModeGroup.check(JhpMode.isOnline(this)
                ? R.id.jhpOnlineMode
                : R.id.jhpLanMode);
        jhpModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            JhpMode.setOnline(this, checkedId == R.id.jhpOnlineMode);
        });

        findViewById(R.id.settingsBackButton).setOnClickListener(v -> finish());
        findViewById(R.id.testPageButton).setOnClickListener(
                v -> startActivity(new Intent(this, TestActivity.class)));
        findViewById(R.id.checkUpdateButton).setOnClickListener(
                v -> ApkUpdateManager.getInstance().checkAppVersion(true));

        View uploadLogButton = findViewById(R.id.uploadLogButton);
        // The button is disabled while an upload runs so a second tap cannot start another one.
        // The callback re-enables it and shows success only when the status is non-null and
        // reports success.
        uploadLogButton.setOnClickListener(v -> {
            uploadLogButton.setEnabled(false);
            boolean started = LogUploadManager.getInstance().appLogUpload(status -> {
                uploadLogButton.setEnabled(true);
                Toast.makeText(this, status != null && status.success
                                ? com.talvatia.translateLib.R.string.success
                                : R.string.log_upload_failed,
                        Toast.LENGTH_LONG).show();
            });
            // When the manager reports that the upload did not start, the button is re-enabled
            // here instead of waiting for the callback.
            if (!started) {
                uploadLogButton.setEnabled(true);
            }
        });
        findViewById(R.id.logoutButton).setOnClickListener(v -> confirmLogout());

        initSettingsMenu(savedInstanceState);
    }

    private void initSettingsMenu(Bundle savedInstanceState) {
        ListView categoryList = findViewById(R.id.settingsCategoryList);
        ListView sectionList = findViewById(R.id.settingsSectionList);
        categoryAdapter = new SettingsMenuAdapter(this);
        sectionAdapter = new SettingsMenuAdapter(this);
        categoryList.setAdapter(categoryAdapter);
        sectionList.setAdapter(sectionAdapter);
        // Rows 0 and 1 must match the category values in SettingPage, because a clicked row
        // position is used directly as a category.
        categoryAdapter.setItems(new int[] {
                R.string.settings_device_category,
                R.string.settings_system_category
        }, 0);

        // A click on the category that already holds the current page is ignored, so the selected
        // section is not reset to the first one.
        categoryList.setOnItemClickListener((parent, view, position, id) -> {
            if (position != selectedPage.category) {
                selectCategory(position, null);
            }
        });
        sectionList.setOnItemClickListener((parent, view, position, id) -> {
            sectionAdapter.setSelectedIndex(position);
            showSettingPage(sectionPages.get(position));
        });

        // Restores the saved ordinal, and an out-of-range value falls back to PRINT. For example,
        // ordinal 4 gives LOGS, which reopens the system category with LOGS highlighted.
        int pageIndex = savedInstanceState == null
                ? 0
                : savedInstanceState.getInt(STATE_SETTINGS_PAGE, 0);
        SettingPage initialPage = SettingPage.values().length > pageIndex
                && pageIndex >= 0
                ? SettingPage.values()[pageIndex]
                : SettingPage.PRINT;
        // The showJhpMode extra applies only on a fresh start, not on recreation. It also applies
        // only when the logged-in user's screen type is "JHP", the same filter selectCategory uses
        // to list JHP_MODE.
        if (savedInstanceState == null
                && getIntent().getBooleanExtra("showJhpMode", false)
                && "JHP".equals(LoginCtrl.getInstance().getUserModel().getScreenType())) {
            initialPage = SettingPage.JHP_MODE;
        }
        selectCategory(initialPage.category, initialPage);
    }

    /**
     * Rebuilds the section list for the category and shows preferredPage if it is listed,
     * otherwise the first page; a null preferredPage also gives index 0. TEST is never listed, and
     * JHP_MODE is listed only for screen type "JHP". For example, category 1 yields ACCOUNT,
     * UPDATE and LOGS, so a restored TEST page falls back to ACCOUNT.
     */
    private void selectCategory(int category, SettingPage preferredPage) {
        categoryAdapter.setSelectedIndex(category);
        sectionPages.clear();

        for (SettingPage page : SettingPage.values()) {
            if (page.category != category || page == SettingPage.TEST) {
                continue;
            }
            if (page == SettingPage.JHP_MODE
                    && !"JHP".equals(LoginCtrl.getInstance().getUserModel().getScreenType())) {
                continue;
            }
            sectionPages.add(page);
        }

        int[] titles = new int[sectionPages.size()];
        for (int index = 0; index < titles.length; index++) {
            titles[index] = sectionPages.get(index).titleId;
        }
        int selectedIndex = sectionPages.indexOf(preferredPage);
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        sectionAdapter.setItems(titles, selectedIndex);
        // The category needs at least one listed page, and both categories always have one (PRINT
        // for 0, ACCOUNT for 1).
        showSettingPage(sectionPages.get(selectedIndex));
    }

    /**
     * The soft keyboard is hidden and focus cleared first, so a field on a panel that is about to
     * be hidden does not keep the keyboard up.
     */
    private void showSettingPage(SettingPage page) {
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        focusedView.getWindowToken(), 0);
            }
            focusedView.clearFocus();
        }

        selectedPage = page;
        findViewById(R.id.jhpModePanel).setVisibility(
                page == SettingPage.JHP_MODE ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.settingsContentTitle)).setText(page.titleId);
        findViewById(R.id.printSettingsPanel).setVisibility(
                page == SettingPage.PRINT ? View.VISIBLE : View.GONE);
        findViewById(R.id.accountSettingsPanel).setVisibility(
                page == SettingPage.ACCOUNT ? View.VISIBLE : View.GONE);
        findViewById(R.id.deviceInfoText).setVisibility(
                page == SettingPage.DEVICE_INFO ? View.VISIBLE : View.GONE);
        // The system tools panel shows only for pages with a description (UPDATE, LOGS and TEST).
        // Inside it, only the matching page's button becomes visible, and the test page button
        // stays hidden for every page.
        findViewById(R.id.systemToolsPanel).setVisibility(
                page.descriptionId == 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.checkUpdateButton).setVisibility(
                page == SettingPage.UPDATE ? View.VISIBLE : View.GONE);
        findViewById(R.id.uploadLogButton).setVisibility(
                page == SettingPage.LOGS ? View.VISIBLE : View.GONE);
        findViewById(R.id.testPageButton).setVisibility(View.GONE);
        if (page.descriptionId != 0) {
            ((TextView) findViewById(R.id.settingsToolDescription))
                    .setText(page.descriptionId);
        }

        // The scroll reset is posted so it runs after the visibility changes above have been laid
        // out.
        ScrollView scrollView = findViewById(R.id.settingsContentScroll);
        scrollView.post(() -> scrollView.scrollTo(0, 0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the ordinal is stored; initSettingsMenu maps it back through SettingPage.values()
        // and rebuilds that page's category from it.
        outState.putInt(STATE_SETTINGS_PAGE, selectedPage.ordinal());
        super.onSaveInstanceState(outState);
    }

    /**
     * Binds the print panel: the printer summary, the queue-ticket bitmap switch and the charset
     * row. Each change goes into SSAppConfig's ticket config and is saved locally at once.
     */
    private void initPrintSettings() {
        updatePrinterSummary();

        SwitchCompat queueTicketBitmapPrint =
                findViewById(R.id.queueTicketBitmapPrint);
        // The switch is set before its listener is attached, so loading the stored value does not
        // save it again.
        queueTicketBitmapPrint.setChecked(
                SSAppConfig.getTicketConfig().isQueueTicketBitmapPrint());
        queueTicketBitmapPrint.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SSAppConfig.getTicketConfig().setQueueTicketBitmapPrint(isChecked);
            SSAppConfig.saveLocal();
        });

        updateCharsetText();
        findViewById(R.id.printerCharsetRow).setOnClickListener(
                v -> showCharsetSelectDialog());
        findViewById(R.id.configurePrinterButton).setOnClickListener(v -> {
            // A tap while the dialog is showing is ignored. Otherwise a new dialog is built each
            // time, with updatePrinterSummary as its callback so the summary refreshes after the
            // printer is changed.
            if (inputDeviceDialog != null && inputDeviceDialog.isShowing()) {
                return;
            }
            inputDeviceDialog = new InputDeviceDialog(this, this::updatePrinterSummary);
            // The owner activity is what the dialog asks the Bluetooth permission of.
            inputDeviceDialog.setOwnerActivity(this);
            inputDeviceDialog.show();
        });
    }

    private void updateCharsetText() {
        ((TextView) findViewById(R.id.printerCharsetValue)).setText(
                SSAppConfig.getTicketConfig().getTicketCharsetName());
    }

    private void showCharsetSelectDialog() {
        if (charsetSelectDialog != null && charsetSelectDialog.isShowing()) {
            return;
        }

        // The choice list is fixed, and the current position passed in is -1 when the stored
        // charset name is none of these four. On confirm the name is stored, saved locally and the
        // row text refreshed.
        List<String> charsets = Arrays.asList("GB2312", "UTF-8", "Shift_JIS", "Big5");
        charsetSelectDialog = new SelectListDialog<>(this, getString(R.string.settings_printer_charset),
                charsets.indexOf(SSAppConfig.getTicketConfig().getTicketCharsetName()),
                charsets, new SelectListDialog.OnSelectListListener<String>() {
                    @Override
                    public void onSelectConfirm(int position, String charset) {
                        SSAppConfig.getTicketConfig().setTicketCharsetName(charset);
                        SSAppConfig.saveLocal();
                        updateCharsetText();
                    }

                    @Override
                    public String getItemText(String charset) {
                        return charset;
                    }
                });
        charsetSelectDialog.show();
    }

    /**
     * Builds the summary from the configured ticket device. printer keeps the not-configured text
     * unless the connect type resolves and its address is non-blank, or the type is IN_DEVICE and
     * SSDeviceManager has an in-ticket action. For example, USB with a blank USB address keeps the
     * not-configured text.
     */
    private void updatePrinterSummary() {
        DeviceConfig deviceConfig = SSAppConfig.getDeviceConfig();
        DeviceConnectType connectType =
                DeviceConnectType.getDeviceConnectType(deviceConfig.getTicketDevice());
        String printer = getString(R.string.settings_printer_not_configured);
        if (connectType != null) {
            switch (connectType) {
                case IN_DEVICE:
                    if (SSDeviceManager.getInstance().getInTicketAction() != null) {
                        printer = connectType.getTitle();
                    }
                    break;
                case USB:
                    printer = printerAddress(deviceConfig.getUsbTicket());
                    break;
                case BLTTOCH:
                    printer = printerAddress(deviceConfig.getBlTicket());
                    break;
                case NETWORK:
                    printer = printerAddress(deviceConfig.getNetTicket());
                    break;
                default:
                    break;
            }
        }

        // The model name is looked up by ticket company; a missing entry shows as not available
        // through display.
        String model = DataConstants.TmModelType.DEVICE_TYPE_MAP
                .get(deviceConfig.getTicketCompany());
        TextView summary = findViewById(R.id.printerSummaryText);
        // The not-configured case is found by comparing against the same localized string, and
        // then only that message is shown, with no type or model.
        if (getString(R.string.settings_printer_not_configured).equals(printer)) {
            summary.setText(R.string.settings_printer_not_configured);
            return;
        }
        summary.setText(getString(R.string.settings_printer_summary,
                connectType == null ? getString(R.string.not_available) : connectType.getTitle(),
                display(model), printer));
    }

    /**
     * A null, empty or whitespace-only address becomes the not-configured text, which
     * updatePrinterSummary then detects.
     */
    private String printerAddress(String value) {
        return value == null || value.trim().isEmpty()
                ? getString(R.string.settings_printer_not_configured)
                : value;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // The Bluetooth permission result is passed to the printer dialog only while that dialog
        // is showing; other request codes get only the base handling.
        if (requestCode == InputDeviceDialog.REQUEST_BLUETOOTH
                && inputDeviceDialog != null && inputDeviceDialog.isShowing()) {
            inputDeviceDialog.onBluetoothPermissionGranted();
        }
    }

    @Override
    protected void onDestroy() {
        // Any dialog still showing is dismissed before the activity is destroyed, so no dialog
        // window stays attached to it.
        if (charsetSelectDialog != null && charsetSelectDialog.isShowing()) {
            charsetSelectDialog.dismiss();
        }
        if (inputDeviceDialog != null && inputDeviceDialog.isShowing()) {
            inputDeviceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Builds three lines (cashier, merchant and shop), each with a name and an id; null or empty
     * values show as not available.
     */
    private String buildUserInfo() {
        UserModel userModel = LoginCtrl.getInstance().getUserModel();
        return getString(R.string.cashier_info,
                display(userModel.getCashierName()), display(userModel.getCashierId()))
                + "\n" + getString(R.string.merchant_info,
                display(userModel.getMchntName()), display(userModel.getMchntCd()))
                + "\n" + getString(R.string.shop_info,
                display(userModel.getShopName()), display(userModel.getShopId()));
    }

    /**
     * Builds four lines; unlike buildUserInfo, these values go into the strings without the
     * display fallback.
     */
    private String buildDeviceInfo() {
        LoginCtrl loginCtrl = LoginCtrl.getInstance();
        return getString(R.string.current_screen_type, loginCtrl.getScreenType())
                + "\n" + getString(R.string.current_template_id, loginCtrl.getTemplateId())
                + "\n" + getString(R.string.device_serial, LMAppConfig.appSn)
                + "\n" + getString(R.string.current_environment, LMAppConfig.getEnvironmentName());
    }

    private String display(String value) {
        return value == null || value.isEmpty() ? getString(R.string.not_available) : value;
    }

    /**
     * Logout runs only after the user confirms; cancel just closes the dialog.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_confirm_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> logout())
                .show();
    }

    private void logout() {
        MainActivityRouter.logoutToQrLogin(this);
    }

}
