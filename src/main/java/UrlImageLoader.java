/*
 * Resolves an image URL by trying, in order, the in-memory CacheStore, the ChecksumCache record
 * store, then either a direct http download, an application resource, or a download from the
 * configured content URL. Cache hits and resources return the Image at once, while downloads
 * return null and deliver the result later through onResponse or onHttpError to the callback saved
 * by loadImage. Animated images, marked by a frame-count header, go to a SpriteHandler callback as
 * a Sprite instead. The prefix set by loadImageWithPrefix stays on the instance for later loads,
 * and the inherited cancelled flag suppresses delivery.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class UrlImageLoader extends CancellableTask {

    /**
     * Replaced on every loadImage call; asynchronous results go to whichever callback was passed
     * last.
     */
    private ImageCallback listener;

    /**
     * The unprefixed URL, used as the cache key in onResponse and reported back in callbacks.
     */
    private String url;

    private String prefix;

    /**
     * Appended only to URLs downloaded from the content URL, not to direct http downloads.
     */
    private String query = "animated=false";

    private boolean retry = true;

    public UrlImageLoader()
    {
    }

    /**
     * Loads an image from the cache, the record store, the resources or the
     * network. Returns null when the result is delivered later to the callback.
     */
    public Image loadImage( String url, ImageCallback imageCallback )
        throws IOException, TransferException
    {
        Image rv = null;
        // Cleared so a cancel from an earlier load does not suppress this one.
        cancelled = false;
        this.listener = imageCallback;
        this.url = url;

        Image result = null;
        byte [] data = null;
        FormState response = (FormState)CacheStore.getInstance().lookup(url);

        // The plain URL is looked up first, then prefix plus URL.
        if(response==null && this.prefix!=null){  //try prefixed url
        	String prefixed_url = this.prefix+url;
        	response = (FormState)CacheStore.getInstance().lookup(prefixed_url);
        }

        if(response!=null){ //found in CacheStore
        	data = response.data;
        	// Paging headers are copied into AppConfig only for CacheStore hits, not for
        	// record-store hits.
        	String m2active_subpages = (String)response.values.get("X-M2Active-SubPages");
    		if(null != m2active_subpages)
    			AppConfig.getInstance().extraProperty = m2active_subpages;
    		String m2active_next_page = (String)response.values.get("X-M2Active-NextPage");
    		if(null != m2active_next_page)
    			AppConfig.getInstance().extraText = m2active_next_page;
    		String m2active_prev_page = (String)response.values.get("X-M2Active-PrevPage");
    		if(null != m2active_prev_page)
    			AppConfig.getInstance().extraValue = m2active_prev_page;

        }

        if(data==null){  //not found in CacheStore lets try from RMS
        	ChecksumCache cc = ChecksumCache.getInstance();

        	response = cc.load(url);
        	if(response!=null && response.data!=null){
        		System.out.println("img restored from Rs via url: "+url);
        		data = response.data;
        	}
        	else if(this.prefix!=null){  //try prefixed url
        		String prefixed_url = this.prefix+url;
        		response = cc.load(prefixed_url);
        		if(response!=null && response.data!=null){
        			System.out.println("img restored from Rs via prefixed_url: "+prefixed_url);
        			data = response.data;
        		}
        	}
        }
        
        if (data != null) { //if found in Cache
            try {
            	System.gc();
                result = Image.createImage( data, 0, data.length );
                // With a frame count above 1 and a SpriteHandler callback, the sheet is split by
                // height, e.g. 300 pixels and 3 frames give 100-pixel frames, and null is returned
                // because the sprite went to applySprite.
                if ( response.values != null && response.values.containsKey( "x-m2active-animation-frames" ) ) {
                	int frames = 0;
                	try {
                		frames = Integer.parseInt((String)response.values.get("x-m2active-animation-frames"));
                	} catch (NumberFormatException e) {
                	}
                	if (frames > 1 && this.listener instanceof SpriteHandler) {
                		SpriteHandler sp = (SpriteHandler)this.listener;
                		int h = result.getHeight() / frames;
                		Sprite s = new Sprite(result,result.getWidth(),h);
                		sp.applySprite(s,url);
                		return null;
                	}
                	if (this.listener instanceof ImageCallback) {
                		// The callback receives only the top frame, while the full sheet is still
                		// returned to the caller below.
                		this.listener.onImageLoaded(Image.createImage(result, 0, 0, result.getWidth(),result.getHeight() / frames, Sprite.TRANS_NONE), url);
                	}
                }

            }
            catch ( IllegalArgumentException e )
            {
                // Undecodable data surfaces as a TransferException rather than an
                // IllegalArgumentException.
                throw new TransferException( "illegalargumentexc" );
            }
            if ( !cancelled )
            {
                return result;
            }
            return null;
        }
        
        // Full http URLs are downloaded directly; the result arrives later through onResponse
        // or onHttpError.
        if ( url.startsWith( "http://" ) ) {
            // Storing the Downloader in cancelTarget lets a cancel reach the running download; the
            // method then returns null.
            this.cancelTarget = new Downloader();
            cancelTarget.download( url, 0, this, retry );
        }
        else {
            // lookup from non url, eg the resources
            try {
                rv = Image.createImage( url );
            }
            catch ( IOException e )
            {
                if ( !cancelled )
                {
                    this.cancelTarget = new Downloader();
                    // The request URL is built as prefix, URL, then query, e.g. "img/a.png" with
                    // prefix "p/" becomes "p/img/a.png?animated=false", and it is URL-encoded when
                    // the content URL already has a query so it fits as a parameter value.
                    if ( prefix != null ) 
                    	url = prefix + url;
                    
                    if ( query != null ) 
                    {
                        if ( (url).indexOf( "?" ) != -1 )
                            url += "&" + query;
                        else
                            url += "?" + query;
                    }
                    if (AppConfig.getInstance().contentUrl.indexOf("?") > 0)
                    	url = UrlEncoder.encode(url);

                    cancelTarget.download( AppConfig.getInstance().contentUrl + url, 0, this, retry );
                }
            }
            catch ( IllegalArgumentException e )
            {
                throw new TransferException( "illegalargumentexc" );
            }
            if ( !cancelled )
            {
                // rv is null here whenever the resource failed and a download was started instead.
                return rv;
            }
        }

        return null;
    }

    public Image loadImageWithPrefix( String prefix, String imageUrl, ImageCallback callback  )
        throws IOException, TransferException
    {
        // The prefix stays set for every later loadImage call on this instance.
        this.prefix = prefix;
        return loadImage( imageUrl, callback );
    }

    public void onHttpError( int errorCode )
    {
        if ( !cancelled )
            this.listener.onError( errorCode, this.url );
    }

    public void onData( byte [] data )
    {
    }
    
    public void onResponse( FormState response, String contentType, String cacheControl )
    {
        // An empty body produces no callback at all.
        if ( response.data.length == 0 )
            return;
        
        Image i = null;
        
        try
        {
        	System.gc();
            i = Image.createImage( response.data, 0, response.data.length );
            // Stored under the unprefixed URL, so later loadImage calls find it on the first
            // lookup.
            CacheStore.getInstance().storeResponse(this.url, response, response.data.length, cacheControl);
            
            // The record-store copy is written only when a source id is available.
            String sign = ChecksumCache.getInstance().getSourceId();
            if(sign!=null){
            	ChecksumCache.getInstance().store(this.url, sign, response.data, cacheControl);
            }

            if ( !cancelled )
            {
            	// Here the header value is parsed without a frame-count check, and any parse or
            	// decode failure falls into the catch below.
            	if ( response.values != null && response.values.containsKey( "x-m2active-animation-frames" ) ) {
            		if (this.listener instanceof SpriteHandler) {
            			SpriteHandler sp = (SpriteHandler)this.listener;
            			int h = i.getHeight() / (Integer.parseInt( (String)response.values.get( "x-m2active-animation-frames" ) ));
            			Sprite s = new Sprite(i,i.getWidth(),h);
            			sp.applySprite(s,url);
            		} else if (this.listener instanceof ImageCallback) {
            			int frames = (Integer.parseInt( (String)response.values.get( "x-m2active-animation-frames" ) ));
            			this.listener.onImageLoaded(Image.createImage(i, 0, 0, i.getWidth(),i.getHeight() / frames, Sprite.TRANS_NONE), url);
            		}
            	} else {
            		this.listener.onImageLoaded( i, this.url );
            	}
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            // Every failure in this method is reported to the callback as error code 601.
            if ( !cancelled )
                this.listener.onError( 601, this.url );
        }
    }




}
