/*
 * Steps the main looper in 500 ms slices, at most 240 times (120 seconds of virtual time). After
 * each slice it checks whether the board is shown, a person holds the turn and the roll button is
 * up. The screenshot is taken whether or not that point was reached.
 */
package fennefen.ludoclassic24.gameold54j;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: launches GameActivity under Robolectric, lets the game run until the human may roll,
 * and saves the window as target/screenshot.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLauncher {
    @Test
    public void start() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        for (int i = 0; i < 240; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            if (activity.rootLayout.getVisibility() == View.VISIBLE && activity.isHumanTurn(activity.turnColor)
                    && activity.rollButton.getVisibility() == View.VISIBLE) {
                break;
            }
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and draw renders the whole view tree
        // onto it.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
