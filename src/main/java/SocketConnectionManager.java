import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * This class is a Singleton. There is typically one instance per MIDlet, and it 
 * is created the first time it is accessed.
 */
public class SocketConnectionManager implements Runnable{

	private static SocketConnectionManager instance;
	private OperationQueue queue;

	private javax.microedition.io.SocketConnection socket;
	DataOutputStream output;
	private DataInputStream input;
	
	private Hashtable connectionsByName = new Hashtable();
	private Hashtable connectionsById = new Hashtable();
	
	boolean connected = false;
	boolean connecting = false;
	boolean signalLost = false;

	public Object lock = new Object();
	
	private byte[] systemData = null;

	private volatile int bytesSent = 0;
	private volatile int bytesReceived = 0;
	private Timer keepAliveTimer;
	private TimerTask keepAliveTask;

	/**
	 * Returns the singleton instance
	 * 
	 * @return the singleton instance
	 */
	public synchronized static SocketConnectionManager getInstance(){
		if(instance == null){
			instance = new SocketConnectionManager();
		}
	
		return instance;
	}

	/**
	 * Constructor. Not accessible.
	 */
	private SocketConnectionManager(){
		// Create an internal operation queue for executing connection requests
		queue = new OperationQueue(M2Active.getInstance(), 9);

		// Start the keep-alive task that sends a message to the server every minute
		keepAliveTimer = new Timer();
		keepAliveTask = new KeepAliveTask(this);
		keepAliveTimer.scheduleAtFixedRate(keepAliveTask, 60000, 60000);

	}
	
	/**
	 * Open a logical connection through the socket connection. An "open" call 
	 * makes it possible to send data to a named connection. The result, data 
	 * streaming from the server, is sent to the supplied ConnectionListener.
	 * 
	 * @param connectionName Connection name, typically URL, used for identification
	 * @param connectionListener Listener that will receive connection callbacks
	 */
	public void openConnection(final String connectionName, final ConnectionListener connectionListener){
		Task enqueued = new Task(){
			private String name = connectionName;
			private ConnectionListener listener = connectionListener;
			
			public void execute() {
				// Add a "pending connection" entry
				// The connection id is filled in 
				// when the connection is established
				
				synchronized(connectionsByName){
					// The entry is stored with id -1 until the server answers with an
					// "established" system message carrying the real id; it is replaced if the
					// same name is opened again.
					connectionsByName.put(name, new ConnectionEntry(SocketConnectionManager.this, -1, listener, name));
					
					// This can happen from any thread, so check if we are actually connected
					if(connected){
						// Create a "connect" message
						byte[] appIdBytes = AppConfig.getInstance().midletName.getBytes();
						byte[] connectionNameBytes = name.getBytes();

						// Establish frame is payload length, then connection id 0, then this body;
						// the length counts only the body after the id. E.g. app name of 6 bytes
						// and connection name of 10 bytes gives 1 + 4 + 2 + 6 + 2 + 10 = 25.
						int messageLength = 1 + // message type
							4 + // connectionId
							2 + appIdBytes.length + // application utf (short len + chars)
							2 + connectionNameBytes.length; // connection name utf (short len + chars)

						ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
						DataOutputStream outStr = new DataOutputStream(outBuf);
							
						// Stream out establish message
						if(output != null){
							try{
								// Payload length
								outStr.writeInt(messageLength);
						
								// Connection id = ZERO for system messages
								outStr.writeInt(0);
						
								// Type of message: 0 = "establish connection"
								outStr.write(0);
						
								// Application
								outStr.writeShort(appIdBytes.length);
								outStr.write(appIdBytes);
						
								// Connection name
								outStr.writeShort(connectionNameBytes.length);
								outStr.write(connectionNameBytes);
							
								// The whole message is built in memory first and written in one
								// call, so a partial frame is never written to the socket by this
								// code.
								output.write(outBuf.toByteArray());
								output.flush();
							}catch(IOException e){
								Log.log("error", "com.service2media.m2active.SocketConnectionManager", 774, "execute ex 2");
								
							}finally{
								outStr = null;
								outBuf = null;
							}
						}else{
							// No output stream while flagged connected means the socket is gone,
							// so the flag is dropped; the entry stays pending and is only cleared
							// by a later reconnect attempt.
							connected = false;
						}
					}
				}
			}
		};
		
		enqueue(enqueued);
	}
	
	/**
	 * Close the known logical connection
	 * 
	 * @param connectionName Name of connection to close
	 */
	public void closeConnection(final String connectionName){
		Task enqueued = new Task(){
			private String name = connectionName;
			
			public void execute() {
				if(connected){
					synchronized(connectionsByName){
						ConnectionEntry entry = (ConnectionEntry)connectionsByName.get(name);
						
						if(entry != null){
							// Create a "disconnect" message
							int messageLength = 4 + // connection id ZERO
								1 + // message type
								4; // connectionId
							
							ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
							DataOutputStream outStr = new DataOutputStream(outBuf);
							
							try{
								// Payload length
								outStr.writeInt(messageLength);
								
								// Connection id = ZERO
								outStr.writeInt(0);
								
								// Type of message: 1 = "close connection"
								outStr.write(1);
								
								// Connection id to close
								outStr.writeInt(entry.connectionId);
								
								// Flush it
								outStr.flush();
								
								output.write(outBuf.toByteArray());
								output.flush();
							}catch(IOException e){
								
							}finally{
								outStr = null;
								outBuf = null;
								
								// Report the connection as closed and remove the entry
								
								entry.listener.onClosed(entry.name);
								
								connectionsByName.remove(entry.name);
								// A pending entry still has id -1, so this removal finds nothing
								// for connections that were never established.
								connectionsById.remove(new Integer(entry.connectionId));
							}
						}
					}
				}
			}
		};
		
		enqueue(enqueued);
	}
	
	/**
	 * Send data to a named logical connection. No specific data format is
	 * assumed.
	 * 
	 * @param connectionName Logical connection name to send to (same name as used with openConnection())
	 * @param data Data to send to connection
	 */
	public void sendData(final String connectionName, final byte[] data){
		Task enqueued = new Task(){
			
			private boolean done = false;
			
			public long createdAt = System.currentTimeMillis();

			public String name = connectionName;
			public byte[] payload = data;
			
			public void execute() {

				if(connected){
					try{
						// Read without locking connectionsByName; Hashtable calls are synchronized
						// individually, which is all this lookup relies on.
						ConnectionEntry entry = (ConnectionEntry)connectionsByName.get(name);
						
						if(entry == null){
							System.out.println("Sending data to connection that doesn't exist anymore!");
						}else{
							// The length field covers the 4-byte connection id plus the payload;
							// e.g. a 100-byte payload gives 104.
							int messageLength = 4 + payload.length;
	
							// Payload length
							output.writeInt(messageLength);
							
							// Connection id
							output.writeInt(entry.connectionId);
							
							// Payload
							output.write(payload);
							output.flush();
		
							// Counts the 4-byte length field too, so a 100-byte payload adds 108.
							bytesSent += 4 + messageLength;
							
							// Help the gc a little
							payload = null;
							name = null;
						}
					}catch(IOException e){
					}finally{
						// Done is only set when connected; if not connected nothing is signalled.
						synchronized(this){
							done = true;
							notifyAll();
						}
					}
				}
			}

			public boolean isDone(){
				return done;
			}
		};
		
		enqueue(enqueued);
	}

	/**
	 * Send data to a named logical connection and block until the 
	 * send task has been executed.
	 * 
	 * @param connectionName Name of connection to send to
	 * @param data Data to send
	 */
	public void sendDataAndWait(final String connectionName, final byte[] data){
		Task enqueued = new Task(){
			
			private boolean done = false;
			
			public long createdAt = System.currentTimeMillis();

			public String name = connectionName;
			public byte[] payload = data;
			
			public void execute() {

				if(connected){
					try{
						ConnectionEntry entry = (ConnectionEntry)connectionsByName.get(name);
						
						if(entry == null){
							System.out.println("Sending data to connection that doesn't exist anymore!");
						}else{
							int messageLength = 4 + payload.length;
	
							// Payload length
							output.writeInt(messageLength);
							
							// Connection id
							output.writeInt(entry.connectionId);
							
							// Payload
							output.write(payload);
							output.flush();
		
							bytesSent += 4 + messageLength;
							
							// Help the gc a little
							payload = null;
							name = null;
						}
					}catch(IOException e){
					}finally{
						// Signals the caller blocked in sendDataAndWait; done is set even when the
						// write failed.
						synchronized(this){
							done = true;
							notifyAll();
						}
					}
				}else{
					// Not connected: nothing is sent, and the waiting caller is released all the same
					synchronized(this){
						done = true;
						notifyAll();
					}
				}
			}

			public boolean isDone(){
				return done;
			}
		};
		
		// The task is enqueued while holding its monitor, so the worker cannot set done and notify
		// before this thread starts waiting.
		synchronized(enqueued){
			enqueue(enqueued);
			
			while(enqueued.isDone() == false){
				try {
					enqueued.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Returns status of connection manager
	 * 
	 * @return True if connected (even if no logical connections have been made yet)
	 */
	public boolean isConnected(){
		return connected;
	}
	
	/**
	 * Enqueue a task for execution. Also make sure we are connected. 
	 * 
	 * @param task Task to enqueue
	 */
	void enqueue(Task task){
		// Every enqueue first makes sure a connect attempt is queued, so the connector task runs
		// ahead of the task enqueued here.
		startConnecting();
		
		queue.enqueue(task);
	}
	
	/**
	 * Start connecting asynchronously through a task on the operation queue,
	 * unless already connected or connecting.
	 */

	private void startConnecting(){
		synchronized(lock){
			// Only one connector task may be queued at a time; connecting stays true until that
			// task finishes.
			if(!connected && !connecting){
				connecting = true;

				Task connectorTask = new Task(){
					private ConnectingScreen screen = new ConnectingScreen(SocketConnectionManager.this);
					private ConnectingIndicator indicator = new ConnectingIndicator(SocketConnectionManager.this);
					
					// After a lost session the old channel ids are dead: drop them and tell the listeners
					private boolean dropPending = signalLost;
					
					public void execute() {
						Vector lostListeners = null;
						
						if(!connected){
							// Drop any pending connections
							if(dropPending){
								synchronized(connectionsByName){
									lostListeners = new Vector();
									
									Enumeration e = connectionsByName.elements();
									
									while(e.hasMoreElements()){
										ConnectionEntry entry = (ConnectionEntry)e.nextElement();
										
										if(entry != null){
											lostListeners.addElement(entry.listener);
										}
									}
									
									// Clear
									connectionsByName.clear();
									connectionsById.clear();
								}
							}

							// Signal lost - show indicator
							if(signalLost){
								indicator.show();
							}
						
							openSocket();

							// One quick attempt is made before the full-screen connecting screen
							// appears, so a brief loss only shows the small indicator.
							if(!connected){
								// Not connected, try again after a few seconds
								try {
									Thread.sleep(2500);
								} catch (InterruptedException e) {
								}
								
								// Hide indicator before showing screen
								indicator.hide();
								
								// Show connecting screen
								screen.onShow();
								
								// Keep trying socket until we have a connection
								while(connected == false && connecting == true){
									openSocket();
									
									if(!connected){
										// Don't poll too frequently!
										try{
											Thread.sleep(2500);
										} catch (InterruptedException e) {
										}
									}
								}
								
								// Remove connecting screen
								screen.onHide();
							}else{
								// Connected!
								// Hide indicator
								indicator.hide();
							}
							
							// Perform disconnect callbacks
							if(connected && lostListeners != null){
								Enumeration e = lostListeners.elements();
								while(e.hasMoreElements()){
									((ConnectionListener)e.nextElement()).onSessionLost();
								}
							}
							
							
							// Done with connection attempt
							synchronized(lock){
								connecting = false;
							}
						}
					}
					
					/**
					 * Close socket and streams
					 */
					public void closeSocket(){
						try{
							socket.close();
						}catch(Exception e){
							// Don't really care
						}
						
						try{
							output.close();
						}catch(Exception e){
							// Don't really care
						}
						
						try{
							input.close();
						}catch(Exception e){
							// Don't really care
						}
						
						input = null;
						output = null;
						socket = null;
					}
					
					/**
					 * Make a socket connection to the configured multiplexer address.
					 */
					private void openSocket(){
						try{
							// Make sure we dont keep open memory
							closeSocket();
						
							String strConnection = "socket://" + AppConfig.getInstance().multiplexer;
							socket = (SocketConnection)Connector.open(strConnection, Connector.READ_WRITE, false);
							
							try{
								socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
							}catch(Exception e){
							}
			
							try{
								socket.setSocketOption(SocketConnection.DELAY, 0);
							}catch(Exception e){
							}
			
							try{
								socket.setSocketOption(SocketConnection.LINGER, 5);
							}catch(Exception e){
							}
							
							output = socket.openDataOutputStream();
							input = socket.openDataInputStream();
						
							// Send hello 
							output.writeInt(5);
							output.writeInt(0);
							output.write(3);
						
							connected = true;
							
							// From now on, reconnects are treated as a lost signal
							signalLost = true;
						
							// We are connected - start a connection for reading
							final Thread connectionThread = new Thread(SocketConnectionManager.this);
						
							connectionThread.start();
					}catch(Exception e){
							Log.log("error", "com.service2media.m2active.SocketConnectionManager", 725, "Ex: " + e.getClass().getName() + ", ", e.getMessage());
						}
					}
				};
				
				queue.enqueue(connectorTask);
			}
		}
	}
	
	/**
	 * Reader loop. Frame: 4-byte payload length, 4-byte connection id, then payload bytes.
	 * Negative length or id -1 means the server ended the session.
	 */
	public void run() {
		while(connected) {
			try{
				int payloadLength = input.readInt(); 

				if(payloadLength < 0){
					// Server side disconnected - connectionManager will retry and reconnect
					disconnect();

					// End thread - new thread will be started once retried reconnect
					return;
				}

				// Counts the 8 header bytes plus the length field value; e.g. length 20 adds 28.
				bytesReceived += payloadLength + 8;
				int connectionId = input.readInt();
				
				if(connectionId == -1){
					// Server side disconnected - connectionManager will retry and reconnect
					disconnect();

					// End thread - new thread will be started once retried reconnect
					return;
				}else if(connectionId == 0){
					int totalBytesRead = 0;
					
					// Read in chunks so memory grows only with the data actually received
					byte[] chunk = new byte[payloadLength > 1024 ? 1024 : payloadLength];
					ByteArrayOutputStream messageBuf = new ByteArrayOutputStream(chunk.length);
					
					while(totalBytesRead < payloadLength){
						int bytesRequired = payloadLength - totalBytesRead;
						
						if(bytesRequired > chunk.length){
							bytesRequired = chunk.length;
						}
						
						int bytesReadThisTime = input.read(chunk, 0, bytesRequired);

						// There was total failure
						if(bytesReadThisTime == -1){
							// Server side disconnected - connectionManager will retry and reconnect
							disconnect();
							
							// End thread - new thread will be started once retried reconnect
							return;
						}
						
						messageBuf.write(chunk, 0, bytesReadThisTime);
						totalBytesRead += bytesReadThisTime;
					}
					
					handleMessage(messageBuf.toByteArray());
				}else{
					// Find the entry for the connection
					ConnectionEntry entry = (ConnectionEntry)connectionsById.get(new Integer(connectionId));

					// Read into data handlers buffer (zero-copy) - if a connection is found
					
					if(entry != null){
						int totalBytesRead = 0;
						
						while(totalBytesRead < payloadLength){
							ByteCursor cursor = null;
							byte[] buffer = null;
							int bytesRead = -1;
						
							try{
								// The listener supplies the destination buffer, so data is read
								// straight into it; a null or failing cursor leads to an exception
								// caught below, ending the connection.
								cursor = entry.listener.getCursor();
							}catch(Error e){
								// Some problem on listener side did not return a cursor
							}

							try{
								buffer = cursor.getData();
							}catch(Error e){
								// Some problem on cursor side did not return any data
								// (this should not happen, but it might)
							}

							// Adjust byte count to match cursor size so that an entire buffer will not be read at once
							int adjustedByteCount = payloadLength - totalBytesRead;
							
							// Never reads past the end of the cursor's buffer or the frame,
							// whichever is smaller.
							if(cursor.remaining() < adjustedByteCount){
								adjustedByteCount = cursor.remaining();
							}
							
							try{
								bytesRead = input.read(buffer, cursor.getPosition(), adjustedByteCount);
							}catch(Error e){
								// Some problem with read
							}
							
							// There was total failure
							if(bytesRead == -1){
								// Server side disconnected - connectionManager will retry and reconnect
								disconnect();
								
								// End thread - new thread will be started once retried reconnect
								return;
							}
							
							// Advance cursor by number of bytes read
							cursor.advance(bytesRead);
							
							totalBytesRead += bytesRead;
							
							// Signal listener if we have completed a buffer
							try{
								// When the cursor's buffer is full the listener is told; it is
								// expected to supply a fresh cursor on the next getCursor call.
								if(cursor.isAtLimit()){
									entry.listener.onDataComplete(entry.name);
								}
							}catch(Throwable t){
								// Don't show this to anybody
							}
							
							Thread.yield();
						}

					}else{
						// No handler for this connection = read data and discard
						
						// Make a buffer
						int bufferSize = payloadLength > 1024 ? 1024 : payloadLength;
						byte[] readBuf = new byte[bufferSize];
						
						int totalBytesRead = 0;

						while (totalBytesRead < payloadLength) {
							int bytesRequired = payloadLength - totalBytesRead;
							
							if(bytesRequired > readBuf.length){
								bytesRequired = readBuf.length;
							}
							
							int bytesRead = input.read(readBuf, 0, bytesRequired);
							
							// There was total failure
							if(bytesRead == -1){
								// Server side disconnected - connectionManager will retry and reconnect
								disconnect();
								
								// End thread - new thread will be started once retried reconnect
								return;
							}
							
							totalBytesRead += bytesRead;
						}
						
						readBuf = null;
					}
				}
			}catch(IOException e){
				// Disconnect - new connection will be made later
				disconnect();
				
				// End thread - new thread will be started once retried reconnect
				return;
			}catch(Throwable t){
				Log.log("error", "com.service2media.m2active.SocketConnectionManager", 300, "Throwable in SocketConnectionManager run ", t.getClass().getName());
				
				disconnect();

				return;
			}
		}
	}
	
	/**
	 * Handle a system message sent to "connection" zero.
	 * 
	 * @param messageData raw message bytes
	 * @throws IOException if reading the message fails
	 */
	private void handleMessage(byte[] messageData) throws IOException{
		// This stream is local to the method and hides the socket input field of the same name.
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(messageData));

		int messageType = input.read();
		int connectionId;
		String connectionName;
		ConnectionEntry entry = null;
		String command = null;
		
	    switch (messageType) {
		case 0: // Connection established
			connectionId = input.readInt();
			connectionName = input.readUTF();
			
			synchronized(connectionsByName){
				// Find the previously stored entry and connect it to the id
				entry = (ConnectionEntry)connectionsByName.get(connectionName);
				
				if(entry != null){
					// Links the pending entry to the id the server assigned, so frames with that
					// id reach this listener.
					entry.connectionId = connectionId;
				
					connectionsById.put(new Integer(connectionId), entry);

					entry.listener.onConnected(connectionName);
				}
			}
			break;

		case 1: // Connection closed by server
			connectionId = input.readInt();
			
			synchronized(connectionsByName){
				entry = (ConnectionEntry)connectionsById.get(new Integer(connectionId));
				
				if(entry != null){
					entry.listener.onClosed(entry.name);
					
					// Remove entry data
					ConnectionEntry currentEntry = (ConnectionEntry)connectionsByName.get(entry.name);
					
					// If the name was opened again, the name map already holds a newer entry,
					// which must stay.
					if(currentEntry.connectionId == connectionId){
						// These are the same, so no new connection with the same id exists
						// and we can remove it
						connectionsByName.remove(entry.name);
					}
					
					connectionsById.remove(new Integer(connectionId));
				}
			}
			
			break;
			
		case 2: // Connection failed
			command = input.readUTF();
			connectionName = input.readUTF();
			
			synchronized(connectionsByName){
				entry = (ConnectionEntry)connectionsByName.get(connectionName);
				
				if(entry != null){
					entry.listener.onFailed(entry.name);

					// Remove entry data
					connectionsByName.remove(entry.name);
				}
			}
			break;

		case 3: // System data
			// Type 3 takes all remaining bytes of the message as system data.
			byte[] systemData = new byte[input.available()];
			
			input.read(systemData);
			
			this.systemData = systemData;
			break;

		default:
			break;
		}
		
	}
	
	
	/**
	 * Disconnect from server, restart attempts on connection
	 */
	private synchronized void disconnect(){		
		synchronized(lock){
			if(connected == false){
				return;
			}

			connected = false;
			
			// Terminate the socket
			if(input != null){
				try{
					input.close();
				}catch(IOException e){};
			}
		
			if(output != null){
				try{
					output.close();
				}catch(IOException e){};
			}
		
			try{
				socket.close();
			}catch(IOException e){};
			
			input = null;
			output = null;
			socket = null;

			if(signalLost == false){
				// Nothing is done here
			}
			
			// Try to reconnect
			startConnecting();
		}
		
	}

	public byte[] getSystemData() {
		return systemData;
	}
	
}
