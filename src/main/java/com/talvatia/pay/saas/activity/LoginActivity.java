/*
 * Account-and-password login screen. onCreate prefills the account and the remembered password
 * hash from private preferences. The login button and the keyboard's done action both run
 * loginWithAccount, which validates input and produces a lowercase MD5 hex password for
 * loginAction. loginAction calls UserLoginManager; on success it stores the account and, only if
 * remember is checked, the hash, then marks the login and opens the main screen through
 * MainActivityRouter.
 */
package com.talvatia.pay.saas.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatia.pay.http.utils.Convert;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.dialog.LoginBindDialog;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.params.UserLoginParams;

import java.util.Locale;

/**
 * 账号登录页。
 */
public final class LoginActivity extends BaseActivity {

    /**
     * Preference file read in onCreate and loginWithAccount and written after a successful login.
     */
    private static final String PREFS = "mxi_login";
    private final UserLoginParams loginParams = new UserLoginParams();

    private EditText accountEditText;
    private EditText passwordEditText;
    private CheckBox savePassBox;
    private Button loginButton;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        accountEditText = findViewById(R.id.accountEdit);
        passwordEditText = findViewById(R.id.passwordEdit);
        savePassBox = findViewById(R.id.rememberCheck);
        loginButton = findViewById(R.id.loginButton);
        messageText = findViewById(R.id.messageText);

        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        accountEditText.setText(preferences.getString("account", ""));
        // The field receives the stored hash, which loginWithAccount recognises by equality and
        // sends without hashing again.
        passwordEditText.setText(preferences.getString("passwordMd5", ""));
        // Remember is ticked exactly when a non-empty hash was stored.
        savePassBox.setChecked(!TextUtils.isEmpty(passwordEditText.getText()));

        loginButton.setOnClickListener(view -> loginWithAccount());
        passwordEditText.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginWithAccount();
                return true;
            }
            return false;
        });
    }

    private void loginWithAccount() {
        String account = accountEditText.getText().toString().trim();
        String rawPassword = passwordEditText.getText().toString();
        // Only the account is trimmed; spaces in the password stay part of it.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(rawPassword)) {
            messageText.setText(R.string.required_fields);
            return;
        }
        // 登录只提交小写 MD5 密码；记住的密码只存其 MD5，原样提交。
        String saved = getSharedPreferences(PREFS, MODE_PRIVATE).getString("passwordMd5", "");
        String md5Password = rawPassword.equals(saved) ? saved
                : Convert.MD5EncodeToHex(rawPassword).toLowerCase(Locale.ROOT);
        loginParams.loginWithAccount(account, md5Password);
        loginAction(md5Password);
    }

    private void loginAction(String md5Password) {
        // The button stays disabled until the callback, so a second login cannot start while one
        // is running.
        loginButton.setEnabled(false);
        loginButton.setText(R.string.logging_in);
        messageText.setText("");
        UserLoginManager.getInstance().login(true, loginParams, result -> {
            loginButton.setEnabled(true);
            loginButton.setText(R.string.login);
            if (!result.success) {
                // A handled result may be retried by the dialog with the same md5Password;
                // otherwise a generic failure is shown.
                if (LoginBindDialog.handle(this, result, loginParams,
                        () -> loginAction(md5Password))) return;
                messageText.setText(R.string.request_failed);
                Toast.makeText(this, R.string.request_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // The password key is removed, and an empty passwordMd5 is written when remember is
            // unticked, so the next onCreate leaves the password field empty.
            getSharedPreferences(PREFS, MODE_PRIVATE)
                    .edit()
                    .putString("account", loginParams.loginAccount)
                    .remove("password")
                    .putString("passwordMd5", savePassBox.isChecked() ? md5Password : "")
                    .apply();
            LoginCtrl.getInstance().setLogin(true);
            MainActivityRouter.open(this);
        });
    }

}
