/*
 * Builds the game on the first start, copies race options from application properties into
 * RaceGame's static fields, sets game state 8 and shows the full-screen canvas. Pause and destroy
 * stop the game, and each start, including a resume, restarts its loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the race canvas, reads the race options and opens the title.
 */
public final class RaceMIDlet extends MIDlet {

    RaceGame game;

    protected void startApp() {
        if (game == null) {
            game = new RaceGame();
            RaceGame.gameMode = option("Race-Mode", 0);
            RaceGame.level = option("Race-Level", 0);
            RaceGame.character = option("Race-Character", 0);
            RaceGame.carIndex = option("Race-Car", 0);
            RaceGame.racerCount = option("Race-Racers", 5);
            RaceGame.raceFlags = option("Race-Flags", 0);
            RaceGame.settings[23] = option("Race-Difficulty", 0);
            RaceGame.hideMarkers = "off".equals(getAppProperty("Race-Markers"));
            RaceGame.setState(8, 12);
            game.screen.setFullScreenMode(true);
        }
        Display.getDisplay(this).setCurrent(game.screen);
        game.start();
    }

    protected void pauseApp() {
        game.stop();
    }

    protected void destroyApp(boolean unconditional) {
        game.stop();
    }

    private int option(String name, int value) {
        String s = getAppProperty(name);
        // An absent property yields the default. A present one must parse as an int after
        // trimming, or NumberFormatException escapes startApp.
        return s == null ? value : Integer.parseInt(s.trim());
    }
}
