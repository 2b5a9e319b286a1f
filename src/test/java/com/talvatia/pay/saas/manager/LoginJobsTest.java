package com.talvatia.pay.saas.manager;

import com.google.gson.JsonObject;
import com.talvatia.pay.saas.Await;
import com.talvatia.pay.saas.R;
import com.talvatia.stub.saas.SaasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The jobs of configuration and login, against the SaaS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private SaasServer server;

    @Before
    public void setUp() {
        server = SaasServer.startForApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void versionCheckTellsListenerAndUser() {
        List<String> heard = new ArrayList<>();
        ApkUpdateManager manager = ApkUpdateManager.getInstance();
        manager.setOnApkUpdateListener(new ApkUpdateManager.OnApkUpdateListener() {
            @Override
            public void onNewVersion(boolean forceUpdate) {
                heard.add("new force=" + forceUpdate);
            }

            @Override
            public void onIgnoreVersion() {
                heard.add("ignore");
            }
        });
        // The server's version is this app's: nothing to do.
        manager.checkAppVersionOnStartup();
        Await.until(() -> heard.size() == 1);
        // A newer, forced version: the check from Settings also tells the user.
        JsonObject newer = server.state().version().deepCopy();
        newer.addProperty("versionCode", 2026112500L);
        newer.addProperty("versionName", "1.0.2");
        newer.addProperty("forceUpdate", true);
        server.state().setVersion(newer);
        manager.checkAppVersion(true);
        Await.until(() -> heard.size() == 2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_new_version, "1.0.2"),
                ShadowToast.getTextOfLatestToast());
        // A failed check lets start-up go on.
        server.stop();
        manager.checkAppVersionOnStartup();
        Await.until(() -> heard.size() == 3);
        assertEquals(List.of("ignore", "new force=true", "ignore"), heard);
        manager.setOnApkUpdateListener(null);
    }
}
