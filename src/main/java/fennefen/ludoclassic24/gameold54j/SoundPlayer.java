package fennefen.ludoclassic24.gameold54j;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;

import mot.ner.ter.R;

/**
 * Plays the roll, step and win sounds from res/raw, each only while GameData's soundOn is set.
 */
public class SoundPlayer {
    static SoundPlayer instance;

    SoundPool soundPool;
    int rollSound, stepSound, winSound;

    SoundPlayer(Context context) {
        // Created once a process, from the first context: the stored setting comes back here.
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Replaces any soundOn set earlier in this process with the stored value; with nothing
        // stored, sound is on.
        GameData.create().soundOn = prefs.getBoolean("SoundOnKey", true);
        // Up to four sounds at once; another play stops an older or lower-priority stream.
        soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        // load is asynchronous: a play before loading ends gives no sound.
        rollSound = soundPool.load(context, R.raw.roll, 1);
        stepSound = soundPool.load(context, R.raw.step, 1);
        winSound = soundPool.load(context, R.raw.win, 1);
    }

    static SoundPlayer getInstance() {
        if (instance == null) {
            // Made once; a reset to null rebuilds the pool and rereads the stored setting.
            instance = new SoundPlayer(GameData.create().context);
        }
        return instance;
    }

    void playRoll() {
        play(rollSound);
    }

    void playStep() {
        play(stepSound);
    }

    void playWin() {
        play(winSound);
    }

    void play(int sound) {
        if (GameData.create().soundOn) {
            soundPool.play(sound, 1f, 1f, 1, 0, 1f);
        }
    }
}
