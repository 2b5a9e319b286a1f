/*
 * Builds a diagnostic screen whose controls each call one app service and echo the outcome to both
 * the log and the on-screen text. In onCreate it registers listeners with MqttManager and
 * JhpTcpClient. It also owns a DecorationManager and a SpeechPlayer. All of these are released in
 * onDestroy. Some state carries between buttons: the fetched template list feeds the save button,
 * and the last LAN scan feeds the connect button. Changes made here go into the shared app
 * settings rather than staying on this page: environment, printer addresses, chosen template and
 * language.
 */
package com.talvatia.pay.saas.activity.test;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.elvishew.xlog.XLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.activity.BaseActivity;
import com.talvatia.pay.saas.activity.LoginActivity;
import com.talvatia.pay.saas.config.AppEnvironment;
import com.talvatia.pay.saas.databinding.ActivityTestBinding;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.DecorationManager;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.model.ShopQueuePrintModel;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.print.PrintManager;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.tcp.JhpTcpClient;
import com.talvatia.pay.saas.voice.SpeechItem;
import com.talvatia.pay.saas.voice.SpeechPlayer;
import com.talvatia.pay.saas.ws.WsServerScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The test page: one control for each job of the app (environment, language, login, decoration,
 * MQTT, the cashier link, printing, cash box, voice), each driving the app's own code and telling
 * what it did in the log text.
 */
public class TestActivity extends BaseActivity {
    private static final String TAG = "TestActivity";
    /** The port of the main cashier on the LAN. */
    private static final int CASHIER_PORT = 46969;
    /** The languages of the sound packages, for the number announcement. */
    private static final String[] CALL_LANGUAGES = {"zh-CN", "yue-HK", "en-US", "ja-JP", "id-ID"};

    private ActivityTestBinding binding;
    private final DecorationManager decorationManager = new DecorationManager();
    /**
     * Ids of the last fetched template list, in the same order as the names in the spinner.
     */
    private final List<String> templateIds = new ArrayList<>();
    private SpeechPlayer speechPlayer;
    /**
     * Unlike cashierListener, these callbacks call log directly, without runOnUiThread.
     */
    private final MqttManager.Listener mqttListener = new MqttManager.Listener() {
        @Override
        public void onConnectionChanged(boolean connected, String reason) {
            log("MQTT 连接：" + connected + " " + reason);
        }

        @Override
        public void onMessage(String topic, String payload) {
            log("MQTT 消息：" + topic + " " + payload);
        }
    };
    /** The main cashiers the last scan found. */
    private final List<String> cashiers = new ArrayList<>();
    /**
     * JhpTcpClient callbacks are moved to the main thread before they touch the log view.
     */
    private final JhpTcpClient.Listener cashierListener = new JhpTcpClient.Listener() {
        @Override
        public void onStateChanged(JhpTcpClient.State state, String info) {
            runOnUiThread(() -> log("主收银连接：" + state + " " + info));
        }

        @Override
        public void onMessage(String json) {
            runOnUiThread(() -> log("主收银消息：" + json));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityTestBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Made for this page and closed in onDestroy.
        speechPlayer = new SpeechPlayer(this);
        binding.backButton.setOnClickListener(v -> finish());
        setUpEnvironment();
        binding.deviceText.setText(LMAppConfig.appSn + " / " + Build.MODEL);
        binding.chineseButton.setOnClickListener(v -> switchLanguage(Locale.SIMPLIFIED_CHINESE));
        binding.englishButton.setOnClickListener(v -> switchLanguage(Locale.US));
        binding.loginButton.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));

        // Logs the component count of the device's current template. The id in the message is read
        // again when the answer arrives.
        binding.decorationInfoButton.setOnClickListener(v -> decorationManager.load(
                LoginCtrl.getInstance().getTemplateId(), (success, message, data) -> log("装修模板 "
                        + LoginCtrl.getInstance().getTemplateId() + "：" + (success
                        ? data.components.size() + " 个组件" : "加载失败 " + message))));
        binding.decoMchntTempListButton.setOnClickListener(v -> loadTemplateList());
        binding.saveDecorationTemplateButton.setOnClickListener(v -> {
            int chosen = binding.decorationTemplateSpinner.getSelectedItemPosition();
            // getSelectedItemPosition gives -1 when the spinner has no items, so saving before a
            // list is fetched is refused here.
            if (chosen < 0 || chosen >= templateIds.size()) {
                log("请先获取模板列表");
                return;
            }
            // Keeps the current screen type and changes only the template id.
            LoginCtrl.getInstance().saveScreenInfo(LoginCtrl.getInstance().getScreenType(),
                    templateIds.get(chosen));
            log("已保存模板 " + templateIds.get(chosen));
        });

        // The MQTT config is asked for again; a new or a dropped one makes MqttManager connect.
        MqttManager.get(this).addListener(mqttListener);
        // mqttConfig(false, ...) asks the server for the MQTT config again. Its result is only
        // logged here; connection changes arrive through mqttListener.
        binding.mqttButton.setOnClickListener(v -> UserLoginManager.getInstance().mqttConfig(false,
                status -> log("MQTT 配置：" + (status.success ? "已获取" : status.msg))));

        // Both registrations are on singletons that outlive this page, hence their removal in
        // onDestroy.
        JhpTcpClient.get().addListener(cashierListener);
        binding.wsScanButton.setOnClickListener(v -> {
            // The current server IP is passed to the scan. A false return is logged as a scan
            // already in progress.
            if (!WsServerScanner.get().scanAll(CASHIER_PORT, JhpTcpClient.get().getServerIp(), ips -> {
                // The found list replaces the old one, so connect always uses the latest scan.
                cashiers.clear();
                cashiers.addAll(ips);
                log("扫描到主收银：" + ips);
            })) {
                log("扫描进行中");
            }
        });
        binding.wsConnectButton.setOnClickListener(v -> {
            if (cashiers.isEmpty()) {
                log("请先扫描主收银");
                return;
            }
            // Only the first cashier found is tried.
            JhpTcpClient.get().connect(cashiers.get(0), CASHIER_PORT);
        });
        // Stops both the scanner and the TCP link, whatever state each is in.
        binding.wsStopButton.setOnClickListener(v -> {
            WsServerScanner.get().stop();
            JhpTcpClient.get().stop();
            log("已停止扫描并断开主收银");
        });

        // The fields show the stored printer addresses. Saving trims the text, writes it into the
        // shared device config and persists it with saveLocal.
        binding.networkAddressInput.setText(SSAppConfig.getDeviceConfig().getNetTicket());
        binding.bluetoothAddressInput.setText(SSAppConfig.getDeviceConfig().getBlTicket());
        binding.saveNetworkButton.setOnClickListener(v -> {
            SSAppConfig.getDeviceConfig().setNetTicket(binding.networkAddressInput.getText().toString().trim());
            SSAppConfig.saveLocal();
            log("已保存网络打印机：" + SSAppConfig.getDeviceConfig().getNetTicket());
        });
        binding.saveBluetoothButton.setOnClickListener(v -> {
            SSAppConfig.getDeviceConfig().setBlTicket(binding.bluetoothAddressInput.getText().toString().trim());
            SSAppConfig.saveLocal();
            log("已保存蓝牙打印机：" + SSAppConfig.getDeviceConfig().getBlTicket());
        });
        binding.networkButton.setOnClickListener(v -> {
            // getActiveNetworkInfo is null when there is no network, which is logged as not
            // connected.
            NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            log("网络：" + (network != null && network.isConnected() ? network.getTypeName() : "未连接")
                    + "，SaaS 地址：" + LMAppConfig.getSaasUrl());
        });
        binding.networkPrintButton.setOnClickListener(v -> testPrint(DeviceConnectType.NETWORK));
        binding.bluetoothPrintButton.setOnClickListener(v -> testPrint(DeviceConnectType.BLTTOCH));
        binding.usbPrintButton.setOnClickListener(v -> testPrint(DeviceConnectType.USB));
        // Uses the connection type stored as the ticket device in the device config.
        binding.printTestButton.setOnClickListener(v -> testPrint(DeviceConnectType
                .getDeviceConnectType(SSAppConfig.getDeviceConfig().getTicketDevice())));
        binding.usbDeviceListButton.setOnClickListener(v -> {
            List<String> names = new ArrayList<>();
            for (UsbDevice device : SSDeviceManager.getInstance().getUsbDeviceList(this)) {
                names.add(device.getDeviceName());
            }
            log("USB 设备：" + names);
        });
        binding.canPrintButton.setOnClickListener(v -> log("能否打印："
                + SSDeviceManager.getInstance().getTicketTask().isCanTask()));
        // Prints a fixed sample ticket through the same PrintManager call that the queue screen
        // uses, and logs whether printing succeeded.
        binding.printQueueButton.setOnClickListener(v -> {
            ShopQueuePrintModel ticket = new ShopQueuePrintModel();
            ticket.setQueueSetName("小桌");
            ticket.setQueueCd("A001");
            ticket.setGuestsNum(2);
            ticket.setQueueNum(3);
            ticket.setQrCode("https://127.0.0.1/queue/A001");
            log("打印排队小票：" + PrintManager.getInstance().printShopSortTicket(this, ticket));
        });
        binding.openCashBoxButton.setOnClickListener(v -> log("打开钱箱："
                + SSDeviceManager.getInstance().openCashBox()));

        binding.pcmCallLanguage.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, CALL_LANGUAGES));
        binding.pcmCallButton.setOnClickListener(v -> callNumber());
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed because MqttManager and JhpTcpClient outlive this page.
        decorationManager.cancel();
        JhpTcpClient.get().removeListener(cashierListener);
        MqttManager.get(this).removeListener(mqttListener);
        speechPlayer.close();
        super.onDestroy();
    }

    /**
     * Lists the environments; choosing another one switches LMAppConfig to it, which forgets the
     * cloud config's addresses.
     */
    private void setUpEnvironment() {
        AppEnvironment[] environments = AppEnvironment.values();
        List<String> titles = new ArrayList<>();
        for (AppEnvironment environment : environments) titles.add(environment.title);
        binding.environmentSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, titles));
        // The current environment is selected before the listener is attached.
        binding.environmentSpinner.setSelection(LMAppConfig.getEnvironment().ordinal(), false);
        showEnvironment();
        binding.environmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A spinner also reports its initial selection once laid out. This check turns
                // that report, and re-choosing the current environment, into a no-op.
                if (environments[position] == LMAppConfig.getEnvironment()) return;
                LMAppConfig.setEnvironment(environments[position]);
                showEnvironment();
                log("已切换环境：" + LMAppConfig.getEnvironmentName());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void showEnvironment() {
        binding.environmentText.setText(LMAppConfig.getEnvironmentName() + " "
                + LMAppConfig.getCloudConfigUrl());
    }

    /**
     * Sets the app's resources to locale, which I18nUtils reads too, and shows this page again in
     * it.
     */
    private void switchLanguage(Locale locale) {
        // The default locale, the application resources and this page's resources are all
        // switched, so text looked up through any of them follows the new language.
        Locale.setDefault(locale);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(locale);
        getApplicationContext().getResources().updateConfiguration(config,
                getResources().getDisplayMetrics());
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        XLog.tag(TAG).i("切换语言 " + locale.toLanguageTag());
        // recreate builds the page again under the new configuration.
        recreate();
    }

    /**
     * Asks the back end for the merchant's decoration templates and offers their names; the ids
     * are kept in the same order for saving.
     */
    private void loadTemplateList() {
        HttpUtils.asyncWithUri(HttpUri.DECORATION_TEMP_LIST, HttpUtils.getHttpParams(), status -> {
            // Only a JSON array counts as a list; anything else is logged as a failure with the
            // server's message.
            if (!status.success || !(status.obj instanceof JsonArray)) {
                log("模板列表获取失败：" + status.msg);
                return;
            }
            // Cleared only after a good reply, so a failed fetch leaves the previous list and
            // spinner usable for saving.
            templateIds.clear();
            List<String> names = new ArrayList<>();
            for (JsonElement element : (JsonArray) status.obj) {
                JsonObject template = element.getAsJsonObject();
                templateIds.add(template.get("templateId").getAsString());
                names.add(template.get("templateName").getAsString());
            }
            binding.decorationTemplateSpinner.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, names));
            log("模板列表：" + names);
        });
    }

    /**
     * The log only records that a test print was requested, not whether it printed.
     */
    private void testPrint(DeviceConnectType type) {
        PrintManager.getInstance().testTicketPrint(type);
        log("测试打印：" + type);
    }

    /**
     * Speaks the typed number in the chosen language: SpeechPlayer reads the language from the
     * context it is given.
     */
    private void callNumber() {
        Configuration config = new Configuration(getResources().getConfiguration());
        // Math.max turns the -1 of a spinner with no selection into the first language, zh-CN.
        config.setLocale(Locale.forLanguageTag(CALL_LANGUAGES[
                Math.max(0, binding.pcmCallLanguage.getSelectedItemPosition())]));
        String number = binding.pcmCallNumber.getText().toString().trim();
        try {
            // A configuration context carries the chosen locale without changing the language of
            // the page or the app.
            speechPlayer.enqueue(createConfigurationContext(config),
                    Collections.singletonList(SpeechItem.number(number)));
            log("语音叫号：" + number + " " + config.locale.toLanguageTag());
        } catch (RuntimeException e) {
            log("语音叫号失败：" + e.getMessage());
        }
    }

    private void log(String text) {
        XLog.tag(TAG).i(text);
        // Appends to a view, so callbacks from other threads post here through runOnUiThread, as
        // cashierListener does.
        binding.logText.append(text + "\n");
    }
}
