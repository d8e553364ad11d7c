/*
 * Calls Sdk's static entry points with JSON strings from the game and checks two outputs: the
 * lines logged for each SDK call and the pipe-separated messages sent back to the game. pay,
 * submitGameInfo and invoke choose an SDK call from a field in the JSON, and malformed JSON
 * produces neither output. Activity results and lifecycle steps are also checked to reach the SDK
 * through the game's activity.
 */
package com.belberio.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.belberio.sgyxg.GameTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SdkTest extends GameTest {

    /**
     * Left without its closing brace, so each test can append an orderType or just close it.
     */
    private static final String PAY = "{\"userName\":\"u1\",\"serverId\":\"s1\",\"roleId\":\"r1\",\"productName\":\"Gems\","
            + "\"productId\":\"gem_60\",\"price\":\"6\",\"attach\":\"o-1\"";

    @Test
    public void loginAnswersTheGameAndLogoutTurnsAutoLoginOff() {
        // An empty JSON login answers the game at once with a guest login.
        Sdk.login("{}");
        assertEquals(Arrays.asList("LOGIN_CALLBACK|guest|false|"), gameMessages());

        Sdk.logout();
        // Logout turns auto-login off, and the game then gets LOGOUT.
        assertTrue(logs("EyouSDK").contains("setAutoLoginStauts false"));
        assertEquals("LOGOUT", gameMessages().get(1));
    }

    @Test
    public void payMapsTheGamesKeysAndRoutesByOrderType() {
        Sdk.pay(PAY + "}");
        Sdk.pay(PAY + ",\"orderType\":\"free\"}");
        Sdk.pay(PAY + ",\"orderType\":\"morePay\"}");

        List<String> sdk = logs("EyouSDK");
        // Keys are mapped as userName to sdkuid, productId to googleSku, price to amount and
        // attach to cpOrderId. No orderType goes to eyouPay, free goes to freePurchase, and
        // morePay logs only server, role and user.
        String param = "sdkuid=u1 serverId=s1 roleid=r1 product=Gems googleSku=gem_60 amount=6 cpOrderId=o-1 unpaid";
        assertTrue(sdk.contains("eyouPay " + param));
        assertTrue(sdk.contains("freePurchase " + param));
        assertTrue(sdk.contains("morePay s1|r1|u1| unpaid"));
        // Paying sends nothing back to the game by itself.
        assertTrue(gameMessages().isEmpty());
    }

    @Test
    public void payWithBadJsonSendsNothing() {
        int before = logs("EyouSDK").size();
        Sdk.pay("{");
        assertEquals(before, logs("EyouSDK").size());
        assertTrue(gameMessages().isEmpty());
    }

    @Test
    public void submitGameInfoTracksEventsAndAnswersServiceInfo() {
        Sdk.submitGameInfo("{\"serverId\":\"s1\",\"roleId\":\"r1\",\"userName\":\"u1\",\"roleLevel\":\"12\",\"event\":\"levelUp\"}");
        // Any other event is tracked with server, role, user, level and the event name.
        assertTrue(logs("EyouSDK").contains("track s1|r1|u1|12|levelUp"));

        Sdk.submitGameInfo("{\"serverId\":\"s1\",\"roleId\":\"r1\",\"userName\":\"u1\",\"event\":\"initEyouServiceInfo\"}");
        assertTrue(logs("EyouSDK").contains("initEyouServiceInfo s1|r1|u1"));
        // The service info callback reaches the game with four false flags.
        assertEquals(Arrays.asList("EYOU_SERVICE_INFO_CALLBACK|false|false|false|false"), gameMessages());
    }

    @Test
    public void invokeReachesEachNamedFeature() {
        String who = ",\"serverId\":\"s1\",\"roleId\":\"r1\",\"userName\":\"u1\"}";
        for (String name : new String[]{"openCustomerService", "goGooglePlay", "startForGift", "morePay", "unknown"}) {
            Sdk.invoke("{\"invokeName\":\"" + name + "\"" + who);
        }
        Sdk.invoke("{\"serverId\":\"s1\"}");

        // The last four log lines are exactly those of the four known names, so neither the
        // unknown name nor the call without invokeName logs anything.
        List<String> sdk = logs("EyouSDK");
        assertEquals(Arrays.asList("openCustomerService s1|r1|u1", "goGooglePlay com.belberio.sdk.belberio",
                "startForGift s1|r1|u1", "morePay s1|r1|u1| unpaid"), sdk.subList(sdk.size() - 4, sdk.size()));
    }

    @Test
    public void exitGameShowsTheDialogAndCancelClosesIt() {
        Sdk.exitGame();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
        assertEquals("确定要退出游戏吗？", shadowOf(dialog).getMessage().toString());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Cancel dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lifecycleAndResultsReachTheSdk() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(pick, 5);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        game.pause().resume().destroy();

        List<String> sdk = logs("EyouSDK");
        // Request code 5 and RESULT_OK, whose value is -1, are forwarded as 5|-1.
        assertTrue(sdk.contains("onActivityResult 5|-1"));
        // There are two onResume lines after one explicit resume, so an earlier resume reached the
        // SDK too.
        assertEquals(2, sdk.stream().filter("onResume"::equals).count());
        assertTrue(sdk.contains("onDestroy"));
    }

    @Test
    public void manifestMetaData() {
        assertEquals("com.belberio.sgyxg.MainActivity", Sdk.getManifestsMateData("PACKAGE_NAME"));
        assertEquals("20261216", Sdk.getPackageTime());
        // A missing key gives null here, whereas SystemUtil.getMetaData gives an empty string.
        assertNull(Sdk.getManifestsMateData("MISSING"));
    }
}
