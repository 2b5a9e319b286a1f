/*
 * Renders a ticket's line list into an ARGB_8888 bitmap. It lays the lines out in an off-screen
 * PrintReviewView set to print mode, then draws that view onto a canvas backed by the bitmap.
 */
package com.talvatia.pay.saas.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Size;

import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.saas.views.PrintReviewView;

final class TicketBitmapCreator {
    private TicketBitmapCreator() {
    }

    static Bitmap createTicketBitmap(Context context, TicketPrintBean printBean, int ticketWidth) {
        PrintReviewView reviewView = new PrintReviewView(context);
        reviewView.setLineBeanList(printBean.getLineList());
        reviewView.setTicketWidth(ticketWidth);
        reviewView.setPrint(true);
        Size measuredSize = reviewView.handleHeight();
        // Height is clamped to at least 1 because Bitmap.createBitmap rejects a zero height, which
        // can happen when the measured height is 0. Width is used as measured.
        Bitmap bitmap = Bitmap.createBitmap(measuredSize.getWidth(),
                Math.max(1, measuredSize.getHeight()),
                Bitmap.Config.ARGB_8888);
        reviewView.draw(new Canvas(bitmap));
        return bitmap;
    }
}
