// Stand-in for the maker's printer and device SDK (com.talvatia.pay.device): a QR code line.
package com.talvatia.pay.device.bean;

import com.talvatia.pay.device.constants.TicketAlign;

/**
 * A QR code of {@link #qrData}.
 */
public class QrcodeBean extends AbstractLineBean {
    public String qrData;
    public TicketAlign align = TicketAlign.CENTER;

    public QrcodeBean(TicketAlign align, String qrData) {
        this.align = align;
        this.qrData = qrData;
    }

    @Override
    public int getType() {
        return 2;
    }
}
