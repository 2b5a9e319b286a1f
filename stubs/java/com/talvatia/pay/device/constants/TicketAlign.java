// Stand-in for the maker's printer and device SDK (com.talvatia.pay.device): alignment of a ticket line.
package com.talvatia.pay.device.constants;

/**
 * Horizontal alignment of a printed line, barcode, QR code or image.
 */
public enum TicketAlign {
    LEFT,
    CENTER,
    RIGHT
}
