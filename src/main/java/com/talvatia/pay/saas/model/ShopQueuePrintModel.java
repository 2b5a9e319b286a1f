/*
 * Carries one queue ticket's values from whoever builds it to the printing code, as a plain
 * mutable bean. Every getter returns the field exactly as stored. Unlike UserModel, an unset
 * String therefore comes back as null, not "".
 */
package com.talvatia.pay.saas.model;

/**
 * One queue ticket to print: the queue it belongs to, the guest's number in it and the QR links
 * printed below.
 */
public class ShopQueuePrintModel {
    /**
     * Name of the queue (for example the table size), printed before the number.
     */
    private String queueSetName;
    /**
     * The queue number given to the guest.
     */
    private String queueCd;
    /**
     * Guest count of the party; an int, so it is 0 when never set.
     */
    private int guestsNum;
    /**
     * How many parties are waiting ahead of this one.
     */
    private int queueNum;
    /**
     * Link of the "check queue progress" QR; empty prints no QR.
     */
    private String qrCode;
    /**
     * Link of the "order ahead" QR; empty prints no QR.
     */
    private String ydCodeUrl;

    public String getQueueSetName() {
        return queueSetName;
    }

    public void setQueueSetName(String queueSetName) {
        this.queueSetName = queueSetName;
    }

    public String getQueueCd() {
        return queueCd;
    }

    public void setQueueCd(String queueCd) {
        this.queueCd = queueCd;
    }

    public int getGuestsNum() {
        return guestsNum;
    }

    public void setGuestsNum(int guestsNum) {
        this.guestsNum = guestsNum;
    }

    public int getQueueNum() {
        return queueNum;
    }

    public void setQueueNum(int queueNum) {
        this.queueNum = queueNum;
    }

    /**
     * Callers decide whether to print this QR, so they must treat null and "" the same way
     * themselves.
     */
    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getYdCodeUrl() {
        return ydCodeUrl;
    }

    public void setYdCodeUrl(String ydCodeUrl) {
        this.ydCodeUrl = ydCodeUrl;
    }
}
