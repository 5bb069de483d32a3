// Stand-in for the WebSocket client library de.tavendo.autobahn, which no registry reachable here
// serves: only what AutobahnClient uses, with the work handed on to Java-WebSocket.
package de.tavendo.autobahn;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection
{
    private WebSocketClient client;

    /**
     * Opens a new connection on each call and returns before it is open; the handler hears of it
     * on Java-WebSocket's own thread.
     */
    public void connect(String wsUri, final WebSocketHandler handler, WebSocketOptions options) throws WebSocketException
    {
        if (isConnected())
        {
            throw new WebSocketException("already connected");
        }
        URI uri;
        try
        {
            uri = new URI(wsUri);
        }
        catch (URISyntaxException e)
        {
            throw new WebSocketException("invalid URI: " + wsUri);
        }
        if (!("ws".equals(uri.getScheme()) || "wss".equals(uri.getScheme())) || uri.getHost() == null)
        {
            throw new WebSocketException("not a ws or wss URI with a host: " + wsUri);
        }
        client = new WebSocketClient(uri, new Draft_6455(), null, options.socketConnectTimeout)
        {
            private boolean opened;

            @Override
            public void onOpen(ServerHandshake handshake)
            {
                opened = true;
                handler.onOpen();
            }

            @Override
            public void onMessage(String message)
            {
                handler.onTextMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes)
            {
                byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                handler.onBinaryMessage(payload);
            }

            @Override
            public void onClose(int code, String reason, boolean remote)
            {
                handler.onClose(opened ? closeCode(code) : 2, reason);
            }

            @Override
            public void onError(Exception ex) { }
        };
        client.setTcpNoDelay(options.tcpNoDelay);
        client.connect();
    }

    public boolean isConnected()
    {
        return client != null && client.isOpen();
    }

    /** Closes the connection and returns once the handler has heard of the close. */
    public void disconnect()
    {
        try
        {
            // Blocks until the close handshake ends, whereas Autobahn's own disconnect returns
            // after handing the close frame to its writer thread.
            client.closeBlocking();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public void sendTextMessage(String payload)
    {
        client.send(payload);
    }

    private static int closeCode(int code)
    {
        switch (code)
        {
            case CloseFrame.NORMAL:
            case CloseFrame.GOING_AWAY:
            case CloseFrame.NOCODE:
                return 1;
            case CloseFrame.ABNORMAL_CLOSE:
                return 3;
            case CloseFrame.PROTOCOL_ERROR:
            case CloseFrame.REFUSE:
            case CloseFrame.NO_UTF8:
            case CloseFrame.POLICY_VALIDATION:
            case CloseFrame.TOOBIG:
            case CloseFrame.EXTENSION:
                return 4;
            default:
                return 5;
        }
    }
}
