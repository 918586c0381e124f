import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A moving thing of a level: a fighter, a hit effect or a thrown sprite. Its sheet in images is a
 * horizontal strip of square frames, and posX, posY is its foot point (bottom centre).
 */
public class Sprite {

    /** sprite sheets, loaded from /s<index> when a sprite needs one that is not there */
    public static Image images[] = new Image[8];
    public static int viewWidth, viewHeight;
    /** the smallest position loaded since the level last reset them */
    public static int minX, minY;
    public static final int FACING_RIGHT = 1, FACING_LEFT = -1;
    private static final int gravity = 2;

    public int image;
    /** 6: a one-shot hit effect, inactive once its animation has played */
    public int spriteType;
    public int hitEffect;
    public int mode;
    public boolean active;
    /** the fighter that threw it */
    public Sprite owner;
    public int damage;
    public int posX, posY, velocityX, velocityY;
    public int facing = FACING_RIGHT;
    /** the frame numbers of each animation, null where the sprite lacks it */
    public byte animations[][];
    /** false once a one-shot animation has played */
    public boolean animating;
    /** the animation playing, and how far */
    protected int action, frameIndex;
    /** distance flown since it was activated */
    private int flown;

    public Sprite() {
    }

    /** A sprite drawn from the given sheet, frame 0. */
    public Sprite(int _image) {
        image = _image;
    }

    public static void updateAll(Sprite[] sprites) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].active) {
                sprites[i].update();
            }
        }
    }

    public static void draw(Sprite[] sprites, int dx, int dy) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].draw(dx, dy);
        }
    }

    /**
     * Stream order: byte sheet, short x, short y, byte animation count, then per animation a byte
     * frame count and that many frame numbers (0 frames: null).
     */
    public void load(DataInputStream in) throws IOException {
        image = in.readByte();
        if (images[image] == null) {
            images[image] = Image.createImage("/s" + image);
        }
        posX = in.readShort();
        posY = in.readShort();
        minX = Math.min(minX, posX);
        minY = Math.min(minY, posY);
        animations = new byte[in.readByte()][];
        for (int i = 0; i < animations.length; i++) {
            int n = in.readByte();
            if (n > 0) {
                animations[i] = new byte[n];
                in.readFully(animations[i]);
            }
        }
    }

    public void setActive(boolean _active) {
        active = _active;
        flown  = 0;
    }

    /** Restarts the animation. */
    public void init() {
        frameIndex = -1;
        animating  = true;
    }

    /** Back to the first animation. */
    public void resetState() {
        action     = 0;
        frameIndex = 0;
    }

    /** One frame of gravity. */
    public void fall() {
        velocityY += gravity;
    }

    /** Moves one frame and plays on; a sprite that has flown farther than the view stops. */
    public void update() {
        posX  += velocityX;
        posY  += velocityY;
        flown += Math.abs(velocityX);
        if (flown > viewWidth) {
            setActive(false);
        }
        if (++frameIndex >= length() && spriteType == 6) {
            animating = false;
            setActive(false);
        }
    }

    /** The frame numbers of the animation playing, null where there are none. */
    protected byte[] animation() {
        return animations == null || action < 0 ? null : animations[action];
    }

    protected int length() {
        byte[] a = animation();
        return a == null ? 1 : a.length;
    }

    public int getSize() {
        return images[image].getHeight();
    }

    public boolean collidesWith(Sprite s) {
        int size = getSize() + s.getSize();
        return Math.abs(posX - s.posX) * 2 < size
            && Math.abs(2 * posY - getSize() - 2 * s.posY + s.getSize()) < size;
    }

    /** After it hit the player: free for the next throw. */
    public void onHit() {
        setActive(false);
        owner = null;
    }

    /** Draws the current frame, mirrored when facing left; nothing while inactive or off view. */
    public void draw(int dx, int dy) {
        int size = getSize(), x = posX + dx - size / 2, y = posY + dy - size;
        if (!active || x >= viewWidth || y >= viewHeight || x + size <= 0 || y + size <= 0) {
            return;
        }
        byte[] a = animation();
        int f = a == null ? 0 : a[Math.max(frameIndex, 0) % a.length];
        GMIDlet.graphics.drawRegion(images[image], f * size, 0, size, size,
            facing == FACING_LEFT ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
