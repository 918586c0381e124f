/*
 * Loads a level from resource streams, then runs it on its own thread as a loop of roughly 80 ms
 * frames that consumes queued key input, moves the player and the current enemy, resolves hits and
 * requests repaints. The key callbacks only record state (pendingKey, keyPending, leftHeld,
 * rightHeld), and the loop reads that state. paint draws from the camera, sprite and effect fields
 * that the loop updates. Enemies are fought one at a time. Once the last enemy is finished or the
 * player has no lives left, a result panel is built and handed to the canvas. setScreenSize must
 * run before construction, because the lookAhead and cameraOffsetY initialisers read the static
 * screen size.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameLevel implements Runnable {

    private int initialDelay = 200;
    /**
     * Set from the canvas in the constructor and used for sounds and vibration.
     */
    public static GMIDlet midlet;
    private GameCanvas   canvas;
    /**
     * Replaced by each readLevel and set to null when the level thread finishes.
     */
    public static Player player;
    /** Enemies the player must defeat, one after another */
    private Player       enemies[];
    /** rows of obstacle sprites that hurt the player on contact */
    private Sprite       tileRows[][];
    private byte         tileKinds[];
    private short        tileValues[];
    /** hit effect sprites */
    private Sprite       hitEffects[];
    /** true while the level is paused */
    private boolean      paused;
    private boolean      inputLocked; // when true key presses are ignored
    /**
     * World X the camera eases toward by 4 pixels per frame.
     */
    private int          cameraTarget;
    private int          cameraX, cameraY; //coordinates of camera center in world space
    private int          lastPlayerX, lastPlayerY; //player position before the last update, restored on respawn
    /**
     * Starts from canvas.savedScore and is passed back through showLevelResult.
     */
    private long         score;
    private int          levelIndex;
    /**
     * now holds the low 31 bits of currentTimeMillis and is refreshed once per loop iteration, so
     * pause, resume and the result time all use the last frame's timestamp. frame counts loop
     * iterations since the level started.
     */
    public static int    now, frame;
    /**
     * Index of the only enemy that is updated and drawn; it advances once that enemy stops
     * animating.
     */
    private int          enemyIndex;

    /**
     * Screen offset of the world view; paint translates to it before drawing world sprites and the
     * dialog.
     */
    public static int viewOffsetX, viewOffsetY;

    public static int screenWidth, screenHeight;
    /**
     * Resource path with the level number appended, built by startLevel.
     */
    private String resourceName;
    /** last pressed key code, handled by the game loop */
    private int pendingKey;
    /**
     * Turned into walk actions each frame: action 1 for left, action 0 for right.
     */
    private boolean leftHeld, rightHeld;
    /**
     * Set by onKeyPressed and cleared by the loop once pendingKey has been consumed.
     */
    private boolean keyPending;
    /**
     * The loop runs only while this equals the running thread; stop() and showResults() clear it
     * to end the loop.
     */
    private Thread thread;
    /** level start time */
    private int    startTime;
    /** time when the level was paused */
    private int    pauseTime;
    private int    timeLimit   = 2000; // base of the time bonus
    /** bonus points lost per second */
    private int    tickCost    = 20;
    /** frames the player keeps flashing after a respawn */
    private int    flashTimer;
    /** player is drawn flashing */
    private boolean invulnerable;
    /**
     * Its height drives both maxVisibleLines and menuHeight.
     */
    private static final Font font  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** maximum number visible dialogs lines */
    private static int maxVisibleLines = 9;

    /**
     * Takes half of image 8's height off the usable height, then lowers maxVisibleLines so the
     * dialog fits below image 9 with three lines to spare. Example: height 300, image 9 height 30
     * and font height 18 give 270/18 - 3 = 12, so the default of 9 is kept. The value is static
     * and only ever lowered, so a later call with a larger screen does not raise it again.
     */
    public static void setScreenSize(int _screenWidth, int _screenHeight, boolean backKeyAvailable, int control) {
        screenWidth            = _screenWidth;
        screenHeight           = _screenHeight;
        screenHeight          -= GMIDlet.getImageHeight(8) / 2;

        int fit = (screenHeight - GMIDlet.getImageHeight(9)) / font.getHeight() - 3;
        if (maxVisibleLines > fit) {
            maxVisibleLines = fit;
        }

        // Four x values followed by four y values, which is the layout paint's fillPolygon call
        // reads at offsets 0 and 4.
        polygonXY = new int[] { 0, screenWidth, screenWidth, 0, 0, 0, screenHeight, screenHeight };
    }

    /**
     * Total horizontal margin around the dialog, split equally between the two sides; it also
     * narrows the text wrap width.
     */
    private final int sideMargin = 46;

    /**
     * Gap above, below and between dialog lines.
     */
    private final int padding = 4;

    /**
     * Dialog height in pixels, computed by setMessages.
     */
    private int menuHeight;

    /**
     * Number of lines shown at once: maxVisibleLines, or fewer when the text is shorter.
     */
    private int visibleCount;

    /**
     * Wrapped lines of the open dialog. While this is non-null and the level is not paused, the
     * loop treats keys as dialog scrolling and skips gameplay.
     */
    public String[] messages;

    /**
     * Index of the first visible line, kept within 0 to messages.length - visibleCount.
     */
    private int scrollOffset = 0;

    /**
     * Shared by all instances. run waits while it is true, sets it, and clears it after releasing
     * sprites and images, so level threads load one after another.
     */
    private static boolean      loading;
    /**
     * Distance the camera aims ahead of the player; for example, a screen width of 240 gives 60.
     */
    private int lookAhead = screenWidth / 4;

    /**
     * Places the camera a quarter of the screen height above the player's base line.
     */
    private int cameraOffsetY = -screenHeight / 4;

    public GameLevel(GameCanvas _canvas) {
        canvas   = _canvas;
        midlet = canvas.midlet;
    }

    /**
     * Reads the stream in a fixed order: tileset numbers, tagged settings, player, enemies,
     * hit-effect sprites, then obstacle rows. Along the way it raises the loading progress byte by
     * 20, then 10, then about 40 spread over the enemies, then 10; run sets it to 100 at the end.
     * Tag 2 sets timeLimit to the read value times 1000, and tag 3 divides timeLimit. Example:
     * values 60 and 50 give 60000 and a tickCost of 60000/500 = 120.
     */
    public void readLevel(DataInputStream in) throws IOException {
        byte[] progress = (byte[])canvas.loadingScreen.data;
        progress[0] += 20;
        canvas.repaint();
        upTileset   = in.readByte();
        downTileset = in.readByte();
        short n = in.readShort();
        while (--n >= 0) {
            switch (in.readByte()) {
                case 1:
                    scrollLayer = new short[in.readShort()];
                    for (int i = 0; i < scrollLayer.length; i++) {
                        scrollLayer[i] = in.readShort();
                    }
                    break;
                case 2:
                    timeLimit = in.readByte() * 1000;
                    break;
                case 3:
                    tickCost = timeLimit / (in.readByte() * 10);
                    break;
            }
        }
        progress[0] += 10;
        canvas.repaint();
        
        Sprite.viewWidth = screenWidth;
        Sprite.viewHeight = screenHeight;
        
        player = new Player();
        player.load(in);
        player.setActive(true);
        player.mode = 0;
        // A savedLives of -1 keeps the lives count loaded with the player; any other value carries
        // lives over from the canvas.
        if (canvas.savedLives != -1) {
            player.lives = (byte)canvas.savedLives;
        }
        
        score = canvas.savedScore;
        
        canvas.repaint();
        
        short count = in.readShort();
        enemies = new Player[count];
        // Each enemy's share of 40 progress points; for example, 3 enemies give 13 each, 39 in
        // total.
        int d = 40 / count;
        for (short i = 0; i < enemies.length; i++) {
            Player enemy = new Player();
            enemy.load(in);
            enemy.opponent  = player;
            enemy.mode = 0;
            enemies[i] = enemy;
            progress[0] += d;
            canvas.repaint();
        }

        Sprite.minX = Integer.MAX_VALUE;
        Sprite.minY = Integer.MAX_VALUE;
        count = in.readShort();
        hitEffects = new Sprite[count];
        for (int x = 0; x < hitEffects.length; x++) {
            hitEffects[x] = new Sprite();
            hitEffects[x].load(in);
            hitEffects[x].spriteType = 6;
        }
        count = in.readShort();
        tileKinds     = new byte[count];
        tileValues    = new short[count];
        tileRows      = new Sprite[count][];
        for (int x = 0; x < count; x++) {
            Sprite[] row;
            // Row 0 holds one sprite and every other row holds two. The extra sprites are built
            // from row[0]'s image, so each row shares a single image.
            if (x == 0) {
                row = new Sprite[1];
            } else {
                row = new Sprite[2];
            }
            Sprite s = new Sprite();
            // Per-row tags: 0 sets the kind, 1 sets the value in hundreds, and 3 selects the
            // hitEffects index used when this obstacle hits.
            short tags = in.readShort();
            while (--tags >= 0) {
                switch (in.readByte()) {
                    case 0:
                        tileKinds[x]     = in.readByte();
                        break;
                    case 1:
                        tileValues[x]    = (short)(in.readByte() * 100);
                        break;
                    case 3:
                        s.hitEffect  = in.readByte();
                        break;
                }
            }
            s.load(in);
            s.mode         = 0;
            // Rows start inactive, so resolveHits skips them until they are activated.
            s.active       = false;
            row[0] = s;
            for (int z = row.length - 1; z > 0; z--) {
                row[z] = new Sprite(s.image);
            }
            
            tileRows[x] = row;
        }
        // Shares the rows with Player through a static field.
        Player.tileRows = tileRows;
        
        progress[0] += 10;
        canvas.repaint();
    }

    /** restarts level to initial state */
    public void restartLevel() {
        // The player is initialised before activateEnemy because the spawn point is taken from the
        // player's position. The camera starts 20 pixels up and left of its target, so it eases
        // into place. paused stays true until run calls resume.
        player.init();
        enemyIndex = 0;
        activateEnemy();
        player.resetState();
        player.velocityX = 0;
        player.velocityY = 0;
        player.facing = Sprite.FACING_RIGHT;
        cameraX = player.posX + lookAhead - 20;
        cameraY = player.posY + cameraOffsetY - 20;
        paused = true;
    }

    /**
     * Spawns the current enemy one screen width to the right of the player, facing left. It takes
     * the player's Y when its own posY is 0, and sets followEnemy so the loop walks it toward the
     * player.
     */
    private void activateEnemy() {
        Sprite b = enemies[enemyIndex];
        b.setActive(true);
        b.init();
        b.resetState();
        b.posX = player.posX + screenWidth;
        if (b.posY == 0) {
            b.posY = player.posY;
        }
        b.facing  = Sprite.FACING_LEFT;
        followEnemy   = true;
    }

    private void showResults() {
        // Clearing thread makes the loop exit at its next check.
        thread = null;
        int t = (now - startTime);
        int seconds = t / 1000;
        if (player.hasLives()) {
            // The time bonus is only added while the player still has lives and is never negative.
            // Example: 2000 - 30 × 20 = 1400.
            int bonus = timeLimit - seconds * tickCost;
            if (bonus > 0) score += bonus;
        }
        boolean success = player.hasLives();
        TextPanel p = new TextPanel(canvas.getWidth() - 6, canvas.getHeight() - canvas.bottomBarHeight);
        p.addLine(Graphics.HCENTER, GameCanvas.strings[11] + " " + levelIndex);
        p.addLine(Graphics.HCENTER, success ? GameCanvas.strings[12] : GameCanvas.strings[13]);
        p.addLine(Graphics.HCENTER, GameCanvas.strings[29] + ": " + score);
        p.addLine(Graphics.HCENTER, GameCanvas.strings[30] + ": " + enemies.length);

        int secondsOfMinute = seconds % 60;
        // Formats elapsed time as minutes:seconds:tenths; for example, 83450 ms shows as 1:23:4.
        p.addLine(Graphics.HCENTER, GameCanvas.strings[16] + ": " + (seconds / 60) + ":" + ((secondsOfMinute < 10) ? "0" : "") + secondsOfMinute + ":" + ((t / 100) % 10));

        p.pack();

        canvas.showLevelResult(p, success, score, player.lives);
        
    }

    /**
     * Shifts startTime forward by the length of the pause, so paused time does not reduce the time
     * bonus; a pauseTime of 0 means no pause was recorded.
     */
    public void resume() {
        paused = false;
        if (pauseTime > 0) {
            startTime += now - pauseTime;
            pauseTime = 0;
        }
    }

    /**
     * While paused, paint draws nothing and key callbacks are ignored.
     */
    public void pause() {
        paused = true;
        pauseTime = now;
        if (player != null) {
            player.velocityX = 0;
            player.velocityY = 0;
        }
    }

    /**
     * Stores the raw code for the loop. Any press clears both held directions, so pressing another
     * key stops walking. A new direction is taken only while the player is alive and has lives.
     */
    public void onKeyPressed(int code) {
        if (paused || inputLocked) {
            return;
        }
        pendingKey = code;
        int key = canvas.mapKey(code);
        keyPending = true;
        leftHeld = rightHeld = false;
        if (player.hasLives() && player.health > 0) {
            switch (key) {
                case 1:
                    leftHeld = true;
                    break;
                case 2:
                    rightHeld = true;
                    break;
            }
        }
    }

    /**
     * Mapped key 3 gives action 2, 4 gives 3 and 5 gives 4, while keys 6 to 10 give the action of
     * the same number. Keys 1 and 2 are handled as held movement instead.
     */
    private void applyAction(int key) {
        if (player.hasLives() && player.health > 0) {
            switch (key) {
                case 3:
                    player.setAction(2);
                    break;
                case 4:
                    player.setAction(3);
                    break;
                case 5:
                    player.setAction(4);
                    break;
                case 6:
                    player.setAction(6);
                    break;
                case 7:
                    player.setAction(7);
                    break;
                case 8:
                    player.setAction(8);
                    break;
                case 9:
                    player.setAction(9);
                    break;
                case 10:
                    player.setAction(10);
                    break;
            }
        }
    }

    public void onKeyReleased(int code) {
        if (paused || inputLocked) {
            return;
        }
        switch (canvas.mapKey(code)) {
            case 1:
                leftHeld = false;
                break;
            case 2:
                rightHeld = false;
                break;
        }
    }

    public void paint(Graphics g) {
        if (paused) {
            return;
        }
        // Top-left corner of the view in world coordinates.
        int px = cameraX - (screenWidth >> 1), py = cameraY - (screenHeight >> 1);
        // move origin to the view area
        g.translate(viewOffsetX - g.getTranslateX(), viewOffsetY - g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight); 

        // far background scrolls at half speed
        int w = GMIDlet.getImageWidth(6),
         o = (px / 2) % w;
        // Java's % keeps the sign, so a negative remainder is wrapped. Example: px -60 and width
        // 100 give -30, then 70; tiling starts at -70 so the left edge is covered.
        if (o < 0) o += w;
        for (int x = -o; x < screenWidth; x+=w) {
            GMIDlet.drawImage(6, x, 0, Graphics.LEFT | Graphics.TOP);
        }
        
        // scrollLayer[0] is a frame counter (also the number of the /bs image loaded in run), [1]
        // is a start x, [2] is the y and [3] is the spacing. Each copy shows frame (counter + d) %
        // 3, and the counter advances every second frame.
        if (scrollLayer != null) {
            int d      = 0;
            for (int wx = -o + scrollLayer[1]; wx < screenWidth; wx += scrollLayer[3], d++) 
            {
            	GMIDlet.drawFrame(16, wx, scrollLayer[2], 1, 3, 0, (scrollLayer[0] + d) % 3);
            }
            if ((frame & 1) == 0) {
                scrollLayer[0]++;
            }
        }
        
        // Image 7 is tiled directly below image 6 and scrolls at full speed.
        int wy  = GMIDlet.getImageHeight(6);
        w      = GMIDlet.getImageWidth(7);
        o      = px % w;
        if (o < 0) o += w;
        for (int x = -o; x < screenWidth; x += w) {
            GMIDlet.drawImage(7, x, wy, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // Rows are drawn last to first, so row 0 ends up on top.
        for (int x = tileRows.length - 1; x >= 0; --x) {
            Sprite.draw(tileRows[x], -px, -py);
        }

        enemies[enemyIndex].draw(-px, -py);
        // While invulnerable, the player is drawn only when flashTimer % 3 is 0, which makes it
        // blink.
        if ((flashTimer % 3 < 1) || !invulnerable) {
            player.draw(-px, -py);
        }

        Sprite.draw(hitEffects, -px, -py);

        
        // screen coordinates
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

        // Image effectType drifts up 2 pixels per paint until effectY goes negative; -1 or -100
        // hides it.
        if (effectY >= 0) {
            GMIDlet.drawImage(effectType, effectX, effectY, Graphics.HCENTER | Graphics.TOP);
            effectY -= 2;
        }

        // effectTimer counts down once per paint, and image effectId shows on 4 of every 6 frames.
        // run shows results only after the timer goes negative, so results depend on paints
        // continuing.
        if (--effectTimer >= 0 && (effectTimer % 6 <4)) {
            GMIDlet.drawImage(effectId, screenWidth >> 1, screenHeight >> 2, Graphics.HCENTER | Graphics.TOP);
        }
        
        GMIDlet.drawImage(8, 0, canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        GMIDlet.drawImage(9, 0, 0, Graphics.LEFT | Graphics.TOP);
        // After flashCounter is set to 15, the score is hidden whenever the counter % 3 equals 2;
        // a negative counter keeps it steady.
        if (--flashCounter < 0 || (flashCounter % 3) < 2) {
            GMIDlet.drawNumber(5, (int)score, 5, 57, 6, 2, false);
        }

        int hudY = canvas.getHeight() - GMIDlet.getImageHeight(8);
        GMIDlet.drawNumber(3, levelIndex, 1, 92, hudY + 8, 0, false);

        hudY+=13;
        
        if (player.active && player.health > 0) {
            // Health 100 gives 9 segments and 50 gives 5. The clip trims the bar to health × 64 /
            // 100 pixels, so it shrinks smoothly.
            int segments = 1 + (player.health << 3) / 100;
            int x = 7;
            if (player.facing == Sprite.FACING_LEFT) {
            	// Facing left, the bar is right-aligned and ends at x 170. Health 50 gives x 130
            	// and a clip from 138 to 170.
            	x = 106 + (8 - segments) * 8;
            	int barWidth = (player.health * 64) / 100;
            	g.setClip(170 - barWidth, hudY, barWidth, 20); // right to left
            } else {
            	g.setClip(x, hudY, (player.health * 64) / 100, 20);
            }
            while (segments-- > 0) {
                GMIDlet.drawFrame(4, x, hudY, 2, 1, 0, 0);
                x += 8;
            }
        }
        Player b = enemies[enemyIndex];
        // The enemy bar appears only when the enemy is at most two-thirds of a screen width ahead;
        // an enemy behind the player also passes this test. It is aligned opposite to the player's
        // bar.
        if ((b.posX - player.posX) <= (screenWidth << 1) / 3) {
            int segments = 1 + (b.health << 3) / 100;
            int x = 7;
            if (player.facing == Sprite.FACING_RIGHT) {
                x = 106 + (8 - segments) * 8;
                int barWidth = (b.health * 64) / 100; 
                g.setClip(170 - barWidth, hudY, barWidth, 20); // right to left
            } else {
                g.setClip(x, hudY, (b.health * 64) / 100, 20);
            }
            while (segments-- > 0) {
                GMIDlet.drawFrame(4, x, hudY, 2, 1, 1, 0);
                x += 8;
            }
        }
        
        if (messages != null) {
            g.setFont(font);
            g.translate(viewOffsetX - g.getTranslateX(), viewOffsetY - g.getTranslateY());
            g.setColor(0xd3d3d3);
            
            // place the dialog between the top and bottom bars
            int py1 = canvas.getHeight() - GMIDlet.getImageHeight(8) - GMIDlet.getImageHeight(9) - menuHeight;
            // Takes the free height between the bars minus the dialog, subtracts 25 when more than
            // 35, and places a third of the rest below image 9. Example: 200 free gives 175/3 =
            // 58.
            if (py1 > 35) py1 -= 25;
            py1 /= 3;
            py1 += GMIDlet.getImageHeight(9);
            // position menu text to correct line
            int textY = py1 + padding;
            g.setColor(0x0);

            int mx = sideMargin / 2;
            g.setClip(mx, py1, screenWidth - sideMargin, menuHeight);
            
            // The polygon covers the whole view, but the clip limits the fill to the dialog
            // rectangle; the 0xbb alpha in the ARGB colour makes it semi-transparent.
            GMIDlet.directGraphics.fillPolygon(polygonXY, 0, polygonXY, 4, 4, 0xbbbbbbbb);

            g.setColor(0x0);
            g.drawRect(mx, py1, screenWidth - (mx << 1) - 1, menuHeight - 1);
            if (messages.length > visibleCount) {
                // Each text line gets lineStep pixels of track; the thumb starts at scrollOffset ×
                // lineStep and spans visibleCount lines.
                int lineStep = (menuHeight - 4) / messages.length,
                x = mx + screenWidth - sideMargin - 5;
                g.drawLine(x, py1 + 3, x, py1 + menuHeight - 4);
                g.fillRect(x - 1 , py1 + 3 + scrollOffset * lineStep, 3, visibleCount * lineStep + 1);
            }

            int limit    = Math.min(messages.length, scrollOffset + visibleCount);
            for (int i = scrollOffset; i < limit; i++) {
                g.drawString(messages[i % messages.length], mx + 10, textY, Graphics.LEFT | Graphics.TOP);
                textY += g.getFont().getHeight() + padding;
            }
        }

    }

    /**
     * Waits for any previous level thread to finish clean-up, then loads. Exceptions during
     * loading are swallowed, and the level starts with whatever was read.
     */
    public void run() {
        try {
            canvas.serviceRepaints();
            while (loading) {
                Thread.sleep(200);
            }
            loading = true;

            String[] texts = null;

            try {
                // read in world
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/msg"));
                int i = 0;
                while (i++ < levelIndex) {
                    // Each /msg entry starts with a 2-byte big-endian length, the format readUTF
                    // uses. Skipping levelIndex entries lands on this level's text.
                    in.skipBytes((in.read() << 8) + (in.read() << 0)); // skip strings until target level for reading
                }
                texts = TextPanel.wrap(in.readUTF(), canvas.getWidth() - sideMargin - 20, font);
                in.close();
                in = new DataInputStream(getClass().getResourceAsStream(resourceName));
                // readLevel must run first, because it sets upTileset, downTileset and
                // scrollLayer, which name the image resources read next.
                readLevel(in);
                in.close();
                in = new DataInputStream(getClass().getResourceAsStream("/bu" + upTileset));
                GMIDlet.loadImage(in, 6);
                in.close();
                in = new DataInputStream(getClass().getResourceAsStream("/bd" + downTileset));
                GMIDlet.loadImage(in, 7);
                in.close();
                if (scrollLayer != null) {
                    in = new DataInputStream(getClass().getResourceAsStream("/bs" + scrollLayer[0]));
                    GMIDlet.loadImage(in, 16);
                    in.close();
                }
                ((byte[])canvas.loadingScreen.data)[0] = 100;
                canvas.repaint();
            } catch (Exception ex) {
            }
            restartLevel();
            resume();
            canvas.repaint();
            // Set after loading, so loading time is not counted against the bonus.
            startTime = (int)(System.currentTimeMillis() & 0x7fffffff);
            
            // These hold back key 9 briefly so it can combine with a following key 2.
            int lastKey = 0, tickSinceAction = 0;
            frame = 0;
            boolean fadingIn = false;
            Thread currentThread = Thread.currentThread();
            
            while (thread == currentThread) {
                // Removes the canvas overlay once, on the second frame.
                if (!fadingIn && frame > 1) {
                    fadingIn = true;
                    canvas.setOverlay(null);
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                long t = System.currentTimeMillis();
                now = (int)(t & 0x7fffffff);
                frame++;
                // Shows the intro text on frame 5; texts is then reused for the closing text of
                // the last level.
                if (frame == 5) {
                    setMessages(texts);
                    texts = null;
                }
                if (!paused && messages != null) {
                    // scroll or close the message box on key presses
                    if (keyPending) {
                        // Raw codes -2 and -4 scroll down and -1 and -3 scroll up. Any other key
                        // closes the dialog.
                        switch (pendingKey) {
                            case -4:
                            case -2:
                                if (scrollOffset < messages.length - visibleCount) {
                                    scrollOffset++;
                                }
                                break;
                            case -3:
                            case -1:
                                if (scrollOffset > 0) {
                                    scrollOffset--;
                                }
                                break;
                            default:
                                // A null texts means the intro is being closed, which starts
                                // effect 10. On the last level this also preloads the following
                                // /msg entry, to be shown after the final enemy. A non-null texts
                                // means that closing text is being dismissed, so results follow.
                                if (texts == null) {
                                    effectTimer    = 24;
                                    effectId       = 10;
                                    if (levelIndex != canvas.levelCount - 1) {
                                        texts = null;
                                    } else {
                                        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/msg"));
                                        int i = 0;
                                        while (i++ < levelIndex + 1) // skip to the entry after this level's
                                            in.skipBytes((in.read() << 8) + (in.read() << 0));
                                        texts = TextPanel.wrap(in.readUTF(), canvas.getWidth() - sideMargin - 20, font);
                                        in.close();
                                    }
                                } else {
                                    texts = null;
                                    showResults();
                                }
                                messages = null;
                        }
                    }
                    if (keyPending || frame == 5) {
                        keyPending = false;
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                    try {
                        // The dialog loop runs slower and skips all gameplay until the dialog
                        // closes.
                        Thread.sleep(300);
                    } catch (InterruptedException ex) {
                    }
                    continue;
                }
                if (keyPending) {
                	pendingKey = canvas.mapKey(pendingKey);
                    // With animation 10 present, key 9 is not applied at once. If key 2 follows,
                    // action 10 fires instead.
                    if (player.animations[10] != null) { // action 9 followed by 2 triggers action 10
                        if (pendingKey == 2 && lastKey == 9) {
                            applyAction(10);
                        } else if (pendingKey != 9) {
                            applyAction(pendingKey);
                        }
                    } else {
                        applyAction(pendingKey);
                    }
                    keyPending = false;
                    tickSinceAction = 0;
                    lastKey     = pendingKey;
                } else {
                    if (player.animations[10] != null) {
                        tickSinceAction++;
                        // If no key arrives for more than 2 frames after key 9, action 9 is
                        // applied on its own.
                        if (tickSinceAction > 2) {
                            if (lastKey == 9) {
                                applyAction(lastKey);
                            }
                            lastKey = 0;
                        }
                    }
                }
                Player b = enemies[enemyIndex];
                player.opponent = b;
                player.mode            = 0;
                if (leftHeld) {
                    player.setAction(1);
                } else if (rightHeld) {
                    player.setAction(0);
                }
                inputLocked = false;
                if (!paused) {
                    // Frames since the enemy last took damage; this sets the window for the
                    // quick-hit bonus.
                    tick++;
                    for (int x = hitEffects.length - 1; x >= 0; --x) {
                        Sprite effect = hitEffects[x];
                        if (effect.active) {
                            effect.update();
                        }
                    }
                    if (player.active && player.health > 0) {
                        // flashTimer counts down only while the player is alive. At 0 it ends
                        // invulnerability and re-enables obstacle hits.
                        if (flashTimer > 0 && --flashTimer == 0 && invulnerable) {
                            invulnerable = false;
                        }

                        if (player.velocityX == 0 && player.velocityY == 0) {
                            player.stand();
                        } else if (!player.isOnGround()) {
                            player.fall();
                        }

                        // Position before the update; the respawn branch restores it.
                        lastPlayerX = player.posX;
                        lastPlayerY = player.posY;
                        player.update();

                        int enemyDistance = b.posX - player.posX;
                        if (b != null && Math.abs(enemyDistance) < lookAhead << 1) {
                            // Aims midway between the two fighters when they are closer than twice
                            // lookAhead. Example: lookAhead 60 and enemy 100 ahead put the target
                            // 50 ahead of the player.
                            cameraTarget = player.posX + enemyDistance / 2;
                        } else {
                            cameraTarget = player.posX + (player.facing == Sprite.FACING_RIGHT ? lookAhead : -lookAhead);
                        }

                        int diff = cameraTarget - cameraX;
                        if (diff != 0) {
                            if (Math.abs(diff) < 4) {
                                cameraX = cameraTarget; // snap
                            } else {
                                if (diff > 0) {
                                    cameraX += 4;
                                } else {
                                    cameraX -= 4;
                                }
                            }
                        }
                        // Vertical camera position follows the player's base line directly,
                        // without easing.
                        cameraY = player.baseY + cameraOffsetY;
                    }
                    for (int x = tileRows.length - 1; x >= 0; --x) {
                        Sprite.updateAll(tileRows[x]);
                    }
                    if (b.active) {
                        // Walks the enemy toward the player until it is within b.range, then stops
                        // following.
                        if (followEnemy) {
                            if (b.posX - player.posX > b.range) {
                                b.setAction(0);
                            } else {
                                followEnemy   = false;
                            }
                        }
                        if (b.velocityX == 0 && b.velocityY == 0) {
                            b.stand();
                        } else if (!b.isOnGround()) {
                            b.fall();
                        }
                        b.update();
                    }
                    // Once the current enemy stops animating, the next one is activated. After the
                    // last one, the code waits for effectTimer to expire; the last level then
                    // shows the closing dialog, and other levels show results.
                    if (!b.animating) {
                        if (enemyIndex == enemies.length - 1) {
                            if (effectTimer < 0) {
                                if (levelIndex == canvas.levelCount - 1) {
                                    setMessages(texts);
                                    effectY     = -100;
                                    flashCounter   = -100;
                                } else {
                                    showResults();
                                }
                            }
                        } else {
                            enemyIndex++;
                            activateEnemy();
                        }
                    }
                    // If stop or showResults ran during this frame, the loop exits before
                    // repainting.
                    if (thread != currentThread) {
                        break;
                    }
                    canvas.repaint();
                    canvas.serviceRepaints();
                    if (player.active && player.health > 0) {
                        // Blows are exchanged only when the horizontal distance is under twice the
                        // sum of both sizes.
                        if (Math.abs(player.posX - b.posX) < ((player.getSize() + b.getSize()) << 1)) {
                            // The value player.attack(b) returns is taken off the player's health
                            // through damagePlayer.
                            int hit = player.attack(b);
                            if (hit > 0) {
                                placeSprite(hitEffects[player.hitEffect], b.posX + b.hitOffsetX, b.posY + b.hitOffsetY);
                                effectTimer    = 15;
                                effectId       = 11;
                                damagePlayer(hit);
                            }
                            if (b.health > 0) {
                                // The value b.attack(player) returns is taken off the enemy's
                                // health. A value above 1 within 22 frames of the previous one
                                // adds 100 points with a floating image and a sound.
                                hit = b.attack(player);
                                if (hit > 0) {
                                    if (hit > 1 && tick < 22) {
                                        effectType = 14;
                                        effectX    = player.posX - cameraX + screenWidth / 2;
                                        effectY    = player.posY - cameraY + screenHeight / 2 - 30;
                                        midlet.playSound(8);
                                        score += 100;
                                        flashCounter = 15;
                                    }
                                    placeSprite(hitEffects[b.hitEffect], player.posX + player.hitOffsetX, player.posY + player.hitOffsetY);
                                    b.health -= hit;
                                    if (b.health < 0) {
                                        b.health = 0;
                                    }
                                    // A defeated enemy scores its points and starts action 5. Its
                                    // animation ending is what advances enemyIndex.
                                    if (b.health == 0) {
                                        effectTimer = 24;
                                        effectId    = 12;
                                        b.setAction(5);
                                        score += b.points;
                                        if (killStreak < 4) {
                                            killStreak++;
                                        }
                                        flashCounter = 15;
                                    } else {
                                        if (hit > 1) {
                                            b.setAction(-1);
                                        }
                                    }
                                    tick = 0;
                                }
                            }
                        }
                        // Obstacle hits are checked only while the player is not flashing.
                        if (flashTimer == 0) {
                            for (int x = tileRows.length - 1; x >= 0; --x) {
                                resolveHits(tileRows[x], player);
                            }
                        }
                    } else { // player died
                        // Lets the death animation finish. After that, the player either goes
                        // inactive for results or respawns with full health and 15 flashing
                        // frames.
                        player.update();
                        if (!player.animating) {
                            if (!player.hasLives()) {
                                player.setActive(false);
                                if (effectTimer < 0) {
                                    showResults();
                                }
                            } else {
                                invulnerable = true;
                                flashTimer   = 15;
                                player.health = 100;
                                player.posX   = lastPlayerX;
                                player.posY   = lastPlayerY;
                                player.setActive(true);
                            }
                        }
                    }
                }
                // Each frame gets an 80 ms budget minus the time already spent; wait on this
                // object sleeps for the remainder.
                long sl = 80 + t - System.currentTimeMillis();
                if (sl > 0) {
                    synchronized (this) {
                        wait(sl);
                    }
                }
            } // endwhile
        } catch (InterruptedException ex) {
        } catch (Exception ex) {
        }
        // Releases level objects and every sprite image except canvas.keptImageIndex, then clears
        // loading so the next level thread may start.
        player = null;
        enemies = null;
        for (int i = 0; i < tileRows.length; i++) {
            for (int j = 0; j < tileRows[i].length; j++) {
                tileRows[i][j] = null;
            }
        }
        tileRows = null;
        for (int i = 0; i < Sprite.images.length; i++) {
            if (i != canvas.keptImageIndex) {
                Sprite.images[i] = null;
            }
        }
        loading = false;
    }


    /**
     * Starts negative, so the score is drawn steadily until a bonus sets it.
     */
    private int flashCounter = -1;

    /**
     * texts must be non-null. Example: 4 lines with font height 18 give visibleCount 4 and
     * menuHeight (18 + 4) × 4 + 4 = 92.
     */
    private void setMessages(String[] texts) {
        messages = texts;
        scrollOffset = 0;
        visibleCount   = maxVisibleLines;
        if (texts.length < visibleCount) visibleCount = texts.length;
        menuHeight = (font.getHeight() + padding) * visibleCount + padding;
    }

    /**
     * Health is clamped at 0. A lost life is taken and the death animation (action 5) starts;
     * health stays at 0 until the respawn refills it.
     */
    private void damagePlayer(int hit) {
        // A fatal hit vibrates twice, shows effect 13 and stops movement; lives never drop below
        // 0. A non-fatal hit above 1 starts action -1.
        player.health -= hit;
        if (player.health <= 0) {
            midlet.vibrate(200);
            player.health = 0;
            effectTimer = 24;
            effectId    = 13;
            midlet.vibrate(100);
            player.velocityX = 0;
            player.velocityY = 0;
            if (player.lives > 0) {
                player.lives--;
            }
            player.setAction(5);
        } else {
            midlet.vibrate(100);
            if (hit > 1) {
                player.setAction(-1);
            }
        }
    }

    /**
     * Only the first colliding obstacle damages the player, but every colliding one is deactivated
     * and gets onHit. Returns whether any collided.
     */
    private boolean resolveHits(Sprite[] a, Player p) {
        if (!p.active) {
            return false;
        }
        boolean hit = false;
        for (int x = a.length - 1; x >= 0; --x) {
            Sprite m = a[x];
            // An obstacle never hits its own owner, and it counts only when either the player owns
            // it or the target is the player.
            if (m.active && m.owner != p && (m.owner == player || p == player) && m.collidesWith(p)) {
                if (!hit) {
                    hit = true;
                    if (p == player) {
                        placeSprite(hitEffects[m.hitEffect], m.posX, m.posY);
                        damagePlayer(m.damage);
                    }
                    if (m.damage > 1) {
                        player.setAction(-1);
                    }
                }
                m.setActive(false);
                m.onHit();
            }
        }
        return hit;
    }

    /**
     * The loop ends at its next thread check, and clean-up runs on the level thread.
     */
    public void stop() {
        thread = null;
    }

    /**
     * Appends the level number to the resource path, then starts run on a new thread.
     */
    public void startLevel(String resource, int level) {
        resourceName  = resource + level;
        levelIndex = level;
        thread     = new Thread(this);
        thread.start();
    }

    /**
     * Activates and resets the sprite before placing it, zeroes its velocity, and calls init last.
     */
    public void placeSprite(Sprite s, int x, int y) {
        s.setActive(true);
        s.resetState();
        s.fall();
        s.posX   = x;
        s.posY   = y;
        s.velocityX = 0;
        s.velocityY = 0;
        s.init();
    }

    private static int polygonXY[];

    /**
     * Reset to 0 whenever the enemy takes damage.
     */
    public int tick = 0;

    private int killStreak = 0;

    /**
     * Tileset numbers read by readLevel; they name the /bu and /bd images.
     */
    public int upTileset = -1, downTileset = -1;

    /**
     * Null unless the level stream carried tag 1, in which case paint skips the animated layer.
     */
    public short scrollLayer[];

    /**
     * effectId is the blinking centred image, and effectTimer is its remaining paints; a negative
     * timer means none is showing.
     */
    private int effectId = -1, effectTimer = -1;

    /**
     * Image and screen position of the bonus effect that floats upward.
     */
    private int effectType = -1, effectX, effectY = -1;

    /**
     * True while a newly spawned enemy is still walking into range.
     */
    public boolean followEnemy;
}
