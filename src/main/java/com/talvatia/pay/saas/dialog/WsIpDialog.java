/*
 * Shows a dialog for entering an IPv4 address as four text segments, pre-filled from a
 * caller-supplied address or else from the address saved in SharedPreferences. The static show
 * method sets initialIp before showing, because onCreate runs on the first show and calls init,
 * which reads it. Key and text watchers move focus between the segments. On confirm, buildIp
 * validates the segments; a valid address is saved under the key that getSavedIp and saveIp share,
 * the dialog is dismissed, and only then is the listener called.
 */
package com.talvatia.pay.saas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatia.pay.saas.R;

/**
 * IP editor with four independent x.x.x.x segments.
 * Stores as "192.168.1.100" format.
 */
public final class WsIpDialog extends Dialog implements View.OnClickListener {

    public interface OnConfirmListener {
        void onConfirm(String ip);
    }

    private static final String PREFS = "ws_ip_config";
    private static final String KEY_IP = "ws_server_ip";

    private EditText seg1, seg2, seg3, seg4;
    private OnConfirmListener confirmListener;
    /**
     * Read only in init during onCreate, so it must be set before the dialog is first shown.
     */
    private String initialIp;

    public WsIpDialog(Context context) {
        super(context);
    }

    public void setOnConfirmListener(OnConfirmListener l) {
        confirmListener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ws_ip);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        init();
    }

    private void init() {
        seg1 = findViewById(R.id.ipSeg1);
        seg2 = findViewById(R.id.ipSeg2);
        seg3 = findViewById(R.id.ipSeg3);
        seg4 = findViewById(R.id.ipSeg4);

        // A non-empty initialIp wins over the saved value; getSavedIp defaults to an empty string,
        // so with no initialIp and nothing saved every segment starts blank.
        String showIp = !TextUtils.isEmpty(initialIp) ? initialIp : getSavedIp(getContext());
        if (!TextUtils.isEmpty(initialIp)) {
            ((TextView) findViewById(R.id.tipTv)).setText(R.string.ws_ip_edit_tip);
        }
        if (!TextUtils.isEmpty(showIp)) {
            // The dot is escaped because split takes a regex. Only an address with exactly four
            // parts is loaded, so a value like "10.0.0" leaves all four fields empty rather than
            // partly filled.
            String[] parts = showIp.split("\\.");
            if (parts.length == 4) {
                seg1.setText(parts[0]);
                seg2.setText(parts[1]);
                seg3.setText(parts[2]);
                seg4.setText(parts[3]);
            }
        }

        // Auto-advance + max 3 digits per segment
        InputFilter.LengthFilter segLen = new InputFilter.LengthFilter(3);

        // Watchers are attached after the pre-fill text is set, so loading a three-digit segment
        // such as "192" does not trigger auto-advance. The null neighbours mark the ends of the
        // chain: seg1 has no previous field and seg4 no next.
        attachSegmentWatcher(seg1, new InputFilter[]{segLen}, null, seg2);
        attachSegmentWatcher(seg2, new InputFilter[]{segLen}, seg1, seg3);
        attachSegmentWatcher(seg3, new InputFilter[]{segLen}, seg2, seg4);
        attachSegmentWatcher(seg4, new InputFilter[]{segLen}, seg3, null);

        findViewById(R.id.cancelBtn).setOnClickListener(this);
        findViewById(R.id.confirmBtn).setOnClickListener(this);

        seg1.requestFocus();
        seg1.selectAll();
    }

    private void attachSegmentWatcher(EditText edit, InputFilter[] filters,
                                      EditText previous, EditText next) {
        edit.setFilters(filters);
        edit.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down events act, so one press moves focus once and not again on the
            // matching key-up.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && previous != null) {
                previous.requestFocus();
                previous.setSelection(previous.length());
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && next != null) {
                next.requestFocus();
                next.setSelection(next.length());
                return true;
            }
            // Backspace moves back only from an empty field; otherwise false is returned and the
            // field deletes a character normally.
            if (keyCode == KeyEvent.KEYCODE_DEL && edit.length() == 0 && previous != null) {
                previous.requestFocus();
                previous.setSelection(previous.length());
                return true;
            }
            return false;
        });
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Advances only when a segment reaches three characters, the LengthFilter cap; a
                // one- or two-digit segment such as "1" keeps focus until the right-arrow key
                // moves it.
                if (s.length() == 3 && next != null) {
                    next.requestFocus();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelBtn) {
            dismiss();
        } else if (v.getId() == R.id.confirmBtn) {
            String ip = buildIp();
            // An invalid address keeps the dialog open with a toast, so nothing is saved and the
            // listener is not called.
            if (ip == null) {
                Toast.makeText(getContext(), R.string.ws_ip_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            // The normalized address is written before dismissing and before the callback, so a
            // listener that calls getSavedIp already sees the new value.
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_IP, ip)
                    .apply();
            dismiss();
            if (confirmListener != null) {
                confirmListener.onConfirm(ip);
            }
        }
    }

    /**
     * @return "192.168.1.100" or null if any segment invalid
     */
    private String buildIp() {
        int[] octets = new int[4];
        String[] segs = new String[]{text(seg1), text(seg2), text(seg3), text(seg4)};
        for (int i = 0; i < 4; i++) {
            if (TextUtils.isEmpty(segs[i])) {
                return null;
            }
            try {
                int n = Integer.parseInt(segs[i]);
                if (n < 0 || n > 255) {
                    return null;
                }
                octets[i] = n;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return octets[0] + "." + octets[1] + "." + octets[2] + "." + octets[3];
    }

    private String text(EditText e) {
        // Null text becomes an empty string, which buildIp then rejects.
        return e.getText() == null ? "" : e.getText().toString().trim();
    }

    public static void show(Context context, OnConfirmListener listener) {
        show(context, null, listener);
    }

    /**
     * @param initialIp pre-fill value; when set, the edit tip is shown
     */
    public static WsIpDialog show(Context context, String initialIp,
                                  OnConfirmListener listener) {
        WsIpDialog dialog = new WsIpDialog(context);
        // Assigned before show(), since the first show creates the dialog and init reads initialIp
        // then.
        dialog.initialIp = initialIp;
        dialog.setOnConfirmListener(listener);
        dialog.show();
        return dialog;
    }

    public static String getSavedIp(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_IP, "");
    }

    public static void saveIp(Context context, String ip) {
        // Null context or empty ip is ignored; the value is stored as given, without the range
        // checks of buildIp, and init loads it only if it splits into four parts.
        if (context == null || TextUtils.isEmpty(ip)) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_IP, ip)
                .apply();
    }
}
