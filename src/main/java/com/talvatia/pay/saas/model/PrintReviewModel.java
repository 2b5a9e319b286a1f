/*
 * Holds everything needed to draw one ticket row, as a plain mutable bean with no logic. A
 * measuring pass fills it through the setters, and a drawing pass reads the same values back
 * through the getters. Which fields matter depends on type. A field that a row kind does not use
 * keeps its default: LEFT alignment, normal font size, zero sizes and positions, and null bitmap,
 * layouts and weights.
 */
package com.talvatia.pay.saas.model;

import android.graphics.Bitmap;
import android.text.StaticLayout;

import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;

import java.util.List;

/**
 * One row of a ticket as PrintReviewView measured it: what to draw (text, codes, image or
 * columns) and where. printY is the row's bottom edge and height the row's height, both in
 * canvas pixels.
 */
public class PrintReviewModel {
    /**
     * PrintReviewView's own row kind (text, QR, barcode, image or columns).
     */
    private int type;
    /**
     * The text, or the content of a QR or barcode row.
     */
    private String text;
    /**
     * Where the row sits across the page width; LEFT unless a setter changes it.
     */
    private TicketAlign align = TicketAlign.LEFT;
    private boolean bold;
    /**
     * A flag carried with the row for the drawing side; nothing here acts on it.
     */
    private boolean redPrint;
    /**
     * True when the text is wider than the page and is drawn through a wrapping layout.
     */
    private boolean multiLine;
    /**
     * The ticket's named size. printTextSize holds the pixel value measured for it.
     */
    private TicketTextSize ticketTextSize = TicketTextSize.FONT_SIZE_NORMAL;
    /**
     * The text size in pixels before any 2x stretch.
     */
    private float printTextSize;
    /**
     * Measured width of the row's content in canvas pixels, used together with printX to place it.
     */
    private float width;
    /**
     * Left edge of the row's content in canvas pixels.
     */
    private float printX;
    private float printY;
    /**
     * Together with printY, the row's top edge is printY minus height.
     */
    private float height;
    /**
     * Only meaningful for image rows; null for the other kinds.
     */
    private Bitmap bitmap;
    /**
     * An int code kept with an image row; this class gives it no meaning.
     */
    private int logoType;
    /**
     * One layout per column of a column row, with the columns' percentage widths.
     */
    private List<StaticLayout> layouts;
    /**
     * Read alongside layouts: entry i is the width share of the column drawn by layouts.get(i).
     */
    private int[] weights;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public TicketAlign getAlign() {
        return align;
    }

    public void setAlign(TicketAlign align) {
        this.align = align;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isRedPrint() {
        return redPrint;
    }

    public void setRedPrint(boolean redPrint) {
        this.redPrint = redPrint;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    public TicketTextSize getTicketTextSize() {
        return ticketTextSize;
    }

    public void setTicketTextSize(TicketTextSize ticketTextSize) {
        this.ticketTextSize = ticketTextSize;
    }

    public float getPrintTextSize() {
        return printTextSize;
    }

    public void setPrintTextSize(float printTextSize) {
        this.printTextSize = printTextSize;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getPrintX() {
        return printX;
    }

    public void setPrintX(float printX) {
        this.printX = printX;
    }

    public float getPrintY() {
        return printY;
    }

    public void setPrintY(float printY) {
        this.printY = printY;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getLogoType() {
        return logoType;
    }

    public void setLogoType(int logoType) {
        this.logoType = logoType;
    }

    public List<StaticLayout> getLayouts() {
        return layouts;
    }

    public void setLayouts(List<StaticLayout> layouts) {
        this.layouts = layouts;
    }

    public int[] getWeights() {
        return weights;
    }

    public void setWeights(int[] weights) {
        this.weights = weights;
    }
}
