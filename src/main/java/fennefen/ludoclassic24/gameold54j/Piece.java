package fennefen.ludoclassic24.gameold54j;

import android.widget.ImageView;

public class Piece {
    ImageView view;
}
