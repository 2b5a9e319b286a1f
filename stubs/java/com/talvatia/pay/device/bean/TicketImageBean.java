// Stand-in for the maker's printer and device SDK (com.talvatia.pay.device): an image line.
package com.talvatia.pay.device.bean;

import android.graphics.Bitmap;

import com.talvatia.pay.device.constants.TicketAlign;

/**
 * An image line: a bitmap, or a logo given another way. Without a bitmap the line may carry the
 * JSON of a column line ({@link #logoType} 3) or a text line ({@link #logoType} 4) in
 * {@link #originJson}, a QR code ({@link #qrData}, side {@link #qrSize} in printer pixels) or the
 * {@link #url} of the image.
 */
public class TicketImageBean extends AbstractLineBean {
    public TicketAlign align = TicketAlign.CENTER;
    public Bitmap image;
    public int logoType;
    public String originJson;
    public String qrData;
    public int qrSize;
    public String url;

    public TicketImageBean(TicketAlign align, Bitmap image) {
        this.align = align;
        this.image = image;
    }

    @Override
    public int getType() {
        return 3;
    }
}
