/*
 * Holds the state of a QR-code login session as plain strings behind getters and setters, plus
 * four predicates that test loginState against fixed two-character codes.
 */
package com.talvatia.pay.saas.model;

public class UserQrStateModel {

    /**
     * Read by the four predicates at the end of the class; any value other than the four listed
     * codes, including null, makes every predicate return false.
     */
    private String loginState;
    private String verifyCode;
    /**
     * Kept as a String and never parsed here, so its format is whatever the code that fills the
     * model puts in.
     */
    private String expireTime;
    private String loginCashierId;
    private String loginAppSn;
    private String scanAppSn;
    private String scanTime;

    private String operTime;
    private String scanCashierId;
    private String certificateCode;

    private String screenType;
    private String connectMode;
    private String templateId;
    /**
     * Public field with no accessor; callers read and write it directly, and it starts as false.
     */
    public boolean isQrCreate;

    public String getLoginState() {
        return loginState;
    }

    public void setLoginState(String loginState) {
        this.loginState = loginState;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public String getLoginCashierId() {
        return loginCashierId;
    }

    public void setLoginCashierId(String loginCashierId) {
        this.loginCashierId = loginCashierId;
    }

    public String getLoginAppSn() {
        return loginAppSn;
    }

    public void setLoginAppSn(String loginAppSn) {
        this.loginAppSn = loginAppSn;
    }

    public String getScanAppSn() {
        return scanAppSn;
    }

    public void setScanAppSn(String scanAppSn) {
        this.scanAppSn = scanAppSn;
    }

    public String getScanTime() {
        return scanTime;
    }

    public void setScanTime(String scanTime) {
        this.scanTime = scanTime;
    }

    public String getOperTime() {
        return operTime;
    }

    public void setOperTime(String operTime) {
        this.operTime = operTime;
    }

    public String getScanCashierId() {
        return scanCashierId;
    }

    public void setScanCashierId(String scanCashierId) {
        this.scanCashierId = scanCashierId;
    }

    public String getCertificateCode() {
        return certificateCode;
    }

    public void setCertificateCode(String certificateCode) {
        this.certificateCode = certificateCode;
    }

    public String getScreenType() {
        return screenType;
    }

    public void setScreenType(String screenType) {
        this.screenType = screenType;
    }

    public String getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(String connectMode) {
        this.connectMode = connectMode;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    //loginState  00-待登录 01-扫码待确认 02-登录成功  03-登录取消
    public boolean isLoginWait() {
        // Calling equals on the literal keeps these checks null-safe: an unset loginState yields
        // false instead of throwing.
        return "00".equals(loginState);
    }
    /**
     * The codes are distinct, so at most one of these four predicates is true for a given
     * loginState.
     */
    public boolean isCancel() {
        return "03".equals(loginState);
    }
    /**
     * True only for "01", the state between the QR code being scanned and the login being
     * confirmed.
     */
    public boolean isZzbScan() {
        return "01".equals(loginState);
    }
    public boolean isLoginSuc() {
        return "02".equals(loginState);
    }
}
