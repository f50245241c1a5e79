/*
 * Builds score submissions and loads text bundles, keeping all its state in static fields. init
 * must run first: it enables the class only when a deployment property is present, and then
 * initialises Session. setHeader and feed fill a 256-char buffer: the first three chars are a
 * header, chars 3 and 4 hold the score, and fed characters start at index 5. submit sends this
 * buffer as a string through GameScreen.request. load fills charTable and label from a TextBundle,
 * and status holds the last result code or entry count.
 */
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

import app.net.Session;
import app.net.TextBundle;

public class ScoreSync
{
    protected static boolean     enabled      = false;

    protected static char[]      headerBuffer = new char[256];
    /**
     * feed reads this table at the same position it writes into headerBuffer; load replaces it
     * with the characters of a bundle text.
     */
    protected static char[]      charTable    = new char[256];
    protected static char[]      label         = new char[11];
    protected static char[]      labelPad      = new char[11];
    protected static int         entryCount;
    protected static int         index;
    protected static int         writePos     = 0;
    /**
     * Set to 0 when the class is disabled, -1, -2 or -3 on load failures, and otherwise to an
     * entry count or the request result.
     */
    protected static int         status       = 0;
    protected static StringBuffer scratch      = new StringBuffer();
    protected static boolean     hasCharTable = false;

    public static final void init(MIDlet midlet)
    {
        // Reset even when the class is disabled, so that fed characters always start after the
        // five header chars.
        writePos = 5;
        try
        {
            String deployed = midlet.getAppProperty("UNITYDEPLOYED");
            if (deployed == null)
            {
                enabled = false;
                return;
            }
        }
        catch (Throwable ignored)
        {
            enabled = false;
            return;
        }
        Session.init(midlet);
        enabled = true;
    }

    public static final void setHeader(char high, char mid, char low)
    {
        headerBuffer[0] = high;
        headerBuffer[1] = mid;
        headerBuffer[2] = low;
        writePos = 5;
    }

    public static final char feed(char ch)
    {
        char mapped = 0;
        // Writing stops at index 254 and leaves the last char untouched; once the buffer is full,
        // further chars are dropped and 0 is returned.
        if (writePos < 255)
        {
            headerBuffer[writePos] = ch;
            if (hasCharTable)
            {
                mapped = charTable[writePos];
            }
            writePos++;
        }
        return mapped;
    }

    public static final void submit(int score, String payload)
    {
        if (!enabled)
        {
            status = 0;
            return;
        }
        // Splits the low 16 bits of the score into two chars, high byte first: a score of 1000
        // (0x03E8) gives 3 and 232.
        headerBuffer[3] = (char)((score >> 8) & 0xFF);
        headerBuffer[4] = (char)(score & 0xFF);
        StringBuffer nonce = new StringBuffer();
        // Appends all 256 chars, including zero chars beyond writePos, so the sent string is
        // always 256 chars long.
        nonce.append(headerBuffer);
        scratch.setLength(0);
        status = GameScreen.request(score, payload, nonce.toString(), scratch);
    }

    public static final void load(boolean localOnly, String payload)
    {
        if (!enabled)
        {
            status = 0;
            return;
        }
        // If the remote stream fails to open, status -1 ends the call. If the remote bundle reads
        // as empty, status -2 is set and execution falls through to the local load below.
        if (!localOnly)
        {
            TextBundle bundle = new TextBundle();
            DataInputStream in = GameScreen.openStream(0, 3, payload);
            if (in == null)
            {
                status = -1;
                scratch.setLength(0);
                return;
            }
            if (bundle.read(in) <= 0)
            {
                status = -2;
                scratch.setLength(0);
            }
            else
            {
                charTable = bundle.texts[0].toCharArray();
                hasCharTable = true;
                int len = bundle.labels[0].length();
                // The label is space-padded to ten chars and then overwritten with at most ten
                // chars of the bundle label, so "ABC" becomes "ABC" followed by seven spaces.
                for (int i = 0; i < 10; i++) label[i] = ' ';
                if (len > 10) len = 10;
                bundle.labels[0].getChars(0, len, label, 0);
                index = 1;
                entryCount = bundle.count;
                status = entryCount;
                return;
            }
        }
        DataInputStream in = GameScreen.openStream(-1, 3, payload);
        if (in != null)
        {
            TextBundle bundle = new TextBundle();
            if (bundle.read(in) <= 0)
            {
                status = -3;
                scratch.setLength(0);
            }
            else
            {
                int pick = 0;
                // A pick of -1 selects the third entry, takes index from slots[2] and forces
                // status to 0. Otherwise pick is one-based, so pick 3 selects texts[2], and index
                // is the last entry.
                if (bundle.pick == -1)
                {
                    entryCount = -1;
                    index = bundle.slots[2];
                    pick = 2;
                }
                else
                {
                    pick = bundle.pick - 1;
                    entryCount = bundle.count;
                    index = entryCount - 1;
                }
                charTable = bundle.texts[pick].toCharArray();
                hasCharTable = true;
                int len = bundle.labels[pick].length();
                for (int i = 0; i < 10; i++) label[i] = ' ';
                if (len > 10) len = 10;
                bundle.labels[pick].getChars(0, len, label, 0);
                status = entryCount;
                if (entryCount == -1) status = 0;
            }
        }
        else
        {
            status = -3;
            scratch.setLength(0);
        }
    }

    public static final void submitScore(int score, char[] nickname)
    {
        if (!enabled)
        {
            status = 0;
            return;
        }
        // Stores the nickname as a setting only the first time; later calls keep the stored value
        // but still send the nickname passed in.
        Object existing = GameScreen.getSetting("nickname");
        if (existing == null)
        {
            StringBuffer buf = new StringBuffer();
            buf.append(nickname);
            GameScreen.setSetting("nickname", buf.toString());
        }
        StringBuffer idBuf = new StringBuffer();
        idBuf.append(nickname);
        GameScreen.midlet.getAppProperty("UNITYHISCORE_LOCTEXT");
        scratch.setLength(0);
        // Unlike submit, this sends no payload, and the id string is the nickname instead of the
        // header buffer.
        status = GameScreen.request(score, null, idBuf.toString(), scratch);
    }
}
