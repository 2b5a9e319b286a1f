// Stand-in for the maker's printer and device SDK (com.talvatia.pay.device): one line of a ticket.
package com.talvatia.pay.device.bean;

import com.talvatia.pay.device.constants.TicketTextSize;

/**
 * One line of a ticket. {@link #getType()} tells the kind: 0 text, 1 columns, 2 QR code, 3 image,
 * 4 barcode. Lines with the same non-empty {@link #infoId} carry the same information, so a
 * preview shows only the first of them.
 */
public abstract class AbstractLineBean {
    public TicketTextSize textSize = TicketTextSize.FONT_SIZE_NORMAL;
    /** Id of the line within its ticket. */
    public String lineId;
    /** Id of the information the line shows. */
    public String infoId;
    /** The caller's tag for the line, and its value. */
    public String tag;
    public String tagValue;
    /** Printed highlighted. */
    public boolean isHignColor;
    /** Printed in red on two-colour printers. */
    public boolean isRedPrint;

    /**
     * Returns the kind of line: 0 text, 1 columns, 2 QR code, 3 image, 4 barcode.
     */
    public abstract int getType();
}
