/*
 * Groups two int positions, from and to, with an ImageView.
 */
package fennefen.ludoclassic24.gameold54j;

import android.widget.ImageView;

public class Move {
    int from;
    int to;
    ImageView view;
}
