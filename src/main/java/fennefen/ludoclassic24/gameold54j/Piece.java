package fennefen.ludoclassic24.gameold54j;

import android.widget.ImageView;

import mot.ner.ter.R;

public class Piece {
    ImageView view;

    // The piece art of a color ('g', 'r', 'b' or 'y'), or 0 for none.
    static int artOf(char color) {
        // Only lower-case letters match; 'G' gives 0.
        if (color == 'g') {
            return R.drawable.z_green;
        } else if (color == 'r') {
            return R.drawable.z_red;
        } else if (color == 'b') {
            return R.drawable.z_blue;
        } else if (color == 'y') {
            return R.drawable.z_yellow;
        }
        return 0;
    }
}
