// Stand-in for the maker's printer and device SDK (com.talvatia.pay.device): a barcode line.
package com.talvatia.pay.device.bean;

import com.talvatia.pay.device.constants.TicketAlign;

/**
 * A one-dimensional barcode of its content, centred unless told otherwise.
 */
public class BarCodeBean extends AbstractLineBean {
    private final String content;
    public TicketAlign align = TicketAlign.CENTER;

    public BarCodeBean(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int getType() {
        return 4;
    }
}
