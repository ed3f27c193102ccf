/*
 * Simulates one object on a looping segmented track: the player's car, AI racers, pickups and
 * hazards, or a plain animated sprite, with the role chosen by kind. update turns the player's
 * keys, weapons and timers into a target speed and steering value, and updateAi does the same for
 * racers from distances and random behaviour rolls. Both end in updatePhysics, which moves the
 * object through advanceTrack in 1024-unit segments and measures road-edge contact.
 * checkCollision, checkTrackEvents, takeDamage and updateWreck resolve contacts and damage,
 * project maps track position to the screen, and draw renders by kind from static animation tables
 * indexed by animSet. Static fields hold one shared effect slot plus drift, target and popup
 * state, and most arithmetic is 12-bit fixed point with 4096 standing for 1.0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RacerCar {

    /**
     * Per animation set, four shorts per tile, indexed by tile * 4. getPartBounds reads the width
     * and height at offsets 2 and 3, and the image-backed draw paths read the whole source
     * rectangle from it.
     */
    static short[][] regionRects;
    /**
     * Per animation set, the drawable parts of each frame, four shorts per part: tile, y offset, x
     * offset and flip or rotate flags.
     */
    static short[][] partData;
    /**
     * Per animation set, start indices into partData. Frame i owns the shorts from partRanges[i]
     * up to partRanges[i + 1], so each table needs one more entry than it has frames.
     */
    static short[][] partRanges;
    /**
     * Per animation set, the frame drawn at each sequence step, read as an unsigned byte.
     */
    static byte[][] frameIds;
    /**
     * Per animation set, where each sequence starts in frameIds, frameTimes and frameOffsets.
     * Sequence i runs up to the start of sequence i + 1, so equal bounds mean an empty sequence.
     */
    static short[][] sequenceRanges;
    /**
     * Ticks each sequence step stays on screen, as unsigned bytes. A zero entry makes advanceFrame
     * stop looping once that step is reached.
     */
    static byte[][] frameTimes;
    /**
     * Two signed bytes per sequence step, x then y, added to the draw anchor. Step n of the table
     * sits at index n * 2.
     */
    static byte[][] frameOffsets;
    /**
     * Index into the static animation tables. -1 turns animation off, so applyFrame and
     * advanceFrame return at once.
     */
    int animSet;
    /**
     * Current sequence number. frameStep is the step within it, frameIndex the frame that step
     * draws, and frameTimer the ticks left before advanceFrame moves on.
     */
    public int frame;
    int frameStep;
    int frameIndex;
    int frameTimer;
    byte offsetX;
    byte offsetY;
    /**
     * When looping is false, advanceFrame sets finished at the last step instead of wrapping.
     * restartable then turns looping back on, so the next sequence started loops again.
     */
    public boolean looping = true;
    public boolean restartable = true;
    public boolean finished = false;
    /**
     * Bit 1 mirrors every part horizontally and bit 2 vertically, around the anchor point.
     */
    public int flipFlags;
    /**
     * Bit 1 hides the object in drawParts.
     */
    public int renderFlags = 0;
    /**
     * Attack type now playing (the doAction type), or -1 for none. update and drawTarget use it to
     * choose the effect sprite and to decide when the attack is over.
     */
    int actionType = -1;
    public short screenX;
    public short screenY;
    /**
     * Only one of usesSheet and usesImage is expected to be set. It decides whether parts come
     * from SpriteSheet tiles or from regions of image.
     */
    boolean usesSheet;
    boolean usesImage;
    SpriteSheet sheet;
    Image image;
    /**
     * Role of the object. 1 is the player's car, 2 a racer drawn by drawEntity, 3 an icon, 5 a
     * pickup or hazard, and 7 a plain collision box. Any other value, including -1, is a sprite
     * drawn by drawParts.
     */
    int kind;
    /**
     * Cleared when a racer or pickup leaves play. updateAi and updateIdle return at once while it
     * is false.
     */
    boolean active;
    /**
     * Index of this racer in RaceGame.racers and in the per-slot tables. placeAt sets -1, or 2 for
     * the player.
     */
    int slot;
    /**
     * Twelve car constants, copied by copyFrom. Entries 0 and 1 divide the steering step and the
     * return to centre. Entries 4 to 8 are side widths picked as 6 plus or minus steerDir, 9 is
     * the length used in collisions, and 10 and 11 are body frames.
     */
    short[] stats;
    int accel;
    int drag;
    /**
     * Target speed for each gear, four entries. Gear 0 is used when braking or when the race is
     * over.
     */
    int[] speedTable;
    /**
     * Speed thresholds that the static gearIndex steps through at the end of update.
     */
    int[] gearSpeeds;
    int gear;
    int speed;
    int targetSpeed;
    /**
     * Speed change from the acceleration step of the last updatePhysics call. It leaves out the
     * constant push added after that step.
     */
    int speedDelta;
    /**
     * Distance along the track covered by the last updatePhysics call, in the same
     * 1024-per-segment units as segOffset.
     */
    int moveDelta;
    /**
     * Lean from steering, kept within -190..190. leanSmooth trails it and feeds the steering step,
     * and RaceGame.viewLean trails leanSmooth.
     */
    int lean;
    int leanSmooth;
    /**
     * Steering range. update scales the steerDir and pose thresholds by it. Pickups reuse it to
     * hold their spawn segment and, after a hit, the distance to the car that hit them.
     */
    int steerScale;
    /**
     * Current steering. It is clamped to -2500..2500 while steering input is held, and positive
     * values raise lateral.
     */
    int steerAngle;
    /**
     * Coarse steering from -2 to 2, changed with hysteresis in update. It also decides which side
     * width from stats faces each road edge.
     */
    int steerDir;
    /**
     * Body pose: 0 to 8 with 4 straight ahead, 9 idle and 10 during an attack. drawBody sends each
     * change to the player sprites.
     */
    int pose = 4;
    int prevPose;
    /**
     * Pose last sent to the sprites, so drawBody calls setFrame only when the pose changes.
     */
    int lastPose = 3;
    int prevSteerDir;
    /**
     * Track position: segment index, and segOffset from 0 to 1023 within it. The prev fields hold
     * the position before the last updatePhysics call, so collisions can sweep between the two.
     */
    int segment;
    int prevSegment;
    /**
     * Sideways offset from the road centre. update clamps it to plus or minus trackInfo[8] for the
     * player.
     */
    int lateral;
    int prevLateral;
    int segOffset;
    int prevSegOffset;
    /**
     * Height above the road. 0 means grounded, and any other value means airborne, which changes
     * steering, target speed and landing handling.
     */
    int height;
    /**
     * Highest height of the current jump; it sizes the landing shake.
     */
    int peakHeight;
    int lap;
    int prevLap;
    int projX;
    int projY;
    /**
     * Sprite size set by project, 4096 for natural size and capped at 3500. Below 2000 and below
     * 800 the draw code switches to smaller effect frames.
     */
    int scale;
    /**
     * Road slope of the current segment. A pickup overwrites it with the lateral offset of the car
     * that hit it.
     */
    int slope;
    /**
     * For pickups, the effect code handled in checkCollision. Side spawns set -1.
     */
    int action;
    int verticalSpeed;
    boolean landed;
    /**
     * 0 when both sides are inside the road limits, 1 when one side crosses, 2 when the whole car
     * is past a limit. edgeSide is 1 for the left limit and 2 for the right.
     */
    int edgeState;
    int edgeSide;
    /**
     * Set during a hit or a pickup's use. It freezes speed and steering in updatePhysics and makes
     * checkCollision ignore the object.
     */
    boolean stunned;
    /**
     * Ticks left in the current knock or crash. drawSpin and drawEntity pick frames from its
     * value.
     */
    int spinTimer;
    /**
     * Crashed state. The player ends the race once it settles, and racers recover once left
     * behind.
     */
    boolean wrecked;
    /**
     * AI steering input passed to updatePhysics, set by applyAction and the chasing, avoiding and
     * edge rules.
     */
    int steerTarget = 0;
    /**
     * AI behaviour picked by chooseAction and turned into steering or speed by applyAction. 0 lets
     * a new behaviour be rolled.
     */
    int aiMode = 0;
    /**
     * Vertical bob added to the player car's draw position, re-rolled each time bobTimer runs out.
     */
    static int bobPhase;
    static int bobTimer;
    static int cooldown;
    /**
     * Part of the player's speed above 261688 that is not turned into movement. It is static, so
     * racers also subtract the player's last value.
     */
    static int overspeed;
    /**
     * Index into gearSpeeds that follows the player's speed band.
     */
    static int gearIndex;
    /**
     * Single shared effect slot: the sequence on effectSprite, the time into it, its length,
     * whether it loops, and its priority. A lower priority number wins.
     */
    static int effectId;
    static int effectTime;
    static int effectLength;
    static boolean effectLoops;
    static int effectPriority;
    /**
     * Skid effect sequence (-1 for none) and how long it has run.
     */
    static int skidEffect;
    static int skidTimer;
    /**
     * Per-slot rank data. Index 2 is the rank used for AI speed and for side choice, and
     * restoreRank copies index 1 into index 0.
     */
    static int[][] rankScores;
    /**
     * Added to the AI cruise speed before scaling. Behaviours, timed phases and the tutorial set
     * it.
     */
    int speedOffset = 0;
    /**
     * Racers with different team values damage each other on contact and pick each other as
     * targets.
     */
    int team = 0;
    int iconBase = 0;
    /**
     * 1 runs a damage countdown in moveTimer. 2 is the player's chase state, during which
     * takeDamage ignores hits.
     */
    int moveState = 0;
    int moveTimer = 0;
    /**
     * Racer slot the player chases while moveState is 2. hasTarget marks that the chase reached
     * it.
     */
    int targetIndex = 0;
    boolean hasTarget = false;
    /**
     * Player drift state. driftAnchor is the absolute segment count (lap times segments per lap,
     * plus segment) where the drift began.
     */
    static boolean drifting = false;
    static int driftAnchor = 0;
    /**
     * Sideways push from the road curve computed last by updatePhysics, shared by every car.
     */
    static int lastDelta;
    /**
     * Player steering target before it is rounded to plus or minus 4061. applyDrift leans in its
     * direction.
     */
    static int lastSteerInput;
    /**
     * Counters that wrap through 0..4096. update counts them down while fast or while in a lane
     * whose mask bit is clear.
     */
    static int rotLeft;
    static int rotRight;
    /**
     * Time left in the player's raised gear after a nitro shift. When it runs out, nitro is spent
     * again or the gear drops to 1.
     */
    static int chargeTimer;
    /**
     * Timed state lasting actionPhase seconds from actionStart. 2 straightens steering, 3 slows
     * the car, 4 speeds up a racer, 5 reverses the player's steering, and 7 comes from the cash
     * hazard. 0 means none.
     */
    int actionPhase = 0;
    long actionStart = 0L;
    /**
     * Attack kind held or being fired, -1 for none. The player's item codes are this value plus 8.
     */
    int attackKind = -1;
    /**
     * Shield strength. While above 0 it absorbs positive damage instead of health, and resolveHit
     * drains it by pending damage.
     */
    int shieldTimer = 0;
    int effectFrame = 0;
    static int shieldDuration = 40;
    /**
     * Racer flags set by the player's attacks and read by updateAi. chasing drives the racer away
     * from the player, avoiding steers it back toward the player's line, and holding paces the
     * player.
     */
    boolean chasing = false;
    boolean avoiding = false;
    boolean holding = false;
    int spare1 = 0;
    int spare2 = 0;
    int spare3 = -1;
    /**
     * Marks a hit whose impact animation must play before resolveHit applies pendingDamage.
     */
    boolean hitFlag = false;
    static int[] tickCounts = new int[10];
    boolean boostToggle = false;
    /**
     * Racer slot picked by findTarget for the current attack, -1 for the player.
     */
    int targetSlot = 0;
    /**
     * Slot returned by pickBestSide; it becomes the event target for attack type 7.
     */
    int bestSide = 0;
    static int damageShift = 0;
    /**
     * Damage waiting for the hit animation to end; resolveHit applies it.
     */
    int pendingDamage = 0;
    /**
     * Last amount given to takeDamage, shown by drawDamage. Negative values are healing.
     */
    int damageDisplay = 0;
    public int spriteType = 0;
    /**
     * Static targeting state. cachedTarget is the slot updateTargets picked, and lockFlags marks
     * slots near the player for one weapon. drawHighlight draws both.
     */
    static int cachedTarget = -1;
    static int[] lockFlags = {-1, -1, -1, -1, -1};
    /**
     * Recoil state for clampRecoil. flashTimer and flashDuration time the kick, shakeAmp and
     * flashFrame shape it, flashBig selects the smaller factor, and recoilFlag stops a second
     * start.
     */
    int flashTimer = 0;
    int shakeAmp = 5;
    int flashDuration = 50;
    boolean recoilFlag = false;
    int flashFrame = 0;
    boolean flashBig = false;
    /**
     * Static cash popup counters. A non-zero entry is the age of one popup, advanced by
     * drawScorePops.
     */
    static int[] scorePops = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Damage popup counters. A non-zero entry is the age of one popup, advanced by drawDamage.
     */
    int[] damageNums = {0, 0, 0, 0, 0, 0};
    int spriteKey = 0;
    /**
     * When set, each part is clipped to clipRect instead of to its own bounds.
     */
    boolean clipOverride = false;
    int[] clipRect = new int[4];
    /**
     * Hit points. takeDamage caps them at maxHealth and marks the car wrecked at 0.
     */
    int health = 200;
    int lastDamage = 0;
    int damageEffect = 0;
    int damageFlash = 0;
    int maxHealth = 0;
    int rivalSlot = 0;
    /**
     * Absolute track position at the start of the last update or updateAi call.
     */
    int lastSegKey = 0;
    /**
     * Segment where an AI racer stops after the final lap, chosen once.
     */
    int stopSegment;
    int unusedCounter = 0;
    /**
     * 1 for pickups placed by checkTrackEvents; project draws these larger.
     */
    int spawned = 0;

    public RacerCar() {
    }

    /**
     * Creates a plain animated sprite (kind -1) drawn from a sprite sheet. A negative startFrame
     * leaves the sequence unset.
     */
    public RacerCar(int unused, int animIndex, int startFrame, SpriteSheet sheet, boolean loop) {
        kind = -1;
        animSet = animIndex;
        if (startFrame >= 0)
            setFrame(startFrame);
        looping = loop;
        setSheet(sheet);
    }

    /**
     * Creates a typed object. kind keeps only the low byte of type, and only a positive type gets
     * the four-entry speedTable that placeAt and copyFrom read.
     */
    public RacerCar(int type, int unused, int animIndex, int startFrame, SpriteSheet sheet, boolean loop) {
        kind = (byte) type;
        if (type > 0)
            speedTable = new int[4];
        animSet = animIndex;
        if (startFrame >= 0)
            setFrame(startFrame);
        looping = loop;
        setSheet(sheet);
    }

    private void setSheet(SpriteSheet spritesheet) {
        usesSheet = true;
        usesImage = false;
        sheet = spritesheet;
    }

    /**
     * Drops the speed table, stats and sheet, and asks the runtime to collect garbage. Methods
     * that read any of these cannot run on the object afterwards.
     */
    final void release() {
        speedTable = null;
        stats = null;
        sheet = null;
        System.gc();
    }

    /**
     * Copies another car's driving setup. This car must already own a four-entry speedTable,
     * because placeAt runs first and reads speedTable[1]; gearSpeeds and stats are allocated
     * fresh.
     */
    final void copyFrom(RacerCar car) {
        placeAt(0, 0, 0, 0);
        drag = car.drag;
        accel = car.accel;
        for (int i = 0; i < 4; i++)
            speedTable[i] = car.speedTable[i];

        gearSpeeds = new int[car.gearSpeeds.length];
        for (int i = 0; i < car.gearSpeeds.length; i++)
            gearSpeeds[i] = car.gearSpeeds[i];

        stats = new short[12];
        for (int i = 0; i < 12; i++)
            stats[i] = car.stats[i];

        steerScale = car.steerScale;
    }

    /**
     * Moves the object len units along the track (1024 per segment) in either direction, wrapping
     * segments into laps. len may span several segments.
     */
    private void advanceTrack(int len) {
        int leanDelta = RaceGame.segCurve[segment] * len / 1024 * 0 << 12;
        if (segOffset + len < 1024) {
            lean += leanDelta;
            leanSmooth += leanDelta;
            RaceGame.viewLean += leanDelta;
        } else {
            int remaining = len;
            int firstPart = 1024 - segOffset;
            leanDelta = RaceGame.segCurve[segment] * firstPart / 1024 * 0;
            lean += leanDelta;
            leanSmooth += leanDelta;
            RaceGame.viewLean += leanDelta;
            remaining -= firstPart;
            int seg = segment;
            for (; remaining > 1024; remaining -= 1024) {
                if (++seg == 200)
                    seg = 0;

                leanDelta = RaceGame.segCurve[seg] * 0;
                lean += leanDelta;
                leanSmooth += leanDelta;
                RaceGame.viewLean += leanDelta;
            }

            if (remaining > 0) {
                if (++seg == 200)
                    seg = 0;

                leanDelta = RaceGame.segCurve[seg] * remaining / 1024 * 0;
                lean += leanDelta;
                leanSmooth += leanDelta;
                RaceGame.viewLean += leanDelta;
            }
        }

        // Lean, its smoothed copy and the shared view lean are each held within -190..190.
        if (lean > 190)
            lean = 190;
        else
        if (lean < -190)
            lean = -190;

        if (leanSmooth > 190)
            leanSmooth = 190;
        else
        if (leanSmooth < -190)
            leanSmooth = -190;

        if (RaceGame.viewLean > 190)
            RaceGame.viewLean = 190;
        else
        if (RaceGame.viewLean < -190)
            RaceGame.viewLean = -190;

        // Carries whole segments out of segOffset. Example: offset 800 plus len 1500 gives 2300,
        // so the car moves two segments forward to offset 252.
        segOffset += len;
        while (segOffset >= 1024) {
            // For the player, curveTotal and slopeTotal add each segment as it is left. The
            // backward loop below subtracts each segment as it is entered, so moving back and
            // forth keeps the totals in step.
            if (kind == 1) {
                RaceGame.curveTotal += RaceGame.segCurve[segment];
                RaceGame.slopeTotal += RaceGame.segSlope[segment];
            }
            segOffset -= 1024;
            segment++;
            if (segment == RaceGame.trackInfo[18]) {
                lap++;
                segment = 0;
                if (this == RaceGame.player)
                    RaceGame.lapsDone++;
               // Outside the tutorial, a player lap that leaves lap at any value other than 1 sets
               // raceFlags bit 2 and ends the race, unless bit 1 is already set.
               if (!RaceGame.tutorialMode && kind == 1 && lap != 1 && (RaceGame.raceFlags & 1) == 0) {
                   RaceGame.raceFlags |= 2;
                   RaceGame.endRace(true);
               }
            }
        }
        // A negative len walks backwards, borrowing 1024 per segment and dropping the lap when
        // segment goes below 0.
        while (segOffset < 0) {
            segOffset += 1024;
            segment--;
            if (segment < 0) {
                segment = RaceGame.trackInfo[18] - 1;
                lap--;
            }
            if (kind == 1) {
                RaceGame.curveTotal -= RaceGame.segCurve[segment];
                RaceGame.slopeTotal -= RaceGame.segSlope[segment];
            }
        }
    }

    /**
     * Puts the object at a track position, moves it startGap further, and resets motion, gear and
     * spin state. The prev fields are copied after the move, so the first collision check does not
     * sweep across the jump.
     */
    final void placeAt(int lap, int segment, int segOffset, int startGap) {
        lateral = 200;
        prevLateral = lateral;
        lean = 0;
        this.lap = lap;
        this.segment = segment;
        this.segOffset = segOffset;

        advanceTrack(startGap);
        prevLap = this.lap;
        prevSegOffset = this.segOffset;
        prevSegment = this.segment;
        height = 0;
        verticalSpeed = 0;
        slope = 0;
        action = 0;
        speed = 0;
        speedDelta = 0;
        moveDelta = 0;
        gear = 1;
        // Reads speedTable, so objects built without one cannot be placed.
        targetSpeed = speedTable[gear];
        stunned = false;
        spinTimer = 0;
        wrecked = false;
        steerAngle = 0;
        steerDir = 0;
        pose = 9;
        prevSteerDir = steerDir;
        prevPose = pose;
        slot = -1;
        // Only the player resets the shared bob and takes slot 2.
        if (kind == 1) {
            bobPhase = 0;
            bobTimer = 1228;
            slot = 2;
        }
        edgeState = 0;
    }

    /**
     * Clips every part of this sprite to the given rectangle until clearClip is called. drawTarget
     * passes a 1 by 1 rectangle to hide the overlay.
     */
    final void setClipRect(int x, int y, int wid, int hgt) {
        clipOverride = true;
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = wid;
        clipRect[3] = hgt;
    }

    /**
     * Ends the override and resets the rectangle to the 240 by 320 screen.
     */
    final void clearClip() {
        clipOverride = false;
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = 240;
        clipRect[3] = 320;
    }

    /**
     * Restarts sequence i at its first step, at the current screen position.
     */
    public final void setFrame(int i) {
        applyFrame(i, 0, screenX, screenY);
    }

    /**
     * Starts sequence index at step step, wrapped into the sequence length, and loads that step's
     * frame, timer and offsets. An empty sequence only updates the position. Example: a 4-step
     * sequence asked for step 6 starts at step 2.
     */
    private void applyFrame(int index, int step, int x, int y) {
        screenX = (short)x;
        screenY = (short)y;
        if (animSet == -1) {
            return;
        }
        short offset = sequenceRanges[animSet][index];
        int len = sequenceRanges[animSet][index + 1] - offset;
        if (len == 0) {
            return;
        }
        int idx = step % len;
        frameIndex = frameIds[animSet][offset + idx] & 0xff;
        frameTimer = frameTimes[animSet][offset + idx] & 0xff;
        // The shift binds after the addition, so step n's x,y pair sits at index n * 2.
        offsetX = frameOffsets[animSet][offset + idx << 1];
        offsetY = frameOffsets[animSet][(offset + idx << 1) + 1];
        frameStep = idx;
        frame = index;
        finished = false;
    }

    public final void setPosition(int x, int y) {
        screenX = (short)x;
        screenY = (short)y;
    }

    /**
     * Along-track distance between the previous positions of this object and other, positive when
     * this one was ahead.
     */
    private int trackGap(RacerCar other) {
        return trackDistance(prevLap, prevSegment, prevSegOffset, other.prevLap, other.prevSegment, other.prevSegOffset);
    }

    /**
     * Applies a contact reaction chosen by side: 1 and 2 are side knocks, 0 a crash that launches
     * the car, 4 nothing, and any other value a knock like 2. The steering checks use the shared
     * lastDelta, so steering plus curve push reaches at least 50 in the knock's direction.
     */
    private void applyHit(int side) {
        stunned = true;
        wrecked = false;
        if (side == 1) {
            if (kind == 1) {
                // Example: lastDelta 20 and steerAngle 10 sum to 30, so steerAngle becomes 30 and
                // the sum reaches 50.
                if (steerAngle + lastDelta < 50)
                    steerAngle = 50 - lastDelta;
                // The player gets a priority-10 effect and a screen shake; racers get their
                // steerDir forced instead.
                queueEffect(7, 819, false, 10);
                RaceGame.shake(1638, 1, 0, 2);
            } else {
                if (steerAngle + lastDelta < 50)
                    steerAngle = 50 - lastDelta;

                steerDir = -1;
            }
            spinTimer = 1638;
            return;
        }
        if (side == 2) {
            if (kind == 1) {
                if (steerAngle + lastDelta > -50)
                    steerAngle = -50 - lastDelta;
                queueEffect(8, 819, false, 10);
                RaceGame.shake(1638, 1, 0, 2);
            } else {
                if (steerAngle + lastDelta > -50)
                    steerAngle = -50 - lastDelta;

                steerDir = 1;
            }
            spinTimer = 1638;
            return;
        }
        if (side == 0) {
            // A crash spins for 12288 and steers toward the road centre in proportion to lateral.
            // Example: lateral 600 gives (-1200 << 12) / 12288 = -400.
            spinTimer = 12288;
            steerAngle = (-(lateral * 2) << 12) / spinTimer;
            // Only a grounded car is launched; height 1 marks it airborne.
            if (height == 0) {
                verticalSpeed = RaceGame.random(600, 1000) << 12;
                height = 1;
            }
            // The player drops to gear 1 and loses any nitro charge. Racers report the crash to
            // RaceGame.
            if (kind == 1) {
                gear = 1;
                RaceGame.gearTimer = 6144;
                chargeTimer = 0;
                RaceGame.shake(1638, 0, 1, 4);
            } else {
                RaceGame.onCrash();
            }
            return;
        }
        if (side == 4) {
            return;
        }
        // Side codes other than 0, 1, 2 and 4 knock only the player, the same way as side 2 but
        // with effect 15. Every car still gets a short spin.
        if (kind == 1) {
            if (steerAngle + lastDelta > -50)
                steerAngle = -50 - lastDelta;

            queueEffect(15, 819, false, 10);
            RaceGame.shake(1638, 1, 0, 2);
        }
        spinTimer = 1638;
    }

    /**
     * Advances the current sequence by one tick.
     */
    public final void animate() {
        advanceFrame();
    }

    /**
     * Draws the shared effect at its current time, if one is queued.
     */
    private static void drawEffect(int x, int y) {
        if (effectId >= 0)
            drawAtTime(RaceGame.effectSprite, effectId, x, y, effectTime, effectLength);
    }

    /**
     * Queues the shared effect when none plays or when the new priority number is lower; an equal
     * or higher number is ignored. Example: a wreck landing at priority 0 replaces a priority-10
     * effect, but another priority-10 request does not.
     */
    static void queueEffect(int id, int duration, boolean loop, int priority) {
        if (effectId == -1 || effectPriority > priority) {
            effectId = id;
            effectTime = 0;
            effectLength = duration;
            effectLoops = loop;
            effectPriority = priority;
        }
    }

    // Draws the given sequence at the step matching time / length; true once the last step is reached.
    private static boolean drawAtTime(RacerCar car, int index, int x, int y, int time, int length) {
        boolean clamped = false;
        if (null == car)
            return false;
        int len = car.getFrameLength(index);
        // Example: a 6-step sequence at time 2048 of length 4096 draws step 3. Times at or past
        // the length stay on step 5 and return true.
        int pos = time * len / length;
        if (pos > len - 1) {
            pos = len - 1;
            clamped = true;
        }
        // setFrame resets the timer and offsets, then applyFrame jumps to the computed step at the
        // given position.
        car.setFrame(index);
        car.applyFrame(index, pos, x, y);
        car.draw(RaceGame.graphics);
        return clamped;
    }

    /**
     * Advances the shared effect. Once its time passes the length, a looping effect wraps by one
     * length and any other is cleared.
     */
    static void tickEffect(int dt) {
        if (effectId >= 0) {
            effectTime += dt;
            if (effectTime > effectLength) {
                if (effectLoops)
                    effectTime -= effectLength;
                else
                    clearEffect();
            }
        }
    }

    /**
     * Advances one car by dt in this order: speed toward targetSpeed, steering toward steerInput,
     * sideways drift, distance along the track, jumps and landings, then edge contact. grounded
     * enables the curve push; update passes it for the player, and updateAi passes false.
     */
    private void updatePhysics(int dt, int steerInput, boolean grounded) {
        // The previous position is saved first, so checkCollision and checkTrackEvents can cover
        // the whole move.
        prevLateral = lateral;
        prevSegOffset = segOffset;
        prevSegment = segment;
        prevLap = lap;
        int oldSpeed = speed;
        if (!stunned) {
            if (targetSpeed == 0) {
                // With no target the car coasts down by drag and never goes below 0.
                speedDelta = -(drag * dt >> 12);
                speed += speedDelta;
                if (speed < 0)
                    speed = 0;
            } else {
                int rate = accel;
                speedDelta = speed;
                // Closes a fraction of the gap to targetSpeed, where the fraction is dt * accel >>
                // 12 capped to 0..4096. Example: accel 2048 and dt 1024 give 512, so the car
                // closes an eighth of the gap.
                speed += Math.min(Math.max(dt * rate >> 12, 0), 4096) * (targetSpeed - speed) >> 12;
                speedDelta = speed - speedDelta;
                // A constant push is added after speedDelta is measured, so speedDelta leaves it
                // out.
                speed += 2000 * dt >> 12;
            }
            if (steerInput == 0) {
                // Without input, steering returns toward 0 by a friction step that grows with lean
                // and is divided by stats[1]. Once the step reaches the angle, the angle snaps to
                // 0 instead of overshooting.
                int friction = dt * (steerScale + Math.abs(leanSmooth) * 15) / stats[1];
                if (Math.abs(friction) >= Math.abs(steerAngle))
                    steerAngle = 0;
                else if (steerAngle < 0)
                    steerAngle += friction;
                else if (steerAngle > 0)
                    steerAngle -= friction;
            } else {
                // With input, the angle moves toward steerInput by the gap (plus lean unless
                // drifting), divided by stats[0]. A step that rounds to 0 becomes 1 with the
                // input's sign, and the step is doubled while airborne.
                int step = dt * (steerInput - steerAngle + (drifting ? 0 : leanSmooth * 15)) / stats[0];
                if (steerAngle != steerInput && step == 0)
                    step = steerInput >= 0 ? 1 : -1;
                if (height != 0)
                    step <<= 1;
                steerAngle += step;
                if (steerAngle > 2500)
                    steerAngle = 2500;
                else if (steerAngle < -2500)
                    steerAngle = -2500;
            }
        }
        // Only the player updates overspeed, holding back half of any excess over 261688. Example:
        // 300000 is 38312 over, so overspeed becomes 19156 and the effective speed is 280844.
        if (kind == 1) {
            if (oldSpeed > 261688)
                overspeed = oldSpeed - 261688 - (oldSpeed - 261688 >> 1);
            else
                overspeed = 0;
        }
        int effectiveSpeed = oldSpeed - overspeed;
        if (grounded) {
            // the road curve pushes the car sideways in proportion to its speed
            int curveForce = (RaceGame.segCurve[segment] << 12) / 91;
            // speedFactor is 1100 at an effective speed of 91022 and scales linearly. With a curve
            // of 91, curveForce is 4096 and the push is 1100, applied per dt over 4096.
            int speedFactor = 1100 * ((effectiveSpeed << 12) / 91022) >> 12;
            int drift = speedFactor * curveForce >> 12;
            lateral += drift * dt >> 12;
            // Kept in the shared lastDelta for knocks, collisions and drift cancelling.
            lastDelta = drift;
        }
        if (speed != 0) {
            // shift mixes lean with the steering for this tick. Ordinary inputs move two thirds of
            // it ((shift << 2) / 6), while the huge chase inputs from updateAi double it.
            int shift = (lean << 2) / 14 + (steerAngle * dt >> 12);
            int move;
            if (steerInput < 100000 && steerInput > -100000)
                move = (shift << 2) / 6;
            else
                move = shift << 1;
            if (height == 0) {
                // A drifting player on the ground cancels the curve push, takes half the steering,
                // and slides 1500 toward the lean side, each scaled by dt over 8192.
                if (kind == 1 && drifting) {
                    lateral -= lastDelta * dt >> 12;
                    lateral += steerAngle * dt >> 13;
                    lateral += (lean < 0 ? -1500 : 1500) * dt >> 13;
                } else {
                    lateral += move;
                }
            } else {
                // Airborne cars take only half their steering.
                lateral += (steerAngle >> 1) * dt >> 12;
            }
        }
        // Distance along the track: effective speed times dt over 4096, divided by 40. Example:
        // 204800 with dt 4096 gives 5120, which is five segments.
        moveDelta = (effectiveSpeed * dt >> 12) / 40;
        // The slope before and after the move decides below whether a crest launches the car.
        int oldSlope = RaceGame.segSlope[segment];
        advanceTrack(moveDelta);
        slope = RaceGame.segSlope[segment];
        landed = false;
        if (height == 0) {
            // a sharp drop in slope launches the car into the air
            if (oldSlope - slope > 22) {
                // Launch speed comes from the table entry at 512 minus the old slope (wrapped to
                // 11 bits), times the distance per dt. The height then starts from one tick of
                // that speed, less the new segment's rise up to segOffset.
                verticalSpeed = RaceGame.sinTable[512 - oldSlope & 0x7ff] * moveDelta / dt;
                height = (verticalSpeed >> 12) * dt >> 12;
                height -= RaceGame.sinTable[512 - slope & 0x7ff] * segOffset >> 12;
                peakHeight = height;
            }
        } else {
            // Airborne: rise by verticalSpeed, drop by the road's rise over the distance moved,
            // and lose dt * 2200 of vertical speed as gravity.
            height += (verticalSpeed >> 12) * dt >> 12;
            height -= RaceGame.sinTable[512 - slope & 0x7ff] * moveDelta >> 12;
            if (height > peakHeight)
                peakHeight = height;
            verticalSpeed -= dt * 2200;
            // On touchdown, a fall faster than 4915200 bounces back: a moving wreck at a quarter
            // of its speed, a flat-road landing at a third. Anything else settles at height 0.
            // Example: -6000000 on flat road bounces back at 2000000.
            if (height <= 0) {
                landed = true;
                if (wrecked && speed > 0 && verticalSpeed < -4915200) {
                    verticalSpeed = -verticalSpeed / 4;
                    height = 1;
                } else if (verticalSpeed < -4915200 && slope == 0) {
                    verticalSpeed = -(verticalSpeed / 3);
                    height = 1;
                } else {
                    verticalSpeed = 0;
                    height = 0;
                }
            }
        }
        updateEdges();
    }

    /**
     * Switches accel between a boosted value built from base and the car's normal value from
     * accelTable, queuing effect 14 on each switch.
     */
    private void toggleBoost(int base, boolean flag) {
        if (!boostToggle) {
            boostToggle = true;
            accel = RaceGame.toFixed(base, 8);
        } else {
            boostToggle = false;
            accel = RaceGame.toFixed(RaceGame.accelTable[RaceGame.carIndex], 8);
        }
        queueEffect(14, 4096, false, 10);
    }

    /**
     * Left road limit: minus the road half width trackInfo[8], plus a 100 margin, moved inward by
     * the lanes in bits 2 and 3 of the segment's edge byte. Example: half width 1200, lane width
     * 300 and one inset lane give -800.
     */
    private int getLeftLimit() {
        int insetLanes = RaceGame.segEdges[segment] >> 2 & 3;
        return -RaceGame.trackInfo[8] + 100 + insetLanes * RaceGame.laneWidth;
    }

    /**
     * Right limit, mirrored, using bits 4 and 5.
     */
    private int getRightLimit() {
        int insetLanes = RaceGame.segEdges[segment] >> 4 & 3;
        return RaceGame.trackInfo[8] - 100 - insetLanes * RaceGame.laneWidth;
    }

    /**
     * Shifts to a nitro gear: costs 1024 nitro, starts a 14336 charge, shakes harder for gear 3,
     * and sets dirty flag 0x80000 as every nitro change in this class does.
     */
    private void setGear(int newGear) {
        gear = newGear;
        RaceGame.gearTimer = 6144;
        if (gear == 2)
            RaceGame.shake(6144, 0, 1, 2);
        else
            RaceGame.shake(6144, 0, 1, 3);
        chargeTimer = 14336;
        RaceGame.nitro -= 1024;
        RaceGame.dirtyFlags |= 0x80000;
    }

    /**
     * Measures both sides of the car against the road limits. Side widths come from stats by
     * steerDir, so turning changes which width faces each edge. If both limits are crossed, the
     * right check sets edgeSide last.
     */
    private void updateEdges() {
        edgeState = 0;
        int leftW = lateral - stats[6 + steerDir];
        int rightW = lateral + stats[6 - steerDir];
        int leftLimit = getLeftLimit();
        if (leftW < leftLimit) {
            edgeSide = 1;
            if (rightW < leftLimit)
                edgeState = 2;
            else
                edgeState = 1;
        }
        int rightLimit = getRightLimit();
        if (rightW > rightLimit) {
            edgeSide = 2;
            if (leftW > rightLimit) {
                edgeState = 2;
                return;
            }
            edgeState = 1;
        }
    }

    /**
     * Empties the shared effect slot and sets priority 100, so queueEffect accepts the next
     * request.
     */
    static void clearEffect() {
        effectId = -1;
        effectTime = 0;
        effectPriority = 100;
    }

    /**
     * Per-tick update for objects without driving physics. They keep their prev fields equal to
     * their position so collisions do not sweep, and they leave play once more than one segment
     * (1024) behind the player.
     */
    final void updateIdle() {
        if (!active) {
            return;
        }
        // Actions 9 and 24 to 26 stay in play even when stunned; any other stunned object leaves
        // play at once.
        if (action == 9 || action == 24 || action == 25 || action == 26) {
            prevSegOffset = segOffset;
            prevSegment = segment;
            prevLateral = lateral;
            prevLap = lap;
            steerAngle = 0;
            if (distanceTo(RaceGame.player) < -1024)
                active = false;
            return;
        }
        if (stunned) {
            active = false;
            return;
        } else {
            prevSegOffset = segOffset;
            prevSegment = segment;
            prevLateral = lateral;
            prevLap = lap;
            steerAngle = 0;
            if (distanceTo(RaceGame.player) < -1024)
                active = false;
            return;
        }
    }

    static void clearCounts() {
        for (int i = 0; i < 10; i++)
            tickCounts[i] = 0;
    }

    /**
     * Along-track distance to other, positive when this object is ahead.
     */
    private int distanceTo(RacerCar other) {
        return trackDistance(lap, segment, segOffset, other.lap, other.segment, other.segOffset);
    }

    /**
     * Distance between two track positions in 1024-per-segment units. Only the sign of the lap
     * difference counts, adding at most one track length. Example: with 200 segments, lap 2
     * segment 3 against lap 1 segment 198, both at offset 0, gives 200 + 3 - 198 = 5 segments, or
     * 5120.
     */
    private static int trackDistance(int lap1, int seg1, int frac1, int lap2, int seg2, int frac2) {
        int dir;
        if (lap1 - lap2 > 0)
            dir = 1;
        else
        if (lap1 - lap2 == 0)
            dir = 0;
        else
            dir = -1;

        int lapDelta = dir * RaceGame.trackInfo[18];
        int segDelta = lapDelta + (seg1 - seg2);
        return (segDelta << 10) + frac1 - frac2;
    }

    /**
     * Absolute position in the same units. Example: with 200 segments, lap 1, segment 5 and offset
     * 300 give (205 << 10) + 300 = 210220.
     */
    private static int trackPosition(int lap, int segment, int offset) {
        int lapOffset = lap * RaceGame.trackInfo[18];
        int segTotal = lapOffset + segment;
        return (segTotal << 10) + offset;
    }

    /**
     * Player tick. Keys, weapons and timers are turned into a target steering value and gear,
     * updatePhysics runs, and then edge penalties, steerDir, pose, landing effects, gear band and
     * skid state are derived from the result.
     */
    final void update(int dt) {
        // The previous steerDir and pose feed the hysteresis bands further down.
        prevSteerDir = steerDir;
        prevPose = pose;
        lastSegKey = trackPosition(lap, segment, segOffset);
        tickEffect(dt);
        if (cooldown > 0)
            cooldown -= dt;
        // After the race the car coasts in gear 0 along a straight line, with spin, wreck and
        // effects cleared and the idle pose shown.
        if (RaceGame.raceOver) {
            gear = 0;
            targetSpeed = speedTable[gear];
            if (lateral >= RaceGame.trackInfo[8])
                lateral = RaceGame.trackInfo[8];
            else
            if (lateral <= -RaceGame.trackInfo[8])
                lateral = -RaceGame.trackInfo[8];
            spinTimer = 0;
            wrecked = false;
            stunned = false;
            steerAngle = 0;
            skidEffect = -1;
            updatePhysics(dt, 0, false);
            steerDir = 0;
            pose = 9;
            clearEffect();
            RaceGame.dirtyFlags |= 0x10000;
            return;
        }
        boolean onGround = height == 0;
        // On the ground, steering starts from 0 each tick and only held keys move it. In the air
        // it keeps the current angle and grows it by a sixteenth per dt over 4096.
        int targetAngle = onGround ? 0 : steerAngle + ((steerAngle >> 4) * dt >> 12);
        boolean boost = false;
        if (RaceGame.keys[5] == 1) {
            boost = true;
        }
        // The tutorial script can veto firing for this tick.
        if (RaceGame.tutorialMode) {
            boost = tutorialStep(boost);
        }

        // Timed phases end after actionPhase seconds since actionStart, discounting
        // RaceGame.pauseTime. When phase 3 ends, the player returns to gear 1 and boost is
        // toggled.
        if (actionPhase > 0) {
            boolean special = false;
            if (actionPhase == 3) {
                special = true;
            }
            if (System.currentTimeMillis() - RaceGame.pauseTime - actionStart > actionPhase * 1000) {
                actionPhase = 0;
            }

            if (special && actionPhase == 0) {
                gear = 1;
                toggleBoost(280, boostToggle);
            }
        }
        // pauseTime is only kept while a timed phase runs.
        if (actionPhase <= 0) {
            RaceGame.pauseTime = 0L;
        }
        if (!wrecked) {
            // Keys 3 and 4 steer by steerScale in opposite directions, and phase 5 swaps them.
            // Steering this way ends a drift.
            if (RaceGame.keys[3] > 0) {
                if (actionPhase == 5) {
                    targetAngle = steerScale;
                } else {
                    targetAngle = -steerScale;
                }
                drifting = false;
            } else if (RaceGame.keys[4] > 0) {
                if (actionPhase == 5) {
                    targetAngle = -steerScale;
                } else {
                    targetAngle = steerScale;
                }
                drifting = false;
            } else if (RaceGame.keys[7] > 0) {
                if (actionPhase == 5) {
                    targetAngle = steerScale;
                } else {
                    targetAngle = -steerScale;
                }

                if (lean < -119) {
                    drifting = true;
                    driftAnchor = lap * RaceGame.trackInfo[18] + segment;
                }
            } else if (RaceGame.keys[8] > 0) {
                if (actionPhase == 5) {
                    targetAngle = -steerScale;
                } else {
                    targetAngle = steerScale;
                }

                if (lean > 118) {
                    drifting = true;
                    driftAnchor = lap * RaceGame.trackInfo[18] + segment;
                }
            }
            // keys[2] below 0 forces gear 1. Above 0 it brakes to gear 0 outside the tutorial,
            // dropping any nitro charge if the gear was higher than 1.
            if (RaceGame.keys[2] < 0) {
                gear = 1;
            } else if (RaceGame.keys[2] > 0) {
                if (!RaceGame.tutorialMode && gear != 0) {
                    if (gear > 1)
                        chargeTimer = 0;
                    gear = 0;
                    RaceGame.gearTimer = 6144;
                }
            } else if (RaceGame.keyPressed(1)) {
                if (RaceGame.weaponCursor >= 0) {
                    RaceGame.eventFlags |= 1 << 21;
                    RaceGame.weaponCursor++;
                    if (RaceGame.weaponCursor == RaceGame.weaponSlots.length)
                        RaceGame.weaponCursor = 0;
                    else
                    if (!RaceGame.weaponSlots[RaceGame.weaponCursor])
                        RaceGame.weaponCursor = 0;
                }
            } else if (!RaceGame.weaponsLocked && boost && (RaceGame.weaponSlots[0] || RaceGame.weaponSlots[1] || RaceGame.weaponSlots[2] || RaceGame.weaponSlots[3])) {
                // Firing needs weapons unlocked, the fire key, and at least one filled slot. The
                // item code under the cursor, minus 8, chooses the attack.
                RaceGame.eventFlags |= 1 << 20;
                attackKind = RaceGame.weaponItems[RaceGame.weaponCursor] - 8;
                switch (attackKind) {
                    case 0:
                        doAction(0, 18, RaceGame.weaponSprite);
                        break;

                    case 1:
                        doAction(1, 13, RaceGame.weaponSprite);
                        break;

                    case 3:
                        doAction(3, 6, RaceGame.weaponSprite);
                        break;

                    case 4:
                        doAction(4, 1, RaceGame.weaponSprite);
                        break;

                    case 5:
                        doAction(5, 11, RaceGame.weaponSprite);
                        break;

                    case 6:
                        doAction(6, 10, RaceGame.weaponSprite);
                        break;

                    case 7:
                        doAction(7, 10, RaceGame.weaponSprite);
                        break;

                    case 8:
                        doAction(8, 3, RaceGame.weaponSprite);
                        break;

                    case 9:
                        doAction(9, 9, RaceGame.weaponSprite);
                        break;

                    case 10:
                        doAction(10, 12, RaceGame.weaponSprite);
                        break;

                    default:
                        break;
                }
                // the weapon is used up
                RaceGame.weaponCursor = !RaceGame.weaponSlots[0] ? -1 : 0;
                // With no weapon left, every item code is cleared as well.
                if (RaceGame.weaponCursor == -1) {
                    for (int i = 0; i < RaceGame.weaponItems.length; i++)
                        RaceGame.weaponItems[i] = 0;
                }
                // In game mode 4, attack kinds 3, 7, 9 and 10 count toward attackCount.
                if (RaceGame.gameMode == 4 && (attackKind == 3 || attackKind == 7 || attackKind == 9 || attackKind == 10))
                    RaceGame.attackCount++;
                RaceGame.itemsUsed++;
                RaceGame.refreshWeapons();
                // In the firing stages of the tutorial, the next mark is set 13, 16 or 20 segments
                // ahead, with 200 segments per lap, and the tutorial waits in pause state 2.
                if (RaceGame.tutorialMode && (RaceGame.tutorialStage == 7 || RaceGame.tutorialStage == 10 || RaceGame.tutorialStage == 12)) {
                    int ahead = 13;
                    if (RaceGame.tutorialStage == 10)
                        ahead = 16;
                    else
                    if (RaceGame.tutorialStage == 12)
                        ahead = 20;
                    RaceGame.tutorialMark = lap * 200 + segment + ahead;
                    RaceGame.tutorialPause = 2;
                }
            }

            updateTargets();
            // Each 1024 of nitro shifts up one gear, to 2 and then 3. setGear spends the nitro.
            if (RaceGame.nitro >= 1024) {
                if (gear < 2)
                    setGear(2);
                else
                if (gear == 2)
                    setGear(3);
            }
            // Phase 2 locks the steering straight. Phase 3 forces gear 0 while the car still
            // moves.
            if (actionPhase == 2) {
                targetAngle = 0;
            } else if (actionPhase == 3 && speed != 0) {
                gear = 0;
            }
            // A stopped car in gear 0 is put back into gear 1.
            if (speed == 0 && gear == 0 && !RaceGame.raceOver) {
                gear = 1;
            }
            // An attack ends when the weapon sprite finishes, or when the chase sprite finishes
            // for weapon frames 10 and 11 or attack types 9 and 10. Ending restores the overlay
            // clip, pose and chase flags, and clears every racer's avoiding and holding flags.
            if (actionType != -1 && (RaceGame.weaponSprite.finished
                    || RaceGame.weaponSprite.frame == 10 && RaceGame.chaseSprite.finished
                    || RaceGame.weaponSprite.frame == 11 && RaceGame.chaseSprite.finished
                    || (actionType == 9 || actionType == 10) && RaceGame.chaseSprite.finished)) {
                RaceGame.playerOverlay.clearClip();
                RaceGame.chaseSprite.setFrame(0);
                actionType = -1;
                pose = 4;
                if (hasTarget)
                    moveState = 0;
                hasTarget = false;
                for (int j = 0; j < RaceGame.racerCount; j++) {
                    RaceGame.racers[j].avoiding = false;
                    RaceGame.racers[j].holding = false;
                }
            }
            updateMoveState();
            // During the player's chase, steering comes from alignLateral toward the target. Gear
            // 3 is used until the chase reaches the target, then gear 1.
            if (RaceGame.player.moveState == 2) {
                targetAngle = alignLateral(RaceGame.racers[targetIndex]);
                gear = 3;
                if (hasTarget)
                    gear = 1;
            }
            // A drift lasts until the car is more than 7 segments past its anchor, or until gear
            // 0.
            if (lap * RaceGame.trackInfo[18] + segment - driftAnchor > 7 || gear == 0) {
                drifting = false;
            }

            // For character 0, while the chase sprite is running, every racer less than 1000
            // behind the player and within 500 sideways is marked chasing. Those on team 1 also
            // take 60 damage.
            if (RaceGame.chaseSprite.frameStep > 0 && !RaceGame.chaseSprite.finished && RaceGame.character == 0) {
                for (int i = 0; i < RaceGame.racerCount; i++) {
                    int dist = trackDistance(lap, segment, segOffset, RaceGame.racers[i].prevLap, RaceGame.racers[i].prevSegment, RaceGame.racers[i].prevSegOffset);
                    if (dist < 1000 && dist > 0 && Math.abs(lateral - RaceGame.racers[i].lateral) < 500) {
                        RaceGame.racers[i].chasing = true;
                        if (RaceGame.racers[i].team == 1) {
                            RaceGame.racers[i].takeDamage(60);
                        }
                    }
                }
            }
        }
        // applyDrift is skipped only while drifting at full lean.
        if (!drifting || Math.abs(lean) != 190)
            applyDrift(dt);

        if (chargeTimer > 0) {
            int bonus = RaceGame.powerBonus[RaceGame.characterStats[RaceGame.character][0]];
            // In a chase, once the player is no more than 500 behind the target, the charge ends
            // and the target is attacked for 20 plus the character's power bonus.
            if (RaceGame.player.moveState == 2) {
                int dist = trackDistance(lap, segment, segOffset, RaceGame.racers[targetIndex].prevLap, RaceGame.racers[targetIndex].prevSegment, RaceGame.racers[targetIndex].prevSegOffset);
                if (dist > -500) {
                    System.out.println("追杀取消");
                    chargeTimer = 0;
                    gear = 1;
                    hasTarget = true;
                    attackTarget(targetIndex, 20 + bonus, 3, 42);
                }
            } else {
                chargeTimer -= dt;
            }
        } else if (RaceGame.nitro >= 1024) {
            // When the charge has run out, another 1024 of nitro is spent if available; otherwise
            // the gear drops back to 1 unless braking.
            RaceGame.nitro -= 1024;
            RaceGame.dirtyFlags |= 0x80000;
        } else {
            if (gear != 0)
                gear = 1;
            RaceGame.gearTimer = 6144;
        }

        // On the ground the target speed comes from the gear's table entry. In the air the current
        // speed is held, so the car neither speeds up nor slows down. A gear past the table gives
        // 0.
        if (gear < speedTable.length) {
            targetSpeed = onGround ? speedTable[gear] : speed;
        } else {
            targetSpeed = 0;
        }
        // Edge contact cuts the target: to three quarters for nitro gears, or to seven eighths of
        // the table speed for gear 1.
        if (edgeState != 0 && gear != 0 && onGround) {
            if (gear >= 2)
                targetSpeed = targetSpeed * 3 >> 2;
            else
                targetSpeed = speedTable[gear] * 7 >> 3;
        }
        // Boost is switched back off once speed reaches the target.
        if (boostToggle && speed >= targetSpeed)
            toggleBoost(0, boostToggle);
        if (gear > 0 && speed == 0)
            queueEffect(14, 4096, false, 10);
        // The raw steering is kept for applyDrift. Outside a chase it is then rounded to plus or
        // minus 4061, so all keyboard steering is equally strong.
        lastSteerInput = targetAngle;
        if (RaceGame.player.moveState != 2 && targetAngle != 0)
            targetAngle = targetAngle > 0 ? 4061 : -4061;
        // Wrecked cars get no curve push.
        updatePhysics(dt, targetAngle, onGround && !wrecked);

        boolean grounded = height == 0;
        // Off-road contact on the ground cuts speed to four fifths below gear 2. A full excursion
        // queues effect 13, and touching one edge queues 11 or 12 and ends any drift.
        if (!RaceGame.tutorialMode && speed > 0 && grounded) {
            if (edgeState == 2) {
                if (gear < 2)
                    speed = (speed << 2) / 5;
                queueEffect(13, 2048, false, 10);
            } else if (edgeState == 1) {
                if (gear < 2)
                    speed = (speed << 2) / 5;
                queueEffect(edgeSide != 1 ? 11 : 12, 2048, false, 10);
                drifting = false;
            }
        }

        // Braking below 28444 shows the idle pose with no steering direction.
        if (gear == 0 && speed < 28444) {
            steerDir = 0;
            pose = 9;
        } else {
            // steerDir uses hysteresis with thresholds scaled by steerScale over 1024. Example
            // with steerScale 1024: steerDir becomes 2 above 350 and stays 2 until the angle falls
            // below 300. Inside all bands it steps one unit toward 0 per tick.
            int steer = steerAngle;
            int right2 = (steerScale * 50) >> 10;
            int right1 = (steerScale * 350) >> 10;
            int left2 = (steerScale * 40) >> 10;
            int left1 = (steerScale * 300) >> 10;
            if (steer > -right1 && (steer > -left1 || prevSteerDir != -2)) {
                if (steer < right1 && (steer < left1 || prevSteerDir != 2)) {
                    if (steer > -right2 && (steer > -left2 || prevSteerDir != -1)) {
                        if (steer < right2 && (steer < left2 || prevSteerDir != 1)) {
                            if (steerDir > 0)
                                --steerDir;
                            else
                            if (steerDir < 0)
                                ++steerDir;
                        } else
                            steerDir = 1;
                    } else
                        steerDir = -1;
                } else
                    steerDir = 2;
            } else
                steerDir = -2;
            // Pose uses the same hysteresis with four bands (700/600, 350/300, 170/140, 50/40)
            // mapping to poses 0/8, 1/7, 2/6 and 3/5.
            int right3 = (steerScale * 50) >> 10;
            int right4 = (steerScale * 170) >> 10;
            int right5 = (steerScale * 350) >> 10;
            int right6 = (steerScale * 700) >> 10;
            int left3 = (steerScale * 40) >> 10;
            int left4 = (steerScale * 140) >> 10;
            int left5 = (steerScale * 300) >> 10;
            int left6 = (steerScale * 600) >> 10;
            if (steer > -right6 && (steer > -left6 || prevPose != 0)) {
                if (steer < right6 && (steer < left6 || prevPose != 8)) {
                    if (steer > -right5 && (steer > -left5 || prevPose != 1)) {
                        if (steer < right5 && (steer < left5 || prevPose != 7)) {
                            if (steer > -right4 && (steer > -left4 || prevPose != 2)) {
                                if (steer < right4 && (steer < left4 || prevPose != 6)) {
                                    if (steer > -right3 && (steer > -left3 || prevPose != 3)) {
                                        if (steer < right3 && (steer < left3 || prevPose != 5)) {
                                            // Inside every band the pose walks one step per tick
                                            // toward 4, and the idle pose 9 jumps straight to 4.
                                            if (pose <= 4 || pose >= 9) {
                                                if (pose < 4)
                                                    ++pose;
                                                else
                                                if (pose == 9)
                                                    pose = 4;
                                            } else
                                                --pose;
                                        } else
                                            pose = 5;
                                    } else
                                        pose = 3;
                                } else
                                    pose = 6;
                            } else
                                pose = 2;
                        } else
                            pose = 7;
                    } else
                        pose = 1;
                } else
                    pose = 8;
            } else
                pose = 0;
        }

        // Drifting overrides the pose with the outer lean pose for the lean side.
        if (drifting) {
            pose = lean < 0 ? 1 : 7;
        }
        // A wreck landing queues effect 16 at top priority once settled, or effect 15 while still
        // bouncing.
        if (landed) {
            if (wrecked) {
                if (height == 0) {
                    queueEffect(16, 6144, false, 0);
                } else {
                    queueEffect(15, 2457, false, 1);
                }
            } else {
                // Landing shake grows with peak height, reaching full strength at 300. A peak of
                // 150 gives strength 2048 and a shake length of 819 + 819.
                int strength = (peakHeight << 12) / 300;
                if (strength > 4096)
                    strength = 4096;

                RaceGame.shake(819 + (1638 * strength >> 12), 0, 1, 6 * strength >> 12);
                queueEffect(6, 2048, false, 10);
            }
        }
        // ((speed << 1) >> 12) equals speed >> 11, so flag 0x10000 is set whenever speed crosses a
        // multiple of 2048.
        if (((speed << 1) >> 12) != ((speed - speedDelta << 1) >> 12))
            RaceGame.dirtyFlags |= 0x10000;
        // The player never leaves the road's half width trackInfo[8].
        if (lateral >= RaceGame.trackInfo[8])
            lateral = RaceGame.trackInfo[8];
        else
        if (lateral <= -RaceGame.trackInfo[8])
            lateral = -RaceGame.trackInfo[8];
        // gearIndex climbs while speed is above its threshold, up to length - 1, and falls while
        // speed is below the previous threshold, down to 1. Each loop can take several steps in
        // one tick.
        for (; gearIndex < gearSpeeds.length - 1 && speed > gearSpeeds[gearIndex]; gearIndex++)
            ;
        for (; gearIndex > 1 && speed < gearSpeeds[gearIndex - 1]; gearIndex--)
            ;
        // The view lean from before smoothing is kept for RaceGame.
        RaceGame.prevViewLean = RaceGame.viewLean;
        smoothLean();
        if (speed > 0) {
            // rotRight only turns above speed 227555.
            if (speed > 227555) {
                rotRight -= dt;
                if (rotRight < 0)
                    rotRight += 4096;
            }
            int fromLeftEdge = lateral + RaceGame.trackInfo[8];
            // Floor division, so positions left of the road give a negative lane. Example: lane
            // width 300 and -100 from the left edge give lane -1.
            int lane = fromLeftEdge >= 0 ? fromLeftEdge / RaceGame.laneWidth : fromLeftEdge / RaceGame.laneWidth - 1;
            // Lane 0 maps to the highest of the laneCount mask bits. Example: with 4 lanes, lane 0
            // tests bit 3.
            if (lane < RaceGame.laneCount && lane >= 0 && (RaceGame.laneMask >> RaceGame.laneCount - lane - 1 & 1) == 0) {
                rotLeft -= dt;
                if (rotLeft < 0)
                    rotLeft += 4096;
            }
            updateBob(dt);
        }
        // On the ground, reaching steerDir plus or minus 2 (or landing at it) starts skid effect
        // 11 or 13, and leaving it stops the skid. In the air the skid stops.
        if (grounded) {
            if (prevSteerDir != steerDir || landed) {
                if (Math.abs(steerDir) == 2) {
                    skidEffect = steerDir < 0 ? 11 : 13;
                    skidTimer = 0;
                } else
                if (Math.abs(prevSteerDir) == 2) {
                    skidEffect = -1;
                }
            }
        } else
        if (skidEffect >= 0)
            skidEffect = -1;
        if (skidEffect >= 0)
            skidTimer += dt;
    }

    /**
     * Runs the tutorial script for RaceGame.tutorialStage. Progress is measured as lap * 200 +
     * segment, assuming 200 segments per lap, and each hint appears when that count meets the
     * stage's mark. Returns the fire input, forced off while tutorialPause is 1.
     */
    private boolean tutorialStep(boolean fire) {
        System.out.println("TutorModeProgress   " + RaceGame.tutorialStage);
        switch (RaceGame.tutorialStage) {
        case 0:
            // Stage 0 fires at lap 1, segment 1.
            if (lap * 200 + segment == 201)
                RaceGame.showHint(100);
            break;

        case 1:
            RaceGame.showHint(101);
            break;

        case 2:
            RaceGame.showHint(102);
            break;

        case 3:
            RaceGame.showHint(103);
            break;

        case 4:
            if (lap * 200 + segment == RaceGame.tutorialMark)
                RaceGame.showHint(105);
            break;

        case 5:
            if (lap * 200 + segment == RaceGame.tutorialMark + 10)
                RaceGame.showHint(106);
            break;

        case 6:
            if (RaceGame.tutorialMark == lap * 200 + segment)
                RaceGame.showHint(107);
            break;

        case 7:
            // While the tutorial is paused, firing is blocked.
            if (RaceGame.tutorialPause == 1) {
                fire = false;
                break;
            }
            if (RaceGame.tutorialMark == lap * 200 + segment)
                RaceGame.showHint(108);
            break;

        case 8:
            // Twenty segments past the mark, the player is handed item code 13 and the script
            // moves to stage 9 with the next segment as its mark.
            if (lap * 200 + segment == RaceGame.tutorialMark + 20) {
                RaceGame.weaponItems[0] = 13;
                RaceGame.tutorialStage = 9;
                RaceGame.tutorialMark = lap * 200 + segment + 1;
            }
            break;

        case 9:
            if (RaceGame.tutorialMark == lap * 200 + segment)
                RaceGame.showHint(110);
            break;

        case 10:
            RaceGame.tutorialPause = 0;
            if (RaceGame.tutorialMark - 1 == lap * 200 + segment)
                RaceGame.showHint(112);
            break;

        case 11:
            // One segment before the mark, the player gets item codes 11 and 15 and firing is
            // blocked for that tick.
            if (RaceGame.tutorialMark - 1 == lap * 200 + segment) {
                RaceGame.weaponItems[0] = 11;
                RaceGame.weaponItems[1] = 15;
                fire = false;
                break;
            }
            if (RaceGame.tutorialMark == lap * 200 + segment)
                RaceGame.showHint(113);
            break;

        case 12:
            // Firing with the cursor off slot 1 while slot 1 still holds an item shows hint 111
            // and cancels the shot.
            if (fire && RaceGame.weaponCursor != 1 && RaceGame.weaponItems[1] != 0) {
                RaceGame.showHint(111);
                fire = false;
            }
            if (RaceGame.tutorialMark - 1 == lap * 200 + segment)
                RaceGame.showHint(114);
            break;

        case 13:
            if (RaceGame.tutorialMark == lap * 200 + segment)
                RaceGame.showHint(115);
            break;

        case 14:
            if (RaceGame.tutorialMark == lap * 200 + segment)
                RaceGame.showHint(116);
            break;

        case 15:
            // At game state 35 the tutorial either restarts at stage 0, or leaves tutorial mode
            // and ends the race. The tutorial item is cleared either way.
            if (RaceGame.gameState == 35) {
                if (RaceGame.replayTutorial) {
                    RaceGame.tutorialMode = true;
                    RaceGame.loadScene(26);
                    RaceGame.tutorialStage = 0;
                } else {
                    RaceGame.tutorialMode = false;
                    RaceGame.setState(8, 12);
                    RaceGame.leaveTutorial();
                    RaceGame.endRace(true);
                }
                RaceGame.weaponSlots[0] = false;
                RaceGame.weaponItems[0] = 0;
                RaceGame.hintState = 0;
                System.gc();
            }
            break;

        default:
            break;
        }
        if (RaceGame.tutorialPause == 1)
            fire = false;
        return fire;
    }

    /**
     * Steering for the player's chase. Outside 200 units of the target's lateral it returns plus
     * or minus 10 toward the target; within 200 it snaps lateral onto the target and returns 0.
     * Example: a diff of -300 returns 10.
     */
    private int alignLateral(RacerCar car) {
        int gap = 0;
        int diff = lateral - car.lateral;
        if (diff < -200) {
            gap = 10;
        } else if (diff > 200) {
            gap = -10;
        } else {
            lateral = car.lateral;
            gap = 0;
        }
        return gap;
    }

    /**
     * Counts down a damage-over-time state. In the last 30 ticks, 20 damage is dealt at timer
     * values 30, 20 and 10, and the state clears at 1. Example: from 40 this gives three hits.
     */
    private void updateMoveState() {
        if (moveState > 0) {
            if (moveTimer <= 30) {
                if (moveTimer % 10 == 0)
                    takeDamage(20);
                else if (moveTimer == 1)
                    moveState = 0;
            }
            moveTimer--;
        }
    }

    /**
     * Fires attack type for this racer. The player's used weapon is removed first, then targets
     * and the damage shift are chosen, the type's effect is applied, the actor sprite is started,
     * and an event popup may be raised.
     */
    private void doAction(int type, int seq, RacerCar actor) {
        int bonus = 0;
        // The player shows the attack pose except for the shield types 1 and 6.
        if (type != 1 && type != 6 && kind == 1)
            pose = 10;
        if (kind == 1) {
            bonus = RaceGame.powerBonus[RaceGame.characterStats[RaceGame.character][0]];
            // shift the remaining weapons forward over the one just used
            for (int j = RaceGame.weaponCursor; j < RaceGame.weaponSlotCount - 1; j++) {
                if (RaceGame.weaponItems[j + 1] == 0) {
                    RaceGame.weaponSlots[j] = false;
                    RaceGame.weaponItems[j] = 0;
                    break;
                }
                RaceGame.weaponItems[j] = RaceGame.weaponItems[j + 1];
            }

            RaceGame.weaponItems[RaceGame.weaponSlotCount - 1] = 0;
            RaceGame.weaponSlots[RaceGame.weaponSlotCount - 1] = false;
        }
        actionType = type;
        targetSlot = findTarget();
        bestSide = pickBestSide();
        // damageShift 1 halves enemy-on-enemy damage via 20 >> damageShift.
        if ((RaceGame.raceFlags & 4) == 0 && RaceGame.level > 1)
            damageShift = 1;
        else
            damageShift = 0;

        switch (actionType) {
            // Type 0 drops item code 11 on the current segment at the car's lateral.
            case 0:
                RaceGame.segItems[segment] = 11;
                RaceGame.segItemPos[segment] = (short) lateral;
                break;
            case 1:
                shieldTimer = shieldDuration;
                effectFrame = seq;
                break;
            // Type 3 hits the player when no racer is targeted. A team-0 target takes a flat 20;
            // any other target takes 20 shifted by damageShift plus the power bonus.
            case 3:
                if (targetSlot == -1) {
                    attackTarget(-1, 20, 3, 6);
                    playCue(13 + RaceGame.voiceCues[RaceGame.level][slot]);
                } else {
                    playCue(actionType);
                    if (RaceGame.racers[targetSlot].team == 0) {
                        attackTarget(targetSlot, 20, 3, 6);
                    } else {
                        // A racer that picked its own slot redirects the hit to the player.
                        if (kind != 1 && targetSlot == slot) {
                            System.out.println("移花接柱1！！！");
                            targetSlot = -1;
                        }
                        attackTarget(targetSlot, (20 >> damageShift) + bonus, 3, 6);
                    }
                }
                break;
            // Negative damage heals, 25 here.
            case 4:
                takeDamage(-25);
                break;
            // Type 5 starts the player's chase through engageTarget. A racer instead gets a
            // 4-second speed phase.
            case 5:
                if (kind == 1) {
                    RaceGame.chaseSprite.setFrame(1);
                    engageTarget();
                } else {
                    actionPhase = 4;
                    actionStart = System.currentTimeMillis();
                }
                break;
            // Type 6 shields the whole of team 0 as well, except in game mode 5.
            case 6:
                shieldTimer = shieldDuration;
                effectFrame = seq;
                if (RaceGame.gameMode != 5) {
                    for (int j = 0; j < RaceGame.racerCount; j++)
                        if (RaceGame.racers[j].team == 0) {
                            RaceGame.racers[j].shieldTimer = shieldDuration;
                            RaceGame.racers[j].effectFrame = seq;
                            RaceGame.racers[j].actionType = type;
                            RaceGame.racerFx[j].setFrame(0);
                        }
                }
                break;
            case 7:
                // A racer fires type 7 only within 1000 of the player, and it hits the player. The
                // player instead starts a character-specific chase.
                if (kind != 1) {
                    int gap = trackDistance(lap, segment, segOffset, RaceGame.player.prevLap, RaceGame.player.prevSegment, RaceGame.player.prevSegOffset);
                    if (gap > -1000 && gap < 1000) {
                        attackTarget(-1, 20, 3, 6);
                        playCue(13 + RaceGame.voiceCues[RaceGame.level][slot]);
                    }
                } else
                    pickAction();
                break;
            // Type 8 heals 10 for the user and for every team-0 racer.
            case 8:
                takeDamage(-10);
                for (int j = 0; j < RaceGame.racerCount; j++) {
                    if (RaceGame.racers[j].team == 0)
                        RaceGame.racers[j].takeDamage(-10);
                }
                break;
            // Type 9 starts a 40-tick damage countdown on the player, or on every second slot
            // (every slot in mode 5). The hit itself deals only the power bonus.
            case 9:
                if (kind == 1)
                    RaceGame.chaseSprite.setFrame(3);
                if (targetSlot == -1) {
                    RaceGame.player.moveState = 1;
                    RaceGame.player.moveTimer = 40;
                    attackTarget(-1, 0, 3, 13);
                    playCue(13 + RaceGame.voiceCues[RaceGame.level][slot]);
                } else {
                    for (int j = 0; j < 5; j += RaceGame.gameMode == 5 ? 1 : 2) {
                        RaceGame.racers[j].moveState = 1;
                        RaceGame.racers[j].moveTimer = 40;
                        playCue(actionType);
                        // Characters 3 and 6 use impact animation 45, all others 39.
                        attackTarget(j, (0 >> damageShift) + bonus, 3, RaceGame.character != 3 && RaceGame.character != 6 ? 39 : 45);
                    }
                }
                break;
            case 10:
                if (kind == 1)
                    RaceGame.chaseSprite.setFrame(0);
                if (targetSlot == -1) {
                    attackTarget(-1, 20, 3, 13);
                    playCue(13 + RaceGame.voiceCues[RaceGame.level][slot]);
                } else {
                    playCue(actionType);
                    if (RaceGame.racers[targetSlot].team == 0)
                        attackTarget(targetSlot, 20, 3, 13);
                    else {
                        if (kind != 1 && targetSlot == slot) {
                            System.out.println("移花接柱2！！！");
                            targetSlot = -1;
                        }
                        // Character 4 uses impact animation 48 against enemies.
                        attackTarget(targetSlot, (20 >> damageShift) + bonus, 3, RaceGame.character == 4 ? 48 : 13);
                    }
                }
                break;
            default:
                break;
        }

        // Types 1, 6 and 10 start the actor sprite at sequence 0; the rest use seq.
        if (type == 1 || type == 6 || type == 10) {
            actor.setFrame(0);
        } else {
            actor.setFrame(seq);
        }
        // Attack types 3, 9 and 10 can raise an event: a racer's popup while event type 4 is
        // pending, a player attack popup naming the target (15 for type 9), or a racer-hits-player
        // popup when the racer targeted the player.
        if (actionType == 10 || actionType == 3 || actionType == 9) {
            if (RaceGame.eventType == 4 && kind != 1) {
                RaceGame.eventAction = actionType;
                RaceGame.showEvent(RaceGame.eventType);
            } else if (kind == 1) {
                RaceGame.eventAction = actionType;
                if (actionType == 7)
                    RaceGame.eventTarget = bestSide;
                else {
                    RaceGame.eventTarget = targetSlot;
                    if (actionType == 9)
                        RaceGame.eventTarget = 15;
                }
                RaceGame.eventType = 1;
                RaceGame.showEvent(RaceGame.eventType);
            } else if (actionType != 5 && actionType != 0) {
                RaceGame.eventAction = actionType;
                if (targetSlot == -1) {
                    RaceGame.eventType = 2;
                    RaceGame.eventTarget = slot;
                    RaceGame.showEvent(RaceGame.eventType);
                }
            }
        }
    }

    /**
     * In mode 5 this only tops up nitro. Elsewhere the player enters the chase state when no more
     * than 6500 behind the target and not at rank 5, filling nitro. If the target is too far,
     * nitro is only topped up.
     */
    private void engageTarget() {
        if (RaceGame.gameMode == 5) {
            if (RaceGame.nitro < RaceGame.nitroFill) {
                RaceGame.nitro = RaceGame.nitroFill;
                RaceGame.dirtyFlags |= 0x80000;
                return;
            }
        } else {
            int gap;
            if (targetSlot == -1)
                gap = trackDistance(lap, segment, segOffset, RaceGame.player.prevLap, RaceGame.player.prevSegment, RaceGame.player.prevSegOffset);
            else
                gap = trackDistance(lap, segment, segOffset, RaceGame.racers[targetSlot].prevLap, RaceGame.racers[targetSlot].prevSegment, RaceGame.racers[targetSlot].prevSegOffset);
            if (kind == 1) {
                if (gap >= -6500 && RaceGame.playerRank != 5) {
                    RaceGame.player.moveState = 2;
                    targetIndex = targetSlot;
                    // Types 7 and 5 make the chased racer pace the player.
                    if (actionType == 7 || actionType == 5)
                        RaceGame.racers[targetIndex].holding = true;
                    if (RaceGame.nitro < RaceGame.nitroFill) {
                        RaceGame.nitro = RaceGame.nitroFill;
                        RaceGame.dirtyFlags |= 0x80000;
                    }
                } else if (RaceGame.nitro < RaceGame.nitroFill) {
                    RaceGame.nitro = RaceGame.nitroFill;
                    RaceGame.dirtyFlags |= 0x80000;
                    return;
                }
            }
        }
    }

    /**
     * Picks the chase sprite sequence by character (3 for characters 0 and 5, 0 for the rest),
     * then runs engageTarget.
     */
    private void pickAction() {
        switch (RaceGame.character) {
            case 0:
                RaceGame.chaseSprite.setFrame(3);
                engageTarget();
                return;
            case 1:
                RaceGame.chaseSprite.setFrame(0);
                engageTarget();
                return;
            case 5:
                RaceGame.chaseSprite.setFrame(3);
                engageTarget();
                return;
            default:
                RaceGame.chaseSprite.setFrame(0);
                engageTarget();
                return;
        }
    }

    /**
     * Returns the slot of the best-scored opponent by rankScores[slot][2], or -1 for the player.
     * In mode 1 above level 5, team 1 compares slots 0 and 2; otherwise team 1 compares 1 and 3,
     * and other teams pick among 0, 2 and 4.
     */
    private int pickBestSide() {
        if (RaceGame.gameMode == 1 && RaceGame.level > 5) {
            if (team == 1) {
                // Team 1 goes after a racer only when the player is not at rank 5 and ranks at or
                // above one of them; otherwise it targets the player.
                if (RaceGame.playerRank != 5 && (RaceGame.playerRank <= rankScores[0][2] || RaceGame.playerRank <= rankScores[2][2])) {
                    if (rankScores[0][2] > rankScores[2][2])
                        return 0;
                    else
                        return 2;
                } else {
                    return -1;
                }
            } else {
                return 1;
            }
        } else {
            if (team == 1) {
                if (RaceGame.playerRank != 5 && (RaceGame.playerRank <= rankScores[1][2] || RaceGame.playerRank <= rankScores[3][2])) {
                    if (rankScores[1][2] > rankScores[3][2])
                        return 1;
                    else
                        return 3;
                }

                // At level 0, team 1 sometimes goes after racer 1 while it is alive.
                if (RaceGame.level == 0 && RaceGame.random(0, 100) > 60 && RaceGame.racers[1].health > 0)
                    return 1;
                else
                    return -1;
            } else
            if (rankScores[0][2] > rankScores[2][2] && rankScores[0][2] > rankScores[4][2])
                return 0;
            else
            if (rankScores[2][2] > rankScores[4][2])
                return 2;
            else
                return 4;
        }
    }

    /**
     * Plays the cue frame for an attack type: 6 for types 3, 7 and 9, 13 for type 10. Other values
     * do nothing.
     */
    private static void playCue(int sfxType) {
        switch (sfxType) {
            case 3:
                RaceGame.cueSprite.setFrame(6);
                return;
            case 7:
                RaceGame.cueSprite.setFrame(6);
                return;
            case 9:
                RaceGame.cueSprite.setFrame(6);
                return;
            case 10:
                RaceGame.cueSprite.setFrame(13);
                break;
            default:
                break;
        }
    }

    /**
     * Applies damage from an attack. Target -1 is the player, who queues it as pending damage
     * behind the impact animations and a popup. Racers get a kill event check and size-matched
     * impact frames. Damage is applied at once when the racer is off screen, otherwise queued.
     */
    private void attackTarget(int targetIdx, int damage, int impactType, int animIdx) {
        // Only the player's attacks count toward damageDealt.
        if (kind == 1)
            RaceGame.damageDealt += damage;
        if (targetIdx == -1) {
            RaceGame.player.pendingDamage += damage;
            RaceGame.player.hitFlag = true;
            RaceGame.hitSprite.setFrame(impactType);
            RaceGame.impactSprite.setFrame(animIdx);
            // Uses the first free popup slot; with none free, no popup is shown.
            for (int j = 0; j < RaceGame.player.damageNums.length; j++) {
                if (RaceGame.player.damageNums[j] == 0) {
                    RaceGame.player.damageNums[j] = 1;
                    return;
                }
            }
        } else {
            int sizeStep = 0;
            // Without a shield, a blow that takes a living racer below 0 raises event 4 against
            // enemies, or no event against allies.
            if (shieldTimer < 1 && RaceGame.racers[targetIdx].health - damage < 0 && RaceGame.racers[targetIdx].health > 0) {
                RaceGame.eventTarget = targetIdx;
                RaceGame.eventSource = slot;
                if (RaceGame.racers[targetIdx].team != team)
                    RaceGame.eventType = 4;
                else
                    RaceGame.eventType = -1;
            } else {
                RaceGame.eventType = -1;
            }
            // Racers drawn at scale under 2000 use the smaller impact frames two entries later.
            if (RaceGame.racers[targetIdx].scale < 2000)
                sizeStep = 2;

            RaceGame.racers[targetIdx].hitFlag = true;
            RaceGame.racerHitSprites[targetIdx].setFrame(impactType + sizeStep);
            if (animIdx == 14)
                RaceGame.racerImpactSprites[targetIdx].setFrame(animIdx);
            else
                RaceGame.racerImpactSprites[targetIdx].setFrame(animIdx + sizeStep);
            int gap = trackDistance(RaceGame.racers[targetIdx].lap, RaceGame.racers[targetIdx].segment, RaceGame.racers[targetIdx].segOffset, RaceGame.player.prevLap, RaceGame.player.prevSegment, RaceGame.player.prevSegOffset);
            // A target more than 500 behind or 6500 ahead of the player takes the damage at once
            // and slows for 3 seconds (phase 3). Otherwise the damage waits for resolveHit.
            if (gap < -500 || gap > 6500) {
                RaceGame.racers[targetIdx].takeDamage(damage);
                RaceGame.racers[targetIdx].actionPhase = 3;
                RaceGame.racers[targetIdx].actionStart = System.currentTimeMillis();
                RaceGame.racers[targetIdx].hitFlag = false;
                return;
            }
            RaceGame.racers[targetIdx].pendingDamage += damage;
        }
    }

    /**
     * Chooses an attack target slot, or -1 for the player. With five racers, it ranks the
     * along-track gaps to live opponents and picks the one at the position matching the count of
     * those not ahead. Smaller fields and game mode 5 use simpler or random picks.
     */
    private int findTarget() {
        int behind = 0;
        for (int i = 0; i < RaceGame.racerCount; i++) {
            RaceGame.sortedGaps[i] = 0;
            RaceGame.gaps[i] = 0;
        }

        if (RaceGame.racerCount == 5) {
            for (int i = 0; i < RaceGame.racerCount; i++) {
                // Dead racers, and allies outside mode 5, are entered as -1 and counted as behind.
                // Live opponents get their gap, positive when they are ahead. Example: gaps [-1,
                // 300, -500, 2000, -1] count 3 behind.
                if (RaceGame.racers[i].health > 0 && (RaceGame.gameMode == 5 || RaceGame.racers[i].team != team)) {
                    RaceGame.gaps[i] = -distanceTo(RaceGame.racers[i]);
                    behind += RaceGame.gaps[i] <= 0 ? 1 : 0;
                } else {
                    RaceGame.gaps[i] = -1;
                    behind++;
                }
                RaceGame.sortedGaps[i] = RaceGame.gaps[i];
            }

            // The count is clamped to a valid index of sortedGaps.
            if (behind > RaceGame.racerCount - 1)
                behind = RaceGame.racerCount - 1;
            RaceGame.sort(RaceGame.sortedGaps);
            int i = 0;
            while (i < RaceGame.racerCount) {
                if (RaceGame.gaps[i] != RaceGame.sortedGaps[behind]) {
                    i++;
                    continue;
                }
                // The player's pick is rejected when it is an invalid -1 entry, and any pick is
                // rejected when it is on the same team; the fallback below then decides.
                if ((kind != 1 || RaceGame.gaps[i] != -1) && team != RaceGame.racers[i].team)
                    return i;
                break;
            }
            for (int j = 0; j < RaceGame.racerCount; j++) {
                if (RaceGame.gameMode == 5) {
                    int pick;
                    // Mode 5 rerolls until the pick differs from this racer's own slot. The player
                    // turns a -1 into slot 1.
                    for (pick = RaceGame.random(-1, 5); pick == slot; pick = RaceGame.random(-1, 5)) {
                    }
                    if (pick == -1 && kind == 1)
                        pick = 1;
                    return pick;
                }
                // Otherwise a racer on a non-zero team aims at the player, and everyone else takes
                // the first live opponent, or slot 0 when none is found.
                if (team != 0 && kind != 1)
                    return -1;
                if (RaceGame.racers[j].team != team && RaceGame.racers[j].health > 0)
                    return j;
            }
            return 0;
        }
        // With fewer than five racers, team 0 takes slot 1, and others roll among 0..3, where a
        // roll of 1 or a dead pick means the player.
        if (team == 0)
            return 1;
        int pick = RaceGame.random(0, 3);
        if (pick == 1)
            return -1;
        if (RaceGame.racers[pick].health == 0)
            return -1;
        return pick;
    }

    /**
     * Lean step per tick. Example: dt 4096 gives (998 * 4096 >> 12) >> 1 = 499.
     */
    private static int scaleDelta(int i) {
        return (998 * i >> 12) >> 1;
    }

    /**
     * Above speed 5688, held steering leans the car by scaleDelta(dt) in its direction, clamped to
     * plus or minus 190. Otherwise leanSmooth closes half its gap to lean.
     */
    private void applyDrift(int dt) {
        int amount = scaleDelta(dt);
        int dir = 0;
        if (lastSteerInput != 0)
            dir = lastSteerInput > 0 ? 1 : -1;
        int change = dir * amount;
        if (change != 0 && speed > 5688) {
            lean += change;
            leanSmooth += change;
            if (lean < -190)
                lean = -190;
            if (leanSmooth < -190)
                leanSmooth = -190;
            if (lean > 190)
                lean = 190;
            if (leanSmooth > 190)
                leanSmooth = 190;
        } else {
            int diff = lean - leanSmooth;
            leanSmooth += diff >> 1;
        }
    }

    /**
     * Moves the shared view lean a quarter of the way toward leanSmooth without passing it.
     * Example: leanSmooth 100 and viewLean 20 give 40.
     */
    private void smoothLean() {
        int i = leanSmooth - RaceGame.viewLean;
        RaceGame.viewLean += i >> 2;
        if (i > 0 && RaceGame.viewLean > leanSmooth) {
            RaceGame.viewLean = leanSmooth;
            return;
        }
        if (i < 0 && RaceGame.viewLean < leanSmooth)
            RaceGame.viewLean = leanSmooth;
    }

    /**
     * Re-rolls the player's bob when its timer expires. The refill is shorter when steering
     * harder: 1228 straight, 819 at steerDir plus or minus 1, 409 at plus or minus 2.
     */
    final void updateBob(int dt) {
        bobTimer -= dt;
        if (bobTimer <= 0) {
            bobPhase = RaceGame.random(-1, 2);
            if (steerDir == 0)
                bobTimer += 1228;
            else
                bobTimer += Math.abs(steerDir) == 1 ? 819 : 409;
        }
    }

    /**
     * Draws the name tag of a team-1 racer, 20 pixels lower when drawn at scale under 2000.
     */
    private void drawLabel(int x, int y) {
        if (team == 1) {
            if (scale >= 800 && scale < 2000) {
                RaceGame.drawSprite(RaceGame.nameTags[spriteType], x, y + 20, false);
                return;
            }
            if (scale < 800) {
                RaceGame.drawSprite(RaceGame.nameTags[spriteType], x, y + 20, false);
                return;
            }
            RaceGame.drawSprite(RaceGame.nameTags[spriteType], x, y, false);
        }
    }

    public final void draw(Graphics g) {
        // Any exception while drawing is caught and ignored, so that object is skipped for the
        // frame.
        try {
            switch (kind) {
                case 1:
                    drawCar(projX, projY);
                    return;
                case 2:
                    drawEntity(projX, projY, scale);
                    return;
                case 3:
                    drawIcon(projX, projY, scale);
                    return;
                case 5:
                    drawSpecial(projX, projY, scale);
                    return;
                default:
                    drawParts(g, false);
                    break;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Draws a scaled sprite whose index is 18 plus the current sequence's start relative to the
     * first sequence, plus the step, then advances the animation.
     */
    private void drawSpecial(int x, int y, int size) {
        short first = sequenceRanges[animSet][0];
        RaceGame.drawScaled(18 + (sequenceRanges[animSet][frame] - first) + frameStep, size, x, y, 0, 0);
        advanceFrame();
    }

    /**
     * Draws the player car lifted by the bob. A wreck shows the spin frames; otherwise the body is
     * drawn with smoke in nitro gears. The shared effect is drawn while airborne or below gear 2.
     */
    private void drawCar(int x, int y) {
        int drawY = y + bobPhase;
        if (wrecked) {
            drawSpin(x, drawY);
        } else {
            short bodyFrame;
            // Body frame -1 when straight, stats[11] for an even steerDir and stats[10] for an odd
            // one.
            if (steerDir == 0)
                bodyFrame = -1;
            else
                bodyFrame = stats[(steerDir & 1) == 1 ? 10 : 11];

            drawBody(x, drawY, bodyFrame);
            int flags = 0;
            if (gear > 1)
                flags = 2;
            drawSmoke(flags);
        }
        if (height != 0 || gear <= 1) {
            drawEffect(x, drawY);
        }
    }

    private void drawSmoke(int flags) {
        if ((flags & 2) != 0) {
            // Racers use this to overwrite gear from their scale, 2 when near and 3 when far, so
            // the smoke frames match their size.
            if (kind != 1) {
                if (scale > 800)
                    gear = 2;
                else
                    gear = 3;
            }
            // The frames alternate each game frame to flicker.
            int upper = (gear == 2 ? 78 : 76) + (RaceGame.frameCounter & 1);
            int lower = (gear == 2 ? 74 : 72) + (RaceGame.frameCounter & 1);
            RaceGame.effectSprite.drawAt(RaceGame.graphics, projX, projY, upper);
            RaceGame.effectSprite.drawAt(RaceGame.graphics, projX, projY, lower);
        }
    }

    private void drawBody(int x, int y, int bodyFrame) {
        // The pose returns to straight while weapon frame 10 plays.
        if (RaceGame.weaponSprite.frame == 10 && actionType != -1)
            pose = 4;
        // Pose changes go to both the player sprite and its overlay, which is offset by
        // overlayOffset.
        if (lastPose != pose) {
            lastPose = pose;
            RaceGame.player.setFrame(lastPose);
            RaceGame.playerOverlay.setFrame(lastPose + RaceGame.overlayOffset);
        }
        RaceGame.graphics.setClip(0, 0, 240, 320);
        int drawY = y;
        // The recoil kick is skipped while shielded.
        if (shieldTimer == 0)
            drawY = clampRecoil(drawY, 12);
        RaceGame.drawSprite(RaceGame.player, x, drawY, true);
        // Types 7 and 5 draw the weapon under the overlay; other types draw it on top.
        if (kind == 1 && (actionType == 7 || actionType == 5)) {
            drawTarget(RaceGame.weaponSprite, x, drawY);
            RaceGame.drawSprite(RaceGame.playerOverlay, x, drawY, true);
        } else {
            RaceGame.drawSprite(RaceGame.playerOverlay, x, drawY, true);
            drawTarget(RaceGame.weaponSprite, x, drawY);
        }
        // Hit reactions, popups and the drift lines are drawn at the unshifted y.
        resolveHit(RaceGame.player, RaceGame.hitSprite, RaceGame.impactSprite, x, y);
        drawScorePops(x, y);
        drawDamage(x, y);
        if (height == 0)
            drawSpeedLines(RaceGame.graphics);
        // Game state 38 also draws a marker and the character's icon 70 pixels above the car.
        if (RaceGame.gameState == 38) {
            RaceGame.hudSprite.drawFrame(RaceGame.graphics, x, y - 70, 111, 4);
            RaceGame.hudSprite.drawFrame(RaceGame.graphics, x, y - 70, 22 + RaceGame.character, 7);
        }
    }

    /**
     * Refreshes target highlights for the weapon under the cursor. With no weapons, everything
     * clears. Kinds 10 and 3 mark the findTarget pick, and kind 7 for character 2 locks every
     * racer within 1000 along the track. Other kinds clear the mark.
     */
    private void updateTargets() {
        if (!RaceGame.weaponSlots[0] && !RaceGame.weaponSlots[1] && !RaceGame.weaponSlots[2] && !RaceGame.weaponSlots[3]) {
            for (int i = 0; i < RaceGame.racerCount; i++)
                lockFlags[i] = -1;

            cachedTarget = -1;
            return;
        }
        if (RaceGame.weaponItems[RaceGame.weaponCursor] - 8 == 10 || RaceGame.weaponItems[RaceGame.weaponCursor] - 8 == 3) {
            targetSlot = findTarget();
            cachedTarget = targetSlot;
            return;
        }

        if (RaceGame.weaponItems[RaceGame.weaponCursor] - 8 == 7 && RaceGame.character == 2) {
            for (int i = 0; i < RaceGame.racerCount; i++) {
                int gap = trackDistance(lap, segment, segOffset, RaceGame.racers[i].prevLap, RaceGame.racers[i].prevSegment, RaceGame.racers[i].prevSegOffset);
                if (gap > -1000 && gap < 1000)
                    lockFlags[i] = 1;
                else
                    lockFlags[i] = -1;
            }
        } else {
            cachedTarget = -1;
            return;
        }
    }

    private void drawSpeedLines(Graphics g) {
        // The bottom ends of the lines skew with steering, scaled by speedLineScale over 2^18.
        int offset = -(steerAngle * RaceGame.speedLineScale >> 18);
        g.setColor(68, 68, 34);
        // Drawn only while drifting and before the race ends.
        if (drifting && !RaceGame.raceOver) {
            for (int k = 0; k < 10; k++) {
                g.drawLine(116 + k, 300, 116 + k + offset, 320);
                if (k < 8)
                    g.drawLine(134 + k, 296, 138 + k + offset, 320);
                if (k < 4)
                    g.drawLine(102 + k, 293, 98 + k + offset, 320);
            }
        }
    }

    private static void drawScorePops(int x, int y) {
        for (int n = 0; n < scorePops.length; n++)
            if (scorePops[n] != 0) {
                // The frame grows with age: 74 up to 25, 75 from 26 to 39, and 76 from 40.
                int popFrame = 74;
                if (scorePops[n] > 25 && scorePops[n] < 40)
                    popFrame = 75;
                else if (scorePops[n] >= 40)
                    popFrame = 76;

                // A popup first rises for 20 units, then moves left and down. Example: age 28
                // draws at x - 28, y + 8.
                RaceGame.impactSprite.drawFrame(RaceGame.graphics, scorePops[n] > 20 ? x - scorePops[n] : x, scorePops[n] > 20
                        ? y + scorePops[n] - 20 : y - scorePops[n], popFrame, 7);
                // Each draw ages the popup by 8, and it is cleared after 60.
                scorePops[n] += 8;
                if (scorePops[n] > 60)
                    scorePops[n] = 0;
            }
    }

    /**
     * Draws damage popups at the car. Positive damage and healing use separate digit and icon
     * frames, larger after age 50. Popups drift away from the road side the car is on, at most 30
     * pixels.
     */
    private void drawDamage(int x, int y) {
        for (int n = 0; n < damageNums.length; n++)
            if (damageNums[n] != 0) {
                if (damageDisplay > 0) {
                    RaceGame.drawNumber(RaceGame.hudSprite, lateral > 0 ? damageNums[n] > 30 ? x - 30 : x - damageNums[n] : damageNums[n] > 30 ? x + 30 : x + damageNums[n], y - damageNums[n], damageNums[n] > 50 ? 15 : 10, damageDisplay, damageNums[n] > 50 ? 100 : 78);
                    RaceGame.hudSprite.drawAt(RaceGame.graphics, lateral > 0 ? damageNums[n] > 30 ? x - 42 : x - damageNums[n] - 10 : damageNums[n] > 30 ? x + 16 : x + damageNums[n] - 12, y - damageNums[n], damageNums[n] > 50 ? 110 : 88);
                } else
                if (damageDisplay < 0) {
                    RaceGame.drawNumber(RaceGame.hudSprite, lateral > 0 ? damageNums[n] > 30 ? x - 30 : x - damageNums[n] : damageNums[n] > 30 ? x + 30 : x + damageNums[n], y - damageNums[n], damageNums[n] > 50 ? 15 : 10, -damageDisplay, damageNums[n] > 50 ? 89 : 67);
                    RaceGame.hudSprite.drawAt(RaceGame.graphics, lateral > 0 ? damageNums[n] > 30 ? x - 42 : x - damageNums[n] - 10 : damageNums[n] > 30 ? x + 16 : x + damageNums[n] - 12, y - damageNums[n], damageNums[n] > 50 ? 99 : 77);
                }
                // Age sequence: doubling up to 32, then +1 to 40, then +10 until past 90. Example:
                // 1, 2, 4, 8, 16, 32, 33 … 40, 50 … 100, then cleared.
                if (damageNums[n] <= 30)
                    damageNums[n] *= 2;
                else if (damageNums[n] > 90)
                    damageNums[n] = 0;
                else if (damageNums[n] < 40)
                    damageNums[n]++;
                else
                    damageNums[n] += 10;
            }
    }

    /**
     * Returns y raised by the recoil kick. Above flashDuration the timer only counts down as a
     * delay. At flashDuration, y rises by flashTimer plus 3 or 5 times shakeAmp (3 when flashBig),
     * with shakeAmp stepped by flashFrame, and frame 7 (player) or 6 (others) triggers a shake.
     * Once the kick is no longer positive, the state resets.
     */
    private int clampRecoil(int y, int limit) {
        if (flashTimer > 0 && flashTimer + (flashBig ? 3 : 5) * shakeAmp > 0) {
            if (flashTimer > flashDuration) {
                flashTimer--;
                flashFrame = 0;
            } else {
                y -= flashTimer + (flashBig ? 3 : 5) * shakeAmp;
                if (shakeAmp < limit * 4 && flashTimer == flashDuration) {
                    shakeAmp += limit - (flashBig ? 3 : 5) * flashFrame;
                    if (shakeAmp == limit * (flashBig ? 2 : 4))
                        flashTimer = flashDuration - 1;
                } else
                if (flashTimer == flashDuration - 1)
                    shakeAmp -= limit - (flashBig ? 3 : 5) * flashFrame;

                flashFrame++;
                if (flashFrame == 7 && kind == 1 || flashFrame == 6 && kind != 1)
                    RaceGame.shake(1638, 0, 3, 4);
            }
        } else {
            flashTimer = 0;
            shakeAmp = 0;
            flashBig = false;
        }
        return y;
    }

    /**
     * Plays a hit on src and settles its damage. Player phases other than 0, 1 and 2 show the
     * pickup effect instead. With a hit pending, the hit sprite plays first; then a shield absorbs
     * the damage, or the impact plays and starts the recoil. The damage lands when the impact
     * finishes or src is off screen.
     */
    private void resolveHit(RacerCar src, RacerCar hit, RacerCar anim, int x, int y) {
        if (RaceGame.player.actionPhase != 0 && RaceGame.player.actionPhase != 2 && RaceGame.player.actionPhase != 1 && src == RaceGame.player) {
            RaceGame.drawSprite(RaceGame.pickupFx, x, y, true);
            return;
        }
        if (src.hitFlag) {
            if (!hit.finished) {
                RaceGame.drawSprite(hit, x, y, true);
            } else if (shieldTimer > 0) {
                shieldTimer -= pendingDamage;
                src.hitFlag = false;
                recoilFlag = false;
            } else {
                shieldTimer = 0;
                RaceGame.drawSprite(anim, x, y, true);
                // Recoil starts once per hit, only for impact frames below 13 or from 36 on, with
                // a shorter delay from 36 on.
                if (flashTimer == 0 && !recoilFlag && (anim.frame < 13 || anim.frame >= 36)) {
                    flashTimer = flashDuration + 15;
                    if (anim.frame >= 36)
                        flashTimer = flashDuration + 1;
                    recoilFlag = true;
                }
            }
            int gap = trackDistance(src.lap, src.segment, src.segOffset, RaceGame.player.prevLap, RaceGame.player.prevSegment, RaceGame.player.prevSegOffset);
            // Settling applies the damage, slows src for 3 seconds and sets feedback bits 2 and 4.
            if (anim.finished || gap < -500 || gap > 6500) {
                System.out.println("actorPlayer " + src.slot + "   m_lifeReduce " + pendingDamage);
                src.takeDamage(pendingDamage);
                pendingDamage = 0;
                src.hitFlag = false;
                src.actionPhase = 3;
                src.actionStart = System.currentTimeMillis();
                recoilFlag = false;
                RaceGame.feedbackFlags |= 6;
            }
        }
    }

    /**
     * Draws attack overlays on car: the shield frame (smaller for distant racers), then the attack
     * sprite. The chase frames 10 and 11 pace the chased racer to the player's speed and hide the
     * overlay with a 1 by 1 clip.
     */
    private void drawTarget(RacerCar car, int x, int y) {
        if (shieldTimer > 0) {
            int sizeStep = 0;
            if (kind != 1) {
                if (scale > 800 && scale < 2000)
                    sizeStep = 1;
                else if (scale < 800)
                    sizeStep = 2;
            }
            car.drawFrame(RaceGame.graphics, (short) x, (short) y, effectFrame + sizeStep, 6);
        }

        RaceGame.graphics.setClip(0, 0, 240, 320);
        if (actionType != -1) {
            // Shields, and racers' drop and speed attacks, draw nothing more and restore the
            // overlay.
            if (actionType == 1 || actionType == 6) {
                RaceGame.playerOverlay.clearClip();
                return;
            }
            if (kind != 1 && (actionType == 0 || actionType == 5)) {
                RaceGame.playerOverlay.clearClip();
                return;
            }
            if (car.frame == 10) {
                if (RaceGame.player.hasTarget) {
                    RaceGame.drawSprite(RaceGame.chaseSprite, x, y, true);
                    // Frame 10 keeps the chased racer just slower than the player; frame 11
                    // matches its speed.
                    RaceGame.racers[targetIndex].speed = RaceGame.player.speed - 1000;
                    RaceGame.playerOverlay.setClipRect(0, 0, 1, 1);
                    return;
                }
            } else if (car.frame == 11) {
                if (RaceGame.player.hasTarget) {
                    RaceGame.drawSprite(RaceGame.chaseSprite, x, y, true);
                    RaceGame.racers[targetIndex].speed = RaceGame.player.speed;
                    RaceGame.playerOverlay.setClipRect(0, 0, 1, 1);
                    return;
                }
            } else {
                // The player's type 9 draws the chase sprite in place of the weapon.
                if (actionType == 9 && kind == 1) {
                    RaceGame.drawSprite(RaceGame.chaseSprite, x, y, true);
                    RaceGame.playerOverlay.setClipRect(0, 0, 1, 1);
                    return;
                }
                RaceGame.playerOverlay.clearClip();
                RaceGame.drawSprite(car, x, y, true);
            }
        }
    }

    /**
     * Draws a crash spin by spinTimer band. Above 10752, and below 6144, only the player draws its
     * body frame. Between them an effect plays across exactly the band, since 10752 - 6144 is
     * 4608.
     */
    private void drawSpin(int x, int y) {
        int useBody = 1;
        short bodyFrame = -1;
        int effect;
        if (spinTimer > 10752) {
            bodyFrame = stats[11];
            if (lateral < 0)
                effect = 4;
            else
                effect = 0;
        } else if (spinTimer > 6144) {
            // The effect sequence depends on which side of the road the car is on.
            effect = lateral < 0 ? 0 : 1;
            useBody = 0;
        } else {
            bodyFrame = stats[11];
            if (lateral < 0)
                effect = 6;
            else
                effect = 7;
        }
        if (useBody != 0) {
            if (kind == 1) {
                drawBody(x, y, bodyFrame);
                return;
            }
            if (effect == 6 || effect == 0)
                return;
        } else {
            drawAtTime(RaceGame.effectSprite, effect, x, y, 10752 - spinTimer, 4608);
        }
    }

    /**
     * Lines every racer up around the player's position for a new race and resets slot, activity,
     * lateral, speed, rank and team.
     */
    static void resetRace() {
        for (int i = 0; i < RaceGame.racerCount; i++) {
            // Racers start (5120 - 1000 * i) / 2 ahead of the player: 2560 for slot 0 down to 560
            // for slot 4.
            RaceGame.racers[i].placeAt(RaceGame.player.lap, RaceGame.player.segment, RaceGame.player.segOffset, (5120 - 1000 * i) >> 1);
            // In the tutorial, even slots start 19860, 13240 and 6620 ahead, and odd slots far
            // ahead at 105120.
            if (RaceGame.tutorialMode) {
                if (i % 2 == 0)
                    RaceGame.racers[i].placeAt(RaceGame.player.lap, RaceGame.player.segment, RaceGame.player.segOffset, 6620 * (3 - i / 2));
                else
                    RaceGame.racers[i].placeAt(RaceGame.player.lap, RaceGame.player.segment, RaceGame.player.segOffset, 105120);
            }
            RaceGame.racers[i].slot = i;
            RaceGame.racers[i].active = true;
            // Even slots start at -280 sideways, odd slots at 280.
            RaceGame.racers[i].lateral = 280 * (i % 2 == 0 ? -1 : 1);
            RaceGame.racers[i].speed = 0;
            RaceGame.racers[i].restoreRank();
            // With five racers the even slots form team 1; with other counts the odd slots do.
            // Mode 5 puts everyone on team 1.
            if (i % 2 == (RaceGame.racerCount == 5 ? 0 : 1))
                RaceGame.racers[i].team = 1;
            if (RaceGame.gameMode == 5)
                RaceGame.racers[i].team = 1;
        }
    }

    private void drawEntity(int x, int y, int size) {
        // Drawing also takes dead or wrecked racers out of play.
        if (health == 0)
            active = false;
        if (wrecked) {
            drawSpin(x, y);
            health = 0;
            active = false;
            // The crash starts at 12288, so effect 19 plays over its first 819.
            if (spinTimer > 11469) {
                drawAtTime(RaceGame.effectSprite, 19, x, y, 12288 - spinTimer, 819);
                return;
            }
        } else {
            int flip;
            // Near racers (size at least 4096) flip to face their steering; far ones never flip.
            if (size < 4096) {
                flip = 0;
            } else {
                flip = steerDir < 0 ? 0 : 1;
            }
            int drawY = y;
            int limit = flashBig ? 6 : 10;
            if (shieldTimer == 0)
                drawY = clampRecoil(drawY, limit);
            // An odd damageFlash count tints the sprite on alternate ticks.
            RaceGame.drawScaled(spriteKey, size, x, drawY, flip, damageFlash % 2 == 1 ? 0xffff0000 : 0);

            RaceGame.graphics.setClip(0, 0, 240, 320);
            if (actionType != -1) {
                drawTarget(RaceGame.racerFx[slot], x, drawY);
            }
            // Hit reactions and highlight use the unshifted y; damage, label and smoke follow the
            // recoil.
            resolveHit(RaceGame.racers[slot], RaceGame.racerHitSprites[slot], RaceGame.racerImpactSprites[slot], x, y);
            drawHighlight(x, y);
            drawDamage(x, drawY);
            if (RaceGame.gameMode == 1)
                drawLabel(x, drawY);
            // A racer in the speed phase 4 shows nitro smoke.
            int smoke = 0;
            if (actionPhase == 4)
                smoke = 2;
            drawSmoke(smoke);
            if (!RaceGame.raceOver && slot >= 0)
                drawHud(x, y, size);
        }
    }

    /**
     * Draws the target mark on this racer when updateTargets picked or locked it, using the
     * smaller frame for distant racers.
     */
    private void drawHighlight(int x, int y) {
        if (cachedTarget == slot || lockFlags[slot] == 1) {
            int sizeStep = 0;
            if (RaceGame.racers[slot].scale < 2000)
                sizeStep = 2;
            if (RaceGame.racerHitSprites[slot].frame != 3 + sizeStep)
                RaceGame.racerHitSprites[slot].setFrame(3 + sizeStep);
            RaceGame.drawSprite(RaceGame.racerHitSprites[slot], x, y, true);
        }
    }

    /**
     * Draws sprite 0 when targetSpeed is negative, otherwise sprite 1.
     */
    private void drawIcon(int x, int y, int size) {
        if (targetSpeed < 0) {
            RaceGame.drawScaled(0, size, x, y, 0, 0);
            return;
        }
        RaceGame.drawScaled(1, size, x, y, 0, 0);
    }

    /**
     * Draws a racer's overlay. Racers no more than 300 behind the player get a marker, icon and,
     * outside mode 5, a 52-pixel health bar scaled by health / maxHealth, placed 92 pixels up at
     * natural size. Racers further behind get a bottom-edge marker instead.
     */
    private void drawHud(int x, int y, int size) {
        int gap = distanceTo(RaceGame.player);
        RaceGame.graphics.setColor(kind == 2 ? 0xff0000 : 0xff);
        if (RaceGame.hideMarkers)
            return;
        if (gap > -300) {
            if (kind == 2) {
                RaceGame.hudSprite.drawFrame(RaceGame.graphics, x, y + (-92 * size >> 12), 111, 5);
                RaceGame.hudSprite.drawFrame(RaceGame.graphics, x, y + (-92 * size >> 12), iconBase + 22, 7);
                if (RaceGame.gameMode != 5) {
                    RaceGame.graphics.setClip(0, 0, 240, 320);
                    RaceGame.graphics.setColor(0xff0000);
                    RaceGame.graphics.fillRect(x - 26, y + (-92 * size >> 12) + 5, 52 * health / maxHealth, 3);
                }
            }
        } else {
            // off-screen racers behind are shown as a marker at the bottom edge
            if (size > 8192)
                x = (x << 13) / size;
            // The triangle's tip sits on the bottom edge with a 12-pixel base 6 pixels above.
            // Above size 8192 the x is first scaled by 8192 / size.
            RaceGame.drawMarker(x, 320, x + 6, 314, x - 6, 314);
        }
    }

    /**
     * Moves the animation on one tick. When frameTimer runs out it steps forward, and at the end
     * it either wraps or, when not looping, sets finished. It then loads the new step's frame,
     * timer and offsets.
     */
    private void advanceFrame() {
        if (animSet == -1)
            return;
        if (finished)
            return;
        frameTimer--;
        if (frameTimer > 0)
            return;
        frameStep++;
        short offset = sequenceRanges[animSet][frame];
        int count = sequenceRanges[animSet][frame + 1] - offset;
        if (frameStep >= count) {
            // A finished sequence stays on its last step. restartable turns looping back on for
            // the next start.
            if (!looping) {
                finished = true;
                if (restartable)
                    looping = true;
                return;
            }
            frameStep = 0;
        }
        frameIndex = frameIds[animSet][offset + frameStep] & 0xff;
        frameTimer = frameTimes[animSet][offset + frameStep] & 0xff;
        // A zero-time step lasts one tick and makes the sequence finish when it next reaches its
        // end.
        if (frameTimer == 0) {
            looping = false;
            restartable = true;
        }
        offsetX = frameOffsets[animSet][offset + frameStep << 1];
        offsetY = frameOffsets[animSet][(offset + frameStep << 1) + 1];
    }

    /**
     * Number of parts in frame i, four shorts each.
     */
    private int getPartCount(int i) {
        short first = partRanges[animSet][i];
        short last = partRanges[animSet][i + 1];
        return last - first >> 2;
    }

    /**
     * Writes part's x and y offsets and its tile size into rect.
     */
    private void getPartBounds(int[] rect, int part, int frame) {
        short[] parts = partData[animSet];
        int offset = partRanges[animSet][frame] + part * 4;
        short tile = parts[offset + 0];
        short[] rects = regionRects[animSet];
        rect[0] = parts[offset + 2];
        rect[1] = parts[offset + 1];
        int rectOffset = tile * 4;
        rect[2] = rects[rectOffset + 2];
        rect[3] = rects[rectOffset + 3];
    }

    /**
     * Number of steps in sequence i.
     */
    private int getFrameLength(int i) {
        short first = sequenceRanges[animSet][i];
        short last = sequenceRanges[animSet][i + 1];
        return last - first;
    }

    /**
     * Bounding box of a frame placed at targetX,targetY. Flag 1 mirrors it horizontally and flag 2
     * vertically. An empty frame gives all zeros.
     */
    public final void getBounds(int[] rect, int frame, int targetX, int targetY, int flags) {
        int partCount = getPartCount(frame);
        rect[3] = 0;
        rect[2] = 0;
        rect[1] = 0;
        rect[0] = 0;
        if (partCount <= 0)
            return;
        // The union starts from an empty box at the origin, so the origin is always inside.
        // Example: parts (-10, -20, 30, 40) and (5, 0, 10, 10) give (-10, -20, 30, 40).
        int minX = 0;
        int minY = 0;
        int width = 0;
        int height = 0;
        for (int i = 0; i < partCount; i++) {
            getPartBounds(rect, i, frame);
            int clipX = Math.min(minX, rect[0]);
            int clipY = Math.min(minY, rect[1]);
            int clipW = Math.max(minX + width, rect[0] + rect[2]) - clipX;
            int clipH = Math.max(minY + height, rect[1] + rect[3]) - clipY;
            minX = clipX;
            minY = clipY;
            width = clipW;
            height = clipH;
        }

        if ((flags & 1) != 0)
            rect[0] = targetX - (minX + width);
        else
            rect[0] = targetX + minX;
        if ((flags & 2) != 0)
            rect[1] = targetY - (minY + height);
        else
            rect[1] = targetY + minY;
        rect[2] = width;
        rect[3] = height;
    }

    /**
     * Draws a frame with mode 0.
     */
    public final void drawAt(Graphics g, int x, int y, int part) {
        drawFrame(g, x, y, part, 0);
    }

    /**
     * Draws frame part (an index into partRanges) at x,y plus the current step's offsets. Sheet
     * tiles are drawn with mode, and image regions are cut to the image bounds.
     */
    public final void drawFrame(Graphics g, int x, int y, int part, int mode) {
        int baseX = x;
        int baseY = y;
        int imageWidth = 0;
        int imageHeight = 0;
        Image image = null;
        SpriteSheet spritesheet = null;
        if (usesSheet) {
            spritesheet = sheet;
        } else if (usesImage) {
            image = this.image;
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        }
        int srcX = 0;
        int srcY = 0;
        int srcW = 0;
        int srcH = 0;
        short[] parts = partData[animSet];
        short[] rects = regionRects[animSet];
        short start = partRanges[animSet][part];
        short end = partRanges[animSet][part + 1];
        for (int p = start; p < end; p += 4) {
            int tile = parts[p] & 0xff;
            int flags = parts[p + 3] & 0xff;
            // Sheet tiles take their size from frameSizes, two unsigned bytes per tile.
            if (usesSheet) {
                int sizeIdx = tile * 2;
                srcW = spritesheet.frameSizes[sizeIdx] & 0xff;
                srcH = spritesheet.frameSizes[sizeIdx + 1] & 0xff;
            } else if (usesImage) {
                tile <<= 2;
                srcX = rects[tile + 1] & 0xff;
                srcY = rects[tile + 0] & 0xff;
                srcW = rects[tile + 2] & 0xff;
                srcH = rects[tile + 3] & 0xff;
            }
            int anchorX = baseX + offsetX;
            int anchorY = baseY + offsetY;
            int drawX;
            // Mirroring flips the part's offset around the anchor and toggles the matching flag
            // bit, so the tile itself is flipped too.
            if ((flipFlags & 1) != 0) {
                drawX = anchorX - parts[p + 2];
                flags ^= 1;
            } else {
                drawX = anchorX + parts[p + 2];
            }
            int drawY;
            if ((flipFlags & 2) != 0) {
                drawY = anchorY - parts[p + 1];
                flags ^= 2;
            } else {
                drawY = anchorY + parts[p + 1];
            }
            int clipW;
            int clipH;
            // Flag 4 swaps width and height for the clip.
            if ((flags & 4) != 0) {
                clipW = srcH;
                clipH = srcW;
            } else {
                clipW = srcW;
                clipH = srcH;
            }
            int transform;
            // Flip bits map onto the MIDP Sprite transforms: horizontal to TRANS_MIRROR (2),
            // vertical to TRANS_MIRROR_ROT180 (1), both to TRANS_ROT180 (3). Any other combination
            // draws untransformed.
            switch (flags) {
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                default:
                    transform = 0;
                    break;
            }
            if (usesSheet) {
                // Each part is clipped to its own rectangle unless the override rectangle is set.
                if (clipOverride)
                    g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                else
                    g.setClip(drawX, drawY, clipW, clipH);
                spritesheet.drawTileMode(g, tile, drawX, drawY, transform, mode);
            } else if (usesImage) {
                // Source regions running past the image are cut to fit, and regions left empty are
                // skipped. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                if (srcX + srcW > imageWidth)
                    srcW = imageWidth - srcX;
                if (srcY + srcH > imageHeight)
                    srcH = imageHeight - srcY;
                if (srcW > 0 && srcH > 0) {
                    if (clipOverride)
                        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    else
                        g.setClip(drawX, drawY, clipW, clipH);
                    g.drawRegion(image, srcX, srcY, srcW, srcH, transform, drawX, drawY, 20);
                }
            }
        }
    }

    /**
     * Same as renderToBuffer with rowOffset 0.
     */
    final void fillBuffer(int[] buffer, int x, int y, int stride, int rowOffset, int part) {
        renderToBuffer(buffer, x, y, stride, 0, part);
    }

    /**
     * Copies the parts of frame part from the sprite sheet's pixel arrays into an int buffer of
     * row width stride. Only sheet-backed sprites write anything, and with neither source it
     * returns at once.
     */
    final void renderToBuffer(int[] buffer, int x, int y, int stride, int rowOffset, int part) {
        int baseX = x;
        int baseY = y;
        Image image = null;
        int fromSheet = 0;
        SpriteSheet spritesheet = null;
        if (usesSheet)
            spritesheet = sheet;
        else if (usesImage)
            image = this.image;
        if (spritesheet != null)
            fromSheet = 1;
        else if (image == null)
            return;
        short[] parts = partData[animSet];
        short start = partRanges[animSet][part];
        short end = partRanges[animSet][part + 1];
        for (int p = start; p < end; p += 4) {
            int tile = parts[p] & 0xff;
            int flags = parts[p + 3] & 0xff;
            if (fromSheet == 0)
                tile <<= 2;
            int anchorX = baseX + offsetX;
            int anchorY = baseY + offsetY;
            int drawX;
            if ((flipFlags & 1) != 0) {
                drawX = anchorX - parts[p + 2];
                flags ^= 1;
            } else {
                drawX = anchorX + parts[p + 2];
            }
            int drawY;
            if ((flipFlags & 2) != 0) {
                drawY = anchorY - parts[p + 1];
                flags ^= 2;
            } else {
                drawY = anchorY + parts[p + 1];
            }
            int transform;
            switch (flags) {
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                default:
                    transform = 0;
                    break;
            }
            if (fromSheet != 0) {
                if (transform == 2) {
                    // horizontally mirrored copy
                    for (int row = drawY; row < drawY + spritesheet.frameHeight(tile); row++) {
                        // Writing starts at the right end of the row and walks left as the source
                        // walks right.
                        int dst = row * stride + drawX + spritesheet.frameWidth(tile) - 1;
                        int src = (row - drawY) * spritesheet.frameWidth(tile);
                        for (int col = 0; col < spritesheet.frameWidth(tile); col++) {
                            buffer[dst] = sheet.pixels[tile][src];
                            dst--;
                            src++;
                        }
                    }
                } else {
                    // copy skipping transparent (zero) pixels
                    for (int row = drawY; row < drawY + spritesheet.frameHeight(tile); row++) {
                        int dst = (row + rowOffset) * stride + drawX;
                        int src = (row - drawY) * spritesheet.frameWidth(tile);
                        for (int col = 0; col < spritesheet.frameWidth(tile); col++) {
                            // The palette set is chosen by offsetting the tile by framesPerSet
                            // times paletteIndex.
                            if (spritesheet.pixels[tile + spritesheet.framesPerSet * spritesheet.paletteIndex][src] == 0) {
                                dst++;
                                src++;
                            } else {
                                buffer[dst] = spritesheet.pixels[tile + spritesheet.framesPerSet * spritesheet.paletteIndex][src];
                                dst++;
                                src++;
                            }
                        }
                    }
                    // After copying, the palette's pixel array for any tile outside 11..16 is set
                    // to null; only tiles 11 to 16 keep their pixels for later copies.
                    if (tile < 11 || tile > 16)
                        spritesheet.pixels[tile + spritesheet.framesPerSet * spritesheet.paletteIndex] = null;
                }
            }
        }
    }

    /**
     * Collision test against the player.
     */
    final boolean collidesWithPlayer() {
        return checkCollision(RaceGame.player);
    }

    /**
     * Swept overlap test against other, followed by the response. Pickups apply their effect, kind
     * 7 only reports, and cars exchange steering and speed, separate, take team damage and get
     * knocked. Returns true on contact.
     */
    final boolean checkCollision(RacerCar other) {
        // Stunned objects, the finished race, and height gaps over 100 never collide.
        if (stunned)
            return false;
        if (RaceGame.raceOver)
            return false;
        if (Math.abs(height - other.height) > 100)
            return false;
        short leftWidth;
        short rightWidth;
        short length;
        // Pickups use a fixed 150-wide, 200-long box; cars use their stats, with widths picked by
        // steerDir.
        if (kind == 5) {
            leftWidth = 150;
            rightWidth = 150;
            length = 200;
        } else {
            leftWidth = stats[6 + steerDir];
            rightWidth = stats[6 - steerDir];
            length = stats[9];
        }
        short otherLeftWidth = other.stats[6 + other.steerDir];
        short otherRightWidth = other.stats[6 - other.steerDir];
        short otherLength = other.stats[9];
        int gap = distanceTo(other);
        int prevGap = trackGap(other);

        int near;
        int far;
        // The along-track range swept since the last tick. Example: prevGap -200 and gap 100 give
        // near -200 and far 100 + length. Contact needs otherLength at least near and far at least
        // 0.
        if (prevGap > gap) {
            near = gap;
            far = prevGap + length;
        } else {
            near = prevGap;
            far = gap + length;
        }

        if (otherLength < near || far < 0)
            return false;
        int leftSide = lateral - leftWidth;
        int rightSide = lateral + rightWidth;

        int otherLeftSide;
        int otherRightSide;
        // other's sideways extent also covers its move since the last tick.
        if (other.lateral < other.prevLateral) {
            otherLeftSide = other.lateral - otherLeftWidth;
            otherRightSide = other.prevLateral + otherRightWidth;
        } else {
            otherLeftSide = other.prevLateral - otherLeftWidth;
            otherRightSide = other.lateral + otherRightWidth;
        }
        if (otherRightSide < leftSide || rightSide < otherLeftSide)
            return false;

        if (kind == 7)
            return true;

        // kind 5 is a pickup or hazard. Its action code picks the effect. Afterwards slope and
        // steerScale hold the hit offset and distance.
        if (kind == 5) {
            // Pickups are used up on contact (stunned): action 9 only by the player, and every
            // other action below 20 by anyone.
            if (other.kind == 1 && action == 9)
                stunned = true;
            else
            if (action != 9 && action < 20)
                stunned = true;
            if (other.kind == 1)
                RaceGame.pickupFx.setFrame(0);
            switch (action) {
                case 0:
                    // Cash pickups pay rewards[1] shifted by rewardShift, add to stat 13 and start
                    // a score popup.
                    if (other.kind == 1) {
                        RaceGame.cash += RaceGame.rewards[1] * (1 << RaceGame.rewardShift);
                        RaceGame.statTotals[13] += RaceGame.rewards[6];
                        RaceGame.dirtyFlags |= 0x40;
                        for (int k = 0; k < scorePops.length; k++) {
                            if (scorePops[k] == 0) {
                                scorePops[k] = 1;
                                break;
                            }
                        }
                    }
                    break;
                case 1:
                    // Shields block these hazards. Otherwise the car gets the timed phase 2
                    // (straight steering) or, for action 3, phase 5 (reversed steering).
                    if (other.shieldTimer > 0)
                        break;
                    other.actionPhase = 2;
                    other.actionStart = System.currentTimeMillis();
                    if (other.kind == 1)
                        RaceGame.pickupFx.setFrame(11);
                    if (other.kind == 1)
                        RaceGame.showHint(1);
                    break;
                case 3:
                    if (other.shieldTimer > 0)
                        break;
                    other.actionPhase = 5;
                    other.actionStart = System.currentTimeMillis();
                    if (other.kind == 1)
                        RaceGame.pickupFx.setFrame(11);
                    if (other.kind == 1)
                        RaceGame.showHint(3);
                    break;
                // Item boxes roll an attack for the car through pickAttack and leave play; this
                // group also adds rewards[4] to stat 13.
                case 4:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                    RaceGame.statTotals[13] += RaceGame.rewards[4];
                    RaceGame.dirtyFlags |= 0x40;
                    pickAttack(other);
                    active = false;
                    break;
                case 6:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                    pickAttack(other);
                    active = false;
                    break;
                // Action 8 halves the player's cash and starts phase 7.
                case 8:
                    if (other.shieldTimer > 0)
                        break;
                    if (other.kind == 1) {
                        other.actionPhase = 7;
                        other.actionStart = System.currentTimeMillis();
                        RaceGame.cash /= 2;
                    }
                    if (other.kind == 1)
                        RaceGame.showHint(8);
                    break;
                // Action 9 fills the player's nitro, or gives a racer the 4-second speed phase.
                case 9:
                    if (other.kind == 1) {
                        if (RaceGame.nitro < RaceGame.nitroFill) {
                            RaceGame.nitro = RaceGame.nitroFill;
                            RaceGame.dirtyFlags |= 0x80000;
                        }
                        break;
                    }
                    other.actionPhase = 4;
                    other.actionStart = System.currentTimeMillis();
                    break;
                // Action 11 costs a shield 10, otherwise deals 20, with the player's damage going
                // through the impact animation.
                case 11:
                    if (other.shieldTimer > 0) {
                        other.shieldTimer -= 10;
                        break;
                    }
                    if (other.kind == 1) {
                        attackTarget(-1, 20, 33, 36);
                        break;
                    }
                    other.takeDamage(20);
                    break;
                // Ramps launch the player to height 1300 with at least speed 1000. Racers get the
                // big recoil once.
                case 24:
                case 25:
                case 26:
                    if (other.kind == 1) {
                        other.height = 1300;
                        if (other.speed < 1000)
                            other.speed = 1000;
                        break;
                    }
                    if (other.kind != 1 && other.flashTimer == 0 && !other.recoilFlag) {
                        other.flashBig = true;
                        other.flashTimer = other.flashDuration;
                        other.recoilFlag = true;
                    }
                    break;
                // Action 37 reverses the car's steering for 5 seconds and deals 20 to the player
                // or 10 to a racer; a racer also clears it from play.
                case 37:
                    if (other.shieldTimer <= 0) {
                        other.actionPhase = 5;
                        other.actionStart = System.currentTimeMillis();
                        if (other.kind == 1) {
                            other.takeDamage(20);
                            RaceGame.pickupFx.setFrame(11);
                        } else {
                            other.takeDamage(10);
                            active = false;
                            System.out.println("敌人掉了10血");
                        }
                    }
                    if (other.kind == 1)
                        RaceGame.showHint(37);
                    break;
                default:
                    break;
            }
            slope = other.lateral - lateral;
            steerScale = -distanceTo(other);
            return true;
        }
        // car against car: split the relative motion into a sideways push and a speed exchange
        int moveX = lateral - prevLateral;
        int moveY = moveDelta;
        int otherMoveX = other.lateral - other.prevLateral;
        int otherMoveY = other.moveDelta;
        int dx = moveX - otherMoveX;
        int dy = moveY - otherMoveY;
        // Equal motion would divide by zero, so it is treated as one unit of forward motion.
        int lenSq = dx * dx + dy * dy;
        if (lenSq == 0) {
            dy = 1;
            lenSq = 1;
        }
        // The squared motion split into sideways and forward shares that add up to about 4096.
        // Example: dx 3 and dy 4 give 1474 and 2621.
        int sideShare = (dx * dx << 12) / lenSq;
        int forwardShare = (dy * dy << 12) / lenSq;
        int sideImpact = Math.abs(steerAngle - (other.steerAngle + lastDelta)) * sideShare >> 12;
        int sidePush = sideImpact * 2048 >> 12;
        // The sideways push is at least 500 and follows the sign of the sideways motion.
        if (sidePush < 500)
            sidePush = 500;
        if (dx < 0)
            sidePush = -sidePush;
        int speedImpact = Math.abs(speed - other.speed) * forwardShare >> 12;
        int speedPush = speedImpact * 4096 >> 12;
        // Forward contact exchanges at least 11377 of speed and loses at most 79644 when pushed
        // back.
        if (dy != 0 && speedPush < 11377)
            speedPush = 11377;
        if (dy < 0)
            speedPush = -speedPush;
        if (speedPush < -79644)
            speedPush = -79644;
        steerAngle -= sidePush;
        other.steerAngle += sidePush;
        speed -= speedPush;
        other.speed += speedPush;
        // A car pushed back that is now slower than the other is moved to 30720 above it.
        if (speedPush < 0 && other.speed > speed)
            speed = other.speed + 30720;
        boolean sideHit = false;
        // Mostly forward contact while the cars still overlap sideways moves this car along the
        // track: behind the other when it came from ahead, or back to it when it passed through.
        // Mostly sideways contact within the other's length places the car beside it.
        if (forwardShare > 1024) {
            if (lateral + rightWidth > other.lateral - otherLeftWidth && lateral - leftWidth < other.lateral + otherRightWidth) {
                if (prevGap > 0 && gap < otherLength)
                    advanceTrack(otherLength - gap);
                else
                if (prevGap < 0 && gap > 0)
                    advanceTrack(-gap);
            }
        } else
        if (gap >= 0 && gap <= otherLength) {
            if (prevLateral < other.prevLateral)
                lateral = other.lateral - otherLeftWidth - rightWidth;
            else
                lateral = other.lateral + otherRightWidth + leftWidth;
            sideHit = true;
        }
        // Opposite teams cost this car 10 and reset target choices; the player scores the 10 as
        // damage dealt.
        if (team != other.team) {
            if (other.kind == 1)
                other.targetSlot = -1;
            else
            if (kind == 1)
                targetSlot = -1;
            else
                targetSlot = 1;
            takeDamage(10);
            if (other.kind == 1)
                RaceGame.damageDealt += 10;
        }
        // The car on the left gets knock 2 (side contact) or 3, and the other gets 1; mirrored
        // otherwise. A dead car crashes instead.
        if (lateral < other.lateral) {
            if (health <= 0)
                applyHit(0);
            else
            if (sideHit)
                applyHit(2);
            else
                applyHit(3);
            other.applyHit(1);
        } else {
            if (health <= 0)
                applyHit(0);
            else
            if (sideHit)
                applyHit(1);
            else
                applyHit(3);
            other.applyHit(2);
        }
        return true;
    }

    /**
     * Rolls an attack kind for actor from 1..100 and applies remapping tables of from/to pairs.
     * The player stores item code 8 plus the player's attackKind in the first empty slot; racers
     * keep the kind to fire later.
     */
    private void pickAttack(RacerCar actor) {
        int roll = RaceGame.random(0, 100);
        // Bands: 1–10 → 0, 11–25 → 3, 26–45 → 10, 46–55 → 1, 56–60 → 6, 61–70 → 4, 71–75 → 8,
        // 76–85 → 5, 86–100 → 7. Example: a roll of 30 gives 10. A roll outside 1..100 leaves
        // attackKind as it was.
        if (roll > 0 && roll <= 10) {
            actor.attackKind = 0;
        } else
        if (roll > 10 && roll <= 25) {
            actor.attackKind = 3;
        } else
        if (roll > 25 && roll <= 40) {
            actor.attackKind = 10;
        } else
        if (roll > 40 && roll <= 45) {
            actor.attackKind = 10;
        } else
        if (roll > 45 && roll <= 55) {
            actor.attackKind = 1;
        } else
        if (roll > 55 && roll <= 60) {
            actor.attackKind = 6;
        } else
        if (roll > 60 && roll <= 70) {
            actor.attackKind = 4;
        } else
        if (roll > 70 && roll <= 75) {
            actor.attackKind = 8;
        } else
        if (roll > 75 && roll <= 85) {
            actor.attackKind = 5;
        } else
        if (roll > 85 && roll <= 100) {
            actor.attackKind = 7;
        }
        int[] enemyRemap = RaceGame.itemRemap[7];
        if (actor.kind == 1) {
            int[] remap = RaceGame.itemRemap[RaceGame.character];
            if (RaceGame.playerRank == 5)
                remap = RaceGame.hardItemRemap[RaceGame.character];
            // Pairs are applied in order, so a later pair can remap an earlier result; rank 5 uses
            // the hard table.
            for (int i = 0; i < remap.length; i += 2) {
                if (actor.attackKind == remap[i])
                    actor.attackKind = remap[i + 1];
            }
            // In mode 5, kinds 8 and 4 become 0.
            if (RaceGame.gameMode == 5) {
                if (actor.attackKind != 8 && actor.attackKind != 4) {
                    System.out.println(actor.attackKind + "没换");
                } else {
                    actor.attackKind = 0;
                    System.out.println("换了");
                }
            }
            // The tutorial forces kind 3 at stage 5 and kind 5 at stage 8, moving the script on
            // and setting the next mark.
            if (RaceGame.tutorialMode) {
                if (RaceGame.tutorialStage == 5) {
                    actor.attackKind = 3;
                    RaceGame.tutorialStage = 6;
                    RaceGame.tutorialMark = lap * 200 + segment + 4;
                } else
                if (RaceGame.tutorialStage == 8) {
                    actor.attackKind = 5;
                    RaceGame.tutorialStage = 9;
                    RaceGame.tutorialMark = lap * 200 + segment + 11;
                }
            }
            RaceGame.itemIcon.setFrame(10);
            for (int i = 0; i < RaceGame.weaponSlotCount; i++)
                if (RaceGame.weaponItems[i] == 0) {
                    RaceGame.weaponItems[i] = 8 + RaceGame.player.attackKind;
                    break;
                }
            // weaponsFull follows the last slot's flag.
            if (RaceGame.weaponSlots[RaceGame.weaponSlotCount - 1]) {
                RaceGame.weaponsFull = true;
                return;
            }
            RaceGame.weaponsFull = false;
            return;
        }
        // Racers get no attack during the tutorial.
        if (RaceGame.tutorialMode) {
            actor.attackKind = -1;
            return;
        }
        for (int i = 0; i < enemyRemap.length; i += 2) {
            if (actor.attackKind == enemyRemap[i])
                actor.attackKind = enemyRemap[i + 1];
        }
    }

    /**
     * AI tick. Cruise speed comes from the per-slot table and rank, plus speedOffset, scaled by <<
     * 11. Timed phases, chosen behaviour and physics are applied after it.
     */
    final void updateAi(int dt) {
        if (!active)
            return;
        // After the race, racers match the player's speed and drive straight.
        if (RaceGame.raceOver) {
            targetSpeed = speed = RaceGame.player.speed;
            steerAngle = 0;
            updatePhysics(dt, 0, false);
            steerDir = 0;
            pose = 4;
            return;
        }
        // Positive when this racer is ahead of the player.
        int playerGap = trackDistance(lap, segment, segOffset, RaceGame.player.prevLap, RaceGame.player.prevSegment, RaceGame.player.prevSegOffset);
        // With three racers the rival is slot 1; otherwise a random even slot is rolled whenever
        // the behaviour is reset.
        if (aiMode == 0 && RaceGame.racerCount == 3)
            rivalSlot = 1;
        else
        if (aiMode == 0)
            rivalSlot = RaceGame.random(0, 3) * 2;
        // Team 0 rerolls away from dead rivals while any even slot is alive.
        if (RaceGame.racers[0].health > 0 || RaceGame.racers[2].health > 0 || RaceGame.racers[4].health > 0)
            while (team == 0 && RaceGame.racers[rivalSlot].health <= 0 && !RaceGame.raceOver)
                rivalSlot = RaceGame.random(0, 3) * 2;
        int rivalGap = trackDistance(lap, segment, segOffset, RaceGame.racers[rivalSlot].prevLap, RaceGame.racers[rivalSlot].prevSegment, RaceGame.racers[rivalSlot].prevSegOffset);
        lastSegKey = trackPosition(lap, segment, segOffset);
        int cruise = 0;
        int levelBonus = 0;
        if (RaceGame.settings[23] != 0)
            levelBonus = 2;
        if (RaceGame.gameMode == 5) {
            switch (RaceGame.level) {
                case 0:
                    // Mode 5 adds (level + levelBonus) * 4 for levels 0 to 5; other levels leave
                    // cruise at 0. The addition binds before the shift. Example: table 60 at level
                    // 2 with no bonus gives 61 << 11 = 124928.
                    cruise = RaceGame.aiSpeeds[slot][rankScores[slot][2]] + (RaceGame.level + levelBonus) * 4 - 7 + speedOffset << 11;
                    break;
                case 1:
                    cruise = RaceGame.aiSpeeds[slot][rankScores[slot][2]] + (RaceGame.level + levelBonus) * 4 - 7 + speedOffset << 11;
                    break;
                case 2:
                    cruise = RaceGame.aiSpeeds[slot][rankScores[slot][2]] + (RaceGame.level + levelBonus) * 4 - 7 + speedOffset << 11;
                    break;
                case 3:
                    cruise = RaceGame.aiSpeeds[slot][rankScores[slot][2]] + (RaceGame.level + levelBonus) * 4 - 7 + speedOffset << 11;
                    break;
                case 4:
                    cruise = RaceGame.aiSpeeds[slot][rankScores[slot][2]] + (RaceGame.level + levelBonus) * 4 - 7 + speedOffset << 11;
                    break;
                case 5:
                    cruise = RaceGame.aiSpeeds[slot][rankScores[slot][2]] + (RaceGame.level + levelBonus) * 4 - 7 + speedOffset << 11;
                    break;
                default:
                    break;
            }
        } else {
            // Outside mode 5, cruise is the table value minus 7 plus speedOffset, shifted; the
            // tutorial uses 52 plus speedOffset.
            cruise = RaceGame.aiSpeeds[slot][rankScores[slot][2]] - 7 + speedOffset << 11;
            if (RaceGame.tutorialMode)
                cruise = 52 + speedOffset << 11;
        }
        // Dead racers stop and drop any timed phase.
        if (health == 0) {
            actionPhase = 0;
            cruise = 0;
        }
        // Phase 3 slows a racer by 70 and phase 4 speeds it by 30 until the phase times out, and
        // reaching segment 100 also ends it.
        if (actionPhase > 0) {
            boolean timed = false;
            if (actionPhase == 3) {
                timed = true;
                speedOffset = -70;
            } else
            if (actionPhase == 4) {
                timed = true;
                speedOffset = 30;
            }
            if (System.currentTimeMillis() - actionStart > actionPhase * 1000) {
                actionPhase = 0;
            }

            if (timed && actionPhase == 0) {
                speedOffset = 0;
            }
            if (segment == 100) {
                actionPhase = 0;
                speedOffset = 0;
            }
        }
        // After the final lap, a moving racer announces its finish once, then picks a stop segment
        // from 2 upward and freezes when it gets there.
        if (lap > RaceGame.finalLap) {
            if (stopSegment == 0) {
                if (cruise != 0) {
                    RaceGame.eventType = 0;
                    RaceGame.eventTarget = slot;
                    RaceGame.showEvent(RaceGame.eventType);
                }
                stopSegment = RaceGame.random(2, 5);
            }
            if (stopSegment == segment) {
                spinTimer = 0;
                return;
            }
        }
        updateMoveState();
        if (RaceGame.settings[23] == 0) {
            // Racers roll attacks at segments 15, 65, 115 and 165 when more than 100 behind a
            // last-placed player, or more than 6500 ahead. The offset window depends on slot.
            // Example: slot 2 uses offsets 401 to 599.
            if ((playerGap < -100 && RaceGame.playerRank == 5 || playerGap > 6500) && (segment == 15 || segment == 65 || segment == 115 || segment == 165) && segOffset > slot * 200 && segOffset < 200 + slot * 200)
                pickAttack(this);
        } else
        if (RaceGame.settings[23] == 1 && team == 1 && (segment == 40 || segment == 90 || segment == 140 || segment == 190) && segOffset > slot * 200 && segOffset < 150 + slot * 200) {
            pickAttack(this);
        }
        // A stunned racer keeps its previous target speed.
        if (!stunned)
            targetSpeed = cruise;
        // Team 1 reacts to the player. Others react to their rival, with aggression 3 when
        // raceFlags bit 4 is clear and 1 when it is set.
        if (team == 1) {
            chooseAction(playerGap, 2);
        } else {
            if ((RaceGame.raceFlags & 4) == 0) {
                chooseAction(rivalGap, 3);
            } else {
                chooseAction(rivalGap, 1);
            }
        }
        // chasing steers with a huge input, which doubles the sideways move and drives the racer
        // away from the player's side. It ends only at exactly plus or minus 1100, the limit
        // chooseAction clamps to.
        if (chasing) {
            if (lateral < RaceGame.player.lateral) {
                steerTarget = -102400000;
            } else if (lateral > RaceGame.player.lateral) {
                steerTarget = 102400000;
            }
            if (lateral == 1100 || lateral == -1100) {
                chasing = false;
            }
        }
        // avoiding steers back toward the player's line until within 366 of it.
        if (avoiding) {
            if (lateral < RaceGame.player.lateral - 366) {
                steerTarget = 8122;
            } else if (lateral > RaceGame.player.lateral + 366) {
                steerTarget = -8122;
            } else {
                steerTarget = 0;
            }
        }
        // holding slows a racer more than 150 ahead of the player, otherwise sets its speed 1000
        // below the player's.
        if (holding) {
            if (playerGap > 150)
                speedOffset = -15;
            else {
                speed = RaceGame.player.speed - 1000;
                speedOffset = 0;
            }
        }
        if (actionType != -1 && RaceGame.racerFx[slot].finished)
            actionType = -1;
        // Racers never get the curve push.
        updatePhysics(dt, steerTarget, false);
        if (damageFlash > 0)
            damageFlash--;
    }

    /**
     * Updates aiMode from the gap, keeps the racer on the road, may fire a held attack, then
     * applies the behaviour. Near gaps (-200..200, 300..700) reset the behaviour, and gaps beyond
     * 10000 either way force catch-up (6) or slow-down (5).
     */
    private void chooseAction(int gap, int aggression) {
        if (gap > -200 && gap < 200 || gap > 300 && gap < 700) {
            aiMode = 0;
        } else if (gap < -10000) {
            aiMode = 6;
        } else if (gap > 10000) {
            aiMode = 5;
        }
        // Past 950 sideways the racer is clamped at 1100 and steered gently toward the centre.
        if (lateral > 950) {
            if (lateral > 1100)
                lateral = 1100;
            steerTarget = -20;
        } else if (lateral < -950) {
            if (lateral < -1100)
                lateral = -1100;
            steerTarget = 20;
        }
        if (gap < 300 && gap > 0 && aiMode == 0) {
            // Example: aggression 2 picks behaviour 1 when random(0, 120) exceeds 80.
            if (RaceGame.random(0, 60 * aggression) > 80)
                aiMode = 1;
            else if (RaceGame.random(0, 60) <= 30) {
                if (RaceGame.random(0, 60) > 5)
                    aiMode = 2;
            } else {
                aiMode = 3;
            }
        } else if (gap < 2000 && gap > 300 && aiMode == 0) {
            if (RaceGame.random(0, 60 * aggression) > (RaceGame.gameMode == 5 ? 90 : 65))
                aiMode = 5;
            else if (RaceGame.random(0, 60) <= 30) {
                if (RaceGame.random(0, 60) > 5)
                    aiMode = 4;
            } else {
                aiMode = 3;
            }
        } else if (gap < -6000 && aiMode == 0) {
            // Far behind (over 6000), the racer speeds up or drives straight.
            if (RaceGame.random(0, 60 * aggression) > 40)
                aiMode = 4;
            else
                aiMode = 3;
        }
        // During the player's chase, team 0 racers steer away from the player and others drive
        // straight.
        if (RaceGame.player.moveState == 2) {
            if (team == 0) {
                aiMode = 2;
            } else {
                aiMode = 3;
            }
        }
        // Mode 5 allows only behaviours 3 and up.
        if (RaceGame.gameMode == 5 && aiMode < 3)
            aiMode = 3;
        if (RaceGame.tutorialMode)
            tutorialMove(gap);
        if (attackKind != -1 && health != 0) {
            // A held attack fires with a 40% chance each tick, using the smaller effect frames for
            // distant racers.
            if (RaceGame.random(0, 100) < 40) {
                int sizeStep = 0;
                if (scale > 800 && scale < 2000)
                    sizeStep = 1;
                else if (scale < 800)
                    sizeStep = 2;
                switch (attackKind) {
                    case 0:
                        doAction(0, 18, RaceGame.racerFx[slot]);
                        break;

                    case 1:
                        doAction(1, 13, RaceGame.racerFx[slot]);
                        break;

                    case 3:
                        doAction(3, 6 + sizeStep, RaceGame.racerFx[slot]);
                        break;

                    case 4:
                        doAction(4, 1 + sizeStep, RaceGame.racerFx[slot]);
                        break;

                    case 5:
                        doAction(5, 19, RaceGame.racerFx[slot]);
                        break;

                    case 6:
                        doAction(6, 10, RaceGame.racerFx[slot]);
                        break;

                    case 7:
                        doAction(7, 6 + sizeStep, RaceGame.racerFx[slot]);
                        break;

                    case 8:
                        doAction(8, 3 + sizeStep, RaceGame.racerFx[slot]);
                        break;

                    case 9:
                        doAction(9, 0, RaceGame.racerFx[slot]);
                        break;

                    case 10:
                        doAction(10, 12, RaceGame.racerFx[slot]);
                        break;

                    default:
                        break;
                }
                attackKind = -1;
                unusedCounter = 0;
            }
            unusedCounter++;
        }
        applyAction();
    }

    /**
     * Scripts the tutorial's racers: slot 4 in stages 6 and 7, and slot 0 in stages 10 to 12, hang
     * back and pause the tutorial while far ahead. Slot 4 in stages 9 and 10 dodges and boosts.
     */
    private void tutorialMove(int gap) {
        aiMode = 3;
        if ((RaceGame.tutorialStage == 6 || RaceGame.tutorialStage == 7) && RaceGame.racers[4] == this
                || (RaceGame.tutorialStage == 10 || RaceGame.tutorialStage == 11 || RaceGame.tutorialStage == 12) && RaceGame.racers[0] == this) {
            // More than 5000 ahead of the player, the racer slows hard and pauses the tutorial;
            // more than 3333 ahead, it slows gently and resumes it.
            if (gap > 5000) {
                speedOffset = -70;
                RaceGame.tutorialPause = 1;
                return;
            }
            if (gap > 3333 && RaceGame.tutorialPause != 2) {
                RaceGame.tutorialPause = 0;
                speedOffset = -20;
                return;
            }
            if (RaceGame.tutorialStage == 6 || RaceGame.tutorialStage == 7) {
                aiMode = 2;
                return;
            }
        } else if ((RaceGame.tutorialStage == 9 || RaceGame.tutorialStage == 10) && RaceGame.racers[4] == this) {
            // More than 100 behind the player and within 200 sideways, the racer steers away and
            // pauses the tutorial.
            if (gap < -100 && lateral < RaceGame.player.lateral + 200 && lateral > RaceGame.player.lateral - 200) {
                aiMode = 2;
                RaceGame.tutorialPause = 1;
                System.out.println("躲避");
                return;
            }
            if (gap < 1000) {
                System.out.println("教学加速");
                RaceGame.tutorialPause = 1;
                aiMode = 4;
            }
        }
    }

    /**
     * Turns aiMode into a steer target or a speed offset, speedOffset.
     */
    private void applyAction() {
        switch (aiMode) {
            // Behaviour 1 steers toward the player (team 1) or toward the rival.
            case 1:
                if (lateral < (team == 1 ? RaceGame.player.lateral : RaceGame.racers[rivalSlot].lateral)) {
                    steerTarget = 4061;
                    return;
                }
                if (lateral > (team == 1 ? RaceGame.player.lateral : RaceGame.racers[rivalSlot].lateral)) {
                    steerTarget = -4061;
                    return;
                }
                steerTarget = 0;
                return;
            // Behaviour 2 steers away from the player.
            case 2:
                if (lateral < RaceGame.player.lateral) {
                    steerTarget = -4061;
                    return;
                }
                if (lateral > RaceGame.player.lateral) {
                    steerTarget = 4061;
                    return;
                }
                break;
            // Behaviour 3 drives straight and resets speedOffset unless a slow-down or speed phase
            // set it.
            case 3:
                if (speedOffset != -70 && actionPhase != 4)
                    speedOffset = 0;
                steerTarget = 0;
                return;
            // Behaviour 4 speeds up by rank: rank 0 gives 33, rank 4 gives 25.
            case 4:
                if (RaceGame.gameMode == 5) {
                    speedOffset = 25 + 2 * (4 - rankScores[slot][2]);
                    return;
                }
                speedOffset = 25 + 2 * (4 - rankScores[slot][2]);
                return;
            // Behaviour 5 slows by rank, for example -18 at rank 0, but not in mode 5.
            case 5:
                speedOffset = -10 - 2 * (4 - rankScores[slot][2]);
                if (RaceGame.gameMode == 5) {
                    speedOffset = 0;
                    return;
                }
                break;
            // Behaviour 6 catches up. Mode 5 scales with level (level 4 gives 35, levels below 2
            // give 30, and setting 23 adds more); elsewhere it is 50.
            case 6:
                if (RaceGame.gameMode == 5) {
                    if (RaceGame.settings[23] == 1) {
                        speedOffset = 25 + (RaceGame.level + 6) / 2 * 5;
                        return;
                    }
                    speedOffset = 25 + RaceGame.level / 2 * 5;
                    if (RaceGame.level < 2) {
                        speedOffset = 30;
                        return;
                    }
                    break;
                }
                speedOffset = 50;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current frame at screenX, screenY, offset by the camera unless fixed. Sheet parts
     * are clipped per part, except that with fixed only the override rectangle is applied.
     */
    public final void drawParts(Graphics g, boolean fixed) {
        // Render flag bit 1 hides the sprite.
        if ((renderFlags & 1) != 0)
            return;
        int x = screenX;
        int y = screenY;
        if (!fixed) {
            x -= RaceGame.cameraX;
            y -= RaceGame.cameraY - RaceGame.cameraOffsetY;
        }
        int imageWidth = 0;
        int imageHeight = 0;
        Image image = null;
        SpriteSheet spritesheet = null;
        if (usesSheet)
            spritesheet = sheet;
        else if (usesImage) {
            image = this.image;
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        }
        int srcX = 0;
        int srcY = 0;
        int srcW = 0;
        int srcH = 0;
        short[] parts = partData[animSet];
        short[] rects = regionRects[animSet];
        short start = partRanges[animSet][frameIndex];
        short end = partRanges[animSet][frameIndex + 1];
        for (int p = start; p < end; p += 4) {
            int tile = parts[p] & 0xff;
            int flags = parts[p + 3] & 0xff;
            if (usesSheet) {
                int sizeIdx = tile * 2;
                srcW = spritesheet.frameSizes[sizeIdx] & 0xff;
                srcH = spritesheet.frameSizes[sizeIdx + 1] & 0xff;
            } else if (usesImage) {
                tile <<= 2;
                srcX = rects[tile] & 0xff;
                srcY = rects[tile + 1] & 0xff;
                srcW = rects[tile + 2] & 0xff;
                srcH = rects[tile + 3] & 0xff;
            }
            int anchorX = x + offsetX;
            int anchorY = y + offsetY;
            int drawX;
            if ((flipFlags & 1) != 0) {
                drawX = anchorX - parts[p + 2];
                flags ^= 1;
            } else {
                drawX = anchorX + parts[p + 2];
            }
            int drawY;
            if ((flipFlags & 2) != 0) {
                drawY = anchorY - parts[p + 1];
                flags ^= 2;
            } else {
                drawY = anchorY + parts[p + 1];
            }
            int clipW;
            int clipH;
            if ((flags & 4) != 0) {
                // rotated part: width and height swap
                if ((flags & 1) == 0)
                    drawX -= srcH;
                // Rotated parts shift back by their swapped size so they stay anchored at the same
                // corner.
                if ((flags & 2) != 0)
                    drawY -= srcW;
                clipW = srcH;
                clipH = srcW;
            } else {
                clipW = srcW;
                clipH = srcH;
            }
            int transform;
            switch (flags) {
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                default:
                    transform = 0;
                    break;
            }
            if (usesSheet) {
                if (fixed) {
                    if (clipOverride)
                        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                } else if (clipOverride)
                    g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                else
                    g.setClip(drawX, drawY, clipW, clipH);
                spritesheet.drawTile(g, tile, drawX, drawY, transform);
            } else if (usesImage) {
                if (srcX + srcW > imageWidth)
                    srcW = imageWidth - srcX;
                if (srcY + srcH > imageHeight)
                    srcH = imageHeight - srcY;
                if (srcW > 0 && srcH > 0) {
                    if (clipOverride)
                        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    else
                        g.setClip(drawX, drawY, clipW, clipH);
                    g.drawRegion(image, srcX, srcY, srcW, srcH, transform, drawX, drawY, 20);
                }
            }
        }
    }

    /**
     * Runs wreck and spin recovery. A wrecked player slows and straightens, and once slow,
     * straight, grounded and done spinning switches to game state 39. Wrecked racers follow the
     * player's speed and recover once more than one segment behind.
     */
    final void updateWreck(int dt) {
        if (wrecked) {
            if (spinTimer > dt)
                spinTimer -= dt;
            else
                spinTimer = 0;
            if (kind == 1) {
                // Both values lose a fraction min(dt * 1.5, 4096) over 4096 per tick. Example: dt
                // 2048 removes three quarters.
                speed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - speed) >> 12;
                steerAngle += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - steerAngle) >> 12;
                if (speed < 11377 && Math.abs(steerAngle) < 50 && height == 0 && spinTimer == 0) {
                    RaceGame.endTimer = 400;
                    RaceGame.setState(39, 35);
                    return;
                }
            } else {
                // Wrecked racers move at 28/32 of the player's speed.
                speed = RaceGame.player.speed * 28 >> 5;
                if (speed < 0)
                    speed = 0;
                if (distanceTo(RaceGame.player) < -1024) {
                    stunned = false;
                    wrecked = false;
                    if (kind == 2) {
                        active = false;
                        return;
                    }
                }
            }
        } else if (spinTimer > 0) {
            // An ordinary spin ends when its timer runs out, straightening racers.
            spinTimer -= dt;
            if (spinTimer <= 0) {
                stunned = false;
                if (kind != 1) {
                    steerDir = 0;
                    pose = 4;
                }
            }
        }
    }

    /**
     * Copies rank entry 1 back into entry 0 for this slot.
     */
    private void restoreRank() {
        rankScores[slot][0] = rankScores[slot][1];
    }

    /**
     * Handles track items on every segment crossed since the last tick: obstacle shapes, pickup
     * spawns 20 segments ahead, knocks and scripted events, then wall contact. Wrecked cars skip
     * it.
     */
    final void checkTrackEvents() {
        if (wrecked)
            return;
        short leftSize = stats[6 + steerDir];
        short rightSize = stats[6 - steerDir];
        int leftEdge = lateral - leftSize;
        int rightEdge = lateral + rightSize;
        int seg = prevSegment;
        while (seg != segment) {
            // Steps forward through segments, wrapping at the track length.
            seg = (seg + 1) % RaceGame.trackInfo[18];
            short item = RaceGame.segItems[seg];
            // type is bits 12 to 15 of the item. Negative items have bit 15 set, so types 0x8000
            // and up are reached only after the center checks.
            int type = item & 0xf000;
            if (kind == 1) {
                if (type == 0x3000) {
                    System.out.println("F3D!!!!");
                    // An obstacle item selects a shape with its low 11 bits, a list of from/to
                    // lateral spans, and bit 0x800 mirrors it.
                    short[] shape = RaceGame.obstacleShapes[item & 0x7ff];
                    if (shape == null)
                        return;
                    int mirrored = item & 0x800;
                    int length = shape.length;
                    for (int p = 0; p < length; p += 2) {
                        int from = shape[p];
                        int to = shape[p + 1];
                        if (mirrored != 0) {
                            int swap = from;
                            from = -to;
                            to = -swap;
                        }
                        int overlapLeft = to - leftEdge;
                        int overlapRight = rightEdge - from;
                        if (overlapLeft > 0 && overlapRight > 0) {
                            // Overlaps under 100 at an edge push the car outside that span with a
                            // side knock. Deeper overlaps move the car back to the start of the
                            // obstacle's segment.
                            if (overlapLeft < 100) {
                                lateral = to + leftSize;
                                prevLateral = lateral;
                                applyHit(1);
                            } else if (overlapRight < 100) {
                                lateral = from - rightSize;
                                prevLateral = lateral;
                                applyHit(2);
                            } else {
                                // Example: at segment 12, offset 300, an obstacle in segment 11 on
                                // a 200-segment track moves the car back by 300 + 1024, to segment
                                // 11 offset 0.
                                advanceTrack(-segOffset - ((segment - seg + RaceGame.trackInfo[18]) % RaceGame.trackInfo[18] << 10));
                            }
                        }
                    }
                    continue;
                }
                short center = RaceGame.segItems[seg];
                short left = RaceGame.leftSpawns[seg];
                short right = RaceGame.rightSpawns[seg];
                // Side spawns place a pickup 20 segments ahead, in the first free of 32 pickups,
                // beyond the road edge, except in the last 50 segments of the final lap.
                if (left >= 0 && (lap < RaceGame.finalLap || seg + 50 < RaceGame.trackInfo[18])) {
                    int pos = RaceGame.leftSpawnPos[seg] - RaceGame.trackInfo[8];
                    for (int n = 0; n < 32; n++) {
                        if (!RaceGame.pickups[n].active) {
                            RacerCar pickup = RaceGame.pickups[n];
                            pickup.active = true;
                            pickup.stunned = false;
                            pickup.segment = seg + 20;
                            pickup.lap = lap;
                            if (pickup.segment >= RaceGame.trackInfo[18]) {
                                pickup.segment -= RaceGame.trackInfo[18];
                                pickup.lap++;
                            }
                            pickup.segOffset = 0;
                            pickup.lateral = pos;
                            pickup.height = 100;
                            pickup.prevSegment = pickup.segment;
                            pickup.prevSegOffset = pickup.segOffset;
                            pickup.prevLateral = pickup.lateral;
                            pickup.prevLap = pickup.lap;
                            // Side spawn codes select frame 12 plus the code minus 20. Action -1
                            // makes the pickup do nothing on contact, and steerScale keeps its
                            // source segment.
                            pickup.setFrame(12 + left - 20);
                            pickup.action = -1;
                            pickup.steerScale = seg;
                            pickup.spawned = 1;
                            break;
                        }
                    }
                }
                if (right >= 0 && (lap < RaceGame.finalLap || seg + 50 < RaceGame.trackInfo[18])) {
                    int pos = RaceGame.rightSpawnPos[seg] + RaceGame.trackInfo[8];
                    for (int n = 0; n < 32; n++) {
                        if (!RaceGame.pickups[n].active) {
                            RacerCar pickup = RaceGame.pickups[n];
                            pickup.active = true;
                            pickup.stunned = false;
                            pickup.segment = seg + 20;
                            pickup.lap = lap;
                            if (pickup.segment >= RaceGame.trackInfo[18]) {
                                pickup.segment -= RaceGame.trackInfo[18];
                                pickup.lap++;
                            }
                            pickup.segOffset = 0;
                            pickup.lateral = pos;
                            pickup.height = 100;
                            pickup.prevSegment = pickup.segment;
                            pickup.prevSegOffset = pickup.segOffset;
                            pickup.prevLateral = pickup.lateral;
                            pickup.prevLap = pickup.lap;
                            pickup.setFrame(12 + right - 20);
                            pickup.action = -1;
                            pickup.steerScale = seg;
                            pickup.spawned = 1;
                            break;
                        }
                    }
                }
                if (center < 0) {
                    short itemPos = RaceGame.segItemPos[seg];
                    int itemLeft = itemPos - 12;
                    int itemRight = itemLeft + 24;
                    int gapLeft = itemRight - leftEdge;
                    int gapRight = rightEdge - itemLeft;
                }
                // Center items spawn a pickup 20 segments ahead with the item code as its action,
                // except in the last 50 segments of the final lap.
                if (center >= 0) {
                    if (lap >= RaceGame.finalLap && seg + 50 >= RaceGame.trackInfo[18])
                        continue;
                    short itemPos = RaceGame.segItemPos[seg];
                    int placed = 0;
                    for (int n = 0; n < 32; n++) {
                        if (!RaceGame.pickups[n].active) {
                            RacerCar pickup = RaceGame.pickups[n];
                            pickup.active = true;
                            pickup.stunned = false;
                            pickup.segment = seg + 20;
                            pickup.lap = lap;
                            if (pickup.segment >= RaceGame.trackInfo[18]) {
                                pickup.segment -= RaceGame.trackInfo[18];
                                pickup.lap++;
                            }
                            pickup.segOffset = 0;
                            // Extra pickups alternate 700 to each side: the first at itemPos, then
                            // -700, then +700.
                            pickup.lateral = itemPos + (placed > 0 ? (placed % 2 == 0 ? 1 : -1) * 700 : 0);
                            pickup.height = 100;
                            pickup.prevSegment = pickup.segment;
                            pickup.prevSegOffset = pickup.segOffset;
                            pickup.prevLateral = pickup.lateral;
                            pickup.prevLap = pickup.lap;
                            pickup.setFrame(center);
                            pickup.action = center;
                            pickup.steerScale = seg;
                            pickup.spawned = 1;
                            placed++;
                            // Codes 4, 10 and 32 to 37 place three pickups; the rest place one.
                            if (placed == (center != 4 && center != 10 && center != 32 && center != 33 && center != 34 && center != 35 && center != 36
                                    && center != 37 ? 1 : 3))
                                break;
                        }
                    }
                    continue;
                }
                // Type 0x8000 calls applyHit(4) on grounded cars, which changes nothing.
                if (type == 0x8000) {
                    if (height == 0)
                        applyHit(4);
                    continue;
                }
                if (type == 0x5000) {
                    continue;
                }
                // Type 0xb000 triggers the event in its low 12 bits, up to the final lap.
                if (type == 0xb000 && lap <= RaceGame.finalLap) {
                    RaceGame.triggerEvent(item & 0xfff);
                }
            }
        }
        // Bit 0 of the segment's edge byte walls the left side and bit 1 the right. A player
        // touching a walled edge is put back inside it and knocked away.
        if (!wrecked && edgeState != 0) {
            int edge = RaceGame.segEdges[segment] & 3;
            int leftWall = edge != 3 && edge != 1 ? 0 : 1;
            int rightWall = edge != 3 && edge != 2 ? 0 : 1;
            if (kind == 1) {
                if (edgeSide == 1 && leftWall != 0) {
                    lateral = getLeftLimit() + leftSize;
                    applyHit(1);
                }
                if (edgeSide == 2 && rightWall != 0) {
                    lateral = getRightLimit() - rightSize;
                    applyHit(2);
                }
            }
        }
    }

    /**
     * Changes health by amount; negative amounts heal. Mode 5 and the player's chase ignore it. A
     * shield absorbs positive damage, and 0 health wrecks the car. Example: 30 health hit for 40
     * ends at 0 and wrecked.
     */
    private void takeDamage(int amount) {
        if (RaceGame.gameMode != 5 && moveState != 2) {
            if (health <= 0)
                return;
            // Healing passes through shields. Damage is taken only without one, and it flashes the
            // sprite and starts a popup.
            if (shieldTimer < 1 || amount < 0) {
                health -= amount;
                damageFlash = 10;
                if (amount > 0) {
                    lastDamage = amount;
                    damageEffect = 4;
                }
                for (int j = 0; j < damageNums.length; j++)
                    if (damageNums[j] == 0) {
                        damageNums[j] = 1;
                        damageDisplay = amount;
                        break;
                    }
            } else {
                // A shielded hit cancels the damage countdown and costs shield strength instead.
                moveState = 0;
                shieldTimer -= amount;
            }
            if (health <= 0) {
                health = 0;
                // A dead racer's rank resets, and a team-1 racer lowers the enemy count.
                if (kind == 2) {
                    rankScores[slot][2] = 0;
                    if (team == 1)
                        RaceGame.enemiesLeft--;
                }
                wrecked = true;
                RaceGame.crashTimer = 100;
                RaceGame.onCrash();
            } else if (health >= maxHealth) {
                health = maxHealth;
            }
            if (shieldTimer < 0)
                shieldTimer = 0;
        }
    }

    /**
     * Projects the object onto the screen through track slice i, interpolating depth and the x and
     * y offsets by segOffset. Returns false when the point is at or behind the camera.
     */
    final boolean project(int i) {
        int offset = segOffset;
        int depth = (RaceGame.depthStep[i] * offset >> 12) + RaceGame.depthBase[i];
        if (depth <= 0)
            return false;
        int worldX = (RaceGame.xStep[i] * offset >> 12) + lateral + RaceGame.xBase[i];
        int worldY = (RaceGame.yStep[i] * offset >> 12) + RaceGame.yBase[i];
        // Perspective divide around screen column 120, half the 240-pixel width, with y measured
        // up from horizonY.
        int sx = 120 + worldX * RaceGame.focalLength / depth;
        int sy = RaceGame.horizonY - worldY * RaceGame.focalLength / depth;
        // The addition binds before the shift, so spawned pickups use (1200 << 12) / depth and
        // everything else (700 << 12) / depth. Example: a pickup at depth 2048 gets 2400, capped
        // at 3500 below.
        int size = (600 + (spawned == 1 ? 600 : 100) << 12) / depth;
        projX = sx;
        projY = sy;
        // In game states 35, 48 and 49 the player is kept at or above screen row 298.
        if (kind == 1 && (RaceGame.gameState == 35 || RaceGame.gameState == 48 || RaceGame.gameState == 49)) {
            projY = projY > 298 ? 298 : projY;
        }
        if (size > 3500)
            size = 3500;
        scale = size;
        return true;
    }
}
