package fennefen.ludoclassic24.gameold54j;

import android.widget.ImageView;

import mot.ner.ter.R;

public class Piece {
    ImageView view;

    // The piece art of a colour ('g', 'r', 'b' or 'y'), or 0 for none.
    static int artOf(char colour) {
        if (colour == 'g') {
            return R.drawable.z_green;
        } else if (colour == 'r') {
            return R.drawable.z_red;
        } else if (colour == 'b') {
            return R.drawable.z_blue;
        } else if (colour == 'y') {
            return R.drawable.z_yellow;
        }
        return 0;
    }
}
