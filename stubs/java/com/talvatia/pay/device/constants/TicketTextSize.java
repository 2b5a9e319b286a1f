// Stand-in for the maker's printer and device SDK (com.talvatia.pay.device): text size of a ticket line.
package com.talvatia.pay.device.constants;

/**
 * Text size of a printed line. {@link #HIDE} lines are not printed; the X1 sizes stretch the
 * normal size to double width or double height only.
 */
public enum TicketTextSize {
    HIDE,
    FONT_SIZE_NORMAL,
    FONT_SIZE_BIG,
    FONT_SIZE_MAX_BIG,
    FONT_SIZE_WIDTH_X1,
    FONT_SIZE_HEIGHT_X1
}
