/*
 * Calls ScoreSync directly inside a running MIDlet, against a ScoreServer on a free port, without
 * going through any menus. The test order is not fixed, so tests keep their data apart with
 * separate table names. The server-off test restarts the server on the same port in finally, so
 * tests that run after it can still connect.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** ScoreSync and GameScreen's online calls, in the live MIDlet, against the stand-in server. */
public class OnlineTest {
    static int port;
    static HttpServer server;

    @BeforeClass
    public static void startGame() throws Exception {
        port = Game.freePort();
        server = ScoreServer.start(port);
        Game.startOnline(port);
    }

    @Test
    public void ghostComesBackAsBestEntry() {
        // Sets the initials header and feeds two samples before submitting a time of 700 to G01.
        ScoreSync.setHeader('A', 'B', 'C');
        ScoreSync.feed((char) 0x1204);
        ScoreSync.feed((char) 0xFE08);
        ScoreSync.submit(700, "G01");
        assertEquals(1, ScoreSync.status);
        assertEquals("Rank 1 of 1.", ScoreSync.scratch.toString());
        // Cloned so that the comparison below uses what was sent, whatever headerBuffer holds
        // later.
        char[] sent = ScoreSync.headerBuffer.clone();

        ScoreSync.load(false, "G01");
        assertEquals(1, ScoreSync.status);
        assertArrayEquals(sent, ScoreSync.charTable);
        // The time is rebuilt from characters 3 and 4: 700 = (2 << 8) + 188.
        assertEquals(700, (ScoreSync.charTable[3] << 8) + ScoreSync.charTable[4]);
        // The user id from the JAD comes back padded with spaces to ten characters.
        assertEquals("tester    ", new String(ScoreSync.label, 0, 10));
        assertEquals(1, ScoreSync.index);
        // the table now maps feed slots to the ghost's samples
        ScoreSync.setHeader('X', 'Y', 'Z');
        assertEquals((char) 0x1204, ScoreSync.feed('q'));
    }

    @Test
    public void slowerGhostKeepsTheBetterEntryAndRivalIsOwnWhenFirst() {
        ScoreSync.setHeader('A', 'B', 'C');
        // The slower 900 does not replace the 500 already held, so the table still returns 500.
        ScoreSync.submit(500, "G02");
        ScoreSync.submit(900, "G02");
        assertEquals(1, ScoreSync.status);
        // Asking for the rival sets status 2. The entry returned is the player's own, at index 1,
        // because nobody else is in G02.
        ScoreSync.load(true, "G02");
        assertEquals(2, ScoreSync.status);
        assertEquals(1, ScoreSync.index);
        assertEquals(500, (ScoreSync.charTable[3] << 8) + ScoreSync.charTable[4]);
    }

    @Test
    public void cashWithInitialsGetsARank() {
        ScoreSync.submitScore(5000, "ABC".toCharArray());
        assertEquals(1, ScoreSync.status);
        // The nickname setting is taken from the first score sent. The XYZ submit below leaves it
        // as ABC.
        assertEquals("ABC", GameScreen.getSetting("nickname"));
        ScoreSync.submitScore(4000, "XYZ".toCharArray());
        assertEquals("ABC", GameScreen.getSetting("nickname"));
        assertEquals("Rank 1 of 1.", ScoreSync.scratch.toString());
    }

    @Test
    public void emptyTableFallsThroughToTheRivalRequest() {
        // An empty table gives -3, the same status as a failed rival request in the server-off
        // test below.
        ScoreSync.load(false, "EMPTY");
        assertEquals(-3, ScoreSync.status);
    }

    @Test
    public void withoutServerLoadAndSubmitFail() throws Exception {
        // With no server, a best request gives -1 and a rival request gives -3. A submit only has
        // to fail with some negative status.
        server.stop(0);
        try {
            ScoreSync.load(false, "G01");
            assertEquals(-1, ScoreSync.status);
            ScoreSync.load(true, "G01");
            assertEquals(-3, ScoreSync.status);
            ScoreSync.submit(700, "G01");
            assertTrue(ScoreSync.status < 0);
        } finally {
            // Restarted on the same port, because the MIDlet's entry point was fixed to that port
            // when the JAD was written.
            server = ScoreServer.start(port);
        }
    }
}
