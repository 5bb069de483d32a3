// Stand-in for the server that AutobahnClient talks to, which can't be had here: a plain
// WebSocket server on Java-WebSocket and the JDK that takes messages as AutobahnClient sends them
// and answers them back.
package abserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Answers each SetPart but the last with "SetPartOK"; the last one joins the "Data" bricks of all
 * the parts in order, Base64-decodes and inflates them, and answers with that message. Any other
 * message is answered with itself. An answer of 1000 chars or more goes compressed:
 * {"Compression": "zlib", "InflatedSize": bytes, "data": ["Base64 piece", ...]}.
 */
public class StandInServer extends WebSocketServer
{
    static final int MAX_PLAIN_LENGTH = 1000;
    static final int PIECE_SIZE = 200;
    static final String STRING = "\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"";
    static final String MEMBER = "\\s*" + STRING + "\\s*:\\s*(?:" + STRING + "|\\[[^\\]]*\\])\\s*";
    // a SetPart is a flat JSON object of strings and the "Data" array
    static final Pattern FLAT_OBJECT = Pattern.compile("\\{" + MEMBER + "(?:," + MEMBER + ")*\\}");
    static final Pattern SET_PART = Pattern.compile("\"msg\"\\s*:\\s*\"SetPart\"");
    static final Pattern LAST_PART = Pattern.compile("\"EOD\"\\s*:\\s*\"true\"");
    static final Pattern BRICK = Pattern.compile("\\{\\s*\"a\"\\s*:\\s*\"([^\"]*)\"\\s*\\}");

    private final CountDownLatch started = new CountDownLatch(1);

    public StandInServer(int port)
    {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts a server on the port (0 for any free one) and returns it once it listens. */
    public static StandInServer launch(int port) throws InterruptedException
    {
        StandInServer server = new StandInServer(port);
        server.start();
        server.started.await();
        return server;
    }

    public static void main(String[] args) throws InterruptedException
    {
        StandInServer server = launch(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Listening on ws://127.0.0.1:" + server.getPort());
    }

    @Override
    public void onStart()
    {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake)
    {
        conn.setAttachment(new StringBuilder());
    }

    @Override
    public void onMessage(WebSocket conn, String message)
    {
        if (!SET_PART.matcher(message).find() || !FLAT_OBJECT.matcher(message).matches())
        {
            answer(conn, message);
            return;
        }
        StringBuilder data = conn.getAttachment();
        Matcher brick = BRICK.matcher(message);
        while (brick.find())
        {
            data.append(brick.group(1));
        }
        if (!LAST_PART.matcher(message).find())
        {
            conn.send("SetPartOK");
            return;
        }
        try
        {
            byte[] deflated = Base64.getDecoder().decode(data.toString());
            answer(conn, new String(new InflaterInputStream(new ByteArrayInputStream(deflated)).readAllBytes(), StandardCharsets.UTF_8));
        }
        catch (IllegalArgumentException | IOException e)
        {
            conn.send("SetPart data can't be decoded: " + e.getMessage());
        }
        data.setLength(0);
    }

    private void answer(WebSocket conn, String message)
    {
        if (message.length() < MAX_PLAIN_LENGTH)
        {
            conn.send(message);
            return;
        }
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated))
        {
            out.write(bytes);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        String encoded = Base64.getEncoder().encodeToString(deflated.toByteArray());
        StringBuilder pieces = new StringBuilder();
        for (int i = 0; i < encoded.length(); i += PIECE_SIZE)
        {
            pieces.append(i == 0 ? "\"" : ",\"").append(encoded, i, Math.min(i + PIECE_SIZE, encoded.length())).append('"');
        }
        conn.send("{\"Compression\": \"zlib\", \"InflatedSize\": " + bytes.length + ", \"data\": [" + pieces + "]}");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

    @Override
    public void onError(WebSocket conn, Exception ex)
    {
        ex.printStackTrace();
    }
}
