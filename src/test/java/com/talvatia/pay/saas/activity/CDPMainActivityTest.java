/*
 * Runs the menu board end to end under Robolectric. After logging in as a menu-board account, it
 * waits for the board to draw the template and goods fetched from the SaaS server. It then changes
 * the server's template and goods and pushes MQTT messages through the app's default handler to
 * check each kind of refresh. Server state is changed only while holding its monitor. The steps
 * depend on each other: the failure step counts the goods requests made so far, and the
 * template-id steps come last because they clear the board.
 */
package com.talvatia.pay.saas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.talvatia.pay.saas.Await;
import com.talvatia.pay.saas.BoardTexts;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.StandIns;
import com.talvatia.pay.saas.TestLogin;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.stub.saas.MenuEndpoints;
import com.talvatia.stub.saas.SaasServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The menu board: a logged-in menu-board terminal draws its template with live goods and
 * prices from the SaaS stand-in and follows the refresh messages.
 */
@RunWith(RobolectricTestRunner.class)
public class CDPMainActivityTest {

    @Rule
    public final StandIns standIns = StandIns.saas();

    /** Hands an MQTT message to the app's default handler, as the MQTT client does. */
    private static void mqtt(String toObject) {
        // The payload is built by string concatenation as a JSON object with the code in toObject,
        // so a code must not contain quotes; the topic is a fixed dummy.
        MqttManager.getInstance().getDefaultHandler()
                .messageSuccess("topic", "{\"toObject\":\"" + toObject + "\"}");
    }

    @Test
    public void boardDrawsTemplateGoodsAndFollowsRefreshes() {
        SaasServer server = standIns.server();
        MenuEndpoints menu = MenuEndpoints.of(server);
        assertTrue(TestLogin.as("cdp01").success);
        CDPMainActivity activity = Robolectric.buildActivity(CDPMainActivity.class).setup().get();
        View board = activity.findViewById(R.id.emenuBoardView);
        View status = activity.findViewById(R.id.menuStatusLayout);
        TextView statusTitle = activity.findViewById(R.id.menuStatusTitle);
        TextView statusText = activity.findViewById(R.id.menuStatusText);
        // Right after setup, before any reply is drawn, the status layer shows the loading text.
        assertEquals(activity.getString(R.string.decoration_loading), statusText.getText().toString());

        // The template binds the medium tea; the large one is found through the goods and asked
        // for in a second request.
        Await.until(() -> BoardTexts.drawn(board).contains("(大杯)"));
        assertEquals(View.GONE, status.getVisibility());
        // The second request repeats the five template ids and appends G1001-L last, because that
        // id is only known once the first reply has come back.
        assertEquals(2, server.requests(HttpUri.GOODS_BY_IDS).size());
        assertEquals("[\"G1001\",\"G1001-M\",\"G1002\",\"G1003\",\"G1004\",\"G1001-L\"]",
                server.requests(HttpUri.GOODS_BY_IDS).get(1).get("goodsIds").toString());
        String standard = activity.getString(R.string.menu_standard_spec);
        List<String> texts = BoardTexts.drawn(board);
        // Only presence is checked, not order; the standard-spec label comes from resources, and
        // the failure message lists every drawn text.
        for (String expected : new String[]{"今日菜单", "招牌", "珍珠奶茶", "¥12", "(中杯)", "¥15", "(大杯)",
                "红烧牛肉面", "新品", "¥28", "(" + standard + ")", "加辣/加蛋", "香辣鸡翅", "¥18", "柠檬茶", "¥10"}) {
            assertTrue(expected + " in " + texts, texts.contains(expected));
        }

        // A template refresh message loads the template again, then its goods. A CR LF in a text
        // is one line break.
        synchronized (server.state()) {
            // Component 1 gets a text with a CR LF, and a component of type '028' whose picture
            // list holds an mp4 file URL is appended.
            JsonArray components = menu.template("T1001").getAsJsonArray("components");
            components.get(1).getAsJsonObject().getAsJsonObject("content").addProperty("text", "午市\r\n菜单");
            components.add(JsonParser.parseString("{componentType:'028',rect:{width:320,height:180},"
                    + "content:{picList:[{picUrl:'file:///sdcard/ad.mp4'}]}}"));
        }
        mqtt("52");
        Await.until(() -> BoardTexts.drawn(board).contains("菜单"));
        texts = BoardTexts.drawn(board);
        // The CR LF splits the text into two drawn entries, so the second part is the entry right
        // after the first.
        assertEquals("菜单", texts.get(texts.indexOf("午市") + 1));
        // The video is there again after the board is taken off the window and put back.
        ViewGroup parent = (ViewGroup) board.getParent();
        int index = parent.indexOfChild(board);
        parent.removeView(board);
        parent.addView(board, index);
        assertTrue(((ViewGroup) board).getChildAt(0) instanceof VideoView);
        // A stock change and a goods sync load the goods again.
        synchronized (server.state()) {
            // The first price becomes 1100, which the board shows as ¥11: prices are held in
            // hundredths, 1100 / 100 = 11.
            menu.goods("G1004").getAsJsonArray("prices").get(0).getAsJsonObject().addProperty("price", 1100);
        }
        mqtt("03");
        Await.until(() -> BoardTexts.drawn(board).contains("¥11"));
        synchronized (server.state()) {
            menu.goods("G1004").addProperty("goodsName", "冻柠茶");
        }
        mqtt("06");
        Await.until(() -> BoardTexts.drawn(board).contains("冻柠茶"));

        // Failed goods loads keep the board as it was. The second request starts only once the
        // first has failed.
        int loads = server.requests(HttpUri.GOODS_BY_IDS).size();
        menu.failGoodsLoads(2);
        synchronized (server.state()) {
            menu.goods("G1004").addProperty("goodsName", "热柠茶");
        }
        mqtt("03");
        mqtt("06");
        // The wait is on requests, not on drawn text, because a failed load draws nothing new; the
        // second name must then be absent and the status still hidden.
        Await.until(() -> server.requests(HttpUri.GOODS_BY_IDS).size() == loads + 2);
        texts = BoardTexts.drawn(board);
        assertTrue(texts.contains("冻柠茶"));
        assertFalse(texts.contains("热柠茶"));
        assertEquals(View.GONE, status.getVisibility());

        // No template id: the board is cleared and the status says so.
        LoginCtrl.getInstance().saveScreenInfo("CDP", "");
        mqtt("52");
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(activity.getString(R.string.decoration_template_id_empty), statusText.getText().toString());
        assertTrue(BoardTexts.drawn(board).isEmpty());
        // An id without a template: not configured.
        LoginCtrl.getInstance().saveScreenInfo("CDP", "T9999");
        mqtt("52");
        Await.until(() -> activity.getString(R.string.decoration_not_configured_title)
                .equals(statusTitle.getText().toString()));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(BoardTexts.drawn(board).isEmpty());
    }
}
