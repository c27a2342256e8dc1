/*
 * Holds the application's startup settings in one shared instance. load copies required values
 * from the midlet's application properties into public fields and fails on the first one that is
 * absent. The authentication key comes from the descriptor, is overridden by a persisted store
 * entry, and falls back to a fixed literal. setAuthKey writes a new key to that store so the next
 * load reads it back. The constructor only checks whether a bundled test image decodes.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public class AppConfig {

	public String userAgent;
	public String profile;
	public String midletName;
	public String midletVersion;
	/**
	 * Starts empty so callers see a non-null value before load runs; load and setAuthKey replace
	 * it.
	 */
	public String authKey = "";
	
	public String baseUrl;
	public String mediaBaseUrl;
	public String splashUrl;
	public String bootUrl;
	public String contentUrl;
	public String cacheUpdateUrl;
	public String userStatusUrl;
	public String upgradeUrl;
	public String logUrl;

	public String platformRequestUpgrade;
	public String platformRequestHttp;
	public String platformRequestTel;
	public String netConfigMsg;
	public String pushLocation;
	public String serviceName;
	public String fallbackUrl;
	public String multiplexer;
	public String permissionErrorUrl;
	
	public String extraProperty, extraText, extraValue;
	
	public boolean hasTestImage = false;
	
	private static AppConfig instance = new AppConfig();

	public static AppConfig getInstance() {
		return instance;
	}
	
	private AppConfig() {
		// Records only whether the resource decodes; the image is discarded, and an IOException
		// leaves the flag false.
		try {
			Image.createImage("/test.jpg"); 
			hasTestImage = true;
		}
		catch(IOException x) {
		}
	}
	
	/**
	 * Keys are read in a fixed order and the first missing one is named in the exception. Fields
	 * read before it keep their new values, and later fields keep their previous ones. The URL
	 * fields stay null until this method succeeds.
	 */
	public void load(M2Active midlet) throws MissingKeyException {
		userAgent = midlet.getAppProperty("UserAgent");
		if(userAgent == null) throw new MissingKeyException("UserAgent");
		profile = midlet.getAppProperty("Profile");
		if(profile == null) throw new MissingKeyException("Profile");
		midletName = midlet.getAppProperty("MIDlet-Name");
        if(midletName == null) throw new MissingKeyException("MIDlet-Name");
        midletVersion = midlet.getAppProperty("MIDlet-Version");
        if(midletVersion == null) throw new MissingKeyException("MIDlet-Version");

        // An absent descriptor key becomes the empty string, so the stored key, if any, can
        // override it next.
        authKey = midlet.getAppProperty("AuthenticationKey");
		if(authKey == null) authKey = "";
        try {
        	// A stored entry under key 0 wins over the descriptor value; a store error is ignored
        	// and leaves the descriptor value in place.
        	PrefStore store = new PrefStore("assigneduserkey");
	        if(store.getEntries().size() > 0)
	        		authKey = store.getEntry("0");
        }
        catch(RecordStoreException e) {
        }
		// Covers both a null entry read from the store and an empty value from either source.
		if(authKey == null || authKey .compareTo("") == 0) authKey = "S2M_ASSIGNKEY";
		
		baseUrl = midlet.getAppProperty("BaseUrl");
		if(baseUrl == null) throw new MissingKeyException("BaseUrl");
		mediaBaseUrl = midlet.getAppProperty("MediaBaseUrl");
		if(mediaBaseUrl == null) throw new MissingKeyException("MediaBaseUrl");
		splashUrl = midlet.getAppProperty("SplashUrl");
		if(splashUrl == null) throw new MissingKeyException("SplashUrl");
		bootUrl = midlet.getAppProperty("BootUrl");
		if(bootUrl == null) throw new MissingKeyException("BootUrl");
		logUrl = midlet.getAppProperty("LogUrl");
		if(logUrl == null) throw new MissingKeyException("LogUrl");
		contentUrl = midlet.getAppProperty("ContentUrl");
		if(contentUrl == null) throw new MissingKeyException("ContentUrl");
        cacheUpdateUrl = midlet.getAppProperty("CacheUpdateUrl");
        if(cacheUpdateUrl == null) throw new MissingKeyException("CacheUpdateUrl");
		userStatusUrl = midlet.getAppProperty("UserStatusUrl");
		if(userStatusUrl == null) throw new MissingKeyException("UserStatusUrl");
		upgradeUrl = midlet.getAppProperty("UpgradeUrl");
		if(upgradeUrl == null) throw new MissingKeyException("UpgradeUrl");

		platformRequestUpgrade = midlet.getAppProperty("PlatformRequestUpgrade");
		if(platformRequestUpgrade == null) throw new MissingKeyException("PlatformRequestUpgrade");
		platformRequestHttp = midlet.getAppProperty("PlatformRequestHttp");
		if(platformRequestHttp == null) throw new MissingKeyException("PlatformRequestHttp");
		platformRequestTel = midlet.getAppProperty("PlatformRequestTel");
		if(platformRequestTel == null) throw new MissingKeyException("PlatformRequestTel");
		netConfigMsg = midlet.getAppProperty("NetConfigMsg");
		if(netConfigMsg == null) throw new MissingKeyException("NetConfigMsg");
        pushLocation = midlet.getAppProperty("PushLocation");
        if(pushLocation == null) throw new MissingKeyException("PushLocation");
        serviceName = midlet.getAppProperty("ServiceName");
        if(serviceName == null) throw new MissingKeyException("ServiceName");

        fallbackUrl = midlet.getAppProperty("FallbackUrl");
        if(fallbackUrl == null) throw new MissingKeyException("FallbackUrl");
        permissionErrorUrl = midlet.getAppProperty("PermissionErrorURL");
        if(permissionErrorUrl == null) throw new MissingKeyException("PermissionErrorURL");
        multiplexer = midlet.getAppProperty("Multiplexer");
        if(multiplexer == null) throw new MissingKeyException("Multiplexer");
	}

	/**
	 * The in-memory key changes even when saving fails, because the store error is swallowed; the
	 * saved value is what load reads back as entry 0.
	 */
	public void setAuthKey(String key) {
		authKey = key;
        try {
        	PrefStore store = new PrefStore("assigneduserkey");
	        store.putAndSave("0", key);
        }
        catch(RecordStoreException e) {
        }
	}
}
