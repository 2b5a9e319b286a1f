/*
 * Not a stand-in: the host of README's start command. It starts the stand-ins (the SaaS back end,
 * the MQTT broker, the shop's main cashier), starts the app in Robolectric from its launcher
 * activity and prints each screen it reaches with its visible text. On the QR login screen it
 * plays the phone: the account of -Dstart.account (cdp01, jhp01, pdp01 or other01; pdp01 when not
 * given) scans the code and confirms. Test code.
 */
package com.talvatia.stub;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.stub.cashier.CashierServer;
import com.talvatia.stub.mqtt.MosquittoBroker;
import com.talvatia.stub.saas.SaasServer;
import com.talvatia.stub.saas.SaasState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        String account = System.getProperty("start.account", "pdp01");
        SaasServer server = SaasServer.startForApp();
        MosquittoBroker broker = MosquittoBroker.startForApp();
        CashierServer cashier = new CashierServer("127.0.0.1", CashierServer.PORT);
        cashier.start();
        for (String line : Files.readAllLines(Paths.get("stubs/server/data/cashier/orders.txt"),
                StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) cashier.command(line);
        }
        System.out.println("stand-ins: SaaS " + server.baseUrl() + ", MQTT " + broker.url()
                + ", cashier 127.0.0.1:" + CashierServer.PORT);
        try {
            // The host's device has shared storage, and the app may use all of it.
            ShadowEnvironment.addExternalDir("sdcard");
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = open(launch);
            while (screen != null) {
                Activity current = screen;
                if (current.getClass().getSimpleName().equals("QRLoginActivity")) {
                    ImageView code = current.findViewById(R.id.qrCodeView);
                    run(() -> code.getDrawable() != null, 10_000);
                    print(current);
                    phoneLogsIn(server.state(), account, current);
                }
                run(() -> shadowOf(app).peekNextStartedActivity() != null, 5_000);
                print(current);
                Intent next = shadowOf(app).getNextStartedActivity();
                screen = next == null ? null : open(next);
            }
        } finally {
            cashier.stop();
            broker.close();
            server.stop();
        }
    }

    /** The phone of account scans the screen's code and, once the screen names it, confirms. */
    private void phoneLogsIn(SaasState state, String account, Activity qrLogin) {
        String code = state.latestQr(LMAppConfig.appSn).verifyCode;
        System.out.println("[phone] " + account + " scans the QR code " + code);
        state.qrScan(code, account);
        TextView hint = qrLogin.findViewById(R.id.qrLoginTv);
        run(() -> hint.getText().toString().contains(account), 10_000);
        System.out.println("[phone] " + account + " confirms the login");
        state.qrConfirm(code);
    }

    /** Creates the screen of intent; null when it names none of the app's screens. */
    private Activity open(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            System.out.println("[system] " + intent.getAction());
            return null;
        }
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the app's clock on, 200 ms a step, with the stand-ins' answers arriving in between,
     * until condition holds or maxMillis of real time have passed.
     */
    private static void run(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Prints the screen's name and the text of its views that show, top to bottom. */
    private static void print(Activity screen) {
        List<String> lines = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), lines);
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String line : lines) System.out.println("  " + line);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private static void collect(View view, List<String> lines) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString().trim();
            if (shown.isEmpty() && view instanceof EditText && text.getHint() != null) {
                shown = "[" + text.getHint() + "]";
            }
            if (!shown.isEmpty()) lines.add(shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), lines);
        }
    }
}
