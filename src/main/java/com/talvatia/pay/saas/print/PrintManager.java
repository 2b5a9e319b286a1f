/*
 * Builds receipt-style tickets as lists of line beans and hands them to the device manager's
 * ticket task for printing. testTicketPrint sends a fixed sample ticket, while printShopSortTicket
 * assembles a queue ticket from a ShopQueuePrintModel and the logged-in shop name. Before it is
 * submitted, the queue ticket passes through queueTicketForPrinting. When the ticket config
 * enables it and the width is 58 or 80, that step replaces the line list with one pre-rendered
 * bitmap drawn by TicketBitmapCreator. All callers share the single eagerly created instance.
 */
package com.talvatia.pay.saas.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.bean.BarCodeBean;
import com.talvatia.pay.device.bean.SimpleLineBean;
import com.talvatia.pay.device.bean.TicketImageBean;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.ShopQueuePrintModel;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.util.QrCodeUtil;
import com.talvatia.pay.saas.utils.StringHelp;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

/**
 * 打印业务功能
 */
public class PrintManager {
    private static final PrintManager instance = new PrintManager();
    private static final String TAG = "PrintManager";
    /**
     * Pixel size used for both the width and the height of each QR bitmap on the queue ticket.
     */
    private static int QR_CODE_SIZE = 320;
    /**
     * Separator placed between a label and its value, as after the guest count label.
     */
    private static String COLON = ": ";

    public static PrintManager getInstance() {
        return instance;
    }

    /**
     * 发起测试打印
     */
    public void testTicketPrint(DeviceConnectType deviceType) {
        // The sample prints one copy, and its last line appends the raw millisecond clock value
        // rather than a formatted time.
        TicketPrintBean ticketPrintBean = new TicketPrintBean();
        ticketPrintBean.setPrintCount(1);
        ticketPrintBean.setActionId("testTicketPrint");
        ticketPrintBean.deviceType = deviceType;
        ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.LEFT, I18nUtils.getString(R.string.she_bei_xu_lie_hao) + LMAppConfig.appSn));
        ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_BIG, TicketAlign.CENTER, I18nUtils.getString(R.string.ce_shi_xiao_piao)));
        ticketPrintBean.addLineBean(new BarCodeBean("91627975203001"));
        ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER, I18nUtils.getString(R.string.order_print_test_finish)));
        ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER, I18nUtils.getString(R.string.da_yin_shi_jian_b) + System.currentTimeMillis()));
        SSDeviceManager.getInstance().getTicketTask().execute(ticketPrintBean);
        SSDeviceManager.getInstance().showLCDText("123.45");

        XLog.d(TAG + " testTicketPrint 发起测试打印：connectType=" + deviceType);
    }

    public boolean printShopSortTicket(Context context, ShopQueuePrintModel shopQueueModel) {
        // Returns false early when the ticket task cannot take work, so nothing is built or
        // queued.
        if (!SSDeviceManager.getInstance().getTicketTask().isCanTask()) {
            XLog.d(TAG + " printPDB 发起打印：当前不可打印");
            return false;
        }
        try {
            TicketPrintBean ticketPrintBean = new TicketPrintBean();
            String shopName = LoginCtrl.getInstance().getUserModel().getShopName();
            ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_BIG, TicketAlign.CENTER, shopName));
            ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_BIG, TicketAlign.CENTER, shopQueueModel.getQueueSetName() + " " + shopQueueModel.getQueueCd()));
            ticketPrintBean.addEmptyLine();
            // Combines the guest count and the number of tables ahead into one centred sentence
            // built from three localized fragments.
            String line = I18nUtils.getString(R.string.ren_shu) + COLON + shopQueueModel.getGuestsNum() + I18nUtils.getString(R.string.nin_qian_mian_hai_you) + shopQueueModel.getQueueNum() + I18nUtils.getString(R.string.zhuo_zai_deng_hou_2);
            ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER, line));
            ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER, StringHelp.currentDateAndTime()));
            ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER, I18nUtils.getString(R.string.ting_dao_jiao_hao_qing_dao_ying_bin_tai)));
            ticketPrintBean.addEmptyLine();
            // Each QR block is added only when its string is non-empty. If bitmap creation returns
            // null, the caption line is still printed without the image.
            if (!TextUtils.isEmpty(shopQueueModel.getQrCode())) {
                Bitmap qrCodeBitmap = QrCodeUtil.createQRCodeBitmap(shopQueueModel.getQrCode(), QR_CODE_SIZE, QR_CODE_SIZE, false);
                if (qrCodeBitmap != null) {
                    ticketPrintBean.addLineBean(new TicketImageBean(TicketAlign.CENTER, qrCodeBitmap));
                }
                ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER, I18nUtils.getString(R.string.sao_ma_cha_kan_pai_dui_jin_du)));
            }
            ticketPrintBean.addEmptyLine();
            if (!TextUtils.isEmpty(shopQueueModel.getYdCodeUrl())) {
                Bitmap qrCodeBitmap = QrCodeUtil.createQRCodeBitmap(shopQueueModel.getYdCodeUrl(), QR_CODE_SIZE, QR_CODE_SIZE, false);
                if (qrCodeBitmap != null) {
                    ticketPrintBean.addLineBean(new TicketImageBean(TicketAlign.CENTER, qrCodeBitmap));
                }
                ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER, I18nUtils.getString(R.string.sao_ma_yu_dian_can_dzhu_nin_yong_can_yu_kuai)));
            }
            ticketPrintBean.addEmptyLine();
            ticketPrintBean.addEmptyLine();
            // May swap in a different bean that holds a single image, so the returned bean, not
            // the original, must be the one executed.
            ticketPrintBean = queueTicketForPrinting(context, ticketPrintBean);
            SSDeviceManager.getInstance().getTicketTask().execute(ticketPrintBean);
        } catch (Exception e) {
            e.printStackTrace();
            XLog.d(TAG + " printShopSortTicket 发起打印：异常=" + e.getMessage());
        }
        return true;
    }

    /**
     * Returns sourceBean unchanged unless bitmap printing of queue tickets is switched on and the
     * configured width is exactly 58 or 80. For example, a width of 76 keeps the text lines.
     */
    private TicketPrintBean queueTicketForPrinting(Context context, TicketPrintBean sourceBean) {
        if (!SSAppConfig.getTicketConfig().isQueueTicketBitmapPrint()) {
            return sourceBean;
        }
        int printWidth = SSAppConfig.getTicketConfig().getPrintWidth();
        if (printWidth != 58 && printWidth != 80) {
            return sourceBean;
        }
        try {
            // Copies the identity and delivery settings from the source so the replacement prints
            // like the original: the same print id, copy count, action id, device type, printer
            // name and cut type.
            TicketPrintBean bitmapBean = new TicketPrintBean(sourceBean.printId);
            bitmapBean.setWidth(printWidth);
            bitmapBean.setPrintCount(sourceBean.getPrintCount());
            bitmapBean.setActionId(sourceBean.getActionId());
            bitmapBean.deviceType = sourceBean.deviceType;
            bitmapBean.printerName = sourceBean.printerName;
            bitmapBean.cutType = sourceBean.cutType;
            // Renders every source line into one image at the configured width, and
            // needPrintBitmap marks the bean for image output.
            Bitmap bitmap = TicketBitmapCreator.createTicketBitmap(context, sourceBean, printWidth);
            bitmapBean.addLineBean(new TicketImageBean(TicketAlign.CENTER, bitmap));
            bitmapBean.needPrintBitmap = true;
            return bitmapBean;
        } catch (RuntimeException e) {
            XLog.e(TAG + " 整票绘制失败，使用原排队小票", e);
            return sourceBean;
        }
    }
}
