// Stand-in for the maker's printer and device SDK (com.talvatia.pay.device): a text line of a ticket.
package com.talvatia.pay.device.bean;

import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;

/**
 * A line of text in one size and alignment, optionally bold ({@link #textEmphasized}).
 */
public class SimpleLineBean extends AbstractLineBean {
    public String text;
    public TicketAlign align = TicketAlign.LEFT;
    public boolean textEmphasized;
    /** A separator line, optionally with a title in its middle. */
    public boolean isSeparatorLine;
    public String separatorTitle;
    public String lineTag;

    /** For JSON parsing: a normal, left-aligned line. */
    SimpleLineBean() {
    }

    public SimpleLineBean(TicketTextSize textSize, TicketAlign align, String text) {
        this(textSize, align, text, false);
    }

    public SimpleLineBean(TicketTextSize textSize, TicketAlign align, String text, boolean textEmphasized) {
        this.textSize = textSize;
        this.align = align;
        this.text = text;
        this.textEmphasized = textEmphasized;
    }

    @Override
    public int getType() {
        return 0;
    }
}
