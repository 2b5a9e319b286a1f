/*
 * Captures the strings a view draws by laying it out at a fixed size and drawing it onto a Canvas
 * subclass that records its text calls.
 */
package com.talvatia.pay.saas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what a board view draws, for the boards that paint their texts on a canvas.
 */
public final class BoardTexts {

    private BoardTexts() {
    }

    /** The texts the board draws at 1920 x 1080, in drawing order. */
    public static List<String> drawn(View board) {
        board.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        // Measure and layout must come first, because a view that was never laid out has zero size
        // and draws nothing.
        board.layout(0, 0, 1920, 1080);
        List<String> texts = new ArrayList<>();
        // The bitmap only backs the canvas, and the overridden text calls record into texts
        // instead of painting.
        board.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int contextStart,
                                    int contextEnd, float x, float y, boolean isRtl, Paint paint) {
                // Only the start to end slice of a run is kept, trimmed of spaces.
                texts.add(text.subSequence(start, end).toString().trim());
            }
        });
        return texts;
    }
}
