/*
 * Stand-in for the game's activity. In the app the game engine, a host these machines lack, calls
 * Bridge.poll every frame; this plain Activity calls it about once a second while resumed, with the
 * engine loaded once created, the safe state that the stand-in game reports (true while it idles in
 * its menu) and the device's language, and detaches the bridge when it is destroyed.
 */
package dev.solrono.b1ow.host;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import dev.solrono.b1ow.updates.Bridge;

public class GameActivity extends Activity {
    /** True while the stand-in game idles in its menu, false while a match runs. */
    public volatile boolean inMenu = true;
    private final Handler frames = new Handler(Looper.getMainLooper());
    private boolean engineLoaded;

    private final Runnable frame = new Runnable() {
        @Override public void run() {
            Bridge.poll(GameActivity.this, engineLoaded, inMenu,
                    getResources().getConfiguration().getLocales().get(0).getLanguage());
            frames.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        engineLoaded = true;
    }

    @Override protected void onResume() {
        super.onResume();
        frames.post(frame);
    }

    @Override protected void onPause() {
        frames.removeCallbacks(frame);
        super.onPause();
    }

    @Override protected void onDestroy() {
        Bridge.detach();
        super.onDestroy();
    }
}
