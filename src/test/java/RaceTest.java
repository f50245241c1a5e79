/*
 * Races inside one MIDlet instance, with the tests run in name order and sharing state.
 * startCareer buys upgrades and stops on track select. Test a starts a race, b drives it, and c
 * pauses, resumes and quits it. d and e each start their own race from track select. hold and
 * release keep a key down across waits, which press cannot do.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Races in the live MIDlet, driven with the phone's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @BeforeClass
    public static void startCareer() throws Exception {
        Game.start();
        Game.toMenu();
        Game.newCareer();
        Game.press(Game.SELECT);
        // The levels come from the buys newCareer makes with the 2900 coins it sets before
        // entering the garage.
        assertArrayEquals(new byte[] {2, 1, 1, 0, 1}, GameScreen.upgradeLevels[0]);
        assertEquals(7, GameScreen.screen);
    }

    @Test
    public void a_raceStartsWithCountdownAndFourCars() throws Exception {
        Game.press(Game.SELECT);
        assertEquals(12, GameScreen.state);
        assertTrue(TrackRenderer.countdown);
        assertEquals(4, TrackRenderer.playerCount);
        // The countdown steps through countdownTexts, and step 3 shows "GO!". Only after that does
        // the countdown flag clear and the race begin.
        Game.waitFor(() -> TrackRenderer.countdownStep == 3, 10000);
        assertEquals("GO!", TrackRenderer.countdownTexts[3]);
        Game.waitFor(() -> !TrackRenderer.countdown, 5000);
    }

    @Test
    public void b_drivingAcceleratesBrakesSteersAndBoosts() throws Exception {
        Game.hold(Game.UP);
        // Speed is compared with values shifted left by 8: 20 << 8 is 5120.
        Game.waitFor(() -> Game.player().speed >= 20 << 8, 5000);
        int distance = Game.player().distance;
        // Holding SELECT uses up the boost ammo. The check afterwards only needs the distance to
        // have grown since accelerating.
        Game.hold(Game.SELECT);
        Game.waitFor(() -> Game.player().ammo == 0, 2000);
        Game.release(Game.SELECT);
        Game.release(Game.UP);
        assertTrue(Game.player().distance > distance);

        // Braking to a full stop lets the other cars pass, so the rank has to drop below 1.
        Game.hold(Game.DOWN);
        Game.waitFor(() -> Game.player().speed == 0, 5000);
        Game.release(Game.DOWN);
        Game.waitFor(() -> Racer.rank > 1, 10000);

        Game.hold(Game.UP);
        Game.waitFor(() -> Game.player().speed > 1000, 2000);
        Game.release(Game.UP);
        // A short left tap has to turn the wheel to -2 or less and then centre it again; the car
        // ends up with a smaller lateral than before.
        int lateral = Game.player().lateral;
        Game.hold(Game.LEFT);
        Game.waitFor(() -> Game.player().steer <= -2, 2000);
        Game.release(Game.LEFT);
        Game.waitFor(() -> Game.player().steer == 0, 2000);
        assertTrue(Game.player().lateral < lateral);

        // With toggle 2 at 0, the wheel stays turned after the key is released. Setting it back to
        // 1 lets it centre, which leaves the toggle on for later tests.
        GameScreen.toggles[2] = 0;
        Game.hold(Game.RIGHT);
        Game.waitFor(() -> Game.player().steer >= 2, 2000);
        Game.release(Game.RIGHT);
        Thread.sleep(300);
        assertTrue("without auto steer the wheel stays turned", Game.player().steer >= 2);
        GameScreen.toggles[2] = 1;
        Game.waitFor(() -> Game.player().steer == 0, 2000);
    }

    @Test
    public void c_pauseResumeAndQuitRace() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        assertEquals(14, GameScreen.state);
        assertEquals(13, GameScreen.screen);
        Game.press(Game.SELECT);
        assertEquals(12, GameScreen.state);

        GameMIDlet midlet = GameScreen.midlet;
        // pauseApp is called directly. While paused, lastTime must not change for 300 ms, and
        // SOFT_LEFT resumes the race so that it moves again.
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
        Game.race();
        Game.hold(Game.UP);
        // Holding accelerate until a bend pulls the car sideways and a stretch has begun. The race
        // is then paused so that distance and lateral can be set without a frame running in
        // between.
        Game.waitFor(() -> Game.player().curveDrift != 0, 10000);
        Game.waitFor(() -> TrackRenderer.lapStart > 0, 20000);
        GameScreen.midlet.pauseApp();
        Thread.sleep(100);
        // 20 rows into the stretch and far off the road at lateral 20000. Clearing paused lets the
        // next frame wreck the car.
        Game.player().distance = TrackRenderer.lapStart + 20;
        Game.player().lateral = 20000;
        GameScreen.paused = false;
        Game.waitFor(() -> TrackRenderer.gameOver, 5000);
        Game.release(Game.UP);
        assertTrue(Game.player().knockedOut);
        assertFalse(TrackRenderer.raceEnded);
        Game.waitFor(() -> GameScreen.state == 14 && GameScreen.screen == 7, 15000);
    }

    @Test
    public void e_finishPaysSavesBestTimeAndShowsHighScores() throws Exception {
        // Cash starts at 9800 so that the finish payout can be checked: at least
        // levelScores[0][rank − 1] on top.
        GameScreen.coins[0] = 9800;
        Game.race();
        Game.drive(() -> TrackRenderer.raceEnded || TrackRenderer.gameOver, 60000);
        assertTrue(TrackRenderer.raceEnded);
        int rank = Racer.rank;
        assertEquals(TrackRenderer.formatTime(TrackRenderer.lastTime), TrackRenderer.subtitle);
        assertTrue(rank <= 3);
        assertTrue(GameScreen.coins[0] >= 9800 + GameScreen.levelScores[0][rank - 1]);
        assertEquals(TrackRenderer.lastTime, GameScreen.bestTimes[0]);
        assertEquals("AAA", new String(GameScreen.bestInitials, 0, 3));
        // maxLevel only goes up to 1 when the race is won. Any other place from 2 to 3 leaves it
        // at 0.
        assertEquals(rank == 1 ? 1 : 0, GameScreen.maxLevel[0]);
        Game.waitFor(() -> GameScreen.state == 14 && GameScreen.screen == 11, 15000);
        assertEquals("AAA", GameScreen.recordNames[0]);
        Game.press(Game.SELECT);
        assertEquals(7, GameScreen.screen);
    }
}
