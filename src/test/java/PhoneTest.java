import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator without a window, stops its loop and then steps
 * the game by hand: keys through the MIDlet's canvas, RaceGame.tick and RaceGame.paint.
 */
public abstract class PhoneTest {

    static RaceMIDlet midlet;
    // the race options as the MIDlet read them from options.jad
    static int[] options;
    static Image screen;
    static Graphics g;

    @Before
    public void boot() throws Exception {
        // The emulator runs once per JVM; every later test reuses the same MIDlet and static game
        // state.
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad",
                    "src/test/resources/options.jad", "RaceMIDlet"});
            midlet = (RaceMIDlet) MIDletBridge.getCurrentMIDlet();
            // Taken before the resets below overwrite the same statics.
            options = new int[] {RaceGame.gameMode, RaceGame.level, RaceGame.character, RaceGame.carIndex, RaceGame.racerCount,
                    RaceGame.raceFlags, RaceGame.settings[23], RaceGame.hideMarkers ? 1 : 0};
            // pauseApp stops the loop, and join waits for the game thread to end, so only step
            // advances the game from here.
            midlet.pauseApp();
            midlet.game.thread.join();
            screen = Image.createImage(240, 320);
            g = screen.getGraphics();
        }
        // A key still held when the last test ended would otherwise steer or brake in this one.
        for (int code = Canvas.KEY_NUM0; code <= Canvas.KEY_NUM9; code++)
            release(code);
        // The same defaults startApp uses when options.jad has no value, so every test starts
        // alike whatever the file holds.
        RaceGame.gameMode = 0;
        RaceGame.level = 0;
        RaceGame.character = 0;
        RaceGame.carIndex = 0;
        RaceGame.racerCount = 5;
        RaceGame.raceFlags = 0;
        RaceGame.settings[23] = 0;
        RaceGame.hideMarkers = false;
        RaceGame.tutorialMode = false;
        RaceGame.leaveTutorial();
        RaceGame.setState(8, 12);
        step(1);
    }

    static void press(int code) {
        midlet.game.screen.keyPressed(code);
    }

    static void release(int code) {
        midlet.game.screen.keyReleased(code);
    }

    // presses and lets go of a key before the next tick
    static void tap(int code) {
        press(code);
        release(code);
    }

    static void step(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Each tick is painted, because some state, such as the HUD's dirty bits, is cleared
            // only by paint.
            RaceGame.tick(410);
            RaceGame.paint(g);
        }
    }

    // From the title, key 5 loads the race, which counts down for 3 s and then runs.
    static void startRace() {
        RaceGame.setState(8, 12);
        step(1);
        tap(Canvas.KEY_NUM5);
        // One tick for the key, then 30 for the countdown: the title test sees the race start on
        // the 31st.
        step(31);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so the result compares with tile pixels masked the same way.
        return rgb[0] & 0xffffff;
    }

    static void put(RacerCar car, int lap, int segment, int offset, int lateral) {
        // Current and previous values are set alike, so the car shows no step from an earlier
        // spot.
        car.lap = car.prevLap = lap;
        car.segment = car.prevSegment = segment;
        car.segOffset = car.prevSegOffset = offset;
        car.lateral = car.prevLateral = lateral;
    }

    static RacerCar drop(int code) {
        return drop(code, RaceGame.player);
    }

    // Pickup 31 with an item code, on a car's spot, as checkTrackEvents spawns them.
    static RacerCar drop(int code, RacerCar car) {
        // Always slot 31, so each drop overwrites the one before.
        RacerCar p = RaceGame.pickups[31];
        put(p, car.lap, car.segment, car.segOffset, car.lateral);
        p.active = true;
        p.stunned = false;
        p.height = 100;
        p.setFrame(code);
        p.action = code;
        p.spawned = 1;
        return p;
    }

    // The racers leave the track, so that nothing but the test's own cars meets the player.
    static void clearRacers() {
        // All five racer slots, whatever racerCount is.
        for (int i = 0; i < 5; i++)
            RaceGame.racers[i].active = false;
    }
}
