/*
 * Keeps online orders received as JSON messages in a local SQLite database and republishes the
 * current business day's orders to registered listeners on the main thread. Each order has one row
 * per scope and order number, where the scope joins the service URL, merchant code and shop id.
 * apply and applyCall copy each message on the caller thread, process it on a single worker thread
 * and post the completion to the main thread after the database work. read hides orders that
 * JhpOnlineOrderRules.isPickup accepts once their two-minute display window ends, and schedules a
 * main-thread reload at the next expiry. playPickupVoice marks an order as pending so that its
 * display timer starts only when playback starts or fails.
 */
package com.talvatia.pay.saas.jhp.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.jhp.voice.VoiceCallInfo;
import com.talvatia.pay.saas.jhp.voice.VoiceSpeaker;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.UserModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** 按环境、商户和门店隔离的在线订单本地存储。 */
public final class JhpOnlineOrderStore extends SQLiteOpenHelper {
    /**
     * Called on the main thread, because publish posts the call there; audio is null unless a new
     * voice should be played.
     */
    public interface Listener {
        void onOnlineOrders(List<OrderItem> making, List<OrderItem> ready, VoiceCallInfo audio);
    }

    /**
     * handled is true when the message was stored or deliberately ignored, and false only when
     * processing threw.
     */
    public interface Completion {
        void onComplete(boolean messageHandled);
    }

    /**
     * Created lazily in get under the class lock; later contexts passed to get are ignored.
     */
    private static JhpOnlineOrderStore instance;
    private final Context appContext;
    /**
     * One thread runs every database read and write here, so the read-modify-write of an order in
     * apply never interleaves with another message.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    // 等待播报开始或启动失败的取餐订单，期间不按展示时长过滤。
    private final Set<String> pendingPickupVoices = new CopyOnWriteArraySet<>();
    /**
     * Six minutes, or 360000 ms; a send time further than this from the local clock, in either
     * direction, gets no pickup voice.
     */
    private static final long VOICE_MAX_AGE_MS = 1000L * 60L * 6L;
    // 待取展示 2 分钟，本机开始播报或未能启动播报时都从该时点开始计时。
    private static final long PICKUP_DISPLAY_MS = 1000L * 60L * 2L;
    /**
     * Held in a single field so removeCallbacks can cancel an earlier scheduled expiry before a
     * new one is posted.
     */
    private final Runnable pickupExpiry = this::reloadExpiredPickup;

    private JhpOnlineOrderStore(Context context) {
        // Schema version 3; onUpgrade brings version 1 and 2 databases up to the current tables.
        super(context.getApplicationContext(), "jhp_online_orders.db", null, 3);
        appContext = context.getApplicationContext();
    }

    public static synchronized JhpOnlineOrderStore get(Context context) {
        if (instance == null) instance = new JhpOnlineOrderStore(context);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key allows one row per order within a scope, and apply's CONFLICT_REPLACE
        // overwrites that row. A pickup_since of 0 means the display timer has not started.
        db.execSQL("CREATE TABLE orders (" +
                "scope TEXT NOT NULL, order_no TEXT NOT NULL, business TEXT NOT NULL, " +
                "state TEXT NOT NULL, send_time INTEGER NOT NULL, mqtt_id TEXT NOT NULL, " +
                "announced INTEGER NOT NULL, payload TEXT NOT NULL, " +
                "pickup_since INTEGER NOT NULL DEFAULT 0, " +
                "PRIMARY KEY(scope,order_no))");
        // The index columns match the filter and sort used in read.
        db.execSQL("CREATE INDEX orders_business ON orders(scope,business,state,send_time)");
        createCallTable(db);
    }

    private static void createCallTable(SQLiteDatabase db) {
        // Keyed by scope and event key, so a repeated call event fails to insert and is not
        // announced again.
        db.execSQL("CREATE TABLE call_events (scope TEXT NOT NULL, event_key TEXT NOT NULL, " +
                "received_at INTEGER NOT NULL, PRIMARY KEY(scope,event_key))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run cumulatively: a version 1 database gets the column and the call table, while a
        // version 2 database gets only the table.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE orders ADD COLUMN pickup_since INTEGER NOT NULL DEFAULT 0");
            // 低版本以发送时间作为待取展示的计时起点。
            db.execSQL("UPDATE orders SET pickup_since=send_time WHERE state='05'");
        }
        if (oldVersion < 3) {
            createCallTable(db);
        }
    }

    public void addListener(Listener listener) {
        // The set ignores a duplicate listener; registering does not trigger a reload.
        listeners.add(listener);
        XLog.tag("JhpOnlineOrders").i("在线订单页面注册监听 count=" + listeners.size());
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
        XLog.tag("JhpOnlineOrders").i("在线订单页面移除监听 count=" + listeners.size());
        // With no listener left, nothing would consume an expiry reload, so the pending one is
        // cancelled.
        if (listeners.isEmpty()) main.removeCallbacks(pickupExpiry);
    }

    private void reloadExpiredPickup() {
        if (!listeners.isEmpty() && JhpMode.isOnline(appContext)) reload();
    }

    /**
     * 播报开始或启动失败后才开始待取展示计时，两个回调只生效一次。
     */
    public void playPickupVoice(VoiceCallInfo audio) {
        // The scope comes from the user logged in now. The key scope|orderNo matches the one read
        // checks, so while it is pending read shows the order without applying the display timer.
        String scope = scope(LoginCtrl.getInstance().getUserModel());
        String orderNo = audio.orderNo;
        String voiceKey = scope + "|" + orderNo;
        pendingPickupVoices.add(voiceKey);
        // Shared by the start callback and the fallback so that only the first one to fire records
        // the timer.
        AtomicBoolean timerStarted = new AtomicBoolean();
        Runnable fallback = () -> {
            if (timerStarted.compareAndSet(false, true)) {
                finishPickupVoiceWait(scope, orderNo, false);
            }
        };
        // The first runnable reports that playback started and the second reports failure. When
        // mealSpeaker returns false, the fallback runs at once.
        if (!VoiceSpeaker.getInstance().mealSpeaker(audio,
                () -> {
                    if (timerStarted.compareAndSet(false, true)) {
                        finishPickupVoiceWait(scope, orderNo, true);
                    }
                }, fallback)) {
            fallback.run();
        }
    }

    private void finishPickupVoiceWait(String scope, String orderNo, boolean fromPlayback) {
        // Taken before queueing, so time spent waiting in the worker queue does not move the timer
        // start.
        long startedAt = System.currentTimeMillis();
        worker.execute(() -> {
            String voiceKey = scope + "|" + orderNo;
            // Returns when the key is no longer pending, for example after an earlier finish for
            // the same order, so pickup_since is written once per pending period.
            if (!pendingPickupVoices.contains(voiceKey)) return;
            try {
                ContentValues values = new ContentValues();
                values.put("pickup_since", startedAt);
                // Only a row still in state '05' is updated. Example: startedAt 1000000 gives
                // expiresAt 1120000.
                getWritableDatabase().update("orders", values, "scope=? AND order_no=? AND state='05'",
                        new String[]{scope, orderNo});
                XLog.tag("JhpOnlineOrders").i("取餐展示开始计时 orderNo=" + orderNo
                        + ", reason=" + (fromPlayback ? "本机开始播报" : "播报未能启动，使用本机结束时间")
                        + ", startTime=" + startedAt
                        + ", expiresAt=" + (startedAt + PICKUP_DISPLAY_MS));
            } catch (Exception e) {
                XLog.tag("JhpOnlineOrders").e("保存取餐播报时间失败 orderNo=" + orderNo, e);
            } finally {
                // Runs even when the update fails, so read applies the display window again; the
                // reload then publishes the new state.
                pendingPickupVoices.remove(voiceKey);
                main.post(() -> {
                    if (!listeners.isEmpty() && JhpMode.isOnline(appContext)) reload();
                });
            }
        });
    }

    /** 按当前营业日重新读取并发布在线订单。 */
    public void reload() {
        // The scope and business day are taken on the calling thread, and the worker only reads
        // and publishes them without audio.
        UserModel user = LoginCtrl.getInstance().getUserModel();
        String scope = scope(user);
        String business = user.getBusinessStartTime(System.currentTimeMillis());
        worker.execute(() -> {
            try {
                publish(scope, read(scope, business), null);
            } catch (Exception e) {
                XLog.tag("JhpOnlineOrders").e("恢复在线订单失败", e);
            }
        });
    }

    /**
     * 主动叫号只记录到叫号事件表并生成播报，不写入订单表。
     */
    public void applyCall(JSONObject call, Completion completion) {
        // The online mode is captured at receipt; a voice goes out only if the mode is online both
        // now and after processing.
        boolean onlineAtReceipt = JhpMode.isOnline(appContext);
        UserModel user = LoginCtrl.getInstance().getUserModel();
        String scope = scope(user);
        // The JSON is copied to a string and reparsed on the worker, so the later put of mealCode
        // changes only that copy.
        String callJson = call.toString();
        worker.execute(() -> {
            try {
                JSONObject item = new JSONObject(callJson);
                String orderNo = item.optString("orderNo");
                String callNo = item.optString("callNo");
                long now = System.currentTimeMillis();
                // A call for another shop, or one missing orderNo or callNo, is acknowledged as
                // handled and is not stored.
                if (!user.getShopId().equals(item.optString("shopId"))
                        || TextUtils.isEmpty(orderNo) || TextUtils.isEmpty(callNo)) {
                    XLog.tag("JhpOnlineOrders").w("忽略主动叫号：门店、必填字段或时效校验失败 orderNo=" + orderNo);
                    finish(completion, true);
                    return;
                }
                String mqttId = item.optString("mqttId");
                // Without a usable mqttId the key is built from the order and call numbers; for
                // example, order A12 with call 7 gives A12||7, so repeats of that call are
                // deduplicated.
                if (TextUtils.isEmpty(mqttId) || "0".equals(mqttId)) mqttId = orderNo + "||" + callNo;
                SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("scope", scope);
                values.put("event_key", mqttId);
                values.put("received_at", now);
                // A duplicate key keeps its first received_at and is not announced again.
                boolean fresh = db.insertWithOnConflict("call_events", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE) != -1;
                // Call events older than a day are removed.
                db.delete("call_events", "received_at<?",
                        new String[]{String.valueOf(now - DateUtils.DAY_IN_MILLIS)});
                // voice reads mealCode, so the call number is announced as the meal code.
                item.put("mealCode", callNo);
                VoiceCallInfo audio = voice(item);
                XLog.tag("JhpOnlineOrders").i("收到独立主动叫号 orderNo=" + orderNo
                        + ", callNo=" + callNo + ", eventKey=" + mqttId + ", online=" + onlineAtReceipt);
                // 展示只重新查询本地订单表；主动叫号表不参与该查询，也不会变成订单展示。
                List<OrderItem> rows = read(scope, user.getBusinessStartTime(now));
                // Both posts go to the main handler in this order, so the completion runs before
                // listeners get the rows.
                finish(completion, true);
                // Only a first-seen event gets a voice.
                publish(scope, rows,
                        fresh && onlineAtReceipt && JhpMode.isOnline(appContext) ? audio : null);
            } catch (Exception e) {
                XLog.tag("JhpOnlineOrders").e("主动叫号处理失败，等待补偿", e);
                finish(completion, false);
            }
        });
    }

    /** 在单线程中落库订单状态，由 JhpOnlineOrderRules.accept 拒绝重复或乱序消息。 */
    public void apply(JSONObject message, Completion completion) {
        // The business day captured here is used both for the cleanup and for the rows that are
        // published.
        boolean onlineAtReceipt = JhpMode.isOnline(appContext);
        UserModel user = LoginCtrl.getInstance().getUserModel();
        String scope = scope(user);
        String business = user.getBusinessStartTime(System.currentTimeMillis());
        String messageJson = message.toString();
        worker.execute(() -> {
            try {
                JSONObject incoming = new JSONObject(messageJson);
                // A message for another shop or merchant is acknowledged as handled without
                // touching the database.
                if (!user.getShopId().equals(incoming.optString("shopId"))
                        || !user.getMchntCd().equals(incoming.optString("mchntCd"))) {
                    finish(completion, true);
                    return;
                }
                String orderNo = incoming.optString("orderNo");
                String state = incoming.optString("orderSt");
                // A message missing orderNo or orderSt is acknowledged without being stored.
                if (TextUtils.isEmpty(orderNo) || TextUtils.isEmpty(state)) {
                    finish(completion, true);
                    return;
                }
                // A missing send time becomes 0 and a missing mqttId becomes an empty string.
                long sendTime = incoming.optLong("mqttSendTime", 0L);
                String mqttId = incoming.optString("mqttId", "");
                SQLiteDatabase db = getWritableDatabase();
                // The lookup, write and cleanup share one transaction, so an exception anywhere
                // leaves the table unchanged.
                db.beginTransaction();
                VoiceCallInfo audio = null;
                try {
                    JSONObject stored = new JSONObject();
                    // Defaults stand for an order not seen before: send time -1, no state, not
                    // announced and no timer.
                    long previousSendTime = -1L;
                    String previousMqttId = "";
                    String previousState = null;
                    boolean previousAnnounced = false;
                    long pickupSince = 0L;
                    try (Cursor cursor = db.query("orders", null, "scope=? AND order_no=?",
                            new String[]{scope, orderNo}, null, null, null)) {
                        if (cursor.moveToFirst()) {
                            previousSendTime = cursor.getLong(cursor.getColumnIndexOrThrow("send_time"));
                            previousMqttId = cursor.getString(cursor.getColumnIndexOrThrow("mqtt_id"));
                            previousState = cursor.getString(cursor.getColumnIndexOrThrow("state"));
                            previousAnnounced = cursor.getInt(
                                    cursor.getColumnIndexOrThrow("announced")) != 0;
                            pickupSince = cursor.getLong(cursor.getColumnIndexOrThrow("pickup_since"));
                            stored = new JSONObject(cursor.getString(
                                    cursor.getColumnIndexOrThrow("payload")));
                        }
                    }
                    // Whether to apply the message depends on the stored and incoming send time,
                    // mqtt id and state.
                    boolean accepted = JhpOnlineOrderRules.accept(previousSendTime, previousMqttId,
                            previousState, sendTime, mqttId, state);
                    boolean announce = false;
                    if (accepted) {
                        // Incoming fields overwrite stored ones and absent fields keep their
                        // earlier values, so a mealCode from an earlier message survives later
                        // updates.
                        Iterator<String> fields = incoming.keys();
                        while (fields.hasNext()) {
                            String field = fields.next();
                            stored.put(field, incoming.get(field));
                        }
                        // At most one announcement per order: the state must pass isPickup, the
                        // order must not be announced yet and a meal code must be known.
                        announce = JhpOnlineOrderRules.isPickup(state) && !previousAnnounced
                                && !TextUtils.isEmpty(stored.optString("mealCode"));
                        // Orders are filed by the business day of their send time, or of now when
                        // the send time is missing. An order from an earlier day is removed by the
                        // cleanup below when its business value sorts before the current one.
                        long effectiveSendTime = sendTime > 0 ? sendTime : System.currentTimeMillis();
                        String itemBusiness = user.getBusinessStartTime(effectiveSendTime);
                        ContentValues values = new ContentValues();
                        values.put("scope", scope);
                        values.put("order_no", orderNo);
                        values.put("business", itemBusiness);
                        values.put("state", state);
                        values.put("send_time", sendTime);
                        values.put("mqtt_id", mqttId);
                        // Once set, announced stays 1, including when the age or day checks below
                        // create no voice, so a late message is never announced afterwards.
                        values.put("announced", previousAnnounced || announce ? 1 : 0);
                        // The timer starts on the first move into a pickup state. A value already
                        // set by finishPickupVoiceWait or by the upgrade is kept, and because the
                        // old value is copied forward, leaving and re-entering pickup does not
                        // restart it.
                        if (JhpOnlineOrderRules.isPickup(state) && !JhpOnlineOrderRules.isPickup(previousState)
                                && pickupSince == 0L) {
                            pickupSince = System.currentTimeMillis();
                        }
                        values.put("pickup_since", pickupSince);
                        values.put("payload", stored.toString());
                        if (db.insertWithOnConflict("orders", null, values,
                                SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
                            // 抛错会进入外层 catch，事务不会提交。
                            throw new SQLiteException("Cannot store online order");
                        }
                        // Example: sent at 10:00:00 and processed at 10:05:59 is 359000 ms old, so
                        // a voice is made; at 10:06:01 it is not.
                        if (announce && sendTime > 0
                                && itemBusiness.equals(business)
                                && Math.abs(System.currentTimeMillis() - sendTime) <= VOICE_MAX_AGE_MS) {
                            audio = voice(stored);
                        }
                        if (JhpOnlineOrderRules.isPickup(state)) {
                            XLog.tag("JhpOnlineOrders").i("取餐播报判定 orderNo=" + orderNo
                                    + ", previousState=" + previousState
                                    + ", announced=" + previousAnnounced
                                    + ", mealCode=" + stored.optString("mealCode")
                                    + ", channelType=" + stored.optString("channelType")
                                    + ", takeout=" + isTakeOut(stored)
                                    + ", ageMs=" + (System.currentTimeMillis() - sendTime)
                                    + ", currentBusiness=" + itemBusiness.equals(business)
                                    + ", voiceCreated=" + (audio != null)
                                    + ", onlineAtReceipt=" + onlineAtReceipt);
                        }
                    } else {
                        XLog.tag("JhpOnlineOrders").i("忽略重复或乱序订单 orderNo=" + orderNo
                                + ", state=" + state + ", previousState=" + previousState
                                + ", mqttId=" + mqttId + ", previousMqttId=" + previousMqttId);
                    }
                    // 清理早于当前营业日的缓存。
                    db.delete("orders", "scope=? AND business<?", new String[]{scope, business});
                    // Only reached when no exception was thrown; endTransaction then commits, and
                    // otherwise it rolls back.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Read after commit, so listeners see the stored state.
                List<OrderItem> rows = read(scope, business);
                // 事务提交后才确认消息。
                finish(completion, true);
                // A voice made while online is dropped if the mode changed before this point.
                boolean autoVoice = onlineAtReceipt && JhpMode.isOnline(appContext);
                if (audio != null && !autoVoice) {
                    XLog.tag("JhpOnlineOrders").i("在线播报分发取消：叫号模式已变化 orderNo=" + audio.orderNo);
                }
                publish(scope, rows, autoVoice ? audio : null);
            } catch (Exception e) {
                XLog.tag("JhpOnlineOrders").e("在线订单落库失败，保留消息等待补偿", e);
                finish(completion, false);
            }
        });
    }

    /**
     * Returns rows for the scope and business day in states '03' or '05', newest send time first.
     * Pickup rows that are not pending a voice are hidden from pickup_since plus two minutes;
     * pickup_since 0 gives expiresAt 120000, which is already past, so such rows are hidden.
     */
    private List<OrderItem> read(String scope, String business) throws Exception {
        List<OrderItem> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        long nextExpiry = Long.MAX_VALUE;
        try (Cursor cursor = getReadableDatabase().query("orders", new String[]{"payload", "pickup_since"},
                "scope=? AND business=? AND state IN ('03','05')", new String[]{scope, business},
                null, null, "send_time DESC, order_no DESC")) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject(cursor.getString(0));
                if (JhpOnlineOrderRules.isPickup(item.optString("orderSt"))
                        && !pendingPickupVoices.contains(
                        scope + "|" + item.optString("orderNo"))) {
                    // The expiry is counted before the mealCode check, so rows without a meal code
                    // still schedule a reload.
                    long expiresAt = cursor.getLong(1) + PICKUP_DISPLAY_MS;
                    if (expiresAt <= now) continue;
                    nextExpiry = Math.min(nextExpiry, expiresAt);
                }
                if (TextUtils.isEmpty(item.optString("mealCode"))) continue;
                OrderItem order = new OrderItem(item.optString("mealCode"), item.optString("channelType"));
                order.orderNo = item.optString("orderNo");
                order.status = item.optString("orderSt");
                order.orderType = item.optString("orderType");
                order.isTakeOut = isTakeOut(item);
                result.add(order);
            }
        }
        long earliestExpiry = nextExpiry;
        // The earlier reload is cancelled and a new one is posted for the earliest expiry, waiting
        // at least 1 ms. Example: expiry 10:02:00 at 10:01:30 waits 30000 ms.
        main.post(() -> {
            main.removeCallbacks(pickupExpiry);
            if (earliestExpiry != Long.MAX_VALUE && !listeners.isEmpty()
                    && JhpMode.isOnline(appContext)) {
                main.postDelayed(pickupExpiry, Math.max(1L, earliestExpiry - System.currentTimeMillis()));
            }
        });
        return result;
    }

    /**
     * On the main thread the results are dropped if the user logged out or the scope changed after
     * the work was queued, so data from another shop or environment is not shown.
     */
    private void publish(String scope, List<OrderItem> rows, VoiceCallInfo audio) {
        main.post(() -> {
            if (!LoginCtrl.getInstance().isLogin()) {
                if (audio != null) {
                    XLog.tag("JhpOnlineOrders").i("在线播报分发取消：已退出登录 orderNo=" + audio.orderNo);
                }
                return;
            }
            if (!scope.equals(scope(LoginCtrl.getInstance().getUserModel()))) {
                if (audio != null) {
                    XLog.tag("JhpOnlineOrders").i("在线播报分发取消：环境或门店已变化 orderNo=" + audio.orderNo);
                }
                return;
            }
            List<OrderItem> making = new ArrayList<>();
            List<OrderItem> ready = new ArrayList<>();
            for (OrderItem order : rows) {
                // A status that passes neither rule is left out of both lists.
                if (JhpOnlineOrderRules.isMaking(order.status)) making.add(order);
                else if (JhpOnlineOrderRules.isPickup(order.status)) ready.add(order);
            }
            if (audio != null) {
                XLog.tag("JhpOnlineOrders").i("在线播报分发 orderNo=" + audio.orderNo
                        + ", mealCode=" + audio.mealCode
                        + ", listenerCount=" + listeners.size());
                if (listeners.isEmpty()) {
                    XLog.tag("JhpOnlineOrders").w("在线播报未送达：当前没有叫号页面监听 orderNo="
                            + audio.orderNo);
                }
            }
            // Every listener receives the same list instances and the same audio object.
            for (Listener listener : listeners) listener.onOnlineOrders(making, ready, audio);
        });
    }

    private void finish(Completion completion, boolean handled) {
        // A null completion is allowed; the callback always runs on the main thread.
        main.post(() -> {
            if (completion != null) completion.onComplete(handled);
        });
    }

    private static String scope(UserModel user) {
        // Values are joined with | in the order service URL, merchant code, shop id, so any change
        // among the three gives a new scope.
        return LMAppConfig.getSaasUrl(true) + "|" + user.getMchntCd() + "|" + user.getShopId();
    }

    /**
     * Builds the voice from the stored payload; the status is always "05", and the defaults are an
     * empty callVoiceType, autoCallMsg "0" and callCount 1.
     */
    private static VoiceCallInfo voice(JSONObject item) {
        VoiceCallInfo info = new VoiceCallInfo();
        info.orderNo = item.optString("orderNo");
        info.mealCode = item.optString("mealCode");
        info.channelType = item.optString("channelType");
        info.orderType = item.optString("orderType");
        info.isTakeOut = isTakeOut(item);
        info.status = "05";
        info.callVoiceType = item.optString("callVoiceType", "");
        info.autoCallMsg = item.optString("autoCallMsg", "0");
        info.callCount = item.optInt("callCount", 1);
        return info;
    }

    private static boolean isTakeOut(JSONObject item) {
        // A present, non-null takeoutFlag decides the result; otherwise the isTakeOut boolean is
        // used, defaulting to false.
        return item.has("takeoutFlag") && !item.isNull("takeoutFlag")
                ? JhpOnlineOrderRules.isTakeoutFlag(item.optString("takeoutFlag"))
                : item.optBoolean("isTakeOut", false);
    }
}
