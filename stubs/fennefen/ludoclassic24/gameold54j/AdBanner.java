// Stand-in for the game's banner ad. No ad network is reachable here, so no banner is placed and
// the slot stays empty.
package fennefen.ludoclassic24.gameold54j;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdBanner {
    static void show(Activity activity, RelativeLayout layout, boolean top, int size) {
    }
}
