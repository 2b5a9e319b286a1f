// Stand-in for the maker's printer and device SDK (com.talvatia.pay.device): the ticket print
// task. It is a device stand-in with no driver: it takes each job, logs it and keeps what it
// printed so that a caller can read it back.
package com.talvatia.pay.device;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.bean.AbstractLineBean;
import com.talvatia.pay.device.bean.BarCodeBean;
import com.talvatia.pay.device.bean.ColumnLineBean;
import com.talvatia.pay.device.bean.QrcodeBean;
import com.talvatia.pay.device.bean.SimpleLineBean;
import com.talvatia.pay.device.bean.TicketImageBean;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.constants.TicketTextSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints tickets on the printer that {@link SSDeviceManager} was told about. Jobs run at once on
 * the caller's thread.
 */
public class TicketTask {
    private static final String TAG = "TicketTask";
    private final SSDeviceManager deviceManager;
    private final List<TicketPrintBean> printedTickets = new ArrayList<>();

    TicketTask(SSDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    /**
     * Answers whether a ticket printer is set up: a connect type is chosen and has an address.
     */
    public boolean isCanTask() {
        return deviceManager.hasPrinter(deviceManager.getTicketPrinter());
    }

    /**
     * Prints the job on its {@link TicketPrintBean#deviceType} printer, or on the configured one
     * when it names none. Returns false, printing nothing, when that printer is not set up.
     * A printed job is logged line by line and kept (see {@link #getPrintedTickets()}).
     */
    public boolean execute(TicketPrintBean bean) {
        DeviceConnectType type = bean.deviceType != null ? bean.deviceType : deviceManager.getTicketPrinter();
        if (!deviceManager.hasPrinter(type)) {
            XLog.tag(TAG).w("打印失败：打印机未配置 connectType=" + type + ", actionId=" + bean.getActionId());
            return false;
        }
        String text = toText(bean);
        synchronized (printedTickets) {
            printedTickets.add(bean);
        }
        XLog.tag(TAG).i("打印小票 connectType=" + type + ", address=" + deviceManager.getPrinterAddress(type)
                + ", actionId=" + bean.getActionId() + ", 份数=" + bean.getPrintCount() + "\n" + text);
        return true;
    }

    /**
     * Returns the jobs printed so far, oldest first.
     */
    public List<TicketPrintBean> getPrintedTickets() {
        synchronized (printedTickets) {
            return new ArrayList<>(printedTickets);
        }
    }

    /**
     * Forgets the jobs printed so far.
     */
    public void clearPrintedTickets() {
        synchronized (printedTickets) {
            printedTickets.clear();
        }
    }

    /**
     * Returns the ticket as the printer would show it in text: one line per line bean (hidden
     * lines left out), columns joined by two spaces, and a bracketed note for codes and images.
     */
    public static String toText(TicketPrintBean bean) {
        StringBuilder text = new StringBuilder();
        for (AbstractLineBean line : bean.getLineList()) {
            if (line == null || line.textSize == TicketTextSize.HIDE) {
                continue;
            }
            if (line instanceof SimpleLineBean) {
                text.append(((SimpleLineBean) line).text);
            } else if (line instanceof ColumnLineBean) {
                String[] texts = ((ColumnLineBean) line).texts;
                text.append(texts == null ? "" : String.join("  ", texts));
            } else if (line instanceof BarCodeBean) {
                text.append("[BARCODE ").append(((BarCodeBean) line).getContent()).append(']');
            } else if (line instanceof QrcodeBean) {
                text.append("[QRCODE ").append(((QrcodeBean) line).qrData).append(']');
            } else if (line instanceof TicketImageBean) {
                TicketImageBean image = (TicketImageBean) line;
                text.append(image.image != null
                        ? "[IMAGE " + image.image.getWidth() + "x" + image.image.getHeight() + "]"
                        : "[IMAGE]");
            }
            text.append('\n');
        }
        return text.toString();
    }
}
