/*
 * Pairs a player's name with whether a person, the computer or nobody plays.
 */
package fennefen.ludoclassic24.gameold54j;

public class Player {
    String name;
    PlayerType type;

    Player(String name, PlayerType type) {
        this.name = name;
        this.type = type;
    }

    enum PlayerType {
        none, ai, human
    }
}
