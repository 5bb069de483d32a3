// Stand-in for the WebSocket client library de.tavendo.autobahn, which no registry reachable here
// serves: only what AutobahnClient uses.
package de.tavendo.autobahn;

public class WebSocketException extends Exception
{
    public WebSocketException(String message)
    {
        super(message);
    }
}
