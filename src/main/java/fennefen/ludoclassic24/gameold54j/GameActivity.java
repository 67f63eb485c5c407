/*
 * Runs a four-color race board game on 92 touchable cells. Each piece is an ImageView whose string
 * tag holds its cell index, and that tag is the only record of where the piece stands. A turn
 * passes to the next present color and rolls the dice, automatically for ai players and by button
 * for humans. It then marks the cells whose pieces may move and moves one of them, either from a
 * tap or from a simple ai choice. Moves walk cell by cell through getNextCell on turnHandler,
 * capture opponents, and finish in endTurn, which re-renders the board, checks for a win and
 * grants another roll on a six. Board, turn, players and scores are saved to and restored from
 * shared preferences, and exit or restart waits for an interstitial to close when one is shown.
 */
package fennefen.ludoclassic24.gameold54j;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;
import java.util.Random;

import mot.ner.ter.R;

/**
 * The activity is the touch listener for every board cell. It also listens to the fallback
 * InterstitialAds, whose close runs the same restart-or-exit logic as the primary interstitial's
 * dismissal.
 */
public class GameActivity extends Activity implements View.OnTouchListener, InterstitialAds.AdListener {
    RelativeLayout rootLayout;
    Button rollButton, turnButton, soundButton;
    RelativeLayout drawLayer;
    /**
     * Cells are indexed 0 to 91. They hold the shared 52-cell loop, four five-cell home columns
     * and the finish cells 72 red, 73 yellow, 74 green and 75 blue. They also hold four base cells
     * per color: green 76-79, red 80-83, yellow 84-87 and blue 88-91.
     */
    int cellCount = 92;
    /**
     * Filled by bindCells. Each cell's tag is its own index as a string, which onTouch reads back
     * to learn which cell was tapped.
     */
    RelativeLayout[] cells;
    /**
     * Holds 'e' for an empty cell or the letter of a color with a piece there. It is rebuilt from
     * the piece tags by refreshCellOwners and goes stale after any tag change until the next
     * rebuild.
     */
    char[] cellOwners;
    /**
     * True for cells holding a piece of the current color that may move with the current
     * diceValue. Set by markGlowingCells and read by getDestination, so an unmarked cell yields no
     * move.
     */
    boolean[] cellHighlighted;
    /**
     * One shared parameter object for every piece, count badge and stacked view added to a cell.
     * It is sized from the item dimensions and centered.
     */
    LinearLayout.LayoutParams cellLayoutParams;
    int itemWidth, itemHeight;
    /**
     * Four pieces per present color. The array of a color whose player type is none stays null, so
     * code that indexes a color's pieces first tests that player's type.
     */
    Piece[] greenPieces, redPieces, yellowPieces, bluePieces;
    ImageView diceView;
    AnimationDrawable diceAnimation;
    /**
     * Holds the four players, indexed green 0, red 1, blue 2, yellow 3 throughout this class,
     * together with the sound flag and the saved-game flag read at start.
     */
    GameData gameData = GameData.create();
    SoundPlayer soundPlayer;
    /**
     * Value of the last settled roll, 1 to 6. rollDice resets it to 0 while the dice spins, and
     * RollDiceTask sets it when the spin ends.
     */
    int diceValue = 0;
    /**
     * Color letter of the player whose turn it is: 'g', 'r', 'b' or 'y'.
     */
    char turnColor = 'r';

    /**
     * Set by loadGame only when a non-empty saved turn is found. It decides whether onCreate lays
     * out a fresh board and picks a starter.
     */
    boolean hasSavedGame = false;

    LinearLayout greenPlayerLayout, bluePlayerLayout, redPlayerLayout, yellowPlayerLayout;
    ImageView greenPlayerIcon, redPlayerIcon, yellowPlayerIcon, bluePlayerIcon;
    LinearLayout overlayLayout;

    /**
     * A single overlay view that draws a piece sliding between two cells while the real piece view
     * is hidden.
     */
    MoveAnimationView movingView;
    /**
     * Reused for every getLocationOnScreen result, so its values are valid only right after each
     * call.
     */
    int[] locationBuffer = new int[2];

    /**
     * Gap between the single steps of a walking piece. It is also how long the slide overlay stays
     * before the real piece reappears.
     */
    int moveDelayMs = 200;
    TextView redScoreText, greenScoreText, blueScoreText, yellowScoreText;
    /**
     * Wins counted in this session and passed to WinDialog. Unlike the per-color scores it is not
     * saved.
     */
    int winCount = 0;

    /**
     * Per-color win counts. addScore and saveGame persist them and loadGame restores them.
     */
    int redScore = 0, blueScore = 0, yellowScore = 0, greenScore = 0;
    char nextTurnColor = 'z';

    /**
     * Pause before the next turn starts. onCreate also uses it to delay showing the board.
     */
    int aiDelayMs = 1100;

    /**
     * Set just before finish(). While it is set, rollDice plays no sound, scheduleMoveSelection
     * posts nothing and selectMove moves nothing.
     */
    boolean exiting = false;
    /**
     * Candidate moves for an ai turn, cleared and rebuilt by selectMove through
     * collectPossibleMoves.
     */
    ArrayList<Move> pendingMoves = new ArrayList<>();

    /**
     * Set when the primary interstitial reports an error. Exit and restart then go through the
     * fallback InterstitialAds, and a confirmed restart clears it again.
     */
    boolean interstitialPending = false;

    /**
     * The exit or restart confirmation currently built. Its own buttons dismiss it through this
     * field.
     */
    AlertDialog dialog = null;
    /**
     * Tells the ad-close handlers whether to start a new round (true) or save and leave (false).
     */
    boolean restartRequested = false;

    InterstitialAds interstitialAds;

    // Posts the turn's rolls, steps and turn ends, so that a restart can drop the old round's.
    Handler turnHandler = new Handler();

    private InterstitialAd facebookInterstitial;

    /**
     * Builds the screen in a fixed order. Cells must be bound and pieces created before loadGame,
     * because loading writes piece tags and renders the pieces into cells. A fresh board and a
     * starting player are set up only when no saved turn was loaded; a loaded game keeps its saved
     * turn color, and no first turn is posted here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game);

        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adds);
        AdBanner.show(this, adLayout, false, 1);

        rootLayout = (RelativeLayout) findViewById(R.id.rl_all);
        // The whole board stays hidden until ShowBoardTask runs aiDelayMs later. If posting fails
        // it is shown at once.
        rootLayout.setVisibility(View.INVISIBLE);
        try {
            new Handler().postDelayed(new ShowBoardTask(), aiDelayMs);
        } catch (Exception ex) {
            rootLayout.setVisibility(View.VISIBLE);
        }

        gameData.context = getApplicationContext();
        soundPlayer = SoundPlayer.getInstance();
        cells = new RelativeLayout[cellCount];

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        gameData.screenWidth = dm.widthPixels;
        gameData.screenHeight = dm.heightPixels;

        redScoreText = (TextView) findViewById(R.id.tv_red_score);
        blueScoreText = (TextView) findViewById(R.id.tv_blue_score);
        greenScoreText = (TextView) findViewById(R.id.tv_green_score);
        yellowScoreText = (TextView) findViewById(R.id.tv_yellow_score);

        redScoreText.setTextColor(Color.WHITE);
        blueScoreText.setTextColor(Color.WHITE);
        greenScoreText.setTextColor(Color.WHITE);
        yellowScoreText.setTextColor(Color.WHITE);

        redScoreText.setText("0");
        blueScoreText.setText("0");
        greenScoreText.setText("0");
        yellowScoreText.setText("0");

        cellOwners = new char[cellCount];
        cellHighlighted = new boolean[cellCount];

        rollButton = (Button) findViewById(R.id.btn_roll_dice);
        turnButton = (Button) findViewById(R.id.btn_turn);
        diceView = (ImageView) findViewById(R.id.iv_dice);
        diceView.setVisibility(View.INVISIBLE);

        // Cell dimensions come from resources. The truncated integer values size every piece,
        // badge and the overlay, and itemWidth is later used to center the overlay inside a cell.
        float cellW = getResources().getDimension(R.dimen.item_w);
        float cellH = getResources().getDimension(R.dimen.item_h);

        cellLayoutParams = new LinearLayout.LayoutParams((int) cellW, (int) cellH);
        cellLayoutParams.gravity = Gravity.CENTER;
        itemHeight = (int) cellH;
        itemWidth = (int) cellW;

        movingView = MoveAnimationView.create(this, (int) cellW, (int) cellH);
        movingView.setVisibility(View.INVISIBLE);

        drawLayer = (RelativeLayout) findViewById(R.id.rl_draw);
        drawLayer.removeAllViews();

        // A view can have only one parent, so any parent the overlay already has is emptied first.
        // When it has none, getParent returns null and the resulting exception is swallowed.
        try {
            RelativeLayout parentLayout = (RelativeLayout) movingView.getParent();
            parentLayout.removeAllViews();
        } catch (Exception ex) {
        }

        drawLayer.addView(movingView);

        redPlayerLayout = (LinearLayout) findViewById(R.id.ln_player_red);
        bluePlayerLayout = (LinearLayout) findViewById(R.id.ln_player_blue);
        greenPlayerLayout = (LinearLayout) findViewById(R.id.ln_player_green);
        yellowPlayerLayout = (LinearLayout) findViewById(R.id.ln_player_yellow);

        redPlayerIcon = (ImageView) findViewById(R.id.iv_player_red);
        greenPlayerIcon = (ImageView) findViewById(R.id.iv_player_green);
        yellowPlayerIcon = (ImageView) findViewById(R.id.iv_player_yellow);
        bluePlayerIcon = (ImageView) findViewById(R.id.iv_player_blue);

        // Both must come before loadGame and placeInitialPieces, which index the cells array and
        // the piece arrays.
        bindCells();
        createPieces();

        // loadGame can set hasSavedGame only when gameData reports a saved game, so the later
        // tests come down to whether a non-empty saved turn was actually read.
        if (gameData.hasSavedGame) {
            loadGame();
            // nextTurnColor takes the loaded turn color.
            nextTurnColor = turnColor;
        }

        if (!hasSavedGame || !gameData.hasSavedGame) {
            placeInitialPieces();
        }

        if (!hasSavedGame) {
            pickStartingPlayer();
        }

        updatePlayerIcons();

        soundButton = (Button) findViewById(R.id.btn_snd);
        if (gameData.soundOn) {
            soundButton.setBackgroundResource(R.drawable.btn_snd_on);
        } else {
            soundButton.setBackgroundResource(R.drawable.btn_snd_off);
        }

        // Score labels are hidden for colors without a player, using the fixed slot order green,
        // red, blue, yellow.
        if (gameData.players[0].type == Player.PlayerType.none) {
            greenScoreText.setVisibility(View.INVISIBLE);
        }
        if (gameData.players[1].type == Player.PlayerType.none) {
            redScoreText.setVisibility(View.INVISIBLE);
        }
        if (gameData.players[2].type == Player.PlayerType.none) {
            blueScoreText.setVisibility(View.INVISIBLE);
        }
        if (gameData.players[3].type == Player.PlayerType.none) {
            yellowScoreText.setVisibility(View.INVISIBLE);
        }

        rollButton.setOnClickListener(new RollClickListener());

        // The fallback ad object is created up front but is initialized only when the primary
        // interstitial reports an error.
        interstitialAds = new InterstitialAds();
        interstitialAds.setListener(this);

        facebookInterstitial = new InterstitialAd(this, "YOUR_PLACEMENT_ID");

        facebookInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            // After the primary interstitial closes, a pending restart starts a new round and
            // loads the next ad. Otherwise the game is saved when a human holds the turn and the
            // activity finishes.
            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (restartRequested) {
                    resetBoard();
                    facebookInterstitial.loadAd();
                } else {
                    if (isHumanTurn(turnColor)) {
                        saveGame();
                    }
                    exiting = true;
                    finish();
                }
            }

            // On error the fallback is marked pending and is initialized and shown right away.
            // Later exit and restart confirmations then use the fallback instead of the primary
            // ad.
            @Override
            public void onError(Ad ad, AdError adError) {
                interstitialPending = true;
                interstitialAds.init(GameActivity.this);
                interstitialAds.show();
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        // Loading starts now, so an ad may be ready by the time the player confirms an exit or a
        // restart.
        facebookInterstitial.loadAd();
    }

    /**
     * Handles taps on board cells, but only ACTION_DOWN during a human turn. The tapped cell's tag
     * gives its index, and if getDestination accepts it for the current roll, the current color's
     * piece on that cell is moved. Taps during ai turns or on unmarked cells are consumed but do
     * nothing, and parsing or null errors are swallowed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        ImageView selectedPiece = null;
        boolean shouldConsume = false;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                shouldConsume = true;
                if (!isHumanTurn(turnColor)) {
                    break;
                }
                try {
                    // Cell tags are index strings set in bindCells, so this parses straight to
                    // 0-91.
                    int fromCell = Integer.parseInt("" + view.getTag());

                    // Occupancy is rebuilt before the piece search and the move.
                    refreshCellOwners();
                    Piece[] pieces = null;
                    if (turnColor == 'g') {
                        pieces = greenPieces;
                    } else if (turnColor == 'r') {
                        pieces = redPieces;
                    } else if (turnColor == 'y') {
                        pieces = yellowPieces;
                    } else if (turnColor == 'b') {
                        pieces = bluePieces;
                    }

                    // If several own pieces share the cell, the last match in array order is the
                    // one moved.
                    for (int i = 0; i < 4; i++) {
                        if (Integer.parseInt("" + pieces[i].view.getTag()) == fromCell) {
                            selectedPiece = pieces[i].view;
                        }
                    }

                    int nextCell = getDestination(fromCell);
                    // -1 means the cell is not marked for this roll. Examples are an empty cell,
                    // another color's piece, a base piece without a six, or a home-column piece
                    // whose roll would overshoot.
                    if (nextCell == -1) {
                        shouldConsume = true;
                        break;
                    }

                    // One piece a roll: no other cell may be moved while this one walks.
                    clearHighlights();
                    movePiece(fromCell, nextCell, selectedPiece);

                    shouldConsume = true;
                } catch (Exception ex) {
                }
        }
        return shouldConsume;
    }

    /**
     * Puts every present color's pieces on their base cells and sets matching tags. The views must
     * have no parent when it runs, as is the case right after createPieces or after resetBoard
     * empties every cell. Green takes 77, 76, 79, 78 in piece order, and each other color fills
     * its own four base cells in the same pattern.
     */
    void placeInitialPieces() {
        if (gameData.players[0].type != Player.PlayerType.none) {
            cells[77].addView(greenPieces[0].view, cellLayoutParams);
            greenPieces[0].view.setTag("77");

            cells[76].addView(greenPieces[1].view, cellLayoutParams);
            greenPieces[1].view.setTag("76");

            cells[79].addView(greenPieces[2].view, cellLayoutParams);
            greenPieces[2].view.setTag("79");

            cells[78].addView(greenPieces[3].view, cellLayoutParams);
            greenPieces[3].view.setTag("78");
        }

        if (gameData.players[1].type != Player.PlayerType.none) {
            cells[81].addView(redPieces[0].view, cellLayoutParams);
            redPieces[0].view.setTag("81");

            cells[80].addView(redPieces[1].view, cellLayoutParams);
            redPieces[1].view.setTag("80");

            cells[83].addView(redPieces[2].view, cellLayoutParams);
            redPieces[2].view.setTag("83");

            cells[82].addView(redPieces[3].view, cellLayoutParams);
            redPieces[3].view.setTag("82");
        }

        if (gameData.players[2].type != Player.PlayerType.none) {
            cells[89].addView(bluePieces[0].view, cellLayoutParams);
            bluePieces[0].view.setTag("89");

            cells[88].addView(bluePieces[1].view, cellLayoutParams);
            bluePieces[1].view.setTag("88");

            cells[91].addView(bluePieces[2].view, cellLayoutParams);
            bluePieces[2].view.setTag("91");

            cells[90].addView(bluePieces[3].view, cellLayoutParams);
            bluePieces[3].view.setTag("90");
        }

        if (gameData.players[3].type != Player.PlayerType.none) {
            cells[85].addView(yellowPieces[0].view, cellLayoutParams);
            yellowPieces[0].view.setTag("85");

            cells[84].addView(yellowPieces[1].view, cellLayoutParams);
            yellowPieces[1].view.setTag("84");

            cells[87].addView(yellowPieces[2].view, cellLayoutParams);
            yellowPieces[2].view.setTag("87");

            cells[86].addView(yellowPieces[3].view, cellLayoutParams);
            yellowPieces[3].view.setTag("86");
        }
    }

    /**
     * Rebuilds cellOwners from the piece tags. Where two colors share a cell, the piece written
     * later in the loop wins: green piece 3 overwrites red piece 0 on the same cell, but red piece
     * 3 overwrites green piece 0. A tag outside 0-91, such as the -1 from createPieces, throws an
     * index exception.
     */
    void refreshCellOwners() {
        for (int i = 0; i < cellCount; i++) {
            cellOwners[i] = 'e';
        }

        for (int i = 0; i < 4; i++) {
            if (gameData.players[0].type != Player.PlayerType.none) {
                cellOwners[Integer.parseInt("" + greenPieces[i].view.getTag())] = 'g';
            }

            if (gameData.players[1].type != Player.PlayerType.none) {
                cellOwners[Integer.parseInt("" + redPieces[i].view.getTag())] = 'r';
            }

            if (gameData.players[2].type != Player.PlayerType.none) {
                cellOwners[Integer.parseInt("" + bluePieces[i].view.getTag())] = 'b';
            }

            if (gameData.players[3].type != Player.PlayerType.none) {
                cellOwners[Integer.parseInt("" + yellowPieces[i].view.getTag())] = 'y';
            }
        }
    }

    /**
     * Only the flags are cleared. Glow backgrounds stay until resetCellBackgrounds repaints the
     * cells.
     */
    void clearHighlights() {
        for (int i = 0; i < cellCount; i++) {
            cellHighlighted[i] = false;
        }
    }

    /**
     * Restores the turn color, player names and types, piece positions and scores from the MyPrefs
     * preferences. Each key is read only if present, so a missing key leaves the current value.
     * Pieces are re-rendered only when the saved turn string is non-empty. The undo button also
     * calls this to return to the state saveGame wrote before the last human move.
     */
    private void loadGame() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        // The stored turn is one color letter written by saveGame. Letters are tested in the order
        // g, r, b, y, and a string containing none of them leaves turnColor unchanged.
        if (prefs.contains("GameStateTurnKey_99_Players")) {
            String turn = prefs.getString("GameStateTurnKey_99_Players", "");
            // Any non-empty turn string counts as a saved game, and that gates the rendering
            // further down.
            if (!turn.equals("")) {
                hasSavedGame = true;
            }
            if (turn.contains("g")) {
                turnColor = 'g';
            } else if (turn.contains("r")) {
                turnColor = 'r';
            } else if (turn.contains("b")) {
                turnColor = 'b';
            } else if (turn.contains("y")) {
                turnColor = 'y';
            }
            // The turn button and the player-panel glow are brought in line with the loaded color
            // at once.
            updateTurnButton();
        }

        if (prefs.contains("GameStatePlayer_0_Name")) {
            gameData.players[0].name = prefs.getString("GameStatePlayer_0_Name", "");
        }
        if (prefs.contains("GameStatePlayer_1_Name")) {
            gameData.players[1].name = prefs.getString("GameStatePlayer_1_Name", "");
        }
        if (prefs.contains("GameStatePlayer_2_Name")) {
            gameData.players[2].name = prefs.getString("GameStatePlayer_2_Name", "");
        }
        if (prefs.contains("GameStatePlayer_3_Name")) {
            gameData.players[3].name = prefs.getString("GameStatePlayer_3_Name", "");
        }

        // Type strings are the ones saveGame writes ("none", "ai", "human"). Any other value
        // leaves the type unchanged.
        if (prefs.contains("GameState_0_Type")) {
            String type = prefs.getString("GameState_0_Type", "");
            if (type.equals("none")) {
                gameData.players[0].type = Player.PlayerType.none;
            } else if (type.equals("ai")) {
                gameData.players[0].type = Player.PlayerType.ai;
            } else if (type.equals("human")) {
                gameData.players[0].type = Player.PlayerType.human;
            }
        }

        if (prefs.contains("GameState_1_Type")) {
            String type = prefs.getString("GameState_1_Type", "");
            if (type.equals("none")) {
                gameData.players[1].type = Player.PlayerType.none;
            } else if (type.equals("ai")) {
                gameData.players[1].type = Player.PlayerType.ai;
            } else if (type.equals("human")) {
                gameData.players[1].type = Player.PlayerType.human;
            }
        }

        if (prefs.contains("GameState_2_Type")) {
            String type = prefs.getString("GameState_2_Type", "");
            if (type.equals("none")) {
                gameData.players[2].type = Player.PlayerType.none;
            } else if (type.equals("ai")) {
                gameData.players[2].type = Player.PlayerType.ai;
            } else if (type.equals("human")) {
                gameData.players[2].type = Player.PlayerType.human;
            }
        }

        if (prefs.contains("GameState_3_Type")) {
            String type = prefs.getString("GameState_3_Type", "");
            if (type.equals("none")) {
                gameData.players[3].type = Player.PlayerType.none;
            } else if (type.equals("ai")) {
                gameData.players[3].type = Player.PlayerType.ai;
            } else if (type.equals("human")) {
                gameData.players[3].type = Player.PlayerType.human;
            }
        }

        // Tags are restored only for colors present after the types above were loaded. The stored
        // strings go straight into the tags, so renderPieces needs them to parse as cell indexes.
        if (gameData.players[0].type != Player.PlayerType.none) {
            if (prefs.contains("GameState_greens_place_0")) {
                greenPieces[0].view.setTag(prefs.getString("GameState_greens_place_0", ""));
            }
            if (prefs.contains("GameState_greens_place_1")) {
                greenPieces[1].view.setTag(prefs.getString("GameState_greens_place_1", ""));
            }
            if (prefs.contains("GameState_greens_place_2")) {
                greenPieces[2].view.setTag(prefs.getString("GameState_greens_place_2", ""));
            }
            if (prefs.contains("GameState_greens_place_3")) {
                greenPieces[3].view.setTag(prefs.getString("GameState_greens_place_3", ""));
            }
        }

        if (gameData.players[1].type != Player.PlayerType.none) {
            if (prefs.contains("GameState_reds_place_0")) {
                redPieces[0].view.setTag(prefs.getString("GameState_reds_place_0", ""));
            }
            if (prefs.contains("GameState_reds_place_1")) {
                redPieces[1].view.setTag(prefs.getString("GameState_reds_place_1", ""));
            }
            if (prefs.contains("GameState_reds_place_2")) {
                redPieces[2].view.setTag(prefs.getString("GameState_reds_place_2", ""));
            }
            if (prefs.contains("GameState_reds_place_3")) {
                redPieces[3].view.setTag(prefs.getString("GameState_reds_place_3", ""));
            }
        }

        if (gameData.players[3].type != Player.PlayerType.none) {
            if (prefs.contains("GameState_yellows_place_0")) {
                yellowPieces[0].view.setTag(prefs.getString("GameState_yellows_place_0", ""));
            }
            if (prefs.contains("GameState_yellows_place_1")) {
                yellowPieces[1].view.setTag(prefs.getString("GameState_yellows_place_1", ""));
            }
            if (prefs.contains("GameState_yellows_place_2")) {
                yellowPieces[2].view.setTag(prefs.getString("GameState_yellows_place_2", ""));
            }
            if (prefs.contains("GameState_yellows_place_3")) {
                yellowPieces[3].view.setTag(prefs.getString("GameState_yellows_place_3", ""));
            }
        }

        if (gameData.players[2].type != Player.PlayerType.none) {

            if (prefs.contains("GameState_blues_place_0")) {
                bluePieces[0].view.setTag(prefs.getString("GameState_blues_place_0", ""));
            }
            if (prefs.contains("GameState_blues_place_1")) {
                bluePieces[1].view.setTag(prefs.getString("GameState_blues_place_1", ""));
            }
            if (prefs.contains("GameState_blues_place_2")) {
                bluePieces[2].view.setTag(prefs.getString("GameState_blues_place_2", ""));
            }
            if (prefs.contains("GameState_blues_place_3")) {
                bluePieces[3].view.setTag(prefs.getString("GameState_blues_place_3", ""));
            }
        }

        // addStackedBadges renders the pieces again from their tags and then adds a count badge to
        // each cell holding two to four views.
        if (hasSavedGame) {
            renderPieces();
            addStackedBadges();
        }

        // Scores are read with getInt because addScore and saveGame store them as integers.
        if (prefs.contains("GameStatePlayer_0_Score")) {
            greenScore = prefs.getInt("GameStatePlayer_0_Score", 0);
            greenScoreText.setText("" + greenScore);
        }

        if (prefs.contains("GameStatePlayer_1_Score")) {
            redScore = prefs.getInt("GameStatePlayer_1_Score", 0);
            redScoreText.setText("" + redScore);
        }

        if (prefs.contains("GameStatePlayer_2_Score")) {
            blueScore = prefs.getInt("GameStatePlayer_2_Score", 0);
            blueScoreText.setText("" + blueScore);
        }

        if (prefs.contains("GameStatePlayer_3_Score")) {
            yellowScore = prefs.getInt("GameStatePlayer_3_Score", 0);
            yellowScoreText.setText("" + yellowScore);
        }
    }

    /**
     * Sets each present player's avatar to the drawable named "player" followed by that player's
     * name; a name X looks up drawable playerX. getIdentifier returns 0 for a missing name, which
     * leaves the icon without a background. Absent players get the transparent glow image.
     */
    private void updatePlayerIcons() {
        if (gameData.players[0].type != Player.PlayerType.none) {
            int pId = getResources().getIdentifier("player" + gameData.players[0].name, "drawable", getPackageName());
            greenPlayerIcon.setBackgroundResource(pId);
        } else {
            greenPlayerIcon.setBackgroundResource(R.drawable.playerglow_transparent);
        }
        if (gameData.players[1].type != Player.PlayerType.none) {
            int pId = getResources().getIdentifier("player" + gameData.players[1].name, "drawable", getPackageName());
            redPlayerIcon.setBackgroundResource(pId);
        } else {
            redPlayerIcon.setBackgroundResource(R.drawable.playerglow_transparent);
        }
        if (gameData.players[2].type != Player.PlayerType.none) {
            int pId = getResources().getIdentifier("player" + gameData.players[2].name, "drawable", getPackageName());
            bluePlayerIcon.setBackgroundResource(pId);
        } else {
            bluePlayerIcon.setBackgroundResource(R.drawable.playerglow_transparent);
        }
        if (gameData.players[3].type != Player.PlayerType.none) {
            int pId = getResources().getIdentifier("player" + gameData.players[3].name, "drawable", getPackageName());
            yellowPlayerIcon.setBackgroundResource(pId);
        } else {
            yellowPlayerIcon.setBackgroundResource(R.drawable.playerglow_transparent);
        }

    }

    /**
     * Clears the glow from all four player panels, then glows the current color's panel. An
     * unknown color leaves all four plain.
     */
    private void highlightTurnPlayer() {
        bluePlayerLayout.setBackgroundResource(R.drawable.playerglow_transparent);
        redPlayerLayout.setBackgroundResource(R.drawable.playerglow_transparent);
        greenPlayerLayout.setBackgroundResource(R.drawable.playerglow_transparent);
        yellowPlayerLayout.setBackgroundResource(R.drawable.playerglow_transparent);
        if (turnColor == 'r') {
            redPlayerLayout.setBackgroundResource(R.drawable.playerglow);
        } else if (turnColor == 'b') {
            bluePlayerLayout.setBackgroundResource(R.drawable.playerglow);
        } else if (turnColor == 'y') {
            yellowPlayerLayout.setBackgroundResource(R.drawable.playerglow);
        } else if (turnColor == 'g') {
            greenPlayerLayout.setBackgroundResource(R.drawable.playerglow);
        }
    }

    /**
     * Shows the current color on the turn button and moves the panel glow to match. It runs after
     * turnColor changes in advanceTurn and loadGame.
     */
    private void updateTurnButton() {
        if (turnColor == 'r') {
            turnButton.setBackgroundResource(R.drawable.z_red);
        } else if (turnColor == 'g') {
            turnButton.setBackgroundResource(R.drawable.z_green);
        } else if (turnColor == 'b') {
            turnButton.setBackgroundResource(R.drawable.z_blue);
        } else if (turnColor == 'y') {
            turnButton.setBackgroundResource(R.drawable.z_yellow);
        }
        highlightTurnPlayer();
    }

    /**
     * Marks the current color's movable pieces for the settled diceValue, setting both a glow
     * background and cellHighlighted. A piece in its base may move only on a six. A piece anywhere
     * except its base or finish may move for any roll. Home-column pieces are then unmarked again
     * when the roll would overshoot the finish. Other colors are not touched, and an exception
     * such as an unparsable tag leaves the marks as far as they got.
     */
    private void markGlowingCells() {
        try {
            // Green's base is 76 to 79 and its finish is 74.
            if (turnColor == 'g' && greenPieces != null && greenPieces.length == 4) {
                int positionG0 = Integer.parseInt("" + greenPieces[0].view.getTag());
                int positionG1 = Integer.parseInt("" + greenPieces[1].view.getTag());
                int positionG2 = Integer.parseInt("" + greenPieces[2].view.getTag());
                int positionG3 = Integer.parseInt("" + greenPieces[3].view.getTag());

                clearHighlights();

                // A base piece glows only on a six, which getDestination turns into a jump onto
                // the start square 1.
                if ((positionG0 == 77 || positionG0 == 76 || positionG0 == 79 || positionG0 == 78) && diceValue == 6) {
                    cells[positionG0].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionG0] = true;
                }
                if ((positionG1 == 77 || positionG1 == 76 || positionG1 == 79 || positionG1 == 78) && diceValue == 6) {
                    cells[positionG1].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionG1] = true;
                }
                if ((positionG2 == 77 || positionG2 == 76 || positionG2 == 79 || positionG2 == 78) && diceValue == 6) {
                    cells[positionG2].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionG2] = true;
                }
                if ((positionG3 == 77 || positionG3 == 76 || positionG3 == 79 || positionG3 == 78) && diceValue == 6) {
                    cells[positionG3].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionG3] = true;
                }

                // Pieces outside base and finish glow for any roll.
                if (positionG0 != 77 && positionG0 != 76 && positionG0 != 79 && positionG0 != 78 && positionG0 != 74) {
                    cells[positionG0].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionG0] = true;
                }
                if (positionG1 != 77 && positionG1 != 76 && positionG1 != 79 && positionG1 != 78 && positionG1 != 74) {
                    cells[positionG1].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionG1] = true;
                }
                if (positionG2 != 77 && positionG2 != 76 && positionG2 != 79 && positionG2 != 78 && positionG2 != 74) {
                    cells[positionG2].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionG2] = true;
                }
                if (positionG3 != 77 && positionG3 != 76 && positionG3 != 79 && positionG3 != 78 && positionG3 != 74) {
                    cells[positionG3].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionG3] = true;
                }

                // Green's home column runs 7, 8, 9, 10, 11 and then 74, so the finish is 5 steps
                // from 7 and 1 step from 11. A larger roll is refused. At 9 with a 4, the path 10,
                // 11, 74 is only 3 steps, so the cell is unmarked and repainted as a plain green
                // square.
                if (positionG0 == 7 && diceValue > 5 || positionG0 == 8 && diceValue > 4 || positionG0 == 9 && diceValue > 3 || positionG0 == 10 && diceValue > 2 || positionG0 == 11 && diceValue > 1) {
                    cellHighlighted[positionG0] = false;
                    cells[positionG0].setBackgroundResource(R.drawable.z_square_green);
                }

                if (positionG1 == 7 && diceValue > 5 || positionG1 == 8 && diceValue > 4 || positionG1 == 9 && diceValue > 3 || positionG1 == 10 && diceValue > 2 || positionG1 == 11 && diceValue > 1) {
                    cellHighlighted[positionG1] = false;
                    cells[positionG1].setBackgroundResource(R.drawable.z_square_green);
                }

                if (positionG2 == 7 && diceValue > 5 || positionG2 == 8 && diceValue > 4 || positionG2 == 9 && diceValue > 3 || positionG2 == 10 && diceValue > 2 || positionG2 == 11 && diceValue > 1) {
                    cellHighlighted[positionG2] = false;
                    cells[positionG2].setBackgroundResource(R.drawable.z_square_green);
                }

                if (positionG3 == 7 && diceValue > 5 || positionG3 == 8 && diceValue > 4 || positionG3 == 9 && diceValue > 3 || positionG3 == 10 && diceValue > 2 || positionG3 == 11 && diceValue > 1) {
                    cellHighlighted[positionG3] = false;
                    cells[positionG3].setBackgroundResource(R.drawable.z_square_green);
                }
            } else if (turnColor == 'r' && redPieces != null && redPieces.length == 4) {
                int positionR0 = Integer.parseInt("" + redPieces[0].view.getTag());
                int positionR1 = Integer.parseInt("" + redPieces[1].view.getTag());
                int positionR2 = Integer.parseInt("" + redPieces[2].view.getTag());
                int positionR3 = Integer.parseInt("" + redPieces[3].view.getTag());

                clearHighlights();

                if ((positionR0 == 81 || positionR0 == 80 || positionR0 == 83 || positionR0 == 82) && diceValue == 6) {
                    cells[positionR0].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionR0] = true;
                }
                if ((positionR1 == 81 || positionR1 == 80 || positionR1 == 83 || positionR1 == 82) && diceValue == 6) {
                    cells[positionR1].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionR1] = true;
                }
                if ((positionR2 == 81 || positionR2 == 80 || positionR2 == 83 || positionR2 == 82) && diceValue == 6) {
                    cells[positionR2].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionR2] = true;
                }
                if ((positionR3 == 81 || positionR3 == 80 || positionR3 == 83 || positionR3 == 82) && diceValue == 6) {
                    cells[positionR3].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionR3] = true;
                }

                if (positionR0 != 81 && positionR0 != 80 && positionR0 != 83 && positionR0 != 82 && positionR0 != 72) {
                    cells[positionR0].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionR0] = true;
                }
                if (positionR1 != 81 && positionR1 != 80 && positionR1 != 83 && positionR1 != 82 && positionR1 != 72) {
                    cells[positionR1].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionR1] = true;
                }
                if (positionR2 != 81 && positionR2 != 80 && positionR2 != 83 && positionR2 != 82 && positionR2 != 72) {
                    cells[positionR2].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionR2] = true;
                }
                if (positionR3 != 81 && positionR3 != 80 && positionR3 != 83 && positionR3 != 82 && positionR3 != 72) {
                    cells[positionR3].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionR3] = true;
                }

                // Red's home column runs 40, 43, 46, 49, 52 and then 72, so the finish is 5 steps
                // from 40. At 49 with a 3, the path 52, 72 is only 2 steps, so the piece is
                // refused.
                if (positionR0 == 40 && diceValue > 5 || positionR0 == 43 && diceValue > 4 || positionR0 == 46 && diceValue > 3 || positionR0 == 49 && diceValue > 2 || positionR0 == 52 && diceValue > 1) {
                    cellHighlighted[positionR0] = false;
                    cells[positionR0].setBackgroundResource(R.drawable.z_square_red);
                }

                if (positionR1 == 40 && diceValue > 5 || positionR1 == 43 && diceValue > 4 || positionR1 == 46 && diceValue > 3 || positionR1 == 49 && diceValue > 2 || positionR1 == 52 && diceValue > 1) {
                    cellHighlighted[positionR1] = false;
                    cells[positionR1].setBackgroundResource(R.drawable.z_square_red);
                }

                if (positionR2 == 40 && diceValue > 5 || positionR2 == 43 && diceValue > 4 || positionR2 == 46 && diceValue > 3 || positionR2 == 49 && diceValue > 2 || positionR2 == 52 && diceValue > 1) {
                    cellHighlighted[positionR2] = false;
                    cells[positionR2].setBackgroundResource(R.drawable.z_square_red);
                }

                if (positionR3 == 40 && diceValue > 5 || positionR3 == 43 && diceValue > 4 || positionR3 == 46 && diceValue > 3 || positionR3 == 49 && diceValue > 2 || positionR3 == 52 && diceValue > 1) {
                    cellHighlighted[positionR3] = false;
                    cells[positionR3].setBackgroundResource(R.drawable.z_square_red);
                }
            } else if (turnColor == 'b' && bluePieces != null && bluePieces.length == 4) {
                int positionB0 = Integer.parseInt("" + bluePieces[0].view.getTag());
                int positionB1 = Integer.parseInt("" + bluePieces[1].view.getTag());
                int positionB2 = Integer.parseInt("" + bluePieces[2].view.getTag());
                int positionB3 = Integer.parseInt("" + bluePieces[3].view.getTag());

                clearHighlights();

                if ((positionB0 == 89 || positionB0 == 88 || positionB0 == 90 || positionB0 == 91) && diceValue == 6) {
                    cells[positionB0].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionB0] = true;
                }
                if ((positionB1 == 89 || positionB1 == 88 || positionB1 == 90 || positionB1 == 91) && diceValue == 6) {
                    cells[positionB1].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionB1] = true;
                }
                if ((positionB2 == 89 || positionB2 == 88 || positionB2 == 90 || positionB2 == 91) && diceValue == 6) {
                    cells[positionB2].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionB2] = true;
                }
                if ((positionB3 == 89 || positionB3 == 88 || positionB3 == 90 || positionB3 == 91) && diceValue == 6) {
                    cells[positionB3].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionB3] = true;
                }

                if (positionB0 != 89 && positionB0 != 88 && positionB0 != 90 && positionB0 != 91 && positionB0 != 75) {
                    cells[positionB0].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionB0] = true;
                }
                if (positionB1 != 89 && positionB1 != 88 && positionB1 != 90 && positionB1 != 91 && positionB1 != 75) {
                    cells[positionB1].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionB1] = true;
                }
                if (positionB2 != 89 && positionB2 != 88 && positionB2 != 90 && positionB2 != 91 && positionB2 != 75) {
                    cells[positionB2].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionB2] = true;
                }
                if (positionB3 != 89 && positionB3 != 88 && positionB3 != 90 && positionB3 != 91 && positionB3 != 75) {
                    cells[positionB3].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionB3] = true;
                }

                // Blue's home column runs 28, 27, 26, 25, 24 and then 75. At 26 the finish is 3
                // steps away (25, 24, 75), so any roll above 3 is refused.
                if (positionB0 == 28 && diceValue > 5 || positionB0 == 27 && diceValue > 4 || positionB0 == 26 && diceValue > 3 || positionB0 == 25 && diceValue > 2 || positionB0 == 24 && diceValue > 1) {
                    cellHighlighted[positionB0] = false;
                    cells[positionB0].setBackgroundResource(R.drawable.z_square_blue);
                }
                if (positionB1 == 28 && diceValue > 5 || positionB1 == 27 && diceValue > 4 || positionB1 == 26 && diceValue > 3 || positionB1 == 25 && diceValue > 2 || positionB1 == 24 && diceValue > 1) {
                    cellHighlighted[positionB1] = false;
                    cells[positionB1].setBackgroundResource(R.drawable.z_square_blue);
                }
                if (positionB2 == 28 && diceValue > 5 || positionB2 == 27 && diceValue > 4 || positionB2 == 26 && diceValue > 3 || positionB2 == 25 && diceValue > 2 || positionB2 == 24 && diceValue > 1) {
                    cellHighlighted[positionB2] = false;
                    cells[positionB2].setBackgroundResource(R.drawable.z_square_blue);
                }
                if (positionB3 == 28 && diceValue > 5 || positionB3 == 27 && diceValue > 4 || positionB3 == 26 && diceValue > 3 || positionB3 == 25 && diceValue > 2 || positionB3 == 24 && diceValue > 1) {
                    cellHighlighted[positionB3] = false;
                    cells[positionB3].setBackgroundResource(R.drawable.z_square_blue);
                }
            } else if (turnColor == 'y' && yellowPieces != null && yellowPieces.length == 4) {
                int positionY0 = Integer.parseInt("" + yellowPieces[0].view.getTag());
                int positionY1 = Integer.parseInt("" + yellowPieces[1].view.getTag());
                int positionY2 = Integer.parseInt("" + yellowPieces[2].view.getTag());
                int positionY3 = Integer.parseInt("" + yellowPieces[3].view.getTag());

                clearHighlights();

                if ((positionY0 == 85 || positionY0 == 84 || positionY0 == 87 || positionY0 == 86) && diceValue == 6) {
                    cells[positionY0].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionY0] = true;
                }
                if ((positionY1 == 85 || positionY1 == 84 || positionY1 == 87 || positionY1 == 86) && diceValue == 6) {
                    cells[positionY1].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionY1] = true;
                }
                if ((positionY2 == 85 || positionY2 == 84 || positionY2 == 87 || positionY2 == 86) && diceValue == 6) {
                    cells[positionY2].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionY2] = true;
                }
                if ((positionY3 == 85 || positionY3 == 84 || positionY3 == 87 || positionY3 == 86) && diceValue == 6) {
                    cells[positionY3].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionY3] = true;
                }

                if (positionY0 != 85 && positionY0 != 84 && positionY0 != 87 && positionY0 != 86 && positionY0 != 73) {
                    cells[positionY0].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionY0] = true;
                }
                if (positionY1 != 85 && positionY1 != 84 && positionY1 != 87 && positionY1 != 86 && positionY1 != 73) {
                    cells[positionY1].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionY1] = true;
                }
                if (positionY2 != 85 && positionY2 != 84 && positionY2 != 87 && positionY2 != 86 && positionY2 != 73) {
                    cells[positionY2].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionY2] = true;
                }
                if (positionY3 != 85 && positionY3 != 84 && positionY3 != 87 && positionY3 != 86 && positionY3 != 73) {
                    cells[positionY3].setBackgroundResource(R.drawable.z_glow);
                    cellHighlighted[positionY3] = true;
                }

                // Yellow's home column runs 67, 64, 61, 58, 55 and then 73. At 55 only a 1 fits,
                // since 55 leads straight to 73.
                if (positionY0 == 67 && diceValue > 5 || positionY0 == 64 && diceValue > 4 || positionY0 == 61 && diceValue > 3 || positionY0 == 58 && diceValue > 2 || positionY0 == 55 && diceValue > 1) {
                    cellHighlighted[positionY0] = false;
                    cells[positionY0].setBackgroundResource(R.drawable.z_square_yellow);
                }
                if (positionY1 == 67 && diceValue > 5 || positionY1 == 64 && diceValue > 4 || positionY1 == 61 && diceValue > 3 || positionY1 == 58 && diceValue > 2 || positionY1 == 55 && diceValue > 1) {
                    cellHighlighted[positionY1] = false;
                    cells[positionY1].setBackgroundResource(R.drawable.z_square_yellow);
                }
                if (positionY2 == 67 && diceValue > 5 || positionY2 == 64 && diceValue > 4 || positionY2 == 61 && diceValue > 3 || positionY2 == 58 && diceValue > 2 || positionY2 == 55 && diceValue > 1) {
                    cellHighlighted[positionY2] = false;
                    cells[positionY2].setBackgroundResource(R.drawable.z_square_yellow);
                }
                if (positionY3 == 67 && diceValue > 5 || positionY3 == 64 && diceValue > 4 || positionY3 == 61 && diceValue > 3 || positionY3 == 58 && diceValue > 2 || positionY3 == 55 && diceValue > 1) {
                    cellHighlighted[positionY3] = false;
                    cells[positionY3].setBackgroundResource(R.drawable.z_square_yellow);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts a roll. It hides the roll button, clears diceValue, plays the roll sound unless
     * exiting, draws the outcome at once and spins the dice animation. The outcome is applied only
     * when RollDiceTask runs 1500 ms later on turnHandler, so resetBoard can cancel a roll still
     * spinning.
     */
    private boolean rollDice() {
        try {
            System.gc();
        } catch (Exception ex) {
        }

        // One-element holder that RollDiceTask writes into once the spin ends.
        boolean[] hasValidMoves = {true};

        Random r = new Random();

        diceValue = 0;
        rollButton.setVisibility(View.INVISIBLE);

        if (!exiting) {
            soundPlayer.playRoll();
        }

        // nextInt(6) yields 0 to 5, so val is 1 to 6 with equal odds.
        int val = r.nextInt(6) + 1;
        diceView.setVisibility(View.VISIBLE);
        diceView.setBackgroundResource(R.drawable.spinner);
        diceAnimation = (AnimationDrawable) diceView.getBackground();
        diceAnimation.start();

        try {
            turnHandler.postDelayed(new RollDiceTask(val, hasValidMoves), 1500);
        } catch (Exception ex) {
        }

        return hasValidMoves[0];
    }

    /**
     * Creates four image views per present color, set to that color's drawable and tagged "-1" for
     * not yet on the board. placeInitialPieces or loadGame must replace every -1 before any
     * rendering or occupancy pass, because those index cells by the tag.
     */
    private void createPieces() {
        if (gameData.players[0].type != Player.PlayerType.none) {
            greenPieces = new Piece[4];

            for (int i = 0; i < 4; i++) {
                greenPieces[i] = new Piece();
                greenPieces[i].view = new ImageView(this);
                greenPieces[i].view.setBackgroundResource(R.drawable.z_green);
                greenPieces[i].view.setTag("-1");
            }
        }

        if (gameData.players[1].type != Player.PlayerType.none) {
            redPieces = new Piece[4];

            for (int i = 0; i < 4; i++) {
                redPieces[i] = new Piece();
                redPieces[i].view = new ImageView(this);
                redPieces[i].view.setBackgroundResource(R.drawable.z_red);
                redPieces[i].view.setTag("-1");
            }
        }

        if (gameData.players[2].type != Player.PlayerType.none) {
            bluePieces = new Piece[4];

            for (int i = 0; i < 4; i++) {
                bluePieces[i] = new Piece();
                bluePieces[i].view = new ImageView(this);
                bluePieces[i].view.setBackgroundResource(R.drawable.z_blue);
                bluePieces[i].view.setTag("-1");
            }
        }

        if (gameData.players[3].type != Player.PlayerType.none) {
            yellowPieces = new Piece[4];

            for (int i = 0; i < 4; i++) {
                yellowPieces[i] = new Piece();
                yellowPieces[i].view = new ImageView(this);
                yellowPieces[i].view.setBackgroundResource(R.drawable.z_yellow);
                yellowPieces[i].view.setTag("-1");
            }
        }
    }

    /**
     * Binds layout ids cell_1 to cell_92 to indexes 0 to 91, so each index is one less than the
     * number in its id.
     */
    private void bindCells() {
        cells[0] = (RelativeLayout) findViewById(R.id.cell_1);
        cells[1] = (RelativeLayout) findViewById(R.id.cell_2);
        cells[2] = (RelativeLayout) findViewById(R.id.cell_3);
        cells[3] = (RelativeLayout) findViewById(R.id.cell_4);
        cells[4] = (RelativeLayout) findViewById(R.id.cell_5);
        cells[5] = (RelativeLayout) findViewById(R.id.cell_6);
        cells[6] = (RelativeLayout) findViewById(R.id.cell_7);
        cells[7] = (RelativeLayout) findViewById(R.id.cell_8);
        cells[8] = (RelativeLayout) findViewById(R.id.cell_9);
        cells[9] = (RelativeLayout) findViewById(R.id.cell_10);
        cells[10] = (RelativeLayout) findViewById(R.id.cell_11);
        cells[11] = (RelativeLayout) findViewById(R.id.cell_12);
        cells[12] = (RelativeLayout) findViewById(R.id.cell_13);
        cells[13] = (RelativeLayout) findViewById(R.id.cell_14);
        cells[14] = (RelativeLayout) findViewById(R.id.cell_15);
        cells[15] = (RelativeLayout) findViewById(R.id.cell_16);
        cells[16] = (RelativeLayout) findViewById(R.id.cell_17);
        cells[17] = (RelativeLayout) findViewById(R.id.cell_18);
        cells[18] = (RelativeLayout) findViewById(R.id.cell_19);
        cells[19] = (RelativeLayout) findViewById(R.id.cell_20);
        cells[20] = (RelativeLayout) findViewById(R.id.cell_21);
        cells[21] = (RelativeLayout) findViewById(R.id.cell_22);
        cells[22] = (RelativeLayout) findViewById(R.id.cell_23);
        cells[23] = (RelativeLayout) findViewById(R.id.cell_24);
        cells[24] = (RelativeLayout) findViewById(R.id.cell_25);
        cells[25] = (RelativeLayout) findViewById(R.id.cell_26);
        cells[26] = (RelativeLayout) findViewById(R.id.cell_27);
        cells[27] = (RelativeLayout) findViewById(R.id.cell_28);
        cells[28] = (RelativeLayout) findViewById(R.id.cell_29);
        cells[29] = (RelativeLayout) findViewById(R.id.cell_30);
        cells[30] = (RelativeLayout) findViewById(R.id.cell_31);
        cells[31] = (RelativeLayout) findViewById(R.id.cell_32);
        cells[32] = (RelativeLayout) findViewById(R.id.cell_33);
        cells[33] = (RelativeLayout) findViewById(R.id.cell_34);
        cells[34] = (RelativeLayout) findViewById(R.id.cell_35);
        cells[35] = (RelativeLayout) findViewById(R.id.cell_36);
        cells[36] = (RelativeLayout) findViewById(R.id.cell_37);
        cells[37] = (RelativeLayout) findViewById(R.id.cell_38);
        cells[38] = (RelativeLayout) findViewById(R.id.cell_39);
        cells[39] = (RelativeLayout) findViewById(R.id.cell_40);
        cells[40] = (RelativeLayout) findViewById(R.id.cell_41);
        cells[41] = (RelativeLayout) findViewById(R.id.cell_42);
        cells[42] = (RelativeLayout) findViewById(R.id.cell_43);
        cells[43] = (RelativeLayout) findViewById(R.id.cell_44);
        cells[44] = (RelativeLayout) findViewById(R.id.cell_45);
        cells[45] = (RelativeLayout) findViewById(R.id.cell_46);
        cells[46] = (RelativeLayout) findViewById(R.id.cell_47);
        cells[47] = (RelativeLayout) findViewById(R.id.cell_48);
        cells[48] = (RelativeLayout) findViewById(R.id.cell_49);
        cells[49] = (RelativeLayout) findViewById(R.id.cell_50);
        cells[50] = (RelativeLayout) findViewById(R.id.cell_51);
        cells[51] = (RelativeLayout) findViewById(R.id.cell_52);
        cells[52] = (RelativeLayout) findViewById(R.id.cell_53);
        cells[53] = (RelativeLayout) findViewById(R.id.cell_54);
        cells[54] = (RelativeLayout) findViewById(R.id.cell_55);
        cells[55] = (RelativeLayout) findViewById(R.id.cell_56);
        cells[56] = (RelativeLayout) findViewById(R.id.cell_57);
        cells[57] = (RelativeLayout) findViewById(R.id.cell_58);
        cells[58] = (RelativeLayout) findViewById(R.id.cell_59);
        cells[59] = (RelativeLayout) findViewById(R.id.cell_60);
        cells[60] = (RelativeLayout) findViewById(R.id.cell_61);
        cells[61] = (RelativeLayout) findViewById(R.id.cell_62);
        cells[62] = (RelativeLayout) findViewById(R.id.cell_63);
        cells[63] = (RelativeLayout) findViewById(R.id.cell_64);
        cells[64] = (RelativeLayout) findViewById(R.id.cell_65);
        cells[65] = (RelativeLayout) findViewById(R.id.cell_66);
        cells[66] = (RelativeLayout) findViewById(R.id.cell_67);
        cells[67] = (RelativeLayout) findViewById(R.id.cell_68);
        cells[68] = (RelativeLayout) findViewById(R.id.cell_69);
        cells[69] = (RelativeLayout) findViewById(R.id.cell_70);
        cells[70] = (RelativeLayout) findViewById(R.id.cell_71);
        cells[71] = (RelativeLayout) findViewById(R.id.cell_72);
        cells[72] = (RelativeLayout) findViewById(R.id.cell_73);
        cells[73] = (RelativeLayout) findViewById(R.id.cell_74);
        cells[74] = (RelativeLayout) findViewById(R.id.cell_75);
        cells[75] = (RelativeLayout) findViewById(R.id.cell_76);
        cells[76] = (RelativeLayout) findViewById(R.id.cell_77);
        cells[77] = (RelativeLayout) findViewById(R.id.cell_78);
        cells[78] = (RelativeLayout) findViewById(R.id.cell_79);
        cells[79] = (RelativeLayout) findViewById(R.id.cell_80);
        cells[80] = (RelativeLayout) findViewById(R.id.cell_81);
        cells[81] = (RelativeLayout) findViewById(R.id.cell_82);
        cells[82] = (RelativeLayout) findViewById(R.id.cell_83);
        cells[83] = (RelativeLayout) findViewById(R.id.cell_84);
        cells[84] = (RelativeLayout) findViewById(R.id.cell_85);
        cells[85] = (RelativeLayout) findViewById(R.id.cell_86);
        cells[86] = (RelativeLayout) findViewById(R.id.cell_87);
        cells[87] = (RelativeLayout) findViewById(R.id.cell_88);
        cells[88] = (RelativeLayout) findViewById(R.id.cell_89);
        cells[89] = (RelativeLayout) findViewById(R.id.cell_90);
        cells[90] = (RelativeLayout) findViewById(R.id.cell_91);
        cells[91] = (RelativeLayout) findViewById(R.id.cell_92);

        // Each cell gets its index as a string tag and this activity as its touch listener, so
        // onTouch learns which cell was hit.
        for (int i = 0; i < cellCount; i++) {
            cells[i].setTag("" + i);
            cells[i].setOnTouchListener(this);
        }
    }

    /**
     * Used for ai turns after a roll that left movable pieces. It keeps the roll button hidden and
     * lets the ai pick a move 1300 ms later, unless the activity is exiting.
     */
    private void scheduleMoveSelection() {
        rollButton.setVisibility(View.INVISIBLE);
        if (!exiting) {
            try {
                turnHandler.postDelayed(new SelectMoveTask(), 1300);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Posts advanceTurn after aiDelayMs on turnHandler, so resetBoard can cancel a pending turn
     * change.
     */
    private void scheduleNextTurn() {
        try {
            turnHandler.postDelayed(new NextTurnTask(), aiDelayMs);
        } catch (Exception ex) {
        }
    }

    /**
     * Passes the turn in the fixed cycle green, red, blue, yellow, skipping colors whose player
     * type is none. For example, from red with blue absent and yellow present, the turn goes to
     * yellow. If no other color is present, turnColor stays. The roll button is shown first for a
     * human; an ai player rolls at once, and rollDice hides the button again.
     */
    private void advanceTurn() {
        rollButton.setVisibility(View.VISIBLE);
        if (turnColor == 'g') {
            if (gameData.players[1].type != Player.PlayerType.none) {
                turnColor = 'r';
            } else if (gameData.players[2].type != Player.PlayerType.none) {
                turnColor = 'b';
            } else if (gameData.players[3].type != Player.PlayerType.none) {
                turnColor = 'y';
            }
        } else if (turnColor == 'r') {
            if (gameData.players[2].type != Player.PlayerType.none) {
                turnColor = 'b';
            } else if (gameData.players[3].type != Player.PlayerType.none) {
                turnColor = 'y';
            } else if (gameData.players[0].type != Player.PlayerType.none) {
                turnColor = 'g';
            }
        } else if (turnColor == 'b') {
            if (gameData.players[3].type != Player.PlayerType.none) {
                turnColor = 'y';
            } else if (gameData.players[0].type != Player.PlayerType.none) {
                turnColor = 'g';
            } else if (gameData.players[1].type != Player.PlayerType.none) {
                turnColor = 'r';
            }
        } else if (turnColor == 'y') {
            if (gameData.players[0].type != Player.PlayerType.none) {
                turnColor = 'g';
            } else if (gameData.players[1].type != Player.PlayerType.none) {
                turnColor = 'r';
            } else if (gameData.players[2].type != Player.PlayerType.none) {
                turnColor = 'b';
            }
        }
        // Only ai players roll here; a human turn waits for the roll button.
        if (turnColor == 'g' && gameData.players[0].type == Player.PlayerType.ai) {
            rollDice();
        } else if (turnColor == 'r' && gameData.players[1].type == Player.PlayerType.ai) {
            rollDice();
        } else if (turnColor == 'b' && gameData.players[2].type == Player.PlayerType.ai) {
            rollDice();
        } else if (turnColor == 'y' && gameData.players[3].type == Player.PlayerType.ai) {
            rollDice();
        }
        updateTurnButton();
    }

    /**
     * Plays an ai move. It rebuilds pendingMoves for the current roll, picks one with findBestMove
     * and moves it, unless the activity is exiting.
     */
    private void selectMove() {
        Move m;
        // Drops candidates left from the previous ai turn before new ones are collected.
        while (pendingMoves.size() > 0) {
            pendingMoves.remove(0);
        }

        // The dice stays visible so the settled face is shown while the ai piece walks.
        diceView.setVisibility(View.VISIBLE);

        collectPossibleMoves();
        m = findBestMove();

        if (!exiting) {
            if (m != null) {
                movePiece(m.from, m.to, m.view);
            } else if (pendingMoves.size() > 0) {
                m = pendingMoves.get(0);
                movePiece(m.from, m.to, m.view);
            }
        }
    }

    /**
     * Picks in three priority passes. First comes a move landing on the color's start square
     * (green 1, red 41, blue 34, yellow 66), which is how a piece leaves its base. Next comes a
     * move reaching the color's finish (74, 72, 75, 73). Last comes any move not starting on the
     * start square, so a piece standing where it can't be captured moves only when nothing else
     * can. If no pass matches, the last candidate is returned, or null for an empty list.
     */
    private Move findBestMove() {
        Move retVal = null;

        for (int i = 0; i < pendingMoves.size(); i++) {
            retVal = pendingMoves.get(i);
            // Pass one: a move whose target is the own start square.
            if (turnColor == 'g' ? retVal.to == 1 : turnColor == 'r' ? retVal.to == 41 : turnColor == 'b' ? retVal.to == 34 : turnColor == 'y' ? retVal.to == 66 : false) {
                return retVal;
            }
        }

        for (int i = 0; i < pendingMoves.size(); i++) {
            retVal = pendingMoves.get(i);
            // Pass two: a move whose target is the own finish cell.
            if (turnColor == 'g' ? retVal.to == 74 : turnColor == 'r' ? retVal.to == 72 : turnColor == 'b' ? retVal.to == 75 : turnColor == 'y' ? retVal.to == 73 : false) {
                return retVal;
            }
        }

        for (int i = 0; i < pendingMoves.size(); i++) {
            retVal = pendingMoves.get(i);
            // Pass three: the first move that does not start from the own start square.
            if (turnColor == 'g' ? retVal.from != 1 : turnColor == 'r' ? retVal.from != 41 : turnColor == 'b' ? retVal.from != 34 : turnColor == 'y' ? retVal.from != 66 : false) {
                return retVal;
            }
        }

        return retVal;
    }

    /**
     * Builds one Move per marked cell of the current color. getDestination gives the target and
     * the color's piece on that cell gives the view, the last one in array order if several share
     * it. The backgrounds are reset at the end, so the marks made here leave no glow on screen.
     */
    private void collectPossibleMoves() {
        refreshCellOwners();

        int destCell;
        Piece[] pieces = null;

        if (turnColor == 'g') {
            pieces = greenPieces;
        } else if (turnColor == 'r') {
            pieces = redPieces;
        } else if (turnColor == 'y') {
            pieces = yellowPieces;
        } else if (turnColor == 'b') {
            pieces = bluePieces;
        }

        // Marks the movable cells for the current roll; the loop below reads only those marks.
        markGlowingCells();

        for (int cellId = 0; cellId < cellCount; cellId++) {
            if (cellHighlighted[cellId]) {
                destCell = getDestination(cellId);
                if (destCell != -1) {

                    Move m = new Move();
                    m.from = cellId;
                    m.to = destCell;
                    for (int i = 0; i < 4; i++) {
                        if (Integer.parseInt("" + pieces[i].view.getTag()) == cellId) {
                            m.view = pieces[i].view;
                        }
                    }
                    pendingMoves.add(m);
                }
            }
        }
        resetCellBackgrounds();
    }

    /**
     * Returns the target cell for the current color's piece on the given cell with diceValue. It
     * returns -1 when the cell is not marked in cellHighlighted or the color is unknown. A marked
     * base cell jumps straight to the start square, whatever the roll. Any other cell walks
     * diceValue steps through getNextCell, so green at 3 with a 4 goes 4, 5, 51, 48 and lands on
     * 48.
     */
    private int getDestination(int cell) {
        int dest;

        if (turnColor == 'g') {
            if (!cellHighlighted[cell]) {
                dest = -1;
            } else {
                if (cell == 77 || cell == 76 || cell == 79 || cell == 78) {
                    dest = 1;
                } else {
                    dest = cell;
                    for (int i = 0; i < diceValue; i++) {
                        dest = getNextCell(dest);
                    }
                }
            }
        } else if (turnColor == 'r') {
            if (!cellHighlighted[cell]) {
                dest = -1;
            } else {
                if (cell == 80 || cell == 81 || cell == 82 || cell == 83) {
                    dest = 41;
                } else {
                    dest = cell;
                    for (int i = 0; i < diceValue; i++) {
                        dest = getNextCell(dest);
                    }
                }
            }
        } else if (turnColor == 'b') {
            if (!cellHighlighted[cell]) {
                dest = -1;
            } else {
                if (cell == 88 || cell == 89 || cell == 90 || cell == 91) {
                    dest = 34;
                } else {
                    dest = cell;
                    for (int i = 0; i < diceValue; i++) {
                        dest = getNextCell(dest);
                    }
                }
            }
        } else if (turnColor == 'y') {
            if (!cellHighlighted[cell]) {
                dest = -1;
            } else {
                if (cell == 84 || cell == 85 || cell == 86 || cell == 87) {
                    dest = 66;
                } else {
                    dest = cell;
                    for (int i = 0; i < diceValue; i++) {
                        dest = getNextCell(dest);
                    }
                }
            }
        } else {
            dest = -1;
        }

        return dest;
    }

    /**
     * Re-renders every piece from its tag, then adds a badge showing 2, 3 or 4 to each cell
     * holding that many child views. The count includes pieces of any color, and a cell with five
     * or more views gets no badge. renderPieces empties all cells first, so badges from earlier
     * calls don't pile up.
     */
    private void addStackedBadges() {
        renderPieces();

        for (int i = 0; i < cellCount; i++) {
            int len = cells[i].getChildCount();
            if (len == 2) {
                ImageView iv = new ImageView(this);
                iv.setBackgroundResource(R.drawable.z_2);
                cells[i].addView(iv, cellLayoutParams);
            } else if (len == 3) {
                ImageView iv = new ImageView(this);
                iv.setBackgroundResource(R.drawable.z_3);
                cells[i].addView(iv, cellLayoutParams);
            } else if (len == 4) {
                ImageView iv = new ImageView(this);
                iv.setBackgroundResource(R.drawable.z_4);
                cells[i].addView(iv, cellLayoutParams);
            }
        }
    }

    /**
     * Empties every cell, then adds each present piece to the cell its tag names. This brings the
     * screen in line with the tags after captures, which change tags only, and after loading.
     */
    private void renderPieces() {
        for (int i = 0; i < cellCount; i++) {
            cells[i].removeAllViews();
        }

        for (int i = 0; i < 4; i++) {
            if (gameData.players[0].type != Player.PlayerType.none) {
                cells[Integer.parseInt("" + greenPieces[i].view.getTag())].addView(greenPieces[i].view, cellLayoutParams);
            }
            if (gameData.players[1].type != Player.PlayerType.none) {
                cells[Integer.parseInt("" + redPieces[i].view.getTag())].addView(redPieces[i].view, cellLayoutParams);
            }
            if (gameData.players[2].type != Player.PlayerType.none) {
                cells[Integer.parseInt("" + bluePieces[i].view.getTag())].addView(bluePieces[i].view, cellLayoutParams);
            }
            if (gameData.players[3].type != Player.PlayerType.none) {
                cells[Integer.parseInt("" + yellowPieces[i].view.getTag())].addView(yellowPieces[i].view, cellLayoutParams);
            }
        }
    }

    /**
     * Plays one move of the current color from fromCell to toCell with the given piece view. On a
     * human turn it saves first, so undo returns to the state before this move. A capture on
     * toCell is settled at once by retagging the victims into their bases. The piece then either
     * jumps onto its start square or walks step by step, and TurnEndTask is posted for when the
     * walk is done.
     */
    private void movePiece(int fromCell, int toCell, ImageView token) {
        int animationDelay = -1;
        if (isHumanTurn(turnColor)) {
            saveGame();
        }

        // Occupancy must be current before the target cell is tested.
        refreshCellOwners();

        boolean isCapturedEnemyPiece = false;

        // A start square protects pieces of its own color standing on it. Only another color's
        // piece on any other cell is captured.
        if (turnColor == cellOwners[toCell] || cellOwners[toCell] == 'e' || (cellOwners[toCell] == 'g' && toCell == 1) || (cellOwners[toCell] == 'r' && toCell == 41) || (cellOwners[toCell] == 'y' && toCell == 66) || (cellOwners[toCell] == 'b' && toCell == 34)) {
            isCapturedEnemyPiece = false; // own piece, empty cell or a start square: no capture
        } else {
            Piece[] target = null;
            if (cellOwners[toCell] == 'g') {
                target = greenPieces;
            } else if (cellOwners[toCell] == 'r') {
                target = redPieces;
            } else if (cellOwners[toCell] == 'b') {
                target = bluePieces;
            } else if (cellOwners[toCell] == 'y') {
                target = yellowPieces;
            }

            // Every piece of the victim color on the target goes home. findFreeHome rebuilds
            // occupancy on each call, so two captured pieces get two different base cells. Only
            // tags change here; the views move when endTurn re-renders the board.
            for (int i = 0; i < 4; i++) {
                if (Integer.parseInt("" + target[i].view.getTag()) == toCell) {
                    target[i].view.setTag(findFreeHome(cellOwners[toCell]));
                    isCapturedEnemyPiece = true;
                }
            }
        }

        // Each color's path turns into its home column just before its own start square, so a move
        // onto the own start square can only come from the base.
        boolean isDirectEntryMove = ((turnColor == 'g' && toCell == 1) || (turnColor == 'r' && toCell == 41) || (turnColor == 'y' && toCell == 66) || (turnColor == 'b' && toCell == 34));

        if (isDirectEntryMove) {
            try {
                // The piece is moved into the target cell before the slide, and animatePieceMove
                // hides it until the slide is done.
                cells[fromCell].removeView(token);
            } catch (Exception ex) {
            }
            cells[toCell].addView(token, cellLayoutParams);
            token.setTag("" + toCell);
            animatePieceMove(turnColor, token, cells[toCell], cells[fromCell]);
            soundPlayer.playStep();
            animationDelay = 50;
        } else {
            stepPiece(0, fromCell, token);
            // Steps start at once and follow every moveDelayMs, so the last of diceValue steps
            // begins at moveDelayMs × (diceValue - 1). A 4 steps at 0, 200, 400 and 600 ms and
            // ends the turn at 650 ms. A jump from base ends after 50 ms.
            animationDelay = moveDelayMs * (diceValue - 1) + 50;
        }

        try {
            // Posted on turnHandler, so resetBoard can drop a turn end still waiting.
            turnHandler.postDelayed(new TurnEndTask(isCapturedEnemyPiece), animationDelay);
        } catch (Exception ex) {
        }
    }

    /**
     * Moves the piece one cell along getNextCell, slides the overlay, plays a step sound and posts
     * the next step until moved reaches diceValue. Each step retags the piece, so a chain
     * cancelled by resetBoard leaves the tag matching the cell that holds the view.
     */
    private void stepPiece(final int moved, final int currentCell, final ImageView token) {
        try {
            // moved counts finished steps. With diceValue 3 the chain runs for moved 0, 1 and 2,
            // and the call with moved 3 stops.
            if (moved < diceValue) {
                int nextCell = getNextCell(currentCell);

                try {
                    cells[currentCell].removeView(token);
                } catch (Exception ex) {
                }
                cells[nextCell].addView(token, cellLayoutParams);
                // The tag is updated on every step, because occupancy, saving and rendering all
                // read positions from tags.
                token.setTag("" + nextCell);

                animatePieceMove(turnColor, token, cells[nextCell], cells[currentCell]);

                soundPlayer.playStep();

                turnHandler.postDelayed(new MovePieceTask(moved + 1, nextCell, token), moveDelayMs);
            }
        } catch (Exception ex) {
        }
    }

    // Next cell along the track for the current player; branches into the own home column where it starts.
    int getNextCell(int currentCell) {
        int retVal;
        // The result depends on turnColor, so it must be asked only for the current color's
        // pieces. The shared 52-cell loop runs 1 to 5, 51, 48, 45, 42, 39, 36, 37, 38, 41, 44, 47,
        // 50, 53, 18 to 23, 29, 35, 34 down to 30, 56, 59, 62, 65, 68, 71, 70, 69, 66, 63, 60, 57,
        // 54, 17 down to 12, 6, 0 and back to 1.
        switch (currentCell) {
            case 51:
                retVal = 48;
                break;
            case 48:
                retVal = 45;
                break;
            case 45:
                retVal = 42;
                break;
            case 42:
                retVal = 39;
                break;
            case 39:
                retVal = 36;
                break;
            case 36:
                retVal = 37;
                break;
            case 37:
                // Red turns off the loop here into its home column 40, 43, 46, 49, 52. Every other
                // color continues to 38 and then red's start square 41.
                if (turnColor == 'r') {
                    retVal = 40;
                } else {
                    retVal = 38;
                }
                break;
            case 38:
                retVal = 41;
                break;
            case 40:
                retVal = 43;
                break;
            case 43:
                retVal = 46;
                break;
            case 46:
                retVal = 49;
                break;
            case 49:
                retVal = 52;
                break;
            case 52:
                // The end of red's home column leads onto red's finish cell.
                retVal = 72;
                break;
            case 41:
                retVal = 44;
                break;
            case 44:
                retVal = 47;
                break;
            case 47:
                retVal = 50;
                break;
            case 50:
                retVal = 53;
                break;
            case 53:
                retVal = 18;
                break;
            case 18:
                retVal = 19;
                break;
            case 19:
                retVal = 20;
                break;
            case 20:
                retVal = 21;
                break;
            case 21:
                retVal = 22;
                break;
            case 22:
                retVal = 23;
                break;
            case 23:
                retVal = 29;
                break;
            case 29:
                // Blue turns off here into 28, 27, 26, 25, 24 and then its finish 75. Other colors
                // continue via 35 to blue's start square 34.
                if (turnColor == 'b') {
                    retVal = 28;
                } else {
                    retVal = 35;
                }
                break;
            case 28:
                retVal = 27;
                break;
            case 27:
                retVal = 26;
                break;
            case 26:
                retVal = 25;
                break;
            case 25:
                retVal = 24;
                break;
            case 24:
                retVal = 75;
                break;
            case 30:
                // The loop's rightward run 34 to 30 continues into the column 56, 59, 62 and on.
                retVal = 56;
                break;
            case 31:
                retVal = 30;
                break;
            case 32:
                retVal = 31;
                break;
            case 33:
                retVal = 32;
                break;
            case 34:
                retVal = 33;
                break;
            case 35:
                retVal = 34;
                break;
            case 0:
                retVal = 1;
                break;
            case 1:
                retVal = 2;
                break;
            case 2:
                retVal = 3;
                break;
            case 3:
                retVal = 4;
                break;
            case 4:
                retVal = 5;
                break;
            case 5:
                retVal = 51;
                break;
            case 6:
                // Green turns off here into 7 to 11 and then its finish 74. Other colors continue
                // via 0 to green's start square 1.
                if (turnColor == 'g') {
                    retVal = 7;
                } else {
                    retVal = 0;
                }
                break;
            case 7:
                retVal = 8;
                break;
            case 8:
                retVal = 9;
                break;
            case 9:
                retVal = 10;
                break;
            case 10:
                retVal = 11;
                break;
            case 11:
                retVal = 74;
                break;
            case 12:
                retVal = 6;
                break;
            case 13:
                retVal = 12;
                break;
            case 14:
                retVal = 13;
                break;
            case 15:
                retVal = 14;
                break;
            case 16:
                retVal = 15;
                break;
            case 17:
                retVal = 16;
                break;
            case 54:
                retVal = 17;
                break;
            case 57:
                retVal = 54;
                break;
            case 60:
                retVal = 57;
                break;
            case 63:
                retVal = 60;
                break;
            case 66:
                retVal = 63;
                break;
            case 69:
                retVal = 66;
                break;
            case 70:
                // Yellow turns off here into 67, 64, 61, 58, 55 and then its finish 73. Other
                // colors continue via 69 to yellow's start square 66.
                if (turnColor == 'y') {
                    retVal = 67;
                } else {
                    retVal = 69;
                }
                break;
            case 71:
                retVal = 70;
                break;
            case 68:
                retVal = 71;
                break;
            case 65:
                retVal = 68;
                break;
            case 62:
                retVal = 65;
                break;
            case 59:
                retVal = 62;
                break;
            case 56:
                retVal = 59;
                break;
            case 55:
                retVal = 73;
                break;
            case 58:
                retVal = 55;
                break;
            case 61:
                retVal = 58;
                break;
            case 64:
                retVal = 61;
                break;
            case 67:
                retVal = 64;
                break;
            default:
                // Finish and base cells return themselves, so a piece on its finish stays put
                // however many steps are asked.
                retVal = currentCell;
                break;
        }
        return retVal;
    }

    // First empty base cell of the given color, or -1 if none is free.
    private int findFreeHome(char playerColor) {
        // Occupancy is rebuilt so a base cell filled by an earlier capture in the same move counts
        // as taken. Cells are tried in a fixed order per color, for red 80, 81, 82, 83.
        refreshCellOwners();

        if (playerColor == 'g') {
            if (cellOwners[77] == 'e') {
                return 77;
            }

            if (cellOwners[76] == 'e') {
                return 76;
            }

            if (cellOwners[79] == 'e') {
                return 79;
            }

            if (cellOwners[78] == 'e') {
                return 78;
            }
        }

        if (playerColor == 'r') {
            if (cellOwners[80] == 'e') {
                return 80;
            }

            if (cellOwners[81] == 'e') {
                return 81;
            }

            if (cellOwners[82] == 'e') {
                return 82;
            }

            if (cellOwners[83] == 'e') {
                return 83;
            }
        }

        if (playerColor == 'y') {
            if (cellOwners[85] == 'e') {
                return 85;
            }

            if (cellOwners[84] == 'e') {
                return 84;
            }

            if (cellOwners[86] == 'e') {
                return 86;
            }

            if (cellOwners[87] == 'e') {
                return 87;
            }
        }

        if (playerColor == 'b') {
            if (cellOwners[88] == 'e') {
                return 88;
            }

            if (cellOwners[89] == 'e') {
                return 89;
            }

            if (cellOwners[90] == 'e') {
                return 90;
            }

            if (cellOwners[91] == 'e') {
                return 91;
            }
        }

        return -1;
    }

    /**
     * Runs when a move's animation is done. It re-renders all pieces, which moves captured ones
     * into their bases, adds count badges, and clears every mark and glow. It then checks whether
     * the mover has all four pieces on its finish. Without a win, a six gives the same color
     * another roll, with the roll button for a human and an immediate roll for ai. Any other roll
     * passes the turn after aiDelayMs.
     */
    private void endTurn() {
        addStackedBadges();
        clearHighlights();
        resetCellBackgrounds();
        if (allPiecesHome()) {
            showWinDialog(turnColor);
        } else {
            if (diceValue != 6) {
                scheduleNextTurn();
            } else {
                if (isHumanTurn(turnColor)) {
                    rollButton.setVisibility(View.VISIBLE);
                    diceView.setVisibility(View.INVISIBLE);
                } else {
                    rollDice();
                }
            }
        }
    }

    /**
     * Repaints every cell except the finish cells 72 to 75 with its fixed look: brown by default,
     * including the base cells, and the color of each home column. Each start square (41, 1, 66,
     * 34) gets an arrow, and the turn-off cells 70, 6, 37 and 29 get direction marks. The later
     * tests override the brown set first.
     */
    void resetCellBackgrounds() {
        for (int i = 0; i < cellCount; i++) {
            if (i != 74 && i != 72 && i != 73 && i != 75) {
                cells[i].setBackgroundResource(R.drawable.z_square_brown);

                if (i >= 7 && i <= 11) {
                    cells[i].setBackgroundResource(R.drawable.z_square_green);
                }

                if (i >= 24 && i <= 28) {
                    cells[i].setBackgroundResource(R.drawable.z_square_blue);
                }

                if (i == 55 || i == 58 || i == 61 || i == 64 || i == 67) {
                    cells[i].setBackgroundResource(R.drawable.z_square_yellow);
                }

                if (i == 40 || i == 43 || i == 46 || i == 49 || i == 52) {
                    cells[i].setBackgroundResource(R.drawable.z_square_red);
                }

                if (i == 41) {
                    cells[i].setBackgroundResource(R.drawable.z_square_red_arrow);
                }
                if (i == 1) {
                    cells[i].setBackgroundResource(R.drawable.z_square_green_arrow);
                }
                if (i == 66) {
                    cells[i].setBackgroundResource(R.drawable.z_square_yellow_arrow);
                }
                if (i == 34) {
                    cells[i].setBackgroundResource(R.drawable.z_square_blue_arrow);
                }

                if (i == 70) {
                    cells[i].setBackgroundResource(R.drawable.z_square_brown_up);
                }

                if (i == 6) {
                    cells[i].setBackgroundResource(R.drawable.z_square_brown_right);
                }

                if (i == 37) {
                    cells[i].setBackgroundResource(R.drawable.z_square_brown_down);
                }

                if (i == 29) {
                    cells[i].setBackgroundResource(R.drawable.z_square_brown_left);
                }
            }
        }
    }

    /**
     * True when all four pieces of the current color carry that color's finish cell as their tag.
     * The current color must have pieces, or indexing its null array throws.
     */
    private boolean allPiecesHome() {
        boolean retVal = true;
        int target = -1;
        Piece[] pieces = null;
        if (turnColor == 'g') {
            pieces = greenPieces;
            target = 74;
        } else if (turnColor == 'r') {
            pieces = redPieces;
            target = 72;
        } else if (turnColor == 'y') {
            pieces = yellowPieces;
            target = 73;
        } else if (turnColor == 'b') {
            pieces = bluePieces;
            target = 75;
        }

        for (int i = 0; i < 4; i++) {
            if (Integer.parseInt("" + pieces[i].view.getTag()) != target) {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Maps a color letter to its player slot (g 0, r 1, b 2, y 3) and reports whether that player
     * is human. An unknown letter gives false.
     */
    boolean isHumanTurn(char turnColor) {
        return turnColor == 'g' ? gameData.players[0].type == Player.PlayerType.human : turnColor == 'r' ? gameData.players[1].type == Player.PlayerType.human : turnColor == 'b' ? gameData.players[2].type == Player.PlayerType.human : turnColor == 'y' ? gameData.players[3].type == Player.PlayerType.human : false;
    }

    /**
     * Hides the real piece, which is already in its new cell, and slides the shared overlay from
     * the source cell's screen position to the target cell's. The piece is shown and the overlay
     * hidden after moveDelayMs. Both x positions add the same padding, half of the target cell's
     * width minus the piece width: a 60-pixel cell and a 40-pixel piece give 10. The show is
     * posted on a new Handler, not turnHandler, so resetBoard does not cancel it.
     */
    public void animatePieceMove(char turnColor, ImageView view, View to, View from) {
        int dest_left, dest_top, origin_left, origin_top;

        view.setVisibility(View.INVISIBLE);

        int padding = (to.getWidth() - itemWidth) / 2;
        to.getLocationOnScreen(locationBuffer);
        dest_left = locationBuffer[0] + padding;
        dest_top = locationBuffer[1];

        from.getLocationOnScreen(locationBuffer);
        origin_left = locationBuffer[0] + padding;
        origin_top = locationBuffer[1];

        movingView.setVisibility(View.VISIBLE);
        movingView.animate(turnColor, origin_left, origin_top, dest_left, dest_top);
        try {
            new Handler().postDelayed(new ShowPieceTask(view), moveDelayMs);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws a random present player and sets turnColor to the color just before it in the cycle,
     * so the advanceTurn posted by scheduleNextTurn lands on the drawn player. Drawing red (slot
     * 1) sets 'g', and advanceTurn from green picks red because red is present. At least one
     * player type must be other than none, or the draw loop does not end.
     */
    public void pickStartingPlayer() {
        Random r = new Random();
        int starter = r.nextInt(4);
        while (gameData.players[starter].type == Player.PlayerType.none) {
            try {
                starter = r.nextInt(4);
            } catch (Exception ex) {
            }
        }
        if (starter == 0) {
            turnColor = 'y';
            nextTurnColor = 'g';
            scheduleNextTurn();
        } else if (starter == 1) {
            turnColor = 'g';
            nextTurnColor = 'r';
            scheduleNextTurn();
        } else if (starter == 2) {
            turnColor = 'r';
            nextTurnColor = 'b';
            scheduleNextTurn();
        } else if (starter == 3) {
            turnColor = 'b';
            nextTurnColor = 'y';
            scheduleNextTurn();
        }
    }

    /**
     * Adds one win to the color's score, shows it, and commits it to preferences at once, so the
     * score is kept even without a later saveGame.
     */
    void addScore(char playerColor) {
        SharedPreferences.Editor editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
        if (playerColor == 'g') {
            greenScore++;
            greenScoreText.setText("" + greenScore);
            editor.putInt("GameStatePlayer_0_Score", greenScore);
            editor.commit();
        } else if (playerColor == 'r') {
            redScore++;
            redScoreText.setText("" + redScore);
            editor.putInt("GameStatePlayer_1_Score", redScore);
            editor.commit();
        } else if (playerColor == 'b') {
            blueScore++;
            blueScoreText.setText("" + blueScore);
            editor.putInt("GameStatePlayer_2_Score", blueScore);
            editor.commit();
        } else if (playerColor == 'y') {
            yellowScore++;
            yellowScoreText.setText("" + yellowScore);
            editor.putInt("GameStatePlayer_3_Score", yellowScore);
            editor.commit();
        }
    }

    public void btnExitClicked(View view) {
        confirmExit();
    }

    public void btnNewClicked(View view) {
        confirmRestart();
    }

    /**
     * Undo works only on a human turn and restores what saveGame last wrote, which movePiece does
     * just before each human move.
     */
    public void btnUndoClicked(View view) {
        if (isHumanTurn(turnColor)) {
            loadGame();
        }
    }

    /**
     * Toggles the shared sound flag, swaps the button image, and stores the choice under
     * SoundOnKey.
     */
    public void btn_sound_clicked(View view) {
        if (gameData.soundOn) {
            gameData.soundOn = false;
            soundButton.setBackgroundResource(R.drawable.btn_snd_off);
            SharedPreferences.Editor e = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            e.putBoolean("SoundOnKey", false);
            e.commit();
        } else {
            gameData.soundOn = true;
            soundButton.setBackgroundResource(R.drawable.btn_snd_on);
            SharedPreferences.Editor e = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            e.putBoolean("SoundOnKey", true);
            e.commit();
        }
    }

    /**
     * Counts the win and builds the message from the winner's name in upper case. It adds and
     * stores the score, then shows WinDialog over a translucent background. Dismissing the dialog
     * starts a new round through resetBoard, with the scores kept.
     */
    public void showWinDialog(char winnerColor) {
        try {
            overlayLayout.removeAllViews();
        } catch (Exception ex) {
        }
        winCount++;

        String msg = "";
        if (winnerColor == 'g') {
            msg = gameData.players[0].name.toUpperCase() + " WIN!!!";
        } else if (winnerColor == 'r') {
            msg = gameData.players[1].name.toUpperCase() + " WIN!!!";
        } else if (winnerColor == 'b') {
            msg = gameData.players[2].name.toUpperCase() + " WIN!!!";
        } else if (winnerColor == 'y') {
            msg = gameData.players[3].name.toUpperCase() + " WIN!!!";
        }

        addScore(winnerColor);

        WinDialog winDialog = new WinDialog(this, msg, winCount, winnerColor);

        winDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                try {
                    overlayLayout.removeAllViews();
                } catch (Exception ex) {
                }
                resetBoard();
            }
        });

        winDialog.show();

        winDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);

    }

    /**
     * Shows the face for diceValue 1 to 6. Any other value, such as the 0 set while the dice
     * spins, leaves the image as it is.
     */
    public void updateDiceImage() {
        if (diceValue == 1) {
            diceView.setBackgroundResource(R.drawable.dice1);
        } else if (diceValue == 2) {
            diceView.setBackgroundResource(R.drawable.dice2);
        } else if (diceValue == 3) {
            diceView.setBackgroundResource(R.drawable.dice3);
        } else if (diceValue == 4) {
            diceView.setBackgroundResource(R.drawable.dice4);
        } else if (diceValue == 5) {
            diceView.setBackgroundResource(R.drawable.dice5);
        } else if (diceValue == 6) {
            diceView.setBackgroundResource(R.drawable.dice6);
        }
    }

    /**
     * Starts a new round on the same activity. Scores are kept. The old round's scheduled rolls,
     * steps and turns are dropped first, so none of them plays on the new board. pickStartingPlayer
     * then schedules the first turn after aiDelayMs, so the pieces are placed before that turn runs.
     */
    void resetBoard() {
        turnHandler.removeCallbacksAndMessages(null);
        if (diceAnimation != null) {
            diceAnimation.stop();
        }
        pickStartingPlayer();
        resetCellBackgrounds();
        // The pieces must leave their cells before placeInitialPieces adds them again, because a
        // view can't be added while it still has a parent.
        for (int i = 0; i < cellCount; i++) {
            cells[i].removeAllViews();
        }
        clearHighlights();
        placeInitialPieces();
    }

    /**
     * Asks before restarting. On yes with the primary interstitial loaded, that ad is shown and
     * the restart waits for its dismissal. With no ad ready, the board resets at once and a new
     * primary ad starts loading.
     */
    public void confirmRestart() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Restart Game");
        builder.setMessage("Are you sure to want restart game?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GameActivity.this.dialog.dismiss();
                restartRequested = true;
                // While the fallback ad is pending, an unavailable fallback restarts directly.
                // Otherwise it is shown, and the restart happens in onAdClosed.
                if (interstitialPending) {
                    if (!interstitialAds.isAvailable()) {
                        resetBoard();
                        facebookInterstitial.loadAd();
                    } else {
                        interstitialAds.show();
                    }
                } else {
                    if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                        facebookInterstitial.show();
                    } else {
                        resetBoard();
                        facebookInterstitial.loadAd();
                    }
                }
                // Cleared after either path, so the next confirmation tries the primary
                // interstitial again.
                interstitialPending = false;
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GameActivity.this.dialog.dismiss();
            }
        });

        dialog = builder.create();

        dialog.show();
    }

    /**
     * Asks before leaving. On yes, an available ad is shown first, with restartRequested cleared
     * so the ad's close saves and finishes. Without an ad, the game is saved when a human holds
     * the turn and the activity finishes at once.
     */
    public void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit Game");
        builder.setMessage("Are you sure to want exit game?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GameActivity.this.dialog.dismiss();
                restartRequested = false;
                if (interstitialPending) {
                    if (!interstitialAds.isAvailable()) {
                        if (isHumanTurn(turnColor)) {
                            saveGame();
                        }
                        exiting = true;
                        finish();
                    } else {
                        interstitialAds.show();
                    }
                } else {
                    if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                        facebookInterstitial.show();
                    } else {
                        if (isHumanTurn(turnColor)) {
                            saveGame();
                        }
                        exiting = true;
                        finish();
                    }
                }
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GameActivity.this.dialog.dismiss();
            }
        });

        dialog = builder.create();

        dialog.show();
    }

    /**
     * Back goes through the same confirmation as the exit button instead of closing the game at
     * once.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Writes the game to the MyPrefs preferences under the same keys loadGame reads. These are the
     * turn letter, all four names, the tags of present colors' pieces, each player type as
     * "human", "ai" or "none", and the four scores. Each group is committed with a fresh editor,
     * while the score writes reuse the last editor and commit after each put.
     */
    private void saveGame() {
        refreshCellOwners();

        SharedPreferences.Editor editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();

        // Stored as a one-letter string, which loadGame tests with contains.
        editor.putString("GameStateTurnKey_99_Players", ("" + turnColor));
        editor.commit();

        editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
        editor.putString("GameStatePlayer_0_Name", gameData.players[0].name);
        editor.commit();

        editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
        editor.putString("GameStatePlayer_1_Name", gameData.players[1].name);
        editor.commit();

        editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
        editor.putString("GameStatePlayer_2_Name", gameData.players[2].name);
        editor.commit();

        editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
        editor.putString("GameStatePlayer_3_Name", gameData.players[3].name);
        editor.commit();

        // Positions are written only for present colors, matching the checks loadGame makes before
        // restoring tags.
        if (gameData.players[0].type != Player.PlayerType.none) {
            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_greens_place_0", ("" + greenPieces[0].view.getTag()));
            editor.commit();

            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_greens_place_1", ("" + greenPieces[1].view.getTag()));
            editor.commit();

            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_greens_place_2", ("" + greenPieces[2].view.getTag()));
            editor.commit();

            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_greens_place_3", ("" + greenPieces[3].view.getTag()));
            editor.commit();
        }

        if (gameData.players[1].type != Player.PlayerType.none) {
            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_reds_place_0", ("" + redPieces[0].view.getTag()));
            editor.commit();

            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_reds_place_1", ("" + redPieces[1].view.getTag()));
            editor.commit();

            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_reds_place_2", ("" + redPieces[2].view.getTag()));
            editor.commit();

            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_reds_place_3", ("" + redPieces[3].view.getTag()));
            editor.commit();
        }

        if (gameData.players[2].type != Player.PlayerType.none) {
            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_blues_place_0", ("" + bluePieces[0].view.getTag()));
            editor.commit();

            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_blues_place_1", ("" + bluePieces[1].view.getTag()));
            editor.commit();

            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_blues_place_2", ("" + bluePieces[2].view.getTag()));
            editor.commit();

            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_blues_place_3", ("" + bluePieces[3].view.getTag()));
            editor.commit();
        }

        if (gameData.players[3].type != Player.PlayerType.none) {
            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_yellows_place_0", ("" + yellowPieces[0].view.getTag()));
            editor.commit();

            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_yellows_place_1", ("" + yellowPieces[1].view.getTag()));
            editor.commit();

            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_yellows_place_2", ("" + yellowPieces[2].view.getTag()));
            editor.commit();

            editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putString("GameState_yellows_place_3", ("" + yellowPieces[3].view.getTag()));
            editor.commit();
        }

        String v = "";
        // These strings must match the ones loadGame compares against when it restores each type.
        if (gameData.players[0].type == Player.PlayerType.human) {
            v = "human";
        } else if (gameData.players[0].type == Player.PlayerType.ai) {
            v = "ai";
        } else if (gameData.players[0].type == Player.PlayerType.none) {
            v = "none";
        }
        editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
        editor.putString("GameState_0_Type", v);
        editor.commit();

        if (gameData.players[1].type == Player.PlayerType.human) {
            v = "human";
        } else if (gameData.players[1].type == Player.PlayerType.ai) {
            v = "ai";
        } else if (gameData.players[1].type == Player.PlayerType.none) {
            v = "none";
        }
        editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
        editor.putString("GameState_1_Type", v);
        editor.commit();

        if (gameData.players[2].type == Player.PlayerType.human) {
            v = "human";
        } else if (gameData.players[2].type == Player.PlayerType.ai) {
            v = "ai";
        } else if (gameData.players[2].type == Player.PlayerType.none) {
            v = "none";
        }
        editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
        editor.putString("GameState_2_Type", v);
        editor.commit();

        if (gameData.players[3].type == Player.PlayerType.human) {
            v = "human";
        } else if (gameData.players[3].type == Player.PlayerType.ai) {
            v = "ai";
        } else if (gameData.players[3].type == Player.PlayerType.none) {
            v = "none";
        }
        editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
        editor.putString("GameState_3_Type", v);
        editor.commit();

        editor.putInt("GameStatePlayer_0_Score", greenScore);
        editor.commit();

        editor.putInt("GameStatePlayer_1_Score", redScore);
        editor.commit();

        editor.putInt("GameStatePlayer_2_Score", blueScore);
        editor.commit();

        editor.putInt("GameStatePlayer_3_Score", yellowScore);
        editor.commit();

    }

    /**
     * Called by the fallback InterstitialAds when its ad closes. It runs the same branch as the
     * primary ad's dismissal: restart when requested, otherwise save on a human turn and finish.
     */
    @Override
    public void onAdClosed() {
        if (restartRequested) {
            resetBoard();
            facebookInterstitial.loadAd();
        } else {
            if (isHumanTurn(turnColor)) {
                saveGame();
            }
            exiting = true;
            finish();
        }
    }

    /**
     * Reveals the board that onCreate hid.
     */
    class ShowBoardTask implements Runnable {
        @Override
        public void run() {
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Carries one step's count, cell and piece to the next stepPiece call posted on turnHandler.
     */
    class MovePieceTask implements Runnable {
        final int moved;
        final int currentCell;
        final ImageView token;

        MovePieceTask(int moved, int currentCell, ImageView token) {
            this.moved = moved;
            this.currentCell = currentCell;
            this.token = token;
        }

        @Override
        public void run() {
            stepPiece(moved, currentCell, token);
        }
    }

    /**
     * Runs after a move's steps are done. It plays the win sound when the move captured a piece,
     * then calls endTurn.
     */
    class TurnEndTask implements Runnable {
        final boolean capturedEnemyPiece;

        TurnEndTask(boolean capturedEnemyPiece) {
            this.capturedEnemyPiece = capturedEnemyPiece;
        }

        @Override
        public void run() {
            if (capturedEnemyPiece) {
                soundPlayer.playWin();
            }
            endTurn();
        }
    }

    /**
     * Ends a slide by showing the real piece in its new cell and hiding the overlay.
     */
    class ShowPieceTask implements Runnable {
        final ImageView token;

        ShowPieceTask(ImageView token) {
            this.token = token;
        }

        @Override
        public void run() {
            token.setVisibility(View.VISIBLE);
            movingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posted by scheduleMoveSelection on turnHandler to let the ai pick its move.
     */
    class SelectMoveTask implements Runnable {
        @Override
        public void run() {
            selectMove();
        }
    }

    /**
     * Posted by scheduleNextTurn on turnHandler to pass the turn.
     */
    class NextTurnTask implements Runnable {
        @Override
        public void run() {
            advanceTurn();
        }
    }

    /**
     * Roll button action for human turns; rollDice hides the button until the turn returns.
     */
    class RollClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            rollDice();
            diceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies a roll once the spin ends. It sets diceValue, stops the animation, shows the face
     * and marks movable pieces. With nothing marked, the turn passes after aiDelayMs even on a
     * six. With marks, an ai turn goes on to move selection and a human turn waits for a tap in
     * onTouch.
     */
    class RollDiceTask implements Runnable {
        final int val;
        final boolean[] hasValidMoves;

        RollDiceTask(int val, boolean[] hasValidMoves) {
            this.val = val;
            this.hasValidMoves = hasValidMoves;
        }

        @Override
        public void run() {
            try {
                diceValue = val;
                diceAnimation.stop();

                updateDiceImage();
                markGlowingCells();

                // The holder is reset and set back only if at least one cell was marked by
                // markGlowingCells.
                hasValidMoves[0] = false;

                for (int i = 0; i < cellCount; i++) {
                    if (cellHighlighted[i]) {
                        hasValidMoves[0] = true;
                    }
                }
                if (!hasValidMoves[0]) {
                    scheduleNextTurn();
                } else {
                    if (!isHumanTurn(turnColor)) {
                        scheduleMoveSelection();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }
}
