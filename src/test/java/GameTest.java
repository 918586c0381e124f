/*
 * Plays the whole game under MicroEmulator's Headless host through the Game helper, checking
 * loading, the intro text, wrapping, walking, fights, lives, moving between levels and pausing.
 * GameLevel's private fields are read by name through reflection, so renaming one breaks these
 * tests. The After method exits each game so the next test starts a fresh MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** The jobs of the game, played through the MIDlet under MicroEmulator's Headless host. */
public class GameTest {

    private Game game;

    @After
    public void exit() {
        if (game != null) {
            game.exit();
        }
    }

    @Test
    public void startLoadsLevelZero() {
        game = new Game();
        Game.waitFor("the intro", () -> game.messages() != null);
        // The loading bar's byte is at 100 by the time the intro text is up.
        assertEquals(100, ((byte[])game.canvas.loadingScreen.data)[0]);
        assertEquals(0, game.field("levelIndex"));
        // savedLives starts at -1, so level 0 takes its lives from its file: three here.
        assertEquals(3, GameLevel.player.lives);
    }

    @Test
    public void introScrollsAndCloses() {
        game = new Game();
        Game.waitFor("the intro", () -> game.messages() != null);
        // These are raw key codes: the asserts show that -2 scrolls the intro down a line and -1
        // scrolls it back up.
        game.press(-2);
        assertEquals(1, game.field("scrollOffset"));
        game.press(-1);
        assertEquals(0, game.field("scrollOffset"));
        game.closeText();
        assertEquals(10, game.field("effectId"));
    }

    @Test
    public void wrapBreaksBetweenWordsWithinTheWidthAndAtNewLines() {
        game = new Game();
        Font font = Font.getDefaultFont();
        // At the space after "two" the text still fits. At the '\n', "one two three" is too wide,
        // so "one two" is cut at that space and "three" ends at the newline. At the end the last
        // word stands alone, giving "four".
        String[] lines = TextPanel.wrap("one two three\nfour", font.stringWidth("one two"), font);
        assertArrayEquals(new String[] { "one two", "three", "four" }, lines);
    }

    @Test
    public void walkMovesThePlayerAndTheCamera() {
        game = Game.play();
        int x = GameLevel.player.posX, camera = (Integer)game.field("cameraX");
        // The asserts show that code -3 walks left and that the camera follows.
        game.hold(-3, 800);
        int stopped = GameLevel.player.posX;
        assertTrue(stopped < x);
        assertTrue((Integer)game.field("cameraX") < camera);
        Game.sleep(300);
        // After the key is released, the player stands still.
        assertEquals(stopped, GameLevel.player.posX);
    }

    @Test
    public void blowsKnockOutAnEnemyForItsPoints() {
        game = Game.play();
        Player first = game.enemy();
        game.knockOut();
        Game.waitFor("the next enemy", () -> game.enemy() != first);
        assertFalse(first.active);
        assertTrue((Long)game.field("score") >= first.points);
        assertTrue(game.canvas.level.followEnemy);
    }

    @Test
    public void enemyBlowsTakeALifeAndRespawnThePlayer() {
        game = Game.play();
        game.approach();
        // With health at 1, the enemy's next blow takes a life, from 3 to 2.
        GameLevel.player.health = 1;
        Game.waitFor("a life lost", () -> GameLevel.player.lives == 2);
        assertEquals(0, GameLevel.player.health);
        Game.waitFor("the respawn", () -> GameLevel.player.active && (Boolean)game.field("invulnerable"));
        assertEquals(100, GameLevel.player.health);
    }

    @Test
    public void clearedLevelsLeadToTheClosingTextAndANewGame() {
        game = Game.play();
        game.knockOut();
        game.knockOut();
        // GameLevel.player turns null once the results are shown.
        Game.waitFor("the results", () -> GameLevel.player == null);
        long score = (Long)game.field("score");
        GameLevel finished = game.canvas.level;
        // Once showLevelResult has set nextLevel, any key starts that level.
        game.canvas.keyPressed(Canvas.KEY_NUM5);
        Game.waitFor("level 1", () -> game.canvas.level != finished && game.messages() != null);
        assertEquals(1, game.field("levelIndex"));
        // A success before the last level carries score and lives over through savedScore and
        // savedLives.
        assertEquals(score, game.field("score"));
        assertEquals(game.canvas.savedLives, GameLevel.player.lives);
        game.closeText();
        game.knockOut();
        game.knockOut();
        // Level 1 also ends with a text to close.
        game.closeText();
        Game.waitFor("the results", () -> GameLevel.player == null);
        GameLevel last = game.canvas.level;
        game.canvas.keyPressed(Canvas.KEY_NUM5);
        // levelCount is 2, so after level 1 showLevelResult sets nextLevel to 0 and clears score
        // and lives, and the key starts a new game.
        Game.waitFor("a new game", () -> game.canvas.level != last && game.messages() != null);
        assertEquals(0, game.field("levelIndex"));
        assertEquals(0L, game.field("score"));
        assertEquals(3, GameLevel.player.lives);
    }

    @Test
    public void losingEveryLifeStartsANewGame() {
        game = Game.play();
        game.approach();
        // With one life and one point of health, the next blow ends the level as a failure, which
        // also clears the saved score.
        GameLevel.player.lives = 1;
        GameLevel.player.health = 1;
        Game.waitFor("the results", () -> GameLevel.player == null);
        assertEquals(0L, game.canvas.savedScore);
        GameLevel failed = game.canvas.level;
        game.canvas.keyPressed(Canvas.KEY_NUM5);
        Game.waitFor("a new game", () -> game.canvas.level != failed && game.messages() != null);
        assertEquals(0, game.field("levelIndex"));
        assertEquals(3, GameLevel.player.lives);
    }

    @Test
    public void hiddenCanvasFreezesTheLevel() {
        game = Game.play();
        game.canvas.hideNotify();
        int x = GameLevel.player.posX, start = (Integer)game.field("startTime");
        game.hold(-4, 500);
        assertEquals(x, GameLevel.player.posX);
        game.canvas.showNotify();
        // The assert asks that startTime move forward by at least 400 of the 500 ms spent hidden.
        assertTrue((Integer)game.field("startTime") - start >= 400);
        game.hold(-4, 300);
        assertTrue(GameLevel.player.posX > x);
    }

    @Test
    public void exitFreesTheLevel() {
        // A local Game, so the After method does not exit it a second time.
        Game running = Game.play();
        running.exit();
        assertNull(GameLevel.player);
    }
}
