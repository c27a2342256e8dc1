/*
 * Turns an XML page description into a screen of items and runs that screen's image loading,
 * commands and form data. parseElement handles page-level elements and hands each item element to
 * parseItem. Its helpers each read one element up to its end tag and append an ItemEntry (item,
 * idx, action, optional commands) to a Vector, nesting through containers, fill items and
 * collapsable groups. onParsed then either fills a FormItem passed in, sorted by idx, or builds a
 * MixForm from the entries, and starts the queue of remote images recorded during parsing. That
 * queue is worked one url at a time: each arrival or failure swaps a placeholder and asks for the
 * next. handleCommand maps an item's command back to its entry, and getFormData and
 * collectFormData add the page's data pairs to the form's own fields.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The scene hands itself to what it builds: to text fields, typeahead lists and containers as a
 * constructor argument, to items as their command handler, to the image loader as the callback for
 * onImageLoaded and onError, and to the file browser for onSelected and onCancelled.
 */
public class MixScene extends Scene implements ImageCallback, CommandHandler, InputForm, FileListener {

	/**
	 * Built in onParsed only when no FormItem is passed in. It stays null when the scene fills an
	 * existing FormItem, which is why the refresh, scroll and form data methods check it first.
	 */
	public MixForm form;
	/** The fileitem's `<source>`: the file chosen in its browser is kept under source + "-file-1". */
	private String fileSource;
	/**
	 * The FileEntry of the fileitem parsed last; onSelected writes the chosen path into it. A page
	 * with two fileitems keeps only the second here.
	 */
	private FileEntry fileScreen;
	/**
	 * Maps an image url to the ItemEntry whose placeholder should be replaced once that image
	 * arrives. It is kept in step with imageLayouts, and both get the same key added and removed.
	 */
	public Hashtable pendingImages = new Hashtable();
	/**
	 * Layout name per queued url ("left", "right", anything else centred), read by onImageLoaded
	 * to choose the image style. A url with no layout here is logged and dropped when its image
	 * arrives.
	 */
	public Hashtable imageLayouts = new Hashtable();
	
	/**
	 * Created in onParsed only when at least one image was queued, and before loadPendingImages
	 * runs, since that method calls it without a null check; stop cancels it.
	 */
	public UrlImageLoader imageLoader;
	/**
	 * Text of the page's style element, handed by name to MixForm.create.
	 */
	public String styleName;
	
	/**
	 * Set when a specialkeypress element appears, whatever its text, and passed to MixForm.create.
	 */
	public boolean specialKeyPress = false;
	/**
	 * Written by the style element of every imageitem and extendedimageitem, so the one parsed
	 * last wins.
	 */
	public String imageStyle;
	/**
	 * Built like title, from subtitle text or the first item of subtitleitem, and attached to the
	 * MixForm with ScreenHelper rather than as its title.
	 */
	public Item subtitle = null;
	/**
	 * Set by the presence of noautofocus; onParsed then turns auto focus off on the MixForm.
	 */
	public boolean noAutoFocus = false;
	
	/**
	 * Top-level entries in document order. populateScreen sorts a copy, but this Vector keeps
	 * parse order, which onParsed relies on when it resolves focusedIndex. dispose and stop walk
	 * only these entries, not those nested in containers.
	 */
	public Vector items = new Vector();
	/**
	 * Set by either title (plain text) or titleitem (first parsed item); whichever comes later in
	 * the page replaces the other.
	 */
	public Item title = null;
	/**
	 * Passed to MixForm.create and returned unchanged by getEmptyString.
	 */
	public String emptyString = null;
	/**
	 * Set by the presence of nohistory and passed to MixForm.create.
	 */
	public boolean noHistory = false;
	
	/**
	 * The FormItem given to onParsed, if any; getFormData reads from it in place of the MixForm's
	 * query string.
	 */
	public FormItem activeScreen = null;
	/**
	 * Choice fields keyed by their name element; a later field with the same name replaces the
	 * earlier one. Cleared by dispose.
	 */
	public Hashtable namedChoices = new Hashtable();
	/**
	 * An idx value, not a position: onParsed converts it to the entry's place in items. -1 means
	 * no focus request.
	 */
	public int focusedIndex = -1;

	/**
	 * Name/value pairs from the data element, appended to the form data and copied into the table
	 * given to collectFormData. A repeated name keeps the last value.
	 */
	public Hashtable data = new Hashtable();

	/**
	 * Icons loaded with cacheicon, keyed by resource name and shared by every MixScene. Nothing in
	 * this class removes an entry, so each cached icon is created once.
	 */
	private static Hashtable imageCache = new Hashtable();
	
	public MixScene(ResponseHandler parser, String url, M2Active owner)
			throws ProcessException, IOException {
		super(parser,url, owner);
	}
	
	/**
	 * Dispatches on the current start tag's name. Text-valued branches step once with next to
	 * reach the text before reading it; elements whose presence is the value (nohistory,
	 * noautofocus) don't step. Names not handled here go to Scene.parseElement. focuseditem text
	 * goes through Integer.parseInt, so non-numeric text throws NumberFormatException out of
	 * parsing.
	 */
	public void parseElement(XmlReader parser) throws ProcessException, IOException {
		if (parser.getName().equals("mixitems")) {
			parseMixItems(parser, items);
		} else if (parser.getName().equals("data")) {
			parseData(parser);
		} else if (parser.getName().equals("title")) {
			parser.next();
			String text = parser.getText();
			// An empty or missing title text leaves title unchanged, so onParsed sets no title
			// unless another element set one.
			if(text != null && !text.equals(""))
				title = new TextItem(null, text, StyleRegistry.titleStyle);
		} else if (parser.getName().equals("titleitem")) {
			// The children are parsed as ordinary items into a scratch Vector. Only the first
			// entry's item becomes the title; its idx and action, and any further entries, are
			// dropped.
			Vector temp = new Vector();
			int event = parser.next();
			// Reads until this element's own end tag; child start tags are parsed as items and
			// every other event is skipped.
			while(event != XmlReader.END_TAG || !parser.getName().equals("titleitem")) {
				if(event == XmlReader.START_TAG) {
					parseItem(parser, temp);
				}
				event = parser.next();
			}
			if(temp.size() > 0)
				title = ((ItemEntry)temp.elementAt(0)).item;
		} else if (parser.getName().equals("subtitle")) {
			parser.next();
			String text = parser.getText();
			if(text != null && !text.equals(""))
				subtitle = new TextItem(null, text, StyleRegistry.subtitleStyle);
		} else if (parser.getName().equals("subtitleitem")) {
			// Same pattern as titleitem: the first parsed child becomes the subtitle.
			Vector temp = new Vector();
			int event = parser.next();
			while(event != XmlReader.END_TAG || !parser.getName().equals("subtitleitem")) {
				if(event == XmlReader.START_TAG) {
					parseItem(parser, temp);
				}
				event = parser.next();
			}
			if(temp.size() > 0)
				subtitle = ((ItemEntry)temp.elementAt(0)).item;
		} else if (parser.getName().equals("style")) {
			parser.next();
			styleName = parser.getText();
		} else if (parser.getName().equals("specialkeypress")) {
			parser.next();
			specialKeyPress = true;
		} else if (parser.getName().equals("emptystring")) {
			parser.next();
			emptyString = parser.getText();
		} else if (parser.getName().equals("nohistory")) {
			noHistory = true;
		} else if (parser.getName().equals("noautofocus")) {
			noAutoFocus = true;
		} else if (parser.getName().equals("focuseditem")) {
			parser.next();
			// Stored as given; onParsed matches it against entry idx values.
			focusedIndex = Integer.parseInt(parser.getText());
		} else if (parser.getName().equals("checksettings")) {
			// Marks the scene as owning the collected setting names; each one is appended to the
			// inherited extraCommands Vector.
			ownsResources = true;
			parseCheckSettings(parser, extraCommands);
		} else
			super.parseElement(parser);
	}
	
	/**
	 * Adds the top-level entries to a given FormItem in ascending idx order, leaving items itself
	 * in parse order. Each entry is set up as in parseContainer, except that this scene, not a
	 * container, handles the commands.
	 */
	public void populateScreen(FormItem parent) {
		ItemEntry entries[] = new ItemEntry[items.size()];
		for(int i = 0; i < items.size(); ++i)
			entries[i] = (ItemEntry)items.elementAt(i);
		
		// A bubble sort on idx that swaps only when the later entry is strictly smaller, so equal
		// idx values keep parse order. Example: idx 3, 1, 2 is 1, 2, 3 after the first pass, which
		// carries the 3 to the end.
		for(int i = items.size() - 1; i > 0; --i) {
			for(int j = 0; j < i; ++j) {
				if(entries[j + 1].idx < entries[j].idx) {
					ItemEntry temp = entries[j + 1];
					entries[j + 1] = entries[j];
					entries[j] = temp;
				}
			}
		}
		
		for(int i = 0; i < entries.length; ++i) {
			ItemEntry e = entries[i];
			// An entry with an action becomes selectable (INTERACTIVE), and its commands are routed to
			// handleCommand.
			if(e.action != null) {
				
				e.item.setMode(Item.INTERACTIVE);
				// Without a cmdlabel the default command is labelled "Select".
				if(e.commandLabel != null)
					e.item.setDefaultCommand(new Command(e.commandLabel, Command.ITEM, 0));
				else
					e.item.setDefaultCommand(new Command("Select", Command.ITEM, 0));
				// Extra commands become further item commands; handleCommand later tells them
				// apart from the default command by identity.
				if(null != e.commands) {
					for(int j = 0; j < e.commands.size(); ++j)
						e.item.addCommand((ContentCommand)e.commands.elementAt(j));
				}
				e.item.setCommandHandler(this);
			} else if(e.item instanceof ThumbListItem || e.item instanceof SpinnerItem) {
				e.item.setMode(Item.PLAIN);
			} else if(e.item instanceof FormChoiceField) {
				
				e.item.setCommandHandler(this);
			}
			
			// Collapsable entries are not appended. They only switch the parent to
			// INTERACTIVE.
			if(!e.collapsable)
				parent.add(e.item);
			else
				parent.setMode(Item.INTERACTIVE);
		}
	}
	
	/**
	 * Finishes the scene after parsing, in one of two modes. With a FormItem, the entries are
	 * added to it and no MixForm exists. With null, a MixForm is built from the title, subtitle,
	 * style and flags and given the entries. Either way queued images start loading. Only the
	 * MixForm mode sets focus and checks readiness, and Scene.onParsed runs last in both.
	 */
	public void onParsed(FormItem screen) throws ProcessException, IOException {

		if(screen != null) {
			activeScreen = screen;
			populateScreen(screen);
			// nextUrl is inherited from Scene and passed on to the FormItem.
			activeScreen.setNextUrl(nextUrl);
		} else {
			// The scene passes itself together with the inherited formPostName and the flags
			// parsed from the page.
			form = MixForm.create(styleName, this, null, formPostName, emptyString, noHistory, specialKeyPress);
			if(noAutoFocus)
				form.disableAutoFocus();
			
			if(this.title != null)
				form.setTitle(title);
			if(this.subtitle != null)
				ScreenHelper.attachItem(form, subtitle);
			
			if(this.items != null)
				form.setItems(items);
		}
		
		// imageLoader must exist before loadPendingImages runs, as that method uses it directly.
		if(pendingImages.size() > 0) {
			imageLoader = new UrlImageLoader();
			loadPendingImages();
		}
		
		// Always false here, so updateReadyState never calls onSceneReady from this path.
		boolean first = false;
		if(screen == null) {
			this.screen = form;
			
			if(focusedIndex != -1) {
				// Converts an idx to a position by walking items in parse order. Example: entries
				// with idx 5, 2, 9 and focusedIndex 9 give position 2; an idx that no entry has
				// gives items.size(), here 3.
				int index = 0;
				Enumeration en = items.elements();
				while(en.hasMoreElements()) {
					ItemEntry e = (ItemEntry)en.nextElement();
					if(e.idx == focusedIndex)
						break;
					++index;
				}
				form.setFocusedIndex(index);
			}
			
			// If some item is still incomplete, pending stays false and a later onImageLoaded call
			// checks again.
			updateReadyState(first);
		}

		// Runs in both modes, after the scene's own screen and focus are in place.
		super.onParsed(screen);
	}

	/**
	 * Sets pending once every top-level item reports complete, and tells the owner only when first
	 * is true. It returns at once when pending is already set, so nothing here notifies twice;
	 * children nested in containers are not checked. synchronized keeps the check and the set of
	 * pending together across callers.
	 */
	public synchronized void updateReadyState(boolean first) {
		if(pending)
			return;
		
		Enumeration en = items.elements();
		while(en.hasMoreElements()) {
			ItemEntry e = (ItemEntry)en.nextElement();
			if(!e.item.isComplete())
				return;
		}

		pending = true;
		if(first)
			owner.onSceneReady(this, sceneUrl);
	}
	
	/**
	 * A NativeScreen or ExternalScreen is not shown through Scene.show; it goes to releaseItem
	 * instead. With no screen the owner reports a fatal error.
	 */
	public void show() {
		if(screen != null) {
			if((screen instanceof NativeScreen) || (screen instanceof ExternalScreen)) {
				releaseItem(screen);
			} else {
				super.show();
			}
		} else
			owner.showFatalError("no screen available!", false);
		
		if(screen != null) {
			for(int i = 0; i < items.size(); ++i) {
			}
		} else
			owner.showFatalError("no screen available", false);
	}
	
	/**
	 * Each helper consumes its element up to the matching end tag and appends at most one entry,
	 * or one per child for collapsable. parseAudioRecorder adds to the scene's items whatever
	 * Vector is passed. Unknown names go to Scene.parseElement.
	 */
	public void parseItem(XmlReader parser, Vector items) throws ProcessException, IOException {
		String name = parser.getName();
	    if (name.equals("textitem")) {
	        parseTextItem(parser, items);
		} else if (name.equals("imageitem")) {
			parseImageItem(parser, items);
		} else if (name.equals("extendedimageitem")) {
		    parseExtendedImageItem(parser, items);
		} else if (name.equals("thumbitem")) {
			parseThumbItem(parser, items);
		} else if (name.equals("choiceitem")) {
			parseChoiceItem(parser, items);
		} else if (name.equals("textfielditem")) {
			parseTextFieldItem(parser, items);
		} else if (name.equals("cacheupdprogress")) {
			parseCacheUpdProgress(parser, items);
		} else if (name.equals("editablepopup")) {
			parseEditablePopup(parser, items);
		} else if (name.equals("container")) {
			parseContainer(parser, items);
		} else if (name.equals("fillitem")) {
			parseFillItem(parser, items);
		} else if (name.equals("datetimeitem")) {
			parseDateTimeItem(parser, items);
		} else if (name.equals("flowlayoutitem")) {
		    parseFlowLayoutItem(parser, items);
		} else if (name.equals("collapsable")) {
			parseCollapsable(parser, items);
		} else if (name.equals("audiorecorder")) {
			parseAudioRecorder(parser);
		} else if (name.equals("fileitem")) {
			parseFileItem(parser, items);
		} else {
	        super.parseElement(parser);
	    }
	}

	/**
	 * Reads idx and name; without an idx nothing is added. The name text becomes the recorder's
	 * path and defaults to "".
	 */
	private void parseAudioRecorder(XmlReader parser) throws ProcessException, IOException {
		int event = parser.next();
		int code = -1;
		String path = "";
		while(event != XmlReader.END_TAG || !parser.getName().equals("audiorecorder")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if (name.equals("idx")) {
					parser.next();
					code = Integer.parseInt(parser.getText());
				} else if (name.equals("name")) {
					parser.next();
					path = parser.getText();
				} else
					super.parseElement(parser);
			}
			event = parser.next();
		}
		
		if(code > -1) {
			AudioRecordItem content = new AudioRecordItem(null, path, StyleRegistry.audioRecorderStyle);
			ItemEntry e = new ItemEntry(content, code, null, null);
			items.addElement(e);
		}
	}
	
	/**
	 * Children land in the caller's Vector beside ordinary entries; only their flag sets them
	 * apart.
	 */
	private void parseCollapsable(XmlReader parser,
			Vector items) throws ProcessException, IOException {
		int event = parser.next();
		// Each child is marked collapsable. This assumes every child element adds exactly one entry;
		// if a child adds none, the flag lands on whatever entry came before it.
		while(event != XmlReader.END_TAG || !parser.getName().equals("collapsable")) {
			if(event == XmlReader.START_TAG) {
				parseItem(parser, items);
				ItemEntry e = (ItemEntry)items.elementAt(items.size() - 1);
				e.collapsable = true;
			}
			event = parser.next();
		}
	}

	/**
	 * Each child start tag is read by parseDataItem, which stops at an item end tag, so children
	 * are expected to be item elements.
	 */
	public void parseData(XmlReader parser) throws ProcessException, IOException {
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("data")) {
			if(event == XmlReader.START_TAG) {
				parseDataItem(parser);
			}
			event = parser.next();
		}
	}
	
	/**
	 * Keeps a pair only when both name and value were found; a pair missing either is dropped
	 * without error.
	 */
	public void parseDataItem(XmlReader parser) throws ProcessException, IOException {
		int event = parser.next();
		String name = null;
		String value = null;
		while(event != XmlReader.END_TAG || !parser.getName().equals("item")) {
			if(event == XmlReader.START_TAG) {
				String tag = parser.getName();
				if (tag.equals("name")) {
					parser.next();
					name = parser.getText();
				} else if (tag.equals("value")) {
					parser.next();
					value = parser.getText();
				}
			}
			event = parser.next();
		}
		
		if(name != null && value != null) {
			data.put(name, value);
		}
	}
	
	/**
	 * Shared by the page level and by containers: children go to the given Vector, so nested items
	 * never reach the scene's items.
	 */
	public void parseMixItems(XmlReader parser, Vector items) throws ProcessException, IOException {
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("mixitems")) {
			if(event == XmlReader.START_TAG) {
				parseItem(parser, items);
			}
			event = parser.next();
		}
	}


	/**
	 * Without an idx, the container and all its parsed children are discarded. Children keep parse
	 * order here; unlike in populateScreen, they are not sorted by idx.
	 */
	public void parseContainer(XmlReader parser, Vector items) throws ProcessException, IOException {
		int code = -1;
		int width = 1, height = 1;
		Vector subItems = new Vector();
		// A name that StyleRegistry doesn't know yields null, and createContainer then falls back
		// to the default container style.
		String styleName = "containerStyle";
		boolean focusFirst = true;
		
		// type is an attribute of the current start tag, so it must be read before next moves past
		// it.
		String type = readStringAttr(parser, "type");
		
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("container")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if (name.equals("mixitems")) {
					parseMixItems(parser, subItems);
				} else if (name.equals("style")) {
					parser.next();
					styleName = parser.getText();
				} else if (name.equals("idx")) {
					parser.next();
					code = Integer.parseInt(parser.getText());
				} else if (name.equals("focusfirst")) {
					parser.next();
					focusFirst = parser.getText().equals("true");
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
		
		if(code != -1) {
			MultiValueField container;
			Style style = null;
			if(null != styleName)
				style = StyleRegistry.getStyle(styleName);
			container = createContainer(type, focusFirst, subItems, style);
			container.setForm(style);

			// Sets up each child like populateScreen, but routes its commands to the container and
			// expands #*...*# tokens in text items.
			for(int j = 0; j < subItems.size(); ++j) {
				ItemEntry e = (ItemEntry)subItems.elementAt(j);
				if(e.action != null) {
					e.item.setMode(Item.INTERACTIVE);
					if(e.commandLabel != null)
						e.item.setDefaultCommand(new Command(e.commandLabel, Command.ITEM, 0));
					else
						e.item.setDefaultCommand(new Command("Select", Command.ITEM, 0));
					if(null != e.commands) {
						for(int k = 0; k < e.commands.size(); ++k)
							e.item.addCommand((ContentCommand)e.commands.elementAt(k));
					}
					e.item.setCommandHandler(container);
				} else if(e.item instanceof ThumbListItem || e.item instanceof SpinnerItem) {
					e.item.setMode(Item.PLAIN);
				} else if(e.item instanceof FormChoiceField) {
					e.item.setCommandHandler(container);
				}
				
				if(e.item instanceof TextItem)
					((TextItem)e.item).setText(expandTokens(((TextItem)e.item).getText()));
				
				if(e.collapsable)
					container.setMode(Item.INTERACTIVE);
				else
					container.add(e.item);
			}
			
			// The container entry carries no action or commands of its own.
			items.addElement(new ItemEntry(container, code, null, null));
		}
	}

	/**
	 * Chooses only on style; type does not affect the result in this class.
	 */
	public MultiValueField createContainer(String type, boolean focusFirst, 
			Vector subItems, Style style) {
		
		if(style == null)
			return new MultiValueField(focusFirst, subItems, 
					this, StyleRegistry.containerStyle);
		else
			return new MultiValueField(focusFirst, subItems, 
					this, style);
	}
	
	/**
	 * Wraps exactly one container. The count check runs before idx is checked, so a fill item
	 * whose container produced no entry (for example one without its own idx) throws
	 * ProcessException even when the fill item has no idx.
	 */
	private void parseFillItem(XmlReader parser, Vector items) throws ProcessException, IOException {
		int code = -1;
		MultiValueField container = null;
		Vector subItems = new Vector();
		String styleName = null;
		
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("fillitem")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if(name.equals("container")) {
					parseContainer(parser, subItems);
				} else if (name.equals("style")) {
					parser.next();
					styleName = parser.getText();
				} else if (name.equals("idx")) {
					parser.next();
					code = Integer.parseInt(parser.getText());
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
		
		if(subItems.size() == 1 && 
				((ItemEntry)subItems.elementAt(0)).item instanceof MultiValueField)
			container = (MultiValueField)((ItemEntry)subItems.elementAt(0)).item;
		else
			throw new ProcessException("fillitem must contain 1 container");
		
		if(code != -1) {
			Style style = null;
			if(null != styleName)
				style = StyleRegistry.getStyle(styleName);
			
			FillItem item;
			if(null == style)
				item = new FillItem(null, container, StyleRegistry.fillItemStyle);
			else
				item = new FillItem(null, container, style);
			items.addElement(new ItemEntry(item, code, null, null));
		}
	}


	/**
	 * Both idx and format are required. tzoffset is parsed as an int, defaults to 0 and goes to
	 * DateLabel unchanged.
	 */
	private void parseDateTimeItem(XmlReader parser, Vector items) throws ProcessException, IOException {
		int code = -1;
		String format = null;
		String styleName = null;
		int offset = 0;
		
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("datetimeitem")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if(name.equals("format")) {
					parser.next();
					format = parser.getText();
				} else if(name.equals("tzoffset")) {
					parser.next();
					offset = Integer.parseInt(parser.getText());
				} else if(name.equals("style")) {
					parser.next();
					styleName = parser.getText();
				} else if(name.equals("idx")) {
					parser.next();
					code = Integer.parseInt(parser.getText());
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
		
		if(code != -1 && format != null) {
			Style style = null;
			if(null != styleName)
				style = StyleRegistry.getStyle(styleName);
			
			DateLabel lb;
			if(style == null) {
				lb = new DateLabel(format, offset, StyleRegistry.dateTimeStyle);
			} else {
				lb = new DateLabel(format, offset, style);
			}
			items.addElement(new ItemEntry(lb, code, null, null));
		}
	}
	
	/**
	 * Builds a TypeaheadList. Through parseChoiceValue, each value child fills three parallel
	 * collections: labels gets the label, values gets the postdata (possibly null) at the same
	 * index, and choices maps the label to its url when one is given.
	 */
	private void parseEditablePopup(XmlReader parser, Vector items) throws ProcessException, IOException {
		int code = -1;
		
		String name = null, defaultText = null, label = null;
		Hashtable choices = new Hashtable();
		Vector values = new Vector();
		Vector labels = new Vector();
		String style = null;
		int maxSize = 100;
		int constraints = 0;
		int width = -1;
		Vector extras = null;
		int forMessages = 0;
		
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("editablepopup")) {
			if(event == XmlReader.START_TAG) {
				String name2 = parser.getName();
				if (name2.equals("name")) {
					parser.next();
					name = parser.getText();
				} else if(name2.equals("idx")) {
					parser.next();
					code = Integer.parseInt(parser.getText());
				} else if(name2.equals("values")) {
				} else if(name2.equals("value")) {
					parseChoiceValue(parser, labels, choices, values);
				} else if(name2.equals("label")) {
					parser.next();
					label = parser.getText();
				} else if (name2.equals("inputmode")) {
					// Stored as forMessages and passed to TypeaheadList in that argument position.
					parser.next();
					forMessages = Integer.parseInt(parser.getText());
				} else if (name2.equals("style")) {
					parser.next();
					style = parser.getText();
				} else if (name2.equals("default")) {
					parser.next();
					defaultText = parser.getText();
				} else if (name2.equals("maxsize")) {
					parser.next();
					maxSize = Integer.parseInt(parser.getText());
				} else if (name2.equals("width")) {
					parser.next();
					width = Integer.parseInt(parser.getText());
				} else if (name2.equals("constraints")) {
					parser.next();
					constraints = Integer.parseInt(parser.getText());
				} else if (name2.equals("commands")) {
					extras = parseItemCommands(parser);
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
		
		// Only idx is required; a missing default becomes "".
		if(code != -1) {
			TypeaheadList item;
			if(style != null) {
				Style config = StyleRegistry.getStyle(style);
				item = new TypeaheadList(label, name, defaultText != null ? defaultText : "", labels, choices, 
						values, maxSize, constraints, width, this, forMessages, config);
			} else {
				item = new TypeaheadList(label, name, defaultText != null ? defaultText : "", labels, choices, 
						values, maxSize, constraints, width, this, forMessages, StyleRegistry.editablePopupStyle);
			}
			
			ItemEntry e = new ItemEntry(item, code, null, null);
			if(extras != null)
				e.commands = extras;
			items.addElement(e);
		}
	}
	
	/**
	 * Appends nothing for a value with no label, which keeps the label and postdata Vectors the
	 * same length. The caller's argument order decides which Vector gets what: parseEditablePopup
	 * passes its label list first.
	 */
	private void parseChoiceValue(XmlReader parser, Vector values, 
			Hashtable choices, Vector postData) throws ProcessException, IOException {
		
		String label = null;
		String url = null;
		String postdata = null;
		
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("value")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if (name.equals("label")) {
					parser.next();
					label = parser.getText();
				} else if(name.equals("url")) {
					parser.next();
					url = parser.getText();
				} else if(name.equals("postdata")) {
					parser.next();
					postdata = parser.getText();
				}
			}

			event = parser.next();
		}
		
		if(label != null) {
			values.addElement(label);
			postData.addElement(postdata);
			if(url != null)
				choices.put(label, url);
		}
	}

	/**
	 * A flow layout item becomes a SmileyPicker when <editable> is present and a RichTextItem
	 * otherwise. Flags are set simply by the presence of their element.
	 */
	private void parseFlowLayoutItem(XmlReader parser, Vector items) throws ProcessException, IOException {
		// url may come from a url text or a command element, and the later of the two replaces the
		// earlier. name text becomes the picker's type. maxsize, inputmode and constraints default
		// to -1, 0 and -1.
		int code = -1;
		String style = null;
		
		Vector subItems = null;
		boolean filterController = false;
		boolean popup = false;
		boolean smilies = false;
		Vector albums = null;
		Vector extras = null;
		int maxSize = -1;
		int editable = 0;
		int inputMode = 0;
		boolean multiline = false;
		boolean passw = false;
		int focusFirst = 1;
		int inputC = -1;
		String label = null;
		String type = "";
		Object url = null;

		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("flowlayoutitem")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if (name.equals("idx")) {
					parser.next();
					code = Integer.parseInt(parser.getText());
				} else if(name.equals("content")) {
					subItems = RichTextFlow.parseContent(this, parser);
				} else if(name.equals("commands")) {
					extras = new Vector();
					parseCommandList(parser, extras);
				} else if(name.equals("albums")) {
					albums = new Vector();
					parseAlbums(parser, albums);
				} else if(name.equals("maxsize")) {
					parser.next();
					maxSize = Integer.parseInt(parser.getText());
				} else if(name.equals("popup")) {
					popup = true;
				} else if(name.equals("password")) {
					passw = true;
				} else if(name.equals("editable")) {
					editable = 1;
				} else if(name.equals("filtercontroller")) {
					filterController = true;
				} else if(name.equals("smilies")) {
					smilies = true;
				} else if(name.equals("multiline")) {
					multiline = true;
				} else if (name.equals("inputmode")) {
					parser.next();
					inputMode = Integer.parseInt(parser.getText());
				} else if (name.equals("constraints")) {
					parser.next();
					inputC = Integer.parseInt(parser.getText());
				} else if (name.equals("style")) {
					parser.next();
					style = parser.getText();
				} else if (name.equals("url")) {
					parser.next();
					url = parser.getText();
				} else if (name.equals("command")) {
					url = parseCommand(parser);
				} else if (name.equals("label")) {
					parser.next();
					label = parser.getText();
				} else if (name.equals("name")) {
					parser.next();
					type = parser.getText();
				} else if (name.equals("nointeraction")) {
				    focusFirst = 0;
				} else {
				    super.parseElement(parser);
				}
			}
			event = parser.next();
		}
		
		if(code != -1) {
			// A missing content element gives an empty list.
			if(subItems == null) {
				subItems = new Vector();
			}
			
			Style config = null;
			if(null != style)
				config = StyleRegistry.getStyle(style);
			
			Item container;
			// An unknown style name is logged, and the default flow layout style is used.
			if(null == config) {
				if(null != style) {
					Log.log("error", "com.service2media.m2active.MixScene", 1362, "Style " + style, " doesn't exist, falling back to default");
				}
				if(editable != 0)
					container = new SmileyPicker(label, type, subItems, inputC, smilies, albums, filterController, multiline, passw, inputMode, maxSize, StyleRegistry.flowLayoutStyle);
				else
					container = new RichTextItem(label, subItems, StyleRegistry.flowLayoutStyle);

			} else {
				if(editable != 0)
					container = new SmileyPicker(label, type, subItems, inputC, smilies, albums, filterController, multiline, passw, inputMode, maxSize, config);
				else
					container = new RichTextItem(label, subItems, config);
			}

			// With "nointeraction" present the item is made PLAIN.
			if(focusFirst == 0) {
				container.setMode(Item.PLAIN);
			}
			// This constructor also takes the extra commands, unlike the four-argument one used by
			// the plainer items.
			ItemEntry entry = new ItemEntry(container, code, url, null, extras);
			entry.popup = popup;
			items.addElement(entry);
		}
	}

	/**
	 * Reads until the albums end tag or the end of the document. baseurl applies only to albums
	 * after it: with baseurl "base/" first, album id "a1" becomes "base/a1", while an album listed
	 * before it keeps "a1".
	 */
	private void parseAlbums(XmlReader parser, Vector albums) throws ProcessException, IOException {
		String baseurl = "";
		int event = parser.next();
		while (event != XmlReader.END_DOCUMENT) {

			if (event == XmlReader.START_TAG) {
				if (parser.getName().equals("album")) {
					albums.addElement(parseAlbum(parser, baseurl));
				} else if (parser.getName().equals("baseurl")) {
					parser.next();
					baseurl = parser.getText();
				}
            }
			if (event == XmlReader.END_TAG && parser.getName().equals("albums")) {
				break;
			}
			event = parser.next();
		}
	}

	/**
	 * Reads title, id and count until the album end tag; missing parts default to "", "" and 0.
	 * These title elements are read here and never reach parseElement's page title.
	 */
	private ResourceRef parseAlbum(XmlReader parser, String baseurl) throws ProcessException, IOException {
		String title = "";
		String id = "";
		int count = 0;
		int event = parser.next();

		while (event != XmlReader.END_DOCUMENT) {
			if (event == XmlReader.START_TAG) {
				if (parser.getName().equals("title")) {
					parser.next();
					title = parser.getText();
				} else if (parser.getName().equals("id")) {
					parser.next();
					id = parser.getText();
				} else if (parser.getName().equals("count")) {
					parser.next();
					count = Integer.parseInt(parser.getText());
				}
			}
			if (event == XmlReader.END_TAG && parser.getName().equals("album")) {
				break;
            } 
			event = parser.next();
        }
		return new ResourceRef(title, baseurl + id, count);
	}

	/**
	 * Builds an IconItem; idx and a line are required, and a later line replaces an earlier one.
	 * With no usable style, a url or command selects interactivetextstyle; otherwise
	 * normaltextstyle is used.
	 */
	private void parseTextItem(XmlReader parser, Vector items) throws ProcessException, IOException {
		StyledText st = null;
		Object url = null;
		String cmdLabel = null;
		
		String style = null;
		String label = null;
		String image = null;
		int code = -1;
		
		Colour notselbgcolor = null;
		Colour selbgcolor = null;
		
		boolean popup = false;
		boolean isCachedIcon = false;
		Vector extras = null;
		
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("textitem")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if (name.equals("line")) {
					st = parseText(parser);
				} else if (name.equals("idx")) {
					parser.next();
					code = Integer.parseInt(parser.getText());
				} else if (name.equals("style")) {
					parser.next();
					style = parser.getText();
				} else if (name.equals("url")) {
					parser.next();
					url = parser.getText();
				} else if (name.equals("icon")) {
					parser.next();
					image = parser.getText();
				} else if (name.equals("command")) {
					url = parseCommand(parser);
				} else if (name.equals("commands")) {
					extras = new Vector();
					parseCommandList(parser, extras);
				} else if (name.equals("label")) {
					parser.next();
					label = parser.getText();
				} else if (name.equals("popup")) {
					popup = true;
				} else if (name.equals("cacheicon")) {
					isCachedIcon = true;
				} else if (name.equals("cmdlabel")) {
					parser.next();
					cmdLabel = parser.getText();
				} else if(parser.getName().equals("notselbgcolor")) {
					notselbgcolor = parseColor(parser);
				} else if(parser.getName().equals("selbgcolor")) {
					selbgcolor = parseColor(parser);
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
		
		if(code > -1 && st != null) {
			Style config = null;
			if(style != null)
				config = StyleRegistry.getStyle(style);
			
			if(config == null) {
				if(url != null)
					config = StyleRegistry.getStyle("interactivetextstyle");
				else
					config = StyleRegistry.getStyle("normaltextstyle");
			}
			
			boolean hasurl = url != null;
			Image contImg = null;
			// The icon is a resource name given to Image.createImage. With cacheicon, the image
			// created first is reused by every later item and scene that names it.
			if(image != null) {
				try {
					if (isCachedIcon) {
						contImg = (Image)imageCache.get(image);
						
						if (contImg == null) {
							contImg = Image.createImage(image);
							imageCache.put(image, contImg);
						}
					} else {
						contImg = Image.createImage(image);
					}
				} catch(IOException e) {
					// a missing icon leaves the item without one; the rest of the page is parsed
				}
			}
			
			Item item = new IconItem(label, st.text, contImg, config);
			// Only items with a url or command become selectable.
			item.setMode(hasurl ? Item.INTERACTIVE : Item.PLAIN);
			

			// A value of -1 or null in StyledText means the style setting leaves that property
			// alone. color holds the colour and align the alignment (see Scene.parseText).
			if(st.color != -1)
				((TextItem)item).setTextColor(st.color);
			if(st.align != -1)
				item.setLayout(st.align);
			if(st.font != null)
				((TextItem)item).setFont(st.font);
			if(st.bitmapFont != null)
				((TextItem)item).setTextStyle(st.bitmapFont);

			// Colours apply only when given; otherwise the style's own remain.
			if(notselbgcolor != null)
				item.setBackground(notselbgcolor);
			if(selbgcolor != null) {
				item.setSelectedBackground(selbgcolor);
			}
				
			// The action is either the url String or the parsed command, and handleCommand runs
			// either kind.
			ItemEntry entry = new ItemEntry(item, code, url, cmdLabel, extras);
			entry.popup = popup;
			items.addElement(entry);
			item = null;
		}
	}

	
	/**
	 * If the image can be created from a local resource, it is used at once. Otherwise a
	 * SpinnerItem placeholder goes in and the url is queued in pendingImages.
	 */
	private void parseImageItem(XmlReader parser, Vector vecBlock) throws ProcessException, IOException {
		// The img text is tried first as a local resource. url and command give the action,
		// cmdlabel the default command label, and style is stored on the scene.
		String url = null;
		int code = -1;
		Object action = null;
		String layout = null;
		String label = null;
		
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("imageitem")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if (name.equals("img")) {
					parser.next();
					url = parser.getText();
				} else if (name.equals("idx")) {
					parser.next();
					code = Integer.parseInt(parser.getText());
				} else if (name.equals("layout")) {
					parser.next();
					layout = parser.getText();
				} else if (name.equals("url")) {
					parser.next();
					action = parser.getText();
				} else if (name.equals("command")) {
					action = parseCommand(parser);
				} else if (name.equals("cmdlabel")) {
					parser.next();
					label = parser.getText();
				} else if (name.equals("style")) {
					parser.next();
					imageStyle = parser.getText();
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
		
		if(code > -1 && url != null) {
			Image img = null;
			Item bs = null;
			
			boolean imageAvail = true;
			try {
				img = Image.createImage(url);
			} catch(IOException e) {
				int percentage = 100;
				// placeholder at 80% of the 240 pixel screen width until the image is loaded
				bs = new SpinnerItem(240 * 80 / percentage, 60);
				imageAvail = false;
			}
			
			// A missing value, or any value other than left or right, centres the image; the same
			// text is queued for onImageLoaded.
			if(layout == null)
				layout = "center";

			if(bs == null) {
			
				if(layout.equals("left")) {
					bs = new ImageLabel(null, img, 0, null, StyleRegistry.leftImageStyle);
				} else if(layout.equals("right")) {
					bs = new ImageLabel(null, img, 0, null, StyleRegistry.rightImageStyle);
				} else {
					bs = new ImageLabel(null, img, 0, null, StyleRegistry.centerImageStyle);
				}
			}
			
			// The placeholder entry goes into the Vector now; onImageLoaded later swaps the item
			// inside this same entry.
			ItemEntry image = new ItemEntry(bs, code, action, label);
			vecBlock.addElement(image);
			
			// The queued url is the same string later passed as referenceKey to onImageLoaded. A
			// duplicate url replaces the earlier entry, so only the last placeholder using that
			// url gets swapped.
			if(!imageAvail) {
				pendingImages.put(url, image);
				imageLayouts.put(url, layout);
			} else
				bs = null;
		}
	}
	
	private void parseExtendedImageItem(XmlReader parser, Vector vecBlock) throws ProcessException, IOException {
		// Requires idx and img; hover is an optional second url.
		String url = null;
		String hoverImage = null;
		int key = -1;
		Object action = null;
		String layout = null;
		String label = null;
		
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("extendedimageitem")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if (name.equals("img")) {
					parser.next();
					url = parser.getText();
				} else if (name.equals("hover")) {
					parser.next();
					hoverImage = parser.getText();
				} else if(name.equals("idx")) {
					parser.next();
					key = Integer.parseInt(parser.getText());
				} else if (name.equals("layout")) {
					parser.next();
					layout = parser.getText();
				} else if (name.equals("url")) {
					parser.next();
					action = parser.getText();
				} else if (name.equals("command")) {
					action = parseCommand(parser);
				} else if (name.equals("cmdlabel")) {
					parser.next();
					label = parser.getText();
				} else if (name.equals("style")) {
					parser.next();
					imageStyle = parser.getText();
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
		
		// ImageItem is handed the urls themselves, so no image is loaded or queued here.
		if(key > -1 && url != null) {
			if(layout == null)
				layout = "center";

			ImageItem content;
			if(layout.equals("left")) {
				content = new ImageItem(null, url, hoverImage, 0, null, StyleRegistry.leftImageStyle);
			} else if(layout.equals("right")) {
				content = new ImageItem(null, url, hoverImage, 0, null, StyleRegistry.rightImageStyle);
			} else {
				content = new ImageItem(null, url, hoverImage, 0, null, StyleRegistry.centerImageStyle);
			}
			ItemEntry item = new ItemEntry(content, key, action, label);
			vecBlock.addElement(item);
		}
	}

	/**
	 * Each block appends its lines, in order, to one StyledText list for the thumb item. The style
	 * is looked up by name inside ThumbListItem.create and defaults to thumblistitemstyle. Only
	 * idx is required, so a thumb item with no blocks is still built.
	 */
	private void parseThumbItem(XmlReader parser, Vector vecBlock) throws ProcessException, IOException {
		Vector ms = new Vector();
		Object url = null;
		String cmdLabel = null;
		boolean flowUnder = false;
		boolean flowkeepalign = false;
		int code = -1;
		String thumb = null;
		String style = "thumblistitemstyle";
		int width = -1;
		int align = -1;
		Colour notselbgcolor = null;
		Colour selbgcolor = null;
		Vector extras = null;
		
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("thumbitem")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if (name.equals("block")) {
					parseBlock(parser, ms);
				} else if (name.equals("style")) {
					parser.next();
					style = parser.getText();
				} else if (name.equals("idx")) {
					parser.next();
					code = Integer.parseInt(parser.getText());
				} else if (name.equals("url")) {
					parser.next();
					url = parser.getText();
				} else if (name.equals("command")) {
					url = parseCommand(parser);
				} else if (name.equals("cmdlabel")) {
					parser.next();
					cmdLabel = parser.getText();
				} else if (name.equals("thumb")) {
					parser.next();
					thumb = parser.getText();
				} else if (name.equals("align")) {
					parser.next();
					align = Integer.parseInt(parser.getText());
				} else if (name.equals("width")) {
					parser.next();
					width = Integer.parseInt(parser.getText());
				} else if (name.equals("flowunder")) {
					parser.next();
					flowUnder = true;
				} else if (name.equals("flowkeepalign")) {
					parser.next();
					flowkeepalign = true;
				} else if(parser.getName().equals("notselbgcolor")) {
					notselbgcolor = parseColor(parser);
				} else if(parser.getName().equals("selbgcolor")) {
					selbgcolor = parseColor(parser);
				} else if(parser.getName().equals("commands")) {
					extras = parseItemCommands(parser);
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
		
		if(code > -1) {
		
			Item ti = ThumbListItem.create(style, ms, thumb, flowUnder, flowkeepalign, align);
			
			if(notselbgcolor != null)
				ti.setBackground(notselbgcolor);
			if(selbgcolor != null)
				ti.setSelectedBackground(selbgcolor);
			vecBlock.addElement(new ItemEntry(ti, code, url, cmdLabel, extras));
			ti = null;
		}
	}
    /**
     * Collects command elements until the commands end tag. Other children go through this class's
     * parseElement, not Scene's, so a page-level name there, such as style, changes the scene
     * itself.
     */
    private Vector parseItemCommands(XmlReader parser) throws ProcessException, IOException {
		Vector ret = new Vector();
		int event = parser.next();
		while (event != XmlReader.END_DOCUMENT) {
			if (event == XmlReader.START_TAG) {
				if (parser.getName().equals("command")) {
					ret.addElement(parseCommand(parser));
				} else {
					parseElement(parser);
				}
			}
			if (event == XmlReader.END_TAG && parser.getName().equals("commands")) {
				return ret;
			}
			event = parser.next();
		}
		return ret;
		
	}

	/**
	 * Each line inside a block becomes one StyledText.
	 */
	private void parseBlock(XmlReader parser, Vector vecText) throws ProcessException, IOException {
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("block")) {
			if(event == XmlReader.START_TAG) {
				if (parser.getName().equals("line")) {
					StyledText st = parseText(parser);
					vecText.addElement(st);
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
	}

	/**
	 * Builds a FormChoiceField and records it in namedChoices under its name. It needs an idx, a type,
	 * a name and at least one value.
	 */
	private void parseChoiceItem(XmlReader parser, Vector vecBlock) throws ProcessException, IOException {
		// type selects the Choice kind and the default style among exclusive, multiple, popup and
		// implicit. A command marked autoclose becomes the entry's action; all others stay extra
		// commands.
		String name = null, type = null, label = null, itemStyle = null;
		String labelstyle = null;
		boolean mandatory = false, storevalue = false, checked = false;
		boolean autoSelect = false;
		Vector values = new Vector(), commands = new Vector();
		int code = -1, selectedIndex = -1;
		Command defaultCommand = null;
		boolean defaultNeeded = true;
		
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("choiceitem")) {
			if(event == XmlReader.START_TAG) {
				String tag = parser.getName();
				
				if (tag.equals("label")) {
					parser.next();
					label = parser.getText();
				} else if (tag.equals("idx")) {
					parser.next();
					code = Integer.parseInt(parser.getText());
				} else if (tag.equals("selectedindex")) {
					parser.next();
					selectedIndex = Integer.parseInt(parser.getText());
				} else if (tag.equals("type")) {
					parser.next();
					type = parser.getText();
				} else if (tag.equals("values")) {
					parseValues(parser, values);
				} else if (tag.equals("commands")) {
					parseCommandList(parser, commands);
				} else if (tag.equals("name")) {
					parser.next();
					name = parser.getText();
				} else if (tag.equals("mandatory")) {
					mandatory = true;
				} else if (tag.equals("nodefault")) {
					defaultNeeded = false;
				} else if (tag.equals("storevalue")) {
					storevalue = true;
				} else if (tag.equals("checked")) {
					checked = true;
				} else if (tag.equals("focusfirst")) {
					int focusfirst = 1;
				} else if (tag.equals("autoselect")) {
					autoSelect = true;
				} else if (tag.equals("itemstyle")) {
					parser.next();
					itemStyle = parser.getText();
				} else if (tag.equals("style")) {
					parser.next();
					labelstyle = parser.getText();
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
		
		if(code > -1 && type != null && name != null && values.size() > 0) {
			FormChoiceField choiceItem = null;
			String arr[] = null;
			// Without itemstyle, the values go straight to the constructor; with it, the field
			// starts empty and each value is appended later in that style.
			if(itemStyle == null) {
				arr = new String[values.size()];
				for(int i = 0; i < arr.length; ++i)
					arr[i] = (String)values.elementAt(i);
			} else {
				arr = new String[0];
			}
			
			Style labelStyle = null;
			if(null != labelstyle) {
				labelStyle = StyleRegistry.getStyle(labelstyle);
			}
			
			if(null == labelStyle) {
				if(type.equals("exclusive")) {
					choiceItem = new FormChoiceField(label, Choice.EXCLUSIVE, 
						arr, name, mandatory, storevalue, checked, false, defaultNeeded, autoSelect, StyleRegistry.exclusiveChoiceStyle);
				} else if(type.equals("multiple")) {
					choiceItem = new FormChoiceField(label, Choice.MULTIPLE,
						arr, name, mandatory, storevalue, checked, false, defaultNeeded, autoSelect, StyleRegistry.multipleChoiceStyle);
				} else if(type.equals("popup")) {
					choiceItem = new FormChoiceField(label, Choice.POPUP, 
						arr, name, mandatory, storevalue, checked, false, defaultNeeded, autoSelect, StyleRegistry.popupChoiceStyle);
				} else if(type.equals("implicit")) {
					// Implicit lists pass true in the eighth argument and never autoselect.
					choiceItem = new FormChoiceField(label, Choice.IMPLICIT, 
						arr, name, mandatory, storevalue, checked, true, defaultNeeded, false, StyleRegistry.implicitChoiceStyle);
				}
			} else {
				if(type.equals("exclusive")) {
					choiceItem = new FormChoiceField(label, Choice.EXCLUSIVE, 
						arr, name, mandatory, storevalue, checked, false, defaultNeeded, autoSelect, labelStyle);
				} else if(type.equals("multiple")) {
					choiceItem = new FormChoiceField(label, Choice.MULTIPLE,
						arr, name, mandatory, storevalue, checked, false, defaultNeeded, autoSelect, labelStyle);
				} else if(type.equals("popup")) {
					choiceItem = new FormChoiceField(label, Choice.POPUP, 
						arr, name, mandatory, storevalue, checked, false, defaultNeeded, autoSelect, labelStyle);
				} else if(type.equals("implicit")) {
					choiceItem = new FormChoiceField(label, Choice.IMPLICIT, 
						arr, name, mandatory, storevalue, checked, true, defaultNeeded, false, labelStyle);
				}
			}
			
			if(null != itemStyle) {
			
				
				Style style = StyleRegistry.getStyle(itemStyle);
				ChoiceElement choiceElements[] = new ChoiceElement[values.size()];
				
				for(int i = 0; i < values.size(); ++i) {
					
					String content = (String)values.elementAt(i);
					
					choiceItem.appendLabel(content, null, style);
				}
				
				// With itemstyle, and unless nodefault is present, popup, exclusive and implicit
				// fields select the first value here.
				if(defaultNeeded && (type.equals("popup") || type.equals("exclusive") || type.equals("implicit"))) {
					choiceItem.setItemSelected(0, true);
				}
				choiceItem.requestLayout();
			}
			
			if(choiceItem != null) {
				Vector extras = new Vector();
				// If several autoclose commands are present, the last one wins. With none, the
				// action stays null, and populateScreen handles the field by its type instead.
				Enumeration en = commands.elements();
				while(en.hasMoreElements()) {
					Command cmd = (Command)en.nextElement();
					if(cmd instanceof ContentCommand && ((ContentCommand)cmd).isAutoClose())
						defaultCommand = cmd;
					else
						extras.addElement(cmd);
				}
				vecBlock.addElement(new ItemEntry(choiceItem, code, defaultCommand, null, extras));
				namedChoices.put(name, choiceItem);
				
				// Applied after any default selection; the number is a position among the values.
				if(selectedIndex != -1)
					choiceItem.setItemSelected(selectedIndex, true);
			}
		}
	}

	/**
	 * Each value text is copied into a new String and appended in document order.
	 */
	private void parseValues(XmlReader parser, Vector vecValues) throws ProcessException, IOException {
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("values")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if (name.equals("value")) {
					parser.next();
					vecValues.addElement(new String(parser.getText()));
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
	}

	/**
	 * features is the scene's extraCommands here; each setting text is appended in order.
	 */
	private void parseCheckSettings(XmlReader parser, Vector features) throws ProcessException, IOException {
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("checksettings")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if (name.equals("setting")) {
					parser.next();
					features.addElement(new String(parser.getText()));
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
	}
	
	/**
	 * Unlike parseItemCommands, other children go to Scene.parseElement, and only the commands end
	 * tag stops the loop.
	 */
	private void parseCommandList(XmlReader parser, Vector vecCommands) throws ProcessException, IOException {
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("commands")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if (name.equals("command")) {
					vecCommands.addElement(parseCommand(parser));
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
	}

	
	/**
	 * Builds a FormTextField; idx and name are required. Flag elements (autonext, mandatory,
	 * filtercontroller, native, labelnewline, storevalue) count by presence, and native turns the
	 * special key box off. Defaults are a max size of 100, TextField.ANY, width -1 and input mode
	 * -1.
	 */
	private void parseTextFieldItem(XmlReader parser, Vector vecBlock) throws ProcessException, IOException {
		int code = -1;
		String name = null;
		int length = 100;
		int constraints = TextField.ANY;
		String defaultText = "";
		String label = null;
		int width = -1;
		boolean labelNewLine = false;
		int inputMode = -1;
		boolean specialKeyBox = true;
		String inputPattern = null;
		boolean mandatory = false;
		boolean storevalue = false;
		boolean filterController = false;
		String style = null;
		boolean autoNext = false;
		Vector extras = null;
		
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("textfielditem")) {
			if(event == XmlReader.START_TAG) {
				String name2 = parser.getName();
				if (name2.equals("name")) {
					parser.next();
					name = parser.getText();
				} else if (name2.equals("idx")) {
					parser.next();
					code = Integer.parseInt(parser.getText());
				} else if (name2.equals("autonext")) {
					parser.next();
					autoNext = true;					
				} else if (name2.equals("label")) {
					parser.next();
					label = parser.getText();
				} else if (name2.equals("text")) {
					parser.next();
					defaultText = parser.getText();
				} else if (name2.equals("maxsize")) {
					parser.next();
					length = Integer.parseInt(parser.getText());
				} else if (name2.equals("width")) {
					parser.next();
					width = Integer.parseInt(parser.getText());
				} else if (name2.equals("constraints")) {
					parser.next();
					constraints = Integer.parseInt(parser.getText());
				} else if (name2.equals("mandatory")) {
					parser.next();
					mandatory = true;
				} else if (name2.equals("filtercontroller")) {
					parser.next();
					filterController = true;
				} else if (name2.equals("native")) {
					parser.next();
					specialKeyBox = false;
				} else if (name2.equals("inputmode")) {
					parser.next();
					inputMode = Integer.parseInt(parser.getText());
				} else if (name2.equals("inputpattern")) {
					parser.next();
					inputPattern = parser.getText();
				} else if (name2.equals("labelnewline")) {
					parser.next();
					labelNewLine = true;
				} else if (name2.equals("storevalue")) {
					parser.next();
					storevalue = true;					
				} else if (name2.equals("style")) {
					parser.next();
					style = parser.getText();
				} else if (name2.equals("commands")) {
					extras = parseItemCommands(parser);
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
		
		if(code > -1 && name != null) {
			FormTextField item;
			if(defaultText == null)
				defaultText = "";
			
			if(style == null)
				item = new FormTextField(label, defaultText, length, constraints, name, mandatory, 
					specialKeyBox, width, labelNewLine, inputMode, inputPattern, autoNext, storevalue, 
					filterController, this, StyleRegistry.textFieldStyle);
			else
				item = new FormTextField(label, defaultText, length, constraints, name, mandatory, 
					specialKeyBox, width, labelNewLine, inputMode, inputPattern, autoNext, storevalue, 
					filterController, this, StyleRegistry.getStyle(style));

			ItemEntry e = new ItemEntry(item, code, null, null);
			if(extras != null)
				e.commands = extras;
			vecBlock.addElement(e);
		}
	}

	/**
	 * The gauge is also stored in the inherited progress field, so a page with two of them keeps
	 * only the last there.
	 */
	private void parseCacheUpdProgress(XmlReader parser, Vector vecBlock) throws ProcessException, IOException {
		String label = null;
		int key = -1;
		
		int event = parser.next();
		while(event != XmlReader.END_TAG || !parser.getName().equals("cacheupdprogress")) {
			if(event == XmlReader.START_TAG) {
				String name = parser.getName();
				if (name.equals("idx")) {
					parser.next();
					key = Integer.parseInt(parser.getText());
				} else if (name.equals("label")) {
					parser.next();
					label = parser.getText();
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
		
		if(key > -1) {
			progress = new ProgressGauge(label, false, -1, 2, StyleRegistry.progressStyle);
			vecBlock.addElement(new ItemEntry(progress, key, null, null));
		}
	}
	
	/**
	 * type is parsed as a byte and given to FileEntry unchanged. The path saved under source +
	 * "-file-1" is read back as the initial file; a missing source makes that key "null-file-1".
	 */
	private void parseFileItem(XmlReader parser, Vector vecBlock)
			throws ProcessException, IOException {
		int key = -1;
		String source = null;
		byte type = -1;
		
		int event = parser.next();
		while (event != XmlReader.END_TAG || !parser.getName().equals("fileitem")) {
			if (event == XmlReader.START_TAG) {
				String name = parser.getName();
				if (name.equals("idx")) {
					parser.next();
					key = Integer.parseInt(parser.getText());
				} else if (name.equals("source")) {
					parser.next();
					source = parser.getText();
				} else if (name.equals("type")) {
					parser.next();
					type = Byte.parseByte(parser.getText());
				} else {
					super.parseElement(parser);
				}
			}
			event = parser.next();
		}
		
		if (key > -1) {
			HttpConnectionManager httpm = HttpConnectionManager.getInstance();
			String cookie = (String) httpm.savedCookies.get(source 	+ "-file-1");
			FileEntry fileScreen = new FileEntry(null, type, "", cookie, "");
			fileScreen.showPreview();
			// Focusable: selecting the item opens a browser in the mode its type names
			// (handleCommand); the choice comes back to onSelected. Its "Select" is the one the
			// scene gives entries with a payload, not the browser row's own.
			fileScreen.listItem.removeCommand(fileScreen.listItem.itemCommand);
			fileScreen.listItem.mode = Item.INTERACTIVE;
			fileScreen.listItem.setCommandHandler(this);
			fileSource = source;
			this.fileScreen = fileScreen;
			vecBlock.addElement(new ItemEntry(fileScreen.listItem, key, fileScreen ,null));
		}
	}

	/** Entries per page of the fileitem's browser, its page links included. */
	private static final int FILE_PAGE_SIZE = 5;

	/** The browser's choice: kept under the fileitem's key, shown in the item, and the page shown again. */
	public void onSelected(String path) {
		// Same key that parseFileItem reads, so the page built again starts from this path.
		HttpConnectionManager.getInstance().savedCookies.put(fileSource + "-file-1", path);
		fileScreen.fileName = path;
		fileScreen.showPreview();
		// show puts this scene's screen back in place of the browser.
		show();
	}

	/**
	 * A cancelled browse leaves the stored path and the preview as they were.
	 */
	public void onCancelled() {
		show();
	}
    
	/**
	 * Runs the command of an item on the page. A command that belongs to the entry's commands is run
	 * through the scene. Otherwise the entry's own action runs: a ContentCommand is executed, or a
	 * String is loaded as a url.
	 */
	public void handleCommand(Command command, Item button) {
		if(button != null) {
			// Editing stops before the command runs, whatever the command.
			if(button.isEditing())
				button.stopEditing();
					
			ItemEntry entry = findItem(items, button);
			
			if(entry.item == button) {
				
				// Commands are matched by identity against the entry's extra commands. Any other
				// command, including the default one, falls through to the entry's action.
				if(entry.commands != null) {
					for(int j = 0; j < entry.commands.size(); ++j) {
						ContentCommand c = (ContentCommand)entry.commands.elementAt(j);
						if(c == command) {
							// A matched extra command runs through Scene.commandAction with no
							// displayable.
							super.commandAction(c, null);
							return;
						}
					}
				}
				
				if(entry.action instanceof ContentCommand) {
					super.commandAction((ContentCommand)entry.action, null);
				} else if(entry.action instanceof String) {
					owner.loadUrl((String)entry.action);
				} else if(entry.action instanceof FileEntry) {
					// The browser gets the scene as its listener and shows FILE_PAGE_SIZE rows per
					// page.
					StyleRegistry.setCurrent(display, new FileBrowser(this, ((FileEntry)entry.action).mode, (byte)0, FILE_PAGE_SIZE));
				}
			}			
		}
	}

	/**
	 * Depth-first search for the entry whose item is the given item. It looks inside
	 * MultiValueField and FillItem children, and the first match wins.
	 */
	private ItemEntry findItem(Vector items, Item item) {
		for(int i = 0; i < items.size(); ++i) {
			ItemEntry ent = (ItemEntry)items.elementAt(i);
			if(ent != null && ent.item == item)
				return ent;
			if(ent != null && ent.item instanceof MultiValueField) {
				ItemEntry sub = findItem(((MultiValueField)ent.item).getChildren(), item);
				if(sub != null)
					return sub;
			} else if(ent != null && ent.item instanceof FillItem) {
				ItemEntry sub = findItem(((FillItem)ent.item).getContentEntries(), item);
				if(sub != null)
					return sub;
			}
		}
		return null;
	}

	/**
	 * Replaces the placeholder of referenceKey with the loaded image. It then removes the key from
	 * both tables, asks for the next image and checks readiness again. Calls after dispose are
	 * ignored.
	 */
	public void onImageLoaded(Image image, String referenceKey) {
		if(disposed)
			return;
		
		ItemEntry rep = (ItemEntry)pendingImages.get(referenceKey);
		
		String layoutString = (String) imageLayouts.get(referenceKey);
		Item bs = null;
		
		// Without a layout, the key is dropped from both tables, and loadPendingImages is not
		// called again from this path.
		if(layoutString == null) {
			Log.log("error", "com.service2media.m2active.MixScene", 3115, "MixScene.imageLoaded layoutString = NULL remove url and layout for url", referenceKey);
			pendingImages.remove(referenceKey);
			imageLayouts.remove(referenceKey);
			return;
		}
		
		if(layoutString.equals("left")) {
			bs = new ImageLabel(null, image, 0, null, StyleRegistry.leftImageStyle);
		} else if(layoutString.equals("right")) {
			bs = new ImageLabel(null, image, 0, null, StyleRegistry.rightImageStyle);
		} else {
			bs = new ImageLabel(null, image, 0, null, StyleRegistry.centerImageStyle);
		}

		// The placeholder is kept because it is needed to find its slot in the parent.
		Item old_bs = rep.item;
		
		if(rep.item instanceof SpinnerItem) {
			((SpinnerItem)rep.item).release();
		}
		
		
		// Only a placeholder already inside a FormItem is swapped; rep.item changes only in this
		// branch.
		if(old_bs.parent != null && old_bs.parent instanceof FormItem) {

			FormItem parent = (FormItem)old_bs.parent;
			rep.item = bs;
			if(parent != null) {
				// The parent is scanned for the placeholder by identity. prepareItem sets up the
				// new ImageLabel (mode, default command, handler) before it takes the same slot.
				for(int i = 0; i < parent.size(); ++i) {
					if(parent.getItem(i) == old_bs) {
						prepareItem(rep);
						
						parent.setItem(i, rep.item);
					}
				}
			} else {
				form.updateItem(rep, old_bs);
			}

		}

		// Both tables lose the key before the next load starts, so loadPendingImages can't pick it
		// again. Each image available at once re-enters this method through loadPendingImages, so
		// a run of such images nests one call deeper per image.
		pendingImages.remove(referenceKey);
		imageLayouts.remove(referenceKey);
		loadPendingImages();
		// Once onParsed has built the screen, a scene parked until its items are ready is shown now.
		updateReadyState(screen != null);
	}
	
	/**
	 * The status code is not used. The resource image /error.png is shown through onImageLoaded in
	 * place of the failed one. If even that can't be created, the placeholder is released and the
	 * queue continues with the next key.
	 */
	public void onError(int status, String referenceKey) {
		if(disposed)
			return;
		
		try {
			Image fail = Image.createImage("/error.png");
			onImageLoaded(fail, referenceKey);
		} catch(Exception e) {
			((SpinnerItem)((ItemEntry)pendingImages.get(referenceKey)).item).release();
			pendingImages.remove(referenceKey);
			imageLayouts.remove(referenceKey);
			loadPendingImages();
		}
	}
	
	/**
	 * Releases every top-level item, then the MixForm, title and subtitle, and drops the
	 * references; Scene.dispose runs last. Queued urls stay in pendingImages.
	 */
	public void dispose() {
		for(int i = 0; i < items.size(); ++i) {
			((ItemEntry)items.elementAt(i)).item.release();
		}
		
		if(null != form)
			form.dispose();
		if(title != null)
			title.release();
		if(subtitle != null)
			subtitle.release();
		
		form = null;
		activeScreen = null;
		imageLoader = null;

		namedChoices.clear();
		
		super.dispose();
	}
	
	/**
	 * Scene.stop runs first; then the loader is cancelled, the MixForm paused and each top-level
	 * item handed to releaseItem.
	 */
	public void stop() {
		super.stop();
			
		if(imageLoader != null)
			imageLoader.cancel();
		
		if(form != null)
			form.pause();

		for(int i = 0; i < items.size(); ++i)
			releaseItem(((ItemEntry)items.elementAt(i)).item);
	}
		
	/**
	 * The three checks are independent, so an item that is more than one of these types gets each
	 * step.
	 */
	private void releaseItem(Object item) {
		if(item instanceof RichTextItem) {
			((RichTextItem)item).leaveScreen();
		}
		if(item instanceof MultiValueField) {
			((MultiValueField)item).reattachChildren();
		}
		if(item instanceof FillItem) {
			((FillItem)item).stopContent();
		}
	}

	/**
	 * This and the scroll methods delegate to the MixForm and do nothing in the FormItem mode,
	 * where form is null.
	 */
	public void refresh() {
		if(form != null)
			form.refresh();
	}

	/** The width a text field's <width> percentage refers to. */
	public int getPreferredWidth() {
		return 240;
	}

	/** An autonext text field is full: the focus moves on to the next field. */
	public void startLoading() {
		if(form != null)
			form.focusNext();
	}

	public void scrollUp() {
		if(form != null)
			form.scrollUp();
	}

	public void scrollDown() {
		if(form != null)
			form.scrollDown();
	}

	public void scrollLeft() {
		if(form != null)
			form.scrollLeft();
	}

	public void scrollRight() {
		if(form != null)
			form.scrollRight();
	}


	
	// Loads the next pending image; a failed one is shown as failed.
	public void loadPendingImages() {
		// Each pass takes whichever key the Hashtable enumerates first, so the load order is not
		// the order of the page. A non-null return means the image was available at once, and
		// onImageLoaded then handles the next one by calling this method again. A null return means
		// the image will arrive later through the callback, and the loop ends after that one
		// request.
		while(pendingImages.size() > 0 && !finished) {
			// The size check above guarantees that a key exists.
			String key = (String)pendingImages.keys().nextElement();
			try {
				// The scene is passed as the callback for an image that arrives later.
				Image img = imageLoader.loadImage(key, this);
				if(null != img)
					onImageLoaded(img, key);
			} catch(TransferException e) {
				Log.log("error", "com.service2media.m2active.MixScene", 3278, "Failed to load images, transfer active");
				// The data can't be decoded, so trying the same key again can't help: it is shown as
				// failed, and onError goes on with the next one.
				onError(603, key);
			} catch(IOException e) {
				Log.log("error", "com.service2media.m2active.MixScene", 3281, "IOException while loading image");
				onError(601, key);
			}
			// Each call handles one key; the rest of the queue is reached only through
			// onImageLoaded or onError calling back in.
			break;
		}
	}
    
    /**
     * Starts from the MixForm's query string, or from the FormItem's data when an activeScreen
     * exists, then appends each data pair as key=value joined by &. Example: form data "a=1" and a
     * pair x/y give "a=1&x=y". Pairs follow Hashtable order, not the page's.
     */
    public String getFormData() {
        String data = "";
        if (form != null) {
            data = form.getQueryString();
        } 
        if(activeScreen != null) {
        	data = activeScreen.getFormData();
        }
        // null: a mandatory field is empty; the data pairs must not hide that
        if (data == null)
            return null;
        Enumeration keys = this.data.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = this.data.get(key);
            if (data != "") data = data +"&";
            data = data + key + "=" + value;
        }
        
        return data;
    }
    
    public String getEmptyString() {
		
		return emptyString;
        
    }
    /**
     * Copies every data pair into damaged, replacing entries with the same key, then lets the
     * MixForm validate the whole table. Returns the form's message, or null in the FormItem mode.
     */
    public String collectFormData(Hashtable damaged) {
        Enumeration keys = this.data.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = this.data.get(key);
            damaged.put(key, value);
        }
       
        if (form != null) {
            String errMessage;
            errMessage = form.validate(damaged);
            return errMessage;
        } else {
            return null;
        }
    }
    
    /**
     * Replaces each #*token*# with resolveToken's text and copies everything else unchanged.
     * Example: "v#*VERSION*#!" becomes "v", then the midlet version, then "!"; "#**#" becomes
     * "INVALID ()". A #* with no closing *# after it leaves the rest of the string as it is, and a
     * null source returns null.
     */
    public String expandTokens(String source) {
        String process = null;
        int tokenStart = 0;
        int sourcePosition = 0;
        int tokenEnd = 0;
        if (source != null) {
            process = new String();
            while (sourcePosition < source.length()) {
                tokenStart = source.indexOf("#*", sourcePosition);
                tokenEnd = -1;
                // The closing marker is searched for only after the two opening characters, so the
                // two markers can't overlap.
                if (tokenStart != -1 && tokenStart+2 < source.length() ) {
                    tokenEnd = source.indexOf("*#", tokenStart+2);
                }
                if (tokenStart == -1 || tokenEnd == -1) {
                    process = process + source.substring(sourcePosition);
                    sourcePosition = source.length();
                    
                } else {
                    String token = source.substring(tokenStart +2 ,tokenEnd);
                    process = process + source.substring(sourcePosition,tokenStart);
                    process = process + resolveToken(token);
                    sourcePosition = tokenEnd +2;
                }
            }
        }
        return process;
    }
    
    /**
     * Tokens are matched exactly and case-sensitively. prj: tokens go to resolveProjectValue with
     * the prefix removed, and any unknown token comes back as INVALID (token).
     */
    private String resolveToken(String token) {
        if (token.startsWith("prj:")) {
            return resolveProjectValue(token.substring(4));
        } else if ( token.compareTo("VERSION") == 0) {
            return AppConfig.getInstance().midletVersion;
        } else if ( token.compareTo("NOJAVASETTINGS") == 0) {
            // Puts each of the two config strings on its own line, after a leading newline.
            return "\n" + AppConfig.getInstance().netConfigMsg   +  "\n"  + AppConfig.getInstance().pushLocation ;
        } else if ( token.compareTo("BYTESTRANSFERRED") == 0) {
            return "" +  HttpConnectionManager.bytesTransferred;
        } else {
            return "INVALID (" + token + ")";
        }
    }
     
    
    /**
     * Sets up a replacement item the way populateScreen sets up a new one, with two differences:
     * text tokens are expanded, and extra commands are attached with the popup flag whether or not
     * there is an action. Collapsable and choice-field handling are not repeated here.
     */
    public void prepareItem(ItemEntry entry) {
        if (entry.item instanceof TextItem) {
            ((TextItem)entry.item).setText(expandTokens(((TextItem)entry.item).getText()));            
        }
        if (entry.action != null) {
            entry.item.setMode(Item.INTERACTIVE);
            if(entry.commandLabel != null)
                entry.item.setDefaultCommand(new Command(entry.commandLabel, Command.ITEM, 0));
            else
                entry.item.setDefaultCommand(new Command("Select", Command.ITEM, 0));
            entry.item.setCommandHandler(this);
            
        } else if(entry.item instanceof ThumbListItem || entry.item instanceof SpinnerItem) {
			entry.item.setMode(Item.PLAIN);
        }
    	
    	
        if(null != entry.commands) {
            entry.item.setPopup(entry.popup);
            for(int i2 = 0; i2 < entry.commands.size(); ++i2) {
            	entry.item.addCommand( (ContentCommand) entry.commands.elementAt(i2));
            }
			entry.item.setCommandHandler(this);
            
        }
    }
	
	/**
	 * Returns null for every key in this class.
	 */
	public String resolveProjectValue(String key) {
        return null;
	}
	
	/**
	 * Called by Scene.dispose for a scene with <checksettings>: drops the setting names it collected.
	 */
	public void releaseResources() {
		// extraCommands holds the names gathered by parseCheckSettings.
		extraCommands.removeAllElements();
	}

	public void applySettings() {
		for(int i = 0; i < extraCommands.size(); ++i) {
			if(extraCommands.elementAt(i).equals("usegpsbydefault")) {
			}
		}
	}	
}
