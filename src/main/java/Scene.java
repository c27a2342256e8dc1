/*
 * Serves as the base for one XML-described screen. parseElement and its helpers read a scene's
 * elements into fields: navigation targets, a key map, a priority-sorted command list, a timed
 * navigation and cache update URLs. They also skip conditional blocks whose checks fail. After
 * parsing and setDisplay, show() puts the commands on the screen and makes it current. Once per
 * scene it also starts the checksum download when both cache URLs are set, and a timer thread
 * running run() when a delay or a timed target is set. Key presses go through handleKey and menu
 * commands through commandAction, which picks an action from the prefix of the command's text and
 * gathers form data from overridable hooks; the download callbacks finish a cache update by
 * loading the OK or fail URL.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Subclasses supply the screen and releaseResources, and may override onParsed, getFormData,
 * getMissingField and collectFormData. With the defaults here (empty string, null, null), a form
 * post sends an empty string under formPostName and never names a missing field.
 */
public abstract class Scene implements CommandListener, Runnable,
		DownloadListener {
	/**
	 * Taken from the text of the timednext element. run() navigates to it when timeoutMs runs out,
	 * and show() starts a timeout-only timer only when it is set.
	 */
	public String timedNextUrl;

	public String fallbackUrl;

	/**
	 * 0 means a plain timed navigation. With formpost present the value is 2 when delay is "true",
	 * else 3 when postall is present at all, else 1; for example formpost plus postall without
	 * delay gives 3. Any nonzero value makes run() gather form data before loading.
	 */
	public byte postMode;

	/**
	 * When true, run() passes the progress gauge to loadScene for a timed form post.
	 */
	public boolean useProgress;

	/**
	 * Set when a location, upgrade or date block passes its check and its children are left for
	 * parsing.
	 */
	public boolean requiresAction;

	/**
	 * When both this and cacheUpdateFailUrl are set, the scene is a cache update screen: show()
	 * skips the normal commands and starts the download, and run() never fires the timeout.
	 */
	public String cacheUpdateOkUrl;

	/**
	 * Loaded when the user picks Cancel during the cache update or when starting the download
	 * throws IOException.
	 */
	public String cacheUpdateFailUrl;

	/**
	 * Milliseconds parsed from the timeout element; run() counts a copy of it down in 50 ms steps,
	 * and zero or less disables it.
	 */
	public int timeoutMs;

	/**
	 * Exists only while a cache update runs; Cancel and onHttpError both drop it.
	 */
	public Downloader loader;

	/**
	 * Used as the callback for timed posts with useProgress, for backward form commands and for
	 * the checksum download; onResponse fills it to 100.
	 */
	public ProgressGauge progress;

	public static Hashtable registry = new Hashtable();
	/**
	 * Every navigation, alert and error goes through it. dispose() sets it to null, and run()
	 * checks for that before firing.
	 */
	public M2Active owner;
	/**
	 * Must be set through setDisplay before show(), which hands it to StyleRegistry.setCurrent.
	 */
	public Display display;
	public Displayable screen;

	public ResponseHandler model;

	public String sceneUrl;
	public String nextUrl;
	public String nextTextUrl;
	/**
	 * Key under which the plain form string is posted. parseCommand throws if a formpost command
	 * is parsed before this is set, so formpostname has to come earlier in the XML.
	 */
	public String formPostName;
	/**
	 * Maps element names such as lsk, rsk, star, hash, key0 to key9, fire, up, down, left and
	 * right to either a ContentCommand or a target string. It stays null until a keymap element is
	 * parsed, and while null handleKey maps nothing.
	 */
	public Hashtable keyMap;
	/**
	 * Sorted by parseCommands and may mix ContentCommand and SeparatorCommand entries; dispose()
	 * sets it to null.
	 */
	public Vector commandList = new Vector();

	/**
	 * Guards the one-time work in show(): adding commands and starting the cache update.
	 */
	public boolean initialized = false;

	public boolean showMenu = true;

	/**
	 * Stays -1 unless a loop child of bgaudio supplies a count.
	 */
	public int loopCount = -1;
	public String audioUrl;

	/**
	 * Volatile because the timer thread reads these flags. Once stop() sets this one, run() leaves
	 * its loop at the next 50 ms tick.
	 */
	public volatile boolean finished;
	/**
	 * While true, a due timed navigation waits in 100 ms sleeps inside run().
	 */
	public volatile boolean paused;
	public volatile boolean disposed;
	
	public boolean pending = false;
	/**
	 * Created at most once per scene by show(). It lives until finished is set or the timed
	 * navigation fires.
	 */
	private Thread timer;
	/**
	 * A value above zero alone is enough for show() to start the timer; navigation in run()
	 * depends on timeoutMs.
	 */
	public int delayMs = 0;

	// True if any user interaction has triggered a page load (in that case
	// a timed nextUrl should be ignored)
	public boolean fired;

	/**
	 * Read from the showpleasewait attribute of timednext and ORed with noPleaseWait as the flag
	 * for the timed load.
	 */
	public boolean showPleaseWait = true;

	public Vector extraCommands = new Vector();
	/**
	 * Static, so all scenes share it. It holds the command being dispatched so that the same
	 * object arriving again before that dispatch ends is dropped.
	 */
	private static Command lastCommand = null;
	
	public boolean enabled = true;

	/**
	 * Only stores its arguments and resets the flags. Parsing runs afterwards through parseElement
	 * or parseBlock, and screen has to be assigned before show().
	 */
	public Scene(ResponseHandler model, String sceneUrl, M2Active owner) throws ProcessException, IOException{
		// With this false, dispose() does not call releaseResources unless a subclass sets it.
		ownsResources = false;
		this.model = model;
		this.sceneUrl = sceneUrl;
		this.owner = owner;
		
		finished = false;
		paused = false;
		disposed = false;
	}

	/**
	 * Focus is restored first, then commands are added before the screen becomes current, and only
	 * then do the cache update and the timer start. A second call, for example after an alert,
	 * adds no commands because initialized is already true.
	 */
	public void show() {
		if (screen instanceof ContentForm) {
			ContentForm form = (ContentForm) screen;
			// contentItem lets a subclass choose which item regains focus when the scene is shown
			// again.
			if (contentItem != null) {
				form.setCurrentItem(contentItem);
			}
		}

		// Normal commands go on only the first time and only when neither cache update URL is set;
		// a cache update screen gets just the Cancel command from startLoading.
		if (!initialized && cacheUpdateOkUrl == null && cacheUpdateFailUrl == null)
			addCommands(screen);
		// A missing screen is reported to the owner as a fatal error instead of being made
		// current.
		if (screen != null) {
			StyleRegistry.setCurrent(display, screen);
			screen.setCommandListener(this);
		} else {
			owner.showFatalError("no screen available", false);
		}
		
		if (!initialized) {
			// startLoading adds Cancel to the screen and relies on the command listener set just
			// above.
			if (cacheUpdateOkUrl != null && cacheUpdateFailUrl != null)
				startLoading();
			initialized = true;
		}
		
		// One timer per scene: showing it again (back from an alert or the menu) starts no second one;
		// a timeout without a timednext URL has nowhere to go and starts none.
		if (timer == null && (delayMs > 0 || timeoutMs > 0 && timedNextUrl != null)) {
			timer = new Thread(this);
			timer.start();
		}
		Animator.screenChanged = true;
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	public Displayable getScreen() {
		return screen;
	}

	public boolean isPending() {
		return pending;
	}
	
	public void onParsed(FormItem item) throws ProcessException, IOException {
	}

	/**
	 * True only when the named attribute exists and its value is exactly "true"; a missing
	 * attribute gives false, and the first matching name wins.
	 */
	public boolean readBoolAttr(XmlReader parser, String attr) {
		if (parser.getAttributeCount() > 0) {
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equals(attr)) {
					return parser.getAttributeValue(i).equals("true");
				}
			}
		}
		
		return false;
	}
	
	/**
	 * A missing attribute yields Integer.MIN_VALUE, which callers must test for; a non-numeric
	 * value throws NumberFormatException.
	 */
	public int readIntAttr(XmlReader parser, String attr) {
		if (parser.getAttributeCount() > 0) {
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equals(attr)) {
					return Integer.parseInt(parser.getAttributeValue(i));
				}
			}
		}
		
		return Integer.MIN_VALUE;
	}	
	
	/**
	 * Returns null when the attribute is absent; the first matching name wins.
	 */
	public static String readStringAttr(XmlReader parser, String attr) {
		if (parser.getAttributeCount() > 0) {
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equals(attr)) {
					return parser.getAttributeValue(i);
				}
			}
		}
		
		return  null;
	}	

	/**
	 * The parser must sit on a start tag, and unknown names are ignored. Value elements call
	 * next() and read the following text. Conditional elements either consume everything up to
	 * their own end tag, hiding their content, or return at once so that the caller's loop parses
	 * their children as ordinary elements.
	 */
	public void parseElement(XmlReader parser) throws ProcessException, IOException {
		if (parser.getName().equals("next")) {
			// next() steps from the start tag to its text event; the same pattern repeats for
			// every value element below.
			parser.next();
			nextUrl = parser.getText();
		} else if (parser.getName().equals("nexttext")) {
			parser.next();
			nextTextUrl = parser.getText();
		} else if (parser.getName().equals("formpostname")) {
			parser.next();
			formPostName = parser.getText();
		} else if (parser.getName().equals("keymap")) {
			parseKeyMap(parser);
		} else if (parser.getName().equals("commands")) {
			commandList = parseCommands(parser);
		} else if (parser.getName().equals("showmenu")) {
			parser.next();
			showMenu = parser.getText().equals("true");
		} else if (parser.getName().equals("nopleasewait")) {
			noPleaseWait = false;
		} else if (parser.getName().equals("bgaudio")) {
			parseBgAudio(parser);
		} else if (parser.getName().equals("location")) {
			// Check if bt address is provided
			if (!checkBtAddr(parser)) {
				// Do not parse any elements!
				int event = parser.next();

				// Consumes events up to the end tag with this element's name, so the caller
				// resumes after the block.
				while (XmlReader.END_TAG != event
						|| !parser.getName().equals("location")) {
					event = parser.next();
				}
			} else {
				// A btaddr entry ending in '!' skips the whole location block. Otherwise its
				// children reach the calling loop, and the scene is marked as needing action.
				requiresAction = true;
			}
		} else if (parser.getName().equals("btproxy")) {
			// Do not parse any elements!
			int event = parser.next();

			// btproxy, nobtproxy, bluetoothoff, bluetoothon and locationunavailable blocks are
			// always skipped whole with the same end-tag scan.
			while (XmlReader.END_TAG != event
					|| !parser.getName().equals("btproxy")) {
				event = parser.next();
			}
		} else if (parser.getName().equals("nobtproxy")) {
			// Do not parse any elements!
			int event = parser.next();

			while (XmlReader.END_TAG != event
					|| !parser.getName().equals("nobtproxy")) {
				event = parser.next();
			}
		} else if (parser.getName().equals("bluetoothoff")) {
			// Do not parse any elements!
			int event = parser.next();

			while (XmlReader.END_TAG != event
					|| !parser.getName().equals("bluetoothoff")) {
				event = parser.next();
			}
		} else if (parser.getName().equals("bluetoothon")) {
			// Do not parse any elements!
			int event = parser.next();

			while (XmlReader.END_TAG != event
					|| !parser.getName().equals("bluetoothon")) {
				event = parser.next();
			}
		} else if (parser.getName().equals("locationunavailable")) {
			// Do not parse any elements!
			int event = parser.next();

			while (XmlReader.END_TAG != event
					|| !parser.getName().equals("locationunavailable")) {
				event = parser.next();
			}
		} else if (parser.getName().equals("upgrade")) {
			// The content of an upgrade block is only parsed while owner.busy is true.
			if (!owner.busy) {
				// Do not parse any elements!
				int event = parser.next();

				while (XmlReader.END_TAG != event
						|| !parser.getName().equals("upgrade")) {
					event = parser.next();
				}
			} else {
				requiresAction = true;
			}
		} else if (parser.getName().equals("platformreqhttp")) {
			// The config value must equal "true" for the content to be parsed; any other value
			// skips the block, and platformreqtel below follows the same rule.
			String httpEnabled = AppConfig.getInstance().platformRequestHttp;

			if (!httpEnabled.equals("true")) {
				// Platform requests for http not enabled, do not parse any elements!
				int event = parser.next();

				while (XmlReader.END_TAG != event
						|| !parser.getName().equals("platformreqhttp")) {
					event = parser.next();
				}
			}
			
		} else if (parser.getName().equals("platformreqtel")) {
			String telEnabled = AppConfig.getInstance().platformRequestTel;

			if (!telEnabled.equals("true")) {
				// Platform requests for telephone not enabled, do not parse any elements!
				int event = parser.next();

				while (XmlReader.END_TAG != event
						|| !parser.getName().equals("platformreqtel")) {
					event = parser.next();
				}
			}
		} else if (parser.getName().equals("m2print")) {
			// ignored
		} else if (parser.getName().equals("date")) {
			// A date block's content is parsed only inside the time window that checkDateRange
			// accepts.
			if (!checkDateRange(parser)) {
				// The date control states that the scene is not valid,
				// don't parse it
				int event = parser.next();

				while (XmlReader.END_TAG != event
						|| !parser.getName().equals("date")) {
					event = parser.next();
				}
			} else {
				requiresAction = true;
			}
		} else if (parser.getName().equals("timednext")) {
			// Only delay, showpleasewait and useprogress read their values; formpost and postall
			// count by their presence alone.
			boolean formPost = false;
			boolean delay = false;
			boolean postAll = false;
			String attrName;

			if (parser.getAttributeCount() > 0) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					attrName = parser.getAttributeName(i);

					if (attrName.equals("formpost"))
						formPost = true;
					else if (attrName.equals("delay"))
						delay = parser.getAttributeValue(i).equals("true");
					else if (attrName.equals("postall"))
						postAll = true;
					else if (attrName.equals("showpleasewait"))
						showPleaseWait = parser.getAttributeValue(i).equals("true");
					else if (attrName.equals("useprogress"))
						useProgress = parser.getAttributeValue(i).equals("true");
					else if (attrName.equals("next"))
						fallbackUrl = parser.getAttributeValue(i);
				}
			}

			// Without formpost, postMode keeps its current value, which is 0 unless set before.
			if (formPost) {
				if (delay)
					postMode = 2;
				else if (postAll)
					postMode = 3;
				else
					postMode = 1;
			}

			// NextUrl for timednext
			parser.next();
			// The text after the timednext start tag is the target URL for run().
			timedNextUrl = parser.getText();
		} else if (parser.getName().equals("timeout")) {
			parser.next();
			String timeout = parser.getText();
			
			if (null != timeout) {
				// Non-numeric text throws NumberFormatException.
				timeoutMs = Integer.parseInt(timeout);
			}
		} else if (parser.getName().equals("errorurl")) {
			parser.next();
			errorUrl = parser.getText();
		} else if (parser.getName().equals("cacheupdnextokurl")) {
			parser.next();
			cacheUpdateOkUrl = parser.getText();
		} else if (parser.getName().equals("cacheupdnextfailurl")) {
			parser.next();
			cacheUpdateFailUrl = parser.getText();
		} else if (parser.getName().equals("screencontroller")) {
			// The children of screencontroller are fed back into parseElement through parseBlock.
			parseBlock(parser);
		}
	}

	/**
	 * Passes each start tag except slidemenu to parseElement until a bgaudio end tag or the end of
	 * the document. Only the slidemenu tag itself is passed over, so its child start tags still
	 * reach parseElement. Value elements consume their own text, so this loop mostly sees tags.
	 */
	public void parseBlock(XmlReader parser) throws ProcessException, IOException {
		int event = parser.next();

		while (XmlReader.END_DOCUMENT != event) {
			if (XmlReader.START_TAG == event) {
				if (parser.getName().equals("slidemenu")) {
					// slide menus are not parsed here
				} else {
					parseElement(parser);
				}
			}

			if (XmlReader.END_TAG == event
					&& parser.getName().equals("bgaudio")) {
				break;
			}

			// if not start tag nor end tag do nothing
			event = parser.next();
		}
	}

	/**
	 * Reads url and loop children into audioUrl and loopCount until the bgaudio end tag; any other
	 * child goes to parseElement, and loop text that is not an integer throws
	 * NumberFormatException.
	 */
	public void parseBgAudio(XmlReader parser) throws ProcessException, IOException {
		int event;

		event = parser.next();
		while (XmlReader.END_DOCUMENT != event) {
			if (XmlReader.START_TAG == event) {
				if (parser.getName().equals("url")) {
					parser.next();
					audioUrl = parser.getText();
				} else if (parser.getName().equals("loop")) {
					parser.next();
					loopCount = Integer.parseInt(parser.getText());
				} else {
					parseElement(parser);
				}
			}

			if (XmlReader.END_TAG == event
					&& parser.getName().equals("bgaudio")) {
				break;
			}

			// if not start tag nor end tag do nothing
			event = parser.next();
		}
	}

	public void parseKeyMap(XmlReader parser) throws ProcessException, IOException {
		int event;

		keyMap = new Hashtable();

		event = parser.next();

		while (XmlReader.END_DOCUMENT != event) {
			if (XmlReader.START_TAG == event) {
				String key = parser.getName();
				event = parser.next();
				if (XmlReader.START_TAG == event) {
					if (parser.getName().equals("command")) {
						ContentCommand cmd = parseCommand(parser);
						if (cmd != null) {
							keyMap.put(key, cmd);

						}
					}
				} else {
					keyMap.put(key, parser.getText());
				}
			}

			if (XmlReader.END_TAG == event
					&& parser.getName().equals("keymap")) {
				break;
			}

			// if not start tag nor end tag do nothing
			event = parser.next();
		}
	}

	/**
	 * Smaller priority numbers come first. Example arrival order 3, 0, 1, 2: [3], then [3,0], then
	 * 1 goes before 3 giving [1,3,0], then 2 goes before 3 giving [1,2,3,0]. Nested commands
	 * elements are consumed by parseCommand, so only this element's own end tag stops the loop.
	 */
	private Vector parseCommands(XmlReader parser) throws ProcessException, IOException {
		int event;

		event = parser.next();
		Vector list = new Vector();

		while (XmlReader.END_DOCUMENT != event) {
			if (XmlReader.START_TAG == event) {
				if (parser.getName().equals("command")) {
					ContentCommand cmd = parseCommand(parser);
					if (cmd != null) {
						boolean added = false;

						// cmds with priority = 0 are appended
						if (cmd.getPriority() == 0) {
							// Priority 0 is appended at the current end without a search. No later
							// positive number is smaller than 0, so none is ever placed in front
							// of it.
							list.addElement(cmd);
							added = true;
						} else {
							int size = list.size();
							if (size == 0) {
								// if size = 0 and priority!=0 then add at first
								// position
								list.addElement(cmd);
							} else {
								// size >0 and priority !=0
								for (int i = 0; i < size && !added; i++) {
									// smaller priority number means higher
									// priority in MIDP

									if (((list
											.elementAt(i) instanceof ContentCommand) && cmd
											.getPriority() < ((ContentCommand) list
											.elementAt(i)).getPriority())
											|| ((list
													.elementAt(i) instanceof SeparatorCommand) && cmd
													.getPriority() < ((SeparatorCommand) list
													.elementAt(i)).priority())) {
										// The test is strict less-than, so an entry with an equal
										// number lands after the existing ones and keeps document
										// order.
										list.insertElementAt(cmd, i);
										added = true;
									}
								}
								if (!added)
									list.addElement(cmd);
							}
						}

					}
				} else if (parser.getName().equals("separator")) {
					// Separators are placed by the same rule. One without a prio child has -1,
					// which puts it before every entry numbered above -1.
					SeparatorCommand command = parseSeparator(parser);
					boolean added = false;

					int size = list.size();
					if (size == 0) {
						// if size = 0 add at first position
						list.addElement(command);
					} else {
						for (int i = 0; i < size && !added; i++) {
							// smaller priority number means higher priority in
							// MIDP
							if (((list.elementAt(i) instanceof ContentCommand) && command
									.priority() < ((ContentCommand) list.elementAt(i))
									.getPriority())
									|| ((list.elementAt(i) instanceof SeparatorCommand) && command
											.priority() < ((SeparatorCommand) list
											.elementAt(i)).priority())) {
								list.insertElementAt(command, i);
								added = true;
							}
						}
						if (!added)
							list.addElement(command);
					}
				} else {
					parseElement(parser);
				}
			}

			if (XmlReader.END_TAG == event
					&& parser.getName().equals("commands")) {
				break;
			}

			// if not start tag nor end tag do nothing
			event = parser.next();
		}

		return list;
	}

	/**
	 * Reads an optional prio child up to the separator end tag; without one the priority stays -1.
	 */
	public SeparatorCommand parseSeparator(XmlReader parser)
			throws ProcessException, IOException {
		int event;
		int prio = -1;

		event = parser.next();

		while (XmlReader.END_DOCUMENT != event) {
			if (XmlReader.START_TAG == event) {
				if (parser.getName().equals("prio")) {
					parser.next();
					prio = Integer.parseInt(parser.getText());
				}
			}

			if (XmlReader.END_TAG == event
					&& parser.getName().equals("separator")) {
				break;
			}

			event = parser.next();
		}

		return new SeparatorCommand(prio);
	}

	/**
	 * Reads one command element into locals that shadow the fields, then builds a ContentCommand.
	 * Defaults are text "text not set", priority 1 and postMode 0. Priority 0 gives Command.BACK
	 * and every other priority gives Command.ITEM, and unknown children go to parseElement.
	 */
	public ContentCommand parseCommand(XmlReader parser) throws ProcessException, IOException {
		int event = parser.next();
		String url = null;
		String nextUrl = null;
		String text = "text not set";
		boolean backward = false;
		boolean primary = false;
		byte postMode = 0;
		boolean showPleaseWait = true;
		boolean useProgress = false;
		int prio = 1;
		boolean confirm = false;
		boolean itemDefault = false;
		boolean cancelAll = false;
		String style = null;
		Vector children = null;

		while (XmlReader.END_DOCUMENT != event) {
			if (XmlReader.START_TAG == event) {
				if (parser.getName().equals("url")) {
					parser.next();
					url = parser.getText();
				} else if (parser.getName().equals("nexturl")) {
					parser.next();
					nextUrl = parser.getText();
				} else if (parser.getName().equals("text")) {
					parser.next();
					text = parser.getText();
				} else if (parser.getName().equals("style")) {
					parser.next();
					style = parser.getText();
				} else if (parser.getName().equals("prio")) {
					parser.next();
					prio = Integer.parseInt(parser.getText());
				} else if (parser.getName().equals("confirm")) {
					confirm = true;
				} else if (parser.getName().equals("itemdefault")) {
					itemDefault = true;
				} else if (parser.getName().equals("cancelall")) {
					cancelAll = true;
				} else if ((parser.getName().equals("post"))
						&& (postMode == 0)) {
					// post marks the command primary only while no formpost has been seen, and a
					// later formpost clears it, so primary stays true only for post without
					// formpost.
					primary = true;
				} else if (parser.getName().equals("formget")) {
					backward = true;
				} else if (parser.getName().equals("commands")) {
					// Child commands are sorted by the same rules and later attached under this
					// command by addCommands.
					children = parseCommands(parser);
				} else if (parser.getName().equals("formpost")) {
					primary = false;
					boolean delay = false;
					boolean postAll = false;
					String attrName;

					if (parser.getAttributeCount() > 0) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							attrName = parser.getAttributeName(i);

							if (attrName.equals("delay"))
								delay = parser.getAttributeValue(i).equals(
										"true");
							else if (attrName.equals("postall"))
								postAll = parser.getAttributeValue(i).equals(
										"true");
							else if (attrName.equals("showpleasewait"))
								showPleaseWait = parser.getAttributeValue(
										i).equals("true");
							else if (attrName.equals("useprogress"))
								useProgress = parser.getAttributeValue(i).equals("true");
						}
					}

					// Throws unless formpostname was parsed earlier in the document.
					if (formPostName == null) {
						throw new ProcessException("formpostname is missing");
					}

					// Same mapping as for timednext, except that postall here must have the value
					// "true".
					if (delay)
						postMode = 2;
					else if (postAll)
						postMode = 3;
					else
						postMode = 1;
				} else {
					parseElement(parser);
				}
			}

			if (XmlReader.END_TAG == event
					&& parser.getName().equals("command")) {
				break;
			}

			// if not start tag nor end tag do nothing
			event = parser.next();
		}

		// A command needs either a url or child commands, and an explicit priority of -1 is
		// rejected; both cases throw.
		if ( url == null && children == null)
			throw new ProcessException("Invalid scene");

		if (text == null || prio == -1)
			throw new ProcessException("Invalid scene");

		if (prio == 0)
			return new ContentCommand(text, Command.BACK, prio, url, primary,
					nextUrl, postMode, showPleaseWait, useProgress, confirm,
					itemDefault, backward, cancelAll, style, children);
		else
			return new ContentCommand(text, Command.ITEM, prio, url, primary, nextUrl,
					postMode, showPleaseWait, useProgress, confirm, itemDefault,
					backward, cancelAll, style, children);
	}

	/**
	 * Walks commandList in its sorted order. On a ContentForm, commands with a resource go through
	 * addStyledCommand, children are attached under their parent via ScreenHelper.setCommands, and
	 * separators are added. Any other displayable gets plain addCommand and ignores children and
	 * separators.
	 */
	public void addCommands(Displayable screen) {
		Enumeration cmdEnum = commandList.elements();
		Object element;

		while (cmdEnum.hasMoreElements()) {
			element = cmdEnum.nextElement();
			Object children = null;
			if (element instanceof ContentCommand) {
				ContentCommand cmd = (ContentCommand) element;

				if (screen instanceof ContentForm
						&& cmd.resolveResource() != null) {
					((ContentForm) screen).addStyledCommand(cmd,
							cmd.resolveResource()
							);
				} else {
					screen.addCommand(cmd);
				}

				// Get children
				if (screen instanceof ContentForm && cmd.getChildren() != null) {
					Enumeration childEnum = cmd.getChildren().elements();

					while (childEnum.hasMoreElements()) {
						ContentCommand childCmd = (ContentCommand) childEnum.nextElement();
						if (screen instanceof ContentForm
								&& childCmd.resolveResource() != null) {
							ScreenHelper.setCommands(
									childCmd, cmd, (ContentForm) screen,
									childCmd.resolveResource());
						} else {
							ScreenHelper.setCommands(
									childCmd, cmd, (ContentForm) screen);
						}
					}
				}
			} else if (element instanceof SeparatorCommand) {
				SeparatorCommand sep = (SeparatorCommand) element;

				if (screen instanceof ContentForm) {
					((ContentForm) screen).addSeparator(sep.priority());
				}
			}
		}
	}

	public void removeCommands(Displayable screen) {
		Enumeration cmdEnum = commandList.elements();
		while (cmdEnum.hasMoreElements()) {
			screen.removeCommand((Command) cmdEnum.nextElement());
		}
	}

	/**
	 * Text and choice fields get false so that the key reaches them. True comes back only when a
	 * mapped string was acted on; a mapped ContentCommand is run, but the method still returns
	 * false.
	 */
	public boolean handleKey(int keyCode, int gameAction) {
		Object cmd = null;

		Item item = null;
		if (screen instanceof ContentForm) {
			item = ScreenHelper
					.getCurrent((ContentForm) screen);
		}

		// check if gameaction is for a formfield, if yes then forward it
		// on to it and don't do any fancy command-action-translation

		if (item instanceof FormChoiceField || item instanceof FormTextField) {
			return false;
		} else {

			if (keyMap != null) {
				// Raw codes -6 and -7 are handled as left and right soft keys. The game action is
				// looked up only when the key code found nothing, so a key2 entry wins over up on
				// a device where 2 is UP.
				switch (keyCode) {

				// left soft key
				case -6:
					cmd = keyMap.get("lsk");
					break;
				// right soft key
				case -7:
					cmd = keyMap.get("rsk");
					break;
				case Canvas.KEY_STAR:
					cmd = keyMap.get("star");
					break;
				case Canvas.KEY_POUND:
					cmd = keyMap.get("hash");
					break;
				case Canvas.KEY_NUM0:
					cmd = keyMap.get("key0");
					break;
				case Canvas.KEY_NUM1:
					cmd = keyMap.get("key1");
					break;
				case Canvas.KEY_NUM2:
					cmd = keyMap.get("key2");
					break;
				case Canvas.KEY_NUM3:
					cmd = keyMap.get("key3");
					break;
				case Canvas.KEY_NUM4:
					cmd = keyMap.get("key4");
					break;
				case Canvas.KEY_NUM5:
					cmd = keyMap.get("key5");
					break;
				case Canvas.KEY_NUM6:
					cmd = keyMap.get("key6");
					break;
				case Canvas.KEY_NUM7:
					cmd = keyMap.get("key7");
					break;
				case Canvas.KEY_NUM8:
					cmd = keyMap.get("key8");
					break;
				case Canvas.KEY_NUM9:
					cmd = keyMap.get("key9");
					break;
				}

				if (cmd == null) {

					switch (gameAction) {
					case Canvas.FIRE:
						cmd = keyMap.get("fire");
						break;
					case Canvas.UP:
						cmd = keyMap.get("up");
						break;
					case Canvas.DOWN:
						cmd = keyMap.get("down");
						break;
					case Canvas.LEFT:
						cmd = keyMap.get("left");
						break;
					case Canvas.RIGHT:
						cmd = keyMap.get("right");
						break;
					}
				}

				if (null != cmd) {
					if (cmd instanceof ContentCommand) {
						// The displayable is null here and is passed on as such to any delegate.
						commandAction((ContentCommand) cmd, null);
					} else if (cmd instanceof String) {

						// The strings "rsk" and "lsk" on a ContentForm re-issue that soft key
						// press on the form instead of navigating.
						if (screen instanceof ContentForm) {
							if (cmd.equals("rsk")) {
								((ContentForm) screen)
										.keyPressed(-7);
								return true;
							} else if (cmd.equals("lsk")) {
								((ContentForm) screen)
										.keyPressed(-6);
								return true;
							}
						}

						if (((String) cmd).startsWith("cmd://")) {
							owner.handleCommand(((String) cmd)
									.substring("cmd://".length()));
						} else {
							owner.loadUrlWithFlag((String) cmd, noPleaseWait);
						}

						// Records that user input already navigated, so run() will not fire the
						// timed target afterwards.
						fired = true;

						return true;
					}
				}

			}

		} // if not a formfield

		return false;
	}

	public String errorUrl;

	public void commandAction(Command c, Displayable d) {
		// cmd might be triggered from both keypressed and softkey command.
		if(lastCommand == c) {
			lastCommand = null;
			return;
		} else {
			lastCommand = c; 
		}
		
		if (c instanceof ContentCommand) {
			// Repeatable commands cancel every download before anything else happens.
			if ( ( (ContentCommand) c).repeatable) {
				Downloader.cancelAll();
			}

			// Ask for confirmation first
			if (( (ContentCommand) c).isExit()) {
				owner.showAlertWithOptions(AlertType.WARNING,
						"Confirm", -2,
						( (ContentCommand) c).getText(), true);
				lastCommand = null;
				return;
			}

			if ( ( (ContentCommand) c).getText().startsWith("cmd://")) {
				owner.handleCommand( ( (ContentCommand) c).getText().substring(
						"cmd://".length()));
			} else if (( (ContentCommand) c).getText().startsWith(
					"http://")
					|| ( (ContentCommand) c).getText().startsWith(
							"tel:")) {
				// http and tel links are opened outside the program
				owner.openExternal(( (ContentCommand) c).getText(), ( (ContentCommand) c)
						.getId(), false);
			} else if (( (ContentCommand) c).getText().startsWith(
					"sms:")) {
				handleSms( (ContentCommand) c);
			} else if (( (ContentCommand) c).getText().startsWith(
					"reg:")) {
				owner.registerSms( ( (ContentCommand) c).getText().substring(
						"reg:".length()),
						( (ContentCommand) c).getId(), true,
						( (ContentCommand) c).getPriority());

			} else if (( (ContentCommand) c).getText().startsWith(
					"unreg:")) {
				owner.registerSms( ( (ContentCommand) c).getText().substring(
						"unreg:".length()),
						( (ContentCommand) c).getId(), false,
						( (ContentCommand) c).getPriority());

			} else if (( (ContentCommand) c).isSelectable()) {

				// A null from getFormData means validation failed; getMissingField then supplies
				// the message, or a generic one is shown.
				String data = getFormData();

				if (data != null) {
					owner.loadScene( ( (ContentCommand) c).getText(), data,
							null, (byte) 0, noPleaseWait, null);
				} else {
					String field = getMissingField();
					if (field == null) {
						// no field reported but we reported that
						// something was not correct
						owner
								.showAlert(
										AlertType.ERROR,
										null,
										"All mandatory fields must be filled in.",
										null, null);

					} else {
						// field is reported
						owner.showAlert(AlertType.ERROR, null,
								field, null, null);
					}
				}
			} else if ( ( (ContentCommand) c).kind != 0) {

				// collectFormData fills the table and returns alert text. No alert with an empty
				// table means there are no structured fields, so the plain string from getFormData
				// is posted under formPostName.
				Hashtable parameters = new Hashtable();
				// get parameters from all fields in the form
				String alert = collectFormData(parameters);

				if (alert == null && parameters.isEmpty()) {
					// form is not present, send data plain

					String data = getFormData();

					if (data != null) {
						parameters.put(formPostName, data);
					} else {
						String field = getMissingField();
						if (field == null) {
							// no field report but we reported that
							// something was not correct
							alert = "All mandatory fields must be filled in.";
						} else {
							// field is reported
							alert = field;
						}
					}
				}

				if (alert == null) {
					ProgressGauge callback = null;
					// Only backward commands pass the gauge. The please-wait flag is noPleaseWait
					// ORed with primary.
					if ( ( (ContentCommand) c).backward)
						callback = progress;

					owner.loadScene( ( (ContentCommand) c).getText(), null,
							parameters, ( (ContentCommand) c).kind,
							noPleaseWait
							|| ( ( (ContentCommand) c).primary), callback);

				} else {
					// Data is incorrect or user
					// need to set more data, output alert
					owner.showAlert(AlertType.ERROR, null, alert,
							null, null);
				}
			} else if ( ( (ContentCommand) c).isReadonly()) {
				String data = getFormData();

				if (data != null) {
					// The form string becomes a query, so target "page" with data "a=1" loads
					// "page?a=1".
					owner.loadUrlWithFlag( ( (ContentCommand) c).getText() + "?" + data,
							noPleaseWait);
				} else {
					String field = getMissingField();
					if (field == null) {
						// no field reported but we reported that
						// something was not correct
						owner
								.showAlert(
										AlertType.ERROR,
										null,
										"All mandatory fields must be filled in.",
										null, null);

					} else {
						// field is reported
						owner.showAlert(AlertType.ERROR, null,
								field, null, null);
					}
				}
			} else {
				owner.loadUrlWithFlag( ( (ContentCommand) c).getText(),
						noPleaseWait);
			}
		} else if (c instanceof ListenerCommand) {
			( (ListenerCommand) c).getListener().commandAction(c, d);
		} else if (c == cancelCommand) {
			// Cancel stops the checksum download and goes to the fail URL.
			if (loader != null) {
				loader.cancel();
				loader = null;
			}
			owner.loadUrlWithFlag(cacheUpdateFailUrl, noPleaseWait);
		} else {// Else pass the command to M2active
			owner.commandAction(c, d);
		}
		
		// Reached after every branch except exit, so the next press of the same command runs
		// normally.
		lastCommand = null;
	}

	/**
	 * The text has the form sms:<number>:<field>. For "sms:5550:msg" with form data
	 * "a=1&msg=hi%20there", the number is "5550", "msg" is found at index 4, no '&' follows it,
	 * and "hi%20there" is passed through UrlEncoder.decode before sendSms.
	 */
	private void handleSms(ContentCommand c) {
		String command;
		int commandStart = c.getText().indexOf(":", 4);
		// Without a second colon after position 4, an error alert is shown with the command's id.
		if (commandStart > 0) {
			// Get the formfield name from the command
			command = c.getText().substring(commandStart + 1);
			String phoneNumber = c.getText().substring(4, commandStart);

			// Get the content of the form
			String data = getFormData();

			// Fetch the data from the indicated field
			int index = data.indexOf(command);
			int end = data.indexOf("&", index);
			String dataMessage;
			if (end != -1) {
				// There is more data to follow
				dataMessage = data.substring(index + command.length() + 1, end);
			} else {
				// This was the last field
				dataMessage = data.substring(index + command.length() + 1);
			}

			String message = UrlEncoder.decode(dataMessage);
			owner.sendSms(phoneNumber, message, c.getId());
		} else {
			owner.showAlertWithUrl(AlertType.ERROR, "Failed", 5000,
					c.getId());
		}
	}

	public void stop() {
		finished = true;
	}

	public void togglePause() {
		paused = !paused;
	}

	/**
	 * Releases resources only when ownsResources is set, then drops the references. A later
	 * timeout in run() then finds owner null and loads nothing.
	 */
	public void dispose() {
		if (ownsResources) {
			releaseResources();
		}
		screen = null;
		display = null;
		owner = null;
		commandList= null;
		disposed = true;
	}

	public abstract void releaseResources();

	public boolean autoAdvance = false;

	/**
	 * When true, dispose() calls releaseResources; the constructor sets it false.
	 */
	public boolean ownsResources;
	
	/**
	 * Helper method which checks the bluetooth addresses listed in the
	 * "btaddr" attribute; returns false if any of them ends with a "!".
	 * 
	 * @param parser
	 *            The XmlReader which contains the "btaddr" atribute
	 */
	public boolean checkBtAddr(XmlReader parser) {
		// Check if bt address is provided
		if (parser.getAttributeCount() > 0) {
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equals("btaddr")) {
					// Parse the address(s)
					Vector addressList = splitString(parser
							.getAttributeValue(i), ',');
					// Only the first btaddr attribute is checked. For example "a,b!" fails,
					// because the second entry ends with '!'.
					for (int j = 0; j < addressList.size(); j++) {
						if (( (String) addressList.elementAt(j))
								.endsWith("!")) {
							return false;
						}

					}
					return true;
				}
			}
		}

		// A scene without a btaddr attribute passes.
		return true;
	}

	/**
	 * Helper method which checks if the current time lies between the "start"
	 * and "end" attributes (given in seconds)
	 * 
	 * @param parser
	 *            The XmlReader which contains the "start" and "end" atributs
	 */
	public boolean checkDateRange(XmlReader parser) {
		// The attributes are epoch seconds, scaled by 1000 to compare with currentTimeMillis, and
		// a missing end means no upper bound. With start=100 and end=200 the window is after
		// 100000 ms and before 200000 ms, exclusive at both ends.
		long start = 0;
		long end = -1;
		String attrName;
		long currentTime = System.currentTimeMillis();

		if (parser.getAttributeCount() > 0) {
			// Read the start and end date
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				attrName = parser.getAttributeName(i);

				if (attrName.equals("start")) {
					start = Long.parseLong(parser.getAttributeValue(i)) * 1000;
				} else if (attrName.equals("end")) {
					end = Long.parseLong(parser.getAttributeValue(i)) * 1000;
				}
			}

		}

		if (start < currentTime) {
			if (end > currentTime || end == -1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * When set, show() gives this item focus on a ContentForm.
	 */
	public Item contentItem;

	/**
	 * Starts true and is the flag passed to every loadUrlWithFlag and loadScene call; the
	 * nopleasewait element sets it false.
	 */
	private boolean noPleaseWait =true;

	/**
	 * Parse xml text block TextItem.
	 */
	public static StyledText parseText(XmlReader parser) throws ProcessException, IOException {

		// Reads events up to the end tag of line, and a later text, font or bitmapfont child
		// overrides an earlier one. Color and align stay -1 when absent.
		String str = "";
		int color = -1;
		int align = -1;
		Font font = null;
		Bitmap bitmap=null;
		int event = parser.next();
		while (!(XmlReader.END_TAG == event && parser.getName().equals(
				"line"))) {
			if (XmlReader.START_TAG == event) {
				String name = parser.getName();

				if (name.equals("text")) {
					String attrName; // check all attributes for "color" and
					// "align"
					if (parser.getAttributeCount() > 0) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							attrName = parser.getAttributeName(i);
							if (attrName.equals("color")) {
								String tempColor = parser.getAttributeValue(i);
								if (null != tempColor) {
									// The color is hex, so "FF0000" gives 16711680.
									color = Integer
											.parseInt(tempColor, 16);
								}
							} else if (attrName.equals("align")) {
								String tempAlign = parser.getAttributeValue(i);

								if (null != tempAlign) {
									// Align is decimal and must be 1, 2 or 3, otherwise
									// ProcessException is thrown.
									align = Integer
											.parseInt(tempAlign, 10);

									// allowed: 1 (left), 2 (right), 3 (center)
									if (align != 1
											&& align != 2
											&& align != 3) {
										throw new ProcessException(
												"illegal align");
									}
								}
							}
						}
					}
					parser.next();
					str = parser.getText();
				} else if (name.equals("font")) {
					font = parseFont(parser);
				} else if (name.equals("bitmapfont")) {
					// Load bitmap font from resource
					parser.next();
					// The text names a resource, so "big" loads "/big.bmf".
					bitmap = Bitmap.load("/"
							+ parser.getText() + ".bmf");
				}

			}
			event = parser.next();
		}

		// A missing text becomes an empty string
		if (str != null) {
			StyledText item = new StyledText(str, color, align, font, bitmap);
			return item;
		} else {
			StyledText item = new StyledText("", color, align, font, bitmap);
			return item;
		}
	}	

	/**
	 * Parse xml text block for font settings.
	 */
	public static Font parseFont(XmlReader parser) throws ProcessException {
		// Each given value must equal a Font constant or ProcessException is thrown. A specific
		// font is built only when face, size and style are all present; otherwise the default font
		// is returned, even if some attributes were given.
		int face = -1;
		int size = -1;
		int style = -1;

		String attrName;
		if (parser.getAttributeCount() > 0) {
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				attrName = parser.getAttributeName(i);

				if (attrName.equals("face")) {
					face = Integer.parseInt(parser.getAttributeValue(i), 10);

					if (face != Font.FACE_SYSTEM && face != Font.FACE_MONOSPACE
							&& face != Font.FACE_PROPORTIONAL) {
						throw new ProcessException("illegal face-value");
					}

				} else if (attrName.equals("size")) {
					size = Integer.parseInt(parser.getAttributeValue(i), 10);

					if (size != Font.SIZE_SMALL && size != Font.SIZE_MEDIUM
							&& size != Font.SIZE_LARGE) {
						throw new ProcessException("illegal size-value");
					}

				} else if (attrName.equals("style")) {
					style = Integer.parseInt(parser.getAttributeValue(i), 10);

					if (style != Font.STYLE_PLAIN
							&& style != Font.STYLE_BOLD
							&& style != Font.STYLE_ITALIC
							&& style != Font.STYLE_UNDERLINED) {
						throw new ProcessException("illegal style-value");
					}

				}
			}
		}

		Font font;
		if (face != -1 && size != -1 && style != -1) {
			font = Font.getFont(face, style, size);
		} else {
			font = Font.getDefaultFont();
		}

		return font;
	}

	/**
	 * Parse xml text block for color settings.
	 */
	public Colour parseColor(XmlReader parser) throws ProcessException, IOException {
		// Reads the text after the current tag as hex; null text gives a null Colour.
		String input;

		Colour color = null;

		parser.next();

		input = parser.getText();

		if (null != input) {
			int col = Integer.parseInt(input, 16);
			if (col == 16777216) {
				// 0x1000000 marks a transparent color, stored as 0xFFFFFFFF
				color = new Colour(-1);
			} else {
				color = new Colour(col);
			}
		}

		return color;
	}

	/**
	 * Get form field data.
	 */
	public String getFormData() {
		// The default empty string counts as valid data with no fields; null would mean that
		// validation failed.
		return "";
	}

	/**
	 * Null means no specific field is named, and callers then fall back to a generic alert.
	 */
	public String getMissingField() {
		return null;
	}

	/**
	 * Null with the table left empty makes callers fall back to getFormData.
	 */
	public String collectFormData(Hashtable parameters) {
		return null;
	}


	/**
	 * @param s
	 *            string to split
	 * @param c
	 *            character to use for split
	 */
	private static Vector splitString(String s, char c) {

		// Splits at every c, but only the final piece is trimmed: "a, b ,c " gives "a", " b " and
		// "c". Input without c yields one trimmed element.
		int i;

		Vector splittedStrings = new Vector();

		do {
			// split string if c is found
			i = s.indexOf(c);
			if (i != -1) {
				splittedStrings.addElement(s.substring(0, i));
				s = s.substring(i + 1);
			} else {
				splittedStrings.addElement(s.trim());
			}
		} while (i != -1);

		return splittedStrings;
	}

	/**
	 * Every 50 ms it subtracts from a copy of timeoutMs. Once that copy drops below zero, and the
	 * scene is not a cache update, it waits out any pause, navigates once and exits. A timeout of
	 * 1000 fires at the 21st tick, when the copy reaches -50.
	 */
	public void run() {
		int delayLeft = delayMs;
		int timeout = timeoutMs;
		int sleepMs = 50;
		
		try {
			while(!finished) {
				try {
					Thread.sleep(sleepMs);
				} catch(Exception ex) {
					;
				}

				if (delayMs > 0) {
					delayLeft -= sleepMs;
				}

				if (timeoutMs > 0) {
					timeout -= sleepMs;
				}

				// The timeout only applies when no cache update is running
				if ((cacheUpdateOkUrl == null || cacheUpdateFailUrl == null) && timeoutMs > 0 && timeout < 0) {
					// Wait while paused
					while (paused) {
						try {
							Thread.sleep(100);
						} catch(Exception ex2) {
							;
						}
					}
					
					// If user input already fired, or dispose() cleared owner, nothing loads and
					// the loop keeps ticking until stop() sets finished.
					if (null != owner && !fired) {
						
						// A form-posting timed next gathers data exactly as a form command in
						// commandAction does.
						if (postMode != 0) {
							String alert = null;
							Hashtable parameters = new Hashtable();
							
							// Timeout, load Url in case the timer has expired 
							alert = collectFormData(parameters);
							
							if (alert == null && parameters.isEmpty()) {
								String data = getFormData();
								if (data != null)
									parameters.put(formPostName, data);
								else {
									String field = getMissingField();
									if (field == null)
										alert = "All mandatory fields must be filled in.";
									else
										alert = field;
								}
							}

							if (alert == null) {
								ProgressGauge callback = null;
								if (useProgress)
									callback = progress;

								owner.loadScene(timedNextUrl, null, parameters,
										postMode, noPleaseWait || showPleaseWait,
										callback);
							} else {
								// Data is incorrect or user
								// need to set more data, output alert
								owner.showAlert(AlertType.ERROR, null, alert, null,
										null);
							}

						} else {
							if (timedNextUrl.startsWith("cmd://")) {
								owner.handleCommand(timedNextUrl.substring("cmd://"
										.length()));
							} else if (timedNextUrl.startsWith("http://")
									|| timedNextUrl.startsWith("tel:")) {
								owner.openExternal(timedNextUrl, fallbackUrl, false);
							} else {
								owner.loadUrlWithFlag(timedNextUrl, noPleaseWait || showPleaseWait);
							}

						}

						break;
					}
				}
			}
		} catch (Exception e) {
			// Errors from the timer thread go through the singleton instead of owner, which
			// dispose() may have cleared.
			M2Active.getInstance().showFatalError("Scene UCEX: "
					+ e.getMessage(), false);
		} catch (Error e) {
			M2Active.getInstance().showFatalError("Scene UCER: "
					+ e.getMessage(), false);
		}
	}

	/**
	 * Adds a Cancel command, then requests the cache update URL with the stored source id, with
	 * this scene as listener. Without an id, parseAndStore is called with nulls and the OK URL
	 * loads at once. An IOException does the same but loads the fail URL.
	 */
	private void startLoading() {
		cancelCommand = new Command("Cancel", Command.CANCEL, 0);
		screen.addCommand(cancelCommand);
		loader = new Downloader();

		try {
			String checksum = ChecksumCache.getInstance().getSourceId();

			if (null != checksum && !checksum.equals("")) {
				loader.download(AppConfig.getInstance().cacheUpdateUrl,
						checksum,
						(long)0, this, progress);
			} else {
				ChecksumCache.getInstance().parseAndStore(null, null, null);

				owner.loadUrlWithFlag(cacheUpdateOkUrl, noPleaseWait);
			}
		} catch (IOException e) {
			ChecksumCache.getInstance().parseAndStore(null, null, null);
			owner.loadUrlWithFlag(cacheUpdateFailUrl, noPleaseWait);
		}
	}

	// Cancel command
	public Command cancelCommand;

	/**
	 * Stores the downloaded result, fills the gauge and moves on to the OK URL.
	 */
	public void onResponse(FormState formData, String nextUrl, String content) {
		
		ChecksumCache.getInstance().parseAndStore(formData, nextUrl, content);

		if (progress != null) {
			progress.setMaximum(100);
			progress.setValue(100);
		}

		owner.loadUrlWithFlag(cacheUpdateOkUrl, noPleaseWait);
	}

	public void onData(byte[] data) {
	}

	/**
	 * 400, 404, 405 and 500 show a server error; 403, 600, 606 and 602 end in fatal errors; 605
	 * does nothing; any other code goes to showWapFallback.
	 */
	public void onHttpError(int errorCode) {
		// Dropping the loader means a later Cancel does not call cancel on a finished download.
		loader = null;

		switch (errorCode) {
		case 400:
		case 404:
		case 405:
		case 500:
			// no content available on server
			owner.showServerError();
			break;
		case 403:
			owner.showFatalError(
					"User is blocked. Contact Larkfield for more information.",
					true);
			break;
		case 600:
		case 606:
			owner.showFatalError("To use the program a working "
					+ "internet-connection is needed.", true);
			break;
		case 602:
			owner.showFatalError("The program needs to exit due"
					+ " to an internal error. ", true);
			break;
		case 605:
			break;
		default:
			owner.showWapFallback();
			break;
		}
	}
}
