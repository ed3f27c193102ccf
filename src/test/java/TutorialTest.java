/*
 * Runs the tutorial and its hints through the same headless MIDlet and tick stepping as the race
 * tests. One test plays every stage by answering each hint with key 5, then checks the order the
 * hints appeared in and both ways out of the final panel. The other tests set tutorialStage,
 * tutorialMark or tutorialPause directly to check single rules: a hint shows only once, reminders
 * do not advance the stage, forced pickups act only at certain stages, and firing waits during a
 * pause.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The tutorial on scene 26 and the hints, as the MIDlet runs them.
 */
public class TutorialTest extends PhoneTest {

    /**
     * Key 0 on the title starts the tutorial, which counts down for 31 ticks like a race.
     */
    static void startTutorial() {
        RaceGame.setState(8, 12);
        step(1);
        tap(Canvas.KEY_NUM0);
        step(31);
    }

    @Test
    public void theTutorialRunsItsStagesToTheEndAndReplaysOrLeaves() {
        startTutorial();
        assertTrue(RaceGame.tutorialMode);
        // 200 is the same per-lap factor that tutorialMark uses in lap * 200 + segment.
        assertEquals(200, RaceGame.trackInfo[18]);
        assertEquals(12, RaceGame.gameState);
        StringBuffer hints = new StringBuffer();
        boolean reminded = false;
        // For up to 3000 ticks, each open hint is logged and closed with key 5, but only when
        // neither watched key is held. At stage 12 a tap every ten ticks fires, or, after reminder
        // 111, first moves the item cursor with key 0.
        for (int i = 0; i < 3000 && RaceGame.gameState == 12; i++) {
            // a key is let go for a tick before it is pressed again
            boolean free = RaceGame.keys[5] == 0 && RaceGame.keys[1] == 0;
            if (free && RaceGame.hintState != 0) {
                hints.append(RaceGame.hintState).append(' ');
                reminded |= RaceGame.hintState == 111;
                tap(Canvas.KEY_NUM5);
            } else if (free && RaceGame.tutorialStage == 12 && i % 10 == 0) {
                // firing reminds once to choose the second item first
                tap(reminded && RaceGame.weaponCursor != 1 ? Canvas.KEY_NUM0 : Canvas.KEY_NUM5);
            }
            step(1);
        }
        assertEquals(35, RaceGame.gameState);
        assertEquals(15, RaceGame.tutorialStage);
        String shown = hints.toString();
        // The hints must appear in this order, though other hints may fall between them.
        String[] order = {"100 ", "101 ", "102 ", "103 ", "105 ", "107 ", "108 ", "110 ", "112 ", "113 ", "111 ", "114 ", "115 ",
                "116 "};
        int at = 0;
        for (int i = 0; i < order.length; i++) {
            at = shown.indexOf(order[i], at);
            assertTrue(shown + " lacks " + order[i], at >= 0);
        }
        // nothing moves until a key answers the panel
        int offset = RaceGame.player.segOffset;
        // Three ticks on the end panel must leave the car's segOffset unchanged.
        step(3);
        assertEquals(offset, RaceGame.player.segOffset);
        // Key 5 replays the tutorial: countdown 38, tutorialMode still on, stage back to 0.
        tap(Canvas.KEY_NUM5);
        step(1);
        assertEquals(38, RaceGame.gameState);
        assertTrue(RaceGame.tutorialMode);
        assertEquals(0, RaceGame.tutorialStage);
        // another key at the end leaves for the title, and a race then runs as usual
        step(30);
        // Forcing stage 15 after the countdown reaches the end panel within two ticks. Key 9 there
        // leaves to the title and clears the tutorial.
        RaceGame.tutorialStage = 15;
        step(2);
        assertEquals(35, RaceGame.gameState);
        tap(Canvas.KEY_NUM9);
        step(1);
        assertEquals(8, RaceGame.gameState);
        assertFalse(RaceGame.tutorialMode);
        assertEquals(0, RaceGame.tutorialStage);
        startRace();
        assertEquals(12, RaceGame.gameState);
        step(10);
        assertTrue(RaceGame.player.speed > 0);
    }

    @Test
    public void aHintShowsOnceAndHoldsTheRace() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        step(5);
        p.actionPhase = 0;
        drop(1);
        step(1);
        assertEquals(1, RaceGame.hintState);
        // While hint 1 is open the car stays put and pauseTime grows by 500 over five ticks, 100
        // per tick.
        int offset = p.segOffset;
        long paused = RaceGame.pauseTime;
        step(5);
        assertEquals(offset, p.segOffset);
        assertEquals(paused + 500, RaceGame.pauseTime);
        tap(Canvas.KEY_NUM5);
        step(2);
        assertEquals(0, RaceGame.hintState);
        assertTrue(p.segOffset != offset);
        // A second code 1 opens nothing, because each hint shows only once. triggerEvent still
        // opens a different hint, 104.
        drop(1);
        step(1);
        assertEquals(0, RaceGame.hintState);
        RaceGame.triggerEvent(104);
        assertEquals(104, RaceGame.hintState);
    }

    @Test
    public void closingAHintMovesToTheNextStageButTheReminderDoesNot() {
        startTutorial();
        RacerCar p = RaceGame.player;
        RaceGame.tutorialStage = 12;
        // Closing reminder 111 keeps stage 12. Closing 114 advances to 13 and sets tutorialMark 10
        // segments ahead, counted as lap * 200 + segment.
        RaceGame.showHint(111);
        tap(Canvas.KEY_NUM5);
        step(2);
        assertEquals(12, RaceGame.tutorialStage);
        RaceGame.showHint(114);
        tap(Canvas.KEY_NUM5);
        step(1);
        assertEquals(13, RaceGame.tutorialStage);
        assertEquals(p.lap * 200 + p.segment + 10, RaceGame.tutorialMark);
    }

    @Test
    public void stagesFiveAndEightForceTheirPickupsAndRacersGetNone() {
        startTutorial();
        RacerCar p = RaceGame.player;
        RaceGame.tutorialStage = 5;
        // At stage 5 code 6 sets attackKind 3, moves to stage 6 and marks 4 segments ahead. At
        // stage 8 it sets 5 and moves to 9. A racer touching it gets -1.
        drop(6).collidesWithPlayer();
        assertEquals(3, p.attackKind);
        assertEquals(6, RaceGame.tutorialStage);
        assertEquals(p.lap * 200 + p.segment + 4, RaceGame.tutorialMark);
        RaceGame.tutorialStage = 8;
        drop(6).collidesWithPlayer();
        assertEquals(5, p.attackKind);
        assertEquals(9, RaceGame.tutorialStage);
        RacerCar r = RaceGame.racers[0];
        r.attackKind = 3;
        drop(6, r).checkCollision(r);
        assertEquals(-1, r.attackKind);
    }

    @Test
    public void firingWaitsWhileTheTutorialPausesIt() {
        startTutorial();
        clearRacers();
        RaceGame.tutorialStage = 7;
        RaceGame.tutorialMark = 0;
        RaceGame.weaponItems[0] = 8 + 3;
        step(1);
        // While tutorialPause is 1, key 5 leaves weaponItems[0] at 11. At 0 the shot empties the
        // slot and sets tutorialPause to 2.
        RaceGame.tutorialPause = 1;
        tap(Canvas.KEY_NUM5);
        step(1);
        assertEquals(8 + 3, RaceGame.weaponItems[0]);
        step(1);
        RaceGame.tutorialPause = 0;
        tap(Canvas.KEY_NUM5);
        step(1);
        assertEquals(0, RaceGame.weaponItems[0]);
        assertEquals(2, RaceGame.tutorialPause);
    }
}
