package fennefen.ludoclassic24.gameold54j;

import android.content.Context;

/**
 * The game's settings, shared by the activity and SoundPlayer. Players 0..3 are green, red, blue
 * and yellow.
 */
public class GameData {
    /**
     * Kept for the process; tests set it to null so the next create() builds a fresh one, as a new
     * process would.
     */
    static GameData instance;

    /**
     * SoundPlayer.getInstance builds its pool from this context, so it must be set before the
     * first sound.
     */
    Context context;
    int screenWidth, screenHeight;
    // A stored game is looked for at start; loadGame finds out whether one is there.
    boolean hasSavedGame = true;
    boolean soundOn = true;
    Player[] players = {
            new Player("green", Player.PlayerType.human),
            new Player("red", Player.PlayerType.ai),
            new Player("blue", Player.PlayerType.ai),
            new Player("yellow", Player.PlayerType.ai)
    };

    static GameData create() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }
}
