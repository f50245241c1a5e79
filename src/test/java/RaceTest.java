import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Races in the live MIDlet, driven with the phone's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    static Racer player() {
        return Racer.racers[0];
    }

    static void hold(int key) {
        GameMIDlet.engine.keyPressed(key);
    }

    static void release(int key) {
        GameMIDlet.engine.keyReleased(key);
    }

    /** How crowded a line across the road is in the next 200 rows: cars and obstacles near it. */
    static int crowding(int line) {
        int count = 0;
        for (int i = 1; i < TrackRenderer.playerCount; i++) {
            int ahead = Racer.racers[i].distance - player().distance;
            if (ahead > -30 && ahead < 200 && Math.abs(Racer.racers[i].lateral - line) < 6000) {
                count++;
            }
        }
        for (int q = 0, k = TrackRenderer.head; q < TrackRenderer.queued; q++, k = (k + 1) % 35) {
            int ahead = TrackRenderer.rowTimes[k] - player().distance;
            if (TrackRenderer.rowKinds[k] != 1 && ahead > -20 && ahead < 200
                    && Math.abs((TrackRenderer.rowOffsets[k] << 8) - line) < 6000) {
                count++;
            }
        }
        return count;
    }

    /** Holds accelerate and taps the steering toward the clearest line, as a player does. */
    static void drive(java.util.function.BooleanSupplier until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        hold(Game.UP);
        while (!until.getAsBoolean()) {
            assertTrue("race did not end", System.currentTimeMillis() < end);
            int lateral = player().lateral, target = 0, best = Integer.MAX_VALUE;
            for (int line = -10000; line <= 10000; line += 5000) {
                int cost = crowding(line) * 100000 + Math.abs(line - lateral);
                if (cost < best) {
                    best = cost;
                    target = line;
                }
            }
            int key = lateral > target + 1500 ? Game.LEFT : lateral < target - 1500 ? Game.RIGHT : 0;
            if (key != 0 && Math.abs(player().steer) < 2) {
                hold(key);
                Thread.sleep(35);
                release(key);
            }
            Thread.sleep(35);
        }
        release(Game.UP);
    }

    /** From track select: starts the selected track and waits for the countdown to end. */
    static void race() throws Exception {
        Game.press(Game.SELECT);
        assertEquals(12, GameScreen.state);
        Game.waitFor(() -> !TrackRenderer.titleScreen, 15000);
    }

    @BeforeClass
    public static void startCareer() throws Exception {
        Game.start();
        Game.toMenu();
        Game.press(Game.SELECT, Game.SELECT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.SELECT);
        GameScreen.coins[0] = 2900;
        Game.press(Game.DOWN, Game.SELECT, Game.SELECT, Game.SELECT, Game.RIGHT, Game.SELECT,
                Game.RIGHT, Game.SELECT, Game.RIGHT, Game.RIGHT, Game.SELECT, Game.SOFT_RIGHT, Game.SELECT);
        assertArrayEquals(new byte[] {2, 1, 1, 0, 1}, GameScreen.upgradeLevels[0]);
        assertEquals(7, GameScreen.screen);
    }

    @Test
    public void a_raceStartsWithCountdownAndFourCars() throws Exception {
        Game.press(Game.SELECT);
        assertEquals(12, GameScreen.state);
        assertTrue(TrackRenderer.titleScreen);
        assertEquals(4, TrackRenderer.playerCount);
        Game.waitFor(() -> TrackRenderer.titleIndex == 3, 10000);
        assertEquals("GO!", TrackRenderer.titles[3]);
        Game.waitFor(() -> !TrackRenderer.titleScreen, 5000);
    }

    @Test
    public void b_drivingAcceleratesBrakesSteersAndBoosts() throws Exception {
        hold(Game.UP);
        Game.waitFor(() -> player().speed >= 20 << 8, 5000);
        int distance = player().distance;
        hold(Game.SELECT);
        Game.waitFor(() -> player().ammo == 0, 2000);
        release(Game.SELECT);
        release(Game.UP);
        assertTrue(player().distance > distance);

        hold(Game.DOWN);
        Game.waitFor(() -> player().speed == 0, 5000);
        release(Game.DOWN);
        Game.waitFor(() -> Racer.rank > 1, 10000);

        hold(Game.UP);
        Game.waitFor(() -> player().speed > 1000, 2000);
        release(Game.UP);
        int lateral = player().lateral;
        hold(Game.LEFT);
        Game.waitFor(() -> player().steer <= -2, 2000);
        release(Game.LEFT);
        Game.waitFor(() -> player().steer == 0, 2000);
        assertTrue(player().lateral < lateral);

        GameScreen.toggles[2] = 0;
        hold(Game.RIGHT);
        Game.waitFor(() -> player().steer >= 2, 2000);
        release(Game.RIGHT);
        Thread.sleep(300);
        assertTrue("without auto steer the wheel stays turned", player().steer >= 2);
        GameScreen.toggles[2] = 1;
        Game.waitFor(() -> player().steer == 0, 2000);
    }

    @Test
    public void c_pauseResumeAndQuitRace() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        assertEquals(14, GameScreen.state);
        assertEquals(13, GameScreen.screen);
        Game.press(Game.SELECT);
        assertEquals(12, GameScreen.state);

        GameMIDlet midlet = GameScreen.midlet;
        midlet.pauseApp();
        long time = TrackRenderer.lastTime;
        Thread.sleep(300);
        assertEquals(time, TrackRenderer.lastTime);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> TrackRenderer.lastTime > time, 2000);

        Game.press(Game.SOFT_RIGHT, Game.UP, Game.SELECT);
        Game.waitFor(() -> GameScreen.state == 14 && GameScreen.screen == 7, 10000);
    }

    @Test
    public void d_bendPullsAndLeavingTheRoadInTheStretchWrecks() throws Exception {
        race();
        hold(Game.UP);
        Game.waitFor(() -> player().curveDrift != 0, 10000);
        Game.waitFor(() -> TrackRenderer.lapStart > 0, 20000);
        GameScreen.midlet.pauseApp();
        Thread.sleep(100);
        player().distance = TrackRenderer.lapStart + 20;
        player().lateral = 20000;
        GameScreen.paused = false;
        Game.waitFor(() -> TrackRenderer.gameOver, 5000);
        release(Game.UP);
        assertTrue(player().knockedOut);
        assertFalse(TrackRenderer.raceEnded);
        Game.waitFor(() -> GameScreen.state == 14 && GameScreen.screen == 7, 15000);
    }

    @Test
    public void e_finishPaysSavesBestTimeAndShowsHighScores() throws Exception {
        GameScreen.coins[0] = 9800;
        race();
        drive(() -> TrackRenderer.raceEnded || TrackRenderer.gameOver, 60000);
        assertTrue(TrackRenderer.raceEnded);
        int rank = Racer.rank;
        assertEquals(TrackRenderer.formatTime(TrackRenderer.lastTime), TrackRenderer.subtitle);
        assertTrue(rank <= 3);
        assertTrue(GameScreen.coins[0] >= 9800 + GameScreen.levelScores[0][rank - 1]);
        assertEquals(TrackRenderer.lastTime, GameScreen.prices[0]);
        assertEquals("AAA", new String(GameScreen.codes, 0, 3));
        assertEquals(rank == 1 ? 1 : 0, GameScreen.maxLevel[0]);
        Game.waitFor(() -> GameScreen.state == 14 && GameScreen.screen == 11, 15000);
        assertEquals("AAA", GameScreen.recordNames[0]);
        Game.press(Game.SELECT);
        assertEquals(7, GameScreen.screen);
    }
}
