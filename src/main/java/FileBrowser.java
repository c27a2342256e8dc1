import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lists files either by browsing one directory at a time (mode 0) or by searching directory trees
 * for photos (1), videos (2) or audio (3), split into pages of pageSize entries.
 */
public class FileBrowser extends ItemForm implements CommandListener, Runnable
{
	private Command cancelCommand;
	
	private static final String []photoExtensions = {".jpg", ".JPG"};
	private static final String []videoExtensions = {".3gp", ".3GP", ".mpg", ".MPG", ".wmv", ".WMV", ".mp4", ".MP4", ".rm", ".RM"};
	private static final String []audioExtensions = {".mp3", ".MP3", ".wav", ".WAV", ".AMR", ".amr"};
	private String []activeExtensions;
	
	/** Icon for directories */
	public Image folderIcon;
	/** Icon for photos */
	public Image photoIcon;
	/** Icon for videos */
	public Image videoIcon;
	/** Icon for audio */
	public Image audioIcon;
	/** Icon for other files */
	public Image otherIcon;
	/** Icon for Prev Page */
	public Image leftIcon;
	/** Icon for Next Page */
	public Image rightIcon;
	
	/** Listener for selected files */
	private FileListener selectionListener;
	/** Browsing mode (all file types, photos, videos, audio) */
	private byte mode;
	/** Available filesystem roots */
	private Vector rootsList;
	/** Available filesystem roots (for display) */
	private Vector visibleRoots;
	/** Available filesystem roots names (for display) */
	private Vector visibleRootNames;
	/** Directories to be listed */
	private Vector searchDirs;
	/** Directory to start browsing in */
	private String startPath;
	/** Current visible list of files */
	private Vector entries;
	/** Type of files to be selected. Optimized list of extensions to search for. */
	private byte filterType;
	/** Sort mode, 0: no sorting */
	private byte sortMode;
	/** Number of items to show per page */
	private int pageSize;
	/** Nr of pages */
	private int pageCount;
	/** Current page index */
	private int pageIndex;
	
	/** True if the file exploring needs to stop */
	private volatile boolean cancelled;
	/** True if an alert is being displayed */
	private volatile boolean alertShown;
	
	private SpinnerItem spinner;
	private String currentTitle;
	private boolean needsRedraw;
	
	/**
	 * A browser in the given mode (0 browse, 1 photos, 2 videos, 3 audio) that reports to listener;
	 * sortMode 0 leaves the order as listed. Collecting starts at once on its own thread.
	 */
	public FileBrowser(FileListener listener, byte mode, byte sortMode, int pageSize)
	{
		super("File browser", StyleRegistry.formStyle);
		this.selectionListener = listener;
		this.mode = mode;
		this.sortMode = sortMode;
		this.pageSize = pageSize;
		rootsList = new Vector();
		visibleRoots = new Vector();
		visibleRootNames = new Vector();
		searchDirs = new Vector();
		entries = new Vector();
		spinner = new SpinnerItem(getWidth(), 60);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		addCommand(cancelCommand);
		setCommandListener(this);
		new Thread(this).start();
	}
	
	public void run()
	{
		synchronized (this)
		{
			try
			{
				// Waits up to one second before collecting, unless notified earlier.
				wait(1000);
			}
			catch (Exception e)
			{
				// do nothing
			}
		}
		// perform collection (in separate thread, to remain responsive while collecting files)
		try
		{
			loadIcons();
			int index = 0;
			M2Active m2active = M2Active.getInstance();
			// Roots are rebuilt on each run; visibleRoots and visibleRootNames are only appended
			// to, so a second run adds the roots again.
			if (!rootsList.isEmpty())
				rootsList.removeAllElements();
			Enumeration e = FileSystemRegistry.listRoots();
			// Read permission required
			if (m2active.checkPermission("javax.microedition.io.Connector.file.read") != 1)
			{
				m2active.loadUrl(AppConfig.getInstance().permissionErrorUrl);
				return;
			}
			while (e.hasMoreElements())
			{
				String nextElement = (String) e.nextElement();
				rootsList.addElement(nextElement);
			}
			e = rootsList.elements();
			while (e.hasMoreElements())
			{
				String el = (String) e.nextElement();
				visibleRoots.addElement(el);
				visibleRootNames.addElement(el);
			}
			boolean done = false;
			switch (mode)
			{
				case (byte) 1:
				{
					String mediaPath = resolveSystemDir("fileconn.dir.photos");
					if (mediaPath != null)
						searchDirs.addElement(mediaPath);
					// The search list is always the single fixed entry "e:/"; an empty part sets
					// done, which only the audio loop reads.
					String[] parts = StringUtil.split("e:/", ',');
					for (int i = 0; i < parts.length; i++)
					{
						String t = parts[i];
						if ((t != null) && (t.length() > 0))
							searchDirs.addElement(t);
						else
							done = true; // safety
					}
					filterType = 1; // search only for photo's
					break;
				}
				case (byte) 2:
				{
					String mediaPath = resolveSystemDir("fileconn.dir.videos");
					if (mediaPath != null)
							searchDirs.addElement(mediaPath);
					String[] parts = StringUtil.split("e:/", ',');
					for (int i = 0; i < parts.length; i++)
					{
						String t = parts[i];
						if ((t != null) && (t.length() > 0))
							searchDirs.addElement(t);
						else
							done = true; // safety
					}
					filterType = 2; // search only for video's
					break;
				}
				case (byte) 3:
				{
					index = 1;
					// Reads AudioDir-1, AudioDir-2 and so on until the first missing or empty
					// property.
					while (!done)
					{
						String dir = m2active.getAppProperty("AudioDir-" + index);
						if ((dir != null) && (dir.length() > 0))
							searchDirs.addElement(dir);
						else
							done = true;
						index++;
					}
					filterType = 3;
					break;
				}
			}
			// filterType keeps its previous value for mode 0, so in browse mode the extension
			// filter depends on how it was set earlier.
			switch(filterType)
			{
				case (byte) 0:
					activeExtensions = null;
					break;
				case (byte) 1:
					activeExtensions = photoExtensions;
					break;
				case (byte) 2:
					activeExtensions = videoExtensions;
					break;
				case (byte) 3:
					activeExtensions = audioExtensions;
					break;
			}
			if (mode == (byte) 0)
			{
				if (startPath == null)
					browse((String) null);
				else
					browse(startPath);
			}
			else
			{
				resetEntries();
				// Searches stop early once cancelled is set by the cancel command.
				for (int i = 0; (i < searchDirs.size()) && (!cancelled); i++)
					listDirectory((String) searchDirs.elementAt(i), true);
					// Runs once after the loop, so all results from every search directory are
					// shown together.
					showEntries((String) null);
			}
		}
		catch (SecurityException e)
		{
			M2Active.getInstance().loadUrl(AppConfig.getInstance().permissionErrorUrl);
		}
		catch (Exception e) { }
	}
	
	private String resolveSystemDir(String key)
	{
		// example: fileconn.dir.photos
		String fileKey = key.substring(key.indexOf("."), key.length());
		String mediaPath = System.getProperty("fileconn" + fileKey); // try retrieving directory path from phone
		if (mediaPath == null) // fall back to the 'filconn' spelling
			mediaPath = System.getProperty("filconn" + fileKey);
		if (mediaPath != null)
		{
			if (mediaPath.startsWith("file:///"))
				return mediaPath.substring(8);
			else if (mediaPath.startsWith("file://"))
				return mediaPath.substring(7);
			else
				return mediaPath;
		}
		return null;
	}
	
	private void loadIcons()
	{
		// create icons
		folderIcon = null;
		otherIcon = null;
		photoIcon = null;
		audioIcon = null;
		videoIcon = null;
		// Each icon is loaded only for modes that can show it; missing images leave the icon null.
		if (mode == (byte) 0)
		{
			try
			{
				folderIcon = Image.createImage("/" + "foldericon.png");
			}
			catch (Exception e) { }
			try
			{
				otherIcon = Image.createImage("/" + "other.png");
			}
			catch (Exception e) { }
		}
		if ((mode == (byte) 0) || (mode == (byte) 1))
		{
			try
			{
				photoIcon = Image.createImage("/" + "photo.png");
			}
			catch (Exception e) { }
		}
		if ((mode == (byte) 0) || (mode == (byte) 3))
		{
			try
			{
				audioIcon = Image.createImage("/" + "audio.png");
			}
			catch (Exception e) { }
		}
		if ((mode == (byte) 0) || (mode == (byte) 2))
		{
			try
			{
				videoIcon = Image.createImage("/" + "video.png");
			}
			catch (Exception e) { }
		}
		// Icons for Prev and Next "page"
		try
		{
			leftIcon = Image.createImage("/" + "left.png");
		}
		catch (Exception e) { }
		try
		{
			rightIcon = Image.createImage("/" + "right.png");
		}
		catch (Exception e) { }
	}
	
	private void resetEntries()
	{
		for (int i = 0; i < entries.size(); i++)
			((FileEntry) entries.elementAt(i)).dispose();
		entries.removeAllElements();
		clearItems();
		// Disposes old entries and asks for garbage collection before building a new list, to free
		// preview images.
		Runtime.getRuntime().gc();
		// Searches keep this title; a browsed directory replaces it (showEntries).
		currentTitle = "File search";
		setTitle(currentTitle);
		addItem(spinner);
	}

	/** Starts file browsing at the specified start path */
	public void browse(String startPath)
	{
		resetEntries();
		if (startPath != null)
		{
			listDirectory(startPath, false);
			showEntries(startPath);
		}
		else
		{
			addRoots();
			showEntries("File browser");
		}
	}
	
	public void nextPage()
	{
		if (pageIndex < pageCount - 1)
		{
			pageIndex++;
			renderPage();
		}
	}
	
	public void prevPage()
	{
		if (pageIndex > 0)
		{
			pageIndex--;
			renderPage();
		}
	}
	
	public void notifySelected(String result)
	{
		selectionListener.onSelected(result);
	}
	
	private void addRoots()
	{
		for (int i = 0; (i < visibleRoots.size()) && (i < visibleRootNames.size()); i++)
		{
			FileEntry entry = new FileEntry(this, (byte) 12,
					(String) visibleRoots.elementAt(i), null,
					(String) visibleRootNames.elementAt(i));
			entries.addElement(entry);
		}
	}

	/** Lists all entries in given directory. Files are filtered according to filterType and listener implementation. */
	private void listDirectory(String path, boolean fullPath)
	{
		// Checked first because this method recurses into subdirectories during searches.
		if (cancelled)
			return;

		FileConnection directory = null;
		try
		{
			directory = (FileConnection) Connector.open("file:///" + path, Connector.READ);
		}
		catch (SecurityException se)
		{
			// Permission wasn't given by user
			return;
		}
		catch (IOException ioe)
		{
			return;
		}
		catch (Exception ge)
		{
			return;
		}
		if (directory != null)
		{
			// Add parent reference in single-directory mode
			if (mode == (byte) 0)
			{
				int firstSlash = path.indexOf('/');
				int lastSlash = path.lastIndexOf('/');
				if (firstSlash == lastSlash)
				{
					// One level (c:/)
					entries.addElement(new FileEntry(this, (byte) 0, null, null, ".."));
				}
				else
				{
					// For "c:/a/b/" the parent is "c:/a/".
					int parentSlash = path.lastIndexOf('/', lastSlash - 1);
					String parentPath = path.substring(0, parentSlash + 1);
					entries.addElement(new FileEntry(this, (byte) 0, parentPath, null, ".."));
				}
			}
			
			try
			{
				Enumeration directoryListing = directory.list("*", true); // all files, including hidden ones
				// The connection is closed right after listing; the returned enumeration is read
				// afterwards.
				directory.close(); // the listing is already retrieved

				String entry = null;
				while (directoryListing.hasMoreElements() && !cancelled)
				{
					entry = (String) directoryListing.nextElement();
					if (mode == (byte) 0)
					{
						byte fileType = (byte) 4;
						String fileName = entry;
						if (entry.endsWith("/"))
						{
							// Directory
							int index = 0;
							// Directories (mode 0) stay ahead of files, in listing order.
							while ((index < entries.size()) && (((FileEntry) (entries.elementAt(index))).mode == 0)) // put directories at the top of the list
								index++;
							entries.insertElementAt(new FileEntry(this, (byte) 0, path, entry, entry), index);
						}
						else if (activeExtensions != null)
						{
							// File, only added when it has one of the active extensions
							for (int i = 0; i < activeExtensions.length; i++)
							{
								if (entry.endsWith(activeExtensions[i]))
								{
									switch (filterType)
									{
										case (byte) 1:
											fileType = (byte) 1;
											break;
										case (byte) 2:
											fileType = (byte) 2;
											break;
										case (byte) 3:
											fileType = (byte) 3;
											break;
									}
									try
									{
										entries.addElement(new FileEntry(this, fileType, path, entry, fileName));
									}
									catch (SecurityException se) { }
									break;
								}
							}
						}
						else
						{
							// File
							boolean found = false;
							// Without a filter, video is tested before photo and audio; files
							// matching none keep type 4.
							for (int i = 0; (i < videoExtensions.length) && (found == false); i++)
							{
								if (entry.endsWith(videoExtensions[i]))
								{
									fileType = (byte) 2;
									found = true;
								}
							}
							for (int i = 0; (i < photoExtensions.length) && (found == false); i++)
							{
								if (entry.endsWith(photoExtensions[i]))
								{
									fileType = (byte) 1;
									found = true;
								}
							}
							for (int i = 0; (i < audioExtensions.length) && (found == false); i++)
							{
								if (entry.endsWith(audioExtensions[i]))
								{
									fileType = (byte) 3;
									found = true;
								}
							}
							try
							{
								entries.addElement(new FileEntry(this, fileType, path, entry, fileName));
							}
							catch (SecurityException se) { }
						}
					}
					else
					{
						if (entry.endsWith("/"))
						{
							if (fullPath && (!cancelled))
							{
								// subdirectories
								String absoluteNewPath = path + entry;
								// Recursion goes as deep as the directory tree, one stack frame
								// per level.
								listDirectory(absoluteNewPath, fullPath);
							}
						}
						else
						{
							// activeExtensions is assumed set here, as it is for modes 1 to 3.
							for (int i = 0; i < activeExtensions.length; i++)
							{
								// filter incompatible files
								if (entry.endsWith(activeExtensions[i]))
								{
									byte fileType = (byte) 4;
									switch (filterType)
									{
										case (byte) 1:
											fileType = (byte) 1;
											break;
										case (byte) 2:
											fileType = (byte) 2;
											break;
										case (byte) 3:
											fileType = (byte) 3;
											break;
									}
									String fileName = entry;
									try
									{
										entries.addElement(new FileEntry(this, fileType, path, entry, fileName));
									}
									catch (SecurityException se) { }
								}
							}
						}
					}
				}
			}
			catch (SecurityException se)
			{
				return;
			}
			catch (Exception e) { }
		}
	}
	
	private void showEntries(String title)
	{
				if (title != null)
				{
					currentTitle = title;
					setTitle(title);
				}
				else
					setTitle(currentTitle);
				if (sortMode != (byte) 0)
				{
					// Sorting starts after the leading directories, so only files are reordered.
					int firstFileIndex = 0;
					while ((firstFileIndex < entries.size()) && (((FileEntry) (entries.elementAt(firstFileIndex))).mode == 0))
						firstFileIndex++;
					quickSort(entries, firstFileIndex, entries.size() - 1);
				}
				// add pages if needed
				if (entries.size() > pageSize)
				{
					pageCount = 1;
					for (int i = 0; i < entries.size(); i++)
					{
						// Inserts "Next page" as the last slot of each page and "Prev page" as the
						// first slot of the next, both counted in pageSize. No break is added
						// after the last entry, so a final page never ends in "Next page".
						if ((i == pageCount * pageSize - 1) && (i < entries.size() - 1))
						{
							// End of page
							entries.insertElementAt(new FileEntry(this, (byte) 11, null, null, "Next page"), i);
							entries.insertElementAt(new FileEntry(this, (byte) 10, null, null, "Prev page"), i + 1);
							pageCount++;
						}
					}
					pageIndex = 0;
				}
				else
				{
					pageCount = 1;
					pageIndex = 0;
				}
				renderPage();
	}
	
	private void renderPage()
	{
		int startIndex;
		int endIndex;
		if (pageCount > 1)
		{
			// Pages are fixed slices of entries, which already include the navigation entries.
			startIndex = pageIndex * pageSize;
			endIndex = startIndex + pageSize;
			if (endIndex > entries.size())
				endIndex = entries.size();
		}
		else
		{
			startIndex = 0;
			endIndex = entries.size();
		}
		clearItems();
		Runtime.getRuntime().gc();
		paintEnabled = false;
		// Entries outside the current page drop their previews to limit memory.
		for (int i = 0; i < startIndex; i++)
			((FileEntry) entries.elementAt(i)).hidePreview(); // take away previews from this and any previous directory
		for (int i = startIndex; i < endIndex; i++)
		{
			boolean ok = ((FileEntry) entries.elementAt(i)).showPreview();
			if (ok)
			{
				// only add entries that have something to show
				addItem(((FileEntry) entries.elementAt(i)).listItem);
			}
		}
		for (int i = endIndex; i < entries.size(); i++)
			((FileEntry) entries.elementAt(i)).hidePreview(); // take away previews from this and at any previous directory
		needsRedraw = true;
		if (pageCount > 1)
			setTitle(currentTitle + " - " + (pageIndex + 1) + "/" + (pageCount));
		paintEnabled = true;
		repaint();
		// Counts only items whose preview succeeded, so a page where every preview fails also
		// shows the empty alert.
		if (this.size() == 0)
		{
			String msg = "";
			switch (mode)
			{
				case (byte) 0:
					msg = "No files";
					break;
				case (byte) 1:
					msg = "No photos";
					break;
				case (byte) 2:
					msg = "No videos";
					break;
				case (byte) 3:
					msg = "No audio";
					break;
			}
			showAlert("Empty", msg);
			return;
		}
	}
	
	public void paint(Graphics g)
	{
		super.paint(g);
		// The first paint after a new page focuses item 0 once; needsRedraw stops this from
		// repeating.
		if (needsRedraw)
		{
			if (this.size() > 0)
			{
				paintEnabled = false;
				setFocusedIndex(0); // assure a redraw
				needsRedraw = false;
				repaint();
				paintEnabled = true;
			}
		}
	}
	
	public void showAlert(String title, String msg)
	{
		// Only one alert at a time; the flag is cleared when cancel dismisses it.
		if (!alertShown)
		{
			Vector commands = new Vector();
			commands.addElement(cancelCommand);
			alertShown = true;
			M2Active.getInstance().showAlert(AlertType.WARNING, title, msg, commands, this);
		}
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		if (command == cancelCommand)
		{
			cancelled = true;
			if (alertShown)
			{
				M2Active.getInstance().dismissAlert(false);
				alertShown = false;
			}
		}
		// The listener call is queued as a task instead of running inside the command callback.
		M2Active.getInstance().getTaskQueue().enqueue(new Task()
		{
			private Command pressedCommand;
			private Displayable currentScreen;
			
			{
				pressedCommand = command;
				currentScreen = displayable;
			}
			
			public void execute()
			{
				if (pressedCommand == cancelCommand)
					selectionListener.onCancelled();
			}
		});
	}
	
	/** Partition scanning */
	private int partition(Vector array, int startIndex, int stopIndex)
	{
		
		// Select first element as pivot (can be replaced)
		FileEntry gs = (FileEntry) (array.elementAt(startIndex));
		
		// Set indices for start and end of array
		int lo = startIndex;
		int hi = stopIndex;
				
		// Split array by pivot
		while (hi > lo)
		{
			
			// Look for element larger than pivot
			while ((hi > lo) && (((FileEntry) (array.elementAt(hi))).compareWith(gs, sortMode) == 2))
				hi--;
			
			// Test for pointers passing
			if (hi == lo)
				break;
			
			// Place element larger than pivot to end of array
			array.setElementAt(array.elementAt(hi), lo);

			// Push pointer to start
			lo++;
			
			// Look for element smaller than pivot
			while ((hi > lo) && (((FileEntry) (array.elementAt(lo))).compareWith(gs, sortMode) == 0))
				lo++;
			
			// Test for pointers passing
			if (hi == lo)
				break;
			
			// Place element smaller than pivot to beginning of array
			array.setElementAt(array.elementAt(lo), hi);
			
			// Push pointer in
			hi--;
			
		}
		
		// Store pivot at boundary
		array.setElementAt(gs, lo);
		
		return lo;
	}
	
	/** Recursive quick sort function */
	private void quickSort(Vector array, int startIndex, int stopIndex)
	{
		// Also returns for an empty range, such as a list with no files after the directories.
		if (stopIndex <= startIndex)
			return;
		// Select pivot index
		int pivotIndex = partition(array, startIndex, stopIndex);
		// Recurse low
		quickSort(array, startIndex, pivotIndex - 1);
		// Recurse high
		quickSort(array, pivotIndex + 1, stopIndex);
	}
}
