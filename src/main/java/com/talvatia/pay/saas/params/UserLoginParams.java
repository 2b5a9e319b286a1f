/*
 * Carries the credentials and binding flags for one login request, filled either with an account
 * and password or with a verify code and certificate code. Both login methods call reset first, so
 * credentials from an earlier attempt are cleared before the new ones are set. isScanLogin then
 * tells the two kinds apart by whether verifyCode is non-empty.
 */
package com.talvatia.pay.saas.params;

import android.text.TextUtils;

public class UserLoginParams {
    public String loginPwd;
    public String loginAccount;
    public String certificateCode;
    public String verifyCode;
    public boolean bindToMer;
    public boolean bindToShop;//0(默认)：该终端绑定该商户   1：该终端绑定到该商户的该门店
    public boolean autoSaveTerm;
    public boolean appStartGetKey;

    public String qrConnectMode;
    public boolean showProgress = true;

    // 0(默认)：允许即使后台未做该商户和收款方的绑定关系,照样可以登录成功  1：不允许后台未做绑定关系,不允许登录成功
    public boolean onlyLoginWithOutActivation;

    // 0(默认)：不激活 激活:1
    public boolean activationToShop;

    /**
     * Clears the credentials to empty strings, qrConnectMode to null, and the binding and
     * activation flags to false. autoSaveTerm, appStartGetKey and showProgress keep their values.
     */
    public void reset() {
        bindToMer = false;
        bindToShop = false;
        activationToShop = false;
        onlyLoginWithOutActivation = false;
        loginPwd = "";
        loginAccount = "";
        certificateCode = "";
        verifyCode = "";
        qrConnectMode = null;
    }


    public void loginWithAccount(String loginAccount, String loginPwd) {
        reset();
        this.loginAccount = loginAccount;
        this.loginPwd = loginPwd;
    }

    public void loginWithQr(String verifyCode, String certificateCode) {
        reset();
        this.verifyCode = verifyCode;
        this.certificateCode = certificateCode;
    }

    /**
     * Short form that also forces both activation flags back to false, unlike the four-argument
     * overload.
     */
    public void setParams(boolean bindToShop, boolean bindToMer) {
        this.bindToShop = bindToShop;
        this.bindToMer = bindToMer;
        this.activationToShop = false;
        this.onlyLoginWithOutActivation = false;
    }

    public void setParams(boolean bindToShop, boolean bindToMer, boolean onlyLoginWithOutActivation, boolean activationToShop) {
        this.bindToShop = bindToShop;
        this.bindToMer = bindToMer;
        this.onlyLoginWithOutActivation = onlyLoginWithOutActivation;
        this.activationToShop = activationToShop;
    }

    /**
     * False after loginWithAccount, since reset leaves verifyCode as an empty string.
     */
    public boolean isScanLogin() {
        return !TextUtils.isEmpty(verifyCode);
    }
}
