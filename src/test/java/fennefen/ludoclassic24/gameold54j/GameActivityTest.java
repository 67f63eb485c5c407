/*
 * Drives GameActivity through Robolectric and checks what it shows. Each test builds the activity
 * and moves the main looper on by fixed spans of virtual time so that its delayed tasks run. It
 * then checks piece views' parents and tags, glowing cells, the turn colour, score texts, dialogs
 * and stored preferences. The GameData singleton and the MyPrefs preferences outlive a test, so
 * setUp puts them back first. Helpers move pieces straight to a cell by reparenting their views
 * and setting their tags, and they force a dice value by running RollDiceTask with it.
 */
package fennefen.ludoclassic24.gameold54j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import mot.ner.ter.R;

/**
 * What a player does with the game, then the rules those rest on, through GameActivity as the
 * layout and the main looper drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    static final Player.PlayerType HUMAN = Player.PlayerType.human;
    static final Player.PlayerType AI = Player.PlayerType.ai;
    static final Player.PlayerType NONE = Player.PlayerType.none;

    /**
     * JUnit makes a new test object for each method, so the singleton is read afresh each time. It
     * is the same GameData the activity uses unless a test clears GameData.instance, as the sound
     * test does before taking a.gameData.
     */
    GameData gameData = GameData.create();

    /**
     * Player types, names, and the sound and saved-game flags are put back. Every stored game,
     * score and sound setting an earlier test left is cleared before the next activity starts.
     */
    @Before
    public void setUp() {
        players(HUMAN, AI, AI, AI);
        gameData.soundOn = true;
        gameData.hasSavedGame = true;
        prefs().edit().clear().commit();
    }

    // Start
    @Test
    public void startShowsTheBoardWithPiecesInBaseAndGivesAPresentColourTheTurn() {
        // Blue is made absent, so it gets no pieces, no piece array and a hidden score text.
        players(HUMAN, AI, NONE, AI);
        GameActivity a = start();
        assertEquals(View.INVISIBLE, a.rootLayout.getVisibility());
        // The board stays hidden until the first delayed turn task runs. Setting red first makes
        // that task advance from red.
        a.turnColor = 'r';
        idle(1100);

        assertEquals(View.VISIBLE, a.rootLayout.getVisibility());
        assertInCells(a, a.greenPieces, 76, 77, 78, 79);
        assertInCells(a, a.redPieces, 80, 81, 82, 83);
        assertInCells(a, a.yellowPieces, 84, 85, 86, 87);
        assertNull(a.bluePieces);
        // The cell after yellow's base cells stays empty, as no blue pieces are made.
        assertEquals(0, a.cells[88].getChildCount());
        assertEquals("0", a.greenScoreText.getText().toString());
        assertEquals("0", a.yellowScoreText.getText().toString());
        assertEquals(View.INVISIBLE, a.blueScoreText.getVisibility());
        assertEquals(View.VISIBLE, a.redScoreText.getVisibility());
        // blue is absent, so the turn goes from red to yellow
        assertEquals('y', a.turnColor);
    }

    // Roll
    @Test
    public void rollGivesAValueAndGlowsTheMovablePieces() {
        GameActivity a = greenTurn();
        // With a piece already on the track, any value from 1 to 6 lets it move, so its cell glows
        // whatever the random roll gave.
        put(a, a.greenPieces[0], 20);
        a.rollButton.performClick();
        assertEquals(View.INVISIBLE, a.rollButton.getVisibility());
        idle(1500);
        assertTrue(a.diceValue >= 1 && a.diceValue <= 6);
        assertTrue(a.cellHighlighted[20]);

        // A six also lights the base cells, so a piece can leave base.
        roll(a, 6);
        assertTrue(a.cellHighlighted[76]);
        assertTrue(a.cellHighlighted[20]);

        // With every green piece back in base and a roll other than six, nothing glows and the
        // turn passes to red after the 1100 ms wait.
        put(a, a.greenPieces[0], 77);
        roll(a, 5);
        assertFalse(a.cellHighlighted[76] || a.cellHighlighted[77]);
        idle(1100);
        assertEquals('r', a.turnColor);
    }

    // Move
    @Test
    public void touchOnAGlowingCellWalksThePieceAndOnlyASixKeepsTheTurn() {
        GameActivity a = greenTurn();
        Piece piece = a.greenPieces[1];
        // A six takes the base piece on 76 to green's start cell 1 in one step. It also keeps
        // green's turn, so the roll button comes back.
        roll(a, 6);
        touch(a, 76);
        idle(1500);
        assertInCell(a, piece, 1);
        assertEquals('g', a.turnColor);
        assertEquals(View.VISIBLE, a.rollButton.getVisibility());

        put(a, a.greenPieces[0], 20);
        roll(a, 4);
        // Base cell 77 doesn't glow on a four and cell 30 holds no piece, so neither touch moves
        // anything.
        touch(a, 77);
        touch(a, 30);
        assertEquals(1, cellOf(piece));
        // The first step is taken at once, from 1 to 2. The other three come from the looper,
        // ending on 5 (1 + 4) within 1000 ms.
        touch(a, 1);
        assertEquals(2, cellOf(piece));
        // one piece a roll: a second glowing cell does nothing while the first piece walks
        touch(a, 20);
        idle(1000);
        assertInCell(a, piece, 5);
        assertInCell(a, a.greenPieces[0], 20);
        // A four doesn't keep the turn, so red gets it.
        idle(1100);
        assertEquals('r', a.turnColor);
    }

    // Capture
    @Test
    public void landingOnAnotherColourSendsItHomeExceptOnItsStartSquare() {
        GameActivity a = greenTurn();
        // The shadow records every sound the pool plays; clearing it drops what was played before
        // this point.
        ShadowSoundPool sounds = shadowOf(a.soundPlayer.soundPool);
        sounds.clearPlayed();
        put(a, a.greenPieces[0], 2);
        put(a, a.redPieces[0], 45);
        put(a, a.redPieces[1], 45);
        // Six steps from cell 2 end on 45, where two red pieces stand. Both go back to red's base
        // cells 80 and 81, and the win sound plays for the capture.
        roll(a, 6);
        touch(a, 2);
        idle(1200);
        assertInCell(a, a.greenPieces[0], 45);
        assertInCells(a, new Piece[]{a.redPieces[0], a.redPieces[1]}, 80, 81);
        assertTrue(sounds.wasResourcePlayed(R.raw.win));

        // Cell 41 is red's start square. A green piece landing there with a one shares it, and the
        // red piece stays.
        put(a, a.greenPieces[1], 38);
        put(a, a.redPieces[2], 41);
        roll(a, 1);
        touch(a, 38);
        idle(100);
        assertEquals(41, cellOf(a.greenPieces[1]));
        assertEquals(41, cellOf(a.redPieces[2]));
    }

    // Computer turn
    @Test
    public void computerLeavesBaseOnASixThenRollsAndMovesByItself() {
        // Only green and red play, so the turn goes back and forth between a person and the
        // computer.
        players(HUMAN, AI, NONE, NONE);
        GameActivity a = greenTurn();
        put(a, a.redPieces[0], 44);
        a.turnColor = 'r';
        // With a six, the computer brings a base piece out to 41 rather than moving the piece on
        // 44.
        roll(a, 6);
        idle(1400);
        assertEquals(44, cellOf(a.redPieces[0]));
        assertEquals(1, count(a.redPieces, 41));

        // The six keeps red's turn: the computer rolls by itself within 1500 ms and has moved a
        // piece within the next 2600 ms.
        int[] before = cells(a.redPieces);
        idle(1500);
        assertTrue(a.diceValue >= 1 && a.diceValue <= 6);
        idle(2600);
        assertFalse(Arrays.equals(before, cells(a.redPieces)));
    }

    // Win (real text measuring, so the message's line count is the one a person sees)
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lastPieceHomeWinsAndClosingTheDialogStartsANewRound() {
        GameActivity a = greenTurn();
        // Three pieces stand on green's final cell 74 and the fourth on 11, one step before it, so
        // a one finishes the round.
        put(a, a.greenPieces[0], 74);
        put(a, a.greenPieces[1], 74);
        put(a, a.greenPieces[2], 74);
        put(a, a.greenPieces[3], 11);
        roll(a, 1);
        touch(a, 11);
        idle(100);

        WinDialog dialog = (WinDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("GREEN WIN!!!", dialog.messageText.getText().toString());
        // One line holds only because WinDialog's window spans the screen's width.
        assertEquals(1, dialog.messageText.getLineCount());
        assertEquals("1", a.greenScoreText.getText().toString());
        // The win is stored at once under player 0's score key.
        assertEquals(1, prefs().getInt("GameStatePlayer_0_Score", 0));

        // idle(0) runs what the dismissal posted: the board resets while the score stays.
        dialog.okButton.performClick();
        idle(0);
        assertInCells(a, a.greenPieces, 76, 77, 78, 79);
        assertEquals("1", a.greenScoreText.getText().toString());
    }

    // Undo
    @Test
    public void undoBringsBackThePositionBeforeTheHumansMove() {
        GameActivity a = greenTurn();
        // A six from cell 2 walks to 45 and keeps the turn, so Undo is still the person's.
        put(a, a.greenPieces[0], 2);
        roll(a, 6);
        touch(a, 2);
        idle(1200);
        assertEquals(45, cellOf(a.greenPieces[0]));

        click(a, "Undo");
        assertInCell(a, a.greenPieces[0], 2);
    }

    // New game
    @Test
    public void newGameAsksAndOnlyYesResetsTheBoard() {
        GameActivity a = greenTurn();
        put(a, a.greenPieces[0], 20);
        click(a, "New");
        // The Restart Game dialog acts only on yes; no leaves the piece where it stands.
        assertEquals("Restart Game", shadowOf(a.dialog).getTitle().toString());
        answer(a, AlertDialog.BUTTON_NEGATIVE);
        assertInCell(a, a.greenPieces[0], 20);

        click(a, "New");
        answer(a, AlertDialog.BUTTON_POSITIVE);
        assertInCells(a, a.greenPieces, 76, 77, 78, 79);

        // a walk under way ends with the old round: only the new round's first turn follows
        players(HUMAN, AI, NONE, NONE);
        // The turn chosen 1100 ms after the restart must be the same 700 ms later, and the green
        // pieces must stay in base. So none of the old walk's pending steps may run.
        a = greenTurn();
        put(a, a.greenPieces[0], 20);
        roll(a, 4);
        touch(a, 20);
        click(a, "New");
        answer(a, AlertDialog.BUTTON_POSITIVE);
        idle(1100);
        char first = a.turnColor;
        idle(700);
        assertEquals(first, a.turnColor);
        assertInCells(a, a.greenPieces, 76, 77, 78, 79);
    }

    // Exit
    @Test
    public void exitAsksAndYesSavesTheHumanTurnAndFinishes() {
        GameActivity a = greenTurn();
        // The back key opens the same Exit Game dialog as the Exit button.
        a.onBackPressed();
        assertEquals("Exit Game", shadowOf(a.dialog).getTitle().toString());
        answer(a, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());

        click(a, "Exit");
        answer(a, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // Yes stores the turn colour as a one-letter string, here green's, under the turn key.
        assertEquals("g", prefs().getString("GameStateTurnKey_99_Players", ""));
    }

    // Resume
    @Test
    public void aNewActivityResumesTheStoredGame() {
        GameActivity a = greenTurn();
        put(a, a.greenPieces[0], 20);
        put(a, a.redPieces[0], 44);
        // The score is set directly, as no win happens here; exit stores it along with the pieces.
        a.redScore = 2;
        click(a, "Exit");
        answer(a, AlertDialog.BUTTON_POSITIVE);

        // A second activity in the same test reads the stored game back: the turn, each moved
        // piece and red's score.
        GameActivity b = start();
        idle(1100);
        assertEquals('g', b.turnColor);
        assertInCell(b, b.greenPieces[0], 20);
        assertInCell(b, b.redPieces[0], 44);
        // The other green pieces come back on their base cells, leaving 77 empty.
        assertInCells(b, Arrays.copyOfRange(b.greenPieces, 1, 4), 76, 78, 79);
        assertEquals("2", b.redScoreText.getText().toString());
    }

    // Sound
    @Test
    public void soundButtonFlipsTheSettingItsArtAndTheStoredKeyAndMutesTheGame() {
        GameActivity a = greenTurn();
        // One click flips the setting, swaps the button art and writes SoundOnKey at once.
        a.soundButton.performClick();
        assertFalse(gameData.soundOn);
        assertSameArt(a, R.drawable.btn_snd_off, a.soundButton);
        assertFalse(prefs().getBoolean("SoundOnKey", true));

        // a new process reads the stored setting back
        GameData.instance = null;
        SoundPlayer.instance = null;
        a = greenTurn();
        gameData = a.gameData;
        assertFalse(gameData.soundOn);
        assertSameArt(a, R.drawable.btn_snd_off, a.soundButton);
        ShadowSoundPool sounds = shadowOf(a.soundPlayer.soundPool);
        // While sound is off, the step sound is not played.
        roll(a, 6);
        touch(a, 76);
        idle(100);
        assertFalse(sounds.wasResourcePlayed(R.raw.step));

        a.soundButton.performClick();
        assertTrue(gameData.soundOn);
        assertSameArt(a, R.drawable.btn_snd_on, a.soundButton);
        assertTrue(prefs().getBoolean("SoundOnKey", false));
        // Turning sound back on takes effect at once: the next roll plays its sound.
        a.rollButton.performClick();
        assertTrue(sounds.wasResourcePlayed(R.raw.roll));
    }

    // Ads
    @Test
    public void withNoAdNewGameGoesThroughAndAnAvailableFallbackAdIsShownFirst() {
        GameActivity a = greenTurn();
        // With the stub ad never available, yes on New resets the board straight away, each time.
        for (int i = 0; i < 2; i++) {
            put(a, a.greenPieces[0], 20);
            click(a, "New");
            answer(a, AlertDialog.BUTTON_POSITIVE);
            assertInCells(a, a.greenPieces, 76, 77, 78, 79);
        }

        // the fallback ad, pending since the Facebook ad failed to load, is shown where it is
        // available, and closing it restarts or finishes
        GameActivity[] activities = {greenTurn(), greenTurn()};
        String[] buttons = {"New", "Exit"};
        // An array is used so that the anonymous subclass below can count into it.
        final int[] shown = {0};
        for (int i = 0; i < 2; i++) {
            a = activities[i];
            shown[0] = 0;
            // An ad that reports itself available makes yes show it once. The restart or exit is
            // then held back until onAdClosed is called.
            a.interstitialAds = new InterstitialAds() {
                @Override
                boolean isAvailable() {
                    return true;
                }

                @Override
                void show() {
                    shown[0]++;
                }
            };
            put(a, a.greenPieces[0], 20);
            click(a, buttons[i]);
            answer(a, AlertDialog.BUTTON_POSITIVE);
            assertEquals(1, shown[0]);
            assertEquals(20, cellOf(a.greenPieces[0]));
            assertFalse(a.isFinishing());
            // Closing the ad carries out the held action: the first activity restarts and the
            // second finishes.
            a.onAdClosed();
        }
        assertInCells(activities[0], activities[0].greenPieces, 76, 77, 78, 79);
        assertTrue(activities[1].isFinishing());
    }

    // Rules: the track, and each colour's turn into its own column
    @Test
    public void eachColourGoesOnceRoundTheTrackThenUpItsOwnColumn() {
        GameActivity a = start();
        char[] colors = {'g', 'r', 'b', 'y'};
        // Each colour's start cell is listed here, and below it the six cells its column runs
        // through, the last being its final cell.
        int[] starts = {1, 41, 34, 66};
        int[][] columns = {{7, 8, 9, 10, 11, 74}, {40, 43, 46, 49, 52, 72}, {28, 27, 26, 25, 24, 75}, {67, 64, 61, 58, 55, 73}};
        for (int c = 0; c < 4; c++) {
            // getNextCell follows the path of the current turn colour, so the turn is set for each
            // colour.
            a.turnColor = colors[c];
            boolean[] seen = new boolean[a.cellCount];
            int cell = starts[c];
            // Fifty steps from the start visit fifty different cells.
            for (int i = 0; i < 50; i++) {
                assertFalse(seen[cell]);
                seen[cell] = true;
                cell = a.getNextCell(cell);
            }
            for (int i = 0; i < 6; i++) {
                cell = a.getNextCell(cell);
                assertEquals(columns[c][i], cell);
            }
            // The final cell leads to itself.
            assertEquals(cell, a.getNextCell(cell));
        }
    }

    @Test
    public void noPieceMayMovePastItsFinalCell() {
        GameActivity a = greenTurn();
        // Cell 11 is one step short of green's final cell 74. A two would overshoot, so the piece
        // doesn't glow; a one makes it glow.
        put(a, a.greenPieces[0], 11);
        roll(a, 2);
        assertFalse(a.cellHighlighted[11]);
        roll(a, 1);
        assertTrue(a.cellHighlighted[11]);

        a.turnColor = 'y';
        // Yellow's column from 67 runs 64, 61, 58, 55, 73: five steps reach 73, and six overshoot.
        put(a, a.yellowPieces[0], 67);
        roll(a, 6);
        assertFalse(a.cellHighlighted[67]);
        roll(a, 5);
        assertTrue(a.cellHighlighted[67]);
    }

    @Test
    public void turnOrderSkipsAbsentColours() {
        // Only green and blue play. From green the turn goes to blue, then back to green, skipping
        // red and yellow.
        players(HUMAN, NONE, AI, NONE);
        GameActivity a = start();
        a.turnColor = 'g';
        char[] order = {'b', 'g'};
        for (char expected : order) {
            // Running the task directly skips its delay.
            a.new NextTurnTask().run();
            assertEquals(expected, a.turnColor);
        }
    }

    @Test
    public void computerPrefersTheFinalCellThenAPieceOffItsStartSquare() {
        GameActivity a = greenTurn();
        a.turnColor = 'r';
        // The dice shows 2, with red on 44 and 49. Two steps from 49 are 52 and then the final
        // cell 72, so that piece moves and stands on 52 after its first step.
        a.diceValue = 2;
        put(a, a.redPieces[0], 44);
        put(a, a.redPieces[1], 49);
        a.new SelectMoveTask().run();
        assertEquals(44, cellOf(a.redPieces[0]));
        assertEquals(52, cellOf(a.redPieces[1]));

        // Now the pieces stand on 41 (red's start square), 44 and 47. The piece on 44 moves, its
        // first step taking it to 47, while the piece on 41 and the one already on 47 stay.
        put(a, a.redPieces[0], 41);
        put(a, a.redPieces[1], 44);
        put(a, a.redPieces[2], 47);
        a.new SelectMoveTask().run();
        assertEquals(41, cellOf(a.redPieces[0]));
        assertEquals(47, cellOf(a.redPieces[1]));
        assertSame(a.cells[47], a.redPieces[2].view.getParent());
    }

    @Test
    public void aStackOfPiecesShowsItsCount() {
        GameActivity a = greenTurn();
        // A second green piece reaches cell 1 with a six. The cell then holds two piece views and
        // a third view showing the count art for two.
        put(a, a.greenPieces[0], 1);
        roll(a, 6);
        touch(a, 76);
        idle(100);
        assertEquals(3, a.cells[1].getChildCount());
        assertSameArt(a, R.drawable.z_2, a.cells[1].getChildAt(2));
    }

    // Helpers

    void players(Player.PlayerType green, Player.PlayerType red, Player.PlayerType blue, Player.PlayerType yellow) {
        // Index 0 to 3 is green, red, blue and yellow, as in GameData. Names are reset too, since
        // every test shares these players.
        Player.PlayerType[] types = {green, red, blue, yellow};
        String[] names = {"green", "red", "blue", "yellow"};
        for (int i = 0; i < 4; i++) {
            gameData.players[i].type = types[i];
            gameData.players[i].name = names[i];
        }
    }

    SharedPreferences prefs() {
        // This is the file SoundPlayer reads; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0);
    }

    GameActivity start() {
        // setup runs create, start and resume and makes the window visible.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    // The first turn advances from yellow, so green (a person) gets it and nothing else is pending.
    GameActivity greenTurn() {
        GameActivity a = start();
        a.turnColor = 'y';
        idle(1100);
        assertEquals('g', a.turnColor);
        return a;
    }

    void idle(long ms) {
        // Runs every main-looper task due within this span of virtual time; the clock moves only
        // here.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    // The dice shows this value, as the activity's own RollDiceTask gives it after the spin.
    void roll(GameActivity a, int value) {
        // A fresh AnimationDrawable is set before the task runs, so the task has a dice animation
        // whether or not a roll button click started one.
        a.diceAnimation = new AnimationDrawable();
        a.new RollDiceTask(value, new boolean[1]).run();
    }

    void touch(GameActivity a, int cell) {
        // Only a down event is sent, and the tests show that is enough for a glowing cell to start
        // a move.
        a.cells[cell].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /**
     * The parent view and the tag must agree, since the tag, the cell number as text, is what
     * cellOf reads. The view must already have a parent.
     */
    void put(GameActivity a, Piece piece, int cell) {
        ((ViewGroup) piece.view.getParent()).removeView(piece.view);
        a.cells[cell].addView(piece.view);
        piece.view.setTag("" + cell);
    }

    int cellOf(Piece piece) {
        // Reads the cell number back from the tag as text.
        return Integer.parseInt("" + piece.view.getTag());
    }

    int[] cells(Piece[] pieces) {
        int[] cells = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            cells[i] = cellOf(pieces[i]);
        }
        return cells;
    }

    int count(Piece[] pieces, int cell) {
        int n = 0;
        for (Piece piece : pieces) {
            if (cellOf(piece) == cell) {
                n++;
            }
        }
        return n;
    }

    void assertInCell(GameActivity a, Piece piece, int cell) {
        // Both the tag and the parent are checked, as put sets them separately.
        assertEquals(cell, cellOf(piece));
        assertSame(a.cells[cell], piece.view.getParent());
    }

    // The pieces stand one on each of the given cells.
    void assertInCells(GameActivity a, Piece[] pieces, int... cells) {
        // The found cells are sorted, so pieces may stand on the given cells in any order; a
        // missing or extra cell fails as differing text.
        int[] found = cells(pieces);
        Arrays.sort(found);
        assertEquals(Arrays.toString(cells), Arrays.toString(found));
        for (Piece piece : pieces) {
            assertSame(a.cells[cellOf(piece)], piece.view.getParent());
        }
    }

    void assertSameArt(GameActivity a, int drawable, View view) {
        // getDrawable gives a new object on each call, but drawables from one resource share a
        // constant state, so that is what is compared.
        assertSame(a.getDrawable(drawable).getConstantState(), view.getBackground().getConstantState());
    }

    // Clicks the layout's button with this text, as a person would.
    void click(GameActivity a, String text) {
        // Fails with a NullPointerException if no button shows that text.
        findButton(a.getWindow().getDecorView(), text).performClick();
    }

    /**
     * Searches depth first and returns the first match, or null.
     */
    Button findButton(View view, String text) {
        if (view instanceof Button && text.equals(((TextView) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void answer(GameActivity a, int button) {
        // idle(0) runs what the click posted, such as the dialog's dismissal and any board reset.
        a.dialog.getButton(button).performClick();
        idle(0);
    }
}
