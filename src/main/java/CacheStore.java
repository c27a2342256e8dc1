/**
 * Single shared cache reached through getInstance. storeResponse picks the key for a response: the
 * value under "x-m2active-cache-as" when the response's values map holds one, otherwise the url.
 * It then passes that key, the whole FormState, the cache size and the zone filters to store.
 */
public class CacheStore
	implements Runnable
{
	private long hitCount = 0;
	private long missCount = 0;
    private long totalBytes = 0;
		
	private static CacheStore instance = new CacheStore();
	
	private CacheStore()
	{
	}
	
	public static CacheStore getInstance()
	{
		return CacheStore.instance;
	}

	public Object lookup(Object key)
	{
	    return null;
	}
	
	public void store(Object key, Object item, int cacheSize, String zoneFilters)
	{
	}

    public void evict(Object key)
    {
    }
    
    public void storeResponse(String url, FormState state, int cacheSize, String zoneFilters)
    {
        // an explicit cache key in the response overrides the url
        if (state.values != null && state.values.get("x-m2active-cache-as") != null)
        {
            store(state.values.get("x-m2active-cache-as"), state, cacheSize, zoneFilters);
        }
        else
        {
            store(url, state, cacheSize, zoneFilters);
        }
    }

  	public void run()
	{
	}
}
