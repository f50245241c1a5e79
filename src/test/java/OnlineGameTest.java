/*
 * Plays the online features through the menus. The MIDlet is started from a JAD whose entry point
 * is a ScoreServer on a free local port. The tests run in name order and depend on each other: b
 * creates the career and the first best time, c and d build on it, d downloads the ghost that e
 * races, and f stops the server, so f has to stay last. best reads a table's top entry back from
 * the server through GameScreen.openStream and TextBundle. onlineMenu moves from the career menu
 * to a track's online menu.
 */
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import app.net.TextBundle;

/** The online jobs from the menus of the live MIDlet, against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineGameTest {
    static HttpServer server;

    @BeforeClass
    public static void startGame() throws Exception {
        // The port is chosen and the server started before the MIDlet, because startOnline writes
        // that port into the JAD's entry point.
        int port = Game.freePort();
        server = ScoreServer.start(port);
        Game.startOnline(port);
        Game.toMenu();
    }

    /** What the server holds as the best entry of a table: {label, data}. */
    static String[] best(String table) {
        DataInputStream in = GameScreen.openStream(0, 3, table);
        TextBundle bundle = new TextBundle();
        // TextBundle.read returns the entry count, and returns 0 when nothing could be read. So a
        // failed request also ends up here, as expected 1 but got 0.
        assertEquals(1, bundle.read(in));
        return new String[] {bundle.labels[0], bundle.texts[0]};
    }

    /** From the career menu to the online menu of a track. */
    static void onlineMenu(int track) throws Exception {
        Game.press(Game.DOWN, Game.DOWN, Game.SELECT);
        assertEquals(22, GameScreen.screen);
        // Each LEFT lowers selectedIndex by one. The loop only moves left, so it assumes the
        // cursor starts at or to the right of the wanted track.
        while (GameScreen.selectedIndex > track) {
            Game.press(Game.LEFT);
        }
    }

    @Test
    public void a_onlineEntriesFollowTheOptionsToggle() throws Exception {
        // With the online attributes present, the options list has eight entries and entry [1][3]
        // is enabled. Compare MenuTest, where the same entry is disabled.
        assertEquals(8, GameScreen.menuTexts[4].length);
        assertTrue(GameScreen.entryEnabled[1][3]);
        assertTrue(GameScreen.entryEnabled[10][2]);
        // Goes into options and up to the online toggle. Turning it off clears toggles[3] and
        // ScoreSync.enabled and disables entry [10][2]; the next SELECT turns them all back on.
        Game.press(Game.DOWN, Game.DOWN, Game.SELECT, Game.UP, Game.UP, Game.SELECT);
        assertEquals(0, GameScreen.toggles[3]);
        assertFalse(GameScreen.entryEnabled[10][2]);
        assertFalse(ScoreSync.enabled);
        Game.press(Game.SELECT);
        assertTrue(GameScreen.entryEnabled[10][2]);
        assertTrue(ScoreSync.enabled);
        Game.press(Game.DOWN, Game.SELECT);
        assertEquals(0, GameScreen.screen);
    }

    @Test
    public void b_newBestOffersUploadSkipThenUploadFromOnlineMenu() throws Exception {
        // The race has to be won (rank 1) for this test and for the later ones, which rely on
        // track 2 being open and on a best time for track 1.
        Game.newCareer();
        Game.press(Game.SELECT);
        Game.race();
        Game.drive(() -> TrackRenderer.raceEnded || TrackRenderer.gameOver, 60000);
        assertEquals(1, Racer.rank);
        Game.waitFor(() -> GameScreen.state == 14 && GameScreen.screen == 16, 15000);
        // Screen 16 offers to upload the new best. SOFT_RIGHT declines and moves on to screen 17,
        // so the ghost stays unsent for the online menu below.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(17, GameScreen.screen);
        Game.press(Game.SELECT, Game.SOFT_RIGHT);
        assertEquals(10, GameScreen.screen);

        onlineMenu(0);
        // unlocked[0] is still false because the upload was skipped at the result prompt.
        assertFalse("a best ghost waits to be sent", GameScreen.unlocked[0]);
        Game.press(Game.UP);
        assertEquals(0, GameScreen.subIndex);
        Game.press(Game.SELECT);
        assertEquals(18, GameScreen.screen);
        assertTrue(GameScreen.unlocked[0]);
        // After the upload, table T01 on the server holds savedMap[0] as its best data, and table
        // "" holds the initials AAA.
        assertEquals(String.valueOf(GameScreen.savedMap[0]), best("T01")[1]);
        assertEquals("AAA", best("")[1]);
        Game.press(Game.SELECT);
        assertEquals(22, GameScreen.screen);
        // After confirming, the online menu moves its sub-cursor on to the next entry.
        assertEquals(1, GameScreen.subIndex);
    }

    @Test
    public void c_uploadFromTheResultPrompt() throws Exception {
        // Goes back and into track select. The cursor sits on track 2 (index 1), which the win in
        // test b opened.
        Game.press(Game.SOFT_RIGHT, Game.SELECT);
        assertEquals(1, GameScreen.selectedIndex);
        Game.race();
        Game.drive(() -> TrackRenderer.raceEnded || TrackRenderer.gameOver, 60000);
        Game.waitFor(() -> GameScreen.state == 14 && GameScreen.screen == 16, 15000);
        Game.press(Game.SELECT);
        assertEquals(18, GameScreen.screen);
        String[] entry = best("T02");
        assertEquals("tester", entry[0]);
        // Characters 3 and 4 of the ghost text hold the best time, high byte first. A time of 700
        // would be sent as 2 and 188, since (2 << 8) + 188 = 700.
        assertEquals(GameScreen.bestTimes[1], (entry[1].charAt(3) << 8) + entry[1].charAt(4));
        Game.press(Game.SELECT);
        assertEquals(7, GameScreen.screen);
        Game.press(Game.SOFT_RIGHT);
    }

    @Test
    public void d_downloadBestAndRivalGhostsAreStored() throws Exception {
        onlineMenu(1);
        Game.press(Game.SELECT);
        assertEquals(19, GameScreen.screen);
        // The downloaded best is this player's own upload, stored in ghost slot 1 with the same
        // time bytes as bestTimes[1].
        assertEquals("tester", GameScreen.ghostNames[1].trim());
        assertEquals(1, GameScreen.ghostTimes[1]);
        assertEquals(GameScreen.bestTimes[1], (GameScreen.ghostData[1][3] << 8) + GameScreen.ghostData[1][4]);
        // Asking for the rival entry gives the same entry again, because this player is the only
        // one in table T02. ghostTimes[1] stays 1.
        Game.press(Game.SELECT, Game.DOWN, Game.SELECT);
        assertEquals(19, GameScreen.screen);
        assertEquals(1, GameScreen.ghostTimes[1]);

        // The ghost fields are cleared in memory and read back from storage, which shows that the
        // download was saved.
        GameScreen.ghostNames[1] = null;
        GameScreen.ghostTimes[1] = 0;
        GameScreen.loadRecords();
        assertEquals("tester", GameScreen.ghostNames[1].trim());
        assertEquals(1, GameScreen.ghostTimes[1]);
        Game.press(Game.SELECT);
        assertEquals(22, GameScreen.screen);
    }

    @Test
    public void e_raceTheGhostAsRecorded() throws Exception {
        // The entry below the download marks the slot 1 ghost to be raced, shown by savedFlags[1]
        // becoming 1.
        Game.press(Game.DOWN, Game.SELECT);
        assertEquals(1, GameScreen.savedFlags[1]);
        Game.press(Game.SOFT_RIGHT, Game.SELECT);
        while (GameScreen.selectedIndex > 1) {
            Game.press(Game.LEFT);
        }
        Game.race();
        // Waits until the ghost has been read past slot 9, then pauses so the position and the
        // renderer's totals stop changing while they are compared.
        Game.waitFor(() -> ScoreSync.writePos > 9, 5000);
        GameScreen.midlet.pauseApp();
        Thread.sleep(100);
        try {
            // ScoreSync uses the char table only when both time bytes are nonzero. If either is
            // zero the ghost is not raced, so assumeTrue skips the rest of the test.
            boolean timed = GameScreen.ghostData[1][3] != 0 && GameScreen.ghostData[1][4] != 0;
            assertEquals(timed, ScoreSync.hasCharTable);
            assumeTrue("a ghost whose time has a zero byte is not raced", timed);
            int recorded = 0;
            // Each ghost byte from slot 5 up to the one before writePos is worth 4 in
            // segmentAccum. For example, bytes 3 and 5 give (3 + 5) × 4 = 32.
            for (int slot = 5; slot < ScoreSync.writePos - 1; slot++) {
                recorded += (GameScreen.ghostData[1][slot] & 0xFF) * 4;
            }
            assertTrue(recorded > 0);
            assertEquals(recorded, TrackRenderer.segmentAccum);
            assertTrue("the ghost was drawn on the road", TrackRenderer.spriteY != 0);
        } finally {
            // Runs even when the assumption skips the test, so test f always starts with the race
            // quit and the game back on track select.
            Game.press(Game.SOFT_LEFT, Game.SOFT_RIGHT, Game.UP, Game.SELECT);
            Game.waitFor(() -> GameScreen.state == 14 && GameScreen.screen == 7, 10000);
            Game.press(Game.SOFT_RIGHT);
        }
    }

    @Test
    public void f_withoutTheServerUploadAndDownloadFail() throws Exception {
        // The server is stopped for good here, which is why this test has to run last.
        server.stop(0);
        GameScreen.unlocked[0] = false;
        onlineMenu(0);
        while (GameScreen.subIndex != 0) {
            Game.press(Game.UP);
        }
        Game.press(Game.SELECT);
        // Both the upload and the download fail to reach the server; screens 20 and 21 report this
        // and go back to the online menu.
        assertEquals(20, GameScreen.screen);
        Game.press(Game.SELECT);
        assertEquals(22, GameScreen.screen);
        Game.press(Game.DOWN, Game.SELECT);
        assertEquals(21, GameScreen.screen);
        Game.press(Game.SELECT);
        assertEquals(22, GameScreen.screen);
        // The failed download leaves the ghost stored by test d in place.
        assertEquals("tester", GameScreen.ghostNames[1].trim());
    }
}
