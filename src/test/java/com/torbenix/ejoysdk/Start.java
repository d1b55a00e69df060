package com.torbenix.ejoysdk;

import android.content.Intent;
import android.net.Uri;

import com.xs.zys.GameHost;
import com.xs.zys.ZysMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric plays Android, the host. It launches the game's activity with a URI,
 * creates, starts, resumes and stops it, asks for the init result as Lua does, and prints what
 * the game would see. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Launches with a VIEW intent and a URI, as a link would.
        ActivityController<ZysMainActivity> game =
                GameHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("zys://start")));
        // Lua asks for the init result; the answer is queued as a callback.
        LuaCall.invoke("UNISDK_INIT", "{}", null);
        // Pausing and stopping queues the app event Lua gets on leaving.
        game.pause().stop();
        System.out.println("== callbacks queued for Lua:");
        // Draining the queue empties it, as tick() does for Lua.
        for (String callback : GameHost.luaQueue()) {
            System.out.println(callback);
        }
    }
}
