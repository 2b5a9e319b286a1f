/*
 * Checks PrintReviewView's layout through the Size that handleHeight returns and, for separators,
 * through the pixels it draws into a bitmap. Each view is built by view() from line beans, a paper
 * width in millimetres and a print or preview flag. A row's own height is found by difference:
 * rowHeight measures the rows above a closing barcode and subtracts a lone barcode on 58 mm print.
 * getSingleLinePrintData is checked for how rows are split into the columns of a character
 * printer.
 */
package com.talvatia.pay.saas.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Size;

import com.talvatia.pay.device.bean.AbstractLineBean;
import com.talvatia.pay.device.bean.BarCodeBean;
import com.talvatia.pay.device.bean.ColumnLineBean;
import com.talvatia.pay.device.bean.SimpleLineBean;
import com.talvatia.pay.device.bean.TicketImageBean;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/**
 * Native graphics mode makes drawing fill real pixels and measure real text widths, which
 * darkestRowShare and the wrap checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintReviewViewTest {

    @Test
    public void widthsAndRowHeights() {
        BarCodeBean bar = new BarCodeBean("123456");
        // Print widths by paper; 72 and 76 mm always draw on 384 px. Preview uses the display dpi.
        assertEquals(360, size(58, true, bar).getWidth());
        assertEquals(552, size(80, true, bar).getWidth());
        assertEquals(384, size(76, true, bar).getWidth());
        assertEquals(365, size(58, false, bar).getWidth());
        // A barcode row is 10 mm (62 px at 160 dpi) plus the line margin; preview adds 20 px below.
        assertEquals(65, size(58, true, bar).getHeight());
        assertEquals(88, size(58, false, bar).getHeight());
        // An image keeps its aspect ratio at no more than the page width.
        Bitmap wide = Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888);
        // The 720 by 400 image is scaled to the 360 px page, giving 360 * 400 / 720 = 200 px, plus
        // the 3 px line margin, which is 65 - 62 for the barcode row.
        assertEquals(203, size(58, true, new TicketImageBean(TicketAlign.CENTER, wide)).getHeight());

        // Text rows: size plus margin; BIG is twice the size; a wrapped row takes that per line.
        float normal = rowHeight(text("Total 12.00", TicketTextSize.FONT_SIZE_NORMAL));
        float big = rowHeight(text("Total 12.00", TicketTextSize.FONT_SIZE_BIG));
        // The 3 px margin is taken off both rows, so only the text heights are compared, within
        // 1.5 px.
        assertEquals(2 * (normal - 3), big - 3, 1.5f);
        float wrapped = rowHeight(text(repeat("Noodles ", 12), TicketTextSize.FONT_SIZE_NORMAL));
        // The number of wrapped lines is estimated by dividing by one normal row; the check that
        // follows allows one pixel of error per line.
        int lines = Math.round(wrapped / normal);
        assertTrue(lines >= 2);
        assertEquals(lines * normal, wrapped, lines);

        // Hidden rows and a repeated infoId take no room; an empty infoId is never merged.
        SimpleLineBean hidden = text("hidden", TicketTextSize.HIDE);
        assertEquals(normal, rowHeight(text("a", TicketTextSize.FONT_SIZE_NORMAL), hidden), 1f);
        assertEquals(normal, rowHeight(info("a", "id1"), info("b", "id1")), 1f);
        assertEquals(2 * normal, rowHeight(info("a", ""), info("b", "")), 1f);
    }

    @Test
    public void separatorLines() {
        float normal = rowHeight(text("abc", TicketTextSize.FONT_SIZE_NORMAL));
        // Four or more line characters make a one-line separator, however long.
        assertEquals(normal, rowHeight(text(repeat("-", 120), TicketTextSize.FONT_SIZE_NORMAL)), 1f);
        // The same 120 characters as ordinary text wrap onto more than two lines, in contrast to
        // the separator above.
        assertTrue(rowHeight(text(repeat("x", 120), TicketTextSize.FONT_SIZE_NORMAL)) > 2 * normal);

        // Splitting for a 58 mm character printer (30 columns) leaves separators whole, titled ones
        // too; with fewer than four line characters each side it is ordinary text.
        PrintReviewView view = view(58, true, text(repeat("-", 40), TicketTextSize.FONT_SIZE_NORMAL),
                text("----" + repeat("T", 30) + "----", TicketTextSize.FONT_SIZE_NORMAL),
                text("---" + repeat("T", 30) + "---", TicketTextSize.FONT_SIZE_NORMAL),
                text(repeat("中", 20), TicketTextSize.FONT_SIZE_NORMAL));
        // Forty dashes and the title with four dashes on each side each stay as one line; the
        // 36-character title with three dashes wraps into 30 and 6 characters, and twenty wide
        // characters (40 columns) into 15 and 5, giving 1 + 1 + 2 + 2 = 6 lines.
        List<AbstractLineBean> split = view.getSingleLinePrintData();
        assertEquals(6, split.size());
        // Index 2 is the first part of the three-dash title: 3 dashes and 27 T make 30 columns.
        assertEquals("---" + repeat("T", 27), ((SimpleLineBean) split.get(2)).text);
        // Wide characters take two columns.
        assertEquals(repeat("中", 15), ((SimpleLineBean) split.get(4)).text);

        // "_" draws a solid stroke across the page, "-" a dashed one.
        assertTrue(darkestRowShare(text(repeat("_", 8), TicketTextSize.FONT_SIZE_NORMAL)) > 0.95f);
        float dashed = darkestRowShare(text(repeat("-", 8), TicketTextSize.FONT_SIZE_NORMAL));
        // A dashed stroke darkens between half and 80% of the darkest pixel row.
        assertTrue(dashed > 0.5f && dashed < 0.8f);
    }

    @Test
    public void columns() {
        TicketAlign[] aligns = {TicketAlign.LEFT, TicketAlign.RIGHT};
        int[] widths = {50, 50};
        float one = rowHeight(new ColumnLineBean(TicketTextSize.FONT_SIZE_NORMAL,
                new String[]{"Tea", "2"}, aligns, widths, false));
        // The row is as tall as its tallest column.
        float tall = rowHeight(new ColumnLineBean(TicketTextSize.FONT_SIZE_NORMAL,
                new String[]{"Tea", repeat("Noodles ", 6)}, aligns, widths, false));
        assertTrue(tall > 2 * one - 2);
        // Double height doubles it; arrays of different lengths take no room.
        float high = rowHeight(new ColumnLineBean(TicketTextSize.FONT_SIZE_HEIGHT_X1,
                new String[]{"Tea", "2"}, aligns, widths, false));
        assertEquals(2 * one, high, 1f);
        // One text with two aligns and two widths is a mismatch, so the row measures 0.
        assertEquals(0f, rowHeight(new ColumnLineBean(TicketTextSize.FONT_SIZE_NORMAL,
                new String[]{"Tea"}, aligns, widths, false)), 0f);

        // Split by column widths on 80 mm (46 columns, 2 separators): 22, 11 and 11 characters;
        // shorter columns are padded with empty text.
        ColumnLineBean byWidths = new ColumnLineBean(TicketTextSize.FONT_SIZE_NORMAL,
                new String[]{repeat("x", 30), "y", repeat("z", 12)},
                new TicketAlign[]{TicketAlign.LEFT, TicketAlign.CENTER, TicketAlign.RIGHT},
                new int[]{50, 25, 25}, false);
        // Makes the print data split this row by its column widths.
        byWidths.isByWidthsPrintLine = true;
        List<AbstractLineBean> split = view(80, true, byWidths).getSingleLinePrintData();
        // Of the 44 usable columns, 50, 25 and 25 percent give 22, 11 and 11. Thirty x become 22
        // and 8, y fits in the first row, and twelve z become 11 and 1, so there are two rows, and
        // the second gets empty text in the middle column.
        assertEquals(2, split.size());
        assertEquals(Arrays.asList(repeat("x", 22), "y", repeat("z", 11)),
                Arrays.asList(((ColumnLineBean) split.get(0)).texts));
        assertEquals(Arrays.asList(repeat("x", 8), "", "z"),
                Arrays.asList(((ColumnLineBean) split.get(1)).texts));
    }

    /**
     * With print false the view lays out a preview, which is wider on 58 mm paper (365 px against
     * 360 px).
     */
    private static PrintReviewView view(int mm, boolean print, AbstractLineBean... lines) {
        PrintReviewView view = new PrintReviewView(RuntimeEnvironment.getApplication());
        view.setLineBeanList(Arrays.asList(lines));
        view.setTicketWidth(mm);
        view.setPrint(print);
        return view;
    }

    /**
     * Only measures the page; nothing is drawn.
     */
    private static Size size(int mm, boolean print, AbstractLineBean... lines) {
        return view(mm, print, lines).handleHeight();
    }

    /**
     * The height the given rows take on a 58 mm print, measured above a closing barcode so that
     * the bottom padding stays the same.
     */
    private static float rowHeight(AbstractLineBean... lines) {
        // copyOf pads the array with a null slot at the end, which then takes the closing barcode.
        AbstractLineBean[] withBar = Arrays.copyOf(lines, lines.length + 1);
        withBar[lines.length] = new BarCodeBean("1");
        // Subtracting the lone barcode cancels the barcode row and the page padding. A lone
        // barcode measures 65, so rows that bring the total to 65 + r give r.
        return size(58, true, withBar).getHeight() - size(58, true, new BarCodeBean("1")).getHeight();
    }

    /**
     * The share of dark pixels in the darkest pixel row of the drawn 58 mm ticket.
     */
    private static float darkestRowShare(AbstractLineBean line) {
        PrintReviewView view = view(58, true, line);
        Size size = view.handleHeight();
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int best = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int dark = 0;
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // A pixel counts as dark when its red channel is below 128.
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    dark++;
                }
            }
            best = Math.max(best, dark);
        }
        // Dividing by the bitmap width gives a share from 0 to 1, so a stroke across the whole
        // page is close to 1.
        return best / (float) bitmap.getWidth();
    }

    private static SimpleLineBean text(String text, TicketTextSize size) {
        return new SimpleLineBean(size, TicketAlign.LEFT, text);
    }

    private static SimpleLineBean info(String text, String infoId) {
        SimpleLineBean bean = text(text, TicketTextSize.FONT_SIZE_NORMAL);
        bean.infoId = infoId;
        return bean;
    }

    private static String repeat(String s, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(s);
        }
        return builder.toString();
    }
}
