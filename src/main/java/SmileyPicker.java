/*
 * Text-entry item that also lets the user insert smileys and photo thumbnails into its rich text
 * flow. In mode 0, keys go to a MultitapInputManager built around this picker, and the editing
 * methods (typeNewCharacter, typeCharacterAt, deleteChar, moveCaret, setTypingState) change
 * textFlow. The smiley and photo commands register the picker with UpdateScheduler and switch to
 * overlay menus: modes 1 and 3 list groups or albums, and modes 2 and 4 show a grid in subGrid.
 * These menus are driven by keyPressed and drawn by paint(Graphics). Smiley groups are parsed once
 * from a bundled XML resource into static tables. Photo pages are downloaded by loadRange and
 * parsed in onResponse, with the loading flag allowing one request at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SmileyPicker 
   extends BaseItem 
   implements Updatable, CommandListener, ScreenElement, LabeledItem, DownloadListener, MultitapListener 
{
   
   /**
    * Built with this picker as its listener; the constructor sets its input mode, traverse enables
    * it and onAttach disables it.
    */
   public InputHandler inputHandler = new MultitapInputManager(this);
   
   /**
    * Attributes given to every smiley or photo that insertSelectedSmiley copies into the text,
    * replacing the copy's own.
    */
   public Hashtable attributes = new Hashtable();
   /**
    * Style table for each grid cell built in openGroup and loadMedia: 75 by 75 pixels, the same
    * size setSize divides by to get columns and rows.
    */
   public Hashtable styles = new Hashtable();
   
   public RichTextFlow textFlow;
   
   /**
    * True while the last character came from typeNewCharacter and may still be replaced; the next
    * typeNewCharacter or typeCharacterAt deletes it first, while deleteChar, moveCaret and
    * insertNewline clear the flag.
    */
   private boolean multiTapPending = false;
   private boolean inAutoAdvance = false;
   
   /**
    * Shared by all pickers and filled by loadSmileys: each element is a Vector of SmileyEntry, and
    * groupNames holds that group's name at the same index.
    */
   private static volatile Vector smileyGroups;
   private static volatile Vector groupNames;
   
   /**
    * Created only when the smiley shortcut is requested; commandAction compares the incoming
    * command against it by identity.
    */
   public Command smileysCommand;
   public Command addPhotosCommand;
   
   private Vector photoAlbums = null;
   
   
   public int width;
   public int height;
   
   /**
    * Gap in pixels around the grid, the menu rows and the soft key labels; the grid is laid out at
    * width minus twice this.
    */
   public static int margin = 3;
   
   private String name;
   
   private boolean multiline = false;
   
   private int inputMode;
   
   private static Image menuBackground;
   
   private static Image submenuIcon;
   
   /**
    * 0 edits text, 1 lists smiley groups, 2 shows a group's smiley grid, 3 lists photo albums, 4
    * shows an album's photo grid; keyPressed and both paint methods branch on it.
    */
   private int mode = 0;
   
   /**
    * Highlighted row in the group list (mode 1) or album list (mode 3); both commands reset it to
    * 0, and openGroup and openAlbum read it.
    */
   private int selectedIndex = 0;
   
   /**
    * Read from the style in setForm; the menus occupy height minus both margins, starting at
    * topMargin.
    */
   private int topMargin = 0;
   private int bottomMargin = 0;

   private Colour backgroundPaint = null;
   private Colour textPaint = null;
   private Colour borderPaint = null;
   
   private boolean password;
   
   /**
    * Grid of the open group or album in modes 2 and 4, null otherwise; goBack and
    * insertSelectedSmiley dispose it.
    */
   private RichTextFlow subGrid = null;
	
   /**
    * Vertical scroll of subGrid in pixels, subtracted when painting and adjusted by keyPressed to
    * keep the selected cell inside the menu area.
    */
   private int scrollOffset = 0;
   
   /**
    * With liveUpdate, animate hands the text to a Focusable owner as a TextMatcher once typing
    * pauses; lastInputTime and lastText decide when.
    */
   private boolean liveUpdate = false;
   private TextMatcher filter = null;
   private long lastInputTime = System.currentTimeMillis();
   private String lastText = "";
   
   /**
    * One command shared by every ImageLink that openGroup and loadMedia create.
    */
   private ContentCommand itemCommand = new ContentCommand("", 8, 0, "bla", false, null, (byte) 0,
         false, false, false, false, false, false, null, null);
   
   /**
    * Number of photos added by loadMedia, lowered when loadRange evicts; onResponse treats 0 as
    * the album's first page.
    */
   private int loadedCount = 0;
   /**
    * Album index of the first photo held in subGrid; it grows when forward loads evict from the
    * front and shrinks when backward pages are prepended.
    */
   private int historyOffset = 0;
   
   private ResourceRef currentAlbum = null;
   /**
    * Set while a page download is running; loadRange ignores further requests until onResponse
    * or onHttpError clears it.
    */
   private boolean loading = false;
   /**
    * Direction of the pending page: true drops items from the end and prepends the response, false
    * drops them from the front and appends.
    */
   private boolean loadBackward = false;

   
   /**
    * Grid capacity in 75 pixel cells, set by setSize; loadRange evicts once a page would bring
    * subGrid to columns times rows items.
    */
   public int columns = 0;
   public int rows = 0;
   
   
   /**
    * Delegates with mode 0, so the picker starts in text editing.
    */
   public SmileyPicker(String label, String id, Vector smileys, boolean smileyShortcut, Vector photoAlbums, boolean live, boolean multiline, boolean password, int inputMode, int maxLength, Style form) {
      this(label, id, smileys, 0, smileyShortcut, photoAlbums, live, multiline, password, inputMode, maxLength, form);
   }
    
   public SmileyPicker(String label, String id, Vector smileys, int mode, boolean smileyShortcut, Vector photoAlbums, boolean live, boolean multiline, boolean password, int inputMode, int maxLength, Style form) {
	   super(label, form);
      this.inputMode = inputMode;
      this.photoAlbums = photoAlbums;
      
      this.name = id;
      this.liveUpdate = live;
      
      this.multiline = multiline;
      
      this.password = password;
      
      // setup the text input
      this.inputHandler.setMode(inputMode);
   
      // setup menu background for smileys
      try {
         // The two images are static and loaded once for all pickers; if loading fails they stay
         // null and paint skips drawing them.
         if(menuBackground == null) {
            menuBackground = Image.createImage("/menubg.png"); //$NON-NLS-1$
         }
         if(submenuIcon == null) {
            submenuIcon = Image.createImage("/submenu.png"); //$NON-NLS-1$
         }
      }
      catch (IOException e) {
      }
      
      // create template
      attributes.put("display", "inline"); //$NON-NLS-1$ //$NON-NLS-2$
      attributes.put("margins", "2"); //$NON-NLS-1$ //$NON-NLS-2$
      // create smiley styles
      styles.put("display", "inline"); //$NON-NLS-1$ //$NON-NLS-2$
      styles.put("width", "75"); //$NON-NLS-1$ //$NON-NLS-2$
      styles.put("height", "75"); //$NON-NLS-1$ //$NON-NLS-2$
      styles.put("margins", "2"); //$NON-NLS-1$ //$NON-NLS-2$
      
      // The selectedstyle entry repeats the cell style and adds a background colour.
      Hashtable h = new Hashtable();
      h.put("display", "inline"); //$NON-NLS-1$ //$NON-NLS-2$
      h.put("margins", "2"); //$NON-NLS-1$ //$NON-NLS-2$
      h.put("background", "6699CC"); //$NON-NLS-1$ //$NON-NLS-2$
      h.put("width", "75"); //$NON-NLS-1$ //$NON-NLS-2$
      h.put("height", "75"); //$NON-NLS-1$ //$NON-NLS-2$
      styles.put("selectedstyle", h); //$NON-NLS-1$
      // create an empty container for the smileys
      textFlow = new RichTextFlow(smileys);
      textFlow.resetCursor();
      textFlow.setMaxLength(maxLength);
      // The picker listens to its own flow, so each change the flow notifies reaches update, which
      // relays out and repaints.
      textFlow.addListener(this);
      // add a command that opens the smiley menu
      if(smileyShortcut) {
	      smileysCommand = new ListenerCommand("Add Smileys", Command.ITEM, 7, this); //$NON-NLS-1$
	      this.addCommand(smileysCommand);
	      
	      // now load the smiley table
	      if(smileyGroups == null) {
	         // The table is static, so only the first picker created with the shortcut parses the
	         // resource; later pickers reuse it.
	         loadSmileys();
	      }
      }
      // Album list entries are ResourceRef objects, read by openAlbum and by paint in mode 3.
      if(photoAlbums != null) {
    	  this.addPhotosCommand = new ListenerCommand("Add photos", Command.ITEM, 8, this);
    	  this.addCommand(addPhotosCommand);
      }
   }
	
   /**
    * Lays the text out at the given width and reports its content height; after release it returns
    * 0.
    */
   public int computeHeight(int width) {
      if(textFlow != null) {
         textFlow.relayout(width);
         return textFlow.getContentHeight();
      }
      return 0;
   }
	
	public int computeWidth(int height) {
	   return 10000;
	}
	
	
	/**
	 * Draws only the text flow, and only in mode 0, while paint(Graphics) draws the menus; each
	 * call also focuses the input handler if it is not active.
	 */
	public void paint(Graphics graphics, int column, int row) {
      if(!inputHandler.isActive()) {
         inputHandler.setFocus(multiline, inputMode);
      }
      
      if(mode == 0 && textFlow != null) {
         textFlow.paint(graphics);
      }
	}
	
   /**
    * Listener callback for textFlow and subGrid, which both register this picker; the grid is
    * relaid out first, then the item itself.
    */
   public void update() {
      if(subGrid != null) {
         subGrid.relayout(width);
      }
      
      // typeCharacterAt and typeNewCharacter set inAutoAdvance around deleteChar, so any update
      // fired then skips the relayout and repaint.
      if (!this.inAutoAdvance) {
         this.relayout();
         this.repaint();
      }
   }
   
	/**
	 * Returns true when either flow still has an active box or when the owner's accept of the live
	 * filter returns true.
	 */
	public boolean animate() {
		boolean requestUpdate = false;
      if(textFlow != null) {
         requestUpdate |= textFlow.anyBoxActive();
      }
      if(subGrid != null) {
         requestUpdate |= subGrid.anyBoxActive();
      }
      
      if(liveUpdate && owner != null && owner instanceof Focusable) {
         String textPattern = getText();
         // Filters only after 600 ms without a key and only when the text differs from the last
         // filtered text; typing ab quickly filters once, at the first call more than 600 ms after
         // the b.
         if(System.currentTimeMillis() - lastInputTime > 600 && !textPattern.equals(lastText)) 
         {
            lastText = textPattern;
            Focusable target = (Focusable)owner;
            
            // The matcher is created once and reused, with only its pattern changed.
            if(null == filter) {
               filter = new TextMatcher();
            }
            filter.pattern = textPattern;
            requestUpdate |= target.accept(filter);
         }
      }
       
      return requestUpdate;
	}
	
	/**
	 * Frees the text flow; afterwards computeHeight returns 0 and getText returns an empty string,
	 * and the editing methods that call textFlow must not run.
	 */
	public void release() {
		if (textFlow != null) {
			textFlow.dispose();
			textFlow = null;
		}
		if(inputHandler != null) {
		   inputHandler.reset();
		}
	}
	
	/**
	 * Keys reach the multitap handler only in mode 0; in the menu modes keyPressed handles them
	 * instead.
	 */
	public boolean handleKeyEvent(int keyCode, int gameAction) {
      if(mode == 0) {
         if(owner != null && owner instanceof Focusable && liveUpdate) {
            lastInputTime = System.currentTimeMillis();
         }
         
         // FIRE on an empty text is not consumed, so the container can handle it.
         if (textFlow.getItems().size() < 1 && gameAction == Canvas.FIRE)
        	 return false;
         
         return inputHandler.onKeyPressed(keyCode, gameAction);
      }
      return false;
	}
	
	/**
	 * A held key is passed to the handler's onKeyReleased.
	 */
	public boolean onKeyHeld(int keyCode, int gameAction) {
      if(mode == 0) {
         return inputHandler.onKeyReleased(keyCode, gameAction);
      }
      return false;
	}
	
	public boolean onKeyRepeated(int keyCode, int gameAction) {
      if(mode == 0) {
         return inputHandler.onKeyRepeated(keyCode, gameAction);
      }
      return false;
	}
	
	/**
	 * typeCharacterAt and typeNewCharacter pass Canvas.LEFT here to remove the character before
	 * the caret; any deletion also ends a pending multitap character.
	 */
	public void deleteChar(int action) {
	   if(mode == 0) {
         multiTapPending = false;
	      textFlow.showCaret();
	      textFlow.handleEvent(action);
	   }
	} 

	
   /**
    * Inserts c without replace, yet a pending multitap character is still deleted first.
    */
   public void typeCharacter(char c) {
      typeCharacterAt(c, false);
   }
   
	/**
	 * A pending multitap character, or with replace the char before the caret, is deleted by
	 * deleteChar before the new one goes in; inAutoAdvance keeps update from relaying out then.
	 */
	public void typeCharacterAt(char c, boolean replace) {
	  if(mode == 0) {
         if(multiTapPending || replace) {
            inAutoAdvance = true;
            deleteChar(Canvas.LEFT);
            inAutoAdvance = false;
            multiTapPending = false;
         }
         // The caret shows again because the character is final; when masking is refreshed, the
         // pending flag is false.
         textFlow.showCaret();
         textFlow.insertChar(c);
         
         if(password) {
            textFlow.setMasking(true,multiTapPending);
         }
      }
   }
	
	/**
	 * Sets the pending state from outside; masking follows the password flag, and notifying the
	 * listeners reaches update for a relayout and repaint.
	 */
	public void setTypingState(boolean state) {
	   multiTapPending = state;
	   textFlow.setMasking(password ,multiTapPending);
	   textFlow.notifyListeners();	   
	}

	
	/**
	 * Moving the caret commits any pending multitap character, so the next typeNewCharacter
	 * inserts rather than replaces.
	 */
	public void moveCaret(int amount) {
	   if(mode == 0) {
         multiTapPending = false;
         textFlow.showCaret();
         textFlow.moveCursor(amount);
         
         if(password) {
            textFlow.setMasking(true,multiTapPending);
         }
	   }
   }
	
	/**
	 * Inserts c as pending: a character still pending is deleted first, so repeated calls keep one
	 * character in place until something clears multiTapPending; the caret stays hidden meanwhile.
	 */
	public void typeNewCharacter(char c) {
      if(mode == 0) {
	     inAutoAdvance = true;
	     if(multiTapPending)
      		deleteChar(Canvas.LEFT);
	     inAutoAdvance = false;
	     
         multiTapPending = true;
         textFlow.hideCaret();
         textFlow.insertChar(c);
         
         if(password) {
            textFlow.setMasking(true,multiTapPending);
         }
      }
	}
	
	/**
	 * Inserts a newline, and only for multi-line items in mode 0.
	 */
	public void insertNewline() {
	   // Single-line items ignore the request.
	   if(mode == 0 && multiline) {
         multiTapPending = false;
         textFlow.showCaret();
         textFlow.insertNewline();

         if(password) {
            textFlow.setMasking(true,multiTapPending);
         }
      }
	   if(!multiline) {
	   }
	}
	
	/**
	 * Both commands open a list menu at index 0 after registering and activating the picker with
	 * UpdateScheduler; closeMenu or insertSelectedSmiley later deactivate and unregister it.
	 */
	public void commandAction(Command action, Displayable screen) {
	   if(action == smileysCommand) {
	      selectedIndex = 0;
         multiTapPending = false;
         textFlow.showCaret();
         
         UpdateScheduler.getInstance().register(this);
         UpdateScheduler.getInstance().activate(this);
         
         this.mode = 1;
         
         UpdateScheduler.getInstance().requestUpdate();
	   }
	   else if(action == addPhotosCommand) {
	      selectedIndex = 0;
         multiTapPending = false;
         textFlow.showCaret();
         
         UpdateScheduler.getInstance().register(this);
         UpdateScheduler.getInstance().activate(this);
         
         this.mode = 3;
         
         UpdateScheduler.getInstance().requestUpdate();
	   }
	}
	
   /**
    * Key input stays disabled and the caret hidden until traverse enables them again.
    */
   public void onAttach(Style config) {
		if(inputHandler != null) {
		   inputHandler.disable();
		}
		if (textFlow != null) {
			textFlow.hideCaret();
			relayout(); // the boxes of the last layout still hold the caret
		}
		
		super.onAttach(config);
    }
    
	/**
	 * Re-enables key input and shows the caret before the base class handles the traversal.
	 */
	public Style traverse(Style targetScreen, int direction) {
		
       if(inputHandler != null) {
          inputHandler.enable();
       }
       
    	if (textFlow != null) {
    		textFlow.showCaret();
    	}
    	return super.traverse(targetScreen, direction);
    }

	
    /**
     * Parses the bundled smiley XML into the static tables. A baseurl element's text is prefixed,
     * with nothing added between, to the file of each smiley in the groups that follow it: base B
     * and file s.png give Bs.png. Read or parse errors end loading silently, keeping the groups
     * read so far.
     */
    private void loadSmileys() {
    	String baseUrl = ""; //$NON-NLS-1$

    	smileyGroups = new Vector();
        groupNames = new Vector();
      
        InputStream input = getClass().getResourceAsStream("/smilies.xml"); //$NON-NLS-1$ 
        
        XmlReader reader = new XmlReader();
        InputStreamReader isr = new InputStreamReader(input);
        try{
          reader.open(isr);
          int token = reader.next();
      
         // 2 marks a start tag, 3 an end tag
         while(!(3 == token && reader.getName().equals("smilies")))  //$NON-NLS-1$ 
         {   	  
        	 if(2 == token) {
        		 String name = reader.getName();
                            	 
        		 if(name.equals("group")) {
	            	 String groupName = "";
	            	  
	            	 // A group without a name attribute is listed under an empty name.
	            	 if(reader.getAttributeCount() > 0) {
	            		 for(int i = 0; i < reader.getAttributeCount(); i++) {
	            			 if(reader.getAttributeName(i).equals("name")) { //$NON-NLS-1$
	            				 groupName = reader.getAttributeValue(i);
	            			 }
	            		 }
	            	 }
	            	  
	            	 // loadGroup consumes tokens through the group's end tag, so this loop resumes
	            	 // after it.
	            	 loadGroup(baseUrl, groupName, reader);
	            	 
	             } else if(name.equals("baseurl")) { //$NON-NLS-1$
	              // skip to next tag and read its value
	            	 token = reader.next();
	            	 baseUrl = reader.getText();
	             }
              }
         
        	 token = reader.next();
          } 
        }  catch (ProcessException e) { }
         catch(IOException ie) { }
    }
    
    /**
     * Adds the name and a new table at the same index of both static vectors before reading, so
     * they stay parallel even if parsing stops inside the group.
     */
    private void loadGroup(String baseUrl, String groupName, XmlReader reader)
       throws ProcessException, IOException
    {
      // create group table
    	Vector phraseTable = new Vector();
    	groupNames.addElement(groupName);
    	smileyGroups.addElement(phraseTable);
    
    	int token = reader.next();
      // iterate through entries
    	while(!(3 == token && reader.getName().equals("group")))  //$NON-NLS-1$ 
    	{
    		if(2 == token && reader.getName().equals("smiley"))  //$NON-NLS-1$ 
    		{
    			loadSmiley(baseUrl, phraseTable, reader);
    		}
    		token = reader.next();
    	}
    }
    
    /**
     * Reads the code and file child texts up to the smiley end tag; a missing child leaves an
     * empty string, and the entry is added in any case.
     */
    private void loadSmiley(String baseUrl, Vector facesTable, XmlReader reader) 
      throws ProcessException, IOException
    { 
      // create a new smiley entry 
      String code = ""; //$NON-NLS-1$
      String file = ""; //$NON-NLS-1$
      
      // iterate through token until we find the end tag
      int token = reader.next();
      while(!(3 == token && reader.getName().equals("smiley"))) //$NON-NLS-1$ 
      {
         if(2 == token) 
         {
            String name = reader.getName();
            
            if(name.equals("code")) { //$NON-NLS-1$
               // next() moves onto the text token whose value is then read.
               token = reader.next();
               code = reader.getText(); // skip to text tag
            }
            
            else if(name.equals("file")) { //$NON-NLS-1$
               token = reader.next();
               file = reader.getText(); // skip to text tag
            }
         }
         
         token = reader.next();
      }
      
      SmileyEntry smiley = new SmileyEntry(this, code, baseUrl + file);
      facesTable.addElement(smiley);
    }

   
   /**
    * Menu keys: the left soft key acts like FIRE, the right one goes back or closes. Every menu key is
    * consumed and asks for a repaint.
    */
   public boolean keyPressed(Canvas canvas, int keyCode) {
     int action = canvas.getGameAction(keyCode);
     
     // Visible menu area height, without the top and bottom margins; the grid scrolling below
     // measures against it.
     int menuHeight = height - topMargin - bottomMargin;
     
     if(owner != null && owner instanceof Focusable && liveUpdate) {
        lastInputTime = System.currentTimeMillis();
     }
     
     if(mode == 1){
       if(action == Canvas.DOWN) {
         // Selection stops at the last group and does not wrap.
         if(selectedIndex < groupNames.size() - 1) {
           selectedIndex += 1;
         }
         
         UpdateScheduler.getInstance().requestUpdate();
         return true;
       }
       
       else if(action == Canvas.UP) {
    	   if(selectedIndex > 0) {
    		   selectedIndex -= 1;
    	   }
    	   
    	   UpdateScheduler.getInstance().requestUpdate();
    	   return true;
       }
       
       else if(action == Canvas.FIRE || keyCode == ContentForm.LEFT_SOFT_KEY) {
         openGroup();
         return true;
       }
    		   
       else if(keyCode == ContentForm.RIGHT_SOFT_KEY) {
         closeMenu();
         return true;
       }
     }
     
     else if (mode == 2 || mode == 4) {
       if(action == Canvas.UP || action == Canvas.LEFT) {
         int[] clipRect = new int[4];
         
         boolean hasTraversed =
                     subGrid.handleNavigation(Canvas.UP, width - 2 * margin, menuHeight, clipRect);
         
         // If the selected cell's top has moved above the visible area, scroll so it sits at the
         // top: for y 75 and scrollOffset 150, 75 + 3 - 150 < 0, so scrollOffset becomes 75.
         if(clipRect[1] + margin - scrollOffset < 0)
         {
             scrollOffset = clipRect[1];
         }
         
         UpdateScheduler.getInstance().requestUpdate();
         
         // At the first cell, when earlier photos were evicted, the row of columns photos before
         // historyOffset is requested: historyOffset 6 with 3 columns asks for 3 to 6.
         if(!hasTraversed && mode == 4 && subGrid.getSelectedIndex() == 0 && historyOffset != 0) {
            loadBackward = true;
            loadRange(historyOffset - columns, historyOffset);
         }
         return true;
       }
       
       else if(action == Canvas.RIGHT || action == Canvas.DOWN) {
         int[] clipRect = new int[4];
         
         boolean hasTraversed =
                     subGrid.handleNavigation(Canvas.DOWN, width - 2 * margin, 
                                              menuHeight, clipRect);
         
         // clipRect holds the selected item's y at index 1 and its height at index 3
         if(clipRect[1] + clipRect[3] 
              + margin - scrollOffset > menuHeight) 
         {
            // Scroll so the cell's bottom plus margin meets the area's bottom: for y 150, height
            // 75, margin 3 and menuHeight 200, 228 exceeds 200, so scrollOffset becomes 28.
            scrollOffset =  
                          clipRect[1] + clipRect[3] 
                                                                   + margin - menuHeight;
         }
         
         UpdateScheduler.getInstance().requestUpdate();
         
         // At the last held cell, when the album has photos beyond it, the next row is requested:
         // with 12 cells from offset 0 and 3 columns, selected index 11 asks for 12 to 15.
         if(!hasTraversed && mode == 4 && subGrid.getSelectedIndex() + historyOffset < currentAlbum.getVersion() - 1) {
            loadBackward = false;
            loadRange(subGrid.getSelectedIndex() + historyOffset + 1, subGrid.getSelectedIndex() + historyOffset + columns + 1);
         }
         return true;
       }
       
       else if(action == Canvas.FIRE || keyCode == ContentForm.LEFT_SOFT_KEY) {
         // In mode 4 this inserts the selected photo thumbnail into the text the same way as a
         // smiley.
         insertSelectedSmiley();
         return true;
       }
          
       else if(keyCode == ContentForm.RIGHT_SOFT_KEY) {
         goBack();
         return true;
       }
     } 
     
     else if(mode == 3) {
       if(action == Canvas.DOWN) {
         // Selection stops at the last album and does not wrap.
         if(selectedIndex < photoAlbums.size() - 1) {
           selectedIndex += 1;
         }
         
         UpdateScheduler.getInstance().requestUpdate();
         return true;
       }
       
       else if(action == Canvas.UP) {
    	   if(selectedIndex > 0) {
    		   selectedIndex -= 1;
    	   }
    	   
    	   UpdateScheduler.getInstance().requestUpdate();
    	   return true;
       }
       
       else if(action == Canvas.FIRE || keyCode == ContentForm.LEFT_SOFT_KEY) {
         // Opens the highlighted album as a paged photo grid in mode 4.
         openAlbum();
         return true;
       }
    		   
       else if(keyCode == ContentForm.RIGHT_SOFT_KEY) {
         closeMenu();
         return true;
       }
     }
     
     return false;
   }
    
   /**
    * Returns from a grid to its list, mode 2 to 1 and otherwise to 3, keeping selectedIndex; a
    * download still running then finds no grid, and onResponse adds nothing.
    */
   private void goBack() {
     if(mode == 2) {
       mode = 1;
     } else {
       mode = 3;
     }
     
     subGrid.dispose();
     subGrid = null;
     scrollOffset = 0;
     
     UpdateScheduler.getInstance().requestUpdate();
   }
   
   /**
    * Inserts a copy of the selected cell, so the grid can be disposed, and gives the copy this
    * picker's attributes; the picker then leaves the scheduler and returns to mode 0, and with
    * nothing selected nothing changes.
    */
   private void insertSelectedSmiley() {
     if(subGrid != null) {
         Component item = subGrid.getSelectedItem();
         if(item != null) {
           Component copy = item.copy();
           copy.attributes = this.attributes;
           copy.onShow();

           textFlow.insertItem(copy);
      
           UpdateScheduler.getInstance().deactivate(this);
           UpdateScheduler.getInstance().unregister(this);
           
           mode = 0;
           
           subGrid.dispose();
           subGrid = null;
           scrollOffset = 0;
           UpdateScheduler.getInstance().requestUpdate();
         }
     }
   }
   
   /**
    * Leaves the list without inserting anything; the text flow is untouched.
    */
   private void closeMenu() {
     UpdateScheduler.getInstance().deactivate(this);
     UpdateScheduler.getInstance().unregister(this);
   
     mode = 0;
     
     UpdateScheduler.getInstance().requestUpdate();
   }
   
   /**
    * Builds one 75 pixel ImageLink per SmileyEntry of the selected group, passing the smiley code
    * as the link text. A DOWN navigation runs once on the new grid, as onResponse does for a first
    * photo page, before it is laid out at the width inside the margins.
    */
   private void openGroup() {
	   int menuHeight = height - topMargin - bottomMargin;
       mode = 2;
       
       Vector table = new Vector();
       
       Enumeration attr = ((Vector)smileyGroups.elementAt(selectedIndex)).elements();
         while(attr.hasMoreElements()) {
           SmileyEntry smiley = (SmileyEntry)attr.nextElement();
           table.addElement(new ImageLink(styles, smiley.url, null, smiley.code, itemCommand));
           
           // Yields after each entry so other threads can run while a large group is built.
           Thread.yield();
         }
         
       subGrid = new RichTextFlow(table);
       subGrid.handleNavigation(Canvas.DOWN, width - 2 * margin, menuHeight, new int[4]);
       subGrid.addListener(this);
       subGrid.relayout(width - 2 * margin);
       
       UpdateScheduler.getInstance().requestUpdate();
    }
    
   
   public boolean keyRepeated(Canvas canvas, int keyCode) {
      return false;
   }
   
   public boolean keyReleased(Canvas canvas, int keyCode) {
      return false;
   }
   
   
   /**
    * Draws the open menu: a bar at the bottom with the two soft key labels, then the list or grid
    * clipped to the area between the margins. Nothing is drawn in mode 0, and the menu modes read
    * the three colours set by setForm.
    */
   public void paint(Graphics graphics) {
     Bitmap bitmap;
     
     int menuHeight = height - topMargin - bottomMargin;
     
     if(mode != 0) {
         bitmap = Bitmap.load("/medium.bmf");
         
         ImageTextLayout left = null;
         ImageTextLayout right = null;
         
         int menuBarHeight = 0;
         
         if(mode == 1 || mode == 3)
         {
            left = bitmap.layout("Open category");
            right = bitmap.layout("Back");
         }
         
         else if(mode == 2 || mode == 4)
         {
            left = bitmap.layout("Insert Smiley");
            right = bitmap.layout("Back");
         }
         
         // The bar is as tall as the taller label plus a margin above and below: labels 14 and 16
         // high with margin 3 give 22 pixels.
         if(left != null && left.getTotalHeight() + 2 * margin > menuBarHeight) {
        	 menuBarHeight = left.getTotalHeight() + 2 * margin;
         }    
         
         if(right != null && right.getTotalHeight() + 2 * margin > menuBarHeight) {
        	 menuBarHeight = right.getTotalHeight() + 2 * margin;
         } 
         
         if(menuBackground != null) {
           graphics.drawImage(menuBackground, 0, height - menuBarHeight, Graphics.TOP | Graphics.LEFT);
         }
         
         if(left != null) {
        	 left.draw(5, height - left.getTotalHeight() - margin, graphics);
         }
         
         if(right != null) {
        	 right.draw(width - right.getMaxWidth() - 5, 
        			 		   height - right.getTotalHeight() - margin, graphics);
         }
         
         // Later drawing is clipped to the area between the top and bottom margins.
         graphics.setClip(0, this.topMargin, width, menuHeight);
     }
     
     if(mode == 1) {
       graphics.setColor(backgroundPaint.getRgb());
       graphics.fillRect(0, this.topMargin, width, menuHeight);
       
       graphics.setColor(borderPaint.getRgb());
       graphics.drawRect(0, this.topMargin, width, menuHeight);
       
       bitmap = Bitmap.load("/medium.bmf");
       
       int groupIndex = 0;
       
       int y = this.topMargin + margin;
       
       Enumeration groups = groupNames.elements();
       ImageTextLayout layout;
       
       graphics.setColor(textPaint.getRgb());
       
       // Row height comes from one letter's layout plus margins and is used to find how far down
       // the selection sits.
       layout = bitmap.layout("l");
       
       int lineHeight = layout.getTotalHeight() + 2 * margin;
       // Example: lineHeight 20, menuHeight 200 and selectedIndex 12 give selectedY 240, which
       // exceeds 165, so 4 groups are skipped and the selection is drawn 160 below the first row.
       int selectedY = selectedIndex * lineHeight;
       
       // skip leading groups so the selected one stays visible
       while(selectedY > menuHeight - 35) {
          groups.nextElement();
          selectedY -= lineHeight;
          groupIndex++;
       }
       
       while(groups.hasMoreElements()) {
         String entry = (String)groups.nextElement();
         layout = bitmap.layout(entry);
         
         if(groupIndex == selectedIndex) {
             graphics.fillRect(1, y, width - 2, lineHeight);
           }
           
           layout.draw(10, y + margin, graphics);
           
           if(submenuIcon != null) {
             graphics.drawImage(submenuIcon, width - margin - margin, y + margin 
                                                   + layout.getTotalHeight() / 2, 
                                                   Graphics.VCENTER | Graphics.RIGHT);
           }
           
           y += layout.getTotalHeight() + 2 * margin;
           
           groupIndex++;
       }
     } 
     else if(mode == 2 || mode == 4) {
       graphics.setColor(backgroundPaint.getRgb());
       graphics.fillRect(0, this.topMargin, width, menuHeight);
       
       graphics.setColor(borderPaint.getRgb());
       graphics.drawRect(0, this.topMargin, width, menuHeight);
       if(subGrid != null) {
         // Shifts by the margin and the scroll so subGrid paints in its own coordinates, then
         // undoes the shift.
         graphics.translate(margin, this.topMargin + margin - scrollOffset);
         subGrid.paint(graphics);
         graphics.translate(-margin, -(this.topMargin + margin - scrollOffset));
       }
     } 
     else if(mode == 3) {
         // Albums are listed as their name followed by getVersion() in brackets, all drawn from
         // the top with no scrolling.
         graphics.setColor(backgroundPaint.getRgb());
         graphics.fillRect(0, this.topMargin, width, menuHeight);
         
         graphics.setColor(borderPaint.getRgb());
         graphics.drawRect(0, this.topMargin, width, menuHeight);
         
         bitmap = Bitmap.load("/medium.bmf");
         
         int albumIndex = 0;
         
         int y = this.topMargin + margin;
         
         graphics.setColor(textPaint.getRgb());

         Enumeration albums = photoAlbums.elements();
         
         while(albums.hasMoreElements()) {
        	 ResourceRef album = (ResourceRef)albums.nextElement();
        	 ImageTextLayout layout;
        	 layout = bitmap.layout(album.getName() + "(" + album.getVersion() + ")");
        	 
        	 if(albumIndex == selectedIndex) {
        		 graphics.fillRect(1, y, width - 2, layout.getTotalHeight() + 2 * margin);
        	 }
          
        	 layout.draw(10, y + margin, graphics);
           
        	 if(submenuIcon != null) {
        		 graphics.drawImage(submenuIcon, width - margin - margin, y + margin 
                                                   + layout.getTotalHeight() / 2, 
                                                   Graphics.VCENTER | Graphics.RIGHT);
          }
           
          y += layout.getTotalHeight() + 2 * margin;
           
          albumIndex++;
         }
     }
   }
   
   /**
    * Starts at album index 0 and requests the first rows times columns photos, then opens an empty
    * grid in mode 4 for onResponse to fill; loadRange skips eviction here because subGrid is still
    * null when it runs.
    */
   private void openAlbum() {
	   currentAlbum = (ResourceRef)photoAlbums.elementAt(selectedIndex);
	   if(currentAlbum != null) {
		   // reset counters and request the first page of photos
		   loadedCount = 0;
		   historyOffset = 0;
		   loadBackward = false;
		   loadRange(0, rows * columns);
		   
           subGrid = new RichTextFlow(new Vector());
           subGrid.addListener(this);
           subGrid.relayout(width - 2 * margin);
           mode = 4;
           UpdateScheduler.getInstance().requestUpdate();
	   }
   }

   
   /**
    * Requests album photos from start to end through the album path with %START% and %END% filled
    * in. While loading is set, further calls do nothing, so one request runs at a time. Room is
    * made first when the held items plus the new ones would reach columns times rows.
    */
   private void loadRange(int start, int end) {
	  if(currentAlbum != null && !loading) {
		  int range = columns * rows;
		  
		  // Taken from the requested range, before end is clamped to getVersion() below.
		  int plusNumberOfElements = end - start;
		  
		  if(subGrid != null && (subGrid.items.size() + plusNumberOfElements) >= range) {
			  // delete n items from the list
			  if(loadBackward) {
				  // When loading backward, the last plusNumberOfElements items are dropped.
				  subGrid.removeItems(subGrid.items.size() - plusNumberOfElements, plusNumberOfElements);
			  } else {
				  // Forward: drops the oldest photos and moves the window start; with 12 held, 3
				  // requested and capacity 12, items 0 to 2 go and historyOffset rises by 3.
				  subGrid.removeItems(0, plusNumberOfElements);				  
				  //adjust the history offset
				  historyOffset += plusNumberOfElements;
			  }
			  //adjust loaded counter
			  loadedCount -= plusNumberOfElements;
		  }
		  
		  loading = true;

		  // request new results
		  Downloader downloader = new Downloader();
       
		  // A path ending in from=%START%&to=%END% with start 12 and end 15 becomes from=12&to=15.
		  String targetUrl = this.replacePlaceholder("%START%", currentAlbum.getPath(), "" + start);

		  if(currentAlbum.getVersion() < end) end = currentAlbum.getVersion(); 

		  targetUrl = this.replacePlaceholder("%END%", targetUrl, "" + end);
       try {
			// This picker receives the result through onResponse or onHttpError, which clear
			// loading; if starting the download throws, loading is cleared here instead.
			downloader.download(targetUrl, 0L, this, false);
		} catch (IOException e) {
			loading = false;
			e.printStackTrace();
		}
	  }
   }
   

   /**
    * Width 240, height 320 and margins 20 and 30 give 3 columns and 270 / 75 = 3 rows; rows uses
    * the margins last set by setForm.
    */
   public void setSize(int width, int height) {
     this.width = width;
     this.height = height;
     columns = width / 75;
     rows = (height - this.topMargin - this.bottomMargin) / 75;

     if(subGrid != null) {// a subscreen is rendered, update layout
       subGrid.relayout(width - 2 * margin);
     }
   }
   
   /**
    * Reads the margins and menu colours from the style; a NullPointerException on the way is
    * ignored, leaving the fields not yet assigned as they were.
    */
   public void setForm(Style form) {
	   try {
		   super.setForm(form);
		   this.topMargin = form.getInteger(298);
		   this.bottomMargin = form.getInteger(256);
	       this.backgroundPaint = form.getColour(227);
          this.textPaint = form.getColour(280);
          this.borderPaint = form.getColour(286);
	   }
	   catch(NullPointerException e) {
	   }
   }
   
   public String getText() {
      if(textFlow != null) {
         return textFlow.toString();
      }
      return ""; //$NON-NLS-1$
   }
   
   /**
    * Replaces the whole content with one text item, dropping any smileys or photos.
    */
   public void setText(String plainText) {
      if(textFlow != null) {
         textFlow.clearItems();
         textFlow.insertItem(new WrappedTextItem(new Hashtable(), plainText, "medium")); //$NON-NLS-1$
      }
   }
   
   /**
    * Name and URL-encoded text joined by an equals sign, as a form field pair.
    */
   public String getTitle(){
      return name + "=" + UrlEncoder.encode(this.getText());
   }
   
   public String getDetail(){
      return this.getText();
   }
   
   public String getSubtitle() {
	  return this.name;
   }
  
   public void onData(byte[] rawContents) {
   
   }
   
   /**
    * Only clears loading; items loadRange already evicted stay gone, and the next edge navigation
    * can request again.
    */
   public void onHttpError(int status) {
      loading = false;
   }

   /**
    * Parses a downloaded page and adds its media items to subGrid, at the end or, with
    * loadBackward, at the front, where historyOffset drops by the number added; loading is cleared
    * afterwards even when parsing fails.
    */
   public void onResponse(FormState response, String statusline, String url) {
      // Checked before parsing, since loadMedia raises loadedCount.
      boolean initialLoad = loadedCount == 0;
      
      Vector elements = new Vector();
      
      try {
    	  XmlReader reader = new XmlReader();
    	  ByteArrayInputStream in = new ByteArrayInputStream(response.data);
   	  reader.open(new InputStreamReader(in, "UTF-8"));
    	  // Parsing starts at the reader's current event and runs to the closing album tag.
    	  int eventType = reader.getEventType();
    	  while(!(3 == eventType && reader.getName().equals("album")))
          {
              if(2 == eventType && reader.getName().equals("media"))
              {
            	  loadMedia(reader, elements);            	  
              }
              
              eventType = reader.next();
          }
    	  
    	  if(subGrid != null) {
    		  	if(loadBackward) {
    		  		subGrid.prependItems(elements);
    		  		historyOffset -= elements.size();
    		  	} else {
    		  		subGrid.appendItems(elements);    		  		
    		  	}
    	  }
    	  
    	  //On initial load we'll need to force a relayout
    	  if(initialLoad && subGrid != null) {
    		  int menuHeight = height - topMargin - bottomMargin;
    		  subGrid.handleNavigation(Canvas.DOWN, width - 2 * margin, menuHeight, new int[4]);
    	  }
    	  
      } catch(IOException e) {
    	
      } catch (ProcessException e) {
		e.printStackTrace();
      }
      
	  loading = false;
      
   }
   
   
   /**
    * Reads thumbnail and id texts up to the media end tag; the item is kept, and counted in
    * loadedCount, only when both are present and a grid is open.
    */
   private void loadMedia(XmlReader reader, Vector table) 
		      throws ProcessException, IOException
   { 
		      // read a media entry
		      String thumbnail = null;
		      String id = null;
		      
		      // iterate through token until we find the end tag
		      int token = reader.next();
		      while(!(3 == token && reader.getName().equals("media"))) //$NON-NLS-1$ 
		      {
		         if(2 == token) 
		         {
		            String name = reader.getName();
		            
		            if(name.equals("thumbnail")) { //$NON-NLS-1$
		               token = reader.next();
		               thumbnail = reader.getText(); // skip to text tag
		            }
		            else if(name.equals("id")) { //$NON-NLS-1$
			           token = reader.next();
			           id = reader.getText(); // skip to text tag
		            }   
		         }
		         
		         token = reader.next();
		      }	
		      
		      if(thumbnail != null && id != null && subGrid != null) {
		    	  table.addElement(new ImageLink(styles, thumbnail, null, id, itemCommand));
		    	  loadedCount++;
		      }
	}
		

   /**
    * Replaces every occurrence by recursing on the rewritten string until indexOf finds none:
    * a%S%b%S% with value 1 becomes a1b%S%, then a1b1.
    */
   private String replacePlaceholder(String placeholder, String container, String value) {
	   int offset = container.indexOf(placeholder);
	   
	   if(offset != -1) {
		   String left = container.substring(0, offset);
		   String right = container.substring(offset + placeholder.length(), container.length());
		   
		   return replacePlaceholder(placeholder, left + value + right, value);
	   }
	   
	   return container;
   }
   
   /**
    * Returns the caret position in the text, not the menu selection.
    */
   public int getSelectedIndex() {
     return textFlow.getCursorPosition();
   }
}
