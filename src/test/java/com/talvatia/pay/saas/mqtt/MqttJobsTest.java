/*
 * Runs the app's MQTT jobs end to end under Robolectric: one mosquitto broker serves the whole
 * class, and the rule's server answers HTTP and records acknowledgements, held messages,
 * heartbeats, offline reports and log uploads. Each test logs in with TestLogin before anything
 * else, because publish() stamps every message with the logged-in user's merchant and shop.
 * Assertions wait with Await.until on board lists read by reflection, on server records or on
 * counted log lines. JhpOnlineOrderStore is a static singleton with its own worker, so setUp drops
 * it and drainStore flushes that worker and the main looper before side effects are counted.
 */
package com.talvatia.pay.saas.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvatia.pay.baselibrary.FULog;
import com.talvatia.pay.saas.Await;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.SpeechLog;
import com.talvatia.pay.saas.StandIns;
import com.talvatia.pay.saas.Started;
import com.talvatia.pay.saas.TestLogin;
import com.talvatia.pay.saas.activity.CDPMainActivity;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.activity.JHPMainActivity;
import com.talvatia.pay.saas.activity.MainActivityRouter;
import com.talvatia.pay.saas.activity.QRLoginActivity;
import com.talvatia.pay.saas.jhp.model.JhpMode;
import com.talvatia.pay.saas.jhp.model.JhpOnlineOrderStore;
import com.talvatia.pay.saas.jhp.model.OrderItem;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.stub.mqtt.MosquittoBroker;
import com.talvatia.stub.saas.MqttEndpoints;
import com.talvatia.stub.saas.SaasState;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The MQTT jobs with a logged-in user, a real broker (Debian's mosquitto, started here) and the
 * SaaS stand-in: JHP online orders, remote actions, and the login services.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttJobsTest {
    /**
     * Shared by every test, opened in startBroker and closed in stopBroker;
     * dropIsFollowedByReconnectAndMakeup points the broker property back at its url when it
     * finishes.
     */
    private static MosquittoBroker broker;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives each test a server, reached through server(), whose state the tests read and change.
     */
    @Rule
    public final StandIns standIns = StandIns.saas();

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = MosquittoBroker.startForApp();
    }

    @AfterClass
    public static void stopBroker() {
        broker.close();
    }

    @Before
    public void setUp() throws Exception {
        // The store is a singleton made with an earlier test's Application.
        Field store = JhpOnlineOrderStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        // The field is static, hence the null receiver; the next JhpOnlineOrderStore.get(app)
        // builds a new store for this test's application.
        store.set(null, null);
        // Lets logged() count only this test's lines.
        ShadowLog.clear();
    }

    @Test
    public void jhpOnlineOrdersReachStoreBoardVoiceAndServer() throws Exception {
        // The login has to come first, since publish() reads merchant and shop from the user
        // model.
        assertTrue(TestLogin.as("jhp01").success);
        // Online mode is set before the board is built, so the board lists the store's orders.
        JhpMode.setOnline(app, true);
        connect();
        JHPMainActivity board = Robolectric.buildActivity(JHPMainActivity.class).setup().get();
        // The board asks for makeup on start too: both answers are handled before the first publish.
        Await.until(() -> logged("MqttMakeupManager", "收到MQTT补偿消息") == 2);

        // Status '03' puts meal code A12 on the making list.
        String making = publish("{toObject:'00',orderNo:'O1',orderSt:'03',mealCode:'A12'}");
        Await.until(() -> codes(board, "makingOrders").equals(List.of("A12")));
        // The same order number with status '05' moves A12 to pickup, even though this message
        // carries no meal code.
        String ready = publish("{toObject:'00',orderNo:'O1',orderSt:'05'}");
        Await.until(() -> codes(board, "pickupOrders").equals(List.of("A12")));
        assertEquals(List.of(), codes(board, "makingOrders"));
        // The repeat below reuses this id, so its first acknowledgement has to be recorded before
        // it is sent.
        Await.until(() -> mqtt().acked().contains(ready));
        // A repeat of the ready message is acknowledged but not announced again.
        publishAs(ready, "{toObject:'00',orderNo:'O1',orderSt:'05'}");
        // Acknowledgements are recorded per delivery, so the repeat makes three: making, ready and
        // ready again.
        Await.until(() -> mqtt().acked().size() == 3);
        assertEquals(sorted(List.of(making, ready, ready)), sorted(mqtt().acked()));
        // Only the first ready message queued an announcement.
        assertEquals(1, announcements());

        // A call-number message is announced and listed nowhere.
        String call = publish("{toObject:'53',action:'CALL_NUMBER',orderNo:'O9',callNo:'C5'}");
        // Waiting for the acknowledgement as well as the announcement makes sure the call was
        // fully handled before the lists are read.
        Await.until(() -> announcements() == 2 && mqtt().acked().contains(call));
        assertEquals(List.of(), codes(board, "makingOrders"));
        assertEquals(List.of("A12"), codes(board, "pickupOrders"));
        // A redelivered call is acknowledged but not announced again.
        publishAs(call, "{toObject:'53',action:'CALL_NUMBER',orderNo:'O9',callNo:'C5'}");
        // The fifth acknowledgement is the repeated call.
        Await.until(() -> mqtt().acked().size() == 5);
        // The store's work and its main-thread posts must be done before the count, or a second
        // announcement could still be on its way.
        drainStore();
        assertEquals(2, announcements());

        // Sent while disconnected: kept by the server, fetched by the makeup request.
        MqttManager.getInstance().disconnect();
        // With no connection the server holds the message for this terminal instead of delivering
        // it.
        String missed = publish("{toObject:'00',orderNo:'O2',orderSt:'03',mealCode:'B7'}");
        assertEquals(1, mqtt().held(LMAppConfig.appSn).size());
        // The makeup request fetches the held message, which then goes through the same path as a
        // live one.
        MqttMakeupManager.getInstance().requestNow();
        Await.until(() -> codes(board, "makingOrders").equals(List.of("B7")));
        Await.until(() -> mqtt().acked().contains(missed));
        // Acknowledging it clears the server's hold.
        assertTrue(mqtt().held(LMAppConfig.appSn).isEmpty());
    }

    @Test
    public void remoteActionsDeleteUploadSwitchAndLogout() throws Exception {
        assertTrue(TestLogin.as("jhp01").success);
        connect();
        File log = new File(FULog.getLogDirectoryPath(), "old.log");
        // mkdirs() returns false when the directory already exists, hence the second check.
        assertTrue(log.getParentFile().mkdirs() || log.getParentFile().isDirectory());
        assertTrue(log.createNewFile());
        // actionType 6 is followed by the file disappearing.
        publish("{toObject:'09',actionType:6}");
        Await.until(() -> !log.exists());

        // actionType 2 with fileType 'log' makes the app upload to the server.
        publish("{toObject:'09',actionType:2,fileType:'log'}");
        Await.until(() -> standIns.server().state().logUploads().size() == 1);
        // The next upload (in any test) is refused until the app has handled this one's reply.
        Await.until(() -> logged("MqttDefaultHandler", "远程日志上传结果") > 0);

        // actionType 10 changes the screen type and starts the matching main activity.
        publish("{toObject:'09',actionType:10,modeType:'CDP',templateId:'T1001'}");
        Await.until(() -> "CDP".equals(LoginCtrl.getInstance().getScreenType()));
        assertEquals(CDPMainActivity.class.getName(), Started.nextActivity());
        // connectMode '0' leaves JHP offline.
        publish("{toObject:'09',actionType:10,modeType:'JHP',templateId:'T2001',connectMode:'0'}");
        Await.until(() -> "JHP".equals(LoginCtrl.getInstance().getScreenType()));
        assertFalse(JhpMode.isOnline(app));
        assertEquals(JHPMainActivity.class.getName(), Started.nextActivity());

        // The send time is now, because a logout more than a minute old is ignored.
        publish("{toObject:'09',actionType:3,sendTime:" + System.currentTimeMillis() + "}");
        Await.until(() -> !LoginCtrl.getInstance().isLogin());
        assertEquals(QRLoginActivity.class.getName(), Started.nextActivity());
        assertFalse(MqttManager.getInstance().isConnected());
        // All five remote actions are acknowledged, the logout included, although it also closed
        // the connection.
        Await.until(() -> mqtt().acked().size() == 5);
    }

    @Test
    public void loginServicesConnectAndBeatUntilLogout() {
        assertTrue(TestLogin.as("cdp01").success);
        // Starts the connection and the heartbeat without going through an activity.
        MainActivityRouter.startLoginServices();
        Await.until(() -> MqttManager.getInstance().isConnected());
        SaasState.Terminal terminal = standIns.server().state().terminal(LMAppConfig.appSn);
        // The first beat is sent without advancing the clock.
        Await.until(() -> terminal.heartbeats == 1);
        // Sixty seconds of main-looper time brings exactly one more beat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Await.until(() -> terminal.heartbeats == 2);

        MainActivityRouter.logoutToQrLogin(app);
        // Logging out reports the terminal offline once.
        Await.until(() -> terminal.offlineReports == 1);
        assertFalse(MqttManager.getInstance().isConnected());
        assertFalse(LoginCtrl.getInstance().isLogin());
        assertEquals(QRLoginActivity.class.getName(), Started.nextActivity());
        // Three more minutes bring no beat, so the heartbeat stopped with the logout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(2, terminal.heartbeats);
    }

    @Test
    public void dropIsFollowedByReconnectAndMakeup() throws Exception {
        assertTrue(TestLogin.as("cdp01").success);
        // This test needs a broker it can kill and restart without touching the shared one.
        MosquittoBroker own = MosquittoBroker.startForApp();
        try {
            connect();
            // Connection changes in the order they happened.
            List<Boolean> states = new ArrayList<>();
            MqttManager.getInstance().addListener(new MqttManager.Listener() {
                @Override
                public void onConnectionChanged(boolean connected, String reason) {
                    states.add(connected);
                }

                @Override
                public void onMessage(String topic, String payload) {
                }
            });
            List<String> synced = new ArrayList<>();
            MqttManager.getInstance().getDefaultHandler().addListener(new MqttDefaultHandler.Listener() {
                @Override
                public void onSyncProduct(String topic, JSONObject json) {
                    synced.add(json.optString("mqttId"));
                }
            });
            // Closing the broker drops the app's connection.
            own.close();
            Await.until(() -> !MqttManager.getInstance().isConnected());
            // Published while the app is down, so the server holds it for the makeup request after
            // the reconnect.
            String missed = publish("{toObject:'06'}");
            // The same port, so the app's configured address reaches it again.
            own = MosquittoBroker.start(own.port);
            // Advances the looper by the reconnect delay so the scheduled reconnect runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MqttManager.RECONNECT_DELAY_MS));
            Await.until(() -> synced.contains(missed) && mqtt().acked().contains(missed));
            // One drop and one reconnect, with no flapping in between.
            assertEquals(List.of(false, true), states);
            // A failed config fetch drops the link and connects again with the stored config.
            System.clearProperty(MqttEndpoints.BROKER_PROPERTY);
            UserLoginManager.getInstance().mqttConfig(false, null);
            // The failed fetch makes one more drop and reconnect, four changes in all.
            Await.until(() -> states.size() == 4);
            assertEquals(List.of(false, true, false, true), states);
        } finally {
            // own was replaced after the restart, so this closes the broker that is running.
            own.close();
            System.setProperty(MqttEndpoints.BROKER_PROPERTY, broker.url());
        }
    }

    @Test
    public void handlerFiltersStaleMessagesAndAcksOnlyInItsLogin() throws Exception {
        assertTrue(TestLogin.as("jhp01").success);
        // The handler is called directly here, without the broker.
        MqttDefaultHandler handler = MqttManager.getInstance().getDefaultHandler();
        List<String> synced = new ArrayList<>();
        MqttDefaultHandler.Listener listener = new MqttDefaultHandler.Listener() {
            @Override
            public void onSyncProduct(String topic, JSONObject json) {
                synced.add(json.optString("mqttId"));
            }
        };
        handler.addListener(listener);
        long now = System.currentTimeMillis();
        // Over six minutes old: acknowledged, seen by no listener; without a send time: never stale.
        handler.messageSuccess("t", "{toObject:'06',mqttId:'S1',mqttSendTime:" + (now - 361_000) + "}");
        handler.messageSuccess("t", "{toObject:'06',mqttId:'S2'}");
        // 300,000 ms is five minutes, inside the limit, so S3 reaches the listener.
        handler.messageSuccess("t", "{toObject:'06',mqttId:'S3',mqttSendTime:" + (now - 300_000) + "}");
        // A remote logout over a minute old: ignored.
        handler.messageSuccess("t", "{toObject:'09',actionType:3,mqttId:'L1',sendTime:" + (now - 61_000) + "}");
        // All four are acknowledged, stale or not.
        Await.until(() -> mqtt().acked().size() == 4);
        assertEquals(List.of("S2", "S3"), synced);
        assertTrue(LoginCtrl.getInstance().isLogin());
        handler.removeListener(listener);

        // An order stored after the login ended is not acknowledged: the server keeps it.
        handler.messageSuccess("t", "{toObject:'00',orderNo:'O1',orderSt:'03',mqttId:'O1',"
                + "mchntCd:'M10001',shopId:'S20001'}");
        // The logout comes before the store's worker has finished, so the order is stored after
        // the login ended.
        LoginCtrl.getInstance().logout();
        drainStore();
        // Nothing is recorded for an empty id, as the final list shows.
        MqttReplyManager.acknowledge("");
        // A marker: once it is recorded, an acknowledgement sent before it would be too, so O1's
        // absence means something.
        MqttReplyManager.acknowledge("after");
        Await.until(() -> mqtt().acked().contains("after"));
        // Neither O1 nor "" is among the acknowledgements.
        assertEquals(List.of("L1", "S1", "S2", "S3", "after"), sorted(mqtt().acked()));
    }

    @Test
    public void storeKeepsOrdersInScopeAndTerminalStatesFinal() throws Exception {
        assertTrue(TestLogin.as("jhp01").success);
        JhpMode.setOnline(app, true);
        JhpOnlineOrderStore store = JhpOnlineOrderStore.get(app);
        List<String> lists = new ArrayList<>();
        // Each call is logged as the list strings of making and ready codes, for example "[A1][]",
        // with " voice A1" when an announcement comes with it.
        store.addListener((making, ready, audio) -> lists.add(codes(making) + "" + codes(ready)
                + (audio == null ? "" : " voice " + audio.mealCode)));
        List<Boolean> handled = new ArrayList<>();
        long t = System.currentTimeMillis();
        String[][] steps = {
                {"03", "S20001"}, // making
                {"05", "S20001"}, // ready, announced
                {"03", "S20001"}, // pickup never returns to making
                {"06", "S20001"}, // finished: off the board
                {"05", "S20001"}, // nothing after a final state
                {"03", "S99999"}, // another shop's order: not stored
        };
        for (int i = 0; i < steps.length; i++) {
            JSONObject order = new JSONObject("{orderNo:'O1',mealCode:'A1',mchntCd:'M10001'}")
                    .put("orderSt", steps[i][0]).put("shopId", steps[i][1])
                    .put("mqttId", "m" + i).put("mqttSendTime", t + i);
            // The callback records whether the store took each message as handled.
            store.apply(order, handled::add);
            drainStore();
        }
        // Every message is handled, the other shop's order included, although that one isn't
        // stored.
        assertEquals(List.of(true, true, true, true, true, true), handled);
        // Five list changes for six steps: the other shop's order brings none, and the status
        // after finished still reports an empty board.
        assertEquals(List.of("[A1][]", "[][A1] voice A1", "[][A1]", "[][]", "[][]"), lists);
    }

    /** The MQTT side of the SaaS stand-in. */
    private MqttEndpoints mqtt() {
        return MqttEndpoints.of(standIns.server());
    }

    /** Connects, and lets the makeup request of the new connection pass before any publish. */
    private void connect() {
        // The same config request the login path makes.
        UserLoginManager.getInstance().mqttConfig(false, null);
        // Both are awaited, so no test publish can race the makeup reply of the new connection.
        Await.until(() -> MqttManager.getInstance().isConnected()
                && !standIns.server().requests(HttpUri.MQTT_MAKEUP).isEmpty());
    }

    /** Publishes to this terminal, in the user's merchant and shop; returns the mqttId. */
    private String publish(String json) {
        JsonObject message = JsonParser.parseString(json).getAsJsonObject();
        message.addProperty("mchntCd", LoginCtrl.getInstance().getUserModel().getMchntCd());
        message.addProperty("shopId", LoginCtrl.getInstance().getUserModel().getShopId());
        return mqtt().publish(LMAppConfig.appSn, message);
    }

    private void publishAs(String mqttId, String json) {
        // Puts the given mqttId first in the message so the server records a redelivery of that
        // id; it assumes the fixture has one opening brace, since every brace is replaced.
        publish(json.replace("{", "{mqttId:'" + mqttId + "',"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> codes(JHPMainActivity board, String field) {
        try {
            // The board's lists are private fields, so they are read by name.
            Field list = JHPMainActivity.class.getDeclaredField(field);
            list.setAccessible(true);
            return codes((List<OrderItem>) list.get(board));
        } catch (ReflectiveOperationException e) {
            // Turns a missing or unreadable field into a test failure.
            throw new AssertionError(e);
        }
    }

    private static List<String> codes(List<OrderItem> orders) {
        List<String> codes = new ArrayList<>();
        for (OrderItem order : orders) codes.add(order.mealCode);
        return codes;
    }

    private static List<String> sorted(List<String> ids) {
        // Sorting a copy keeps the server's list as it is and compares acknowledgements without
        // regard to arrival order.
        List<String> copy = new ArrayList<>(ids);
        Collections.sort(copy);
        return copy;
    }

    /** Lets the store's worker finish, and its results reach the main thread. */
    private void drainStore() throws Exception {
        Field worker = JhpOnlineOrderStore.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(JhpOnlineOrderStore.get(app))).submit(() -> { }).get();
        // Then the callbacks the store posted to the main thread are run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lines the app logged under tag that start with prefix. */
    private static long logged(String tag, String prefix) {
        // Counts the matching lines among those recorded since setUp cleared the log.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(prefix)).count();
    }

    /** The announcements queued on SpeechPlayer. */
    private static int announcements() {
        return SpeechLog.enqueued().size();
    }
}
