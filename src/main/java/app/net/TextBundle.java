package app.net;

import java.io.DataInputStream;

/**
 * One reply of the score server: a count, a pick and n entries of (slot, label, text).
 */
public class TextBundle
{
    public int      count;
    public int      pick;
    public int[]    slots;
    public String[] labels;
    public String[] texts;

    /**
     * Reads the reply body; returns the number of entries, or 0 when nothing could be read.
     */
    public final int read(DataInputStream in)
    {
        try
        {
            count = in.readInt();
            pick = in.readInt();
            int n = in.readInt();
            slots = new int[n];
            labels = new String[n];
            texts = new String[n];
            for (int i = 0; i < n; i++)
            {
                slots[i] = in.readInt();
                labels[i] = in.readUTF();
                texts[i] = in.readUTF();
            }
            return n;
        }
        catch (Throwable t)
        {
            return 0;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Throwable t)
            {
            }
        }
    }
}
