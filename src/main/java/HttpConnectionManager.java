/*
 * Runs HTTP requests one at a time from a queue, starting a new thread for each request. enqueue
 * and enqueueFirst give each request an id, turn relative URLs into absolute ones with the
 * configured base URL, and start work when the manager is idle and the app is enabled. run sends
 * the request with the stored cookies attached and applies the server's control headers to the app
 * and the caches. It then records Set-Cookie values, reports the result to the request's handler
 * and starts the next request. busy and cancelled are shared between the calling threads and the
 * worker, and removeRequest sets cancelled to stop a running request.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;

public class HttpConnectionManager implements Runnable
{
    private static HttpConnectionManager instance = null;
    
    /**
     * Static, so the stored cookies are shared by every request; each entry is a single name=value
     * string.
     */
    private static Vector cookies = new Vector();
    
    private M2Active app = null;
    
    private Vector queue = new Vector();
    
    private int nextId = 0;
    
    private ContentSource transport = null;
        
    private HttpRequest currentRequest;
    
    /**
     * Set by removeRequest for the running request and checked at several points in run; once it
     * is set, the remaining steps and the result callback are skipped.
     */
    private volatile boolean cancelled = false;
    
    /**
     * True from startNext until run finishes; enqueue starts a request only while this is false.
     */
    private volatile boolean busy = false;
    
    private Thread t;

    public static int bytesTransferred = 0;
    public static int connectionQuality = 0;
    
    public static long totalBits = 0;
    public static long totalDownloadTime = 0;
    public static int retryCount = 0;
    
    private HttpConnectionManager()
    {
    	
    }

    /**
     * Holds the x-m2active-newversion header of the last OK response, or null when that response
     * lacked it.
     */
    public String newVersion = null;
    
    public static HttpConnectionManager getInstance()
    {
        if( instance == null )
        {
            instance = new HttpConnectionManager();
        }
    
        return instance;
    }
        
    public void setApp( M2Active theApp )
    {
    	app = theApp;
    }

    /**
     * Holds a request's cookieStore entries for cookie modes 2 and 3; mode 3 copies them back in
     * before sending and empties this table after an OK response.
     */
    public Hashtable savedCookies = new Hashtable();
    
    /**
     * Rewrites each decimal digit of the value as one punctuation character. The digit's index is
     * looked up in one of the two rows of the symbols table, alternating by position, and that
     * index picks the output character.
     */
    public static String encodeLong( long paramvalue )
	{
		Long longValue = new Long( paramvalue );
		String longString = longValue.toString();
		String retvalue = new String();
		
		final int [][] symbols = new int[][] {{1, 2, 3, 4, 5, 6, 7, 8, 9, 0}, {2, 3, 4, 5, 6, 7, 8, 9, 0, 1}};
		final char[] output = new char[] { '!', '@', '#', '$', '%', '^', '&', '*', '(', ')' };
		for (int i=0;i < longString.length();++i)
		{					
			String digitstring = longString.substring(i ,i+1);
			int digit = Integer.parseInt( digitstring );
			digit = digit % 10;
			
			int in = i % symbols.length;
			int idx;
			// Each row holds every digit from 0 to 9 once, so the search always stops with idx
			// between 0 and 9.
			for( idx = 0; idx < symbols[in].length && symbols[in][idx] != digit; ++idx);

			retvalue = retvalue + output[idx];
		}
		return retvalue;
		
	}

	
    /**
     * Returns the new request's id, which removeRequest takes to cancel or drop the request.
     */
    public synchronized int enqueue( HttpRequest httpRequest ) throws IOException
    {
    	httpRequest.requestId = nextId++;
        
        // A URL without an http or https scheme is treated as relative, so "news/list" becomes
        // baseUrl followed by "news/list".
        if( httpRequest.url.startsWith("http://") == false && httpRequest.url.startsWith("https://") == false )
        {
            httpRequest.url = AppConfig.getInstance().baseUrl + httpRequest.url;
        }

        queue.addElement( httpRequest );
        
        // While a request runs, run starts the next one itself when it finishes; a disabled app
        // leaves the request waiting in the queue.
        if( !busy && app.enabled )
        {
            startNext();
        }

        return httpRequest.requestId;
    }
    
    /**
     * Works like enqueue but puts the request at the head, so it runs before every queued request
     * but not before the one in progress.
     */
    public synchronized int enqueueFirst( HttpRequest httpRequest ) throws IOException
    {
    	httpRequest.requestId = nextId++;
        
        if( httpRequest.url.startsWith("http://") == false && httpRequest.url.startsWith("https://") == false )
        {
            httpRequest.url = AppConfig.getInstance().baseUrl + httpRequest.url;
        }

        queue.insertElementAt( httpRequest, 0 );
        
        if( !busy && app.enabled )
        {
            startNext();
        }

        return httpRequest.requestId;
    }
    
    public synchronized void removeAllRequests()
    {
    	// Ids are copied first because removeRequest shrinks the queue while the loop runs; the
    	// running request is no longer in the queue, so it is not cancelled here.
    	int[] requestIds = new int[ queue.size() ];
    	int l = queue.size();
    	
    	for( int i = 0; i < l; i++ )
    	{
    		requestIds[ i ] = ( (HttpRequest)queue.elementAt( i ) ).requestId;
    	}
    	
    	for( int i = 0; i < requestIds.length; i++ )
    	{
    		removeRequest( requestIds[ i ] );
    	}
    }
    
    public synchronized void removeRequest( int requestId )
    {
        // A running request is no longer queued, so it is cancelled instead: the flag stops run
        // from reporting a result, and the transport is reset.
        if( currentRequest != null && currentRequest.requestId == requestId && busy )
        {
        	// current request is running
        	
        	try
        	{
	            cancelled = true;
	            transport.reset();
        	}
        	catch( Exception e )
        	{
        		// ignore
        	}
        }
        else
        {
    		try
    		{
	        	// A queued request with that id is removed; an unknown id changes nothing.
	        	int size = queue.size();
	            for( int i = 0; i < size; i++ )
	            {
					HttpRequest another = (HttpRequest)queue.elementAt( i );
					
					if( another.requestId == requestId )
					{
					    queue.removeElementAt( i );
					}
	            }
    		}
    		catch( ArrayIndexOutOfBoundsException aoobe )
    		{
    			// ignore
    		}
        }
    }
    
    private synchronized void startNext()
    {
        t = null;
        
        if( queue.size() > 0 )
        {
        	try
        	{
	            // The head is taken off the queue before the thread starts, so removeRequest then
	            // treats it as the running request.
	            currentRequest = (HttpRequest)queue.elementAt( 0 );
	            t = new Thread( this );
	            queue.removeElementAt( 0 );
        	}
        	catch( ArrayIndexOutOfBoundsException aoobe )
        	{
        		// ignore
        	}

            busy = true;
            
            // The flag is cleared for each new request so that an earlier cancellation does not
            // carry over.
            cancelled = false;

            t.start();
        }
    }
    
    public void run()
    {
        long requestTime = 0;
		try 
		{
			Thread.sleep (10);
		} 
		catch (Exception e) 
		{
		}

		try
		{
			HttpResponse response = null;

			// A null transport with last status 600 fails the request with 600 and skips it; with
			// any other status the direct transport below is used.
			HttpTransport httpTransport = HttpTransport.getTransport();
			
			if ( httpTransport == null )
			{
				if( HttpTransport.lastStatus == 600 )
				{
					cancelled = true;
					currentRequest.resultHandler.requestFailed( 600 );
				}
				else if( HttpTransport.lastStatus == 601 )
				{
				}
			}

            if ( !cancelled )
			{
			
                if ( httpTransport != null )
    				transport = httpTransport;
    			else
    			{
                    transport = new DirectHttpTransport();
    			}
    
				// All stored cookies go in one Cookie header
				String cookieHeader = "";
				// Stored "a=1" and "b=2" give the header "a=1; b=2"; with no stored cookies no
				// header is set.
				for( Enumeration e = cookies.elements(); e.hasMoreElements(); )
				{
					String cookie = (String)e.nextElement();
					cookieHeader = cookieHeader.length() == 0 ? cookie : cookieHeader + "; " + cookie;
				}
				if( cookieHeader.length() > 0 )
					currentRequest.headers.put("Cookie", cookieHeader);
    			
    			if ( currentRequest.cookieStore != null )
    			{
    					// A request with a cookie store needs an HttpTransport; otherwise it fails
    					// with 604 and is never sent.
    					if ( transport == null || ( transport instanceof HttpTransport ) == false)
    					{
    						cancelled = true;
    						currentRequest.resultHandler.requestFailed( 604 );
    					}
    					
    					// Save the old cookies
    					
    					if ( currentRequest.cookieMode == 2 || currentRequest.cookieMode == 3 )
    					{
    						// Modes 2 and 3 move the request's cookies into savedCookies and leave
    						// the store empty. Mode 3 then copies back everything saved, including
    						// entries kept from earlier requests.
    						for( Enumeration e = currentRequest.cookieStore.keys(); e.hasMoreElements(); )
    						{
    							Object key = e.nextElement();
    							savedCookies.put( key, currentRequest.cookieStore.get( key ) );
    						}
    						
    						currentRequest.cookieStore.clear();

    					}
    					
    					if ( currentRequest.cookieMode == 3 )
    					{
    							// Put the saved cookies back into the request
    							
    							for( Enumeration e = savedCookies.keys(); e.hasMoreElements(); )
    							{
    								Object key = e.nextElement();
    								currentRequest.cookieStore.put( key, savedCookies.get( key ) );
    							}
    					}
    			}
    			    			
                // The elapsed time covers only resolve and is later exposed to the handler as the
                // x-m2active-debug-totaltime header.
                requestTime = System.currentTimeMillis();
    			if ( !cancelled && transport != null )
    				response = transport.resolve( currentRequest );
    			else if ( transport == null )
    			{
    				cancelled = true;
                    currentRequest.resultHandler.requestFailed( 605 );
    			}
                requestTime = System.currentTimeMillis() - requestTime;
			}

			if( !cancelled )
			{
                // Non-zero flags mark a failure below HTTP and are reported as the flags value
                // instead of a status code.
                if( null != response && response.flags == 0 ) 
                {
                    if( response.statusCode == HttpConnection.HTTP_OK ) 
        			{
                        FormState formData = new FormState();                        
            			// The handler receives this header table itself, so the entries added
            			// below reach it.
            			formData.values = response.headers;
            			formData.data = response.body;
            			
            			response.headers.put("x-m2active-debug-totaltime", "" + requestTime);
            			
                		String newKey = (String)response.headers.get("x-m2active-newuserkey");
                		if (newKey != null && !newKey.equals("") == true )
                		{
                			// A usable key replaces the stored auth key, while S2M_ASSIGNKEY is
                			// refused and only logged.
                			boolean keyIsInvalid = newKey.equals("") || newKey.equals("S2M_ASSIGNKEY");
                			if( keyIsInvalid == true  )
                			{
            Log.log("error","com.service2media.m2active.HttpConnectionManager",359,"Invalid key from server, check you stuff!");			
                			}
                			else
                			{
                				AppConfig.getInstance().setAuthKey(newKey);
                			}
                		}

                		newVersion = (String)response.headers.get("x-m2active-newversion");
                		if( newVersion != null && newVersion.compareTo( "true" ) == 0 )
                		{
                			app.busy = true;
                		}
                		
                		String addToHistory = (String)response.headers.get("x-m2active-history");
                		// An absent header turns history on, "false" turns it off and any other
                		// value leaves it as it was.
                		if( addToHistory != null )
                		{
                			if( addToHistory.compareTo( "false" ) == 0 )
                			{
                				app.sceneActive = false;
                			}
                		}
                		else
                		{
                			app.sceneActive = true;
                		}
                		
                		String checksum = (String)response.headers.get("x-m2active-checksum");
                		ChecksumCache.getInstance().setSourceId(  checksum );
                		
                		String invalidateCache = (String)response.headers.get("x-m2active-invalidate-cache");
                		
                		if ( invalidateCache != null )
                		{
	                		// The header is a '|' separated list of URLs, and each one is removed
	                		// from the checksum cache and evicted from the cache store. "a|b"
	                		// handles a and then b, and a trailing '|' ends the loop with an empty
	                		// rest.
	                		for( ; invalidateCache.length() > 0 ; )
	                		{
	                			String urlToDelete = null;
	                			
	                			int i;
	                			if( ( i = invalidateCache.indexOf( '|' ) ) != -1 )
	                			{
	                				urlToDelete = invalidateCache.substring( 0, i );
	                				ChecksumCache.getInstance().remove( urlToDelete );
	                				CacheStore.getInstance().evict( urlToDelete );
	                				invalidateCache = invalidateCache.substring( i + 1 , invalidateCache.length() );
	                			}
	                			else
	                			{
	                				// Last URL in the list
	                				ChecksumCache.getInstance().remove( invalidateCache );
	                				if( invalidateCache.length() > 0 )
	                				{
	                					CacheStore.getInstance().evict( invalidateCache );
	                				}
	                				invalidateCache = "";
	                			}
	                		
	                		}
                		}
                		
                		
                		final String UPGRADE_URL_KEY = "x-m2active-upgradeurl";
                		
                		// The upgrade and boot URLs are stored in the app configuration and also
                		// put in the values passed to the handler.
                		if( response.headers.get( UPGRADE_URL_KEY ) != null )
                		{
                			AppConfig.getInstance().upgradeUrl = (String)response.headers.get( UPGRADE_URL_KEY );
                			formData.values.put( UPGRADE_URL_KEY, AppConfig.getInstance().upgradeUrl );
                		}
                		
                		final String BOOT_URL_KEY = "x-m2active-booturl";
                		
                		if( response.headers.get( BOOT_URL_KEY ) != null )
                		{
                			AppConfig.getInstance().bootUrl = (String)response.headers.get( BOOT_URL_KEY );
                			formData.values.put( BOOT_URL_KEY, AppConfig.getInstance().bootUrl );
                		}

                		final String CACHE_AS_KEY = "x-m2active-cache-as";
                		
                		if( response.headers.get( CACHE_AS_KEY ) != null )
                		{
                			Object cacheAs = response.headers.get( CACHE_AS_KEY );
                			formData.values.put( CACHE_AS_KEY, cacheAs );
                		}
                		
                		String contentType = (String)response.headers.get("content-type");
                		String noCache = (String)response.headers.get("x-m2active-cache-control");

                		String message = (String)response.headers.get("x-m2active-show-message");
                		// A server message is shown as an info alert before the handler is called.
                		if( message != null )
                		{
                			app.showAlert( AlertType.INFO, null, message, null, null );
                		}
                		
            			String setCookie = (String)response.headers.get("set-cookie");
            			
            			if( setCookie != null )
            			{
            			    // DirectHttpTransport joins repeated Set-Cookie headers with '\n'
            			    String [] cookiesVector = StringUtil.split( setCookie, '\n' );
            			    
            			    for ( int cookieIndex = 0; cookieIndex < cookiesVector.length; cookieIndex++ )
            			    {
            			        // name=value only: attributes such as Expires and Path are not sent back
            			        String cookie = cookiesVector[ cookieIndex ];
            			        // For example, "sid=abc; Path=/" is cut to "sid=abc".
            			        if( cookie.indexOf( ';' ) != -1 )
            			            cookie = cookie.substring( 0, cookie.indexOf( ';' ) );
            			        cookie = cookie.trim();
            			        // a new value replaces the stored one of the same name
            			        String name = cookie.substring( 0, cookie.indexOf( '=' ) + 1 );
            			        // For "sid=abc" the name is "sid=", and every stored cookie
            			        // starting with it is removed; a cookie without '=' gives an empty
            			        // name, removes nothing and is still stored.
            			        for( int i = cookies.size() - 1; i >= 0 && name.length() > 0; i-- )
            			            if( ( (String)cookies.elementAt( i ) ).startsWith( name ) )
            			                cookies.removeElementAt( i );
            			        if( cookies.indexOf( cookie ) == -1 && cookie.length() > 0 )
            			            cookies.addElement( cookie );
            			    }
            			}

            			// Mode 3 clears the saved cookies only after an OK response, so on failure
            			// they remain for the next request.
            			if ( currentRequest.cookieMode == 3 )
            				savedCookies.clear();
            			
                        currentRequest.resultHandler.requestCompleted( formData, contentType, noCache );
        			} 
                    else if( response.statusCode == HttpConnection.HTTP_CONFLICT ) 
        			{
                        // A 409 Conflict shows the new-version screen and calls neither handler
                        // method.
                        app.showNewVersion();
                    } 
                    else
        			{
    					if ( currentRequest.logErrors )
    					{
							Log.logDetail( "error", "com.service2media.m2active.HttpConnectionManager", 486, "HTTP-error " + response.statusCode + "/url: ", currentRequest.url );
							// A 302 is reported as a failure like any other status, with its
							// Location header logged.
							if ( response.statusCode == HttpConnection.HTTP_MOVED_TEMP )
								Log.log( "error", "com.service2media.m2active.HttpConnectionManager", 488, "Location: " + response.headers.get( "location" ) );
    					}

                        currentRequest.resultHandler.requestFailed( response.statusCode );
        			}
                } 
                else if( response != null ) 
    			{
                    currentRequest.resultHandler.requestFailed( response.flags );
    			} 
                else
    			{
                    Log.log( "error", "com.service2media.m2active.HttpConnectionManager", 500, "HttpOperationResult was null");
                    currentRequest.resultHandler.requestFailed( 500 );
    			}
            }
			
            // Clearing busy before startNext lets it start the next queued request, or leaves the
            // manager idle when the queue is empty.
            t = null;
            busy = false;
		    startNext();
		    
		}
		catch( Throwable e )
		{
			// Any throwable, including one raised by the handler callbacks, is logged by class
			// name and the queue keeps moving.
			Log.logDetail( "error", "com.service2media.m2active.HttpConnectionManager", 510, "Throwable in HttpConnectionManager run ", e.getClass().getName() );
			// go on with the next request
			t = null;
			busy = false;
			startNext();
		}
    }
}
