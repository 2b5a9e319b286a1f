/*
 * Turns a list of ticket line beans (plain text, separator lines, multi-column rows, QR codes,
 * barcodes, images and logo entries) into a receipt picture. With isPrint off it is an on-screen
 * preview; with it on, the render is white-backed and sized to printer pixel widths. Callers hand
 * over the beans and the ticket width in millimetres through the setters, and onMeasure then runs
 * handleHeight. handleHeight derives width, pageWidth, scale, lineMargin and text size, and turns
 * each visible bean into a PrintReviewModel row whose printY is the running bottom edge. onDraw
 * walks those rows and dispatches on the row type to draw helpers that read the same shared
 * fields, so layout must run before drawing. getSingleLinePrintData is a separate path that splits
 * text and column beans into one bean per printed line using ESC character counts.
 */
package com.talvatia.pay.saas.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.View;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.bean.AbstractLineBean;
import com.talvatia.pay.device.bean.BarCodeBean;
import com.talvatia.pay.device.bean.ColumnLineBean;
import com.talvatia.pay.device.bean.QrcodeBean;
import com.talvatia.pay.device.bean.SimpleLineBean;
import com.talvatia.pay.device.bean.TicketImageBean;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;
import com.talvatia.pay.saas.model.PrintReviewModel;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.util.QrCodeUtil;
import com.talvatia.pay.saas.utils.ObjectJsonMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrintReviewView extends View {

    /**
     * Logo type codes matched against TicketImageBean.logoType in handleHeight: 3 reads originJson
     * as a column bean and 4 reads it as a simple text bean; any other value falls back to a QR
     * code or an empty placeholder.
     */
    private static final int LOGO_COLUMN_DATA = 3;
    private static final int LOGO_SIMPLE_DATA = 4;
    /**
     * Ink for rows flagged as red print, applied only when isShowRedPrint allows it.
     */
    private static final int RED_TEXT_COLOR = Color.RED;

    /**
     * Input beans; handleHeight turns them into modelList rows, which onDraw consumes in order.
     */
    private List<AbstractLineBean> lineBeanList;
    private List<PrintReviewModel> modelList;
    /**
     * 默认打印小票的宽度
     */
    private int ticketWidth;
    /**
     * 小票的真实宽度
     */
    private int width;
    /**
     * Measured view height, derived by handleHeight; for labels onMeasure reuses whatever value is
     * already held here.
     */
    private int height;

    /**
     * Margins are subtracted from width to give pageWidth and serve as the x origin for
     * left-aligned rows, columns and separator lines.
     */
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;

    /**
     * Drawable span, width minus both side margins; text wrapping and alignment are computed
     * against it.
     */
    private int pageWidth;
    /**
     * 条码的宽度 = 小票宽度 * 0.9
     */
    private int barCodeWidth;

    /**
     * 是否绘制背景
     */
    private boolean isDrawBg = false;

    /**
     * 是不是标签
     */
    private boolean isLabel = false;

    /**
     * 默认字体大小
     */
    private float defaultTextSize = textSpToPx(20);

    /**
     * 行距(默认6dp)
     */
    private int lineMargin = dipToPx(6f);

    private int lineEnd = dipToPx(3f);
    private int lineBegin = dipToPx(3f);

    /**
     * 条码高度
     */
    private int barCodeHeight = (int) mmToPx(10);
    /**
     * 二维码的边长(高度)
     */
    private int qrHeight = 80;

    /**
     * 测量的画笔
     */
    private Paint measurePaint = new Paint();

    /**
     * 绘制的画笔
     */
    private Paint drawPaint = new Paint();

    /**
     * Stroke paint for separator lines; configLinePaint sets width and dash per line, and the draw
     * helpers clear the dash afterwards.
     */
    private Paint linePaint = new Paint();

    /**
     * 行数据类型:行文本数据
     */
    private final int TEXT = 0;
    /**
     * 行数据类型:二维码数据
     */
    private final int QRCODE = 0b1;
    /**
     * 行数据类型:一维码数据
     */
    private final int BARCODE = 0b10;
    /**
     * 行数据类型:图片/logo数据
     */
    private final int IMAGE = 0b11;
    /**
     * 行数据类型:多列数据
     */
    private final int COLUMN = 0b100;

    /**
     * 分隔线字符串
     */
    private String linStr = "";
    /**
     * 日志TAG
     */
    private final String TAG = "PrintReviewView";

    /**
     * 做打印用的
     */
    private boolean isPrint = false;

    /**
     * 缩放比例
     */
    private float scale = 1f;

    /**
     * 默认字体
     */
    private final Typeface defaultTypeface = Typeface.MONOSPACE;

    /**
     * 加粗字体
     */
    private final Typeface boldTypeface = Typeface.DEFAULT_BOLD;

    /**
     * 获取渲染dpi
     *
     */
    private int renderDpi() {
        // Uses the lower of the horizontal physical dpi and the density bucket, floored at 100.
        // For example, xdpi 320.5 with densityDpi 320 gives 320, while a reported xdpi of 60 gives
        // 100.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.max(100, Math.min((int) metrics.xdpi, metrics.densityDpi));
    }

    /**
     * mm转px
     */
    private float mmToPx(int mm) {
        // mm * dpi is an int multiplication done before the float division; at 320 dpi, 10 mm
        // gives 3200 / 25.4 ≈ 126 px, which is how barCodeHeight is set.
        return mm * renderDpi() / 25.4F;
    }

    /**
     * 文字转px
     *
     * @param sp
     * @return
     */
    private float textSpToPx(float sp) {
        // Scales sp by render dpi over the 160 dpi baseline and adds 0.5 for rounding; at 320 dpi,
        // 20 sp gives 40.5 px.
        return sp * renderDpi() / DisplayMetrics.DENSITY_DEFAULT + 0.5F;
    }

    /**
     * dp转px
     *
     * @param dip
     * @return
     */
    private int dipToPx(float dip) {
        // Unlike the sp and mm helpers, this uses the display density factor rather than
        // renderDpi; at density 2.0, 6 dp gives 12 px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dip * density);
    }

    /**
     * 生成 CODE_128 条形码位图
     */
    private static Bitmap createBarcode(String content, int width, int height) {
        try {
            // A zero quiet-zone margin lets the bars fill the requested width; the matrix is then
            // copied row by row into an ARGB pixel array of exactly width × height.
            BitMatrix matrix = new MultiFormatWriter().encode(content,
                    BarcodeFormat.CODE_128, width, height,
                    Collections.singletonMap(EncodeHintType.MARGIN, 0));
            // Row-major buffer: pixel (x, y) sits at y * width + x, so a 324 × 126 code needs
            // 40,824 entries.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            // 生成失败时返回空，调用方跳过条码绘制。
            XLog.tag("PrintReviewView").w("生成小票条形码失败", e);
            return null;
        }
    }

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public PrintReviewView(Context context) {
        super(context);
        // All three constructors share initData; the field initializers above have already run, so
        // the dpi-based defaults are in place.
        initData(null);
    }

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param attrs   一些属性
     */
    public PrintReviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(attrs);
    }

    /**
     * 构造函数
     *
     * @param context      上下文
     * @param attrs        属性
     * @param defStyleAttr 默认style
     */
    public PrintReviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData(attrs);
    }

    private void initData(AttributeSet attrs) {
        // drawPaint starts black with the monospace face; onDraw and the text helpers overwrite
        // size, colour and face for each row.
        drawPaint.setColor(Color.BLACK);
        drawPaint.setAntiAlias(true);
        drawPaint.setTypeface(defaultTypeface);

        // measurePaint only measures; its face, size and text scale are set before each
        // measurement.
        measurePaint.setAntiAlias(true);

        linePaint.setColor(Color.BLACK);
        linePaint.setAntiAlias(true);
        // STROKE style makes drawLine use the stroke width set in configLinePaint.
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        // modelList is rebuilt on each measure pass, so rows from a previous bean list or width
        // are not kept.
        modelList = new ArrayList<>();
        if (lineBeanList == null || lineBeanList.isEmpty()) {
            return;
        }

        // Labels skip handleHeight and keep the width and height already held; every other ticket
        // recomputes rows and size here.
        if (!isLabel) {
            //计算具体数值
            Size size = handleHeight();

            width = size.getWidth();
            height = size.getHeight();
        }

        // Replaces the size chosen by super.onMeasure with the computed ticket size, regardless of
        // the parent's measure specs.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is drawn until a measure pass has filled modelList.
        if (modelList == null || modelList.isEmpty()) {
            return;
        }
        // Printed output gets an opaque white page; the preview keeps the view's own background.
        if (isPrint) {
            //填充白色背景
            canvas.drawColor(Color.WHITE);
        }
        for (PrintReviewModel printReviewModel : modelList) {
            // Size and colour are reset for each row because text, separator and red-print rows
            // leave their own settings on drawPaint.
            drawPaint.setTextSize(printReviewModel.getPrintTextSize());
            drawPaint.setColor(Color.BLACK);
            // Switches on the row type codes set in handleHeight (TEXT 0, QRCODE 1, BARCODE 2,
            // IMAGE 3, COLUMN 4), which differ from the bean type numbers (text 0, column 1, QR 2,
            // image 3, barcode 4).
            switch (printReviewModel.getType()) {
                case BARCODE:
                    //条形码
                    drawBarCode(printReviewModel, canvas);
                    break;
                case COLUMN:
                    //多列
                    drawColumn(printReviewModel, canvas);
                    break;
                case QRCODE:
                    //二维码
                    drawQrcode(printReviewModel, canvas);
                    break;
                case TEXT:
                    //简单文本
                    drawText(printReviewModel, canvas);
                    break;
                case IMAGE:
                    //图片类型
                    drawImage(printReviewModel, canvas);
                    break;
            }
        }
    }

    /**
     * 画多列
     */
    private void drawColumn(PrintReviewModel printReviewModel, Canvas canvas) {
        //开始画啦
        List<StaticLayout> staticLayouts = printReviewModel.getLayouts();
        // Skips the row when there are no layouts or the weights do not pair one to one with the
        // layouts, since the offsets index weights by column.
        if (staticLayouts == null || staticLayouts.isEmpty() || printReviewModel.getWeights() == null
                || printReviewModel.getWeights().length != staticLayouts.size()) {
            return;
        }
        //设置初始位置,多列的位置
        canvas.save();
        // Moves the origin to the row's top edge (printY is the row bottom) plus lineMargin;
        // columns are then placed left to right by translation.
        canvas.translate(marginLeft, printReviewModel.getPrintY() - printReviewModel.getHeight() + lineMargin);

        //再根据比例渲染
        int[] weights = printReviewModel.getWeights();
        // Each flag lets the canvas be scaled at most once per row, because the scale carries over
        // to every following column.
        boolean isWidthScaled = false;
        boolean isHeightScaled = false;


        for (int i = 0; i < staticLayouts.size(); i++) {
            StaticLayout staticLayout = staticLayouts.get(i);
            staticLayout.getPaint().setFakeBoldText(printReviewModel.isBold());
            configLayoutColor(staticLayout, printReviewModel);
            if (i > 0) {
                // Each column starts after the previous column's share of width; weights {60, 40}
                // with width 730 give 438 px. Under a 2× horizontal scale the translation is
                // doubled on screen, so it is halved first to land on the same spot.
                float offset = width * (weights[i - 1] / 100.0F);
                //是否存在缩放
                if (isWidthScaled) {
                    offset = offset / 2;
                }
                //位移得获取比例
                canvas.translate(offset, 0);
            }
            //存在缩放了，只允许缩放1次
            if (!isWidthScaled && TicketTextSize.FONT_SIZE_WIDTH_X1.equals(printReviewModel.getTicketTextSize())) {
                // Double-width rows stretch horizontally; handleColumnHeight built the layouts at
                // half column width, so they fill their share after stretching.
                canvas.scale(2f, 1f);
                isWidthScaled = true;
            } else if (!isHeightScaled && TicketTextSize.FONT_SIZE_HEIGHT_X1.equals(printReviewModel.getTicketTextSize())) {
                canvas.scale(1f, 2f);
                isHeightScaled = true;
            }

            //开始渲染
            staticLayout.draw(canvas);
        }
        // Undoes the translations and scale so later rows draw from the page origin.
        canvas.restore();
    }

    /**
     * 绘制条码
     *
     * @param printReviewModel
     * @param canvas
     */
    private void drawBarCode(PrintReviewModel printReviewModel, Canvas canvas) {

        // Rows without content draw nothing.
        if (TextUtils.isEmpty(printReviewModel.getText())) return;
        //1.生成条形码的bitmap
        Bitmap barCodeBitmap = createBarcode(printReviewModel.getText(),
                barCodeWidth, barCodeHeight);
        //2.画bitmap
        if (barCodeBitmap == null) {
            return;
        }
        // The bitmap's top sits barCodeHeight above the row bottom; the row reserved barCodeHeight
        // + lineMargin, so lineMargin stays free above the bars.
        canvas.drawBitmap(barCodeBitmap, printReviewModel.getPrintX(),
                printReviewModel.getPrintY() - barCodeHeight, drawPaint);
    }

    /**
     * 绘制二维码
     *
     * @param printReviewModel
     * @param canvas
     */
    private void drawQrcode(PrintReviewModel printReviewModel, Canvas canvas) {

        if (TextUtils.isEmpty(printReviewModel.getText())) return;
        //1.生成二维码的bitmap
        int size = Math.max(1, Math.round(printReviewModel.getWidth()));
        Bitmap qrCodeBitmap = QrCodeUtil.createQRCodeBitmap(printReviewModel.getText(),
                size, size, false);
        //2.画bitmap
        if (qrCodeBitmap == null) {
            return;
        }
        // The code is drawn with its bottom on the row bottom, so the extra lineMargin in the row
        // height becomes space above it.
        canvas.drawBitmap(qrCodeBitmap, printReviewModel.getPrintX(),
                printReviewModel.getPrintY() - size, drawPaint);
    }

    /**
     * 绘制图片
     *
     * @param printReviewModel
     * @param canvas
     */
    private void drawImage(PrintReviewModel printReviewModel, Canvas canvas) {
        Bitmap bitmap = printReviewModel.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // The image fills the row height minus lineMargin; for bitmaps, handleHeight made that
        // height equal the scaled bitmap height, which keeps the aspect ratio.
        float height = printReviewModel.getHeight() - lineMargin;

        float y = printReviewModel.getPrintY() - printReviewModel.getHeight();

        // The destination box runs from the row's top edge down by the image height and across the
        // row width, leaving lineMargin of space at the bottom. A null source rect scales the
        // whole bitmap into it.
        RectF dest = new RectF(printReviewModel.getPrintX(), y, printReviewModel.getPrintX() +
                printReviewModel.getWidth(), height + y);
        canvas.drawBitmap(bitmap, null, dest, drawPaint);

    }

    private boolean isPointTicketPrint() {
        // True when printing to a 72 or 76 mm ticket; this pins the render width to 384 px in
        // handleHeight and decides whether red ink is shown.
        return isPrint && (ticketWidth == 76 || ticketWidth == 72);
    }

    private boolean isShowRedPrint(PrintReviewModel model) {
        if (!model.isRedPrint()) {
            return false;
        }
        // A red flag always shows in the preview; when printing, only 72/76 mm tickets get red and
        // other printed tickets fall back to black.
        return isPrint ? isPointTicketPrint() : true;
    }

    private void configDrawColor(PrintReviewModel model) {
        drawPaint.setColor(isShowRedPrint(model) ? RED_TEXT_COLOR : Color.BLACK);
    }

    private void configLayoutColor(StaticLayout layout, PrintReviewModel model) {
        layout.getPaint().setColor(isShowRedPrint(model) ? RED_TEXT_COLOR : Color.BLACK);
    }

    /**
     * 绘制文字
     *
     * @param printReviewModel
     * @param canvas
     */
    private void drawText(PrintReviewModel printReviewModel, Canvas canvas) {

        // Empty text rows only reserve height; getItemHeight returned 0 for them.
        if (TextUtils.isEmpty(printReviewModel.getText())) return;
        String content = printReviewModel.getText();
        // Text made only of line characters becomes a full-width rule; text with a title between
        // runs of line characters becomes a rule broken around centred text.
        LineText lineText = parseLineText(content);
        if (lineText != null && lineText.title == null) {
            drawSeparatorLine(printReviewModel, lineText, canvas);
            return;
        }
        if (lineText != null) {
            drawMixedSeparatorLine(printReviewModel, lineText, canvas);
            return;
        }

        // Multi-line text is laid out again at draw time with the width, alignment and bold
        // setting used in getItemHeight.
        if (printReviewModel.isMultiLine()) {
            //绘制多行文字,居中,或者左对齐,或者右对齐
            StaticLayout staticLayout = getStaticLayout(printReviewModel.getText(), printReviewModel.getAlign(),
                    printReviewModel.getPrintTextSize(), pageWidth, printReviewModel.isBold());
            configLayoutColor(staticLayout, printReviewModel);
            canvas.save();
            // printX is marginLeft for multi-line rows; the layout is drawn from the row top plus
            // lineMargin and handles alignment itself.
            canvas.translate(printReviewModel.getPrintX(), printReviewModel.getPrintY() - printReviewModel.getHeight() + lineMargin);
            staticLayout.draw(canvas);
            canvas.restore();
        } else {
            // Single-line text is drawn with its baseline on the row bottom, at the x chosen by
            // setPrintXByAlign.
            drawPaint.setTypeface(printReviewModel.isBold() ? boldTypeface : defaultTypeface);
            configDrawColor(printReviewModel);
            //绘制单行文字
            if (TicketTextSize.FONT_SIZE_WIDTH_X1.equals(printReviewModel.getTicketTextSize())) {
                canvas.save();
                // Scaling about the text's own start point keeps its baseline and left edge fixed
                // while doubling the width; the double-height branch below does the same
                // vertically, so the glyphs grow upward from the baseline.
                canvas.scale(2F, 1F, printReviewModel.getPrintX(), printReviewModel.getPrintY());
                canvas.drawText(content, printReviewModel.getPrintX(), printReviewModel.getPrintY(), drawPaint);
                canvas.restore();
            } else if (TicketTextSize.FONT_SIZE_HEIGHT_X1.equals(printReviewModel.getTicketTextSize())) {
                canvas.save();
                canvas.scale(1F, 2F, printReviewModel.getPrintX(), printReviewModel.getPrintY());
                canvas.drawText(content, printReviewModel.getPrintX(), printReviewModel.getPrintY(), drawPaint);
                canvas.restore();
            } else {
                canvas.drawText(content, printReviewModel.getPrintX(), printReviewModel.getPrintY(), drawPaint);
            }
        }
    }

    private boolean isSimpleLine(String content) {
        LineText lineText = parseLineText(content);
        return lineText != null && lineText.title == null;
    }

    private void drawSeparatorLine(PrintReviewModel printReviewModel, LineText lineText, Canvas canvas) {
        configLinePaint(lineText);
        float y = getLineY(printReviewModel, lineText);
        // A plain rule spans the whole page width at the y chosen by getLineY.
        canvas.drawLine(marginLeft, y, marginLeft + pageWidth, y, linePaint);
        // The dash effect is cleared so it does not linger on the shared paint.
        linePaint.setPathEffect(null);
    }

    private void drawMixedSeparatorLine(PrintReviewModel printReviewModel, LineText lineText, Canvas canvas) {
        drawPaint.setTypeface(printReviewModel.isBold() ? boldTypeface : defaultTypeface);
        configDrawColor(printReviewModel);
        drawPaint.setTextSize(printReviewModel.getPrintTextSize());
        configLinePaint(lineText);

        // The title is centred on the page, with a gap on each side of at least 8 px or 35% of the
        // text size; at size 40 the gap is 14 px.
        float textWidth = drawPaint.measureText(lineText.title);
        float gap = Math.max(8f, drawPaint.getTextSize() * 0.35f);
        float textLeft = marginLeft + pageWidth / 2f - textWidth / 2f;
        float y = getLineY(printReviewModel, lineText);
        // The baseline sits half the spare height above the row bottom; with a row height of text
        // size + lineMargin, that is printY − lineMargin / 2.
        float textY = printReviewModel.getPrintY() - (printReviewModel.getHeight() - printReviewModel.getPrintTextSize()) / 2f;

        // Both rule segments are clamped to the page edges, so a title wider than the page leaves
        // zero-length segments instead of lines running backwards.
        canvas.drawLine(marginLeft, y, Math.max(marginLeft, textLeft - gap), y, linePaint);
        canvas.drawText(lineText.title, textLeft, textY, drawPaint);
        canvas.drawLine(Math.min(marginLeft + pageWidth, textLeft + textWidth + gap), y, marginLeft + pageWidth, y, linePaint);
        linePaint.setPathEffect(null);
    }

    private void configLinePaint(LineText lineText) {
        // Stroke is at least 2 px and grows with scale, so it is 2 px both at scale 1 and at a
        // printing scale of 0.59.
        linePaint.setStrokeWidth(Math.max(2f, scale * 2f));
        if (lineText != null && lineText.lineChar == '_') {
            linePaint.setPathEffect(null);
        } else {
            // A rule whose main character is not an underscore draws as 14 px on, 8 px off dashes;
            // underscore rules are solid.
            linePaint.setPathEffect(new DashPathEffect(new float[]{14f, 8f}, 0f));
        }
    }

    private float getLineY(PrintReviewModel printReviewModel, LineText lineText) {
        if (lineText != null && lineText.lineChar == '_') {
            // Underscore rules sit near the row bottom, half a lineMargin above it, like an
            // underline.
            return printReviewModel.getPrintY() - lineMargin * 0.5f;
        }
        // Dashed rules sit at the vertical middle of the row shifted down by lineMargin; with
        // height 52.5 and lineMargin 12, that is printY − 14.25.
        return printReviewModel.getPrintY() - printReviewModel.getHeight() / 2f + lineMargin;
    }

    /**
     * 计算高度
     *
     */
    public Size handleHeight() {
        //1.根据标准pt获取真实的宽度
        width = isPrint ? getMaxWidth(ticketWidth) : (int) mmToPx(ticketWidth);
        // Printing to a 72 or 76 mm ticket replaces the table width with a fixed 384 px.
        if (isPointTicketPrint()) {
            width = 384;
        }
        // The print scale compares printer pixels to the millimetre width at render dpi, plus 0.1.
        // For example, 58 mm at 320 dpi is 730 px, so scale = 360 / 730 + 0.1 ≈ 0.59. The preview
        // keeps 1.
        scale = isPrint ? ((float) width / (int) mmToPx(ticketWidth)) + 0.1f : 1f;
        // Rows are spaced 3 dp apart when printing and 6 dp in the preview.
        lineMargin = dipToPx(isPrint ? 3f : 6f);
        pageWidth = width - marginLeft - marginRight;
        // Barcodes span 90% of the full width, e.g. 324 px on a 360 px ticket.
        barCodeWidth = (int) (width * (0.9));
        // The QR side is half the width times scale: about 106 px for a printed 58 mm ticket and
        // 365 px for its 730 px preview.
        qrHeight = (int) (((float) width / 2) * scale);
        // Base text size follows scale, so printed text shrinks with the printer width;
        // getTextSize multiplies it by the size factor.
        defaultTextSize = textSpToPx(20) * scale;
        //已处理的信息 ID，用于去重
        Set<String> infoSet = new HashSet<>();
        //2.根据宽度计算出高度(根据一些属性计算)
        float h = 0;

        //3.准备好要画的type
        modelList = new ArrayList<>();

        for (AbstractLineBean absData : lineBeanList) {

            // Hidden beans are skipped, and a bean whose non-empty infoId was already seen is
            // dropped, so only the first bean of each info id is laid out; empty ids are never
            // deduplicated.
            if (absData.textSize == TicketTextSize.HIDE || (!TextUtils.isEmpty(absData.infoId) && !infoSet.add(absData.infoId))) {
                //隐藏数据不绘制
                continue;
            }

            PrintReviewModel printReviewModel = null;
            float childHeight = 0;
            // 行数据类型: 0 文本, 1 多列, 2 二维码, 3 图片, 4 条形码
            switch (absData.getType()) {
                // Bean type 4, barcode: the row is one barcode high plus lineMargin and is aligned
                // by its fixed 90% width.
                case 4:
                    //条形码
                    BarCodeBean barCodeBean = (BarCodeBean) absData;
                    childHeight = barCodeHeight + lineMargin;
                    printReviewModel = new PrintReviewModel();
                    printReviewModel.setType(BARCODE);
                    printReviewModel.setWidth(barCodeWidth);
                    printReviewModel.setText(barCodeBean.getContent());
                    printReviewModel.setAlign(barCodeBean.align);
                    setPrintXByAlign(printReviewModel);
                    break;
                // Bean type 1: handleColumnHeight fills the model with one StaticLayout per column
                // and returns the tallest column's height.
                case 1:
                    //多等分布局,计算每块比例,确定出多行文本
                    ColumnLineBean columnLineBean = (ColumnLineBean) absData;
                    printReviewModel = new PrintReviewModel();
                    childHeight = handleColumnHeight(columnLineBean, h, printReviewModel);
                    break;
                case 2:
                    //二维码
                    QrcodeBean qrcodeBean = (QrcodeBean) absData;
                    printReviewModel = new PrintReviewModel();
                    printReviewModel.setType(QRCODE);
                    // A QR row has side qrHeight plus lineMargin of spacing.
                    childHeight = qrHeight + lineMargin;
                    printReviewModel.setText(qrcodeBean.qrData);
                    printReviewModel.setAlign(qrcodeBean.align);
                    printReviewModel.setWidth(qrHeight);
                    setPrintXByAlign(printReviewModel);
                    break;
                // Bean type 3 covers both real bitmaps and logo entries described by originJson or
                // qrData.
                case 3:
                    //图片类型
                    printReviewModel = new PrintReviewModel();
                    printReviewModel.setType(IMAGE);
                    TicketImageBean ticketImageBean = (TicketImageBean) absData;
                    printReviewModel.setAlign(ticketImageBean.align);
                    printReviewModel.setWidth(qrHeight);
                    printReviewModel.setLogoType(ticketImageBean.logoType);
                    // JSON or QR data takes precedence over a bitmap; only a live bitmap with
                    // neither goes down the scaled-image branch.
                    if (ticketImageBean.image == null || ticketImageBean.image.isRecycled()
                            || !TextUtils.isEmpty(ticketImageBean.originJson)
                            || !TextUtils.isEmpty(ticketImageBean.qrData)) {
                        //非位图数据,按 logo 类型处理
                    } else {
                        //根据图片宽度算出缩放比例
                        Bitmap bitmap = ticketImageBean.image;
                        //宽度不超过页面宽度
                        float realWidth = Math.min(pageWidth, isPrint ? bitmap.getWidth() : bitmap.getWidth() * (float) width / getMaxWidth(ticketWidth));
                        // The preview scales the bitmap by canvas width over printer width: a 360
                        // px logo on a 730 px 58 mm preview becomes 730 px, capped at pageWidth.
                        // Printing uses the bitmap's own width, also capped.
                        printReviewModel.setBitmap(bitmap);
                        printReviewModel.setWidth(realWidth);
                        // The height keeps the aspect ratio: a 360 × 120 bitmap drawn 730 wide is
                        // 243.3 px tall, plus lineMargin.
                        childHeight = bitmap.getHeight() * realWidth / bitmap.getWidth() + lineMargin;
                        setPrintXByAlign(printReviewModel);
                        break;
                    }
                    // Type 3 logos are laid out as a column row parsed from originJson; empty or
                    // unparsable JSON leaves the row at zero height.
                    if (ticketImageBean.logoType == LOGO_COLUMN_DATA) {
                        //多列实现(logo)
                        if (!TextUtils.isEmpty(ticketImageBean.originJson)) {
                            ColumnLineBean columnData = ObjectJsonMapper.parseJsonObject(ticketImageBean.originJson, ColumnLineBean.class);
                            if (columnData == null) break;
                            childHeight = handleColumnHeight(columnData, h, printReviewModel);
                        }
                    } else if (ticketImageBean.logoType == LOGO_SIMPLE_DATA) {
                        //文字实现
                        if (TextUtils.isEmpty(ticketImageBean.originJson)) {
                            break;
                        }
                        // Type 4 logos become a plain text row; empty or unparsable JSON leaves a
                        // zero-height image row with no bitmap assigned.
                        SimpleLineBean simpleData = ObjectJsonMapper.parseJsonObject(ticketImageBean.originJson, SimpleLineBean.class);
                        if (simpleData == null) {
                            break;
                        }
                        childHeight = getItemHeight(simpleData.text, simpleData.textSize, printReviewModel);
                        printReviewModel.setType(TEXT);
                        printReviewModel.setText(simpleData.text);
                    } else {
                        // Other logo types: without QR data, the row only reserves QR-sized space
                        // and stores the URL as its text, with no bitmap assigned.
                        if (TextUtils.isEmpty(ticketImageBean.qrData)) {
                            //图片绘制略过,只占位
                            printReviewModel.setText(ticketImageBean.url);
                            childHeight = qrHeight + lineMargin;
                            setPrintXByAlign(printReviewModel);
                        } else {
                            //二维码模式
                            int qrSide = qrHeight;
                            // A positive qrSize is taken in printer pixels: printing uses it as
                            // is, and the preview scales it, e.g. 200 × 730 / 360 ≈ 406 px.
                            if (ticketImageBean.qrSize > 0) {
                                // 预览时按画布与打印宽度的比例换算二维码尺寸
                                qrSide = isPrint ? ticketImageBean.qrSize :
                                        Math.round((float) ticketImageBean.qrSize * width / getMaxWidth(ticketWidth));
                            }
                            // The side is kept between 1 px and the full width so the code fits
                            // across the ticket.
                            qrSide = Math.max(1, Math.min(qrSide, width));
                            printReviewModel.setType(QRCODE);
                            childHeight = qrSide + lineMargin;
                            printReviewModel.setText(ticketImageBean.qrData);
                            printReviewModel.setAlign(ticketImageBean.align);
                            printReviewModel.setWidth(qrSide);
                            setPrintXByAlign(printReviewModel);
                        }
                    }
                    break;
                case 0:
                    //简单文本
                    printReviewModel = new PrintReviewModel();
                    SimpleLineBean simpleLineBean = (SimpleLineBean) absData;
                    printReviewModel.setAlign(simpleLineBean.align);
                    printReviewModel.setBold(simpleLineBean.textEmphasized);
                    printReviewModel.setRedPrint(simpleLineBean.isRedPrint);
                    childHeight = getItemHeight(simpleLineBean.text, absData.textSize, printReviewModel);
                    printReviewModel.setType(TEXT);
                    printReviewModel.setText(simpleLineBean.text);
                    break;

            }
            //4.设置内容
            h += childHeight;
            // h already includes this row, so printY is the row's bottom edge; each draw helper
            // measures upward from it using the stored height.
            if (printReviewModel != null) {
                printReviewModel.setPrintY(h);
                printReviewModel.setHeight(childHeight);
                modelList.add(printReviewModel);
            }
        }
        // The preview gets 20 px of spare space at the bottom; printed output gets none unless the
        // last row needs it.
        int bottomPadding = isPrint ? 0 : 20;
        if (!modelList.isEmpty()) {
            PrintReviewModel lastModel = modelList.get(modelList.size() - 1);
            // A single-line text row draws its baseline at the last printY, so descenders hang
            // below h; the padding is raised to cover the font's bottom extent plus lineMargin.
            if (lastModel.getType() == TEXT && !lastModel.isMultiLine()) {
                // 单行文字按 Paint 格式计算底部，确保最后一行不会被画布裁掉
                measurePaint.setTypeface(lastModel.isBold() ? boldTypeface : defaultTypeface);
                measurePaint.setTextSize(lastModel.getPrintTextSize());
                float scaleY = TicketTextSize.FONT_SIZE_HEIGHT_X1.equals(lastModel.getTicketTextSize()) ? 2f : 1f;
                // Double-height text doubles the descent, e.g. a bottom metric of 10.3 becomes
                // 20.6 and rounds up to 21.
                int textBottom = (int) Math.ceil(measurePaint.getFontMetrics().bottom * scaleY);
                bottomPadding = Math.max(bottomPadding, textBottom + lineMargin);
            }
        }
        //返回 view 的最终大小
        return new Size(width, (int) Math.ceil(h) + bottomPadding);
    }

    /**
     * 计算多列绘制的高度
     *
     */
    private float handleColumnHeight(ColumnLineBean columnData, float h, PrintReviewModel printReviewModel) {
        // The column arrays are read in parallel: the align, percentage width and text at one
        // index belong to the same column.
        TicketAlign[] alignArray = columnData.aligns;
        int[] weightArray = columnData.widths;
        String[] columnArray = columnData.texts;
        printReviewModel.setBold(columnData.textEmphasized);
        printReviewModel.setRedPrint(columnData.isRedPrint);
        //后续所有操作前都先测量
        float targetHeight = 0;
        // 获取字体大小
        float textSize = getTextSize(columnData.textSize);
        //多等分布局,计算每块比例,确定出多行文本
        if (alignArray.length != weightArray.length || weightArray.length != columnArray.length) {
            // Mismatched array lengths give zero height and leave the model without layouts.
            return 0;
        }
        List<StaticLayout> staticLayouts = new ArrayList<>(alignArray.length);
        for (int i = 0; i < columnArray.length; i++) {
            String column = columnArray[i];
            // Weights are percentages of pageWidth, so 40 of 730 px gives 292 px; double-width
            // text gets half that because drawColumn stretches it back by 2.
            float columnWidth = pageWidth * (weightArray[i] / 100.0F);
            if (TicketTextSize.FONT_SIZE_WIDTH_X1.equals(columnData.textSize)) {
                // 列也需要缩放
                columnWidth = columnWidth / 2;
            }
            StaticLayout staticLayout = getStaticLayout(column, alignArray[i], textSize, columnWidth, columnData.textEmphasized);
            // Double-height text is stretched 2× when drawn, so its measured height is doubled
            // here.
            int itemHeight = staticLayout.getHeight();
            if (TicketTextSize.FONT_SIZE_HEIGHT_X1.equals(columnData.textSize)) {
                itemHeight = itemHeight * 2;
            }

            //取最大值
            if (targetHeight < itemHeight) {
                // The row is as tall as its tallest column.
                targetHeight = itemHeight;
            }
            staticLayouts.add(staticLayout);
        }
        //补全这些信息
        printReviewModel.setType(COLUMN);
        // The layouts are kept on the model so drawColumn reuses them; only paint colour and bold
        // are adjusted at draw time.
        printReviewModel.setLayouts(staticLayouts);
        printReviewModel.setWeights(weightArray);
        printReviewModel.setPrintTextSize(textSize);
        printReviewModel.setTicketTextSize(columnData.textSize);
        return targetHeight;
    }

    /**
     * 获取单列打印数据
     */
    public List<AbstractLineBean> getSingleLinePrintData() {
        // A missing or empty bean list yields an empty list.
        List<AbstractLineBean> printBeans = new ArrayList<>();
        if (lineBeanList == null || lineBeanList.isEmpty()) {
            return printBeans;
        }
        // 复用 View 已保存的打印宽度、缩放和边距，确保单列文本拆分和绘制使用同一套布局。
        prepareLayoutConfig();
        // Nulls and hidden beans are dropped; text and column beans may expand into several
        // one-line beans, image beans pass through unchanged, and any other type is added as is.
        for (AbstractLineBean absData : lineBeanList) {
            /**
             * 隐藏数据不绘制
             */
            if (absData == null || absData.textSize == TicketTextSize.HIDE) {
                continue;
            }
            // 行数据类型: 0 文本, 1 多列, 3 图片
            switch (absData.getType()) {
                case 0:
                    printBeans.addAll(getSingleLineSimpleBeans((SimpleLineBean) absData));
                    break;
                case 1:
                    printBeans.addAll(getSingleLineColumnBeans((ColumnLineBean) absData));
                    break;
                case 3:
                    printBeans.addAll(getSingleLineImageBeans((TicketImageBean) absData));
                    break;
                default:
                    printBeans.add(absData);
                    break;
            }
        }
        return printBeans;
    }

    /**
     * 准备布局参数(宽度、缩放、行距、页面宽度、字体大小)
     */
    private void prepareLayoutConfig() {
        // Uses the same width, scale, lineMargin, pageWidth and text size formulas as
        // handleHeight, without the 384 px override for 72/76 mm or the barcode and QR sizes.
        width = isPrint ? getMaxWidth(ticketWidth) : (int) mmToPx(ticketWidth);
        scale = isPrint ? ((float) width / (int) mmToPx(ticketWidth)) + 0.1f : 1f;
        lineMargin = dipToPx(isPrint ? 3f : 6f);
        pageWidth = width - marginLeft - marginRight;
        defaultTextSize = textSpToPx(20) * scale;
    }

    private List<AbstractLineBean> getSingleLineSimpleBeans(SimpleLineBean simpleData) {
        List<AbstractLineBean> list = new ArrayList<>();
        if (simpleData == null) {
            return list;
        }
        // Empty text and separator-line text are passed through unsplit, since a separator is
        // drawn as one rule.
        if (TextUtils.isEmpty(simpleData.text)) {
            list.add(simpleData);
            return list;
        }
        if (parseLineText(simpleData.text) != null) {
            list.add(simpleData);
            return list;
        }
        // Characters per line is the ESC line size divided by the font width factor, e.g. 46 / 2 =
        // 23 for big text on an 80 mm ticket; at least 1 is passed on.
        int lineWidth = getEscLineSize() / getEscFontWidth(simpleData.textSize);
        List<String> lines = wrapEscText(simpleData.text, Math.max(1, lineWidth));
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            SimpleLineBean bean = new SimpleLineBean(simpleData.textSize, simpleData.align, line, simpleData.textEmphasized);
            // 分行后保留分割线信息
            bean.isSeparatorLine = simpleData.isSeparatorLine;
            bean.separatorTitle = simpleData.separatorTitle;
            bean.lineTag = simpleData.lineTag;
            copyLineBase(simpleData, bean);
            // Only the first split line keeps the info id; later lines get an empty one, which the
            // infoId check in handleHeight does not treat as a repeat.
            if (i > 0) {
                bean.infoId = "";
            }
            list.add(bean);
        }
        return list;
    }

    private List<AbstractLineBean> getSingleLineColumnBeans(ColumnLineBean columnData) {
        List<AbstractLineBean> list = new ArrayList<>();
        if (columnData == null || columnData.texts == null) {
            return list;
        }
        // updateAlign runs on the source bean before the lengths are checked; beans with missing
        // or mismatched arrays pass through unsplit.
        columnData.updateAlign();
        if (columnData.aligns == null || columnData.widths == null
                || columnData.aligns.length != columnData.texts.length
                || columnData.widths.length != columnData.texts.length) {
            list.add(columnData);
            return list;
        }
        List<List<String>> columnLines = new ArrayList<>(columnData.texts.length);
        int lineCount = 0;
        for (int i = 0; i < columnData.texts.length; i++) {
            List<String> lines;
            // In column mode each cell wraps to its share of the line; otherwise each cell wraps
            // to a full line width.
            if (columnData.isByWidthsPrintLine) {
                lines = wrapEscText(columnData.texts[i], getEscColumnCharCount(columnData, i));
            } else {
                int lineWidth = getEscLineSize() / getEscFontWidth(columnData.textSize);
                lines = wrapEscText(columnData.texts[i], Math.max(1, lineWidth));
            }
            columnLines.add(lines);
            // The row count is the longest cell's line count.
            lineCount = Math.max(lineCount, lines.size());
        }

        for (int row = 0; row < lineCount; row++) {
            String[] texts = new String[columnData.texts.length];
            for (int col = 0; col < columnLines.size(); col++) {
                List<String> lines = columnLines.get(col);
                // Cells that have run out of lines are padded with empty strings, so each split
                // row has one text per column.
                texts[col] = row < lines.size() ? lines.get(row) : "";
            }
            ColumnLineBean bean = new ColumnLineBean(columnData.textSize, texts, columnData.aligns, columnData.widths, columnData.textEmphasized);
            bean.isByWidthsPrintLine = columnData.isByWidthsPrintLine;
            copyLineBase(columnData, bean);
            // The same info id rule as for text applies: only the first split row keeps it.
            if (row > 0) {
                bean.infoId = "";
            }
            list.add(bean);
        }
        return list;
    }

    private int getEscColumnCharCount(ColumnLineBean columnData, int column) {
        // Column widths are treated as relative weights over their sum, not as fixed percentages.
        int fontWidth = getEscFontWidth(columnData.textSize);
        int totalWeight = 0;
        for (int width : columnData.widths) {
            totalWeight += width;
        }
        if (totalWeight <= 0) {
            return 1;
        }
        // One character-width separator is reserved between each pair of columns. For example,
        // with a 46-character line, two columns {50, 50} and font width 1, 45 characters are
        // usable, giving 22 per column.
        int separatorWidth = (columnData.texts.length - 1) * fontWidth;
        int usableWidth = getEscLineSize() - separatorWidth;
        int columnWidth = (int) Math.floor(usableWidth * ((float) columnData.widths[column] / totalWeight));
        return Math.max(1, columnWidth / fontWidth);
    }

    private int getEscFontWidth(TicketTextSize textSize) {
        // 72 and 76 mm tickets use width 1 only for normal text and 2 for every other size. Other
        // tickets use 3 for the largest size, 2 for big and double-width, and 1 otherwise, so
        // double height keeps width 1.
        if (ticketWidth == 76 || ticketWidth == 72) {
            return textSize == TicketTextSize.FONT_SIZE_NORMAL ? 1 : 2;
        }
        if (textSize == TicketTextSize.FONT_SIZE_MAX_BIG) {
            return 3;
        }
        if (textSize == TicketTextSize.FONT_SIZE_BIG || textSize == TicketTextSize.FONT_SIZE_WIDTH_X1) {
            return 2;
        }
        return 1;
    }

    private List<String> wrapEscText(String value, int maxWidth) {
        // Empty input still yields one empty line, so callers get at least one row.
        List<String> lines = new ArrayList<>();
        if (TextUtils.isEmpty(value)) {
            lines.add("");
            return lines;
        }
        StringBuilder current = new StringBuilder();
        int currentWidth = 0;
        int index = 0;
        // Walks the text in tokens: a run of ASCII letters, digits, '_' or '-' is one token, every
        // other character is its own token, and a newline ends the current line.
        while (index < value.length()) {
            char ch = value.charAt(index);
            if (ch == '\n') {
                lines.add(current.toString());
                current.setLength(0);
                currentWidth = 0;
                index++;
                continue;
            }

            int tokenStart = index;
            int tokenEnd;
            if (isEscWordChar(ch)) {
                // 英文单词按整体换行，避免被拆到两行。
                tokenEnd = index + 1;
                while (tokenEnd < value.length() && isEscWordChar(value.charAt(tokenEnd))) {
                    tokenEnd++;
                }
            } else {
                tokenEnd = index + 1;
            }

            String token = value.substring(tokenStart, tokenEnd);
            int tokenWidth = getEscTextWidth(token);
            // A word that fits on a line but not in what remains moves whole to a new line; a word
            // longer than maxWidth is broken character by character below. With maxWidth 8, "hello
            // world" gives "hello " and "world".
            if (currentWidth > 0 && tokenWidth <= maxWidth && currentWidth + tokenWidth > maxWidth) {
                // 当前行剩余空间不足以放下完整单词时，整词移到下一行。
                lines.add(current.toString());
                current.setLength(0);
                currentWidth = 0;
            }

            for (int i = 0; i < token.length(); i++) {
                char tokenChar = token.charAt(i);
                // Characters above 0xFF count as two columns, as in getEscTextWidth.
                int charWidth = tokenChar > 0xFF ? 2 : 1;
                if (currentWidth > 0 && currentWidth + charWidth > maxWidth) {
                    lines.add(current.toString());
                    current.setLength(0);
                    currentWidth = 0;
                    // A space that would start a new line after a forced break is dropped.
                    if (tokenChar == ' ') {
                        continue;
                    }
                }
                current.append(tokenChar);
                currentWidth += charWidth;
            }
            index = tokenEnd;
        }
        // The last line is always added, so a trailing newline produces a final empty line.
        lines.add(current.toString());
        return lines;
    }

    private boolean isEscWordChar(char ch) {
        // Only ASCII letters, digits, underscores and hyphens count as word characters, so CJK
        // text and other punctuation break per character.
        return ch < 0x80 && (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-');
    }

    private int getEscTextWidth(String value) {
        int width = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // For example, "AB" followed by two CJK characters gives 2 + 4 = 6.
            width += ch > 0xFF ? 2 : 1;
        }
        return width;
    }

    private List<AbstractLineBean> getSingleLineImageBeans(TicketImageBean imageData) {
        List<AbstractLineBean> list = new ArrayList<>();
        // Images are not split; the bean is returned as a one-element list.
        list.add(imageData);
        return list;
    }

    private List<String> getLayoutLines(StaticLayout layout) {
        List<String> lines = new ArrayList<>();
        if (layout == null) {
            return lines;
        }
        CharSequence text = layout.getText();
        if (TextUtils.isEmpty(text)) {
            // 空内容仍需要占一行
            lines.add("");
            return lines;
        }
        for (int i = 0; i < layout.getLineCount(); i++) {
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);
            while (lineEnd > lineStart && text.charAt(lineEnd - 1) == '\n') {
                lineEnd--;
            }
            // 全字模式会插入零宽空格用于换行，取行文本时需要清掉
            lines.add(cleanLayoutLine(text.subSequence(lineStart, lineEnd).toString()));
        }
        return lines;
    }

    private String cleanLayoutLine(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        return content.replace("\u200b", "").replace('\u00a0', ' ');
    }

    /**
     * Split beans carry the source's ids, tags and colour flags; the callers then clear infoId on
     * every row after the first.
     */
    private void copyLineBase(AbstractLineBean source, AbstractLineBean target) {
        // 拆行时复制行的基础标识信息
        target.lineId = source.lineId;
        target.infoId = source.infoId;
        target.tag = source.tag;
        target.tagValue = source.tagValue;
        target.isHignColor = source.isHignColor;
        target.isRedPrint = source.isRedPrint;
    }

    /**
     * 获取某行文字的高度
     *
     */
    private float getItemHeight(String content, TicketTextSize textSize,
                                PrintReviewModel printReviewModel) {
        //1.判断文本是否需要换行
        float height;
        float width;
        // Empty text gives zero height and leaves the model's sizes, width and x unset.
        if (TextUtils.isEmpty(content)) return 0;
        measurePaint.setTypeface(printReviewModel.isBold() ? boldTypeface : defaultTypeface);
        // Width is measured with the bold or normal face, and at text scale 2 for double-width
        // text, then compared with pageWidth to decide wrapping.
        width = getTextWidth(content, textSize);
        // 获取字体大小
        float textSizePx = getTextSize(textSize);

        LineText lineText = parseLineText(content);
        // Separator rows never wrap: they span the page from marginLeft and take one text height
        // plus lineMargin.
        if (lineText != null) {
            printReviewModel.setMultiLine(false);
            printReviewModel.setTicketTextSize(textSize);
            printReviewModel.setPrintTextSize(textSizePx);
            printReviewModel.setWidth(pageWidth);
            printReviewModel.setPrintX(marginLeft);
            return textSizePx + lineMargin;
        }

        //2.判断是否需要换行
        printReviewModel.setMultiLine(width > pageWidth);
        //2.1:设置原文字大小和x轴缩放大小
        printReviewModel.setTicketTextSize(textSize);
        // The model keeps the undoubled size; double height is drawn by scaling the canvas
        // instead.
        printReviewModel.setPrintTextSize(textSizePx);
        printReviewModel.setWidth(width);

        // Double-height rows need twice the text size of vertical space.
        if (textSize.equals(TicketTextSize.FONT_SIZE_HEIGHT_X1)) {
            textSizePx = textSizePx * 2;
        }
        //3.需要换行时按行数计算高度
        if (printReviewModel.isMultiLine()) {
            StaticLayout staticLayout = getStaticLayout(content, printReviewModel.getAlign(), textSizePx, pageWidth
                    , printReviewModel.isBold());

            int allLineCount = staticLayout.getLineCount();
            // Each wrapped line takes text size plus lineMargin, so 3 lines of 40.5 px with
            // lineMargin 12 give 157.5 px.
            height = allLineCount * (textSizePx + lineMargin);
            printReviewModel.setPrintX(marginLeft);
        } else {
            // A single line takes text size plus lineMargin, e.g. 40.5 + 12 = 52.5 px.
            height = textSizePx + lineMargin;
            //设置x轴坐标
            setPrintXByAlign(printReviewModel);
        }

        return height;
    }

    /**
     * 根据比例获取当前缩放后的文字大小
     */
    private float getTextSize(TicketTextSize textSize) {
        float multiple = 1;
        // Normal, double-height and double-width stay at 1× because their doubling is done by
        // scaling; big is 2×, max big is 3×, and hidden text has size 0.
        switch (textSize) {
            case HIDE:
                return 0f;
            case FONT_SIZE_NORMAL:
            case FONT_SIZE_HEIGHT_X1:
            case FONT_SIZE_WIDTH_X1:
                break;
            case FONT_SIZE_BIG:
                multiple = 2;
                break;
            case FONT_SIZE_MAX_BIG:
                multiple = 3;
                break;

        }
        // With defaultTextSize 40.5, big text is 81 px.
        return multiple * defaultTextSize;
    }

    /**
     * 根据文字获取要设置的长度
     *
     * @param content
     * @param textSize
     * @return
     */
    private float getTextWidth(String content, TicketTextSize textSize) {
        //解决空格测量不出来的问题
        content = content.replace(" ", "\u00A0");
        // Spaces are swapped for no-break spaces before measuring, and double-width text is
        // measured at text scale 2 so the width matches the stretched drawing.
        if (TicketTextSize.FONT_SIZE_WIDTH_X1.equals(textSize)) {
            measurePaint.setTextScaleX(2f);
        } else {
            measurePaint.setTextScaleX(1f);
        }
        measurePaint.setTextSize(getTextSize(textSize));
        return measurePaint.measureText(content);
    }

    /**
     * 根据对齐方式得到绘制的x轴坐标
     *
     * @param printReviewModel
     */
    private void setPrintXByAlign(PrintReviewModel printReviewModel) {

        // Centre and right positions are computed within pageWidth, and left uses marginLeft.
        // Centre example: pageWidth 730 and width 365 give x = 182.5.
        switch (printReviewModel.getAlign()) {
            case LEFT:
                printReviewModel.setPrintX(marginLeft);
                break;
            case CENTER:
                printReviewModel.setPrintX(pageWidth / 2.0F - printReviewModel.getWidth() / 2f);
                break;
            case RIGHT:
                // Right alignment ends the row at marginLeft + pageWidth.
                printReviewModel.setPrintX(pageWidth - printReviewModel.getWidth() + marginLeft);
                break;
        }
    }

    /**
     * @param bold 是否粗体
     * @return
     */
    private StaticLayout getStaticLayout(String content, TicketAlign align, float textSize, float layoutWidth, boolean bold) {
        // Builds the default layout, without the ESC column width mapping.
        return getStaticLayout(content, align, textSize, layoutWidth, bold, false);
    }

    private StaticLayout getStaticLayout(String content, TicketAlign align, float textSize, float layoutWidth, boolean bold, boolean keepOriginalText) {
        String printContent = content;
        // When the full-word ticket option is on and printing, the text is left as it is, so
        // breaks fall between words; otherwise buildFullLineBreakText lets the layout break after
        // any character. Any exception here falls back to the raw text.
        try {
            //处理内容
            if (SSAppConfig.getTicketConfig().isPrintFullWordTicket() && isPrint) {
                // 全字打印时保留原文，仅按分隔符追加换行点
                printContent = keepOriginalText ? buildWordSeparatorBreakText(content) : content;
            } else {
                printContent = buildFullLineBreakText(content);
            }
        } catch (Exception e) {
            XLog.tag("PrintReviewView").d("getStaticLayout: " + e.getMessage());
            printContent = content;
        }
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        // TicketAlign maps onto Layout alignments, with RIGHT as ALIGN_OPPOSITE; any other value
        // stays ALIGN_NORMAL.
        switch (align) {
            case LEFT:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case CENTER:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case RIGHT:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
        }
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(bold ? boldTypeface : defaultTypeface);
        textPaint.setFakeBoldText(bold);
        float staticLayoutWidth = keepOriginalText ? getEscStaticLayoutWidth(layoutWidth, textPaint) : layoutWidth;
        // Line spacing is tightened to 0.85 for text larger than the base size and to 0.9
        // otherwise; the width is truncated to whole pixels.
        return new StaticLayout(printContent, textPaint, (int) staticLayoutWidth, alignment, textSize > defaultTextSize ? 0.85f : 0.9f, 0.0f, true);
    }

    private float getEscStaticLayoutWidth(float layoutWidth, TextPaint paint) {
        if (pageWidth <= 0 || layoutWidth <= 0) {
            return layoutWidth;
        }
        // 把布局宽度映射到 ESC 字符列数后再换算成绘制宽度
        float ratio = Math.min(1f, layoutWidth / pageWidth);
        float escColumnWidth = getEscLineSize() * ratio;
        float charWidth = paint.measureText("0");
        if (charWidth <= 0) {
            return layoutWidth;
        }
        return Math.max(charWidth, escColumnWidth * charWidth);
    }

    private int getEscLineSize() {
        switch (ticketWidth) {
            case 58:
                return 30;
            case 72:
            case 76:
                return ticketWidth == 76 ? 38 : 36;
            default:
                return 46;
        }
    }

    /**
     * Each character is followed by a zero-width space, giving the layout a legal break point
     * after every one. Spaces become no-break spaces so they keep their width without adding break
     * points. "a b" grows to six characters.
     */
    private String buildFullLineBreakText(String content) {
        if (TextUtils.isEmpty(content)) {
            return content;
        }
        StringBuilder builder = new StringBuilder(content.length() * 2);
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            if (ch == ' ') {
                // 非断行空格保留原空格宽度，零宽空格只作为换行点
                builder.append('\u00A0');
            } else {
                builder.append(ch);
            }
            builder.append('\u200B');
        }
        return builder.toString();
    }

    private String buildWordSeparatorBreakText(String content) {
        if (TextUtils.isEmpty(content)) {
            return content;
        }
        StringBuilder builder = new StringBuilder(content.length() + 8);
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            builder.append(ch);
            if (isWordSeparatorBreakChar(ch) && canAppendBreakPoint(content, i)) {
                // 在逗号等分隔符后追加换行点，减少单词和短语被字符级拆断
                builder.append('\u200B');
            }
        }
        return builder.toString();
    }

    private boolean isWordSeparatorBreakChar(char ch) {
        // 只在常见分隔符后追加换行点
        return ch == ',' || ch == ';' || ch == ':' || ch == '/' || ch == '\\' || ch == '|'
                || ch == '，' || ch == '；' || ch == '：' || ch == '、';
    }

    private boolean canAppendBreakPoint(String content, int index) {
        int next = index + 1;
        return next < content.length()
                && content.charAt(next) != '\u200B'
                && !Character.isWhitespace(content.charAt(next));
    }

    /**
     * Returns null for ordinary text and a LineText with no title for a rule of at least 4 line
     * characters. It returns a LineText with a title when at least 4 line characters come both
     * before and after a trimmed, non-empty title.
     */
    private LineText parseLineText(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // Examples: "-----" is a rule, "---" is plain text, "----Total----" gives the title
        // "Total", and "----Total" is plain text.
        int start = 0;
        // 统计开头的横线字符
        while (start < content.length() && isLineChar(content.charAt(start))) {
            start++;
        }
        // 统计结尾的横线字符
        int end = content.length() - 1;
        while (end >= 0 && isLineChar(content.charAt(end))) {
            end--;
        }
        // For text made only of line characters, end drops to -1, so the suffix count equals the
        // whole length and the prefix check alone decides.
        int suffixCount = content.length() - 1 - end;
        int titleStart = end + 1;
        // Chooses the solid or dashed style from the prefix and suffix characters.
        char lineChar = getMainLineChar(content, start, titleStart, content.length() - 1);
        if (start == content.length()) {
            return start >= 4 ? new LineText(null, lineChar) : null;
        }
        // 开头和结尾至少各有4个横线才识别为分隔线，避免普通文本中的单个横杠被误判
        if (start < 4 || suffixCount < 4) {
            return null;
        }
        // Because of the trim, a title made only of spaces yields null.
        String title = content.substring(start, titleStart).trim();
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        return new LineText(title, lineChar);
    }

    /**
     * Counts underscores against every other line character in the prefix and suffix, so em dashes
     * and fullwidth hyphens count as dashes. For an all-line string both ranges cover the whole
     * text, which doubles each count but leaves the majority unchanged.
     */
    private char getMainLineChar(String content, int prefixEnd, int suffixStart, int contentEnd) {
        int underscoreCount = 0;
        int dashCount = 0;
        for (int i = 0; i < prefixEnd; i++) {
            if (content.charAt(i) == '_') {
                underscoreCount++;
            } else {
                dashCount++;
            }
        }
        for (int i = suffixStart; i <= contentEnd; i++) {
            if (i < 0 || i >= content.length()) {
                continue;
            }
            if (content.charAt(i) == '_') {
                underscoreCount++;
            } else {
                dashCount++;
            }
        }
        // 前后横线里数量占多数的为主线符；数量相同时返回 -
        return underscoreCount > dashCount ? '_' : '-';
    }

    private boolean isLineChar(char ch) {
        // Hyphen, underscore, em dash and fullwidth hyphen-minus.
        return ch == '-' || ch == '_' || ch == '—' || ch == '－';
    }

    /**
     * Result of parseLineText: title is null for a plain rule, and lineChar is '_' for a solid
     * rule and '-' for a dashed one.
     */
    private static class LineText {
        String title;
        char lineChar;

        LineText(String title, char lineChar) {
            this.title = title;
            this.lineChar = lineChar;
        }
    }

    /**
     * These setters only store the value and do not request a new layout; set them before the next
     * measure pass, since getSingleLinePrintData also reads them directly.
     */
    public void setLineBeanList(List<AbstractLineBean> lineBeanList) {
        this.lineBeanList = lineBeanList;
    }

    /**
     * Ticket width in millimetres; it selects the printer pixel width in getMaxWidth and the
     * characters per line in getEscLineSize.
     */
    public void setTicketWidth(int ticketWidth) {
        this.ticketWidth = ticketWidth;
    }

    /**
     * Labels keep their existing size in onMeasure instead of being measured from the beans.
     */
    public void setLabel(boolean label) {
        isLabel = label;
    }

    public void setLinStr(String linStr) {
        this.linStr = linStr;
    }


    /**
     * Switches between preview geometry (millimetres at screen dpi, scale 1) and printer geometry
     * (fixed pixel widths, reduced scale, white background).
     */
    public void setPrint(boolean print) {
        isPrint = print;
    }

    /**
     * Printer pixel widths per ticket width in millimetres; unlisted widths use 320 px.
     */
    private static int getMaxWidth(int ticketWidth) {
        int maxWidth = 320;
        switch (ticketWidth) {
            case 58:
                maxWidth = 360;
                break;
            case 72:
                maxWidth = 424;
                break;
            case 76:
                maxWidth = 456;
                break;
            case 80:
                maxWidth = 552;
                break;
            default:
                break;
        }
        return maxWidth;
    }

}
