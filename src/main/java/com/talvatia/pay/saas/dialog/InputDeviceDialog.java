/*
 * Builds the printer form from the stored DeviceConfig, lets the user change the connect type,
 * model and address, and writes the choice back. Two parallel arrays tie each radio button id to
 * its DeviceConnectType by index. The model spinner lists names in the same order as modelCodes,
 * so a spinner position is also an index into the codes. Changing the connect type refills the
 * address field from that type's stored address. Saving goes through onSave, which validates the
 * input and, for Bluetooth, goes through the permission request before save runs.
 */
package com.talvatia.pay.saas.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.constants.DataConstants;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.setting.model.DeviceConfig;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Sets up the ticket printer: the connect type, the printer model and, except for the built-in
 * printer, the address (USB device name, Bluetooth address or network IP). Saving stores them in
 * {@link DeviceConfig} through {@link SSAppConfig}, closes the dialog and calls back.
 * <p>
 * A Bluetooth printer needs the Bluetooth permission first: the dialog asks the activity for it
 * with request code {@link #REQUEST_BLUETOOTH}, and the activity hands the grant back through
 * {@link #onBluetoothPermissionGranted()}, which finishes the save.
 */
public class InputDeviceDialog extends Dialog {
    private static final String TAG = "InputDeviceDialog";
    public static final int REQUEST_BLUETOOTH = 2001;

    /**
     * Called after a new printer setting has been saved.
     */
    public interface OnDeviceChangeListener {
        void onDeviceChange();
    }

    /**
     * Parallel to TYPES: the button at index i stands for TYPES[i], so both arrays must keep the
     * same length and order.
     */
    private static final int[] TYPE_BUTTON_IDS = {R.id.printerTypeInDevice, R.id.printerTypeUsb,
            R.id.printerTypeBluetooth, R.id.printerTypeNetwork};
    private static final DeviceConnectType[] TYPES = {DeviceConnectType.IN_DEVICE,
            DeviceConnectType.USB, DeviceConnectType.BLTTOCH, DeviceConnectType.NETWORK};

    private final OnDeviceChangeListener listener;
    /**
     * Codes in the map's order, matching the names handed to the spinner adapter in onCreate.
     */
    private final List<String> modelCodes = new ArrayList<>(
            DataConstants.TmModelType.DEVICE_TYPE_MAP.keySet());
    private RadioGroup typeGroup;
    private Spinner modelSpinner;
    private EditText addressEdit;
    private TextView messageText;

    public InputDeviceDialog(Context context, OnDeviceChangeListener listener) {
        super(context);
        this.listener = listener;
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_device);
        typeGroup = findViewById(R.id.printerConnectTypeGroup);
        modelSpinner = findViewById(R.id.printerModelSpinner);
        addressEdit = findViewById(R.id.printerAddressEdit);
        messageText = findViewById(R.id.printerDialogMessage);
        for (int i = 0; i < TYPES.length; i++) {
            ((RadioButton) findViewById(TYPE_BUTTON_IDS[i])).setText(TYPES[i].getTitle());
        }
        ArrayAdapter<String> modelAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                new ArrayList<>(DataConstants.TmModelType.DEVICE_TYPE_MAP.values()));
        modelSpinner.setAdapter(modelAdapter);

        // The stored setting is shown first; with none, a network printer is proposed.
        DeviceConfig config = SSAppConfig.getDeviceConfig();
        DeviceConnectType stored = DeviceConnectType.getDeviceConnectType(config.getTicketDevice());
        int modelIndex = modelCodes.indexOf(config.getTicketCompany());
        // An unknown or empty stored model code gives -1, which falls back to the first model.
        modelSpinner.setSelection(Math.max(0, modelIndex));
        // The listener is set before check, so the first check already fills the address field for
        // the shown type.
        typeGroup.setOnCheckedChangeListener((group, checkedId) -> showAddressOf(selectedType()));
        // A stored connect type that isn't recognised is shown as a network printer.
        typeGroup.check(TYPE_BUTTON_IDS[indexOf(stored == null ? DeviceConnectType.NETWORK : stored)]);

        findViewById(R.id.printerCancelButton).setOnClickListener(v -> dismiss());
        findViewById(R.id.printerSaveButton).setOnClickListener(v -> onSave());
    }

    /**
     * Called by the activity once the Bluetooth permission asked for with
     * {@link #REQUEST_BLUETOOTH} is granted; saves the Bluetooth printer.
     */
    public void onBluetoothPermissionGranted() {
        // A grant that arrives after the user has switched away from Bluetooth saves nothing.
        if (selectedType() == DeviceConnectType.BLTTOCH) {
            save();
        }
    }

    private void onSave() {
        DeviceConnectType type = selectedType();
        // The address is trimmed, so an entry of only spaces counts as empty; the built-in printer
        // needs no address.
        if (type != DeviceConnectType.IN_DEVICE && address().isEmpty()) {
            messageText.setText(R.string.settings_printer_address_required);
            return;
        }
        // With no owner activity there is no permission request, and the Bluetooth setting is
        // saved directly.
        if (type == DeviceConnectType.BLTTOCH && getOwnerActivity() != null) {
            // Already granted: EasyPermissions reports the grant at once, which comes back here
            // through onBluetoothPermissionGranted.
            EasyPermissions.requestPermissions(getOwnerActivity(),
                    getContext().getString(R.string.settings_bluetooth_rationale),
                    REQUEST_BLUETOOTH, bluetoothPermissions());
            return;
        }
        save();
    }

    private void save() {
        DeviceConnectType type = selectedType();
        DeviceConfig config = SSAppConfig.getDeviceConfig();
        config.setTicketDevice(type.name());
        int model = modelSpinner.getSelectedItemPosition();
        // A position outside the codes, such as -1 when nothing is selected, stores an empty model
        // code.
        config.setTicketCompany(model >= 0 && model < modelCodes.size() ? modelCodes.get(model) : "");
        // Only the address slot of the chosen type is overwritten; the addresses stored for the
        // other types stay, so switching back shows them again.
        switch (type) {
            case USB:
                config.setUsbTicket(address());
                break;
            case BLTTOCH:
                config.setBlTicket(address());
                break;
            case NETWORK:
                config.setNetTicket(address());
                break;
            default:
                break;
        }
        SSAppConfig.saveLocal();
        XLog.tag(TAG).i("保存打印机设置：connectType=" + type + ", model=" + config.getTicketCompany()
                + ", address=" + address());
        // Dismissed before the listener runs, so the listener sees the dialog closed and the new
        // setting already stored.
        dismiss();
        if (listener != null) {
            listener.onDeviceChange();
        }
    }

    private void showAddressOf(DeviceConnectType type) {
        DeviceConfig config = SSAppConfig.getDeviceConfig();
        // Stays empty for the built-in printer, which has no address slot.
        String address = "";
        if (type == DeviceConnectType.USB) {
            address = config.getUsbTicket();
        } else if (type == DeviceConnectType.BLTTOCH) {
            address = config.getBlTicket();
        } else if (type == DeviceConnectType.NETWORK) {
            address = config.getNetTicket();
        }
        addressEdit.setText(address);
        // The built-in printer has no address.
        addressEdit.setVisibility(type == DeviceConnectType.IN_DEVICE ? View.GONE : View.VISIBLE);
        // Clears any earlier "address required" message whenever the type changes.
        messageText.setText("");
    }

    private DeviceConnectType selectedType() {
        int checked = typeGroup.getCheckedRadioButtonId();
        for (int i = 0; i < TYPE_BUTTON_IDS.length; i++) {
            if (TYPE_BUTTON_IDS[i] == checked) {
                return TYPES[i];
            }
        }
        // With no button checked, the form treats the printer as a network printer.
        return DeviceConnectType.NETWORK;
    }

    private static int indexOf(DeviceConnectType type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                return i;
            }
        }
        // The four listed types never reach this; any other value maps to the last button, the
        // network one.
        return TYPES.length - 1;
    }

    private String address() {
        return addressEdit.getText().toString().trim();
    }

    private static String[] bluetoothPermissions() {
        // From VERSION_CODES.S on, BLUETOOTH_CONNECT is the runtime permission for talking to
        // paired devices; earlier releases use BLUETOOTH.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.BLUETOOTH};
    }
}
