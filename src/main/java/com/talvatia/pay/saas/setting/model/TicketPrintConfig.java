/*
 * Holds the ticket printer settings with their defaults: one copy, a width of 80 for general,
 * table and takeaway tickets, the buzzer on, and GB2312 as the character set. The queue bitmap
 * flag and the charset are volatile, so a change made on one thread is seen by readers on other
 * threads. PrintManager is one such reader, through isQueueTicketBitmapPrint and getPrintWidth.
 * Most members are plain getter and setter pairs with no validation.
 */
package com.talvatia.pay.saas.setting.model;

public class TicketPrintConfig extends BaseConfig {
    private String termId;
    private int receiptPrintCount = 1;//小票打印份数
    /**
     * PrintManager pre-renders queue tickets as a bitmap only when this value is 58 or 80. Any
     * other value leaves them as text lines.
     */
    private int printWidth = 80;//打印小票宽度
    private int cellPrintWidth = 80;//桌台订单打印小票宽度
    private int takeawayPrintWidth = 80;//外卖订单打印小票宽度
    private boolean buzzerSwitch = true;//蜂鸣开关

    private String ipAddress = "";//网络打印机Ip地址
    private String casherRole = "";

    private boolean ticketPing9100 = false;//启动ping
    private int zzTicketPrint = 2;
    private boolean netSocketPrint = false;
    private boolean printReverseTicket = false;
    private boolean printFullWordTicket = false;
    private boolean showNetworkPrintIndex = true;

    /**
     * Defaults to false, so queue tickets print as text lines until this flag is switched on.
     */
    private volatile boolean queueTicketBitmapPrint;//排队整票位图打印
    private volatile String ticketCharsetName = "GB2312";//小票字符集

    public boolean isQueueTicketBitmapPrint() {
        return queueTicketBitmapPrint;
    }

    public void setQueueTicketBitmapPrint(boolean queueTicketBitmapPrint) {
        this.queueTicketBitmapPrint = queueTicketBitmapPrint;
    }

    /**
     * Alias of getReceiptPrintCount; both read the same field, so the two always return the same
     * value.
     */
    public int getPrintCount() {
        return receiptPrintCount;
    }

    public int getReceiptPrintCount() {
        return receiptPrintCount;
    }

    public void setReceiptPrintCount(int receiptPrintCount) {
        this.receiptPrintCount = receiptPrintCount;
    }

    public int getPrintWidth() {
        return printWidth;
    }

    public void setPrintWidth(int printWidth) {
        this.printWidth = printWidth;
    }

    public int getCellPrintWidth() {
        return cellPrintWidth;
    }

    public void setCellPrintWidth(int cellPrintWidth) {
        this.cellPrintWidth = cellPrintWidth;
    }

    public int getTakeawayPrintWidth() {
        return takeawayPrintWidth;
    }

    public void setTakeawayPrintWidth(int takeawayPrintWidth) {
        this.takeawayPrintWidth = takeawayPrintWidth;
    }

    public String getTermId() {
        return termId;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }

    public boolean isBuzzerSwitch() {
        return buzzerSwitch;
    }

    public void setBuzzerSwitch(boolean buzzerSwitch) {
        this.buzzerSwitch = buzzerSwitch;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getCasherRole() {
        return casherRole;
    }

    public void setCasherRole(String casherRole) {
        this.casherRole = casherRole;
    }

    public boolean isTicketPing9100() {
        return ticketPing9100;
    }

    public void setTicketPing9100(boolean ticketPing9100) {
        this.ticketPing9100 = ticketPing9100;
    }

    public int getZzTicketPrint() {
        return zzTicketPrint;
    }

    public void setZzTicketPrint(int zzTicketPrint) {
        this.zzTicketPrint = zzTicketPrint;
    }

    public boolean isNetSocketPrint() {
        return netSocketPrint;
    }

    public void setNetSocketPrint(boolean netSocketPrint) {
        this.netSocketPrint = netSocketPrint;
    }

    public boolean isPrintReverseTicket() {
        return printReverseTicket;
    }

    public void setPrintReverseTicket(boolean printReverseTicket) {
        this.printReverseTicket = printReverseTicket;
    }

    public boolean isPrintFullWordTicket() {
        return printFullWordTicket;
    }

    public void setPrintFullWordTicket(boolean printFullWordTicket) {
        this.printFullWordTicket = printFullWordTicket;
    }

    public boolean isShowNetworkPrintIndex() {
        return showNetworkPrintIndex;
    }

    public void setShowNetworkPrintIndex(boolean showNetworkPrintIndex) {
        this.showNetworkPrintIndex = showNetworkPrintIndex;
    }

    public String getTicketCharsetName() {
        // Reads the volatile field once into a local so the null check and the return use the same
        // value, even if another thread calls the setter in between.
        String charsetName = ticketCharsetName;
        // Null, empty or whitespace-only names fall back to GB2312. For example, a stored "  "
        // yields GB2312, while a non-blank stored name is returned untrimmed.
        if (charsetName == null || charsetName.trim().isEmpty()) {
            return "GB2312";
        }
        return charsetName;
    }

    /**
     * Stores any value, including null or blanks, and the getter applies the fallback.
     */
    public void setTicketCharsetName(String ticketCharsetName) {
        this.ticketCharsetName = ticketCharsetName;
    }
}
