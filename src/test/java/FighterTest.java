/*
 * Checks Player's combat rules directly on the fighters of level 0 once its intro is closed. Setup
 * hides the canvas, which pauses the level so only the test's own update calls move the fighters,
 * and puts the enemy 40 pixels right of the player. Each test then drives setAction, update and
 * attack by hand and reads the results.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the fights rest on, tried on the fighters of a running level held still. */
public class FighterTest {

    private Game game;
    private Player player, enemy;

    @Before
    public void start() {
        game = Game.play();
        game.canvas.hideNotify();
        player = GameLevel.player;
        enemy = player.opponent;
        enemy.posX = player.posX + 40;
    }

    @After
    public void exit() {
        game.exit();
    }

    @Test
    public void aBlowHurtsOnItsStrikeFrameWhenTheStrikePointIsInTheBody() {
        player.setAction(4);
        player.update();
        assertEquals(0, enemy.attack(player));
        // A blow lands only on its animation's last frame. setAction leaves frameIndex at -1, the
        // first update makes it 0 and the second makes it 1, so the expected 10 means this
        // animation has two frames.
        player.update();
        assertEquals(10, enemy.attack(player));
        // Half the body plus one: doubled, the gap is size + 1 or size + 2, past the size limit,
        // so the same frame misses.
        enemy.posX = player.posX + player.hitOffsetX + enemy.getSize() / 2 + 1;
        assertEquals(0, enemy.attack(player));
        enemy.posX = player.posX + 40;
        // A knocked-out target takes nothing.
        enemy.setAction(5);
        assertEquals(0, enemy.attack(player));
    }

    @Test
    public void aThrownSpriteHurtsOnlyOthersOnceAndStopsAfterAView() {
        player.setAction(7);
        Sprite thrown = Player.tileRows[1][0];
        assertTrue(thrown.active);
        assertSame(player, thrown.owner);
        while (!thrown.collidesWith(enemy)) {
            thrown.update();
            // Thrown sprites count only against fighters other than their owner, so the player
            // gets nothing from its own throw.
            assertEquals(0, player.attack(enemy));
        }
        assertEquals(10, enemy.attack(player));
        assertFalse(thrown.active);
        // onHit freed the sprite, so the hit is not counted twice.
        assertEquals(0, enemy.attack(player));

        // Far enough that the second throw hits nothing. The three updates let the first throw
        // end, so setAction takes a new one.
        enemy.posX += 1000;
        player.update();
        player.update();
        player.update();
        player.setAction(7);
        int x = thrown.posX;
        while (thrown.active) {
            thrown.update();
        }
        // The flight ends on the first 8-pixel step past viewWidth: for a view 240 wide, that is
        // the 31st step, at 248.
        assertTrue(thrown.posX - x > Sprite.viewWidth);
        assertTrue(thrown.posX - x <= Sprite.viewWidth + 8);
    }

    @Test
    public void aKnockOutPlaysOnceAndLeavesTheFighterInactive() {
        enemy.setAction(5);
        // Ignored, since a knocked-out fighter takes no action.
        enemy.setAction(3);
        int frames = 0;
        while (enemy.animating) {
            enemy.update();
            frames++;
        }
        // frameIndex starts at -1, so the knock-out ends on the update after its last frame, one
        // more than its frame count.
        assertTrue(frames > enemy.animations[5].length);
        assertFalse(enemy.active);
    }

    @Test
    public void fightersWalkAStepAFrameLandFromJumpsAndDoNotPassEachOther() {
        int x = player.posX;
        player.setAction(0);
        // The first update moves 4 and clears velocityX, so the second must not move.
        player.update();
        player.update();
        assertEquals(x + 4, player.posX);

        player.setAction(2);
        int highest = player.posY;
        // A do loop, because the fighter starts on the ground. From -12, with gravity 2 per frame,
        // it rises 42 pixels and lands exactly on baseY after 13 updates.
        do {
            if (!player.isOnGround()) {
                player.fall();
            }
            player.update();
            highest = Math.min(highest, player.posY);
        } while (!player.isOnGround());
        assertTrue(highest < player.baseY);
        assertEquals(player.baseY, player.posY);

        for (int i = 0; i < 10; i++) {
            player.setAction(0);
            player.update();
        }
        // They are now 36 pixels apart, so ten steps of 4 would pass the enemy; update holds the
        // player half their summed sizes short.
        assertEquals(enemy.posX - (player.getSize() + enemy.getSize()) / 2, player.posX);
    }

    @Test
    public void enemiesAttackInTurnOnlyWithinTheirRange() {
        // One pixel out of range. The range test comes before the wait counter, so these frames do
        // not advance the wait.
        enemy.posX = player.posX + enemy.range + 1;
        for (int i = 0; i < 30; i++) {
            enemy.update();
            assertEquals(0, enemy.action);
        }
        enemy.posX = player.posX + enemy.range;
        StringBuffer attacks = new StringBuffer();
        for (int i = 0, last = 0; i < 60; i++) {
            enemy.update();
            if (enemy.action != last && enemy.action != 0) {
                attacks.append(enemy.action);
            }
            last = enemy.action;
        }
        // Each attack follows 13 idle frames. nextAttack walks the list 3, 4, 6 to 10, and
        // setAction skips any the enemy lacks, so only 3 and 4 play here, in turn.
        assertEquals("3434", attacks.toString());
    }
}
