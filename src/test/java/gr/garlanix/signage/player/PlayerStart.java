package gr.garlanix.signage.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs the player on Robolectric, the host that stands in for Android here.
 * {@code mvn -B -q test -Dtest=PlayerStart -Dplayer.url=http://127.0.0.1:8000}
 * (the name keeps it out of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() throws Exception {
        String url = System.getProperty("player.url");
        if (url != null) Prefs.setPlayerUrl(RuntimeEnvironment.getApplication(), url);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        ShadowWebView web = shadowOf(PlayerBasicsTest.webOf(player));
        String first = web.getLastLoadedUrl();
        // Until a bundle update has reloaded the page, or about 15 s.
        for (int i = 0; i < 150 && first.equals(web.getLastLoadedUrl()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("loaded: " + web.getLastLoadedUrl());
        System.out.println("status: " + BridgeTest.bridgeOf(player).status());
    }
}
