import java.io.DataInputStream;
import java.io.IOException;

/**
 * A fighter: the player or an enemy. Actions: 0 walk forward (the way it faces), 1 walk back,
 * 2 jump, 3, 4 and 6-10 attacks, 5 knocked out, -1 hurt. Fighters face their opponent and do not
 * walk through it; enemies within their range attack in turn.
 */
public class Player extends Sprite {

    /** the level's rows of throwable sprites */
    public static Sprite tileRows[][];
    private static final int speed = 4, jumpSpeed = 12, throwSpeed = 8, knockBack = 2;
    /** frames of the hurt knock-back, and between an enemy's attacks */
    private static final int hurtFrames = 3, attackPace = 12;
    private static final int attacks[] = { 3, 4, 6, 7, 8, 9, 10 };

    public byte lives;
    /** 100 is full */
    public int health;
    /** points for knocking it out */
    public int points;
    /** how near an enemy comes to its opponent, and attacks from */
    public int range;
    /** the ground line */
    public int baseY;
    /** the strike point, from the foot point */
    public int hitOffsetX, hitOffsetY;
    public Player opponent;
    private byte damages[] = new byte[11];
    /** the action that throws a sprite of tileRows[throwRow], -1 for none */
    private int throwAction, throwRow;
    private int waited, nextAttack;

    /**
     * Stream order: the Sprite part, then byte lives, short points, short range, byte hitEffect,
     * byte hitOffsetX, byte hitOffsetY, 11 bytes of damage (actions 0-10), byte throw action (-1:
     * none), byte throw row. The loaded y is the ground line.
     */
    public void load(DataInputStream in) throws IOException {
        super.load(in);
        baseY      = posY;
        lives      = in.readByte();
        points     = in.readShort();
        range      = in.readShort();
        hitEffect  = in.readByte();
        hitOffsetX = in.readByte();
        hitOffsetY = in.readByte();
        in.readFully(damages);
        throwAction = in.readByte();
        throwRow    = in.readByte();
    }

    /** Restarts the animation with full health. */
    public void init() {
        super.init();
        health = 100;
    }

    public boolean hasLives() {
        return lives > 0;
    }

    public boolean isOnGround() {
        return posY >= baseY;
    }

    /** true while an action other than walking plays */
    private boolean busy() {
        return action < 0 || action > 1;
    }

    /**
     * Starts an action. A knocked out fighter takes none, a hurt one only the knock-out; an action
     * plays to its end, but a walk steers a jump. A walk moves one frame's worth.
     */
    public void setAction(int a) {
        if (action == 5 || action == -1 && a != 5) {
            return;
        }
        if (a == 0 || a == 1) {
            if (busy() && action != 2) {
                return;
            }
            velocityX = a == 0 ? facing * speed : -facing * speed;
            if (action == 2) {
                return;
            }
        } else if (busy() && a != 5 && a != -1 || a >= 0 && animations[a] == null) {
            return;
        } else {
            frameIndex = -1;
            animating  = true;
            if (a == 2) {
                velocityY = -jumpSpeed;
            } else if (a == -1) {
                velocityX = -facing * knockBack;
            } else if (a == throwAction) {
                throwSprite();
            }
        }
        action = a;
    }

    /** Sends a free sprite of its tile row the way it faces, from the strike point. */
    private void throwSprite() {
        Sprite[] row = tileRows[throwRow];
        for (int i = 0; i < row.length; i++) {
            Sprite s = row[i];
            if (!s.active) {
                s.owner     = this;
                s.damage    = damages[throwAction];
                s.posX      = posX + hitOffsetX;
                s.posY      = posY + hitOffsetY;
                s.velocityX = facing * throwSpeed;
                s.facing    = facing;
                s.setActive(true);
                s.init();
                return;
            }
        }
    }

    /** The stand pose, unless an action is still playing. */
    public void stand() {
        if (!busy()) {
            resetState();
        }
    }

    public void update() {
        if (!active) {
            return;
        }
        if (opponent != null) {
            facing = opponent.posX < posX ? FACING_LEFT : FACING_RIGHT;
            if (this != GameLevel.player && !busy() && opponent.active && Math.abs(opponent.posX - posX) <= range
                    && ++waited > attackPace) {
                waited = 0;
                // the next attack in turn that it has
                for (int i = 0; i < attacks.length && !busy(); i++) {
                    setAction(attacks[nextAttack++ % attacks.length]);
                }
            }
        }
        if (velocityX != 0 || busy()) {
            frameIndex++;
        }
        // an action ends after its frames, a jump once it has landed, a knock-out leaves it inactive
        if (busy() && frameIndex >= (action < 0 ? hurtFrames : length()) && isOnGround()) {
            if (action == 5) {
                animating = false;
                setActive(false);
            }
            resetState();
            velocityX = 0;
        }
        posX += velocityX;
        posY += velocityY;
        if (velocityY > 0 && posY >= baseY) {
            posY      = baseY;
            velocityY = 0;
        }
        if (opponent != null && opponent.active) {
            int gap = (getSize() + opponent.getSize()) / 2, d = posX - opponent.posX;
            if (Math.abs(d) < gap) {
                posX = opponent.posX + (d < 0 ? -gap : gap);
            }
        }
        if (action != -1) {
            velocityX = 0;
        }
    }

    /**
     * The damage this fighter takes from o this frame: o's attack on its last (strike) frame when
     * o's strike point is in this fighter's body, and each sprite thrown by o that touches this
     * fighter, which is used up. None while either is knocked out.
     */
    public int attack(Player o) {
        if (action == 5 || o.action == 5) {
            return 0;
        }
        int hit = 0, x = o.posX + o.hitOffsetX, y = o.posY + o.hitOffsetY;
        if (o.action > 2 && o.action != o.throwAction && o.frameIndex == o.length() - 1
                && Math.abs(x - posX) * 2 <= getSize() && y <= posY && y >= posY - getSize()) {
            hit = o.damages[o.action];
        }
        for (int r = 0; r < tileRows.length; r++) {
            for (int i = 0; i < tileRows[r].length; i++) {
                Sprite s = tileRows[r][i];
                if (s.active && s.owner == o && s.collidesWith(this)) {
                    hit += s.damage;
                    s.onHit();
                }
            }
        }
        return hit;
    }
}
