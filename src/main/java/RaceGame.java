/*
 * Runs the whole race on static state that RacerCar shares. The constructor loads the animation
 * tables, the sprite sheets, the tuning values from game.txt and the strings from text.txt, so it
 * must run before loadScene, which copies car templates and looks from them. The thread in run
 * calls tick and then paints, every 100 ms. tick reads the keys, moves the player, the AI racers
 * and the pickups through RacerCar, ranks them, counts the timers down and rebuilds the projection
 * tables in computeView. paint and drawRoad then draw from those tables. gameState picks what tick
 * and paint do, and countDown moves it to nextState when endTimer reaches zero.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race: track, cars, sprites, state, the tick and the view. Every member RacerCar uses is
 * static. The canvas is the nested Screen, since a Canvas subclass cannot hold the static
 * keyPressed(int) that RacerCar calls: it would hide Canvas's own keyPressed(int).
 */
public final class RaceGame implements Runnable {

    /**
     * Shows the race and hands the keys on to it.
     */
    static final class Screen extends Canvas {

        /**
         * Hands painting to the static paint, so the drawing code works on the same static state
         * as tick.
         */
        protected void paint(Graphics g) {
            RaceGame.paint(g);
        }

        /**
         * Sets the key's bit in held while the key is down, and in tapped as well, so that a press
         * and release within one tick still reaches readKeys once.
         */
        protected void keyPressed(int code) {
            int i = index(code);
            held |= 1 << i;
            tapped |= 1 << i;
        }

        /**
         * Clears only held: a tap that readKeys has not yet seen survives until that tick clears
         * tapped.
         */
        protected void keyReleased(int code) {
            held &= ~(1 << index(code));
        }

        // keys[] index of a key: UP counts in keys[2] too, negatively, and is kept as 6 here.
        private int index(int code) {
            // Number keys are matched first, and getGameAction is asked only for keys this switch
            // does not list.
            switch (code) {
                case KEY_NUM0:
                    return 1;
                case KEY_NUM1:
                    return 7;
                case KEY_NUM2:
                    return 6;
                case KEY_NUM3:
                    return 8;
                case KEY_NUM4:
                    return 3;
                case KEY_NUM5:
                    return 5;
                case KEY_NUM6:
                    return 4;
                case KEY_NUM8:
                    return 2;
                default:
                    break;
            }
            switch (getGameAction(code)) {
                case UP:
                    return 6;
                case DOWN:
                    return 2;
                case LEFT:
                    return 3;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 5;
                default:
                    // Any unlisted key sets bit 0, which readKeys counts in keys[0].
                    return 0;
            }
        }
    }

    /**
     * The number of segments projected ahead of the camera; the base tables hold one more entry,
     * which closes the last slice.
     */
    static final int SLICES = 24;
    /**
     * Height of the camera above the road in track units; computeView's first y starts at its
     * negative.
     */
    static final int EYE_HEIGHT = 1600;

    /**
     * Of its 19 entries, loadScene sets only index 8, the road's half width as drawRoad uses it,
     * and index 18, the segment count.
     */
    static int[] trackInfo;
    static short[] segCurve;
    static short[] segSlope;
    /**
     * drawRoad draws an entry as an obstacle when its top nibble is 0x3000; the low 11 bits index
     * obstacleShapes, and 0x800 mirrors the shape.
     */
    static short[] segItems;
    static short[] segItemPos;
    static short[] leftSpawns;
    static short[] rightSpawns;
    static short[] leftSpawnPos;
    static short[] rightSpawnPos;
    /**
     * Per segment: bit 0 is a left wall, bit 1 a right wall, bits 2-3 the count of inset lanes on
     * the left and bits 4-5 the count on the right.
     */
    static byte[] segEdges;
    /**
     * Each shape is a flat list of from/to lateral pairs, and each pair is one dark span across
     * the slice.
     */
    static short[][] obstacleShapes;
    static int laneWidth;
    /**
     * Twice the half width over laneWidth: for example, half width 1200 and laneWidth 400 give 6
     * lanes.
     */
    static int laneCount;
    static int laneMask;
    /**
     * The HUD shows laps out of finalLap + 1.
     */
    static int finalLap = 1;

    static RacerCar player;
    static RacerCar[] racers = new RacerCar[5];
    /**
     * A fixed pool of 32 slots, each refilled with a new car by loadScene.
     */
    static RacerCar[] pickups = new RacerCar[32];
    static RacerCar effectSprite;
    static RacerCar weaponSprite;
    static RacerCar chaseSprite;
    static RacerCar playerOverlay;
    static RacerCar cueSprite;
    static RacerCar hitSprite;
    static RacerCar impactSprite;
    static RacerCar pickupFx;
    static RacerCar hudSprite;
    static RacerCar itemIcon;
    static RacerCar[] racerFx = new RacerCar[5];
    static RacerCar[] racerHitSprites = new RacerCar[5];
    static RacerCar[] racerImpactSprites = new RacerCar[5];
    static RacerCar[] nameTags = new RacerCar[5];
    static int overlayOffset;

    static boolean raceOver;
    static boolean tutorialMode;
    static boolean replayTutorial;
    static boolean weaponsLocked;
    static boolean weaponsFull;
    static boolean hideMarkers;
    static int gameMode;
    static int level;
    static int character;
    static int carIndex;
    static int racerCount = 5;
    static int raceFlags;
    /**
     * 8 is the title, 38 the countdown, 12 the race, 48 the end banner and 35 the results; paint
     * also draws a box for 39.
     */
    static int gameState;
    static int nextState;
    static int lapsDone;
    static int playerRank;
    static int nitro;
    static int nitroFill;
    static int gearTimer;
    static int cash;
    static int rewardShift;
    static int damageDealt;
    static int itemsUsed;
    static int attackCount;
    static int enemiesLeft;
    static int endTimer;
    static int crashTimer;
    static int frameCounter;
    static int speedLineScale;
    /**
     * Bit 0x10000 marks the speed text, 0x80000 the nitro text and 0x40 the cash text for
     * rebuilding; paint rebuilds the marked strings and then clears these bits.
     */
    static int dirtyFlags;
    static int eventFlags;
    static int feedbackFlags;
    static int curveTotal;
    static int slopeTotal;
    static int viewLean;
    static int prevViewLean;
    /**
     * Milliseconds spent with a hint open; tick adds to it instead of running the race.
     */
    static long pauseTime;
    /**
     * For each key slot, the number of ticks it has been down, or 0 when up. keys[2] counts down
     * from -1 while UP is held, so keyPressed(i) is true only on the first tick of a press.
     */
    static int[] keys = new int[10];
    static int[] settings = new int[24];
    static int[] statTotals = new int[14];
    static int[] rewards;
    static int[] accelTable;
    static int[] powerBonus;
    static int[] sortedGaps = new int[5];
    static int[] gaps = new int[5];
    static int[][] aiSpeeds;
    static int[][] characterStats;
    static int[][] itemRemap;
    static int[][] hardItemRemap;
    static int[][] voiceCues;
    /**
     * Entry i is sin(i * 2π / 2048) * 4096, so entry 512, a quarter turn, is 4096.
     */
    static int[] sinTable = new int[2048];

    static boolean[] weaponSlots = new boolean[4];
    static int[] weaponItems = new int[4];
    static int weaponSlotCount = 4;
    /**
     * -1 while no slot is selected.
     */
    static int weaponCursor = -1;

    static int tutorialStage;
    static int tutorialMark;
    static int tutorialPause;
    static int hintState;

    static int eventType = -1;
    static int eventAction;
    static int eventTarget;
    static int eventSource;

    /**
     * Filled by computeView for each slice and read by drawRoad, drawCar and RacerCar's
     * projection.
     */
    static int[] depthStep = new int[SLICES + 1];
    static int[] depthBase = new int[SLICES + 1];
    static int[] xStep = new int[SLICES + 1];
    static int[] xBase = new int[SLICES + 1];
    static int[] yStep = new int[SLICES + 1];
    static int[] yBase = new int[SLICES + 1];
    /**
     * Screen x and y are computed as value * focalLength / depth, then offset from the centre
     * column 120 or from horizonY.
     */
    static int focalLength = 102;
    static int horizonY = 131;
    static int cameraX;
    static int cameraY;
    static int cameraOffsetY;
    static Graphics graphics;

    private static Random rng = new Random();
    /**
     * The integers of the resource being read and the read position in them; next() advances
     * cursor, and both the constructor and loadScene reset it before reading.
     */
    private static int[] data;
    private static int cursor;
    /**
     * Maps a numeric id to its string from text.txt.
     */
    private static Hashtable texts = new Hashtable();
    /**
     * Ids already shown in this scene; loadScene and leaveTutorial clear it, so each hint shows at
     * most once between clears.
     */
    private static Hashtable shownHints = new Hashtable();
    /**
     * Car templates from game.txt; loadScene copies the one at carIndex into the player and every
     * racer.
     */
    private static RacerCar[] cars;
    /**
     * Five rows of sprite key, icon base and sprite type, one row per racer slot.
     */
    private static int[][] looks;
    private static int maxHealth;
    private static SpriteSheet carSheet;
    private static SpriteSheet fxSheet;
    private static SpriteSheet hudSheet;
    private static SpriteSheet scaledSheet;
    /**
     * A spare sprite on scaledSheet that drawScaled uses to measure a frame and copy its pixels.
     */
    private static RacerCar scaled;
    /**
     * Bits indexed as in Screen.index: held while a key is down, and tapped since the last
     * readKeys.
     */
    private static int held;
    private static int tapped;
    private static int viewSegment;
    private static int shakeTime;
    private static int shakeX;
    private static int shakeY;
    private static int eventTimer;
    static String eventText = "";
    private static String speedText = "";
    private static String nitroText = "";
    private static String cashText = "";

    final Screen screen = new Screen();
    Thread thread;
    /**
     * Written by start and stop on the caller's thread and read by the loop thread, hence
     * volatile.
     */
    private volatile boolean running;

    /**
     * Loads the animation set, the sheets, game.txt and text.txt.
     */
    RaceGame() {
        // Builds the sine table first: a full turn is 2048 steps, scaled by 4096.
        for (int i = 0; i < 2048; i++)
            sinTable[i] = (int) (Math.sin(i * Math.PI / 1024) * 4096);
        // anim.txt holds a region count with 4 values per region, a frame count with each frame's
        // part count and 4 values per part, then a sequence count with each sequence's step count
        // and 4 values per step.
        data = readInts("/anim.txt");
        cursor = 0;
        short[] regions = shorts(next() * 4);
        int frames = next();
        // Frame f's values lie in parts from partRanges[f] up to partRanges[f + 1]; the extra last
        // entry closes the final frame. parts is sized data.length because the file cannot hold
        // more values than that.
        short[] partRanges = new short[frames + 1];
        short[] parts = new short[data.length];
        int p = 0;
        for (int f = 0; f < frames; f++) {
            partRanges[f] = (short) p;
            for (int n = next() * 4; n > 0; n--)
                parts[p++] = (short) next();
        }
        partRanges[frames] = (short) p;
        int sequences = next();
        short[] sequenceRanges = new short[sequences + 1];
        // The step arrays are sized data.length as an upper bound; offsets keeps two bytes per
        // step.
        byte[] ids = new byte[data.length];
        byte[] times = new byte[data.length];
        byte[] offsets = new byte[data.length * 2];
        int s = 0;
        for (int q = 0; q < sequences; q++) {
            sequenceRanges[q] = (short) s;
            for (int n = next(); n > 0; n--, s++) {
                ids[s] = (byte) next();
                times[s] = (byte) next();
                offsets[s * 2] = (byte) next();
                offsets[s * 2 + 1] = (byte) next();
            }
        }
        sequenceRanges[sequences] = (short) s;
        // Each table is wrapped as the only set, at index 0, which is how drawScaled reads
        // partRanges and partData.
        RacerCar.regionRects = new short[][] {regions};
        RacerCar.partData = new short[][] {parts};
        RacerCar.partRanges = new short[][] {partRanges};
        RacerCar.sequenceRanges = new short[][] {sequenceRanges};
        RacerCar.frameIds = new byte[][] {ids};
        RacerCar.frameTimes = new byte[][] {times};
        RacerCar.frameOffsets = new byte[][] {offsets};
        try {
            // All four sheets share the same region table and the same value 8.
            carSheet = new SpriteSheet("/car.png", regions, 8);
            fxSheet = new SpriteSheet("/fx.png", regions, 8);
            hudSheet = new SpriteSheet("/hud.png", regions, 8);
            scaledSheet = new SpriteSheet("/scaled.png", regions, 8);
        } catch (IOException e) {
            // A sheet that cannot be read stops construction with an unchecked exception.
            throw new RuntimeException(e.toString());
        }
        scaled = new RacerCar(0, 0, -1, scaledSheet, false);

        // The values are read in a fixed order: the car count, then for each car its accel, drag,
        // 4 speed values, a counted gear list, 12 stats and a steer scale, then the tables below.
        // Any change here must stay in step with game.txt.
        data = readInts("/game.txt");
        cursor = 0;
        cars = new RacerCar[next()];
        accelTable = new int[cars.length];
        for (int i = 0; i < cars.length; i++) {
            RacerCar car = cars[i] = new RacerCar(1, 0, -1, -1, null, false);
            accelTable[i] = next();
            // The raw value stays in accelTable and the car gets it shifted left by 8, so 12
            // becomes 3072.
            car.accel = toFixed(accelTable[i], 8);
            car.drag = next();
            for (int j = 0; j < 4; j++)
                car.speedTable[j] = next();
            car.gearSpeeds = row(next());
            car.stats = shorts(12);
            car.steerScale = next();
        }
        aiSpeeds = table(5, 6);
        characterStats = table(7, 1);
        powerBonus = row(next());
        // Each remap row is preceded by its count of pairs, hence two values per count.
        itemRemap = new int[8][];
        for (int i = 0; i < 8; i++)
            itemRemap[i] = row(next() * 2);
        hardItemRemap = new int[7][];
        for (int i = 0; i < 7; i++)
            hardItemRemap[i] = row(next() * 2);
        rewards = row(next());
        rewardShift = next();
        voiceCues = table(8, 5);
        nitroFill = next();
        speedLineScale = next();
        looks = table(5, 3);
        maxHealth = next();

        String text = readText("/text.txt");
        // Each line of text.txt is an id, a space and the text. Lines that start with '#' are
        // skipped, and so are lines with no space after the first character, which includes empty
        // ones. A first word that is not a number makes Integer.valueOf throw.
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end).trim();
            int space = line.indexOf(' ');
            if (space > 0 && line.charAt(0) != '#')
                texts.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1));
        }
    }

    private static String readText(String name) {
        try {
            InputStream in = RaceGame.class.getResourceAsStream(name);
            // Starts at available() plus 1024 bytes and doubles whenever the buffer fills. Because
            // of this, read is never asked for zero bytes, which would end the loop before the
            // stream does.
            byte[] buffer = new byte[in.available() + 1024];
            int length = 0;
            for (int n; (n = in.read(buffer, length, buffer.length - length)) > 0; ) {
                length += n;
                if (length == buffer.length) {
                    byte[] grown = new byte[length * 2];
                    System.arraycopy(buffer, 0, grown, 0, length);
                    buffer = grown;
                }
            }
            in.close();
            // The bytes are decoded as UTF-8 once the stream returns -1 or 0.
            return new String(buffer, 0, length, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    // Every number of a text resource; '#' starts a comment that runs to the end of its line.
    private static int[] readInts(String name) {
        String s = readText(name);
        // At most one number fits in every two characters, counting its separator: "1 2 3" has 5
        // characters and 3 numbers, and 5 / 2 + 1 is 3.
        int[] found = new int[s.length() / 2 + 1];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '#') {
                while (i < s.length() && s.charAt(i) != '\n')
                    i++;
            } else if (c == '-' || Character.isDigit(c)) {
                int j = i + 1;
                while (j < s.length() && Character.isDigit(s.charAt(j)))
                    j++;
                found[n++] = Integer.parseInt(s.substring(i, j));
                // Steps back one, so the loop's i++ lands on the first character after the number.
                i = j - 1;
            }
        }
        // Copies out exactly the n numbers found.
        int[] ints = new int[n];
        System.arraycopy(found, 0, ints, 0, n);
        return ints;
    }

    /**
     * Returns the value at cursor and moves past it; reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int next() {
        return data[cursor++];
    }

    private static int[] row(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++)
            values[i] = next();
        return values;
    }

    private static short[] shorts(int n) {
        short[] values = new short[n];
        for (int i = 0; i < n; i++)
            values[i] = (short) next();
        return values;
    }

    private static int[][] table(int rows, int columns) {
        int[][] values = new int[rows][];
        for (int i = 0; i < rows; i++)
            values[i] = row(columns);
        return values;
    }

    /**
     * A missing id gives "", so fill and drawString still work with it.
     */
    private static String text(int id) {
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    void start() {
        // A second call while the loop is running starts no second thread.
        if (!running) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    void stop() {
        // The loop ends after its current pass; the thread is not joined.
        running = false;
    }

    /**
     * Ticks every 100 ms with dt 410 (4096 is one second) and paints after each tick.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // dt is fixed at 410, about a tenth of a second, however long the pass really took.
            tick(410);
            screen.repaint();
            // serviceRepaints waits for the pending paint, so paint never overlaps the next tick.
            screen.serviceRepaints();
            // Sleeps for the rest of the 100 ms: a 30 ms pass waits 70 ms, and a pass over 100 ms
            // starts the next one at once.
            long wait = 100 - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * gameState takes effect now; nextState follows when countDown brings endTimer to zero.
     */
    static void setState(int state, int next) {
        gameState = state;
        nextState = next;
    }

    // min .. max - 1
    static int random(int min, int max) {
        // max must exceed min, or nextInt throws: random(2, 5) gives 2, 3 or 4.
        return min + rng.nextInt(max - min);
    }

    static int toFixed(int value, int shift) {
        return value << shift;
    }

    /**
     * An in-place, ascending insertion sort; equal values keep their order.
     */
    static void sort(int[] values) {
        for (int i = 1; i < values.length; i++) {
            int v = values[i];
            int j = i;
            for (; j > 0 && values[j - 1] > v; j--)
                values[j] = values[j - 1];
            values[j] = v;
        }
    }

    static boolean keyPressed(int i) {
        // True only on the first tick a key is down, since readKeys counts up from 1; UP's -1 in
        // keys[2] does not count.
        return keys[i] == 1;
    }

    /**
     * For time (4096 is one second) the camera jitters by xAmount and yAmount times strength
     * pixels, its sign turning every tick.
     */
    static void shake(int time, int xAmount, int yAmount, int strength) {
        // countDown flips the sign of the offset each tick until shakeTime runs out.
        shakeTime = time;
        shakeX = xAmount * strength;
        shakeY = yAmount * strength;
    }

    static void onCrash() {
        // Raises crashTimer to at least 200 ms and never shortens a longer flash; paint flashes a
        // red border while it runs.
        if (crashTimer < 200)
            crashTimer = 200;
    }

    static void refreshWeapons() {
        // A slot is filled while its item is non-zero, and the cursor moves to slot 0 only when
        // nothing is selected and slot 0 is filled.
        for (int i = 0; i < weaponSlotCount; i++)
            weaponSlots[i] = weaponItems[i] != 0;
        if (weaponCursor == -1 && weaponSlots[0])
            weaponCursor = 0;
    }

    /**
     * Shows text id in a box, once a scene. The race holds until key 5 closes it.
     */
    static void showHint(int id) {
        Integer key = new Integer(id);
        if (shownHints.containsKey(key))
            return;
        shownHints.put(key, key);
        // 0 means no hint is open, so id 0 can never be shown.
        hintState = id;
    }

    // In the tutorial, closing the hint of the current stage or a later one moves to the next stage.
    private static void closeHint() {
        // Tutorial hints use ids 100 + stage. tutorialMark is set to lap * 200 + segment + 10, so
        // lap 1, segment 40 gives 250.
        if (tutorialMode && hintState >= 100 + tutorialStage) {
            tutorialStage++;
            tutorialMark = player.lap * 200 + player.segment + 10;
        }
        hintState = 0;
    }

    static void triggerEvent(int id) {
        // Does the same as showHint with the same id.
        showHint(id);
    }

    /**
     * A banner for two seconds: 0 a racer finished, 1 the player used an item, 2 a racer used
     * one on the player, 4 a racer knocked another out.
     */
    static void showEvent(int type) {
        // The template is text 200 + type. The target's name goes into {t}, the source's into {s}
        // and the text 400 + eventAction into {a}.
        String s = text(200 + type);
        s = fill(s, "{t}", name(eventTarget));
        s = fill(s, "{s}", name(eventSource));
        eventText = fill(s, "{a}", text(400 + eventAction));
        eventTimer = 2000;
    }

    private static String name(int slot) {
        // A negative slot takes text 299; slots 0 and up take 300 + slot.
        return slot < 0 ? text(299) : text(300 + slot);
    }

    private static String fill(String s, String key, String value) {
        // Replaces only the first match: fill("{t} hit {t}", "{t}", "A") gives "A hit {t}".
        int i = s.indexOf(key);
        return i < 0 ? s : s.substring(0, i) + value + s.substring(i + key.length());
    }

    static void leaveTutorial() {
        tutorialStage = 0;
        tutorialMark = 0;
        tutorialPause = 0;
        // Clearing the shown ids lets every hint appear again.
        shownHints.clear();
    }

    static void endRace(boolean finished) {
        // raceOver is set in any state, but the 2000 ms banner (state 48, then 35) starts only
        // from racing state 12.
        raceOver = true;
        if (gameState == 12) {
            setState(48, 35);
            endTimer = 2000;
        }
    }

    private static RacerCar sprite(SpriteSheet sheet) {
        return new RacerCar(0, 0, -1, sheet, false);
    }

    /**
     * Reads scene n, makes the cars and sprites anew and counts down to the race.
     */
    static void loadScene(int n) {
        // scene<n>.txt holds the half width, the segment count, laneWidth, laneMask, the obstacle
        // shapes, each preceded by its pair count, then 9 values per segment in the order read
        // below.
        data = readInts("/scene" + n + ".txt");
        cursor = 0;
        trackInfo = new int[19];
        trackInfo[8] = next();
        int segs = trackInfo[18] = next();
        laneWidth = next();
        laneMask = next();
        laneCount = 2 * trackInfo[8] / laneWidth;
        obstacleShapes = new short[next()][];
        for (int i = 0; i < obstacleShapes.length; i++)
            obstacleShapes[i] = shorts(next() * 2);
        segCurve = new short[segs];
        segSlope = new short[segs];
        segEdges = new byte[segs];
        segItems = new short[segs];
        segItemPos = new short[segs];
        leftSpawns = new short[segs];
        leftSpawnPos = new short[segs];
        rightSpawns = new short[segs];
        rightSpawnPos = new short[segs];
        for (int s = 0; s < segs; s++) {
            segCurve[s] = (short) next();
            segSlope[s] = (short) next();
            segEdges[s] = (byte) next();
            segItems[s] = (short) next();
            segItemPos[s] = (short) next();
            leftSpawns[s] = (short) next();
            leftSpawnPos[s] = (short) next();
            rightSpawns[s] = (short) next();
            rightSpawnPos[s] = (short) next();
        }

        // Each character takes a block of 11 overlay frames.
        overlayOffset = character * 11;
        effectSprite = sprite(fxSheet);
        weaponSprite = sprite(fxSheet);
        chaseSprite = sprite(fxSheet);
        playerOverlay = sprite(fxSheet);
        hitSprite = sprite(fxSheet);
        impactSprite = sprite(fxSheet);
        pickupFx = sprite(fxSheet);
        cueSprite = sprite(fxSheet);
        hudSprite = sprite(hudSheet);
        itemIcon = sprite(hudSheet);
        // nothing to show on the HUD until a cue plays
        cueSprite.finished = true;
        for (int i = 0; i < 5; i++) {
            racerFx[i] = sprite(fxSheet);
            racerHitSprites[i] = sprite(fxSheet);
            racerImpactSprites[i] = sprite(fxSheet);
            nameTags[i] = new RacerCar(0, 0, 30 + i, hudSheet, true);
        }

        // A replay loads from inside the player's update (state 35), which then still runs on the
        // old car: that one is left to the collector.
        if (player != null && gameState != 35)
            player.release();
        // A new player is made each scene and given the chosen car's template and full health.
        player = new RacerCar(1, 0, 0, -1, carSheet, true);
        player.copyFrom(cars[carIndex]);
        player.health = player.maxHealth = maxHealth;
        // One row of 3 per racer; tick writes each living racer's place into column 2.
        RacerCar.rankScores = new int[5][3];
        for (int i = 0; i < 5; i++) {
            if (racers[i] != null)
                racers[i].release();
            // Every racer copies the same car as the player, and only its looks row differs.
            RacerCar racer = racers[i] = new RacerCar(2, 0, 0, -1, scaledSheet, true);
            racer.copyFrom(cars[carIndex]);
            racer.health = racer.maxHealth = maxHealth;
            racer.spriteKey = looks[i][0];
            racer.iconBase = looks[i][1];
            racer.spriteType = looks[i][2];
        }
        for (int i = 0; i < 32; i++) {
            if (pickups[i] != null)
                pickups[i].release();
            pickups[i] = new RacerCar(5, 0, 0, -1, scaledSheet, true);
        }
        // lap 0, three segments before the line
        player.placeAt(0, segs - 3, 0, 0);
        RacerCar.resetRace();
        RacerCar.clearEffect();
        RacerCar.clearCounts();
        enemiesLeft = 0;
        // Counts team 1 among the racers in play; team is set by RacerCar.
        for (int i = 0; i < racerCount; i++)
            if (racers[i].team == 1)
                enemiesLeft++;

        for (int i = 0; i < weaponSlotCount; i++) {
            weaponItems[i] = 0;
            weaponSlots[i] = false;
        }
        weaponCursor = -1;
        weaponsFull = false;
        weaponsLocked = false;
        nitro = 0;
        raceOver = false;
        lapsDone = 0;
        playerRank = 0;
        cash = 0;
        statTotals[13] = 0;
        damageDealt = 0;
        itemsUsed = 0;
        attackCount = 0;
        curveTotal = 0;
        slopeTotal = 0;
        viewLean = 0;
        prevViewLean = 0;
        pauseTime = 0;
        hintState = 0;
        shownHints.clear();
        eventTimer = 0;
        crashTimer = 0;
        gearTimer = 0;
        shakeTime = 0;
        cameraX = 0;
        cameraY = 0;
        // Marks all three HUD strings, so the first paint builds them.
        dirtyFlags = 0x10000 | 0x80000 | 0x40;
        // Builds the projection tables before the first paint.
        computeView();
        // A 3000 ms countdown in state 38, then racing state 12.
        endTimer = 3000;
        setState(38, 12);
    }

    private static void readKeys() {
        for (int i = 0; i < keys.length; i++) {
            // A key counts as down if it is held now or was tapped since the last tick.
            boolean down = ((held | tapped) >> i & 1) != 0;
            if (i == 2)
                keys[2] = ((held | tapped) & 1 << 6) != 0 ? Math.min(keys[2], 0) - 1 : down ? Math.max(keys[2], 0) + 1 : 0;
            else if (i != 6)
                keys[i] = down ? keys[i] + 1 : 0;
        }
        // A tap lasts a single tick; a key still held keeps counting through held.
        tapped = 0;
    }

    private static boolean anyKeyPressed() {
        for (int i = 0; i < keys.length; i++)
            if (keys[i] == 1 || keys[i] == -1)
                return true;
        return false;
    }

    /**
     * One tick of dt (4096 is one second) in the current state.
     */
    static void tick(int dt) {
        // Milliseconds from dt: 410 * 1000 >> 12 is 100.
        int ms = dt * 1000 >> 12;
        readKeys();
        if (gameState == 8) {
            // On the title, key 5 starts scene 0 and key 1 starts the tutorial in scene 26.
            if (keys[5] == 1) {
                tutorialMode = false;
                loadScene(0);
            } else if (keys[1] == 1) {
                tutorialMode = true;
                loadScene(26);
            }
            return;
        }
        if (gameState == 38) {
            // During the countdown only the timers run; nothing moves.
            countDown(dt, ms);
            return;
        }
        // a hint holds the race, and the time it is shown does not count for timed phases
        if (hintState != 0) {
            if (keys[5] == 1)
                closeHint();
            else
                pauseTime += ms;
            return;
        }
        if (gameState == 35) {
            // On the results screen, the tutorial waits for any key and records in replayTutorial
            // whether that key was 5. Otherwise key 5 goes back to the title. In both cases the
            // player update below still runs.
            if (tutorialMode) {
                if (!anyKeyPressed())
                    return;
                replayTutorial = keys[5] == 1;
            } else if (keys[5] == 1) {
                setState(8, 12);
                return;
            }
        } else if (tutorialMode && tutorialStage == 15) {
            // The tutorial's last stage, 15, opens the results.
            setState(35, 35);
            return;
        }

        // a wrecked player gets no drive, so that it slows to updateWreck's stop
        if (player.wrecked)
            player.gear = 0;
        player.update(dt);
        // the tutorial's end has left for the title or loaded it again
        if (gameState == 8 || gameState == 38)
            return;
        // Wreck handling for the player runs only in racing state 12.
        if (gameState == 12)
            player.updateWreck(dt);
        player.checkTrackEvents();
        for (int i = 0; i < racerCount; i++) {
            if (racers[i].active) {
                racers[i].updateAi(dt);
                racers[i].updateWreck(dt);
            }
        }

        for (int i = 0; i < racerCount; i++) {
            if (!racers[i].active)
                continue;
            // a bump would revive a wrecked player
            if (!player.wrecked)
                racers[i].collidesWithPlayer();
            // Starting at i + 1 checks each pair of active racers once.
            for (int j = i + 1; j < racerCount; j++)
                if (racers[j].active)
                    racers[i].checkCollision(racers[j]);
        }
        // Each active pickup is tested against the player and then against every active racer.
        for (int n = 0; n < 32; n++) {
            if (!pickups[n].active)
                continue;
            pickups[n].collidesWithPlayer();
            for (int i = 0; i < racerCount; i++)
                if (racers[i].active)
                    pickups[n].checkCollision(racers[i]);
        }
        for (int n = 0; n < 32; n++)
            if (pickups[n].active)
                pickups[n].updateIdle();

        // ranks count the living racers ahead: 0 is first
        int at = position(player);
        playerRank = 0;
        // playerRank counts living racers ahead of the player. A racer's place is 1 if the player
        // is ahead of it, plus each other living racer ahead of it. For example, with the player
        // at 5000, racer i at 4000 and one other racer at 4500, the place is 2. A dead racer keeps
        // its old score.
        for (int i = 0; i < racerCount; i++) {
            if (racers[i].health <= 0)
                continue;
            int here = position(racers[i]);
            if (here > at)
                playerRank++;
            int place = at > here ? 1 : 0;
            for (int j = 0; j < racerCount; j++)
                if (j != i && racers[j].health > 0 && position(racers[j]) > here)
                    place++;
            RacerCar.rankScores[i][2] = place;
        }

        countDown(dt, ms);
        frameCounter++;
        // The weapon slots freeze while itemIcon plays frame 10.
        weaponsLocked = itemIcon.frame == 10 && !itemIcon.finished;
        if (!weaponsLocked)
            refreshWeapons();
        computeView();
    }

    private static int position(RacerCar car) {
        // Shift first, then add: with 100 segments, lap 1, segment 5 and offset 300 give (105 <<
        // 10) + 300 = 107820. This assumes segOffset stays within 0..1023, the depth of one slice.
        return (car.lap * trackInfo[18] + car.segment << 10) + car.segOffset;
    }

    private static void countDown(int dt, int ms) {
        // gearTimer counts in dt units, the other timers in milliseconds.
        gearTimer = Math.max(gearTimer - dt, 0);
        if (shakeTime > 0) {
            shakeTime -= dt;
            // The camera alternates between +shakeX and -shakeX, starting at +shakeX when it was
            // at 0.
            cameraX = cameraX > 0 ? -shakeX : shakeX;
            cameraY = cameraY > 0 ? -shakeY : shakeY;
        } else {
            cameraX = 0;
            cameraY = 0;
        }
        crashTimer = Math.max(crashTimer - ms, 0);
        eventTimer = Math.max(eventTimer - ms, 0);
        endTimer = Math.max(endTimer - ms, 0);
        // Once endTimer is 0, nextState is assigned on every tick, which leaves the state
        // unchanged once the two match.
        if (endTimer == 0)
            gameState = nextState;
    }

    /**
     * The camera sits one segment behind the player, at its lateral, EYE_HEIGHT above the road.
     * Slice i is segment camera + i: its base values are where it starts, relative to the camera,
     * and its steps (next base - this base) << 2 carry project() across it.
     */
    private static void computeView() {
        int segs = trackInfo[18];
        // Adding segs before the modulo keeps segment 0 from giving -1.
        viewSegment = (player.segment + segs - 1) % segs;
        int offset = player.segOffset;
        int x = 0;
        int dx = 0;
        // Starts below the eye, raised or lowered by the view segment's slope over the distance
        // already driven into it.
        int y = -EYE_HEIGHT - (sinTable[segSlope[viewSegment] & 0x7ff] * offset >> 12);
        for (int i = 0; i <= SLICES; i++) {
            int seg = (viewSegment + i) % segs;
            // Slice i starts at depth i * 1024 minus the player's offset, so slice 1 starts at the
            // player's own segment.
            depthBase[i] = (i << 10) - offset;
            xBase[i] = x - player.lateral;
            yBase[i] = y;
            // a positive curve bends the road to the left, and pushes the car to the right
            dx -= segCurve[seg] << 2;
            // Curves add up as a second difference, so the road bends more the farther it goes:
            // curve 10 on each segment gives dx of -40, -80, -120 and x of -40, -120, -240.
            x += dx;
            y += sinTable[segSlope[seg] & 0x7ff] >> 2;
        }
        for (int i = 0; i < SLICES; i++) {
            depthStep[i] = depthBase[i + 1] - depthBase[i] << 2;
            xStep[i] = xBase[i + 1] - xBase[i] << 2;
            yStep[i] = yBase[i + 1] - yBase[i] << 2;
        }
    }

    static void drawSprite(RacerCar s, int x, int y, boolean animate) {
        s.setPosition(x, y);
        s.drawParts(graphics, false);
        if (animate)
            s.animate();
    }

    /**
     * Draws frame of the scaled sheet at size / 4096 with its bottom centre at x, y, mirrored when
     * flip is set and every drawn pixel in tint when tint is set.
     */
    static void drawScaled(int frame, int size, int x, int y, int flip, int tint) {
        int[] rect = new int[4];
        scaled.getBounds(rect, frame, 0, 0, 0);
        int w = rect[2];
        int h = rect[3];
        // size 4096 is full size: a 40 pixel wide frame at 2048 becomes 20 pixels wide.
        int sw = w * size >> 12;
        int sh = h * size >> 12;
        // Nothing is drawn when the scaled size rounds to zero.
        if (sw <= 0 || sh <= 0)
            return;
        // fillBuffer drops the pixels it copies: the frame's tiles are rebuilt first
        for (int p = RacerCar.partRanges[0][frame]; p < RacerCar.partRanges[0][frame + 1]; p += 4)
            scaledSheet.tile(RacerCar.partData[0][p] + scaledSheet.framesPerSet * scaledSheet.paletteIndex);
        int[] source = new int[w * h];
        scaled.fillBuffer(source, -rect[0], -rect[1], w, 0, frame);
        int[] pixels = new int[sw * sh];
        for (int j = 0; j < sh; j++) {
            for (int i = 0; i < sw; i++) {
                // Nearest-neighbour sampling: row j * h / sh and column i * w / sw of the source,
                // with the column counted from the right when flipped.
                int c = source[j * h / sh * w + (flip != 0 ? w - 1 - i * w / sw : i * w / sw)];
                // With a tint, each non-zero pixel takes the tint colour and zero stays
                // transparent.
                pixels[j * sw + i] = c != 0 && tint != 0 ? tint : c;
            }
        }
        // MicroEmulator's drawRGB writes alpha 0 as black, so the pixels go through an image
        graphics.setClip(0, 0, 240, 320);
        // Places the image by its bottom centre and moves it against the camera shake, like the
        // road.
        graphics.drawImage(Image.createRGBImage(pixels, sw, sh, true), x - sw / 2 - cameraX, y - sh - cameraY + cameraOffsetY,
                Graphics.TOP | Graphics.LEFT);
    }

    static void drawNumber(RacerCar font, int x, int y, int spacing, int value, int firstFrame) {
        String digits = String.valueOf(value);
        for (int i = 0; i < digits.length(); i++)
            font.drawAt(graphics, x + i * spacing, y, firstFrame + digits.charAt(i) - '0');
    }

    static void drawMarker(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.setClip(0, 0, 240, 320);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void paint(Graphics g) {
        graphics = g;
        g.setClip(0, 0, 240, 320);
        // The title draws only its three strings on a plain background.
        if (gameState == 8) {
            g.setColor(0x101830);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffd040);
            g.drawString(text(500), 120, 110, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString(text(501), 120, 170, Graphics.TOP | Graphics.HCENTER);
            g.drawString(text(502), 120, 190, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        drawRoad(g);
        // Sprites are drawn from far to near, so nearer cars cover farther ones.
        for (int i = SLICES - 1; i >= 0; i--) {
            int seg = (viewSegment + i) % trackInfo[18];
            for (int n = 0; n < 32; n++)
                if (pickups[n].active && pickups[n].segment == seg)
                    drawCar(g, pickups[n], i);
            for (int n = 0; n < racerCount; n++)
                if ((racers[n].active || racers[n].wrecked) && racers[n].segment == seg)
                    drawCar(g, racers[n], i);
        }
        // The player goes last, at slice 1, its own segment, because the camera sits one segment
        // behind.
        drawCar(g, player, 1);
        g.setClip(0, 0, 240, 320);

        if ((dirtyFlags & 0x10000) != 0)
            speedText = (player.speed * 2 >> 12) + " " + text(515);
        if ((dirtyFlags & 0x80000) != 0)
            nitroText = text(516) + " " + nitro / 1024;
        if ((dirtyFlags & 0x40) != 0)
            cashText = text(505) + " " + cash;
        dirtyFlags &= ~(0x10000 | 0x80000 | 0x40);
        g.setColor(0xffffff);
        g.drawString(speedText, 4, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(nitroText, 4, 18, Graphics.TOP | Graphics.LEFT);
        g.drawString(cashText, 236, 2, Graphics.TOP | Graphics.RIGHT);
        // The lap shown is clamped to 1 .. finalLap + 1, so lap 0 before the line shows as 1.
        g.drawString(text(514) + " " + Math.min(Math.max(player.lap, 1), finalLap + 1) + "/" + (finalLap + 1), 236, 18,
                Graphics.TOP | Graphics.RIGHT);
        g.drawString((playerRank + 1) + "/" + (racerCount + 1), 236, 34, Graphics.TOP | Graphics.RIGHT);
        if (gearTimer > 0)
            g.drawString(text(513) + " " + player.gear, 120, 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x600000);
        g.fillRect(4, 36, 60, 5);
        g.setColor(0x30e030);
        // The green bar's width is 60 * health / maxHealth, drawn over a full-width dark bar.
        g.fillRect(4, 36, 60 * player.health / player.maxHealth, 5);
        for (int i = 0; i < weaponSlotCount; i++) {
            if (weaponSlots[i])
                hudSprite.drawAt(g, 22 + i * 36, 316, 44 + weaponItems[i] - 8);
            g.setClip(0, 0, 240, 320);
            g.setColor(i == weaponCursor ? 0xffff00 : 0xffffff);
            g.drawRect(4 + i * 36, 282, 35, 35);
        }
        if (weaponsFull)
            g.drawString(text(512), 150, 300, Graphics.TOP | Graphics.LEFT);
        if (itemIcon.frame == 10 && !itemIcon.finished) {
            itemIcon.setPosition(200, 316);
            itemIcon.drawParts(g, true);
            itemIcon.animate();
        }
        if (!cueSprite.finished) {
            cueSprite.setPosition(120, 110);
            cueSprite.drawParts(g, true);
            cueSprite.animate();
        }
        g.setClip(0, 0, 240, 320);
        // The red border shows on even frames only, so it flashes while crashTimer runs.
        if (crashTimer > 0 && (frameCounter & 1) == 0) {
            g.setColor(0xff2020);
            for (int i = 0; i < 4; i++)
                g.drawRect(i, i, 239 - i * 2, 319 - i * 2);
        }
        if (eventTimer > 0)
            drawBox(g, eventText, 54);
        if (hintState != 0)
            drawBox(g, text(hintState), 120);
        if (gameState == 38) {
            g.setColor(0xffff00);
            // Seconds left, rounded up: 2100 ms shows 3.
            g.drawString(String.valueOf((endTimer + 999) / 1000), 120, 150, Graphics.TOP | Graphics.HCENTER);
        } else if (gameState == 48) {
            drawBox(g, text(518), 150);
        } else if (gameState == 39) {
            drawBox(g, text(517), 150);
        } else if (gameState == 35) {
            drawBox(g, tutorialMode ? text(511) : text(503) + " " + (playerRank + 1) + "/" + (racerCount + 1) + "  " + text(504) + " "
                    + lapsDone + "  " + text(505) + " " + cash + "  " + text(506) + " " + statTotals[13] + "  " + text(507) + " "
                    + damageDealt + "  " + text(508) + " " + itemsUsed + "  " + text(509) + " " + attackCount + "  " + text(510), 90);
        }
    }

    // A car in the air is lifted by its height: project() places it on the road.
    private static void drawCar(Graphics g, RacerCar car, int slice) {
        if (car.project(slice)) {
            // The height is scaled by the car's depth within its slice: the slice's base plus its
            // step times the offset.
            car.projY -= car.height * focalLength / ((depthStep[slice] * car.segOffset >> 12) + depthBase[slice]);
            car.draw(g);
        }
    }

    // Word-wrapped text in a box 224 pixels wide at y.
    private static void drawBox(Graphics g, String s, int y) {
        Font font = g.getFont();
        Vector lines = new Vector();
        for (int start = 0, end; start < s.length(); start = end + 1) {
            end = s.length();
            // Greedy wrapping: end moves back to the previous space until the line fits in 216
            // pixels. A single word that is too wide stays whole on its line.
            while (font.substringWidth(s, start, end - start) > 216) {
                int space = s.lastIndexOf(' ', end - 1);
                if (space <= start)
                    break;
                end = space;
            }
            // trim drops the space at the break, and start = end + 1 skips past it.
            lines.addElement(s.substring(start, end).trim());
        }
        int lineHeight = font.getHeight();
        g.setClip(0, 0, 240, 320);
        g.setColor(0x102040);
        // Each line takes one font height, and the box adds 4 pixels above and below.
        g.fillRect(8, y, 224, lines.size() * lineHeight + 8);
        g.setColor(0xffffff);
        g.drawRect(8, y, 224, lines.size() * lineHeight + 8);
        for (int i = 0; i < lines.size(); i++)
            g.drawString((String) lines.elementAt(i), 120, y + 4 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Sky and ground shifted by the curve and slope totals, then the road back to front: each slice
     * in alternating colours, inset lanes, walls and obstacle spans.
     */
    private static void drawRoad(Graphics g) {
        int ox = -cameraX;
        int oy = cameraOffsetY - cameraY;
        // The horizon moves by the slope total over 8, clamped to ±20 pixels.
        int horizon = horizonY + Math.min(Math.max(slopeTotal >> 3, -20), 20) + oy;
        g.setColor(0x70a0e8);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x506890);
        // The hills repeat every 60 pixels and scroll with curveTotal. Starting 120 pixels left
        // covers a negative remainder.
        int shift = (curveTotal >> 1) % 60;
        for (int x = shift - 120; x < 300; x += 60)
            g.fillTriangle(x + ox, horizon, x + 30 + ox, horizon - 24, x + 60 + ox, horizon);
        g.setColor(0x3c9a3c);
        g.fillRect(0, horizon, 240, 320);
        int half = trackInfo[8];
        for (int i = SLICES - 1; i >= 0; i--) {
            int seg = (viewSegment + i) % trackInfo[18];
            // Depth is clamped to 64 so the divisions stay positive for slices at or behind the
            // camera.
            int d1 = Math.max(depthBase[i], 64);
            int d2 = Math.max(depthBase[i + 1], 64);
            int y1 = horizonY - yBase[i] * focalLength / d1 + oy;
            int y2 = horizonY - yBase[i + 1] * focalLength / d2 + oy;
            // a slice that faces away, behind a crest, is hidden
            if (d2 == 64 || y2 >= y1)
                continue;
            int x1 = 120 + xBase[i] * focalLength / d1 + ox;
            int x2 = 120 + xBase[i + 1] * focalLength / d2 + ox;
            int w1 = half * focalLength / d1;
            int w2 = half * focalLength / d2;
            // Segments alternate colours by their parity, which shows the road's motion.
            g.setColor((seg & 1) == 0 ? 0x3c9a3c : 0x349034);
            g.fillRect(0, y2, 240, y1 - y2);
            g.setColor((seg & 1) == 0 ? 0x707070 : 0x666666);
            quad(g, x1 - w1, y1, x1 + w1, y1, x2 + w2, y2, x2 - w2, y2);
            int edges = segEdges[seg];
            g.setColor(0xc8b070);
            // Bits 2-3 count inset lanes, so a value of 2 draws a strip 2 * laneWidth wide inside
            // the left edge.
            int left = (edges >> 2 & 3) * laneWidth;
            if (left > 0)
                quad(g, x1 - w1, y1, x1 - w1 + left * focalLength / d1, y1, x2 - w2 + left * focalLength / d2, y2, x2 - w2, y2);
            int right = (edges >> 4 & 3) * laneWidth;
            if (right > 0)
                quad(g, x1 + w1 - right * focalLength / d1, y1, x1 + w1, y1, x2 + w2, y2, x2 + w2 - right * focalLength / d2, y2);
            g.setColor((seg & 1) == 0 ? 0xe02020 : 0xf0f0f0);
            // Walls rise 400 track units, scaled by depth like the road.
            int h1 = 400 * focalLength / d1;
            int h2 = 400 * focalLength / d2;
            if ((edges & 1) != 0)
                quad(g, x1 - w1, y1, x1 - w1, y1 - h1, x2 - w2, y2 - h2, x2 - w2, y2);
            if ((edges & 2) != 0)
                quad(g, x1 + w1, y1, x1 + w1, y1 - h1, x2 + w2, y2 - h2, x2 + w2, y2);
            int item = segItems[seg];
            if ((item & 0xf000) == 0x3000 && obstacleShapes[item & 0x7ff] != null) {
                short[] shape = obstacleShapes[item & 0x7ff];
                g.setColor(0x202020);
                for (int p = 0; p < shape.length; p += 2) {
                    // Mirroring turns a pair (100, 300) into (-300, -100), so each span still runs
                    // from left to right.
                    int from = (item & 0x800) != 0 ? -shape[p + 1] : shape[p];
                    int to = (item & 0x800) != 0 ? -shape[p] : shape[p + 1];
                    quad(g, x1 + from * focalLength / d1, y1, x1 + to * focalLength / d1, y1, x2 + to * focalLength / d2, y2,
                            x2 + from * focalLength / d2, y2);
                }
            }
        }
    }

    private static void quad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Splits the four corners, in order, into two triangles along the diagonal from corner 1
        // to corner 3.
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.fillTriangle(x1, y1, x3, y3, x4, y4);
    }
}
