// Stand-in for the WebSocket client library de.tavendo.autobahn, which no registry reachable here
// serves: only what AutobahnClient uses.
package de.tavendo.autobahn;

/**
 * Connection options. Java-WebSocket, which does the work, has TCP no-delay and the connect
 * timeout; it has none of the others, whose setters are taken and left without effect.
 */
public class WebSocketOptions
{
    /**
     * Default false and 0 here; Autobahn's are true and 6000 ms.
     */
    boolean tcpNoDelay;
    int socketConnectTimeout;

    public void setTcpNoDelay(boolean enabled)
    {
        tcpNoDelay = enabled;
    }

    public void setSocketConnectTimeout(int timeoutMs)
    {
        socketConnectTimeout = timeoutMs;
    }

    public void setReceiveTextMessagesRaw(boolean enabled) { }

    public void setValidateIncomingUtf8(boolean enabled) { }

    public void setMaskClientFrames(boolean enabled) { }

    public void setMaxMessagePayloadSize(int size) { }

    public void setMaxFramePayloadSize(int size) { }

    public void setSocketReceiveTimeout(int timeoutMs) { }
}
