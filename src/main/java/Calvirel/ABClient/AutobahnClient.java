/*
 * Bridges Cordova JavaScript calls to a WebSocket connection. execute dispatches each action:
 * start opens the socket on a pool thread, send waits for the connection and then sends either
 * plain text or a compressed multipart message, and listen polls for a reply. Incoming text goes
 * from the handler to MessageReceived, which stores it in ReceivedMessage until listen reads and
 * clears it. The handler or a failed connect sets DisconnectFlag, DisconnectStatus and
 * DisconnectReason, and listen and Send consume them. The accelerometer listener registered by
 * start serves as a periodic tick that marks the status RUNNING and stops the plugin after TIMEOUT
 * ms without an execute call.
 */
package Calvirel.ABClient;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Base64;
import android.util.Log;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;
import de.tavendo.autobahn.WebSocketOptions;

import java.util.zip.Deflater;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AutobahnClient extends CordovaPlugin implements SensorEventListener
{
	private CallbackContext callBackContext;
	
	/**
	 * Milliseconds. It sets the idle limit in onSensorChanged and, divided by 200, the number of
	 * 200 ms polling rounds in listen and Send, so 30000 gives 150 rounds, about 30 s.
	 */
	public int TIMEOUT = 30000;
    /**
     * Status codes returned to JavaScript: start sets STARTING, each sensor event while not
     * stopped sets RUNNING, and stop sets STOPPED.
     */
    public static int STOPPED = 0;
    public static int STARTING = 1;
    public static int RUNNING = 2;
    public static int ERROR_FAILED_TO_START = 3;

    static final String TAG = "ABClient";
    //=====================================================
    // de.tavendo.autobahn

    WebSocketConnection WSConnection = new WebSocketConnection();
    /**
     * An empty string means no message is pending. MessageReceived writes it, and listen reads and
     * clears it while holding the lock on this instance.
     */
    volatile String ReceivedMessage ="";
    private int BrickSize = 200;
    private int BricksArraySize = 5;
    /**
     * 200 * 5 = 1000 characters. Shorter messages are sent as they are, and longer ones are
     * compressed and split into parts.
     */
    private int maxPayloadLen = BrickSize * BricksArraySize;

    public AutobahnClient() 
    {
        setStatus(STOPPED);

        //------------------------------------------------------
        // WebSocket options
        ConnectionSettings = new WebSocketOptions();
        ConnectionSettings.setReceiveTextMessagesRaw(false);
        ConnectionSettings.setValidateIncomingUtf8(false);
        ConnectionSettings.setMaskClientFrames(true);
        // Messages and frames may each carry up to 1 MiB.
        ConnectionSettings.setMaxMessagePayloadSize(1048576);
        ConnectionSettings.setMaxFramePayloadSize(1048576);
        ConnectionSettings.setTcpNoDelay(false);
        // Connecting and each blocking read give up after 10 s.
        ConnectionSettings.setSocketReceiveTimeout(10000);
        ConnectionSettings.setSocketConnectTimeout(10000);
        // Holds the URL of the last successful connect call, which start compares against and Send
        // reuses to reconnect.
        ConnectionString="";
        DisconnectFlag = false;

        // The handler's callbacks forward text messages to MessageReceived and record close
        // information for listen and Send.
        WSHandler = new WebSocketHandler() 
        {
            @Override
            public void onOpen() 
            {
                Log.d(TAG, "WSHandler: onOpen");
            }

            @Override
            public void onTextMessage(String payload)// 'payload' is received data
            {
                Log.d(TAG, "TextMessage: "+payload);
                MessageReceived(payload);
            }

            @Override
            public void onRawTextMessage(byte[] payload)
            {
                Log.d(TAG, "RawTextMessage: ");
            }

            @Override
            public void onBinaryMessage(byte[] payload) 
            {
                Log.d(TAG, "BinaryMessage: ");
            }

            @Override
            public void onClose(int code, String reason) 
            {
                DisconnectReason = reason;
                // Maps the close code to text. A code outside 1 to 5 leaves DisconnectStatus at
                // its previous value.
                switch (code) 
                {
	                case 1:
	                    DisconnectStatus = "Normal";
	                    break;
	                case 2:
	                    DisconnectStatus = "Connection Failed";
	                    break;
	                case 3:
	                    DisconnectStatus = "Connection Lost";
	                    break;
	                case 4:
	                    DisconnectStatus = "Protocol Error";
	                    break;
	                case 5:
	                    DisconnectStatus = "Internal Error";
	                    break;
                }
                // DisconnectFlag is volatile and is written after status and reason, so a thread
                // that reads it as true also sees both strings.
                DisconnectFlag = true;
                Log.d(TAG, "? WSHandler.onClose: "+DisconnectStatus+", "+ reason);
            }
        };
        //----------------------------------------------------------
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) 
    {
        // Each JavaScript call refreshes this time; onSensorChanged stops the plugin once it is
        // more than TIMEOUT ms old.
        lastAccessTime = System.currentTimeMillis();
        try 
        {
            if (action.equals("getStatus")) 
            {
                int r = getStatus();
                callbackContext.sendPluginResult(new PluginResult(Status.OK,r));
                return true;
            }
            else if (action.equals("start")) 
            {
                // The connect runs asynchronously, so the status returned here is usually
                // STARTING, not the outcome of connecting.
                int r = start(args.get(0).toString());
                callbackContext.sendPluginResult(new PluginResult(Status.OK, r));
                return true;
            }
            else if (action.equals("stop")) 
            {
                stop();
                callbackContext.sendPluginResult(new PluginResult(Status.OK, 0));
                return true;
            }
        	else if (action.equals("listen")) 
            {
            	Log.d(TAG, "LISTEN");
            	// Runs on a pool thread so execute returns at once; the callback is answered later
            	// from the pool thread.
            	cordova.getThreadPool().execute(new Runnable() 
            	{
            		public void run()
            		{
            			try
            			{
		                	// For example, with TIMEOUT 30000 this polls every 200 ms for up to
		                	// 150 rounds and leaves early once a message is pending.
		                	int n = TIMEOUT / 200;
		                    for (int i = 0; i < n; i++) 
		                    {
		                        if (!IsMessageReceived()) 
		                        {
		                            Thread.sleep(200);
		                        } 
		                        else
		                        {
		                        	break;
		                        }
		                        // Checked after each sleep. Clearing the flag reports a disconnect
		                        // once, and the loop keeps polling afterwards.
		                        if (DisconnectFlag)
		                        {
		                        	DisconnectFlag = false;
                                	Log.d(TAG, DisconnectStatus + "; " + DisconnectReason);
		                        	PluginResult result = new PluginResult(Status.OK, MakeErrorMessage(DisconnectStatus + "; " + DisconnectReason, "AutobahnClient.Listen"));
		                        	callbackContext.sendPluginResult(result);
		                        }
		                    }
	            		}
	            		catch(Exception e)
	            		{
                            PluginResult result = new PluginResult(Status.ERROR, e.getMessage());
                            callbackContext.sendPluginResult(result);
                            callbackContext.success();
                            return;
	            		}
	                    if (IsMessageReceived()) 
	                    {
	                    	PluginResult result;
	                    	// MessageReceived holds the same monitor, so no message can be stored
	                    	// between this read and the clear.
	                    	synchronized (AutobahnClient.this)
	                    	{
	                    		result = new PluginResult(Status.OK, ReceivedMessage);
	                    		ReceivedMessage ="";
	                    	}
                            callbackContext.sendPluginResult(result);
	                    }
	                    else
	                    {
	                    	// The timeout is sent with Status.OK, so the caller tells it apart
	                    	// from a reply by the "message": "Error" field of the JSON.
	                    	PluginResult result = new PluginResult(Status.OK, MakeErrorMessage("No reply from PP Listener. Timeout expired", "AutobahnClient.Listen"));
	                    	callbackContext.sendPluginResult(result);
	                    }
            		}
            	});
                return true;
            }
            else if (action.equals("send")) 
            {
                // Send blocks this thread while it waits for the connection, for up to TIMEOUT ms.
                String r = Send(args.getString(0));
                if(r.equals("OK"))
                {
                	callbackContext.sendPluginResult(new PluginResult(Status.OK, 0));
                	return true;
                }
                callbackContext.sendPluginResult(new PluginResult(Status.ERROR, MakeErrorMessage(r, "AutobahnClient.Send")));
                return false;
            }
            else if (action.equals("test"))
            {
            	 callbackContext.sendPluginResult(new PluginResult(Status.OK, "TEST OK"));
            	 return true;
            }
            else if (action.equals("setTimeout")) 
            {
            	try
            	{
            		// The argument is parsed from its string form as milliseconds. A non-number
            		// returns false without answering the callback.
            		setTimeout(Integer.parseInt(args.getString(0)));
            		callbackContext.sendPluginResult(new PluginResult(Status.OK, 0));
                	return true;
				} 
            	catch (NumberFormatException e) 
				{
					e.printStackTrace();
				} 
            	catch (JSONException e) 
				{
					e.printStackTrace();
				}
            	return false;
            }
            else if(action.equals("getTimeout")){
            	float r = getTimeout();
            	PluginResult result = new PluginResult(Status.OK, r);
                callbackContext.sendPluginResult(result);
                return false;
            }
            else
            {
               callbackContext.sendPluginResult(new PluginResult(Status.INVALID_ACTION));
               return false;
            }
        } 
        catch (JSONException e) 
        {
           callbackContext.sendPluginResult(new PluginResult(Status.JSON_EXCEPTION));
           return false;
        }
    }

	@Override
	public void onDestroy() 
	{
		// Disconnects and releases the sensor when the plugin is destroyed.
		stop();
	}
	
	public int start(String AnURL)
	{
		Log.d(TAG, "? Start");
		// When already connected to the same URL the call is a no-op. A different URL disconnects
		// first and then connects anew.
		if (WSConnection.isConnected()) 
        {
		    Log.d(TAG, "? Already connected, do nothing");
		    if((AnURL.equals(ConnectionString))||(AnURL==ConnectionString))
		    {
		    	return status;
		    } 
		    else 
		    {
		    	WSConnection.disconnect();
		    }
		}
		Log.d(TAG, "? Not connected, connect.");
	    // connect to the websocket server on a pool thread
	    DisconnectFlag = false;
	    DisconnectStatus = "OK";
	    DisconnectReason="";
	    sensorManager = (SensorManager) cordova.getActivity().getSystemService(Context.SENSOR_SERVICE);
	    mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    // Registering the accelerometer starts the events that drive onSensorChanged, which acts
	    // as a periodic timer for status and idle timeout.
	    sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	    setStatus(STARTING);
	    cordova.getThreadPool().execute(new Runnable() 
        {
            public void run() 
            {
            	try 
            	{
            		WSConnection.connect(AnURL, WSHandler, ConnectionSettings);
            		// Recorded only when connect does not throw, so a failed URL does not replace
            		// the stored one.
            		ConnectionString = AnURL;
            	} 
            	catch (WebSocketException wse)
            	{
            		Log.d(TAG, wse.toString());
            		// A failed connect is reported through the same fields onClose uses, so Send
            		// and listen notice it on their next check.
            		DisconnectStatus = "Connection Failed";
            		DisconnectReason = wse.getMessage();
            		DisconnectFlag = true;
            	}
            }
        });
	    
		return status;
	}

	public boolean IsMessageReceived()
	{
		// A pending message is any non-empty string.
		return (ReceivedMessage.length()>0);
	}
	
    public String Send(String msg)
    {
    	Log.d(TAG, "? Send");
    	
    	//----------------------------------------------------------
    	int waitTimeout = TIMEOUT / 200;
    	// When disconnected, waits 1 s for a connect still in progress before starting a reconnect
    	// to the last successful URL.
    	if(!WSConnection.isConnected())
	    {
    		Log.d(TAG, "? Connection.closed. Try to connect...");
    		try 
	    	{
	    		Thread.sleep(1000);
		    	if(WSConnection.isConnected())
		    	{
		    		Log.d(TAG, "? Connected");
		    	}
		    	else
		    	{
		    		Log.d(TAG, "? Re-Connect..");
		    		start(ConnectionString);
		    	}
	    	}
	    	catch(Exception e)
	    	{
	    		Log.d(TAG, "? Connect crashed. "+ e.getMessage());
	    	}
	   }
    	// - waits until the connection is established
        while(true)
        {
        	try 
        	{
		    	// Polls every 200 ms for up to TIMEOUT/200 rounds. It returns the disconnect text
		    	// if a close is flagged, returns a timeout text when the rounds run out, and
		    	// breaks out of the loop once connected. An exception is logged and the polling
		    	// continues.
		    	if(!WSConnection.isConnected())
		        {
		        	Log.d(TAG, "? Waiting wor connection...");
		            Thread.sleep(200);
		            if (DisconnectFlag) 
		            {
		            	DisconnectFlag = false;
		            	Log.d(TAG,"? " + DisconnectStatus + ": " + DisconnectReason);
		            	return DisconnectStatus + ": " + DisconnectReason;
		            }
		            waitTimeout--;
		            if(waitTimeout<=0) 
		            {
		            	Log.d(TAG,"? Timeout expired");
		            	return "Connection to the Pocket PAM server failed. Please, try again";
		            }
		        } 
		    	else
		        {
		        	break;
		        }
	    	} 
        	catch (Exception e) 
        	{
        		Log.d(TAG, e.getMessage());
			}
        }
    	//----------------------------------------------------------
    	// Multipart sending - if message length is at least maxPayloadLen chars
    	//----------------------------------------------------------
    	if(msg.length() < maxPayloadLen)
    	{
    		// A message under 1000 characters goes out as one text frame.
    		Log.d(TAG, "? Send message...");
    		WSConnection.sendTextMessage(msg);
    	}
    	else
    	{
        	try 
        	{
        		// The output buffer is input length + 100, and deflate is called once. Only the
        		// bytes it reports written are copied into compressed.
        		byte[] buf = msg.getBytes("UTF-8");
        		Deflater compresser = new Deflater();
    	        compresser.setInput(buf);
    	        compresser.finish();
    	        // The buffer is input length + 100, and deflate is called once, so only the bytes
    	        // it wrote are kept.
    	        byte[] output = new byte[buf.length+100];
    	        int cmprLen = compresser.deflate(output);
    	        compresser.end();
    	        byte[] compressed = new byte[cmprLen];
    	        for(int i=0;i<compressed.length;i++)
    	        {
    	        	compressed[i]=output[i];
    	        }
        		// NO_WRAP keeps line breaks out of the text embedded in the JSON parts.
        		String base64string = Base64.encodeToString(compressed, Base64.NO_WRAP);
    		
        		int totalLength = base64string.length();
        		boolean eod = false;

        		JSONTokener tokener = new JSONTokener(msg);
                // msg must be a JSON object with string fields tbl, cred, clientID and userID.
                // Otherwise the cast or getString throws and an error string is returned.
                JSONObject root = (JSONObject) tokener.nextValue();

        		// each part carries maxPayloadLen + 1 chars of the encoded data, split into bricks
        		for (int partStart = 0; partStart < totalLength; partStart = partStart + maxPayloadLen + 1)
        		{
        			// Waits 200 ms before each part.
        			Thread.sleep(200);
        			String val = "";
        			// Each part takes 1001 characters. For 2500 encoded characters the parts are
        			// 0–1001 and 1001–2002, and then 2002–2500 with EOD true.
        			if (maxPayloadLen + 1 + partStart < totalLength)
        			{
        				val = base64string.substring(partStart, maxPayloadLen + partStart + 1);
        				eod = false;
        			}
        			else
        			{
        				val = base64string.substring(partStart);
        				eod = true;
        			}

        			if (val.length() > 0)
        			{
    	    			try 
    	    			{
    		    			// Built by string concatenation; field values from msg are quoted as JSON.
    		    			String part = "{"+ "\"msg\": \"SetPart\",";
    		                part += "\"tbl\": " + JSONObject.quote(root.getString("tbl")) + ",";
    		                // EOD is sent as the string "true" or "false", not as a JSON boolean.
    		                part += "\"EOD\": \"" + ((eod == false) ? "false" : "true") + "\",";
    		                part += "\"Data\": " + "[";
		    	        	// Splits the part into 200-character bricks. A 1001-character part
		    	        	// yields five full bricks and a final 1-character brick that closes
		    	        	// the array with "]".
		    	        	for (int i = 0; i < val.length(); i += BrickSize)
		                    {
		    	        		if (i + BrickSize < val.length())
		                        {
		                            // Base64 characters need no JSON escaping, so bricks are
		                            // inserted unquoted-escaped.
		                            part += "{\"a\":\"" + val.substring(i, i + BrickSize) +"\"},";
		                        }
		                        else
		                        {
		                            part += "{\"a\":\"" + val.substring(i) + "\"}]";
		                        }
		                    }
		            		part += ",";
		            		part += "\"cred\": " + JSONObject.quote(root.getString("cred")) + ",";
		            		part += "\"clientID\": " + JSONObject.quote(root.getString("clientID")) + ",";
		            		part += "\"userID\": " + JSONObject.quote(root.getString("userID"));
		            		part += "}";
    		    		
    		    			WSConnection.sendTextMessage(part);
    	    			}
    	    			catch(Exception e)
    	    			{
    	    				// A failure stops the remaining parts, and any parts already sent stay
    	    				// sent.
    	    				return "ERROR: " + e.getMessage();
    	    			}
        			}
        		}
			} 
        	catch (Exception e) 
        	{
				return "ERROR";
			}
    	}
		// execute treats only the exact string "OK" as success. Every other return value is
		// reported as an error.
		return "OK";
    }
	
	/**
	 * Synchronized on this instance, which pairs with the read-and-clear in listen. A new message
	 * overwrites one not yet read.
	 */
	public synchronized void MessageReceived(String payload)
	{
	   	// Any parse or inflate failure is swallowed and leaves ReceivedMessage unchanged.
	   	try 
    	{
	        JSONTokener tokener = new JSONTokener(payload);
            JSONObject root = (JSONObject) tokener.nextValue();
            
            // Server returns compressed message ?
            if(root.isNull("Compression"))
	    	{
            	// There are two type messages exist.
            	//  1. If message has been sent and compression was not in action - then response 'SetPartOK'
            	//  2. Is just message from server to client
            	if(!payload.equals("SetPartOK"))
                {
            		ReceivedMessage = payload;
                }
	    	}
	    	else
	    	{
	    		// A compressed reply carries Base64 text split across the string elements of
	    		// "data", which are joined in order before decoding.
	    		JSONArray blocks = (JSONArray)root.get("data");
	    		int msgLen = root.getInt("InflatedSize");
	    		    		
	    		String message = "";
	    		
	    		for(int i=0;i<blocks.length();i++)
	    		{
	    			String block = (String)blocks.get(i);
	    			message += block;
	    		}
	    		
	    		byte[] compressed = Base64.decode(message, Base64.NO_WRAP);
	    			    		
	    		// InflatedSize caps the output. A negative size caps it at 30 times the compressed
	    		// length, and a null result makes new String throw, which the catch absorbs.
	    		byte[] inflated = MemZip.Inflate(compressed,msgLen);
	    		
	    		ReceivedMessage = new String(inflated,"UTF-8");
	    	}
    	}
	   	catch (Exception e) 
    	{
	   	}
	}
	
    public void stop()
    {
    	// The disconnect runs on a pool thread, while the status is set to STOPPED at once, before
    	// the socket has closed.
    	cordova.getThreadPool().execute(new Runnable() {
            public void run() {
            	Log.d(TAG, "? Stop");
            	if(WSConnection.isConnected()) 
            	{
            		WSConnection.disconnect();
            	}
            }
        });
    	// sensorManager stays null until start has run.
    	if (sensorManager != null)
    	{
    		sensorManager.unregisterListener(this);
    	}
    	setStatus(STOPPED);
    }

	@Override
	public void onSensorChanged(SensorEvent sensorEvent)
    {
        if (sensorEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER) 
        {
            return;
        }

        // Events are ignored while stopped, so a late event cannot set the status back to RUNNING.
        if (status == STOPPED)
        {
            return;
        }

        timestamp = System.currentTimeMillis();

        // RUNNING follows the sensor ticks, not the connection state.
        setStatus(RUNNING);

        // For example, with TIMEOUT 30000, an event 30001 ms after the last execute call stops the
        // plugin.
        if (timestamp - lastAccessTime > TIMEOUT)
        {
            stop();
        }
    }

    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /*
     * Calls that can be made from Cordova JavaScript
     */

    public int getStatus()
    {
        return status;
    }

    public void setTimeout(int timeout)
    {
        // The value is not validated. Values under 200 leave listen no polling rounds, so it
        // checks only once.
        TIMEOUT = timeout;
    }
    
    public float getTimeout()
    {
    	return TIMEOUT;
    }
    private SensorManager sensorManager;
    Sensor mSensor;
    /**
     * Time of the last execute call, in ms since the epoch.
     */
    long lastAccessTime;
    int status;
    /**
     * Time of the last accelerometer event handled while not stopped.
     */
    long timestamp;
    WebSocketOptions ConnectionSettings;
    private WebSocketHandler WSHandler;
    String ConnectionString;
    String DisconnectStatus;
    String DisconnectReason;
    /**
     * Volatile because the handler thread and the pool threads both set and clear it.
     */
    volatile boolean DisconnectFlag;
    /*
     * Utility
     */
    
    private void setStatus(int status) 
    {
        this.status = status;
    }
    
    /**
     * Builds {"message":"Error","ErrorMessage":msg,"Method":method}, or returns an empty string if
     * building it throws.
     */
    private String MakeErrorMessage(String msg,String method)
    {
    	String out = "";
    	JSONObject err = new JSONObject();
    	try 
    	{
	    	err.put("message", "Error");
	    	err.put("ErrorMessage", msg);
	    	err.put("Method", method);
	    	out = err.toString();
    	}
    	catch (Exception e) 
    	{
    		Log.d(TAG, "Crash in MakeErrorMessage");
		}
    	return out;
    }
    
}
