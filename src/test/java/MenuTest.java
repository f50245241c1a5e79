import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus of the live MIDlet, from the intro to exit, played with the phone's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Set only in startGame, because by the time test a runs the intro is long over.
     */
    static boolean sawIntro;

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
        // The sample must come before toMenu, which waits until state 14; state 0 or 1 at this
        // point counts as the intro having been seen.
        sawIntro = GameScreen.state == 1 || GameScreen.state == 0;
        Game.toMenu();
    }

    static boolean musicPlaying() {
        try {
            // The field is private, so reflection is the only way to look at it; if the name is
            // wrong, the NoSuchFieldException becomes an AssertionError below.
            Field midi = MusicPlayer.class.getDeclaredField("midiPlayer");
            midi.setAccessible(true);
            // Only Player.STARTED counts, so a player that exists but is stopped or paused reads
            // as not playing.
            return ((Player) midi.get(null)).getState() == Player.STARTED;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void a_startShowsIntroThenMainMenuWithMusic() throws Exception {
        assertTrue(sawIntro);
        assertEquals(7, GameScreen.menuItems.length);
        assertEquals("New game", GameScreen.menuItems[0]);
        assertNotNull(GameScreen.logoImage);
        // The music may start some time after the menu appears, so this polls for up to 5 s
        // instead of checking once.
        Game.waitFor(MenuTest::musicPlaying, 5000);
    }

    @Test
    public void b_aboutAndSixHelpPages() throws Exception {
        // The asserted 5 after two UP presses from the first entry means the cursor wraps from 0
        // round to 6, then moves to 5.
        Game.press(Game.UP, Game.UP);
        assertEquals(5, GameScreen.selectedIndex);
        Game.press(Game.SELECT);
        assertEquals(5, GameScreen.screen);
        assertTrue(GameScreen.items.size() > 1);
        Game.press(Game.SELECT);
        assertEquals(0, GameScreen.screen);

        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT);
        assertEquals(4, GameScreen.screen);
        assertEquals(6, GameScreen.menuItems.length);
        // Each SELECT turns one help page, and selectedIndex follows the page number from 1 to 5.
        for (int page = 1; page < 6; page++) {
            Game.press(Game.SELECT);
            assertEquals(page, GameScreen.selectedIndex);
        }
        // A SELECT on the last page leaves the index at 5, so the pages do not wrap back to the
        // first.
        Game.press(Game.SELECT);
        assertEquals(5, GameScreen.selectedIndex);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, GameScreen.screen);
    }

    @Test
    public void c_optionsToggleAndPersist() throws Exception {
        Game.press(Game.DOWN, Game.DOWN, Game.SELECT);
        assertEquals(1, GameScreen.screen);
        // Without the online JAD attributes this options entry is disabled; that is why DOWN at
        // the end of this test jumps from 2 straight to 4.
        assertFalse(GameScreen.entryEnabled[1][3]);
        Game.press(Game.SELECT);
        assertEquals(0, GameScreen.toggles[0]);
        Game.press(Game.DOWN, Game.SELECT);
        assertEquals(0, GameScreen.toggles[1]);
        // Toggle 1 was just turned off, so the music stops. The SELECT below turns it on again and
        // the music has to restart.
        assertFalse(musicPlaying());
        Game.press(Game.SELECT);
        Game.waitFor(MenuTest::musicPlaying, 5000);
        Game.press(Game.DOWN, Game.SELECT);
        assertEquals(0, GameScreen.toggles[2]);
        Game.press(Game.DOWN);
        assertEquals("online is skipped", 4, GameScreen.selectedIndex);

        // Writing over toggles 0 and 2 in memory and then reloading the store shows that the
        // values came from storage. Toggle 1 reads 1 because it was turned off and back on.
        GameScreen.toggles[0] = 1;
        GameScreen.toggles[2] = 1;
        GameScreen.loadRecords();
        assertEquals(0, GameScreen.toggles[0]);
        assertEquals(1, GameScreen.toggles[1]);
        assertEquals(0, GameScreen.toggles[2]);
        Game.press(Game.SELECT);
        assertEquals(0, GameScreen.screen);
    }

    @Test
    public void d_newGameInitialsOverwriteAndContinue() throws Exception {
        Game.press(Game.SELECT);
        assertEquals(3, GameScreen.screen);
        Game.press(Game.SELECT);
        assertEquals(2, GameScreen.screen);
        // In the initials, DOWN steps a letter forward and UP steps it back with wrap. From AAA:
        // one DOWN gives B, 14 DOWNs on the second letter give O, and one UP on the third letter
        // gives Z.
        Game.press(Game.DOWN, Game.RIGHT);
        for (int i = 0; i < 14; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.RIGHT, Game.UP, Game.RIGHT, Game.SELECT);
        assertEquals(10, GameScreen.screen);
        assertEquals("BOZ", new String(GameScreen.nameChars, 0, 3));

        // The slot just filled is picked again, so the game asks before overwriting. The
        // SOFT_RIGHT presses below back out of that prompt, and a fresh SELECT goes on to screen
        // 10.
        Game.press(Game.SOFT_RIGHT, Game.SELECT, Game.SELECT);
        assertEquals("a used slot asks first", 9, GameScreen.screen);
        Game.press(Game.SOFT_RIGHT, Game.SOFT_RIGHT, Game.DOWN, Game.SELECT);
        assertEquals(3, GameScreen.screen);
        Game.press(Game.SELECT);
        assertEquals(10, GameScreen.screen);

        // coins and the first initial are wiped after saving, so the values checked below can only
        // come back through loadRecords.
        GameScreen.coins[0] = 1234;
        GameScreen.saveSlot("player", 3);
        GameScreen.coins[0] = 0;
        GameScreen.nameChars[0] = 0;
        GameScreen.loadRecords();
        assertEquals(1234, GameScreen.coins[0]);
        assertEquals("BOZ", new String(GameScreen.nameChars, 0, 3));
    }

    @Test
    public void e_garageBuysOnlyWithEnoughCash() throws Exception {
        Game.press(Game.DOWN, Game.SELECT);
        assertEquals(6, GameScreen.screen);
        GameScreen.coins[0] = 1000;
        // Each buy takes its price only when the cash covers it: 1000 − 250 = 750, then 750 − 700
        // = 50. With 50 left the third SELECT changes nothing and the level stays at 2.
        Game.press(Game.SELECT);
        assertEquals(750, GameScreen.coins[0]);
        assertEquals(1, GameScreen.upgradeLevels[0][0]);
        Game.press(Game.SELECT);
        assertEquals(50, GameScreen.coins[0]);
        Game.press(Game.SELECT);
        assertEquals(50, GameScreen.coins[0]);
        assertEquals(2, GameScreen.upgradeLevels[0][0]);

        GameScreen.coins[0] = 5000;
        // With the level forced to 3, the purchase is refused even with 5000 to spend, so the
        // refusal here comes from the level and not from the cash.
        GameScreen.upgradeLevels[0][1] = 3;
        Game.press(Game.RIGHT, Game.SELECT);
        assertEquals(5000, GameScreen.coins[0]);
        assertEquals(3, GameScreen.upgradeLevels[0][1]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(10, GameScreen.screen);
    }

    @Test
    public void f_trackSelectLocksAndShowsRival() throws Exception {
        GameScreen.coins[0] = 500;
        Game.press(Game.UP, Game.UP, Game.UP, Game.UP, Game.SELECT);
        assertEquals(7, GameScreen.screen);
        assertEquals(12, GameScreen.menuItems.length);
        // With maxLevel still at its start value, SELECT on track 2 leaves track select. Raising
        // maxLevel[0] to 2 opens the track.
        Game.press(Game.RIGHT, Game.SELECT);
        assertEquals("track 2 is locked", 7, GameScreen.screen);
        GameScreen.maxLevel[0] = 2;
        Game.press(Game.RIGHT, Game.SELECT);
        assertEquals(15, GameScreen.screen);
        assertSame(GameScreen.portraits[2], GameScreen.portrait);
        // Opening the rival screen costs nothing; the fee of 100 is taken only when the race
        // starts, giving 500 → 400.
        assertEquals(500, GameScreen.coins[0]);
        Game.press(Game.SELECT);
        assertEquals(12, GameScreen.state);
        assertEquals("player and rival", 2, TrackRenderer.playerCount);
        assertEquals(400, GameScreen.coins[0]);
        // Pauses the race, moves to the quit entry and confirms. The wait then covers the way back
        // through state 14 to track select.
        Game.press(Game.SOFT_RIGHT, Game.UP, Game.SELECT);
        Game.waitFor(() -> GameScreen.state == 14 && GameScreen.screen == 7, 10000);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(10, GameScreen.screen);
    }

    @Test
    public void g_cheatCodeOnlyWithTheSecretDigits() throws Exception {
        GameScreen.coins[0] = 100;
        GameScreen.maxLevel[0] = 0;
        // The digit keys are sent as their character codes. A wrong code followed by '#' leaves
        // the cash at 100, and the right one adds 10000 and sets maxLevel to 11.
        Game.press('0', '0', '0', '0', '#');
        assertEquals(100, GameScreen.coins[0]);
        Game.press('1', '9', '6', '7', '#');
        assertEquals(10100, GameScreen.coins[0]);
        assertEquals(11, GameScreen.maxLevel[0]);
    }

    @Test
    public void h_pauseOutsideRaceAndResume() throws Exception {
        // hideNotify is called directly, as the platform does when the screen is hidden. Outside a
        // race it opens screen 12 instead of pausing a race.
        GameMIDlet.engine.hideNotify();
        Game.waitFor(() -> GameScreen.action == 21, 2000);
        assertEquals(12, GameScreen.screen);
        Game.press(Game.SELECT);
        assertEquals(10, GameScreen.screen);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, GameScreen.screen);
    }

    @Test
    public void i_highScoresShowSixEntries() throws Exception {
        // From the main menu, three DOWN presses select the high-score table of six names, with
        // ACE as the first.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT);
        assertEquals(11, GameScreen.screen);
        assertEquals(6, GameScreen.recordNames.length);
        assertEquals("ACE", GameScreen.recordNames[0]);
        Game.press(Game.SELECT);
        assertEquals(0, GameScreen.screen);
    }

    @Test
    public void j_exitAsksThenEndsTheMidlet() throws Exception {
        Game.press(Game.UP, Game.SELECT);
        assertEquals(14, GameScreen.screen);
        // Confirming exit sets state 15. The MIDlet then ends asynchronously, so the check polls
        // MIDletBridge until GameMIDlet is no longer the current MIDlet.
        Game.press(Game.SELECT);
        assertEquals(15, GameScreen.state);
        Game.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 10000);
    }
}
