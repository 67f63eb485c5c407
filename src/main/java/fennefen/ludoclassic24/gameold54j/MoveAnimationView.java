package fennefen.ludoclassic24.gameold54j;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The overlay piece that GameActivity puts in rl_draw and slides from one cell to the next.
 */
public class MoveAnimationView extends ImageView {
    int[] parentLocation = new int[2];

    MoveAnimationView(Context context) {
        super(context);
    }

    static MoveAnimationView create(Activity activity, int width, int height) {
        MoveAnimationView view = new MoveAnimationView(activity);
        view.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        return view;
    }

    /**
     * Shows the color's piece at (fromX, fromY) and moves it to (toX, toY) in 200 ms. The points
     * are screen coordinates, so they are taken relative to the parent's place on screen.
     */
    void animate(char color, int fromX, int fromY, int toX, int toY) {
        // The art is set on every call, so one overlay serves all colours; an unknown colour gives
        // resource 0, which clears the background.
        setBackgroundResource(Piece.artOf(color));
        ((View) getParent()).getLocationOnScreen(parentLocation);
        // Example: parent at screen x 100 and fromX 340 give a translation of 240.
        setTranslationX(fromX - parentLocation[0]);
        setTranslationY(fromY - parentLocation[1]);
        // Only the end point is animated: the start translation applies at once, so the piece
        // jumps to the source cell, then slides.
        animate().translationX(toX - parentLocation[0]).translationY(toY - parentLocation[1]).setDuration(200);
    }
}
