/*
 * Simulates and draws the cars of one race. Each Racer holds one car's speed, steering notch,
 * lateral offset, distance, spin state and damage meter, and the static tables hold per-kind
 * sprite geometry and per-speed curves. updateRace is the per-frame entry point: it sets input
 * flags for car 0 from the keys and for the other cars from a steering rule, then calls moveRacer
 * (which runs updatePhysics and recoil). It then checks track objects and car-to-car contact,
 * applies meter damage, and ranks the player and handles the finish line. render draws one car
 * and, for the player car, the HUD; the racers array, rank and pendingBonus are shared static
 * state, while TrackRenderer supplies the track geometry, object queue and race flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Built through the protected constructor and kept in the static racers array. updateRace reads
 * the keyboard into racers[0], and the progress and rank code measures the other cars against it.
 */
public final class Racer {
    /*--------------------------------------------------------------------------------
    -- Sprite height of each car kind.
    --------------------------------------------------------------------------------*/
    protected static final short[] carHeights = new short[7];

    /*--------------------------------------------------------------------------------
    -- Sprite sheet span of each car kind, used to mirror frame offsets.
    --------------------------------------------------------------------------------*/
    protected static final short[] carSpans = new short[7];

    /*--------------------------------------------------------------------------------
    -- Frame offsets in each car's sprite sheet.
    --------------------------------------------------------------------------------*/
    protected static final short[][] frameSpans = {null, null, null, null, null, null, null};

    /*--------------------------------------------------------------------------------
    -- Car sprite widths.
    --------------------------------------------------------------------------------*/
    protected static final short[][] frameWidths = {null, null, null, null, null, null, {51, 53, 53, 58, 71, 76, 73, 40}};

    /*--------------------------------------------------------------------------------
    -- Horizontal offset of each frame.
    --------------------------------------------------------------------------------*/
    protected static final short[][] framePivot = {null, null, null, null, null, null, {11, 14, 14, 10, 3, 0, 3, 15}};

    /*--------------------------------------------------------------------------------
    -- X offsets of the two wheel effects per frame.
    --------------------------------------------------------------------------------*/
    protected static final byte[][] wheelX = {null, null, null, null, null, null, { -1, 36, 1, 35, 4, 37, 10, 41, 33, 55, 9, 57, 14, 58, -4, 37}};

    /*--------------------------------------------------------------------------------
    -- Y offsets of the two wheel effects per frame.
    --------------------------------------------------------------------------------*/
    protected static final byte[][] wheelY = {null, null, null, null, null, null, {21, 21, 21, 18, 21, 17, 20, 16, 20, 9, 13, 17, 18, 10, 21, 21}};

    /*--------------------------------------------------------------------------------
    -- X offsets of the two boost effects per frame.
    --------------------------------------------------------------------------------*/
    protected static final byte[][] boostX = {null, null, null, null, null, null, {0, 27, 5, 31, 10, 34, 21, 39, 36, 47, 0, 0, 0, 0, 0, 0}};

    /*--------------------------------------------------------------------------------
    -- Y offsets of the two boost effects per frame.
    --------------------------------------------------------------------------------*/
    protected static final byte[][] boostY = {null, null, null, null, null, null, {17, 17, 17, 17, 18, 17, 18, 14, 17, 9, 0, 0, 0, 0, 0, 0}};

    /*--------------------------------------------------------------------------------
    -- Frames a skid lasts before the car spins, by speed.
    --------------------------------------------------------------------------------*/
    protected static final short[] cooldownTable = {0, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 10, 10, 10, 10, 10, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3};

    /*--------------------------------------------------------------------------------
    -- Speed above which a car skids, by steering level.
    --------------------------------------------------------------------------------*/
    protected static final short[] steerLimits = {60, 40, 30, 10};

    /*--------------------------------------------------------------------------------
    -- Indexed by speed: {acceleration, off-road slowdown}.
    --------------------------------------------------------------------------------*/
    protected static final short[][] speedTable = {
            {256, 96}, {256, 96}, {256, 128}, {256, 128}, {256, 128}, {256, 160}, {256, 160}, {256, 192}, {256, 192}, {256, 192},
            {256, 224}, {256, 224}, {192, 224}, {192, 224}, {192, 256}, {192, 256}, {128, 256}, {128, 256}, {64, 512}, {64, 512},
            {64, 512}, {64, 512}, {28, 512}, {28, 512}, {28, 512}, {0, 512}, {0, 512}, {0, 512}, {0, 512}, {0, 512}, {28, 512},
            {0, 512}, {0, 512}, {0, 512}, {0, 512}, {0, 512}, {0, 512}, {0, 512,}
    };

    /*--------------------------------------------------------------------------------
    -- Track length of each level.
    --------------------------------------------------------------------------------*/
    private static final int[] trackLengths = {13400, 16600, 24000, 27800, 17800, 20800, 25800, 18200, 27000, 29200, 45600, 34400,};

    /*--------------------------------------------------------------------------------
    -- Bonus earned per pickup in each level.
    --------------------------------------------------------------------------------*/
    private static final int[] bonusAmounts = {10, 20, 30, 40, 50, 60, 70, 100, 250, 500, 1000, 1500};

    /**
     * Shared by every car and recomputed on each render call, so it holds the drawn height of the
     * car rendered last.
     */
    protected static byte spriteHeight = 0;
    /**
     * Fade step of a knocked-out car. updatePhysics sets it to 0 on a knock-out and render raises
     * it once per drawn frame; each step removes a quarter of the sprite height. When it passes 5
     * it is clamped back and the car is marked finished.
     */
    private byte fadeLevel = 5;
    /**
     * Half-width, in lateral pixels (lateral >> 8), used for overlap tests against objects and
     * other cars, and for the recoil step after a crash.
     */
    private static byte collisionWidth = 16;
    /**
     * Frames left before a skid becomes a spin. It is loaded from cooldownTable on the first skid
     * frame and counts down while the car stays over its steering limit; the spin starts once it
     * drops below zero.
     */
    protected byte cooldown = 0;
    //----- collision-related variables -----
    protected static byte reachRange = 20;

    /*--------------------------------------------------------------------------------
    -- Track progress bar width.
    --------------------------------------------------------------------------------*/
    private static int barWidth = 100;

    /**
     * Slot 0 is the player car; loops only visit the first TrackRenderer.playerCount entries.
     */
    public static Racer[] racers = new Racer[4];
    /**
     * Bonus the player picks up during a race. It is added to the coins and reset only when the
     * player finishes in the top three.
     */
    protected static int pendingBonus = 0;
    protected static String message = null;
    /**
     * Player's 1-based position, recomputed each frame until the race ends; render uses rank - 1
     * to pick the row of the position image.
     */
    protected static byte rank = 0;
    /**
     * Index into every per-kind table and into sprites; starts at 6.
     */
    protected short kind = 6;
    /**
     * True while the car is skidding, that is, while its speed bucket is over the limit for its
     * steering notch; render then draws wheel effects.
     */
    protected boolean grounded = false;
    /**
     * Full meter capacity in HUD pixels, fixed at the starting meter value so the HUD can draw the
     * empty part of the bar.
     */
    private int barLength = 0;
    /**
     * True while the car spins. A spinning car gains no speed, is forced to brake, and skips
     * collision checks.
     */
    protected boolean turning = false;
    /**
     * Cleared for every car at the start of each frame. It is set when two cars touch, so a car
     * that was already hit skips its own checks later in the same frame.
     */
    protected boolean contacted = false;
    /**
     * Set when the car hits an obstacle so that further obstacles are ignored. It is cleared only
     * when braking brings the car to a stop, which also starts recovery.
     */
    protected boolean engaged = false;
    /**
     * Damage flag for this frame; updateRace takes one meter point off per flagged frame and then
     * clears it.
     */
    private boolean collided = false;
    /**
     * While true, all inputs are cleared and moveRacer only straightens the car and eases its
     * lateral offset through tickRecoil.
     */
    protected boolean recovering = false;
    /**
     * Top speed bucket, compared with speed >> 8. It is 25 + skill at start and drops by one at
     * each meter threshold crossed.
     */
    private int speedIndex = 0;
    /**
     * Lateral velocity added or removed per steering notch: 600 plus 20 per handling level.
     */
    private int steerStep = 600;
    /**
     * Set when the car leaves the road inside the lap window; the car then recoils, fades out and
     * becomes finished.
     */
    protected boolean knockedOut = false;

    /**
     * A finished car is no longer moved and shows as the lit marker on the progress bar. Fade-out
     * or an empty meter sets it.
     */
    protected boolean finished = false;
    /**
     * Effect animation counter cycling 0 to 3; animTick >> 1 picks one of the two stacked rows in
     * an effect strip.
     */
    private byte animTick = 0;
    /**
     * True while the lateral offset is past the road edge of plus or minus 16384.
     */
    protected boolean bumped = false;
    /**
     * Player car is always visible; other cars only while 0 to 450 ahead of it. Hidden cars skip
     * physics and get a set speed.
     */
    protected boolean visible = true;

    /*--------------------------------------------------------------------------------
    -- Meter values at which the car loses speed.
    --------------------------------------------------------------------------------*/
    private int thresholdH = 0;
    /**
     * Two quarter-units below full, in the same four-times-meter scale as thresholdH.
     */
    private int thresholdK = 0;
    /**
     * Three quarter-units below full.
     */
    private int thresholdL = 0;

    /**
     * Fixed-point speed: speed >> 8 is the bucket used by the tables, and each frame adds speed >>
     * 7 to distance. For example, 6400 is bucket 25 and moves the car 50 per frame.
     */
    protected int speed = 0;
    /**
     * Steering notch, limited to minus 3 through 3. steerLeft raises it and lowers facing, while
     * steerRight does the opposite.
     */
    protected byte steer = 0;
    /**
     * Acceleration bonus: set as an upgrade level, multiplied by 30 in the constructor, and added
     * to any nonzero table acceleration.
     */
    private short accelBonus = 0;
    /**
     * Lateral offset from the road centre. Plus or minus 16384 is the road edge and plus or minus
     * 24576 is the hard limit; >> 8 gives collision pixels, and render scales it by the lane's
     * screen width >> 14.
     */
    protected int lateral = 0;
    /**
     * Distance travelled along the track. It is compared with object positions, track lengths and
     * the finish checkpoint.
     */
    protected int distance = 0;
    /**
     * Distance minus the player car's distance, refreshed in moveRacer; it decides visibility and
     * the catch-up speed of hidden cars.
     */
    protected int gapToLeader = 0;
    /**
     * Index into TrackRenderer.screenX and screenWidth when drawing; collideRacers also compares
     * it against reachRange.
     */
    protected int lane = 0;
    /**
     * Handling upgrade level; each level adds 20 to steerStep.
     */
    private short handling = 0;
    /**
     * Input flags below are rewritten each frame by updateRace from keys or from the computer
     * driver, and then read by updatePhysics.
     */
    protected boolean braking = false;
    protected boolean accelerating = false;
    protected boolean steerRight = false;
    protected boolean steerLeft = false;
    /**
     * Boost request. It starts a boost only when no boost is running, ammo remains and the race is
     * live, and it is cleared when a boost starts.
     */
    protected boolean canBoost = false;
    /**
     * Frame index from -6 to 7. A negative value draws frame -facing mirrored; clampFrame wraps it
     * during spins.
     */
    protected byte facing = 0;
    /**
     * Step added to facing each spin frame, either plus or minus 1.
     */
    private byte direction = 0;
    /**
     * Skill level; it sets the top speed bucket through speedIndex.
     */
    private short skill = 0;
    /**
     * Sprite transform chosen for the current frame in render.
     */
    private int flip = 0;
    private int frameNo = 0;
    private int frameOffset = 0;
    private int screenX = 0;
    private int screenY = 0;

    /**
     * Meter fill in HUD pixels. It starts at 10 plus 2 per power level and loses one per collided
     * frame; at zero the car is out.
     */
    private int meter = 10;
    /**
     * Power level; each level adds 2 to the meter and to the bar length.
     */
    private byte power = 0;

    /**
     * Screen row for cars that are not the player car; role 1 cars use 157.
     */
    protected int laneY = 0;
    /**
     * 0 for the player car, 1 for computer cars. The constructor reads upgrades for 0 and
     * per-level presets for 1.
     */
    private byte role = 0;
    /**
     * Amount subtracted from lateral on each recoil frame.
     */
    protected int recoilStep = 0;
    /**
     * Number of frames a recoil lasts.
     */
    protected byte recoverFrames = 4;
    /**
     * Remaining recoil frames. When it reaches zero a recovery ends and, for a knocked-out car,
     * the fade may begin.
     */
    protected byte recoilTimer = 0;
    /**
     * Counts spin frames; a spin can end only after more than 7 of them.
     */
    protected byte turnTimer = 0;
    /**
     * Lateral offset before this frame's steering; collidePickups compares it with lateral to pick
     * the spin direction.
     */
    protected int lastLateral = 0;
    /**
     * Distance at the start of the frame; collideRacers uses it to decide which car was ahead.
     */
    protected int lastDistance = 0;
    /**
     * Boosts left; the HUD draws one nitro icon per boost.
     */
    protected int ammo = 0;
    /**
     * Frames of boost left: 10 when started, each adding 1024 to speed.
     */
    protected int boostTimer = 0;
    /**
     * Accumulated lateral velocity. Steering notches change it and it is added to lateral each
     * moving frame; starting a spin zeroes it.
     */
    protected int lateralVel = 0;

    /*--------------------------------------------------------------------------------
    -- Configures a car depending on whether it is a player car or NPC, level and
    -- difficulty.
    --------------------------------------------------------------------------------*/
    protected Racer(byte role, int difficulty) {
        // Stats are loaded first, then scaled and turned into meter thresholds and top speed
        // below, so that order must be kept.
        this.role = role;
        this.meter = 10; // Initial bar length.
        int unit = 0;
        if (role == 0) {
            // Player stats come from the current save slot's upgrade row in this order: skill,
            // ammo, acceleration, handling, power.
            skill = GameScreen.upgradeLevels[GameScreen.currentSlot][0];
            ammo = GameScreen.upgradeLevels[GameScreen.currentSlot][1];
            accelBonus = GameScreen.upgradeLevels[GameScreen.currentSlot][2];
            handling = GameScreen.upgradeLevels[GameScreen.currentSlot][3];
            power = GameScreen.upgradeLevels[GameScreen.currentSlot][4];
        }
        // Computer cars take fixed presets that grow with the selected level. A level outside 0 to
        // 11 leaves skill, ammo, acceleration and handling at 0 and power at its default of 0.
        if (role == 1) {
            laneY = 157;
            // Every preset uses power 5, so computer cars all get a meter and bar of 20.
            switch (GameScreen.selectedLevel) {
                case 0:
                    this.skill = -5;
                    this.ammo = 0;
                    this.accelBonus = 0;
                    this.handling = 0;
                    this.power = 5;
                    break;
                case 1:
                    this.skill = -4;
                    this.ammo = 0;
                    this.accelBonus = 0;
                    this.handling = 0;
                    this.power = 5;
                    break;
                case 2:
                    this.skill = -3;
                    this.ammo = 0;
                    this.accelBonus = 1;
                    this.handling = 1;
                    this.power = 5;
                    break;
                case 3:
                    this.skill = -2;
                    this.ammo = 0;
                    this.accelBonus = 1;
                    this.handling = 1;
                    this.power = 5;
                    break;
                case 4:
                    this.skill = -1;
                    this.ammo = 0;
                    this.accelBonus = 1;
                    this.handling = 1;
                    this.power = 5;
                    break;
                case 5:
                    this.skill = 0;
                    this.ammo = 0;
                    this.accelBonus = 2;
                    this.handling = 2;
                    this.power = 5;
                    break;
                case 6:
                    this.skill = 1;
                    this.ammo = 0;
                    this.accelBonus = 3;
                    this.handling = 2;
                    this.power = 5;
                    break;
                case 7:
                    this.skill = 2;
                    this.ammo = 0;
                    this.accelBonus = 3;
                    this.handling = 2;
                    this.power = 5;
                    break;
                case 8:
                    this.skill = 3;
                    this.ammo = 1;
                    this.accelBonus = 3;
                    this.handling = 3;
                    this.power = 5;
                    break;
                case 9:
                    this.skill = 3;
                    this.ammo = 1;
                    this.accelBonus = 3;
                    this.handling = 3;
                    this.power = 5;
                    break;
                case 10:
                    this.skill = 4;
                    this.ammo = 2;
                    this.accelBonus = 3;
                    this.handling = 3;
                    this.power = 5;
                    break;
                case 11:
                    this.skill = 5;
                    this.ammo = 3;
                    this.accelBonus = 4;
                    this.handling = 4;
                    this.power = 5;
                    break;
                default:
                    break;
            }
            // Only computer cars are affected by the difficulty setting.
            if (difficulty == 2) {
                // Difficulty 2 lowers skill by 2, which cuts top speed by 2 buckets. It also
                // lowers the acceleration bonus by 60 once it is scaled by 30 below.
                skill = (byte) (skill - 2);
                accelBonus -= 2;
            }
        }
        meter += power << 1; // The bar length increases by 2 units for every power level.
        // Worked example: power 5 gives meter 20 and barLength 20, so the scaled full bar is 80
        // with unit 20. Thresholds are then 60, 40 and 20, and the first slowdown happens when the
        // meter drops from 15 to 14 (60 to 56).
        this.barLength = meter;

        /*--------------------------------------------------------------------------------
         -- A unit is 1/4 of the scaled bar length.
         --------------------------------------------------------------------------------*/
        unit = (barLength << 2) / 4;

        /*--------------------------------------------------------------------------------
         -- Thresholds of the bar where the car loses speed when it erodes from damage received.
         --------------------------------------------------------------------------------*/
        thresholdH = (barLength << 2) - unit;
        // Thresholds are compared against meter << 2 in updateRace, so both sides use the same
        // four-times scale.
        thresholdK = (barLength << 2) - unit * 2;
        thresholdL = (barLength << 2) - unit * 3;
        // Example: the level 11 preset has bonus 4, which becomes 120, so the base acceleration of
        // 256 at low speed becomes 376.
        this.accelBonus *= 30;
        // Example: handling 3 gives a steerStep of 660.
        this.steerStep += handling * 20;
        // Example: skill -5 caps the car at bucket 20 and skill 5 at bucket 30, which is past the
        // buckets where the table acceleration is zero.
        this.speedIndex = 25 + skill;
    }

    /**
     * Car sprites, one per kind.
     */
    protected static Sprite[] sprites = null;
    /**
     * Sheet span of the current car kind, cached for the mirrored frame offset in render.
     */
    private static short spriteSpan = 0;

    /*--------------------------------------------------------------------------------
    -- Draws the car, its wheel effects and, for the player, the HUD.
    --------------------------------------------------------------------------------*/
    protected final void render(Graphics g) {
        // After a knock-out and its recoil, fadeLevel climbs one step per drawn frame.
        // updatePhysics resets it to 0.
        if (knockedOut && recoilTimer == 0) {
            fadeLevel++;
        }
        // Once the fade has run past its last step, the car is finished, and updateRace and
        // moveRacer stop moving it.
        if (fadeLevel > 5) {
            fadeLevel = 5;
            finished = true;
        }
        // Start each draw unmirrored; only a negative facing sets the mirror.
        flip = Sprite.TRANS_NONE;

        spriteSpan = carSpans[kind];
        frameNo = facing;
        frameOffset = 0;
        int i;
        // A negative facing reuses the positive frame of the same magnitude, drawn mirrored, with
        // its sheet offset measured from the far end of the span.
        if (facing < 0) {
            frameNo = facing * -1;
            frameOffset = spriteSpan - frameSpans[kind][frameNo + 1];
            flip = Sprite.TRANS_MIRROR;
        } else {
            frameOffset = frameSpans[kind][frameNo];
        }
        // Centres the frame on the lane's x. For example, frame 0 (width 51, pivot 11) starts 31
        // px left of that x, and the pivot is added back after the lateral shift.
        screenX = TrackRenderer.screenX[lane] - ((frameWidths[kind][frameNo] + framePivot[kind][frameNo]) >> 1);
        screenY = 0;

        // A knocked-out car that is not recovering sinks by a quarter of its height per fade step.
        // For example, a height of 22 becomes 2 at step 4 and is clamped to 0 at step 5.
        spriteHeight = (byte) carHeights[kind];
        if (knockedOut && !recovering) {
            spriteHeight -= (spriteHeight / 4) * fadeLevel;
            if (spriteHeight < 0) {
                spriteHeight = 0;
            }

        }
        if (role == 0) {
            // Player car sits with its bottom 2 px above the bottom of the 204 px play area.
            this.screenY = 204 - spriteHeight - 2;
        } else {
            this.screenY = laneY;
        }
        if (role == 0) {
            // A lateral of 16384 shifts the car by one full road width. For example, lateral 8192
            // on a 100 px road moves it 50 px; the player uses row 0's width and other cars use
            // their lane's row.
            screenX += TrackRenderer.screenWidth[0] * lateral >> 14;
        } else {
            screenX += TrackRenderer.screenWidth[lane] * lateral >> 14;
        }
        // Adds back the pivot that was subtracted while centring.
        screenX += framePivot[kind][frameNo];

        sprites[kind].setFrame(frameNo);
        sprites[kind].setTransform(flip);

        // With MIDP's default reference pixel at (0,0), mirroring moves that pixel to the image's
        // right edge. Placing it at x plus the frame width keeps the left edge at screenX.
        if (flip != 0) {
            sprites[kind].setRefPixelPosition(screenX + frameWidths[kind][frameNo], screenY);
        } else {
            sprites[kind].setRefPixelPosition(screenX, screenY);
        }

        sprites[kind].paint(g);

        //----- draw wheel effects while skidding, off road or boosting -----
        if ((grounded && frameNo != 7) || bumped || boostTimer > 0) {
            // Effect sizes per kind: row 3 holds the wheel effect's width and height, and row 4
            // holds the boost effect's. The wheel height is halved because its strip stacks two
            // frames.
            int hitH = TrackRenderer.trackData[3][kind * 2 + 1] >> 1;
            short hitW1 = TrackRenderer.trackData[3][kind * 2];
            short hitW2 = TrackRenderer.trackData[4][kind * 2];
            short hitH2 = TrackRenderer.trackData[4][kind * 2 + 1];
            int baseX1 = screenX;
            int baseX2 = screenX;
            int baseY1 = screenY;
            int baseY2 = screenY;
            int baseX3 = screenX;
            int baseX4 = screenX;
            int baseY3 = screenY;
            int baseY4 = screenY;
            int p1x, p2x, p3x, p4x;
            // Facing right, offsets are measured from the frame's left edge. Mirrored, they are
            // reflected across the frame width minus the effect width; for example, frame 0 with
            // wheel x of -1 puts the first effect at screenX + 52 - hitW1.
            if (facing >= 0) {
                p1x = baseX1 + wheelX[kind][frameNo * 2];
                p2x = baseX2 + wheelX[kind][frameNo * 2 + 1];
                p3x = baseX3 + boostX[kind][frameNo * 2];
                p4x = baseX4 + boostX[kind][frameNo * 2 + 1];
                flip = Sprite.TRANS_ROT180;
            } else {
                p1x = baseX1 + frameWidths[kind][frameNo] - wheelX[kind][frameNo * 2] - hitW1;
                p2x = baseX2 + frameWidths[kind][frameNo] - wheelX[kind][frameNo * 2 + 1] - hitW1;
                p3x = baseX3 + frameWidths[kind][frameNo] - boostX[kind][frameNo * 2] - hitW2;
                p4x = baseX4 + frameWidths[kind][frameNo] - boostX[kind][frameNo * 2 + 1] - hitW2;
                flip = Sprite.TRANS_NONE;
            }
            int q1y = baseY1 + wheelY[kind][frameNo * 2];
            int q2y = baseY2 + wheelY[kind][frameNo * 2 + 1];
            int q3y = baseY3 + boostY[kind][frameNo * 2];
            int q4y = baseY4 + boostY[kind][frameNo * 2 + 1];
            // animTick >> 1 runs 0, 0, 1, 1, so each strip row stays on screen for two frames.
            animTick++;
            if (animTick > 3) {
                animTick = 0;
            }
            // A zero second wheel X for the frame skips both this wheel effect and its boost
            // flame.
            if (wheelX[kind][frameNo * 2 + 1] != 0) {
                // Clip to one effect cell, then shift the strip up by hitH to show its second row.
                g.setClip(p1x, q1y, hitW1, hitH);
                g.drawImage(TrackRenderer.trackImages[3][kind], p1x, q1y - (hitH * (animTick >> 1)), Graphics.TOP | Graphics.LEFT);
                // The boost flame blinks on odd boostTimer values and is drawn only for frames 0
                // to 3.
                if (boostTimer > 0 && (boostTimer % 2) > 0 && frameNo < 4) {
                    g.setClip(p3x, q3y, hitW2, hitH2);
                    g.drawImage(TrackRenderer.trackImages[4][kind], p3x, q3y, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (flip == Sprite.TRANS_NONE) {
                flip = Sprite.TRANS_ROT180;
            } else {
                flip = Sprite.TRANS_NONE;
            }

            if (wheelX[kind][frameNo * 2 + 1] != 0) {
                g.setClip(p2x, q2y, hitW1, hitH);
                g.drawImage(TrackRenderer.trackImages[3][kind], p2x, q2y - (hitH * (animTick >> 1)), Graphics.TOP | Graphics.LEFT);
                if (boostTimer > 0 && (boostTimer % 2) > 0 && frameNo < 4) {
                    g.setClip(p4x, q4y, hitW2, hitH2);
                    g.drawImage(TrackRenderer.trackImages[4][kind], p4x, q4y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        /*--------------------------------------------------------------------------------
        -- Reset the clip to the full play area.
        --------------------------------------------------------------------------------*/
        g.setClip(0, 0, 176, 204);
        // HUD is drawn only for the player car: a speed readout, meter bar, nitro icons, curve
        // chevrons, progress markers and position.
        if (role == 0) {
            // Black panels first, then grey outline lines over their edges; the meter panel's
            // length follows barLength.
            g.setColor(0x0);
            g.fillRect(2, 4, 38, 13);
            g.fillRect(36, 4, 54, 9);
            g.fillRect(90, 4, 4, 5);
            g.fillRect(48, 12, barLength, 5);
            g.setColor(0x707070);
            g.drawLine(2, 4, 98, 4);
            g.drawLine(2, 4, 2, 17);
            g.drawLine(2, 17, 39, 17);
            g.drawLine(44, 12, 90, 12);
            g.drawLine(48, 17, 47 + barLength, 17);
            g.drawImage(GameScreen.hudLeft, 40, 13, Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameScreen.hudRight, 43, 13, Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameScreen.hudLeft, 48 + barLength, 13, Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameScreen.hudLeft, 90, 9, Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameScreen.hudLeft, 94, 5, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x335555);
            // Dark background across the whole bar, then red fill for the current meter, so lost
            // meter shows as the dark part.
            g.fillRect(48, 14, barLength, 2);
            g.setColor(0xFF7777);
            g.fillRect(48, 14, meter, 2);
            int hun = 0;
            int ten = 0;
            // Shown value is speed * 5 / 256 using two shifts. For example, speed 6400 gives 100 +
            // 25 = 125.
            int to = (speed >> 6) + (speed >> 8);
            int speedLevel = 0;
            int otens = 0;
            int obun = 0;

            // Splits the value into digits: speedLevel takes the hundreds, hun the ones and ten
            // the tens. For 125 this gives 1, 5 and 2.
            speedLevel = to / 100;
            hun = to % 10;
            to -= speedLevel * 100;
            to -= hun;
            ten = (to / 10);
            to -= (ten * 10);

            // Each digit is a 5 by 9 window on a strip of digits 5 px apart, so shifting the image
            // left by 5 * digit shows that digit.
            g.setClip(7, 6, 5, 9);
            g.drawImage(GameScreen.nitroFlag, 7 - (5 * speedLevel), 6, Graphics.TOP | Graphics.LEFT);
            g.setClip(13, 6, 5, 9);
            g.drawImage(GameScreen.nitroFlag, 13 - (5 * ten), 6, Graphics.TOP | Graphics.LEFT);
            g.setClip(19, 6, 5, 9);
            g.drawImage(GameScreen.nitroFlag, 19 - (5 * hun), 6, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, 176, 204);

            g.drawImage(GameScreen.mphImage, 27, 6, Graphics.TOP | Graphics.LEFT);
            // One nitro icon per remaining boost, 7 px apart.
            for (i = 0; i < ammo; i++) {
                g.drawImage(GameScreen.nitroImage, 47 + (i * 7), 5, Graphics.TOP | Graphics.LEFT);
            }

            // A nonzero first segment flag shows turn chevrons; an even value rotates them 180
            // degrees (transform 3). Values up to 12 show four, 13 to 18 three, 19 to 26 two, 27
            // to 30 one, and above 30 none.
            if (TrackRenderer.segmentFlags[0] != 0) {
                int chevronFlip = 0;
                if ((TrackRenderer.segmentFlags[0] % 2) == 0) {
                    chevronFlip = 3;
                }
                int totalChevs = 0;
                if (TrackRenderer.segmentFlags[0] <= 12) {
                    totalChevs = 4;
                } else if (TrackRenderer.segmentFlags[0] <= 18) {
                    totalChevs = 3;
                } else if (TrackRenderer.segmentFlags[0] <= 26) {
                    totalChevs = 2;
                } else if (TrackRenderer.segmentFlags[0] <= 30) {
                    totalChevs = 1;
                }
                int chevx = 100;
                for (i = 0; i < totalChevs; i++) {
                    GameScreen.chevronSprite.setTransform(chevronFlip);
                    // Rotating by 180 degrees moves the default reference pixel to the
                    // bottom-right corner, so it is placed there to keep the chevron in the same
                    // box.
                    if (chevronFlip != 0) {
                        GameScreen.chevronSprite.setRefPixelPosition(chevx + GameScreen.chevronSprite.getWidth(), 5 + GameScreen.chevronSprite.getHeight() - 1);
                    } else {
                        GameScreen.chevronSprite.setRefPixelPosition(chevx, 5);
                    }

                    GameScreen.chevronSprite.paint(g);
                    chevx += 6;
                }
            }

            // Progress bar appears only while the race is running, not during the countdown or
            // after the end.
            if (!TrackRenderer.countdown && !TrackRenderer.raceEnded) {
                g.setColor(0xFFFFFF);
                g.fillRect(23, 21, barWidth, 2);

                //----- draw race progress markers -----
                int playerMarker = 19 + (racers[0].distance * barWidth / trackLengths[GameScreen.selectedLevel]);
                int thread = 0;
                for (i = 1; i < TrackRenderer.playerCount; i++) {
                    thread = 19 + (racers[i].distance * barWidth / trackLengths[GameScreen.selectedLevel]);
                    if (thread > barWidth + 19) {
                        thread = barWidth + 19;
                    }
                    // Finished cars show the lit marker; cars still running show the other one.
                    if (racers[i].finished) {
                        g.drawImage(GameScreen.markerOn, thread, 18, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(GameScreen.markerOff, thread, 18, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (playerMarker > barWidth + 19) {
                    playerMarker = barWidth + 19;
                }

                g.drawImage(GameScreen.crossImage, playerMarker, 18, Graphics.TOP | Graphics.LEFT);
            }

            // Position image holds one 9 px row per place; the clip shows the row for rank.
            g.setClip(0, 18, 19, 9);
            g.drawImage(GameScreen.posImage, 0, 18 - (9 * (rank - 1)), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clamps car angle frame indexes.
     */
    private final void clampFrame() {
        // Wraps facing around its 14 frames, from -6 to 7, so a spin keeps cycling: 8 becomes -6
        // and -7 becomes 7.
        if (facing > 7) {
            facing = -6;
        }
        if (facing < -6) {
            facing = 7;
        }
    }

    /**
     * Eases car recoil after a collision.
     */
    private final void tickRecoil() {
        // Over recoverFrames calls, lateral moves by recoilStep * recoverFrames. For example,
        // lateral 10000 with step 2500 returns to 0 after 4 frames; only a recovery is ended here.
        lateral -= recoilStep;
        recoilTimer--;
        if (recoilTimer == 0) {
            recovering = false;
        }
    }

    /**
     * Starts a spin. Lateral velocity and the steering notch are cleared so the car stops
     * drifting, and updatePhysics then steps facing by dir each frame until the spin ends.
     */
    private static final void startTurn(Racer racer, byte dir) {
        racer.direction = dir;
        racer.lateralVel = 0;
        racer.steer = 0;
        racer.turning = true;
    }

    /**
     * Lateral push from the road curve ahead, recomputed in every physics frame and also read by
     * the computer driver.
     */
    protected int curveDrift = 0;

    /**
     * Updates speed, steering, skids and off-road handling for one frame.
     */
    private final void updatePhysics() {
        int accel = 0;
        // Clamped so the index stays inside cooldownTable, whose 37 entries end at bucket 36.
        int speedBucket = (speed >> 8);
        if (speedBucket > 36) {
            speedBucket = 36;
        }
        accel = speedTable[speedBucket][0];
        // Buckets where the table gives zero acceleration would stall a car whose top speed is
        // higher. Such a car gets bucket 24's value of 28 instead; for example, skill 5 (top
        // bucket 30) keeps accelerating at bucket 26.
        if (accel == 0 && speedBucket < speedIndex) {
            accel = speedTable[24][0];
        }
        // Bonus is added only to a nonzero acceleration, so cars at or above their top bucket get
        // nothing from it.
        if (accel != 0) {
            accel += accelBonus;
        }

        int decelVal = 0;
        int bonusDecel = 512;

        /*--------------------------------------------------------------------------------
        -- If user pushes brake and accelerator at the same time, the former is ignored.
        --------------------------------------------------------------------------------*/
        if (turning) {
            // A spinning car is forced to brake, so it slows to a stop while it turns.
            braking = true;
        } else if (accelerating) {
            braking = false;
        } else if (braking) {
            accelerating = false;
        }
        // A boost needs a request, no running boost and a remaining nitro, and it cannot start
        // during the countdown or after the race end.
        if (canBoost && boostTimer == 0 && ammo > 0 && !TrackRenderer.countdown && !TrackRenderer.raceEnded) {
            boostTimer = 10;
            ammo--;
            canBoost = false;
        }
        // A spinning car gains no speed. A boost adds 1024 per frame for 10 frames, capped at 9216
        // (bucket 36), and replaces normal acceleration.
        if (!turning) {
            if (boostTimer > 0) {
                boostTimer--;
                speed = speed + 1024;
                if (speed > 9216) {
                    speed = 9216;
                }
            } else if (accelerating) {
                speed += accel;
            }
        }

        // Braking removes 512 per frame, two speed buckets, and never goes below zero.
        if (braking) {
            speed -= bonusDecel;
            if (speed < 0) {
                speed = 0;
            }
            // Stopping after an obstacle hit ends that spin: the car is set upright, the hit flag
            // is cleared and a recovery starts that eases lateral back over recoverFrames frames.
            if (speed == 0 && engaged && !knockedOut) {
                engaged = false;
                facing = 0;
                steer = 0;
                turning = false;
                grounded = false;
                recovering = true;
                recoilTimer = recoverFrames;
                // Set together with recoilTimer, since tickRecoil uses both values.
                recoilStep = lateral / recoverFrames;
            }
        }

        // Saved before steering so that collidePickups can tell which way the car moved this
        // frame.
        lastLateral = lateral;

        /*--------------------------------------------------------------------------------
        -- Spin the car while it is turning.
        --------------------------------------------------------------------------------*/
        if (turning) {
            // Spin: facing advances one frame per tick and wraps through clampFrame.
            facing += direction;
            clampFrame();
            turnTimer++;
            // A normal spin ends after more than 7 frames, once the car faces forward again. A
            // spin from an obstacle keeps going until braking stops the car.
            if (turnTimer > 7 && facing == 0 && !engaged) {
                direction = 0;
                turning = false;
                grounded = false;
                lateralVel = 0;
                steer = 0;
                turnTimer = 0;
            }
        } else {
            // Steering works only while moving: one notch per frame up to plus or minus 3, turning
            // facing the other way and changing lateral velocity by steerStep.
            if (speed > 0) {
                if (steerLeft && steer < 3) {
                    steer++;
                    facing--;
                    lateralVel += steerStep;
                } else if (steerRight && steer > -3) {
                    steer--;
                    facing++;
                    lateralVel -= steerStep;
                }

                // Self-centering: with toggle 2 on, or for computer cars, releasing the steering
                // moves back one notch per frame and undoes that notch's velocity.
                if ((GameScreen.toggles[2] == 1 || this.role == 1) && !steerRight && !steerLeft) {
                    if (steer > 0) {
                        steer--;
                        facing++;
                        lateralVel -= steerStep;
                    }
                    if (steer < 0) {
                        steer++;
                        facing--;
                        lateralVel += steerStep;
                    }
                }

                byte steerMag = 0;
                if (steer < 0) {
                    steerMag = (byte) (steer * -1);
                } else {
                    steerMag = steer;
                }

                // A car skids when its bucket is over the limit for its notch. For example, notch
                // 2 has limit 30, so bucket 31 skids; notch 0 (limit 60) never skids, since
                // buckets stop at 36.
                short limit = steerLimits[steerMag];
                if ((speed >> 8) > limit) {
                    // Trace at bucket 31: the first skid frame loads 3, then 2, 1, 0 and -1
                    // follow, so the spin starts on the fifth frame over the limit.
                    cooldown--;
                    if (!grounded) {
                        cooldown = (byte) cooldownTable[speed >> 8];
                        animTick = 0;
                        grounded = true;
                        if (role == 0) {
                            GameScreen.playTrack((byte) 1);
                        }
                    }

                    if (cooldown < 0) {
                        // Spin turns against the sign of the lateral velocity.
                        if (lateralVel < 0) {
                            startTurn(this, (byte) 1);
                        } else {
                            startTurn(this, (byte) -1);
                        }
                    }
                } else {
                    // Back under the limit ends the skid. The effect animation restarts unless the
                    // car is off road, where it keeps running.
                    grounded = false;
                    if (!bumped) {
                        animTick = 0;
                    }
                }

                // Lateral velocity does not decay on its own; it changes only through steering
                // notches or a spin start.
                lateral += lateralVel;
            }
        }
        //----- handle lateral position of car depending on curve direction -----
        int trackIdx = distance - TrackRenderer.scrollPos;
        curveDrift = 0;
        if (trackIdx >= 0) {
            if (trackIdx < 268) {
                int laneA = (TrackRenderer.writeIndex + trackIdx);
                if (laneA >= 300) {
                    laneA -= 300;
                }

                int laneB = (TrackRenderer.writeIndex + trackIdx + 32);
                if (laneB >= 300) {
                    laneB -= 300;
                }

                // Curve push comes from the change in row height over those 32 rows and grows with
                // speed, so a stopped car feels no curve.
                curveDrift = TrackRenderer.interpolateSine(TrackRenderer.rowHeights[laneB] - TrackRenderer.rowHeights[laneA]) * speed >> 13;
            }
        }
        // While steering or spinning only a quarter of the curve push applies.
        if ((steerRight || steerLeft || turning)) {
            lateral -= curveDrift >> 2;
        } else {
            lateral -= curveDrift;
        }

        //----- if lost control of car, off road for too long -----
        if (lateral > 16384 || lateral < -16384) {
            if (!bumped) {
                animTick = 0;
            }
            bumped = true;
            // Knock-out applies only inside the lap window, or past its start while the lap is
            // active. It stops the car, starts the fade and sets a recoil.
            if (!knockedOut && ((distance >= TrackRenderer.lapStart && distance <= TrackRenderer.lapEnd) || (distance >= TrackRenderer.lapStart && TrackRenderer.lapActive))) {
                bumped = false;
                knockedOut = true;
                fadeLevel = 0;
                speed = 0;
                int crashDir = 0;
                if (lateral > 0) {
                    crashDir = 1;
                    if (16384 - collisionWidth < 16384) {
                        startTurn(this, (byte) -1);
                    }
                    // With collisionWidth 16 this step is -(5 << 8) = -1280, so four recoil frames
                    // change lateral by +5120; the left side uses the opposite sign.
                    recoilStep = -((collisionWidth / 3) << 8);
                } else if (lateral < 0) {
                    crashDir = 1;
                    if (-16384 + collisionWidth > -16384) {
                        startTurn(this, (byte) 1);
                    }
                    recoilStep = (collisionWidth / 3) << 8;
                }
                if (crashDir != 0) {
                    recoilTimer = recoverFrames;
                }
            }
            // Off road above bucket 9 the car loses the second speedTable column each frame. For
            // example, bucket 20 loses 512, two buckets.
            short speedLoss = speedTable[speed >> 8][1];
            if ((speed >> 8) > 9) {
                speed -= speedLoss;
            }
            if (speed < 0) {
                speed = 0;
            }
            // Hard lateral limit at one and a half times the road edge.
            if (lateral > 24576) {
                lateral = 24576;
            } else if (lateral < -24576) {
                lateral = -24576;
            }
        } else {
            bumped = false;
        }
    }


    /**
     * Runs one race frame: input, AI, movement, collisions, meter damage,
     * standings and the race end.
     */
    protected static final void updateRace() {
        //----- set key presses for player car -----
        if (!racers[0].recovering && !racers[0].knockedOut && !racers[0].finished) {
            // keyLeft drives steerRight and keyRight drives steerLeft, and updatePhysics applies
            // them to steer and facing with the opposite signs. All inputs are cleared while
            // recovering, knocked out or finished.
            racers[0].accelerating = GameScreen.keyUp;
            racers[0].braking = GameScreen.keyDown;
            racers[0].steerRight = GameScreen.keyLeft;
            racers[0].steerLeft = GameScreen.keyRight;
            racers[0].canBoost = GameScreen.keyFire;
        } else {
            racers[0].accelerating = false;
            racers[0].braking = false;
            racers[0].steerRight = false;
            racers[0].steerLeft = false;
            racers[0].canBoost = false;
        }

        int key = 0, key2 = 0, kk = 0;
        // Visible computer cars get fresh inputs each frame; a hidden car keeps its old flags, but
        // moveRacer does not run its physics.
        for (int i = 0; i < TrackRenderer.playerCount; i++) {
            racers[i].contacted = false;
            if (i > 0 && racers[i].visible) {
                if (!racers[i].recovering && !racers[i].knockedOut && !racers[i].finished) //----- control AI cars here -----
                {
                    kk = 0;
                    key2 = 0;
                    racers[i].accelerating = true;
                    racers[i].braking = false;

                    //----- racers anticipate road turns and slow down depending on their position -----
                    if (racers[i].curveDrift < 0 && racers[i].curveDrift > racers[i].steer) {
                        key2 = 1;
                        if (racers[i].lateral > 8192) {
                            racers[i].accelerating = false;
                            racers[i].braking = true;
                        }
                    }
                    if (racers[i].curveDrift > 0 && racers[i].curveDrift < racers[i].steer) {
                        kk = 1;
                        if (racers[i].lateral < -8192) {
                            racers[i].accelerating = false;
                            racers[i].braking = true;
                        }
                    }

                    //----- steering here -----
                    if (racers[i].lateral > 4096) {
                        kk = 1;
                    } else if (racers[i].lateral < -4096) {
                        key2 = 1;
                    }
                    // Opposing requests cancel, and the car holds its line.
                    if (kk == 1 && key2 == 1) {
                        kk = 0;
                        key2 = 0;
                    }
                    if (kk != 0) {
                        racers[i].steerLeft = false;
                        racers[i].steerRight = true;
                    } else {
                        if (key2 != 0) {
                            racers[i].steerLeft = true;
                            racers[i].steerRight = false;
                        } else {
                            racers[i].steerLeft = false;
                            racers[i].steerRight = false;
                        }
                    }
                    // At cooldown 1 the next skid frame reaches 0 and the one after spins.
                    // Releasing the steering lets self-centering lower the notch and raise the
                    // skid limit.
                    if (racers[i].grounded && racers[i].cooldown == 1) {
                        racers[i].steerLeft = false;
                        racers[i].steerRight = false;
                    }

                    //----- if ammo and past half the track, use nitro boost -----
                    if (racers[i].ammo > 0 && racers[i].distance > (trackLengths[GameScreen.selectedLevel] >> 1) && !racers[i].steerLeft && !racers[i].steerRight) {
                        racers[i].canBoost = true;
                    }
                } else {
                    //----- cars are recoiling, disable user input -----
                    racers[i].accelerating = false;
                    racers[i].braking = false;
                    racers[i].steerRight = false;
                    racers[i].steerLeft = false;
                    racers[i].canBoost = false;
                }
            }
            // Finished cars are frozen in place.
            if (!racers[i].finished) {
                racers[i].moveRacer(i);
            }
        }

        /*--------------------------------------------------------------------------------
        -- Check track objects and other cars for cars in play.
        --------------------------------------------------------------------------------*/
        for (int i = 0; i < TrackRenderer.playerCount; i++) {
            // Recovering or spinning cars skip both checks. A car already contacted by an earlier
            // car this frame also skips its own, so that pair is resolved once.
            if (racers[i].visible && !racers[i].contacted && !racers[i].recovering && !racers[i].turning) {
                // Check track objects.
                racers[i].collidePickups();
                // Check other cars.
                racers[i].collideRacers(i);
            }
        }

        /*--------------------------------------------------------------------------------
         -- Update car and bar on collision event.
         --------------------------------------------------------------------------------*/
        for (int i = 0; i < TrackRenderer.playerCount; i++) {
            // One meter point per flagged frame, but not during the countdown or after the race
            // end. The flag is cleared for every car either way.
            if (racers[i].collided && !TrackRenderer.countdown && !TrackRenderer.raceEnded) {
                // Update meter.
                key = racers[i].meter << 2;
                racers[i].meter--;
                key2 = racers[i].meter << 2;

                // Meter is empty: the car is out.
                if (racers[i].meter == 0) {
                    racers[i].finished = true;
                    racers[i].turning = true;
                } else if (
                        (key >= racers[i].thresholdH && key2 < racers[i].thresholdH) ||
                                (key >= racers[i].thresholdK && key2 < racers[i].thresholdK) ||
                                (key >= racers[i].thresholdL && key2 < racers[i].thresholdL)) {
                    // Racer slows down when meter falls below certain thresholds.
                    racers[i].speedIndex--;
                    // Each threshold crossed lowers the top bucket by one and takes 30, one
                    // upgrade step, off the acceleration bonus.
                    racers[i].accelBonus = (byte) (racers[i].accelBonus - 30);
                }
            }
            racers[i].collided = false;
        }

        int index = 0;
        //----- calculate new player position -----
        for (int i = 1; i < TrackRenderer.playerCount; i++) {
            if (racers[0].distance < racers[i].distance) {
                index++;
            }
        }

        // Rank is frozen once the race ends, so the result screen keeps the finishing place.
        if (!TrackRenderer.raceEnded) {
            rank = (byte) (1 + index);
        }

        //----- got finish line threshold? -----
        if (TrackRenderer.checkpoint != 0 && (racers[0].distance >= TrackRenderer.checkpoint) && !TrackRenderer.raceEnded) {
            TrackRenderer.raceEnded = true;
            byte nextLevel = 0;
            TrackRenderer.subtitle = TrackRenderer.formatTime(TrackRenderer.lastTime);
            TrackRenderer.menuOffset = 100;

            // Winning unlocks the next level when it is above the slot's highest, for levels 0 to
            // 11 only.
            if (rank == 1) // Player finished in 1st place.
            {
                nextLevel = (byte) (GameScreen.selectedLevel + 1);
                if (nextLevel > GameScreen.maxLevel[GameScreen.currentSlot]) {
                    if (nextLevel < 12) // nextLevel 12 does not exist, level indexes range from 0 to 11.
                    {
                        GameScreen.maxLevel[GameScreen.currentSlot] = nextLevel;
                        GameScreen.saveSlot("player", 4);
                        GameScreen.selectedIndex = nextLevel;
                    }
                }
            }
            // A time no worse than the stored one replaces it, copies the slot's three name
            // characters into that level's three initials, and saves.
            if (TrackRenderer.lastTime <= GameScreen.bestTimes[GameScreen.selectedLevel]) {
                TrackRenderer.running = true;
                GameScreen.savedMap[GameScreen.selectedLevel] = ScoreSync.headerBuffer;
                GameScreen.bestTimes[GameScreen.selectedLevel] = (int) TrackRenderer.lastTime;
                int ka = GameScreen.selectedLevel * 3;
                int i = 0;
                int lastCode = (GameScreen.selectedLevel * 3) + 2;
                for (; ka <= lastCode; ka++, i++) {
                    GameScreen.bestInitials[ka] = GameScreen.nameChars[GameScreen.currentSlot * 3 + i];
                }
                GameScreen.unlocked[GameScreen.selectedLevel] = false;
                GameScreen.saveSlot("ghost", 1);
                GameScreen.saveSlot("ghost", 2);
                GameScreen.saveSlot("playerhs", 2);
                GameScreen.saveSlot("connect", 3);
            }
            // Top three earn the level's prize for that place plus the bonus picked up.
            if (rank <= 3) {
                //----- give money and bonus based on finish position -----
                GameScreen.coins[GameScreen.currentSlot] += GameScreen.levelScores[GameScreen.selectedLevel][rank - 1];
                GameScreen.coins[GameScreen.currentSlot] += pendingBonus;
                pendingBonus = 0;
                GameScreen.saveSlot("player", 3);
            }
            // Result message: the final level won, a win with or without enough coins for the
            // highest unlocked level's threshold, a non-win on the highest unlocked level, or the
            // default text.
            if (rank == 1 && GameScreen.selectedLevel == 11) // Last level won.
            {
                TrackRenderer.gameComplete = true;
                TrackRenderer.statusText = GameScreen.aboutText;
            } else if (rank == 1 && GameScreen.coins[GameScreen.currentSlot] >= GameScreen.thresholds[GameScreen.maxLevel[GameScreen.currentSlot]]) {
                TrackRenderer.statusText = GameScreen.levelText + " " + GameScreen.menuTexts[7][GameScreen.maxLevel[GameScreen.currentSlot]];
            } else if (rank == 1 && GameScreen.coins[GameScreen.currentSlot] < GameScreen.thresholds[GameScreen.maxLevel[GameScreen.currentSlot]]) {
                TrackRenderer.statusText = GameScreen.creditsText + " " + GameScreen.menuTexts[7][GameScreen.maxLevel[GameScreen.currentSlot]];
            } else if (rank >= 1 && GameScreen.selectedLevel != 11 && GameScreen.maxLevel[GameScreen.currentSlot] == GameScreen.selectedLevel) {
                TrackRenderer.statusText = GameScreen.helpText + " " + GameScreen.menuTexts[7][GameScreen.maxLevel[GameScreen.currentSlot] + 1];
            } else {
                TrackRenderer.statusText = GameScreen.rulesText;
            }
            // Wrapped to 166 px lines for the result screen.
            GameScreen.items = GameScreen.wrapText(166, TrackRenderer.statusText, GameScreen.smallFont);
        }

        //----- player car is out: show the race-over text -----
        if (racers[0].finished && !TrackRenderer.gameOver) {
            TrackRenderer.statusText = GameScreen.rulesText;
            GameScreen.items = GameScreen.wrapText(166, TrackRenderer.statusText, GameScreen.smallFont);
            TrackRenderer.gameOver = true;
            TrackRenderer.menuOffset = 100;
        }
    }

    /*--------------------------------------------------------------------------------
    -- Moves a car along the track for one frame.
    -- @param i Index of this car in racers.
    --------------------------------------------------------------------------------*/
    private final void moveRacer(int i) {
        /*--------------------------------------------------------------------------------
        -- Store current track position to compare again later.
        --------------------------------------------------------------------------------*/
        lastDistance = distance;

        // A recovering car does not run physics; it only faces forward and eases its lateral
        // offset.
        if (recovering) {
            facing = 0; // Normal upright car recovery.
            tickRecoil();
        } else {
            if (visible) {
                updatePhysics();
                // Knock-out recoil runs alongside physics until recoilTimer reaches zero.
                if (knockedOut && recoilTimer > 0) {
                    tickRecoil();
                }
            }
        }

        //----- handle speed of non-visible cars -----
        if (!visible) {
            // Car is behind, so catch up with player car.
            if (gapToLeader < -150) {
                // Hidden cars move at a set speed. More than 150 behind, they run one sixteenth
                // over top speed; for speedIndex 25 that is 6800, or 53 per frame.
                speed = (speedIndex << 8) + (speedIndex << 4);
            }
            // Car is ahead, so moderate speed.
            if (gapToLeader > 500) {
                // More than 500 ahead, they run at half their top speed; for speedIndex 25 that is
                // 3200. Hidden cars between 450 and 500 ahead keep their speed.
                speed = ((speedIndex << 8) >> 1);
            }
        } else // Cap speed at the car's top speed unless boosting.
        {
            // Visible cars are capped at their top bucket except while boosting.
            if ((speed >> 8) > speedIndex && boostTimer == 0) {
                speed = (speedIndex << 8);
            }
        }

        // Computer car with a negative lane: shift it right in 1024 steps, wrapping from the right
        // edge to the left, until it is at least collisionWidth from the player's lateral
        // position.
        if (role != 0 && lane < 0) {
            boolean done = true;
            while (done) {
                int latA = lateral >> 8;
                int n = collisionWidth;
                int latB = racers[0].lateral >> 8;
                if (Math.abs(latA - latB) < n) {
                    done = true;
                } else {
                    done = false;
                }
                if (done) {
                    racers[i].lateral += 1024;
                    if (racers[i].lateral > 16384) {
                        racers[i].lateral = (-16384);
                    }
                }
            }
        }

        // Distance grows by speed >> 7 per frame, so each speed bucket adds 2.
        distance += (speed >> 7);

        gapToLeader = distance - racers[0].distance;

        // Other cars are only fully simulated while up to 450 ahead of the player.
        if (gapToLeader >= 0 && gapToLeader <= 450 || role == 0) {
            visible = true;
        } else {
            visible = false;
        }
    }

    //----- checks the car against track objects: obstacles, bonuses and hazards -----
    protected final void collidePickups() {
        // Objects sit in a 35-slot ring starting at head, with queued entries in use; positions
        // are in rowTimes and lateral offsets in rowOffsets.
        int lat = lateral >> 8;
        byte width = (collisionWidth);
        byte range = reachRange;
        int k = TrackRenderer.head;

        //----- skip objects behind the car -----
        int m;
        // Steps past objects behind the car, stopping at the first one at or ahead of it.
        for (m = TrackRenderer.queued; m > 0 && TrackRenderer.rowTimes[k] < distance; m--) {
            k++;
            if (k >= 35) {
                k -= 35;
            }
        }

        /*--------------------------------------------------------------------------------
        -- Check if car laterally hits an object there.
        --------------------------------------------------------------------------------*/
        for (; m > 0 && TrackRenderer.rowTimes[k] > distance - range && TrackRenderer.rowTimes[k] < distance + range; m--) {
            // Hit when the lateral gap is at most width, that is 16 or less.
            if (Math.abs(lat - TrackRenderer.rowOffsets[k]) < width + 1) {
                byte kindRow = TrackRenderer.rowKinds[k];
                // Obstacle: the spin goes the way the car moved this frame or, if it did not move,
                // by which side of the object it is on. Setting engaged stops later obstacles from
                // counting.
                if (kindRow == 0 && !engaged) // Car hits an obstacle.
                {
                    if (lastLateral < lateral) {
                        direction = 1;
                    } else if (lastLateral > lateral) {
                        direction = -1;
                    } else if (lat + (width >> 1) <= TrackRenderer.rowOffsets[k] + 0) {
                        direction = 1;
                    } else {
                        direction = -1;
                    }
                    startTurn(this, direction);
                    engaged = true;
                    collided = true;
                    if (role == 0) {
                        GameScreen.playTrack((byte) 7);
                    }
                } else if (kindRow == 1 && role == 0) //----- collect a bonus pickup -----
                {
                    if (TrackRenderer.rowActive[k]) {
                        pendingBonus += bonusAmounts[GameScreen.selectedLevel];
                        TrackRenderer.rowActive[k] = false;
                    }
                } //----- car hits a hazard that slows it and spins it -----
                else if (kindRow == 2 && !turning) {
                    speed = 20 << 8;
                    if (speed > 11) {
                        if (lastLateral < lateral) {
                            direction = 1;
                        } else if (lastLateral > lateral) {
                            direction = -1;
                        } else if (lat + (width >> 1) <= TrackRenderer.rowOffsets[k] + 0) {
                            direction = 1;
                        } else {
                            direction = -1;
                        }
                        startTurn(this, direction);
                    }
                }
            }

            // Advance through the ring, wrapping at 35.
            k++;
            if (k >= 35) {
                k -= 35;
            }
        }
    }

    /*--------------------------------------------------------------------------------
    -- Checks this car against every other car and resolves collisions.
    --------------------------------------------------------------------------------*/
    private final void collideRacers(int index) {
        int lat = lateral >> 8;
        byte width = (collisionWidth);
        byte range = reachRange;
        int myLane;
        int speed1 = (speed >> 8);
        int ty = 0;
        for (int i = 0; i < TrackRenderer.playerCount; i++) {
            if (index != i) {
                byte otherRange = reachRange;
                // Other car's lane must be from 1 to 39 and this car's lane within plus or minus
                // 39, with reachRange 20.
                myLane = racers[i].lane;
                //----- calculate distance between this car and another -----
                if (myLane > 0 && myLane < range + otherRange && Math.abs(lane) < range + otherRange) {
                    //----- relative racer lateral position is calculated in pixels -----
                    ty = lat - (racers[i].lateral >> 8);
                    /*--------------------------------------------------------------------------------
                    -- Check if car laterally hits something there.
                    --------------------------------------------------------------------------------*/
                    if (Math.abs(ty) < width) {
                        //----- if one of the cars is the player -----
                        if (role == 0 || racers[i].role == 0) {
                            GameScreen.playTrack((byte) 7);
                        }
                        // Both cars lose meter this frame and skip their own checks later in the
                        // frame.
                        collided = true;
                        racers[i].collided = true;
                        contacted = true;
                        racers[i].contacted = true;

                        //----- fix cars' position so that they do not collide -----
                        if ((lastDistance - racers[i].lastDistance) > range) {
                            TrackRenderer.scrollPos += range;
                            distance += range;
                        } else if ((racers[i].lastDistance - lastDistance) > range) {
                            racers[i].distance += (range + (range >> 1));
                            racers[i].lane += (range + (range >> 1));
                        } else // Fix lateral overlap
                        {
                            int push = ((width << 8) * 2);
                            if (Math.abs(racers[i].lateralVel) > Math.abs(lateralVel)) {
                                if (racers[i].lateralVel < 0) {
                                    lateral -= push;
                                } else {
                                    lateral += push;
                                }
                            } else if (lateralVel < 0) {
                                racers[i].lateral -= push;
                            } else {
                                racers[i].lateral += push;
                            }
                        }

                        //----- swap the speeds of both cars -----
                        speed1 = (racers[i].speed >> 8);
                        int q = racers[i].speed;
                        racers[i].speed = speed;
                        speed = q;
                    }
                }
            }
        }
    }
}
