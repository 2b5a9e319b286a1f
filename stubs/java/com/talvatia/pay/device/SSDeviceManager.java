// Stand-in for the maker's printer and device SDK (com.talvatia.pay.device): the device manager.
// A plain stand-in with no driver: the printer, cash box and customer display only log and keep
// what they were asked to do.
package com.talvatia.pay.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.constants.DeviceConnectType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The device's peripherals: the ticket printer, the cash box behind it and the customer display
 * (LCD). The app tells it the printer set up in its settings through
 * {@link #setTicketPrinter(DeviceConnectType, String, String, String)}; this device has no
 * built-in printer.
 */
public class SSDeviceManager {
    private static final String TAG = "SSDeviceManager";
    private static final SSDeviceManager instance = new SSDeviceManager();
    private final TicketTask ticketTask = new TicketTask(this);
    private final Map<DeviceConnectType, String> printerAddresses = new EnumMap<>(DeviceConnectType.class);
    private volatile DeviceConnectType ticketPrinter;
    private volatile String lcdText;

    public static SSDeviceManager getInstance() {
        return instance;
    }

    /**
     * Returns the task that prints tickets on the configured printer.
     */
    public TicketTask getTicketTask() {
        return ticketTask;
    }

    /**
     * Returns the print task of the device's built-in printer; null, as this device has none.
     */
    public TicketTask getInTicketAction() {
        return null;
    }

    /**
     * Tells the device the ticket printer set up in the app's settings: the connection the ticket
     * task prints on ({@code type}, null for none) and the printer address kept for each
     * connection (the USB device name, the Bluetooth MAC, the network IP; blank for none). The app
     * calls it at start and whenever the printer settings change.
     */
    public synchronized void setTicketPrinter(DeviceConnectType type, String usbAddress,
                                              String bluetoothAddress, String networkAddress) {
        ticketPrinter = type;
        printerAddresses.clear();
        putAddress(DeviceConnectType.USB, usbAddress);
        putAddress(DeviceConnectType.BLTTOCH, bluetoothAddress);
        putAddress(DeviceConnectType.NETWORK, networkAddress);
        XLog.tag(TAG).i("小票打印机 connectType=" + type + ", 地址=" + printerAddresses);
    }

    private void putAddress(DeviceConnectType type, String address) {
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(address.trim())) {
            printerAddresses.put(type, address.trim());
        }
    }

    /**
     * Returns the connection the ticket task prints on, or null.
     */
    DeviceConnectType getTicketPrinter() {
        return ticketPrinter;
    }

    /**
     * Returns the address kept for a connection, or null.
     */
    synchronized String getPrinterAddress(DeviceConnectType type) {
        return type == null ? null : printerAddresses.get(type);
    }

    /**
     * A printer can be used on a connection when that connection has an address; the built-in
     * printer only when there is one.
     */
    synchronized boolean hasPrinter(DeviceConnectType type) {
        if (type == null) {
            return false;
        }
        if (type == DeviceConnectType.IN_DEVICE) {
            return getInTicketAction() != null;
        }
        return !TextUtils.isEmpty(printerAddresses.get(type));
    }

    /**
     * Shows text on the customer display.
     */
    public void showLCDText(String text) {
        lcdText = text;
        XLog.tag(TAG).i("客显显示：" + text);
    }

    /**
     * Returns the text the customer display shows, or null.
     */
    public String getLCDText() {
        return lcdText;
    }

    /**
     * Opens the cash box, which hangs on the ticket printer. Returns false when no ticket printer
     * is set up.
     */
    public synchronized boolean openCashBox() {
        if (!ticketTask.isCanTask()) {
            XLog.tag(TAG).w("打开钱箱失败：打印机未配置");
            return false;
        }
        XLog.tag(TAG).i("钱箱已打开 connectType=" + ticketPrinter);
        return true;
    }

    /**
     * Returns the USB devices attached to this device.
     */
    public List<UsbDevice> getUsbDeviceList(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> devices = new ArrayList<>();
        if (usbManager != null && usbManager.getDeviceList() != null) {
            devices.addAll(usbManager.getDeviceList().values());
        }
        XLog.tag(TAG).i("USB设备数量=" + devices.size());
        return devices;
    }
}
