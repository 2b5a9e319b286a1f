/*
 * Keeps a queue-board screen in step with the server's queue and lets a guest take a number.
 * loadQueue fetches the queue and showQueue redraws the list at creation, after each taken number
 * and on every MQTT queue change; the MQTT listener is registered only between onStart and onStop.
 * queueGeneration makes only the newest queue reply count. onDestroy raises it and cancels both
 * calls, so no reply touches a destroyed screen. statusText holds either queue errors or
 * taken-number messages, and queueStatusShown marks which kind it holds so that a fresh queue
 * clears only queue errors.
 */
package com.talvatia.pay.pdp.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.BaseActivity;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.model.ShopQueuePrintModel;
import com.talvatia.pay.saas.mqtt.MqttDefaultHandler;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.print.PrintManager;
import com.talvatia.pay.saas.utils.ObjectJsonMapper;

import org.json.JSONObject;

import okhttp3.Call;

/**
 * 排队屏主页。
 * <p>
 * Shows the shop's queue as the server keeps it: one line per queue group (its name and how many
 * parties wait) followed by the waiting numbers. A guest types the party size and takes a number:
 * the server answers with the ticket, which PrintManager prints, and the queue is loaded again.
 * MQTT queue changes (toObject 51) also reload it while the screen is visible.
 */
public final class PDPMainActivity extends BaseActivity implements MqttDefaultHandler.Listener {

    private static final String TAG = "PDPMainActivity";

    private LinearLayout queueList;
    private TextView statusText;
    private EditText guestsEdit;
    private Button takeNumberButton;
    /**
     * The queue request in flight. It is cancelled when a newer one starts or the screen is
     * destroyed, and is null once its reply has been handled.
     */
    private Call queueCall;
    /**
     * The take-number request in flight. The button stays disabled while it runs, so this screen
     * has at most one outstanding at a time.
     */
    private Call takeCall;
    /** Raised for every queue request, so the reply of an older request is dropped. */
    private int queueGeneration;
    /** Whether statusText tells of the queue itself (loading, failed) rather than a taken number. */
    private boolean queueStatusShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdp_main);
        queueList = findViewById(R.id.pdpQueueList);
        statusText = findViewById(R.id.pdpStatusText);
        guestsEdit = findViewById(R.id.pdpGuestsEdit);
        takeNumberButton = findViewById(R.id.pdpTakeNumberButton);
        TextView poweredBy = findViewById(R.id.powered_by);
        // The powered-by line shows a fixed version text and the terminal serial, which
        // LMAppConfig.initAppSn sets when the app starts.
        poweredBy.setText(getString(R.string.pdp_powered_by, "1.0.1", LMAppConfig.appSn));
        takeNumberButton.setOnClickListener(view -> takeNumber());
        statusText.setText(R.string.pdp_loading);
        // Marks the loading text as queue status, so the first successful load clears it.
        queueStatusShown = true;
        loadQueue();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because the listener is only registered while the screen is started, MQTT queue changes
        // reload the list only while the screen is visible.
        MqttManager.get(this).getDefaultHandler().addListener(this);
    }

    @Override
    protected void onStop() {
        MqttManager.get(this).getDefaultHandler().removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Raising the generation before cancelling makes any queue reply already on its way fail
        // the check in loadQueue's callback.
        queueGeneration++;
        if (queueCall != null) queueCall.cancel();
        if (takeCall != null) takeCall.cancel();
        super.onDestroy();
    }

    @Override
    protected boolean blockBackKey() {
        // Back is ignored, so the Back key cannot leave the board.
        return true;
    }

    /**
     * The queue changed on the server (a number was taken elsewhere, called or cancelled).
     */
    @Override
    public void onQueueChange(String topic, JSONObject jsonObject) {
        XLog.tag(TAG).i("收到排队变化MQTT消息，重新加载排队信息");
        loadQueue();
    }

    /**
     * Asks the server for the queue; a newer request replaces one still running.
     */
    private void loadQueue() {
        // Cancelling the older call and raising the generation together keep two quick reloads
        // from drawing out of order.
        if (queueCall != null) queueCall.cancel();
        int generation = ++queueGeneration;
        HttpParams params = HttpUtils.getHttpParams();
        queueCall = HttpUtils.asyncWithUri(HttpUri.QUEUE_INFO, params, status -> {
            // Example: requests 3 and 4 are both running. The reply to 3 sees queueGeneration 4
            // and returns without touching queueCall, which now belongs to request 4.
            if (generation != queueGeneration || isFinishing() || isDestroyed()) return;
            // Cleared only after the generation check, so this never drops the reference to a
            // newer call.
            queueCall = null;
            if (status.success && status.obj instanceof JsonObject) {
                showQueue((JsonObject) status.obj);
            } else {
                XLog.tag(TAG).e("排队信息加载失败：" + status.code + " " + status.msg);
                // The list keeps the last queue it drew and only the status line reports the
                // failure; the flag lets the next good load clear that message.
                statusText.setText(R.string.request_failed);
                queueStatusShown = true;
            }
        });
    }

    /**
     * Draws the groups of obj ({"groups": [{"queueSetName", "waiting": ["A001", ...]}]}).
     */
    private void showQueue(JsonObject obj) {
        queueList.removeAllViews();
        // A reply without groups is drawn as an empty queue.
        JsonArray groups = obj.has("groups") ? obj.getAsJsonArray("groups") : new JsonArray();
        int waitingTotal = 0;
        for (JsonElement element : groups) {
            JsonObject group = element.getAsJsonObject();
            JsonArray waiting = group.getAsJsonArray("waiting");
            StringBuilder numbers = new StringBuilder();
            for (JsonElement number : waiting) {
                // Numbers are joined with two spaces, so [A001, A002] becomes "A001  A002".
                if (numbers.length() > 0) numbers.append("  ");
                numbers.append(number.getAsString());
            }
            waitingTotal += waiting.size();
            // Each group gets a 22sp header with its name and waiting count, then an 18sp line of
            // its numbers. That line is blank when nobody in the group is waiting.
            addLine(getString(R.string.pdp_group_waiting,
                    group.get("queueSetName").getAsString(), waiting.size()), 22);
            addLine(numbers.toString(), 18);
        }
        // The empty-queue note is added after the group lines and only when no group has anyone
        // waiting, so groups with zero waiting still show their headers.
        if (waitingTotal == 0) addLine(getString(R.string.pdp_queue_empty), 18);
        // Only queue-status text is cleared. A taken-number or input message stays until the next
        // such event replaces it.
        if (queueStatusShown) {
            queueStatusShown = false;
            statusText.setText("");
        }
    }

    /**
     * Appends one plain line to the queue list at sizeSp scaled pixels, in a fixed dark grey.
     */
    private void addLine(String text, int sizeSp) {
        TextView line = new TextView(this);
        line.setText(text);
        line.setTextSize(sizeSp);
        line.setTextColor(0xFF222222);
        queueList.addView(line);
    }

    /**
     * Takes a number for the typed party size, prints its ticket and shows it.
     */
    private void takeNumber() {
        String text = guestsEdit.getText().toString().trim();
        // isDigitsOnly is true for an empty string, which is why emptiness is checked separately.
        // Requiring fewer than four digits caps the party at 999 and keeps parseInt clear of
        // overflow. Example: "12" gives 12, while "0", "1a" and "1000" all give 0 and are refused.
        int guests = TextUtils.isDigitsOnly(text) && !text.isEmpty() && text.length() < 4
                ? Integer.parseInt(text) : 0;
        if (guests <= 0) {
            statusText.setText(R.string.pdp_guests_required);
            // The prompt counts as input status, so a later queue load leaves it on screen.
            queueStatusShown = false;
            return;
        }
        // Disabled until the reply arrives, so one tap sends one request.
        takeNumberButton.setEnabled(false);
        HttpParams params = HttpUtils.getHttpParams();
        params.put("guestsNum", guests);
        takeCall = HttpUtils.asyncWithUri(HttpUri.QUEUE_TAKE, params, status -> {
            // Cleared before the destroyed check, since onDestroy needs it only to cancel a call
            // that is still running.
            takeCall = null;
            if (isFinishing() || isDestroyed()) return;
            takeNumberButton.setEnabled(true);
            onNumberTaken(status);
        });
    }

    private void onNumberTaken(HttpStatus status) {
        // A ticket is parsed only from a successful reply with a body. The body is turned back
        // into JSON text and mapped onto ShopQueuePrintModel.
        ShopQueuePrintModel model = status.success && status.obj != null
                ? ObjectJsonMapper.parseJsonObject(status.obj.toString(), ShopQueuePrintModel.class)
                : null;
        if (model == null) {
            XLog.tag(TAG).e("取号失败：" + status.code + " " + status.msg);
            // The server's message is shown only for a failed reply that has one. A successful
            // reply whose body did not parse, or a failure with no message, shows the generic
            // failure text.
            statusText.setText(TextUtils.isEmpty(status.msg) || status.success
                    ? getString(R.string.request_failed) : status.msg);
            queueStatusShown = false;
            return;
        }
        XLog.tag(TAG).i("取号成功：" + model.getQueueSetName() + " " + model.getQueueCd()
                + "，前面还有" + model.getQueueNum() + "桌");
        guestsEdit.setText("");
        String taken = getString(R.string.pdp_taken, model.getQueueSetName(), model.getQueueCd(),
                model.getQueueNum());
        // A failed print still counts as a taken number: the ticket details stay on screen with a
        // note added.
        if (!PrintManager.getInstance().printShopSortTicket(this, model)) {
            taken += "\n" + getString(R.string.pdp_print_failed);
        }
        statusText.setText(taken);
        queueStatusShown = false;
        // Reloaded so that the new number appears in the list without waiting for an MQTT message.
        loadQueue();
    }
}
