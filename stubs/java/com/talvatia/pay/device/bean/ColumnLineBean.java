// Stand-in for the maker's printer and device SDK (com.talvatia.pay.device): a line of columns.
package com.talvatia.pay.device.bean;

import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;

/**
 * A line split into columns: column i shows {@code texts[i]} with {@code aligns[i]}, and takes
 * {@code widths[i]} percent of the line.
 */
public class ColumnLineBean extends AbstractLineBean {
    public String[] texts;
    public TicketAlign[] aligns;
    public int[] widths;
    public boolean textEmphasized;
    /** Each column wraps within its own width instead of the whole line's. */
    public boolean isByWidthsPrintLine;

    /** For JSON parsing. */
    ColumnLineBean() {
    }

    public ColumnLineBean(TicketTextSize textSize, String[] texts, TicketAlign[] aligns, int[] widths,
                          boolean textEmphasized) {
        this.textSize = textSize;
        this.texts = texts;
        this.aligns = aligns;
        this.widths = widths;
        this.textEmphasized = textEmphasized;
    }

    /**
     * Gives every column an alignment when {@link #aligns} does not match {@link #texts}: the
     * given ones are kept in order, a missing first column is left-aligned, a missing last column
     * right-aligned and the others centred.
     */
    public void updateAlign() {
        if (texts == null || (aligns != null && aligns.length == texts.length)) {
            return;
        }
        TicketAlign[] updated = new TicketAlign[texts.length];
        for (int i = 0; i < updated.length; i++) {
            if (aligns != null && i < aligns.length && aligns[i] != null) {
                updated[i] = aligns[i];
            } else if (i == 0) {
                updated[i] = TicketAlign.LEFT;
            } else if (i == updated.length - 1) {
                updated[i] = TicketAlign.RIGHT;
            } else {
                updated[i] = TicketAlign.CENTER;
            }
        }
        aligns = updated;
    }

    @Override
    public int getType() {
        return 1;
    }
}
