// Stand-in for the maker's printer and device SDK (com.talvatia.pay.device): a ticket print job.
package com.talvatia.pay.device.bean;

import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A ticket to print: its lines in order, the number of copies and where it goes. A null
 * {@link #deviceType} sends it to the configured ticket printer. With {@link #needPrintBitmap} the
 * whole ticket is one image line.
 */
public class TicketPrintBean {
    public final String printId;
    public DeviceConnectType deviceType;
    public String printerName;
    /** How the paper is cut after the ticket: 0 full cut. */
    public int cutType;
    public boolean needPrintBitmap;
    private int printCount = 1;
    private String actionId;
    /** Paper width in mm; 0 for the printer's own. */
    private int width;
    private final List<AbstractLineBean> lineList = new ArrayList<>();

    /** A job with a new print id. */
    public TicketPrintBean() {
        this(UUID.randomUUID().toString());
    }

    public TicketPrintBean(String printId) {
        this.printId = printId;
    }

    public void addLineBean(AbstractLineBean lineBean) {
        lineList.add(lineBean);
    }

    /** Adds a blank normal-size line. */
    public void addEmptyLine() {
        lineList.add(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.LEFT, " "));
    }

    public List<AbstractLineBean> getLineList() {
        return lineList;
    }

    public int getPrintCount() {
        return printCount;
    }

    public void setPrintCount(int printCount) {
        this.printCount = printCount;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
