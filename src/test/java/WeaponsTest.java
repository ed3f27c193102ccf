/*
 * JUnit checks of items, damage, race events and start options, driven through the PhoneTest
 * helpers (startRace, step, tap, put, drop) and read back from static RaceGame and RacerCar
 * fields. Every test shares that static state, so each one calls startRace itself. It also resets
 * the racers or weapon fields it relies on before setting up its case. The fire helper empties the
 * four-entry rack and fires one item from slot 0. The lineUp helper places the player at lap 1,
 * segment 0, with racer 0 two segments ahead.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Items, weapons, damage, events and the race options, as the MIDlet runs them.
 */
public class WeaponsTest extends PhoneTest {

    // Holds one item of a kind in slot 0 and fires it with key 5.
    static void fire(int kind) {
        // Empties every rack entry and its slot flag so no earlier item can sit in slot 0 or shift
        // into it.
        for (int i = 0; i < 4; i++) {
            RaceGame.weaponItems[i] = 0;
            RaceGame.weaponSlots[i] = false;
        }
        // Item codes are the kind plus 8, so kind 3 is stored as 11; the tests treat kind 3 as the
        // missile.
        RaceGame.weaponItems[0] = 8 + kind;
        // With the cursor at -1 and slot 0 filled, one step sets the cursor to 0, as
        // theCursorChoosesAndFiveFiresTheItem checks, so key 5 then fires slot 0.
        RaceGame.weaponCursor = -1;
        step(1);
        tap(Canvas.KEY_NUM5);
        step(1);
    }

    // The player on flat road; racer 0 (the other team) two segments ahead, the rest behind.
    static RacerCar lineUp() {
        startRace();
        RacerCar p = RaceGame.player;
        step(5);
        put(p, 1, 0, 0, 0);
        // Lap 0 at segments 190 down to 186 keeps every racer a lap behind the player, and the
        // alternating laterals of -600 and 600 keep them apart.
        for (int i = 0; i < 5; i++)
            put(RaceGame.racers[i], 0, 190 - i, 0, i % 2 == 0 ? -600 : 600);
        // Racer 0 is then moved to the player's lap, two segments ahead, so it is the nearest
        // opponent in front.
        put(RaceGame.racers[0], 1, 2, 0, 0);
        return RaceGame.racers[0];
    }

    @Test
    public void theRaceOptionsComeFromTheJad() {
        assertArrayEquals(new int[] {4, 3, 2, 1, 3, 4, 1, 1}, options);
        RaceGame.character = 2;
        RaceGame.carIndex = 1;
        RaceGame.racerCount = 3;
        RaceGame.hideMarkers = true;
        startRace();
        assertEquals(22, RaceGame.overlayOffset);
        // Car 1 takes its acceleration from row 1 of accelTable, passed through toFixed with 8.
        assertEquals(RaceGame.toFixed(RaceGame.accelTable[1], 8), RaceGame.player.accel);
        // With racerCount 3, racers[3] is left inactive.
        assertFalse(RaceGame.racers[3].active);
        RacerCar p = RaceGame.player;
        RacerCar behind = RaceGame.racers[0];
        // A racer 500 behind the player and 600 to the side is drawn; with hideMarkers set, its
        // column at row 317 must not be pure red.
        put(behind, p.lap, p.segment, p.segOffset - 500, 600);
        RaceGame.paint(g);
        assertTrue(pixel(behind.projX, 317) != 0xff0000);
    }

    @Test
    public void anItemBoxFillsASlotOnceTheIconHasPlayedAndAFullRackSaysSo() {
        startRace();
        clearRacers();
        step(5);
        drop(6);
        step(1);
        // The box writes the item at once, but the rack stays locked and slot 0 unflagged until 7
        // more steps have let the icon play. That makes 8 steps per box, as the loop below uses.
        assertTrue(RaceGame.weaponItems[0] != 0);
        assertTrue(RaceGame.weaponsLocked);
        assertFalse(RaceGame.weaponSlots[0]);
        step(7);
        assertFalse(RaceGame.weaponsLocked);
        assertTrue(RaceGame.weaponSlots[0]);
        assertEquals(0, RaceGame.weaponCursor);
        // Four more boxes fill slots 1 to 3, and the fifth finds the rack full.
        for (int i = 1; i < 5; i++) {
            drop(6);
            step(8);
        }
        assertTrue(RaceGame.weaponSlots[3]);
        assertTrue(RaceGame.weaponsFull);
    }

    @Test
    public void theItemRollGoesThroughTheRemaps() {
        startRace();
        clearRacers();
        step(5);
        RacerCar p = RaceGame.player;
        boolean[] normal = new boolean[11];
        boolean[] last = new boolean[11];
        boolean[] enemy = new boolean[11];
        for (int i = 0; i < 300; i++) {
            // Alternating rank 0 and rank 5 gives 150 rolls as leader and 150 as last.
            RaceGame.playerRank = i % 2 == 0 ? 0 : 5;
            // a roll of 0 picks nothing
            p.attackKind = -1;
            drop(6).collidesWithPlayer();
            if (p.attackKind >= 0)
                (i % 2 == 0 ? normal : last)[p.attackKind] = true;
            RacerCar r = RaceGame.racers[0];
            r.attackKind = -1;
            // The same box, taken by racer 0 of the other team, shows which kinds an enemy can
            // roll.
            drop(6, r).checkCollision(r);
            if (r.attackKind >= 0)
                enemy[r.attackKind] = true;
        }
        // character 0 gets a quake for a special; while last a chase for a mine, a missile for a shield
        assertFalse(normal[10]);
        assertTrue(normal[9]);
        assertFalse(last[0]);
        assertFalse(last[1]);
        assertTrue(last[10]);
        // the enemies get a shield and a repair for the team items
        assertFalse(enemy[6]);
        assertFalse(enemy[8]);
        assertTrue(enemy[1]);
    }

    @Test
    public void theCursorChoosesAndFiveFiresTheItem() {
        RacerCar target = lineUp();
        // Slot 0 holds a missile (kind 3) and slot 1 a shield (kind 1).
        RaceGame.weaponItems[0] = 8 + 3;
        RaceGame.weaponItems[1] = 8 + 1;
        step(1);
        assertEquals(0, RaceGame.weaponCursor);
        tap(Canvas.KEY_NUM0);
        step(1);
        assertEquals(1, RaceGame.weaponCursor);
        tap(Canvas.KEY_NUM5);
        step(2);
        // The shield gives 40 ticks; its slot is emptied and the cursor falls back to 0.
        assertEquals(40, RaceGame.player.shieldTimer);
        assertEquals(0, RaceGame.weaponItems[1]);
        assertEquals(0, RaceGame.weaponCursor);
        // mode 4 counts the attacks
        RaceGame.gameMode = 4;
        tap(Canvas.KEY_NUM5);
        step(1);
        assertEquals("You used a missile on Blaze", RaceGame.eventText);
        // itemsUsed also counts the shield fired before mode 4, hence 2, while attackCount counts
        // only the missile.
        assertEquals(2, RaceGame.itemsUsed);
        assertEquals(1, RaceGame.attackCount);
        assertEquals(-1, RaceGame.weaponCursor);
        // The missile's 20 damage waits 15 steps before it lands.
        assertEquals(100, target.health);
        step(15);
        assertEquals(80, target.health);
        assertEquals(20, RaceGame.damageDealt);
    }

    @Test
    public void usedItemsShiftDownAndTheCursorWraps() {
        startRace();
        clearRacers();
        step(5);
        int[] items = {8 + 4, 8 + 1, 8 + 4, 8 + 6};
        System.arraycopy(items, 0, RaceGame.weaponItems, 0, 4);
        step(1);
        // Four taps of key 0 step the cursor 0, 1, 2, 3 and back to 0 over four filled slots.
        for (int i = 0; i < 4; i++) {
            tap(Canvas.KEY_NUM0);
            step(2);
        }
        assertEquals(0, RaceGame.weaponCursor);
        tap(Canvas.KEY_NUM0);
        step(2);
        tap(Canvas.KEY_NUM5);
        step(1);
        // Firing slot 1 removes its item, and the entries after it shift down, leaving the last
        // slot empty.
        assertArrayEquals(new int[] {8 + 4, 8 + 4, 8 + 6, 0}, RaceGame.weaponItems);
        tap(Canvas.KEY_NUM0);
        step(2);
        tap(Canvas.KEY_NUM0);
        step(2);
        assertEquals(2, RaceGame.weaponCursor);
        // the first empty slot wraps the cursor too
        tap(Canvas.KEY_NUM0);
        step(2);
        assertEquals(0, RaceGame.weaponCursor);
    }

    @Test
    public void theTargetIsTheNearestOpponentAheadOrSlotOneInSmallRaces() {
        lineUp();
        // Racer 4 at segment 1 is ahead of the player and nearer than racer 0 at segment 2, so it
        // becomes the target.
        put(RaceGame.racers[4], 1, 1, 0, 600);
        RaceGame.weaponItems[0] = 8 + 3;
        step(2);
        assertEquals(4, RacerCar.cachedTarget);
        RaceGame.racerCount = 3;
        startRace();
        RaceGame.weaponItems[0] = 8 + 3;
        step(2);
        // With only three racers, the target is slot 1 rather than the nearest racer ahead.
        assertEquals(1, RacerCar.cachedTarget);
    }

    @Test
    public void aShieldAbsorbsAHitAndRepairsStopAtFullHealth() {
        startRace();
        clearRacers();
        RacerCar p = RaceGame.player;
        step(5);
        fire(1);
        drop(11);
        step(15);
        // The hazard dropped while the shield runs leaves health at 100.
        assertEquals(100, p.health);
        assertEquals(30, p.shieldTimer);
        p.health = 90;
        fire(4);
        assertEquals(100, p.health);
        // the team repair heals the player and its team mates by 10
        p.health = 50;
        RaceGame.racers[1].health = 50;
        RaceGame.racers[0].health = 50;
        // Kind 8 heals the player and racers[1] of its team from 50 to 60, while racers[0] of the
        // other team stays at 50.
        fire(8);
        assertEquals(60, p.health);
        assertEquals(60, RaceGame.racers[1].health);
        assertEquals(50, RaceGame.racers[0].health);
    }

    @Test
    public void damageLandsAfterTheHitAnimationsOrAtOnceWhenFar() {
        RacerCar near = lineUp();
        fire(3);
        assertEquals(20, near.pendingDamage);
        assertEquals(100, near.health);
        step(15);
        assertEquals(80, near.health);
        assertEquals(0, near.pendingDamage);
        // At segment 20 the target is far, so the next missile takes it from 80 to 60 at once.
        put(near, 1, 20, 0, 0);
        fire(3);
        assertEquals(60, near.health);
        // a killing blow wrecks the racer and leaves one enemy fewer
        int enemies = RaceGame.enemiesLeft;
        // 20 health minus the missile's 20 is a killing blow.
        near.health = 20;
        fire(3);
        assertTrue(near.wrecked);
        assertEquals(enemies - 1, RaceGame.enemiesLeft);
    }

    @Test
    public void everyItemDoesItsOwnThing() {
        RacerCar target = lineUp();
        RacerCar p = RaceGame.player;
        fire(0);
        // Kind 0 leaves code 11 on the segment the player just left, at the lateral it had there.
        assertEquals(11, RaceGame.segItems[p.prevSegment]);
        assertEquals(p.prevLateral, RaceGame.segItemPos[p.prevSegment]);
        // Kind 6 shields racers 1 and 3, the player's team mates, and leaves racer 0 of the other
        // team unshielded.
        fire(6);
        assertEquals(40, RaceGame.racers[1].shieldTimer);
        assertEquals(40, RaceGame.racers[3].shieldTimer);
        assertEquals(0, target.shieldTimer);
        // Kind 9 sets moveState 1 on racer 2 of the other team and leaves team mate racer 1 alone.
        fire(9);
        assertEquals(1, RaceGame.racers[2].moveState);
        assertEquals(0, RaceGame.racers[1].moveState);
        // every tenth tick from the thirtieth before its end costs 20
        step(20);
        assertEquals(60, RaceGame.racers[2].health);
        fire(10);
        assertEquals(20, target.pendingDamage);
        // the chase runs the target down at gear 3 and hits it
        step(15);
        target.health = 100;
        target.moveState = 0;
        target.wrecked = false;
        target.active = true;
        put(target, p.lap, p.segment + 2, 0, 0);
        fire(5);
        assertEquals(2, p.moveState);
        boolean third = false;
        // Up to 60 steps until the target loses health, noting whether the player ever reached
        // gear 3.
        for (int i = 0; i < 60 && target.health == 100; i++) {
            step(1);
            third |= p.gear == 3;
        }
        assertTrue(third);
        assertTrue(target.health < 100);
    }

    @Test
    public void racersPickItemsAtTheirSegmentsAndUseThemOnThePlayer() {
        RacerCar r = lineUp();
        RacerCar p = RaceGame.player;
        // difficulty 1: a racer of the other team picks at segments 40, 90, 140 and 190
        RaceGame.settings[23] = 1;
        boolean picked = false;
        // The pick may not happen on a given call, so up to five tries are made, each with the
        // racer back at segment 40.
        for (int i = 0; i < 5 && !picked; i++) {
            put(r, 1, 40, 50, 0);
            r.attackKind = -1;
            r.actionType = -1;
            r.updateAi(410);
            picked = r.attackKind != -1 || r.actionType != -1;
        }
        assertTrue(picked);
        // what the racer may have used at once is set aside
        p.pendingDamage = 0;
        p.hitFlag = false;
        // with its team mates out of the race, a racer's missile is for the player
        RaceGame.racers[2].active = false;
        RaceGame.racers[4].active = false;
        put(r, 1, 3, 0, 0);
        RaceGame.racers[1].health = 0;
        RaceGame.racers[3].health = 0;
        r.actionType = -1;
        r.attackKind = 3;
        // Steps until the racer has spent its missile and attackKind is back to -1.
        for (int i = 0; i < 30 && r.attackKind != -1; i++)
            step(1);
        assertEquals("Blaze used a missile on you", RaceGame.eventText);
        assertEquals(20, p.pendingDamage);
        step(15);
        assertEquals(80, p.health);
    }

    @Test
    public void aKillingBlowByARacerShowsTheKnockOut() {
        RacerCar r = lineUp();
        RacerCar mate = RaceGame.racers[1];
        put(mate, 1, 6, 0, 0);
        put(r, 1, 4, 0, 0);
        // 10 health is below the missile's 20, so the hit from racer 0 at segment 4 knocks out the
        // mate at segment 6.
        mate.health = 10;
        r.attackKind = 3;
        for (int i = 0; i < 30 && r.attackKind != -1; i++)
            step(1);
        assertEquals("Blaze knocked out Rook", RaceGame.eventText);
    }

    @Test
    public void inModeFiveEveryoneIsAnEnemyNothingHurtsAndTheChaseIsNitro() {
        RaceGame.gameMode = 5;
        startRace();
        for (int i = 0; i < 5; i++)
            assertEquals(1, RaceGame.racers[i].team);
        RacerCar p = RaceGame.player;
        step(5);
        // In mode 5 a drop of 37 leaves health at 100.
        drop(37);
        step(1);
        assertEquals(100, p.health);
        tap(Canvas.KEY_NUM5);
        step(1);
        fire(5);
        // In mode 5, kind 5 takes 1024 from a full nitro and leaves moveState at 0.
        assertEquals(RaceGame.nitroFill - 1024, RaceGame.nitro);
        assertEquals(0, p.moveState);
        for (int i = 0; i < 100; i++) {
            // No roll in 100 gives kind 4 or kind 8, the two repairs.
            drop(6).collidesWithPlayer();
            assertTrue(p.attackKind != 4 && p.attackKind != 8);
        }
        // the item icon plays before the rack can be used
        step(7);
        fire(9);
        // Kind 9 now sets moveState 1 on all five racers, since every one of them is an enemy.
        for (int i = 0; i < 5; i++)
            assertEquals(1, RaceGame.racers[i].moveState);
    }
}
