import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** The game started by MicroEmulator's Headless host in this JVM; keys go to its canvas as the host sends them. */
class Game {

    /** the MIDlet of the test before, which the host may still name as current for a moment */
    private static GMIDlet previous;
    GMIDlet midlet;
    GameCanvas canvas;

    Game() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GMIDlet" });
        waitFor("the canvas", () -> {
            midlet = (GMIDlet)MIDletBridge.getCurrentMIDlet();
            canvas = midlet == previous ? null : (GameCanvas)Display.getDisplay(midlet).getCurrent();
            return canvas != null;
        });
        previous = midlet;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Presses and releases a key, then waits for the game loop to take it. */
    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        waitFor("the key to be taken", () -> Boolean.FALSE.equals(field("keyPending")));
    }

    void hold(int keyCode, int ms) {
        canvas.keyPressed(keyCode);
        sleep(ms);
        canvas.keyReleased(keyCode);
    }

    String[] messages() {
        return canvas.level.messages;
    }

    /** Waits for the level's text and closes it with the fire key. */
    void closeText() {
        waitFor("the text", () -> messages() != null);
        press(GameCanvas.KEY_NUM5);
        waitFor("the text to close", () -> messages() == null);
    }

    /** Starts level 0 and closes its intro. */
    static Game play() {
        Game game = new Game();
        game.closeText();
        return game;
    }

    Player enemy() {
        return GameLevel.player.opponent;
    }

    /** Waits for an enemy to walk in, then walks up to it. */
    Player approach() {
        waitFor("an enemy to walk in", () -> !canvas.level.followEnemy && enemy().health > 0);
        Player enemy = enemy();
        while (enemy.posX - GameLevel.player.posX > 36) {
            hold(-4, 100);
        }
        return enemy;
    }

    /** Strikes an enemy until it is knocked out. */
    void knockOut() {
        Player enemy = approach();
        long end = System.currentTimeMillis() + 20000;
        while (enemy.health > 0) {
            assertTrue("the enemy still stands", System.currentTimeMillis() < end);
            if (enemy.posX - GameLevel.player.posX > 36) {
                hold(-4, 100);
            } else {
                press(GameCanvas.KEY_NUM5);
            }
        }
    }

    /** Ends the MIDlet as the host does, and waits for its level to be freed. */
    void exit() {
        midlet.destroyApp(true);
        waitFor("the level to be freed", () -> GameLevel.player == null);
    }

    Object field(String name) {
        try {
            Field f = GameLevel.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas.level);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }
}
