/*
 * Runs FileBrowser and file items against a folder of sample files exposed through MicroEmulator's
 * file connection. The browser fills its rows in the background, so the tests poll up to 100
 * times, 100 ms apart, before asserting. Paging, scene loading for each browser type and the
 * preview screen are covered in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.file.FileSystem;

/**
 * FileBrowser searching the sample file system (stubs/files, MicroEmulator's JSR-75 file system) for
 * photos, in pages.
 */
public class FileBrowserTest {

	@BeforeClass
	public static void host() {
		MidpHost.start();
		// M2Active is created only when no instance exists yet, so running after other test
		// classes does not make a second one.
		if (M2Active.getInstance() == null)
			new M2Active();
		Map params = new HashMap();
		File root = new File("stubs/files");
		assertTrue(root.isDirectory());
		params.put("fsRoot", root.getAbsolutePath());
		// Registers the JSR-75 file system rooted at stubs/files and grants the MIDlet file read
		// permission.
		new FileSystem().registerImplementation(params);
		MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.read", 1);
	}

	private static String row(FileBrowser b, int i) {
		return ((IconItem) b.getItem(i)).getText();
	}

	@Test
	public void photoSearchIsShownInPagesWithPrevAndNextRows() throws Exception {
		// photos A-Z, 3 rows a page: the page links take rows of their own
		FileBrowser b = new FileBrowser(null, (byte) 1, (byte) 1, 3);
		for (int i = 0; i < 100 && !"File search - 1/5".equals(b.getTitle()); i++)
			Thread.sleep(100);
		assertEquals("File search - 1/5", b.getTitle());
		assertEquals(3, b.size());
		assertEquals("Next page", row(b, 2));

		// On the first page prevPage changes nothing; at 5/5 nextPage likewise stays on the last
		// page.
		b.prevPage();
		assertEquals("File search - 1/5", b.getTitle());
		b.nextPage();
		assertEquals("File search - 2/5", b.getTitle());
		assertEquals("Prev page", row(b, 0));
		assertEquals("Next page", row(b, 2));

		b.nextPage();
		b.nextPage();
		b.nextPage();
		assertEquals("File search - 5/5", b.getTitle());
		assertEquals("Prev page", row(b, 0));
		b.nextPage();
		assertEquals("File search - 5/5", b.getTitle());
	}

	@Test
	public void aFileItemOpensOnItsPageInEachBrowserMode() throws Exception {
		// 0 browse, 1 photos, 2 videos, 3 audio
		for (int type = 0; type <= 3; type++)
			assertEquals(1, ((MixScene) MidpHost.ready("<?xml version=\"1.0\"?><mixscene><title>T</title><mixitems>"
					+ "<fileitem><idx>1</idx><source>f</source><type>" + type + "</type></fileitem></mixitems></mixscene>")).items.size());
	}

	@Test
	public void previewShowsThePhotoAndClosesItsFile() throws Exception {
		FileBrowser b = new FileBrowser(null, (byte) 1, (byte) 1, 3);
		for (int i = 0; i < 100 && b.size() == 0; i++)
			Thread.sleep(100);
		Item row = b.getItem(0);
		row.commandListener.handleCommand((Command) row.commands.lastElement(), row); // Preview
		Display display = Display.getDisplay(M2Active.getInstance());
		for (int i = 0; i < 100 && !"Preview".equals(display.getCurrent().getTitle()); i++)
			Thread.sleep(100);
		assertEquals("Preview", display.getCurrent().getTitle());
		// Counts this process's open descriptors that resolve into stubs/files, using the Linux
		// /proc listing; zero means the preview left no file open after showing the photo.
		int open = 0;
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().indexOf("stubs/files") != -1)
				open++;
		assertEquals(0, open);
	}
}
