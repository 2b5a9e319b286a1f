/*
 * Logs the app in through its own login manager with an account and an MD5-hashed password, as the
 * login screens do. It blocks until the asynchronous callback delivers a status, and only on
 * success marks the login controller logged in. Tests call it before opening screens that need a
 * session.
 */
package com.talvatia.pay.saas;

import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.http.utils.Convert;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.params.UserLoginParams;

/**
 * Logs the app in against the SaaS stand-in as the account login screen does.
 */
public final class TestLogin {

    private TestLogin() {
    }

    /** Logs in with an account of stubs/server/data/saas/accounts.json (password 123456). */
    public static HttpStatus as(String cashierId) {
        return login(cashierId, "123456");
    }

    /** Logs in with a password; the app is logged in when the reply is a success. */
    public static HttpStatus login(String cashierId, String password) {
        UserLoginParams params = new UserLoginParams();
        params.loginWithAccount(cashierId, Convert.MD5EncodeToHex(password));
        return login(params);
    }

    /** Logs in with prepared parameters, as LoginActivity and QRLoginActivity do. */
    public static HttpStatus login(UserLoginParams params) {
        // A one-slot array lets the callback lambda store the reply, since a lambda cannot assign
        // a local variable of the method.
        HttpStatus[] reply = new HttpStatus[1];
        UserLoginManager.getInstance().login(true, params, status -> reply[0] = status);
        Await.until(() -> reply[0] != null);
        if (reply[0].success) {
            LoginCtrl.getInstance().setLogin(true);
        }
        return reply[0];
    }
}
