// Stand-in for the WebSocket client library de.tavendo.autobahn, which no registry reachable here
// serves: only what AutobahnClient uses.
package de.tavendo.autobahn;

/**
 * Hears of one connection's events; each does nothing unless overridden. onClose gets 1 for a
 * normal close, 2 when the connection could not be made, 3 when it was lost, 4 for a protocol
 * error and 5 for an internal error.
 */
public class WebSocketHandler
{
    public void onOpen() { }

    public void onTextMessage(String payload) { }

    /**
     * Never called here, unlike in Autobahn's raw mode.
     */
    public void onRawTextMessage(byte[] payload) { }

    public void onBinaryMessage(byte[] payload) { }

    public void onClose(int code, String reason) { }
}
