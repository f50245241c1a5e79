/*
 * Checks text, number, score and storage helpers, and Racer's per-frame rules, by calling them
 * directly in a running MIDlet. race() sets up a race through the game's own resets; the three
 * other cars are marked finished at distance 0, so only the player is still racing. object() puts
 * a single item on the track ring at the player's lane, and stream() writes raw bytes to the start
 * of the track stream. The test order is not fixed, so each test sets the slots, cash and levels
 * it reads.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text, number, score and storage rules the menus rest on. */
public class RulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
        Game.toMenu();
    }

    @Test
    public void wrapTextBreaksAtWidthAndAtTheBreakMark() {
        // No line may be wider than 60 pixels, and the "<" mark forces a break, so "six" always
        // starts a line of its own. A string of blanks still gives one line, and null gives null.
        Vector lines = GameScreen.wrapText(60, "one two three four five < six", GameScreen.smallFont);
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(GameScreen.smallFont.stringWidth((String) lines.elementAt(i)) <= 60);
        }
        assertEquals("six", lines.lastElement());
        assertEquals("one two three four five", String.join(" ", lines.subList(0, lines.size() - 1)));
        assertEquals(1, GameScreen.wrapText(60, "  ", GameScreen.smallFont).size());
        assertNull(GameScreen.wrapText(60, null, GameScreen.smallFont));
    }

    @Test
    public void splitSeparatesAndKeepsEmptyParts() {
        assertEquals(3, GameScreen.split("a b c", ' ').size());
        // Two separators in a row produce an empty part between them. An empty input gives no
        // parts at all.
        assertEquals("", GameScreen.split("a  b", ' ').elementAt(1));
        assertEquals(0, GameScreen.split("", ' ').size());
    }

    @Test
    public void scaleValueAndFormatTime() {
        assertEquals(0, GameScreen.scaleValue((short) 0, (short) 3, 7));
        // Expected values: 420 scaled at 3 of 7 gives 240, and at 6 of 7 gives 420.
        assertEquals(240, GameScreen.scaleValue((short) 420, (short) 3, 7));
        assertEquals(420, GameScreen.scaleValue((short) 420, (short) 6, 7));
        // From the asserted strings, the time is counted in tenths. 1234 is 123.4 s, shown as 2
        // minutes, 03 seconds and 40 hundredths, and 50 is 5.0 s.
        assertEquals("2:03:40", TrackRenderer.formatTime(1234));
        assertEquals("0:05:00", TrackRenderer.formatTime(50));
    }

    @Test
    public void addScoreTakesItsPlaceOnlyWhenBetter() {
        GameScreen.currentSlot = 1;
        "KIM".getChars(0, 3, GameScreen.nameChars, 3);
        GameScreen.coins[1] = 8500;
        assertTrue(GameScreen.addScore());
        assertEquals("KIM", GameScreen.recordNames[2]);
        assertEquals(8500, GameScreen.recordScores[2]);
        // 8500 goes in at index 2 and the entries below it move down, leaving 7000 at index 4.
        assertEquals(7000, GameScreen.recordScores[4]);

        GameScreen.coins[1] = 8000;
        // 8000 is not better than KIM's own 8500, so addScore returns false and nothing moves.
        assertFalse(GameScreen.addScore());
        assertEquals(8500, GameScreen.recordScores[2]);

        GameScreen.coins[1] = 9500;
        // KIM's 8500 is moved up to index 1 instead of being added a second time, so BOB falls
        // back to 2 and index 4 still holds 7000.
        assertTrue(GameScreen.addScore());
        assertEquals("KIM", GameScreen.recordNames[1]);
        assertEquals("BOB", GameScreen.recordNames[2]);
        assertEquals(7000, GameScreen.recordScores[4]);
    }

    @Test
    public void savedRecordsLoadBack() {
        GameScreen.upgradeLevels[2][3] = 4;
        GameScreen.ghostNames[5] = "rival";
        // Two stores are written here and both are read back by the single loadRecords call below.
        GameScreen.saveSlot("playerhs", 3);
        GameScreen.saveSlot("ghost", 4);
        GameScreen.upgradeLevels[2][3] = 0;
        GameScreen.ghostNames[5] = null;
        GameScreen.loadRecords();
        assertEquals(4, GameScreen.upgradeLevels[2][3]);
        assertEquals("rival", GameScreen.ghostNames[5]);
        // A ghost slot that was never named loads as an empty string, not as null.
        assertEquals("", GameScreen.ghostNames[0]);
    }

    @Test
    public void blocksAreReadWholeWhenTheStreamHandsOverLittleAtATime() throws Exception {
        byte[] data = GameScreen.class.getResourceAsStream("/bg.dat").readAllBytes();
        // Hands over at most 100 bytes per read. readBlocks has to keep reading until each block
        // is full to give the same result as the plain stream.
        FilterInputStream trickle = new FilterInputStream(new ByteArrayInputStream(data)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 100));
            }
        };
        byte[][] whole = GameMIDlet.engine.readBlocks(new DataInputStream(new ByteArrayInputStream(data)));
        assertTrue(Arrays.deepEquals(whole, GameMIDlet.engine.readBlocks(new DataInputStream(trickle))));
    }

    /** Puts the given bytes at the start of the track stream. */
    static void stream(byte... bytes) {
        System.arraycopy(bytes, 0, TrackRenderer.trackStream, 0, bytes.length);
        // streamEnd marks where the decoder stops, so bytes left over from an earlier test beyond
        // this point are never read.
        TrackRenderer.streamEnd = bytes.length;
    }

    @Test
    public void aBendMarksOnlyTheSegmentAfterIt() {
        race(0, 0);
        // Only the segment after the bend takes its flag. segmentFlags[0] becomes 7, and the mark
        // is recorded at position 0 as markIndex 1.
        stream(new byte[] {7, 1, 2, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 30});
        TrackRenderer.advanceTrack();
        assertEquals(1, TrackRenderer.markIndex);
        assertEquals(7, TrackRenderer.segmentFlags[0]);
        assertEquals(0, TrackRenderer.markPositions[1]);
    }

    /**
     * The timeout guards against fillBuffer looping on a batch it cannot finish.
     */
    @Test(timeout = 5000)
    public void objectsCutShortByABatchEndComeInTheNextCall() {
        race(0, 0);
        stream(new byte[] {0, 1, 0, -4, 1, 5, 0, -6, -1});
        TrackRenderer.decoding = true;
        // The first call stops at the batch end with one object queued. The second call finishes
        // the object that was cut short: time 50 and kind 1, at ring index 1.
        TrackRenderer.fillBuffer();
        assertEquals(1, TrackRenderer.queued);
        TrackRenderer.fillBuffer();
        assertEquals(2, TrackRenderer.queued);
        assertEquals(50, TrackRenderer.rowTimes[1]);
        assertEquals(1, TrackRenderer.rowKinds[1]);
    }

    /** A race set up by the game's own reset, the player alone in play at the given distance. */
    static Racer race(int level, int distance) {
        GameScreen.currentSlot = 0;
        // selectedLevel is set before the resets, because they build the race for the selected
        // track.
        GameScreen.selectedLevel = (byte) level;
        GameScreen.resetFlags();
        TrackRenderer.reset();
        TrackRenderer.countdown = false;
        TrackRenderer.playerCount = 4;
        for (int i = 1; i < 4; i++) {
            Racer.racers[i].distance = 0;
            // Marking the other cars finished keeps them out of the ranking and collision rules,
            // so each test sees only the player's car.
            Racer.racers[i].finished = true;
        }
        Racer.racers[0].distance = distance;
        return Racer.racers[0];
    }

    /** Puts one track object of the given kind on the ring, at the player's line. */
    static void object(int kind, int position, Racer car) {
        TrackRenderer.head = 0;
        TrackRenderer.queued = 1;
        TrackRenderer.rowTimes[0] = position;
        TrackRenderer.rowKinds[0] = (byte) kind;
        // The lane is stored shifted right by 8, the scale that Game.crowding shifts back with <<
        // 8.
        TrackRenderer.rowOffsets[0] = (byte) (car.lateral >> 8);
        TrackRenderer.rowActive[0] = true;
    }

    @Test
    public void skidTurnsIntoASpinOnlyFastAndSharp() {
        Racer car = race(0, 1000);
        // At 25 << 8 with right held, the car has to skid (grounded) and then spin (turning)
        // within 15 frames. At 9 << 8 the wheel only reaches 3, with no skid.
        car.speed = 25 << 8;
        GameScreen.keyRight = true;
        boolean skidded = false;
        for (int frame = 0; frame < 15 && !car.turning; frame++) {
            Racer.updateRace();
            skidded |= car.grounded;
        }
        assertTrue(skidded);
        assertTrue(car.turning);

        car = race(0, 1000);
        car.speed = 9 << 8;
        GameScreen.keyRight = true;
        for (int frame = 0; frame < 15; frame++) {
            Racer.updateRace();
        }
        GameScreen.keyRight = false;
        assertEquals(3, car.steer);
        assertFalse(car.grounded || car.turning);
    }

    @Test
    public void leavingTheRoadWrecksOnlyInsideTheStretch() {
        Racer car = race(0, 1000);
        // The stretch runs from lapStart 2000 to lapEnd 3000. Off the road at distance 1000,
        // before it, the car is only bumped and slowed; at 2500, inside it, the car is knocked
        // out.
        TrackRenderer.lapStart = 2000;
        TrackRenderer.lapEnd = 3000;
        car.speed = 20 << 8;
        car.lateral = 20000;
        Racer.updateRace();
        assertTrue(car.bumped);
        assertFalse(car.knockedOut);
        assertTrue(car.speed < 20 << 8);

        car.distance = 2500;
        car.lateral = 20000;
        Racer.updateRace();
        assertTrue(car.knockedOut);

        car = race(0, 3500);
        // With lapActive set, a stretch that has started but has no end yet also wrecks a car that
        // leaves the road.
        TrackRenderer.lapStart = 3000;
        TrackRenderer.lapActive = true;
        car.lateral = -20000;
        Racer.updateRace();
        assertTrue("past the start of a stretch not yet ended", car.knockedOut);
    }

    @Test
    public void hitsCutTopSpeedAtQuarterMarksAndAnEmptyBarEndsTheRace() {
        Racer car = race(0, 1000);
        // Top speed after each hit: it drops by 1 after hits 3, 6 and 8, so after hit 3 the cap is
        // 24 << 8 and 40 << 8 is cut to 24 << 8.
        int[] topAfterHit = {25, 25, 24, 24, 24, 23, 23, 22, 22};
        for (int hit = 0; hit < 10; hit++) {
            car.speed = 0;
            car.engaged = car.turning = car.recovering = false;
            object(0, car.distance, car);
            Racer.updateRace();
            assertTrue(car.turning);
            if (hit == 9) {
                break;
            }
            assertFalse(car.finished);
            // The object is removed and the car set well over the cap, so the next frame shows the
            // cap and does not hit the object again.
            TrackRenderer.queued = 0;
            car.turning = false;
            car.speed = 40 << 8;
            Racer.updateRace();
            assertEquals("after hit " + (hit + 1), topAfterHit[hit] << 8, car.speed);
        }
        // The tenth hit empties the bar and marks the car finished, which ends its race.
        assertTrue(car.finished);
    }

    @Test
    public void oilSpinsAndCashPaysOnce() {
        Racer car = race(3, 1000);
        car.speed = 25 << 8;
        // Oil 50 rows ahead already counts as hit: the car spins and speed drops from 25 << 8 to
        // 20 << 8.
        object(2, 1050, car);
        Racer.updateRace();
        assertTrue(car.turning);
        assertEquals(20 << 8, car.speed);

        car = race(3, 1000);
        Racer.pendingBonus = 0;
        object(1, 1000, car);
        // Two frames on the same cash object pay 40 only once, and the car does not spin.
        Racer.updateRace();
        Racer.updateRace();
        assertEquals(40, Racer.pendingBonus);
        assertFalse(car.turning);
    }

    @Test
    public void aTieRanksThePlayerFirst() {
        race(0, 1000);
        for (int i = 1; i < 4; i++) {
            // With all four cars level at 1000 the player ranks first. One car a single row ahead
            // pushes the player to second.
            Racer.racers[i].distance = 1000;
        }
        Racer.updateRace();
        assertEquals(1, Racer.rank);
        Racer.racers[2].distance = 1001;
        Racer.updateRace();
        assertEquals(2, Racer.rank);
    }

    @Test
    public void finishPaysByPlaceAndOpensTheNextTrack() {
        GameScreen.coins[0] = 0;
        GameScreen.maxLevel[0] = 4;
        // The player sits on the checkpoint, so the first frame ends the race.
        Racer car = race(4, 2000);
        TrackRenderer.checkpoint = 2000;
        Racer.racers[1].distance = 5000;
        Racer.pendingBonus = 50;
        Racer.updateRace();
        assertTrue(TrackRenderer.raceEnded);
        assertEquals(2, Racer.rank);
        // Second place pays 1500 plus the pending bonus of 50, giving 1550. The bonus is cleared
        // and maxLevel stays at 4.
        assertEquals(1550, GameScreen.coins[0]);
        assertEquals(0, Racer.pendingBonus);
        assertEquals(4, GameScreen.maxLevel[0]);

        race(4, 2000);
        TrackRenderer.checkpoint = 2000;
        Racer.updateRace();
        // A win pays 3000, giving 4550, and opens track 5. The status shows the level text and
        // that track's name.
        assertEquals(4550, GameScreen.coins[0]);
        assertEquals(5, GameScreen.maxLevel[0]);
        assertEquals(GameScreen.levelText + " " + GameScreen.menuTexts[7][5], TrackRenderer.statusText);

        race(4, 2000);
        TrackRenderer.checkpoint = 2000;
        for (int i = 1; i < 4; i++) {
            Racer.racers[i].distance = 5000;
        }
        Racer.updateRace();
        // Fourth place adds nothing to the 4550.
        assertEquals(4, Racer.rank);
        assertEquals(4550, GameScreen.coins[0]);

        // Winning the track at index 11 completes the game, and the status shows the about text.
        race(11, 2000);
        TrackRenderer.checkpoint = 2000;
        Racer.updateRace();
        assertTrue(TrackRenderer.gameComplete);
        assertEquals(GameScreen.aboutText, TrackRenderer.statusText);
    }

    @Test
    public void entryFeeIsPaidOnceForAReachedTrack() {
        GameScreen.currentSlot = 0;
        GameScreen.maxLevel[0] = 3;
        GameScreen.ownedLevels[0] = 1;
        GameScreen.coins[0] = 150;
        // true means the purchase was refused. Track 4 is past maxLevel 3, and track 1 returns
        // false because it is already owned.
        assertTrue("not reached yet", GameScreen.tryPurchase(4, false));
        assertFalse("already paid", GameScreen.tryPurchase(1, false));
        GameScreen.selectedLevel = 2;
        // Track 2 is reached but not owned, so the fee of 100 is paid: 150 becomes 50, and
        // ownedLevels goes up to 2. A second call charges nothing.
        assertFalse(GameScreen.tryPurchase(2, true));
        assertEquals(50, GameScreen.coins[0]);
        assertEquals(2, GameScreen.ownedLevels[0]);
        assertFalse(GameScreen.tryPurchase(2, true));
        assertEquals(50, GameScreen.coins[0]);
        GameScreen.selectedLevel = 3;
        // Track 3 is reached but not owned, and 50 does not cover the fee, so the purchase is
        // refused.
        assertTrue("cash short", GameScreen.tryPurchase(3, false));
    }
}
