/*
 * Exercises the shared ChecksumCache singleton: storing bytes under a URL and a tag, loading them
 * back as FormState, removing entries and applying a multi-entry update bundle. Each test uses its
 * own URLs because all three work on the one instance and its record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChecksumCacheTest {

	@BeforeClass
	public static void host() {
		MidpHost.start();
	}

	/**
	 * Turns a loaded entry's bytes back into text and passes null through, so a missing entry can
	 * be checked with assertNull.
	 */
	private static String text(FormState state) {
		return state == null ? null : new String(state.data);
	}

	@Test
	public void pageIsFoundByUrlReplacedByNewerTagAndGoneAfterInvalidate() throws Exception {
		ChecksumCache cache = ChecksumCache.getInstance();
		cache.store("/page.xml", "t1", "<?xml one".getBytes(), null);
		assertEquals("<?xml one", text(cache.load("/page.xml")));
		// the same tag again keeps the entry, a new tag replaces it
		cache.store("/page.xml", "t1", "<?xml same".getBytes(), null);
		assertEquals("<?xml one", text(cache.load("/page.xml")));
		cache.store("/page.xml", "t2", "<?xml two".getBytes(), null);
		assertEquals("<?xml two", text(cache.load("/page.xml")));
		// the index survives in the record store
		assertEquals("t2", new MetaStore("rs_metastore").getTag("/page.xml"));
		cache.remove("/page.xml");
		assertNull(cache.load("/page.xml"));
	}

	@Test
	public void storeRulesForKeyedTagsAndNoCache() throws Exception {
		ChecksumCache cache = ChecksumCache.getInstance();
		// A tag holding a semicolon stores the body under the URL after it, here /b.png, and not
		// under the URL passed in.
		cache.store("/a.xml", "7;/b.png", "img".getBytes(), null);
		assertNull(cache.load("/a.xml"));
		assertEquals("img", text(cache.load("/b.png")));
		// With no-rs-cache in the cache-control text, the body is not kept at all.
		cache.store("/c.xml", "1", "c".getBytes(), "max-age=0, no-rs-cache");
		assertNull(cache.load("/c.xml"));
	}

	@Test
	public void cacheUpdateBundleIsParsedIntoTheStore() throws Exception {
		ChecksumCache cache = ChecksumCache.getInstance();
		cache.store("/old.xml", "1", "old".getBytes(), null);
		FormState bundle = new FormState();
		// Each part ends with @@@@@: a url;tag header, then its body, except that a tag of -1 has
		// no body and deletes that URL, as /old.xml shows.
		bundle.data = "/new.xml;5@@@@@<?xml new@@@@@/old.xml;-1@@@@@/two.xml;6@@@@@<?xml 2@@@@@".getBytes();
		cache.parseAndStore(bundle, null, null);
		assertEquals("<?xml new", text(cache.load("/new.xml")));
		assertEquals("<?xml 2", text(cache.load("/two.xml")));
		assertNull(cache.load("/old.xml"));
		cache.reset();
		assertNull(cache.load("/new.xml"));
	}
}
