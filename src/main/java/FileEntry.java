/*
 * Wraps one file, folder or paging link of a file browser as a selectable list row. The
 * constructor stores the path pieces and, depending on the mode, builds the row's IconItem and
 * default command; the file modes also read the file's modification time and size. Presses on the
 * row (handleCommand) or on the preview form (commandAction) are queued as tasks that browse,
 * change page, report the chosen file or build a full preview. showPreview and hidePreview swap a
 * thumbnail in and out of mode 1 rows, and compareWith orders entries for sorting.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * A file or directory entry of the file browser, together with its
 * list item and the commands that belong to it.
 */
public class FileEntry implements CommandListener, CommandHandler {
	
    /**
     * Chooses the init method, how commands are dispatched and the sort exceptions; the values are
     * listed in the constructor comment.
     */
    public byte mode;
    
    public String directory;
	public String fileName;
	/**
	 * Filled only by the file modes and left at 0 when the file cannot be read; compareWith sorts
	 * on it.
	 */
	public long lastModified;
    public long fileSize;
    public String title;
   
	public boolean previewShown=false;
    
    /**
     * Default command of the row; presses are matched by identity, so this same instance must stay
     * on both the row and the preview form.
     */
    private Command openCommand;
    /**
     * Null unless a mode 1 thumbnail loaded or a mode 2 entry was built; hidePreview removes it
     * from the row.
     */
    private Command previewCommand;
    
    private FileBrowser browser;
    
    public Item listItem;
    
    /**
     * Built by loadPreview and set back to null when Select or Back is pressed.
     */
    private ItemForm previewScreen;
    
    private Command backCommand=new Command("Back", Command.BACK, 0);

    /**
     * A SecurityException raised while reading the file reaches the caller; any other read failure
     * only leaves the size and date at 0.
     */
    public FileEntry( final FileBrowser browser, final byte mode, final String directory, final String fileName, final String title ) throws SecurityException
    /*
     * mode 0: open folder
     * mode 1: select file, with a preview image
     * mode 2: select file, with a preview command
     * mode 3: select file
     * mode 4: select file
     * mode 10: link to the previous page
     * mode 11: link to the next page
     * mode 12: open folder
     */
    {
        this.browser = browser;
        this.mode = mode;
        this.directory = directory;
		this.fileName = fileName;
		this.title = title;
        
        // Each init method sets openCommand and listItem, and the line after the switch needs
        // listItem to exist.
        switch( mode )
        {
        case 0: initOpenDir(); break;
        case 1: initSelect(); break;
        case 2: initSelectWithPreview(); break;
        case 3: initSelectWithSize(); break;
        case 4: initSelectWithIntSize(); break;
        case 10: initTitledOpenDir();  break;
        case 11: initTitledOpenDirAlt(); break;
        case 12: initOpenDirAlt();  break;

        }
        // every entry is a row to choose: it takes focus
        listItem.mode = Item.HYPERLINK;
    }
    
    /**
     * Detaches the row so it no longer routes commands here; with browser set to null the entry
     * cannot act on commands afterwards.
     */
    public void dispose()
    {
    	browser = null;
    	listItem.setCommandHandler( null );
    	listItem = null;
    }
    
    /**
     * Mode 0 row with the folder icon; a null browser gives a row without an icon.
     */
    private void initOpenDir()
    {
        openCommand = new Command( "Open dir", Command.ITEM, 0 );
        previewCommand = null; 
        listItem = new IconItem( title, browser == null ? null : browser.folderIcon, StyleRegistry.listItemStyle );
        listItem.setDefaultCommand( openCommand );
        listItem.setCommandHandler( this );
    }
    
    private void initSelect()
    {
        openCommand = new Command( "Select", Command.ITEM, 0 );
		try
		{
			FileConnection fc = (FileConnection) Connector.open("file:///" + directory + fileName, Connector.READ);
			lastModified = fc.lastModified();
			fileSize = fc.fileSize();
			
			fc.close();
			
		}
		catch( SecurityException se )
		{
			// Permission refusals propagate out of the constructor, unlike other errors.
			throw se;
		}
		catch( Exception e )
		{
			//ignore
		}
		
		// Mode 1 rows start with an empty label and no image; showPreview supplies the thumbnail
		// later.
		listItem = new IconItem( "", null, StyleRegistry.listItemStyle );
		listItem.setDefaultCommand( openCommand );
        listItem.setCommandHandler( this );
    }
    
    private void initSelectWithPreview()
    {
        openCommand = new Command( "Select", Command.ITEM, 0 );
        previewCommand = new Command( "Preview", Command.ITEM, 1 );
		try
		{
			FileConnection fc = (FileConnection) Connector.open("file:///" + directory + fileName, Connector.READ);
			lastModified = fc.lastModified();
			
			fileSize = fc.fileSize();
			
			fc.close();
		}
		catch( SecurityException se )
		{
			throw se;
		}
		catch( Exception e )
		{
			//ignore
		}
		
        listItem = new IconItem( title, browser == null ? null : browser.videoIcon, StyleRegistry.listItemStyle );
        listItem.setDefaultCommand( openCommand );
        listItem.setCommandHandler( this );
    }
    
    private void initSelectWithSize()
    {
        openCommand = new Command( "Select", Command.ITEM, 0 );
		try
		{
			FileConnection fc = (FileConnection) Connector.open("file:///" + directory + fileName, Connector.READ);
			lastModified = fc.lastModified();
			
			fileSize = fc.fileSize();
			
			fc.close();
		}
		catch( SecurityException se )
		{
			throw se;
		}
		catch( Exception e )
		{
			//ignore
		}
			
        listItem = new IconItem( title, browser == null ? null : browser.audioIcon, StyleRegistry.listItemStyle );
        listItem.setDefaultCommand( openCommand );
        listItem.setCommandHandler( this );
    }
    
    private void initSelectWithIntSize()
    {
        openCommand = new Command( "Select", Command.ITEM, 0 );
		try
		{
			FileConnection fc = (FileConnection) Connector.open("file:///" + directory + fileName, Connector.READ);
			lastModified = fc.lastModified();
			
			fileSize = (int) fc.fileSize();
			
			fc.close();
		}
		catch( SecurityException se )
		{
			throw se;
		}
		catch( Exception e )
		{
			//ignore
		}
			
        listItem = new IconItem( title, browser == null ? null : browser.otherIcon, StyleRegistry.listItemStyle );
        listItem.setDefaultCommand( openCommand );
        listItem.setCommandHandler( this );
    }

    /**
     * Mode 10 link: the command label is the title, and browser must not be null because its left
     * icon is read directly.
     */
    private void initTitledOpenDir()
    {
        openCommand = new Command( title, Command.ITEM, 0);
        previewCommand = null;
        listItem = new IconItem( title, browser.leftIcon, StyleRegistry.listItemStyle );
        listItem.setDefaultCommand( openCommand );
        listItem.setCommandHandler( this );
    }
    private void initTitledOpenDirAlt()
    {
        openCommand = new Command( title, Command.ITEM, 0);
        previewCommand = null;
        listItem = new IconItem( title, browser.rightIcon, StyleRegistry.listItemStyle );
        listItem.setDefaultCommand( openCommand );
        listItem.setCommandHandler( this );
    }
    /**
     * Unlike mode 0, this needs a non-null browser and, when chosen, browses the directory alone.
     */
    private void initOpenDirAlt()
    {
        openCommand = new Command( "Open dir", Command.ITEM, 0);
        listItem = new IconItem( title, browser.folderIcon, StyleRegistry.listItemStyle );
        listItem.setDefaultCommand( openCommand );
        listItem.setCommandHandler( this );
    }
    
    /**
     * Acts on mode 1 entries only and always returns true. The image is scaled to half the browser
     * width minus 14 pixels, so a width of 240 gives 106, or to 45 when there is no browser.
     */
    public boolean showPreview()
    {
    	
    	if( mode == 1 )
    	{
    		Image image = null;
    		
    		try
    		{
                FileConnection fc;
                
    		    fc = (FileConnection) Connector.open("file:///" + directory + fileName,Connector.READ);
                lastModified = fc.lastModified();
        		InputStream is = fc.openInputStream();
        		int amount = (int) fc.fileSize();
        		
        		ImageLoader loader = new ImageLoader();
        		
        		try
        		{
                	if ( null != browser )
            			image = loader.loadImage( is, amount, browser.getWidth() / 2 - 14 );
                	else
            			image = loader.loadImage( is, amount, 45 );
        		}
        		catch( AppException ae ) {}
        		
        		is.close();
        		fc.close();
    			
    			// A decoded thumbnail makes the full preview reachable by adding the Preview
    			// command to the row; a null result shows the cross image instead.
    			if( image != null )
    			{
    				previewCommand = new Command( "Preview", Command.ITEM, 1 );
    				listItem.addCommand( previewCommand );
    			}
    			else
    			{
					image = Image.createImage( "/cross.png" );
    			}
    		}
    		catch( SecurityException se )
    		{
    			throw se;
    		}
    		catch( Exception e )
    		{
				// On a read error the photo icon is used if a browser is set; with no browser the
				// image stays null and the row shows none.
				if( image == null && null != browser )
				{
                    image = browser.photoIcon;
				}
    		}
			catch( Error e )
			{
				// Errors thrown while decoding, such as running out of memory, get the same
				// fallback.
				if( image == null && null != browser )
				{
                    image = browser.photoIcon;
				}
			}
    		
    		( (IconItem) listItem ).setImage( image );
    		image = null;
    	}
    	
    	return true;
    }
    
	/**
	 * Reverses showPreview for mode 1 rows and leaves every other mode untouched.
	 */
	public void hidePreview()
	{
		if( mode == 1 )
		{
			( (IconItem) listItem ).setImage( null );
			
			// Remove the preview command as well
			try
			{
				listItem.removeCommand( previewCommand );
			}
			catch( Exception e1 )
			{
				// the command may never have been added
			}
		}
	}
    
    /**
     * Listener for the preview form; it queues a task holding the pressed command that runs the
     * same dispatch as handleCommand, with no item attached.
     */
    public void commandAction( final Command command, final Displayable pullDownScreen )
    {
    	// The press is only recorded here; browsing, paging and loading happen when the app's task
    	// queue runs the task.
    	M2Active.getInstance().getTaskQueue().enqueue(
    			new Task()
    			{
    				private Command pressed;
    	    		private Item item;
    	    		
    	    		{
    	    			pressed = command;
    	    			item = null;
    	    		}
    	    		    
    	    		public void execute() 
    	    		{
    	    			// Commands are compared by identity with this entry's own instances, so a
    	    			// command from another entry matches none of the branches.
    	    			if( pressed == openCommand )
    	    			{
    	    				previewScreen = null;
   	    					
    	    				switch( mode )
    	    				{
    	    				case 0:
    	    					// A null directory browses from the top and a null name browses
    	    					// the directory; otherwise the strings are joined with no
    	    					// separator added, so "root/" and "music/" browse "root/music/".
    	    					if( directory == null )
    	    					{
    	    						browser.browse( null );
    	    					}
    	    					else if( fileName == null )
    	    					{
    	    						browser.browse( directory );
    	    					}
    	    					else
    	    					{
    	    						browser.browse( directory + fileName );
    	    					}
    	    					break;
    	    				case 1:
    	    				case 2:
    	    				case 3:
    	    				case 4:
    	    					// The user chose a specific file.
    	    					previewShown = true;
    	    					browser.notifySelected( directory + fileName );
    	    					break;
    	    				case 10:
    	    					browser.prevPage();
    	    					break;
    	    				case 11:
    	    					browser.nextPage();
    	    					break;
    	    				case 12:
    	    					browser.browse( directory );
    	    					break;
    	    				}
    	    			}
    	    			else if( pressed == previewCommand )
    	    			{
    	    				// Only mode 1 opens a full preview; the Preview command does nothing
    	    				// in any other mode.
    	    				switch( mode )
    	    				{
    	    				case 1:
    	    					loadPreview();
    	    					break;
    	    				}
    	    			}
    	    			else if( pressed == backCommand )
    	    			{ 
    	    				previewScreen = null;
    	    				// Back returns the display to the browser screen.
    	    				StyleRegistry.setCurrent( Display.getDisplay( M2Active.getInstance() ), browser );
    	    			}
    	    		}
    			}
    	);
    }
    
    /**
     * Called by the row when one of its commands is pressed; it runs the same dispatch as
     * commandAction and also captures the selected item.
     */
    public void handleCommand( final Command command, final Item selected )
    {
    	M2Active.getInstance().getTaskQueue().enqueue(
    			new Task()
    			{
    				private Command pressed;
    	    		private Item item;
    	    		
    	    		{
    	    			pressed = command;
    	    			item = selected;
    	    		}
    	    		    
    	    		public void execute() 
    	    		{
    	    			if( pressed == openCommand )
    	    			{
    	    				previewScreen = null;
   	    					
    	    				switch( mode )
    	    				{
    	    				case 0:
    	    					if( directory == null )
    	    					{
    	    						browser.browse( null );
    	    					}
    	    					else if( fileName == null )
    	    					{
    	    						browser.browse( directory );
    	    					}
    	    					else
    	    					{
    	    						browser.browse( directory + fileName );
    	    					}
    	    					break;
    	    				case 1:
    	    				case 2:
    	    				case 3:
    	    				case 4:
    	    					// The user chose a specific file.
    	    					previewShown = true;
    	    					browser.notifySelected( directory + fileName );
    	    					break;
    	    				case 10:
    	    					browser.prevPage();
    	    					break;
    	    				case 11:
    	    					browser.nextPage();
    	    					break;
    	    				case 12:
    	    					browser.browse( directory );
    	    					break;
    	    				}
    	    			}
    	    			else if( pressed == previewCommand )
    	    			{
    	    				switch( mode )
    	    				{
    	    				case 1:
    	    					loadPreview();
    	    					break;
    	    				}
    	    			}
    	    			else if( pressed == backCommand )
    	    			{ 
    	    				previewScreen = null;
    	    				StyleRegistry.setCurrent( Display.getDisplay( M2Active.getInstance() ), browser );
    	    			}
    	    		}
    			}
    	);
    }
    
    /**
     * The form offers Select and Back, and reports both to commandAction.
     */
    private void createPreviewScreen( String screenTitle )
    {
    	previewScreen = new ItemForm( screenTitle, StyleRegistry.formStyle );
    	previewScreen.addCommand( openCommand );
    	previewScreen.addCommand( backCommand );
    	previewScreen.setCommandListener( this );
    }
    
    private void showPreviewScreen()
    {
    	StyleRegistry.setCurrent( Display.getDisplay( M2Active.getInstance() ), previewScreen );
    }
    
    /**
     * Builds the preview form, loads the file as an image scaled to 90 percent of the form width
     * (a width of 240 gives 216) and shows it. The stream and connection are closed even when
     * decoding throws. Any failure or null image falls back to the browser's photo icon, which
     * needs a non-null browser.
     */
    private void loadPreview()
    {
    	createPreviewScreen( "Preview" );
    	Image image = null;
    	
    	try
    	{
            FileConnection fc = (FileConnection) Connector.open("file:///" + directory + fileName, Connector.READ);
    		
    		InputStream is = fc.openInputStream();
    		int amount = (int) fc.fileSize();
    		
    		ImageLoader loader = new ImageLoader();
    		
    		try
    		{
    			image = loader.loadImage( is, amount, previewScreen.getWidth() * 90 / 100 );
    		}
    		finally
    		{
    			is.close();
    			fc.close();
    		}
    		
    		if( image == null )
			{
                image = browser.photoIcon;
			}
    	}
    	catch( SecurityException se )
		{
			throw se;
		}
    	catch( Exception e )
    	{
    		if( image == null )
    		{
    			image = browser.photoIcon;
    		}
    	}
		catch( Error e )
		{
			if( image == null )
			{
	    		image = browser.photoIcon;
			}
		}
    	
    	// The picture becomes the form's only item before the form is shown.
    	ImageLabel imageLabel = new ImageLabel( null, image, 0, null, StyleRegistry.imageLabelStyle );
		
		previewScreen.addItem( imageLabel );
		
		showPreviewScreen();
    }
    
    /**
     * Returns 0 if this entry sorts before the other one, 1 if they are
     * equal and 2 if it sorts after it.
     * 
     * @param other the other file.
     * @param sortOrder the sort order to use.
     * @return 0, 1 or 2.
     */
    public byte compareWith( FileEntry other, byte sortOrder )
    {
    	if( mode == 10 ) return 0; // Previous always first
    	if( mode == 11 ) return 2; // Next always last
    	
    	switch( sortOrder )
    	{
    	case 1: // A - Z
    		// String.compareTo orders by UTF-16 code values, so upper case names come first: "Zoo"
    		// sorts before "apple".
    		int acompare = fileName.compareTo( other.fileName );
    		if( acompare < 0 ) 
    			return 0;
    		else if( acompare > 0 )
    			return 2;
    		else
    			return 1;
    	
    	case 2: // Z - A
    		// Swapping the operands reverses the order: with "a" here and "b" in the other, the
    		// result is positive and gives 2, so "a" goes after "b".
    		int dcompare = other.fileName.compareTo( fileName );
    		if( dcompare < 0 ) 
    			return 0;
    		else if( dcompare > 0 )
    			return 2;
    		else
    			return 1;

    	case 3: // Old first
    		if( lastModified < other.lastModified )
    			return 0;
    		else if( lastModified > other.lastModified )
   				return 2;
    		else 
    			return 1;
    	
    	case 4: // New first
    		// Newer first: with 200 here and 100 in the other the result is 0, so this entry goes
    		// first.
    		if( lastModified < other.lastModified )
    			return 2;
    		else if( lastModified > other.lastModified )
    			return 0;
    		else 
    			return 1;
    	}
    	
    	// A sort order outside 1 to 4 treats every pair as equal.
    	return 1;
    }
        
}
