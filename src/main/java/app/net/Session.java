/*
 * Wraps an HTTP POST exchange that is configured from application properties. init stores the
 * MIDlet and the language and must run before the other calls. openConnection opens the configured
 * entry point, and openRequest sets headers and writes a fixed request header ahead of the
 * caller's body. readResponse returns the body stream after skipping the response header, or null
 * unless the status is 200. Checked exceptions are rethrown unchecked through rethrow.
 */
package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class Session
{
    public static MIDlet  midlet;

    protected static String language = "";

    public static final void init(MIDlet midlet)
    {
        Session.midlet = midlet;
        // A missing language property becomes an empty string, so openRequest can always write it
        // with writeUTF.
        language = midlet.getAppProperty("UNITYLANGUAGE");
        if (language != null)
        {
            language = language.trim();
        }
        else
        {
            language = "";
        }
    }

    public static final HttpConnection openConnection()
    {
        try
        {
            // If the entry point property is missing, trim throws a NullPointerException, which is
            // rethrown unchanged.
            return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    public static final DataOutputStream openRequest(HttpConnection conn, int requestId)
    {
        try
        {
            conn.setRequestMethod("POST");
            String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
            if (contentType == null)
            {
                contentType = "*/*";
            }
            else
            {
                contentType = contentType.trim();
                if ("NONE".equals(contentType))
                {
                    contentType = null;
                }
            }
            if (contentType != null)
            {
                conn.setRequestProperty("content-type", contentType);
            }

            conn.setRequestProperty("accept", "*/*");
            DataOutputStream out = new DataOutputStream(conn.openOutputStream());

            // The user id is read from the property named by the user-tag property when that is
            // set, otherwise from the default key; a tag value of X makes the id come from
            // property X.
            String tagProp = "UNITYUSERID";
            if (midlet.getAppProperty("UNITYUSERTAG") != null)
            {
                tagProp = midlet.getAppProperty("UNITYUSERTAG").trim();
            }

            // The header is written in this order: an int constant, the user id, the device id,
            // the game id (-1 when absent or not numeric), the language, then requestId.
            // readResponse skips an int, string, int prefix on the reply.
            out.writeInt(60006);
            out.writeUTF(midlet.getAppProperty(tagProp).trim());
            // A missing or non-numeric device id throws here, and the exception is rethrown
            // unchecked.
            out.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
            out.writeInt(gameId());
            out.writeUTF(language);
            out.writeInt(requestId);
            return out;
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    public static final DataInputStream readResponse(HttpConnection conn)
    {
        try
        {
            int code = 0;
            DataInputStream resultStream = null;
            try
            {
                code = conn.getResponseCode();
            }
            catch (IOException e)
            {
                code = 0;
            }
            if (code == 200)
            {
                resultStream = conn.openDataInputStream();
                // skip the response header
                resultStream.readInt();
                resultStream.readUTF();
                resultStream.readInt();
            }
            return resultStream;
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    public static final int gameId()
    {
        int id = -1;
        try
        {
            String raw = midlet.getAppProperty("UNITYGAMEID");
            if (raw != null)
            {
                id = Integer.parseInt(raw.trim());
            }
        }
        catch (Exception e)
        {
            id = -1;
        }
        return id;
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Declared to return RuntimeException only so that callers can write throw rethrow(t); the
        // method itself never returns normally.
        throw (T) thrown;
    }
}
