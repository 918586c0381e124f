import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import com.nokia.mid.ui.DirectGraphics;

/**
 * The program's start. Holds the image table the level draws from, and the sound and vibration.
 */
public class GMIDlet extends MIDlet {

    private static Image images[] = new Image[17];
    /** the Graphics of the current paint, set by the canvas before it paints */
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    private GameCanvas canvas;

    protected void startApp() throws MIDletStateChangeException {
        if (canvas == null) {
            try {
                canvas = new GameCanvas(this);
            } catch (IOException ex) {
                throw new MIDletStateChangeException(ex.toString());
            }
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.level.stop();
        }
    }

    /** Reads one PNG image into the table. */
    public static void loadImage(DataInputStream in, int index) throws IOException {
        images[index] = Image.createImage(in);
    }

    public static int getImageWidth(int index) {
        return images[index].getWidth();
    }

    public static int getImageHeight(int index) {
        return images[index].getHeight();
    }

    public static void drawImage(int index, int x, int y, int anchor) {
        graphics.drawImage(images[index], x, y, anchor);
    }

    /**
     * The image is a grid of columns x rows equal frames: draws frame (column, row) with its
     * top-left corner at x, y.
     */
    public static void drawFrame(int index, int x, int y, int columns, int rows, int column, int row) {
        int w = images[index].getWidth() / columns, h = images[index].getHeight() / rows;
        graphics.drawRegion(images[index], column * w, row * h, w, h, 0, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The image is a strip of the digits 0-9. Draws value right-aligned in digits cells from x, y,
     * gap pixels apart, with leading zeros only when zeros is set.
     */
    public static void drawNumber(int index, int value, int digits, int x, int y, int gap, boolean zeros) {
        int w = images[index].getWidth() / 10;
        for (int i = digits - 1; i >= 0; i--, value /= 10) {
            if (value > 0 || zeros || i == digits - 1) {
                drawFrame(index, x + i * (w + gap), y, 10, 1, value % 10, 0);
            }
        }
    }

    /** Plays the WAV resource /id.wav; a host without audio plays nothing. */
    public void playSound(int id) {
        try {
            Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav").start();
        } catch (Exception ex) {
        }
    }

    public void vibrate(int ms) {
        Display.getDisplay(this).vibrate(ms);
    }
}
