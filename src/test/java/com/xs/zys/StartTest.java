/*
 * Checks how the game's activity starts under Robolectric. One test launches it with a deep-link
 * intent and follows the APP_EVENT callbacks queued for Lua through a screen turn, a stop and a
 * second launch in the same process. The other test points SDKProxy at a config file that does not
 * exist and expects each UNISDK_INIT to report failure.
 */
package com.xs.zys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.unisdk.SDKProxy;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theGameStartsHandsALaunchUriToLuaAndLivesThroughAScreenTurnAndARelaunch() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("zys://open?room=7"));
        ActivityController<ZysMainActivity> game = GameHost.start(launch);

        ZysMainActivity activity = game.get();
        assertFalse(activity.isFinishing());
        assertSame(activity, EjoySDK.getInstance().getCtx());
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(SDKProxy.getInstance().isInitCalled());
        assertTrue(GameHost.output().contains("slua nativeSetContext context=set assets=set path="));

        List<String> lua = GameHost.luaQueue();
        assertEquals(1, lua.size());
        assertTrue(lua.get(0), lua.get(0).startsWith("APP_EVENT 0 "));
        // The URI reaches Lua inside JSON, where its slashes are escaped, as in
        // zys:\/\/open?room=7.
        assertTrue(lua.get(0).contains("\"url\":\"zys:\\/\\/open?room=7\""));

        Configuration upright = activity.getResources().getConfiguration();
        Configuration turned = new Configuration(upright);
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped as on a real device turn, so the new configuration reads as
        // landscape.
        turned.screenWidthDp = upright.screenHeightDp;
        turned.screenHeightDp = upright.screenWidthDp;
        game.configurationChange(turned);
        // Same instance after the change: the activity takes the turn itself instead of being
        // recreated.
        assertSame(activity, game.get());
        assertFalse(activity.isFinishing());

        game.pause().stop();
        // Stopping queues APP_EVENT with id 1 and an empty object. The earlier luaQueue call had
        // already emptied the queue.
        assertEquals("[APP_EVENT 1 {}]", GameHost.luaQueue().toString());

        game.destroy(); // the player leaves; the process lives on and the game is opened again
        // Built straight through Robolectric with no GameHost reset, so this checks that EjoySDK
        // now points at the new activity.
        ZysMainActivity again = Robolectric.buildActivity(ZysMainActivity.class, new Intent()).setup().get();
        assertFalse(again.isFinishing());
        assertSame(again, EjoySDK.getInstance().getCtx());
    }

    @Test
    public void aMissingSdkConfigFailsEveryInit() {
        // SdkConfigPath is static and outlives this test, so finally puts back
        // unisdk/sdkconfig.json for later tests.
        GameHost.reset("com.torbenix.unisdk.SDKProxy", "SdkConfigPath", "unisdk/none.json");
        try {
            GameHost.start(new Intent());
            LuaCall.invoke("UNISDK_INIT", "{}", null);
            LuaCall.invoke("UNISDK_INIT", "{}", null);
            String failed = "UNISDK_EVENT 5 {\"succ\":false,\"channel\":\"ALL\",\"msg\":\"SDKConfigFile not Found\"}";
            // Two calls give two identical failure callbacks with id 5, so a failed init is
            // reported again on every call.
            assertEquals("[" + failed + ", " + failed + "]", GameHost.luaQueue().toString());
            assertNull(SDKProxy.getInstance().getConfig(SDKProxy.SDKMetaConfig.MAIN_ACTIVITY));
        } finally {
            GameHost.reset("com.torbenix.unisdk.SDKProxy", "SdkConfigPath", "unisdk/sdkconfig.json");
        }
    }
}
