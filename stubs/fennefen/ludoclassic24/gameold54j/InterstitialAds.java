// Stand-in for the game's fallback interstitial ad. No ad network is reachable here, so no ad is
// ever available and show() shows nothing.
package fennefen.ludoclassic24.gameold54j;

import android.app.Activity;

public class InterstitialAds {
    AdListener listener;

    void setListener(AdListener listener) {
        this.listener = listener;
    }

    void init(Activity activity) {
    }

    void show() {
    }

    boolean isAvailable() {
        return false;
    }

    interface AdListener {
        void onAdClosed();
    }
}
