import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

public class SceneLoader extends CancellableTask
{
	/**
	 * Receives loaded scenes and error codes; it is set on each loadScene call and also used by
	 * the asynchronous callbacks.
	 */
	private ResponseHandler listener;
	/**
	 * Url of the current request, without the nocache: prefix once that has been stripped; it is
	 * passed to scenes, caches and the handler.
	 */
	private String url;
	private M2Active m2Active;
	
	/**
	 * Debug values from the latest response headers. They are static, so all loaders share them,
	 * and each response that carries headers overwrites them.
	 */
	private static String debugHostname = "Unknown";
	private static int debugTotalTime = 0;
	private static int debugServerTime = 0;
	private static int debugExternalTime = 0;
	private static long debugReceivedTime = 0;
	
	public Scene loadScene(String url, String postData, Hashtable postParams, byte postDataType, 
		long timeout, ResponseHandler listener, M2Active m2Active, ProgressGauge callback, boolean forceDownload) throws TransferException
	{
		// Reset so that a cancel from an earlier request on this loader does not stop this one.
		cancelled = false;
		this.m2Active = m2Active;
		
		this.listener = listener;
		this.url = url;
		
		byte[] sceneData = null;
		
		try {
			String scenedataString = null;
			
			// Caches are skipped for a nocache: url or a forced download. CacheStore is asked
			// first, and ChecksumCache only when CacheStore has nothing.
			if (!url.startsWith("nocache:") && !forceDownload)
			{
				FormState data = (FormState)CacheStore.getInstance().lookup(url);
				if (null != data)
				{
					sceneData = data.data;
				}
				else
				{
					//check checksum
					data = ChecksumCache.getInstance().load(url);
					if (null != data && data.data != null)
					{
					 sceneData = data.data;
					}
				}
			} else {
				if (url.startsWith("nocache:")) {
					// The bare url is also stored in this.url so later callbacks and cache writes
					// use it; for example, nocache:/a.xml becomes /a.xml.
					url= url.substring("nocache:".length());
					this.url = url;
				}
			}
			
			if (null == sceneData)
			{
				// Not in cache, perform download
				if (!cancelled && url.startsWith("http://"))
				{
					cancelTarget = new Downloader();
					// postParams wins over postData when both are set, and only that form gets the
					// progress callback.
					if (postData == null && postParams == null) {
						cancelTarget.download(url,timeout,this, null);
					} else if (postParams != null) {
						cancelTarget.download(url,postParams,postDataType,timeout, this,callback);
					} else {
						cancelTarget.download(url,postData, timeout, this,null);
					}
					// Returns null at once; the outcome comes later through the callbacks on this
					// loader.
					return null;
				}
				else if( url.startsWith("prj://") && url.length() > "prj://".length() )
				{
                    if (!cancelled)
                    {
				     Scene newScene = QuizScene.route(url.substring("prj://".length()), postData, postParams);
                	 if (null != newScene)
                	 {
                         listener.onLoaded(newScene, url);
                	 }
                     return null;
                    }                    
				} 
                else
                {
                    // Any other url is first tried as a bundled resource; null means it is absent
                    // or the load was cancelled.
                    scenedataString = this.readResource(url);
                    // Load using downloader implementation
                    // Asynchronous processing will continue in onResponse()
                    
                    if (!cancelled && null == scenedataString)
                    {
                        cancelTarget = new Downloader(forceDownload);
                        // When the configured content url has a '?' after its first character, the
                        // path is url-encoded before it is appended.
                        if (AppConfig.getInstance().contentUrl.indexOf("?") > 0)
                        {
                            url = UrlEncoder.encode(url);
                        }
                        if (postData == null && postParams == null) {
                        	
                        	cancelTarget.download(AppConfig.getInstance().contentUrl + url, timeout,this,null);
                        	
                        }
                        else if (postParams != null)
                        {
                        	cancelTarget.download(AppConfig.getInstance().contentUrl + url, postParams,postDataType,timeout, this,callback);
                        }
                        else
                        {
                        	cancelTarget.download(AppConfig.getInstance().contentUrl + url, postData, timeout, this,null);
                        }
                        return null;
                    }
                    

                }
			}
			else
			{
				// Cached bytes are turned into text here and parsed synchronously below.
				byte[] scenedata = sceneData;
			
				long time1 = System.currentTimeMillis();
				scenedataString = readText(new ByteArrayInputStream(scenedata) );
				long time2 = System.currentTimeMillis();
			}
			
			if (!cancelled && null != scenedataString)
			{
				
				long time3 = System.currentTimeMillis();
				// Reached for cached data or a bundled resource: the handler is notified and the
				// scene is also returned.
				Scene scene = parseScene(scenedataString);
				long time4 = System.currentTimeMillis();
						
				listener.onLoaded(scene, url);
				
			
				return scene;
			}
		} catch (ProcessException e)
		{
			Log.log("error", "com.service2media.m2active.SceneLoader", 215, "XmlPullParserException while loading url: ", url);
			// The checksum copy is removed so the same data is not read from that cache next time.
			ChecksumCache.getInstance().remove(url);
			
			// A ProcessException for an unknown root element gives 604; any other ProcessException
			// gives 603.
			if (e.getMessage().startsWith("unsupported scenetype:")) {
				listener.onErrorCode(604, url);
			} else {
				listener.onErrorCode(603, url);
			}
		} catch (UTFDataFormatException e1) {
			// This catch must stay before the IOException one, because UTFDataFormatException is a
			// subclass of IOException; it reports 603.
			Log.log("error", "com.service2media.m2active.SceneLoader", 226, "Invalid UTF-8 in "+url+": ", e1.getMessage());
			ChecksumCache.getInstance().remove(url);
			listener.onErrorCode(603, url);
		} catch (IOException e)
		{
			e.printStackTrace();
			Log.log("error", "com.service2media.m2active.SceneLoader", 235, "IOException while loading url: ", url);
			Log.log("error", "com.service2media.m2active.SceneLoader", 236, "IOException: ", e.getMessage());
			
			ChecksumCache.getInstance().remove(url);
			// Other IO failures report 601.
			listener.onErrorCode(601, url);
		} catch (Exception e)
		{
			Log.log("error", "com.service2media.m2active.SceneLoader", 245, "SL1 - Exception while loading ", url);
			Log.log("error", "com.service2media.m2active.SceneLoader", 246, "Exception: " + e.getClass().getName() + "/", e.getMessage());
			Log.log("error", "com.service2media.m2active.SceneLoader", 247, e);
			ChecksumCache.getInstance().remove(url);
			// Any other Exception reports 603, and an Error below reports 602, each after the
			// checksum entry is cleared.
			listener.onErrorCode(603, url);
		} catch (Error e)
		{
			Log.log("error", "com.service2media.m2active.SceneLoader", 256, "Error while loading " + url + ", " + e.getClass().getName() + " - ", e.getMessage());
			ChecksumCache.getInstance().remove(url);
			listener.onErrorCode(602, url);
		} 
			
		return null;
	}

	public String readResource(String resourceName) throws IOException
	{
		// Looked up through this class; null when no such resource exists.
		InputStream input = getClass().getResourceAsStream(resourceName);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			// Bytes are copied one at a time while available() reports more, and the stream is
			// closed in finally even if reading throws.
			while(input!= null && input.available() > 0)
			{
			    int one = input.read();
			    bout.write(one);
			}
		} finally {
			if (input != null)
				input.close();
		}
		// Checked after the copy, so a cancel that happens during reading still discards the
		// result.
		if( cancelled || null == input )
		{
			// do not load the scene once cancelled or when there is no resource
			return null;
		}

		return readText(new ByteArrayInputStream(bout.toByteArray()));
	}
	
	/**
	 * Forwards the HTTP status as the error code unless the request was cancelled.
	 */
	public void onHttpError(int status)
	{
		if (!cancelled)
			listener.onErrorCode(status, url);
	}
	
	/**
	 * Left empty; this loader works from the full body given to onResponse.
	 */
	public void onData(byte[] data)
	{
	}

	/**
	 * Completes a download by decoding the body, recording debug headers and parsing the scene.
	 * Only a response that parses into a scene is written to the caches, and that happens before
	 * the handler is told.
	 */
	public void onResponse(FormState response, String contentType, String cacheControl)
	{
		try {
			String scenedataString = readText(new ByteArrayInputStream(response.data));
			
			if (scenedataString == null) {
				Log.log("error", "com.service2media.m2active.SceneLoader", 319, "No scenedata: ", url);
				
				listener.onErrorCode(603, url);
				
				return;
			}
			
			// A missing hostname header sets debugHostname to null. A non-numeric time throws
			// NumberFormatException, which ends in the Exception handler with 603.
			if (response.values != null) {
				String totalTimeString = (String)response.values.get("x-m2active-debug-totaltime");
				String serverTimeString = (String)response.values.get("x-m2active-debug-servertime");
				String externalTimeString = (String)response.values.get("x-m2active-debug-externaltime");
				debugHostname = (String)response.values.get("x-m2active-debug-hostname");
				
				if (totalTimeString != null)
					debugTotalTime = Integer.parseInt(totalTimeString);
				if (serverTimeString != null) 
					debugServerTime = Integer.parseInt(serverTimeString);
				if (externalTimeString != null)
					debugExternalTime = Integer.parseInt(externalTimeString);
				debugReceivedTime = System.currentTimeMillis();
				
			}
			
			
			// The cancel check comes after the headers, so debug values are kept even for a
			// cancelled request.
			if (cancelled)
				return;
			
			Scene scene = parseScene(scenedataString);
			
			if( null != scene ) {
				CacheStore.getInstance().storeResponse(url, response, response.data.length, cacheControl);
				String checksum = ChecksumCache.getInstance().getSourceId();
				// The checksum cache is written only when it reports a source id.
				if (checksum != null) {
					ChecksumCache.getInstance().store(url, checksum, response.data, cacheControl);
				}
					
				listener.onLoaded(scene, url);
			}
			else
			{
				Log.log("error", "com.service2media.m2active.SceneLoader", 345, "Failed to create scene from: ", (Object)null);
				listener.onErrorCode(603, url);
			}
		} catch (ProcessException e)
		{
			// Errors are mapped as in loadScene: 604 for an unsupported root element, 603 for
			// parse, encoding and other exceptions, 601 for IO and 602 for Errors, each after the
			// checksum entry is removed.
			ChecksumCache.getInstance().remove(url);
			
			if (e.getMessage().startsWith("unsupported scenetype:"))
				listener.onErrorCode(604, url);
			else
				listener.onErrorCode(603, url);
		} catch (UTFDataFormatException e1) {
			Log.log("error", "com.service2media.m2active.SceneLoader", 381, "Invalid UTF-8 in "+url+": ", e1.getMessage());
			ChecksumCache.getInstance().remove(url);
			listener.onErrorCode(603, url);
		} catch (IOException e)
		{
			Log.log("error", "com.service2media.m2active.SceneLoader", 389, "IOException2 while loading ", url);
			Log.log("error", "com.service2media.m2active.SceneLoader", 390, "IOException2: ", e.getMessage());
			
			ChecksumCache.getInstance().remove(url);
			listener.onErrorCode(601, url);
		} catch (Exception e)
		{
			Log.log("error", "com.service2media.m2active.SceneLoader", 399, "SL2 - Exception while loading ", url);
			Log.log("error", "com.service2media.m2active.SceneLoader", 400, "Exception: " + e.getClass().getName() + "/", e.getMessage());
			Log.log("error", "com.service2media.m2active.SceneLoader", 401, e);
			ChecksumCache.getInstance().remove(url);
			listener.onErrorCode(603, url);
		} catch (Error e) {
			Log.log("error", "com.service2media.m2active.SceneLoader", 410, "Error while loading ", url);
			
			Log.log("error", "com.service2media.m2active.SceneLoader", 411, e);
			ChecksumCache.getInstance().remove(url);
			listener.onErrorCode(602, url);
		}
	}

	/**
	 * Precondition: the stream sits at its mark, which for a fresh ByteArrayInputStream is the
	 * start, because reset() is used to reread the same bytes.
	 */
	public static String readText(ByteArrayInputStream sceneDataInput) throws IOException {
		DecodingInputStream decodedInput = null;
		InputStreamReader inputReader = null;
		char[] buffer = new char[256];
		StringBuffer output = null;
		boolean isDecoded = false;
		
		// This first reader uses the platform default encoding and only peeks at five characters.
		// It may buffer ahead, which is why the stream is reset afterwards.
		inputReader = new InputStreamReader(sceneDataInput);
		output = new StringBuffer();
		int readBytes = 0;
		
		// read 5 chars
		// if the data starts with <?xml it is read as plain UTF-8, otherwise it is decoded first
		
		readBytes = inputReader.read(buffer, 0, 5);
		
		// A read may return fewer characters than asked, so reading continues until five are in.
		while (readBytes < 5) {
			readBytes += inputReader.read(buffer, readBytes, 5-readBytes);
		}
		if (readBytes == 5) {
			
			output.append(buffer, 0, 5);
			
			// Here isDecoded true means plain XML that needs no decoding, for example data
			// starting with <?xml version=.
			if (output.toString().equals("<?xml")) {
				isDecoded = true;
			}
		}
		sceneDataInput.reset();
		
		// Otherwise the bytes go through DecodingInputStream and are read as UTF-8. Any
		// IOException, including malformed UTF-8, drops the partial output.
		if (!isDecoded) {
			try {
				decodedInput = new DecodingInputStream(sceneDataInput);
				InputStreamReader utfReader = new InputStreamReader(decodedInput, "UTF-8");
	
				output = new StringBuffer();
				
				readBytes = 0;
				while ((readBytes = utfReader.read(buffer, 0, buffer.length)) > -1) {			
					output.append(buffer, 0, readBytes);
				}
			} catch (IOException e) {
				output = null;
			}
			decodedInput = null;
		}
		
		// Plain XML, or data whose decoding failed, is reread from the start as UTF-8, so a failed
		// decode falls back to the raw bytes.
		if (output == null || isDecoded) {
			sceneDataInput.reset();
			InputStreamReader utfReader = new InputStreamReader(sceneDataInput, "UTF-8");
			output = new StringBuffer();
			
			readBytes = 0;
			while ((readBytes = utfReader.read(buffer, 0, buffer.length)) > -1) {			
				output.append(buffer, 0, readBytes);
			}
		}
		
		return output.toString();
	}		
		
	/**
	 * Returns null when cancelled before starting or when the document has no start tag. An
	 * unknown root element throws a ProcessException with the unsupported scenetype: prefix, which
	 * the callers map to 604.
	 */
	public Scene parseScene(String scenedataString) throws ProcessException, UTFDataFormatException, IOException
	{
		XmlReader xmlParser = null;
		
		if (!cancelled)
		{
			xmlParser = new XmlReader();
			
			// The text is encoded to UTF-8 bytes and read back through a UTF-8 Reader, which is
			// the input XmlReader takes.
			ByteArrayInputStream scenedataStream = new ByteArrayInputStream(scenedataString.getBytes("UTF-8"));
	
			xmlParser.setInput(new InputStreamReader(scenedataStream, "UTF-8"));
	
			int eventType = xmlParser.start();
			
			// event types: 1 = end of document, 2 = start tag
			while (!cancelled && XmlReader.END_DOCUMENT != eventType)
			{
				if (XmlReader.START_TAG == eventType)
				{
					String elementName = xmlParser.getName();
					
	                Scene myScene = null;
					
					// The root element name chooses the scene class; for example, listscene
					// creates a Form and polyscene a MapScreen, each given the handler, url and
					// M2Active.
					if( elementName.equals("photoscene") )
					{
						myScene = new PhotoScene(listener, url, m2Active);
					}
	                else if( elementName.equals("implicitlistscene") )
	                {
	                    myScene = new ImplicitListScene(listener, url, m2Active);
	                }
					else if( elementName.equals("mixscene") ) {
						myScene = new MixScene(listener, url, m2Active);
						
					} else if( elementName.equals("listscene") )
					{
							
						myScene = new Form(listener, url, m2Active); 
						
					}
					else if( elementName.equals("polyscene") )
					{
						myScene = new MapScreen(listener, url, m2Active);	
					} 
					else if (elementName.equals("projectscene") )
					{
                        myScene = new QuizScene(listener, url, m2Active);
					} else {
						throw new ProcessException("unsupported scenetype:" + elementName);
					}
					
					// hand every following start tag up to the end of the document to the scene
					eventType = xmlParser.next();
					while (XmlReader.END_DOCUMENT != eventType)
					{
						if (XmlReader.START_TAG == eventType)
						{
							// The scene reads the element from the parser itself, and the loop
							// then advances to the next event.
							myScene.parseElement(xmlParser);
						}
						eventType = xmlParser.next();
					}
					return myScene;
	
				}
	
				eventType = xmlParser.next();
			}
		}
		
		return null;
		
	}

}
