/*
 * Plays races through the headless MIDlet that PhoneTest boots, checking the state path from the
 * title (8) through the countdown (38) and racing (12) to the later result states (39, 48, 35).
 * Along the way it checks driving, pickups, collisions, ranking, laps and drawing. Each test
 * starts from the state that boot restores. It places cars directly with put, drops pickups with
 * drop and advances whole ticks with step. It then reads the RaceGame and RacerCar statics or
 * pixels of the off-screen image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The race as the MIDlet runs it: title, countdown, driving, track, AI, collisions, laps, view.
 */
public class RaceTest extends PhoneTest {

    @Test
    public void titleCountsDownWithTheMarkerOverThePlayerThenRaces() {
        assertEquals(8, RaceGame.gameState);
        tap(Canvas.KEY_NUM5);
        step(1);
        assertEquals(38, RaceGame.gameState);
        RacerCar p = RaceGame.player;
        // the marker, hud frame 111 in palette 4, stands 70 pixels over the car: its left side
        int[] marker = RaceGame.hudSprite.sheet.tile(111 + 4 * 112);
        // Tile index 111 + 4 * 112 picks frame 111 in the fifth band, since the HUD sheet has 112
        // frames per band. Tile pixel (column 1, row 20) of the 40-wide tile lands at (projX - 19,
        // projY - 90), so the tile's top-left is at (projX - 20, projY - 110). Alpha is masked off
        // because pixel drops it.
        assertEquals(marker[20 * 40 + 1] & 0xffffff, pixel(p.projX - 19, p.projY - 90));
        // One tick after the key plus 29 more keeps the countdown holding the car at speed 0. The
        // 31st tick starts the race, which is why startRace taps once and steps 31.
        step(29);
        assertEquals(38, RaceGame.gameState);
        assertEquals(0, p.speed);
        step(1);
        assertEquals(12, RaceGame.gameState);
    }

    @Test
    public void drivingFollowsTheKeys() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        // With no key held the car settles in gear 1 and gains speed.
        step(5);
        assertEquals(1, p.gear);
        int cruising = p.speed;
        assertTrue(cruising > 0);
        // Holding 8 for five ticks shifts down to gear 0, slows the car and leaves gearTimer
        // running. A single tap of 2 then shifts up within one tick.
        press(Canvas.KEY_NUM8);
        step(5);
        release(Canvas.KEY_NUM8);
        assertEquals(0, p.gear);
        assertTrue(p.speed < cruising);
        assertTrue(RaceGame.gearTimer > 0);
        tap(Canvas.KEY_NUM2);
        step(1);
        assertEquals(1, p.gear);
        // 6 steers right, giving a positive steerAngle and a pose above 4. 3 then sets the static
        // drifting flag shared by all cars.
        press(Canvas.KEY_NUM6);
        step(3);
        release(Canvas.KEY_NUM6);
        assertTrue(p.steerAngle > 0);
        assertTrue(p.pose > 4);
        press(Canvas.KEY_NUM3);
        step(2);
        release(Canvas.KEY_NUM3);
        assertTrue(RacerCar.drifting);
        // the HUD's speed text is redrawn only when a tick marks it
        RaceGame.tick(410);
        // tick is called alone so the bit can be seen before paint clears it.
        assertTrue((RaceGame.dirtyFlags & 0x10000) != 0);
        RaceGame.paint(g);
        assertEquals(0, RaceGame.dirtyFlags & 0x10000);
    }

    @Test
    public void nitroShiftsToGearsTwoAndThreeAndNeverGoesNegative() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        step(5);
        // Pickup code 9 fills nitro to nitroFill on the next tick. The gear then climbs one step
        // per tick, first to 2 and then to 3.
        drop(9);
        step(1);
        assertEquals(RaceGame.nitroFill, RaceGame.nitro);
        step(1);
        assertEquals(2, p.gear);
        step(1);
        assertEquals(3, p.gear);
        // Over 40 ticks nitro drains to exactly 0 without going below, and the gear falls back to
        // 1.
        for (int i = 0; i < 40; i++) {
            step(1);
            assertTrue(RaceGame.nitro >= 0);
        }
        assertEquals(0, RaceGame.nitro);
        assertEquals(1, p.gear);
    }

    @Test
    public void curvesPushTheCarTheCrestLaunchesItAndPickupsAppearAhead() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        step(10);
        // Segment 15 bends, so a centred car drifts to a positive lateral within three ticks.
        put(p, 1, 15, 0, 0);
        step(3);
        assertTrue(p.lateral > 0);
        // From segment 69 at offset 500 the crest lifts the car. The loop ends once it has risen
        // and landed, or after 20 ticks, and keeps the cameraY of the last tick.
        put(p, 1, 69, 500, 0);
        int peak = 0;
        int shake = 0;
        for (int i = 0; i < 20 && (peak == 0 || p.height > 0); i++) {
            step(1);
            peak = Math.max(peak, p.height);
            shake = RaceGame.cameraY;
        }
        assertTrue(peak > 50);
        assertEquals(0, p.height);
        assertTrue(shake != 0);
        // a coin at segment 5 appears 20 segments ahead once the car passes it
        put(p, 1, 4, 1000, 0);
        step(1);
        boolean coin = false;
        // Action 0 marks a coin, the code that gives cash in pickupsActByTheirCode.
        for (int n = 0; n < 32; n++)
            coin |= RaceGame.pickups[n].active && RaceGame.pickups[n].segment == 25 && RaceGame.pickups[n].action == 0;
        assertTrue(coin);
    }

    @Test
    public void pickupsActByTheirCode() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        step(5);
        // Code 0 pays 10 cash and adds 20 to statTotals[13]. Code 8 then takes 5 back and opens
        // hint 8.
        drop(0);
        step(1);
        assertEquals(10, RaceGame.cash);
        assertEquals(20, RaceGame.statTotals[13]);
        // Each hint opened here is closed by tapping 5 before the next drop, since an open hint
        // holds the race.
        drop(8);
        step(1);
        assertEquals(5, RaceGame.cash);
        assertEquals(8, RaceGame.hintState);
        tap(Canvas.KEY_NUM5);
        step(1);
        drop(1);
        step(1);
        assertEquals(2, p.actionPhase);
        tap(Canvas.KEY_NUM5);
        step(1);
        // Code 3 opens hint 3 and swaps the steering, which the next press of 4 shows.
        drop(3);
        step(1);
        assertEquals(3, RaceGame.hintState);
        tap(Canvas.KEY_NUM5);
        step(1);
        // swapped controls: LEFT steers right
        press(Canvas.KEY_NUM4);
        step(2);
        release(Canvas.KEY_NUM4);
        assertTrue(p.steerAngle > 0);
        // actionPhase is cleared so code 11 can act. After 15 ticks health reads 80.
        p.actionPhase = 0;
        drop(11);
        step(15);
        assertEquals(80, p.health);
        // Spikes (37) take 20 health, from 80 to 60, and set actionPhase 5.
        drop(37);
        step(1);
        assertEquals(60, p.health);
        assertEquals(5, p.actionPhase);
        tap(Canvas.KEY_NUM5);
        step(1);
        // Code 24 lifts the car to height 1300 within one tick.
        drop(24);
        step(1);
        assertEquals(1300, p.height);
    }

    @Test
    public void racersRaceByRankInsideTheRoadAndStopAfterTheFinalLap() {
        // With racerCount 3 only racers 0 to 2 join, and racers 3 and 4 stay inactive.
        RaceGame.racerCount = 3;
        startRace();
        assertFalse(RaceGame.racers[3].active);
        assertFalse(RaceGame.racers[4].active);
        step(20);
        for (int i = 0; i < 3; i++) {
            assertTrue(RaceGame.racers[i].speed > 0);
            // Every AI car stays within 1100 of the centre line, the bound that the wall test also
            // uses.
            assertTrue(Math.abs(RaceGame.racers[i].lateral) <= 1100);
        }
        RacerCar r = RaceGame.racers[0];
        // Racer 0 at segment 100 sits between racer 1 at 150 and racer 2 at 50. After one tick its
        // rank is read from rankScores[0][2].
        put(r, 1, 100, 0, 0);
        put(RaceGame.racers[1], 1, 150, 0, 0);
        put(RaceGame.racers[2], 1, 50, 0, 0);
        step(1);
        int rank = RacerCar.rankScores[0][2];
        int speedOffset = r.speedOffset;
        // Once unstunned, the next tick sets targetSpeed to (aiSpeeds[0][rank] - 7 + speedOffset)
        // << 11. Because + binds tighter than <<, the whole sum is shifted: 20 - 7 + 2 = 15 gives
        // 30720.
        r.stunned = false;
        step(1);
        assertEquals(RaceGame.aiSpeeds[0][rank] - 7 + speedOffset << 11, r.targetSpeed);
        // Lap 2 ends the race, so within 30 ticks racer 0 finishes, eventText names it, and it
        // stops in segments 2 to 4, then holds that exact spot.
        put(r, 2, 0, 0, 0);
        step(30);
        assertEquals("Blaze finished", RaceGame.eventText);
        int stop = r.segment;
        int offset = r.segOffset;
        assertTrue(stop >= 2 && stop <= 4);
        step(5);
        assertEquals(stop, r.segment);
        assertEquals(offset, r.segOffset);
    }

    @Test
    public void carsPushApartExchangeSpeedAndTheOtherTeamLosesHealth() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        step(5);
        put(p, 1, 100, 200, 0);
        RacerCar enemy = RaceGame.racers[0];
        RacerCar friend = RaceGame.racers[1];
        // Racer 0 overlaps 100 ahead and 100 aside, moving 200 more per tick and 60000 faster than
        // the player.
        put(enemy, p.lap, p.segment, p.segOffset + 100, p.lateral + 100);
        enemy.active = true;
        enemy.moveDelta = p.moveDelta + 200;
        enemy.speed = p.speed + 60000;
        int playerSpeed = p.speed;
        int dealt = RaceGame.damageDealt;
        // One direct call takes 10 health from the enemy, adds 10 to damageDealt and gives the
        // player the 60000 surplus speed. It also pushes the enemy 400 units ahead, measured with
        // 1024 units per segment: offsets 200 and 600 in one segment give 400.
        assertTrue(enemy.collidesWithPlayer());
        assertEquals(90, enemy.health);
        assertEquals(dealt + 10, RaceGame.damageDealt);
        assertEquals(playerSpeed + 60000, p.speed);
        // pushed ahead out of the overlap
        assertEquals(400, (enemy.segment - p.segment << 10) + enemy.segOffset - p.segOffset);
        // Racer 1 is on the player's team, so the same hit leaves its health at 100.
        put(friend, p.lap, p.segment, p.segOffset + 100, p.lateral + 100);
        friend.moveDelta = p.moveDelta + 200;
        friend.speed = p.speed + 60000;
        assertTrue(friend.collidesWithPlayer());
        assertEquals(100, friend.health);
        // at 0 health a racer of the other team wrecks and leaves the race
        int enemies = RaceGame.enemiesLeft;
        // At 10 health one hit reaches 0. That starts a spin of 12288, lowers enemiesLeft by one,
        // and the next tick takes the car off the track.
        enemy.health = 10;
        enemy.speed = p.speed + 60000;
        put(enemy, p.lap, p.segment, p.segOffset + 100, p.lateral + 100);
        enemy.stunned = false;
        assertTrue(enemy.collidesWithPlayer());
        assertEquals(0, enemy.health);
        assertEquals(12288, enemy.spinTimer);
        assertEquals(enemies - 1, RaceGame.enemiesLeft);
        step(1);
        assertFalse(enemy.active);
    }

    @Test
    public void aWreckedPlayerStopsUnbumpedAndTheResultsFollow() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        step(5);
        // spikes on open road wreck the car while it drives on in gear 1
        p.health = 20;
        // At health 20, spikes taking 20, as shown above, wreck the player on segment 72.
        put(p, 1, 72, 0, 0);
        drop(37);
        step(1);
        assertTrue(p.wrecked);
        assertEquals(1, p.gear);
        tap(Canvas.KEY_NUM5);
        step(1);
        // a racer drives into it just after and does not revive it
        RacerCar r = RaceGame.racers[0];
        put(r, p.lap, p.segment, p.segOffset - 300, p.lateral);
        r.active = true;
        r.speed = p.speed + 60000;
        step(1);
        assertTrue(p.wrecked);
        // The race leaves state 12 within 10 ticks, reaching 39 and then 35 four ticks later. Key
        // 5 then returns to the title.
        for (int i = 0; i < 10 && RaceGame.gameState == 12; i++)
            step(1);
        assertEquals(39, RaceGame.gameState);
        step(4);
        assertEquals(35, RaceGame.gameState);
        tap(Canvas.KEY_NUM5);
        step(1);
        assertEquals(8, RaceGame.gameState);
    }

    @Test
    public void crossingTheLineIsLapOneAndTheNextLapChangeEndsTheRace() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        // Crossing the line from the grid counts as lap 1 and lapsDone 1 and keeps racing.
        for (int i = 0; i < 60 && p.lap == 0; i++)
            step(1);
        assertEquals(1, p.lap);
        assertEquals(1, RaceGame.lapsDone);
        assertEquals(12, RaceGame.gameState);
        // A lap has 200 segments, so segment 199 at offset 1000 wraps within one tick into lap 2.
        // That ends the race: raceOver is set, the state is 48, and it reaches 35 within 20 ticks.
        put(p, 1, 199, 1000, 0);
        step(1);
        assertEquals(2, p.lap);
        assertTrue(RaceGame.raceOver);
        assertEquals(48, RaceGame.gameState);
        step(20);
        assertEquals(35, RaceGame.gameState);
        // Key 5 on the results reaches the title within two ticks. Another key 5 starts a fresh
        // countdown with raceOver cleared.
        tap(Canvas.KEY_NUM5);
        step(2);
        assertEquals(8, RaceGame.gameState);
        tap(Canvas.KEY_NUM5);
        step(1);
        assertEquals(38, RaceGame.gameState);
        assertFalse(RaceGame.raceOver);
    }

    @Test
    public void theViewPutsThePlayerLowAndDrawsRacersScaledOrAsMarkersBehind() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        // on flat road
        put(p, 1, 3, 0, 0);
        RaceGame.tick(410);
        RaceGame.paint(g);
        // On flat road the player is drawn at row 290, give or take 2, on the 320-row screen.
        assertTrue(Math.abs(p.projY - 290) <= 2);
        RacerCar ahead = RaceGame.racers[0];
        put(ahead, p.lap, p.segment + 3, 0, 0);
        ahead.active = true;
        RacerCar behind = RaceGame.racers[2];
        put(behind, p.lap, p.segment, p.segOffset - 500, 600);
        behind.active = true;
        RaceGame.paint(g);
        // The sampled pixel sits 4 rows above the centre bottom of the body, which is 96 by 56
        // scaled by scale / 4096 and sampled by nearest neighbour. For scale 2048, sw is 48 and sh
        // is 28. The row is 24 * 56 / 28 = 48 and the column is 24 * 96 / 48 = 48.
        int[] body = ahead.sheet.tile(ahead.spriteKey);
        int sw = 96 * ahead.scale >> 12;
        int sh = 56 * ahead.scale >> 12;
        assertEquals(body[(sh - 4) * 56 / sh * 96 + sw / 2 * 96 / sw] & 0xffffff, pixel(ahead.projX, ahead.projY - 4));
        // A racer 500 units behind and 600 aside appears only as a pure red marker in row 317.
        assertEquals(0xff0000, pixel(behind.projX, 317));
        // a part drawn lower in the buffer keeps all of its rows
        int[] rect = new int[4];
        ahead.getBounds(rect, ahead.spriteKey, 0, 0, 0);
        int w = rect[2];
        int h = rect[3];
        int[] tile = ahead.sheet.tile(RacerCar.partData[0][RacerCar.partRanges[0][ahead.spriteKey]]
                + ahead.sheet.framesPerSet * ahead.sheet.paletteIndex);
        // The buffer is 4 rows taller than the part and fillBuffer starts 4 rows down. Rows 4 to h
        // + 3 must therefore match the part's tile exactly, so no row is cut at the bottom.
        int[] low = new int[w * (h + 4)];
        ahead.fillBuffer(low, -rect[0], 4 - rect[1], w, 0, ahead.spriteKey);
        assertArrayEquals(tile, java.util.Arrays.copyOfRange(low, 4 * w, (h + 4) * w));
    }

    @Test
    public void movingBackTakesOffTheSegmentsReentered() {
        startRace();
        RacerCar p = RaceGame.player;
        // curveTotal is zeroed so it holds only what placeAt changes. -3072 is three 1024-unit
        // segments of backward travel, which takes off 45, and +3072 adds it back.
        RaceGame.curveTotal = 0;
        p.placeAt(0, 30, 100, -3072);
        assertEquals(-45, RaceGame.curveTotal);
        p.placeAt(0, 27, 100, 3072);
        assertEquals(0, RaceGame.curveTotal);
    }

    @Test
    public void thePoseHoldsInsideItsHysteresisOnBothSides() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        step(5);
        // steering barely returns to the centre by itself
        p.stats[1] = 32000;
        // With pose 7 at steerAngle 320 and pose 1 at -320, each pose survives a tick unchanged.
        p.pose = 7;
        p.steerAngle = 320;
        step(1);
        assertEquals(7, p.pose);
        p.pose = 1;
        p.steerAngle = -320;
        step(1);
        assertEquals(1, p.pose);
    }

    @Test
    public void anObstaclePushesAGrazeOutAndSendsADeepHitBack() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        p.steerDir = 0;
        // checkTrackEvents is called directly, with the car taken from segment 89 into 90, so no
        // tick moves it. A graze at lateral 0 ends at -200 + 240 = 40 and stuns the car.
        put(p, 1, 89, 1000, 0);
        p.segment = 90;
        p.segOffset = 200;
        p.checkTrackEvents();
        assertEquals(-200 + 240, p.lateral);
        assertTrue(p.stunned);
        // At lateral -650 the hit is deep. The car is put back to offset 0 of segment 90, and no
        // pickup is active afterwards.
        put(p, 1, 89, 1000, -650);
        p.segment = 90;
        p.segOffset = 200;
        p.checkTrackEvents();
        assertEquals(90, p.segment);
        assertEquals(0, p.segOffset);
        for (int n = 0; n < 32; n++)
            assertFalse(RaceGame.pickups[n].active);
    }

    @Test
    public void aHazardCodeStunsTheCarAndAnEventCodeShowsItsHint() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        // A jump from 72 to 74 crosses both codes in one call. 0x8000 on segment 73 stuns, and
        // 0xb000 | 1 on segment 74 opens hint 1.
        RaceGame.segItems[73] = (short) 0x8000;
        RaceGame.segItems[74] = (short) (0xb000 | 1);
        put(p, 1, 72, 1000, 0);
        p.segment = 74;
        p.segOffset = 100;
        p.checkTrackEvents();
        assertTrue(p.stunned);
        assertEquals(1, RaceGame.hintState);
    }

    @Test
    public void anEdgeSlowsTheCarAndAWallThrowsItBack() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        step(10);
        // Lateral 1200 is beyond the 1100 bound. On segment 5 it only slows the car through
        // edgeState. On segment 45 a wall stuns it and sets lateral to 1100 - stats[6 - steerDir].
        put(p, 1, 5, 0, 1200);
        int speed = p.speed;
        step(1);
        assertTrue(p.edgeState != 0);
        assertTrue(p.speed < speed);
        assertFalse(p.stunned);
        put(p, 1, 45, 0, 1200);
        step(1);
        assertTrue(p.stunned);
        assertEquals(1100 - p.stats[6 - p.steerDir], p.lateral);
    }

    @Test
    public void ranksCountTheLivingRacersAhead() {
        startRace();
        RacerCar p = RaceGame.player;
        // Racer 4 is dead, inactive and has a zeroed score, so it is not counted. Only racers 0
        // (segment 110) and 1 (segment 105) lead the player at 100, giving ranks 0, 1, player 2,
        // then 3 and 4 for racers 2 and 3.
        put(p, 1, 100, 0, 0);
        put(RaceGame.racers[0], 1, 110, 0, -600);
        put(RaceGame.racers[1], 1, 105, 0, 600);
        put(RaceGame.racers[2], 1, 95, 0, -600);
        put(RaceGame.racers[3], 1, 90, 0, 600);
        put(RaceGame.racers[4], 1, 80, 0, 0);
        RaceGame.racers[4].health = 0;
        RaceGame.racers[4].active = false;
        RacerCar.rankScores[4][2] = 0;
        step(1);
        assertEquals(2, RaceGame.playerRank);
        assertEquals(0, RacerCar.rankScores[0][2]);
        assertEquals(1, RacerCar.rankScores[1][2]);
        assertEquals(3, RacerCar.rankScores[2][2]);
        assertEquals(4, RacerCar.rankScores[3][2]);
        assertEquals(0, RacerCar.rankScores[4][2]);
    }
}
