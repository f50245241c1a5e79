import static org.junit.Assert.*;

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
        assertEquals("", GameScreen.split("a  b", ' ').elementAt(1));
        assertEquals(0, GameScreen.split("", ' ').size());
    }

    @Test
    public void scaleValueAndFormatTime() {
        assertEquals(0, GameScreen.scaleValue((short) 0, (short) 3, 7));
        assertEquals(240, GameScreen.scaleValue((short) 420, (short) 3, 7));
        assertEquals(420, GameScreen.scaleValue((short) 420, (short) 6, 7));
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
        assertEquals(7000, GameScreen.recordScores[4]);

        GameScreen.coins[1] = 8000;
        assertFalse(GameScreen.addScore());
        assertEquals(8500, GameScreen.recordScores[2]);

        GameScreen.coins[1] = 9500;
        assertTrue(GameScreen.addScore());
        assertEquals("KIM", GameScreen.recordNames[1]);
        assertEquals("BOB", GameScreen.recordNames[2]);
        assertEquals(7000, GameScreen.recordScores[4]);
    }

    @Test
    public void savedRecordsLoadBack() {
        GameScreen.upgradeLevels[2][3] = 4;
        GameScreen.ghostNames[5] = "rival";
        GameScreen.saveSlot("playerhs", 3);
        GameScreen.saveSlot("ghost", 4);
        GameScreen.upgradeLevels[2][3] = 0;
        GameScreen.ghostNames[5] = null;
        GameScreen.loadRecords();
        assertEquals(4, GameScreen.upgradeLevels[2][3]);
        assertEquals("rival", GameScreen.ghostNames[5]);
        assertEquals("", GameScreen.ghostNames[0]);
    }
}
