import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DirectUtils;

/**
 * The game's screen. Shows the loading screen, the running level or the level results, and hands
 * the keys to the level.
 */
public class GameCanvas extends Canvas {

    /** the level files are this prefix followed by the level number */
    private static final String levelPrefix = "/l";
    public GMIDlet midlet;
    /** the texts shown to the player, from the resource /strings */
    public static String strings[];
    public TextPanel loadingScreen;
    /** lives and score the next level starts with; -1 lives takes them from the level file */
    public int savedLives = -1;
    public long savedScore;
    public int bottomBarHeight;
    /** levels shipped, numbered from 0 */
    public int levelCount = 2;
    /** the player's sprite sheet, kept between levels */
    public int keptImageIndex = 0;
    public GameLevel level;
    private TextPanel overlay;
    private int levelIndex;
    /** the level the next key starts while the results are shown, else -1 */
    private int nextLevel = -1;

    public GameCanvas(GMIDlet _midlet) throws IOException {
        midlet = _midlet;
        setFullScreenMode(true);
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/strings"));
        strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        in.close();
        // images 6, 7 and 16 are the level's own and loaded with it
        for (int i = 3; i < 15; i++) {
            if (i != 6 && i != 7) {
                in = new DataInputStream(getClass().getResourceAsStream("/i" + i));
                GMIDlet.loadImage(in, i);
                in.close();
            }
        }
        bottomBarHeight = GMIDlet.getImageHeight(8);
        GameLevel.setScreenSize(getWidth(), getHeight(), false, 0);
        loadingScreen = new TextPanel(getWidth() - 20, 40);
        loadingScreen.addLine(Graphics.HCENTER, strings[0]);
        loadingScreen.data = new byte[1];
        startLevel(0);
    }

    private void startLevel(int index) {
        levelIndex = index;
        ((byte[])loadingScreen.data)[0] = 0;
        setOverlay(loadingScreen);
        level = new GameLevel(this);
        level.startLevel(levelPrefix, index);
    }

    /** Key codes to game keys: 1 left, 2 right, 3 up, 4 down, 5 fire, 6-9 the keys 1, 3, 7 and 9. */
    public int mapKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM4: return 1;
            case KEY_NUM6: return 2;
            case KEY_NUM2: return 3;
            case KEY_NUM8: return 4;
            case KEY_NUM5: return 5;
            case KEY_NUM1: return 6;
            case KEY_NUM3: return 7;
            case KEY_NUM7: return 8;
            case KEY_NUM9: return 9;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:  return 1;
            case RIGHT: return 2;
            case UP:    return 3;
            case DOWN:  return 4;
            case FIRE:  return 5;
        }
        return 0;
    }

    /** Shows the panel instead of the level; null shows the level again. */
    public void setOverlay(TextPanel panel) {
        overlay = panel;
    }

    /**
     * Shows the results. The next key starts the next level with this score and these lives after
     * a success that was not the last level, else a new game.
     */
    public void showLevelResult(TextPanel panel, boolean success, long score, int lives) {
        if (success && levelIndex < levelCount - 1) {
            savedScore = score;
            savedLives = lives;
            nextLevel  = levelIndex + 1;
        } else {
            savedScore = 0;
            savedLives = -1;
            nextLevel  = 0;
        }
        setOverlay(panel);
        repaint();
    }

    protected void paint(Graphics g) {
        GMIDlet.graphics = g;
        GMIDlet.directGraphics = DirectUtils.getDirectGraphics(g);
        TextPanel p = overlay;
        if (p == null) {
            level.paint(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        int x = (getWidth() - p.width) / 2, y = (getHeight() - p.height) / 2;
        p.paint(g, x, y);
        if (p == loadingScreen) {
            // the loading bar, data[0] percent of the panel's width
            g.fillRect(x + 4, y + p.height - 10, (p.width - 8) * ((byte[])p.data)[0] / 100, 6);
        }
    }

    protected void keyPressed(int keyCode) {
        if (nextLevel >= 0) {
            int index = nextLevel;
            nextLevel = -1;
            startLevel(index);
        } else if (overlay == null) {
            level.onKeyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        if (overlay == null) {
            level.onKeyReleased(keyCode);
        }
    }

    protected void hideNotify() {
        if (level != null) {
            level.pause();
        }
    }

    protected void showNotify() {
        if (level != null) {
            level.resume();
        }
    }
}
