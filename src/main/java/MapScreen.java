/*
 * Builds a tile-map scene from an XML description. parseElement dispatches each element by tag
 * name and fills public fields for the cursor look, background, map size, status lines, soft-key
 * menu and polygon hotspots; unknown tags go to the superclass. Nested sections are read by
 * private loops that consume events until their own closing tag. onParsed turns the collected
 * values into a TileMap and a MapCanvas that becomes the scene's screen. show, stop and dispose
 * forward the scene lifecycle to that canvas, so they rely on onParsed having run.
 */
import java.io.IOException;
import java.util.Vector;

public class MapScreen extends Scene {

	public TileMap map;
	public MapCanvas mapView;
    /**
     * Colour fields hold the hex value from the XML, so the text FF0000 becomes 16711680; -1
     * remains when the tag is absent.
     */
    public int notSelClr = -1;
    public int selClr = -1;
    public String notSelImg = null;
    public String selImg = null;
    public int cursorMode = -1;
    public byte bbScrollMode = 0;

    public String bgImage = null;
    public int bgColor = -1;

    public String mapName = null;
    public int mapWidth = -1;
	/**
	 * parseMap accepts only 0 or 1 for the width and height types; how they are used is up to
	 * TileMap.
	 */
	public byte mapWidthType = 0;
    public int mapHeight = -1;
	public byte mapHeightType = 0;
    public int aspect = -1;
    public int tileWidth = -1;
    public int tileHeight = -1;

    public boolean statusShow = false;
    public StatusLines statusLines = new StatusLines();
    
    public String leftLabel = null;
    public String leftUrl = null;
    public String rightLabel = null;
    public String rightUrl = null;
    public int menuBgColor = -1;
    public String menuBgImage;

    public boolean ignoreHeight = false;
	
    /**
     * Collects one Hotspot per valid polygon during parsing; onParsed copies it into an array and
     * then sets it to null.
     */
    public Vector polygons = new Vector();
    public int defaultPolygonId = -1;

    public MapScreen(ResponseHandler handler, String url, M2Active midlet) throws ProcessException, IOException {
		super(handler, url, midlet);
    }

    public void releaseResources() {
		// NOP
	}
	
    /**
     * Any exception raised here or in the nested parsers, including a ProcessException or a
     * malformed number, is rethrown as a ProcessException whose message carries the original class
     * name and message.
     */
    public void parseElement(XmlReader xpp) throws ProcessException, IOException {
		try {
			if(xpp.getName().equals("cursor"))
				parseCursor(xpp);
			else if(xpp.getName().equals("bgimage")) {
				// Moves from the start tag to its text event before reading the text; the simple
				// elements below are read the same way.
				xpp.nextEvent();
				bgImage = xpp.getText();
			}
			else if(xpp.getName().equals("bgcolor")) {
				xpp.nextEvent();
				String color = xpp.getText();
				if(null != color) bgColor = Integer.parseInt(color, 16);
			}
			else if(xpp.getName().equals("map"))
				parseMap(xpp);
			else if(xpp.getName().equals("status"))
				parseStatus(xpp);
			else if(xpp.getName().equals("menu")) {
                // The menu background attributes must be read from the start tag before parseMenu
                // advances past it.
                if(xpp.getAttributeCount() > 0) {
                    for(int i=0 ; i<xpp.getAttributeCount() ; i++) {
                        String name = xpp.getAttributeName(i);
                        if(name.equals("bgcolor")) {
                            String color = xpp.getAttributeValue(i);
                            if(color != null) menuBgColor = Integer.parseInt(color, 16);
                        } else if(name.equals("bgimage"))
                            menuBgImage = xpp.getAttributeValue(i);
                    }
                }
				parseMenu(xpp);
            }
			else if(xpp.getName().equals("polygons")) {
                if(xpp.getAttributeCount() > 0) {
                    for(int i=0 ; i<xpp.getAttributeCount() ; i++) {
                        String name = xpp.getAttributeName(i);
                        // The default polygon id is read in base 10, unlike the colours.
                        if(name.equals("default")) {
                            String id = xpp.getAttributeValue(i);
                            if(id != null) defaultPolygonId = Integer.parseInt(id, 10);
                        }
                    }
                }
				parsePolygons(xpp);
            }
			else
				super.parseElement(xpp);
		}
		catch(Exception x) {
			throw new ProcessException("XML-exception:" + x.getClass().getName() + ":" + x.getMessage());
		}
	}

    public void onParsed(FormItem lastItem) throws ProcessException, IOException {
		// Built only after parsing, so every map value from the XML, or its -1 or 0 default, is in
		// place.
		map = new TileMap(mapName, mapWidth, mapWidthType, mapHeight, mapHeightType, aspect, tileWidth, tileHeight);

		Hotspot[] hotspots = new Hotspot[polygons.size()];
		for(int i=0 ; i<hotspots.length ; i++)
			hotspots[i] = (Hotspot)polygons.elementAt(i);
		// Frees the vector once it is copied; a later parsePolygon call would fail here because it
		// adds to polygons.
		polygons = null; System.gc();
		
		mapView = new MapCanvas(owner, map, hotspots, defaultPolygonId,
				notSelImg, selImg, notSelClr, selClr, cursorMode,
				bgImage, bgColor,
				statusShow,
				statusLines.image, statusLines.texts, statusLines.fontSizes, statusLines.fontTypes, statusLines.fontColors,
				leftLabel, leftUrl, rightLabel, rightUrl, ignoreHeight, menuBgColor, menuBgImage,
				sceneUrl, registry, bbScrollMode);
		// The canvas is installed as the scene's screen and started before the superclass
		// completes its own onParsed handling.
		screen = mapView;
		mapView.start();
		super.onParsed(lastItem);
		pending = true;
	}
	
    private void parseCursor(XmlReader xpp) throws ProcessException, IOException {
		// Reads events until the cursor end tag; any other start tag inside is passed to the
		// superclass as if it were top-level.
		int eventType = xpp.nextEvent();
		// event type 2 is a start tag, 3 an end tag
		while(eventType != XmlReader.END_TAG || !xpp.getName().equals("cursor")) {
			if(eventType == XmlReader.START_TAG) {
				String name = xpp.getName();
				if(name.equals("notselclr")) {
					xpp.nextEvent();
					String color = xpp.getText();
					if(null != color) notSelClr = Integer.parseInt(color, 16);
				}
				else if(name.equals("selclr")) {
					xpp.nextEvent();
					String color = xpp.getText();
					if(null != color) selClr = Integer.parseInt(color, 16);
				}
				else if(name.equals("notselimg")) {
					xpp.nextEvent();
					notSelImg = xpp.getText();
				}
				else if(name.equals("selimg")) {
					xpp.nextEvent();
					selImg = xpp.getText();
				}
				else if(name.equals("cursormode")) {
					xpp.nextEvent();
					// Cursor mode is decimal, unlike the two colours above.
					cursorMode = Integer.parseInt(xpp.getText());
				}
				else if(name.equals("bbscrollmode")) {
					xpp.nextEvent();
					// Parsed as an int and then narrowed to a byte.
					bbScrollMode = Integer.valueOf(xpp.getText()).byteValue();
				}
				else
					super.parseElement(xpp);
			}
			eventType = xpp.nextEvent();
		}		
	}
	
    private void parseMap(XmlReader xpp) throws ProcessException, IOException {
		int eventType = xpp.nextEvent();
		while(eventType != XmlReader.END_TAG || !xpp.getName().equals("map")) {
			if(eventType == XmlReader.START_TAG) {
				String name = xpp.getName();
				if(name.equals("name")) {
					xpp.nextEvent();
					mapName = xpp.getText();
				}
				else if(name.equals("width")) {
					// Only the first type attribute counts, and a value other than 0 or 1 aborts
					// parsing. With no attribute the type keeps its current value, initially 0.
					if(xpp.getAttributeCount() > 0) {
						for(int i=0;i<xpp.getAttributeCount();i++) {
							if (xpp.getAttributeName(i).equals("type")) {
								String value = xpp.getAttributeValue(i);
								mapWidthType = Integer.valueOf(value).byteValue();
								if(mapWidthType != 0 && mapWidthType != 1)
									throw new ProcessException("invalid mapWidthType");
								break;
							}
						}
					}
					// The width number is read after the attributes, from the element's text
					// event.
					xpp.nextEvent();
					mapWidth = Integer.parseInt(xpp.getText());
				}
				else if(name.equals("height")) {
					if(xpp.getAttributeCount() > 0) {
						for(int i=0;i<xpp.getAttributeCount();i++) {
							if (xpp.getAttributeName(i).equals("type")) {
								String value = xpp.getAttributeValue(i);
								mapHeightType = Integer.valueOf(value).byteValue();
								if(mapHeightType != 0 && mapHeightType != 1)
									throw new ProcessException("invalid mapHeightType");
								break;
							}
						}
					}
					xpp.nextEvent();
					mapHeight = Integer.parseInt(xpp.getText());
				}
				else if(name.equals("aspect")) {
					xpp.nextEvent();
					aspect = Integer.parseInt(xpp.getText());
				}
				else if(name.equals("tilewidth")) {
					xpp.nextEvent();
					tileWidth = Integer.parseInt(xpp.getText());
				}
				else if(name.equals("tileheight")) {
					xpp.nextEvent();
					tileHeight = Integer.parseInt(xpp.getText());
				}
				else
					super.parseElement(xpp);
			}
			eventType = xpp.nextEvent();
		}		
	}
	
    private void parseStatus(XmlReader xpp) throws ProcessException, IOException {
		int eventType = xpp.nextEvent();
		// Only a default section is read here, into the shared statusLines; per-polygon sections
		// come from the status tag inside parsePolygon.
		while(eventType != XmlReader.END_TAG || !xpp.getName().equals("status")) {
			if(eventType == XmlReader.START_TAG) {
				String name = xpp.getName();
				if(name.equals("show")) {
					xpp.nextEvent();
					// Only the exact text true turns the status display on; any other text leaves
					// it off.
					statusShow = xpp.getText().equals("true");
				}
				else if(name.equals("default"))
					parseStatusSection(xpp, "default", statusLines);
				else
					super.parseElement(xpp);
			}
			eventType = xpp.nextEvent();
		}		
	}

    private void parseMenu(XmlReader xpp) throws ProcessException, IOException {
		int eventType = xpp.nextEvent();
		// Reads soft-key labels and URLs until the menu end tag; an ignoreheight tag sets its flag
		// by its presence alone, and its content is not read.
		while(eventType != XmlReader.END_TAG || !xpp.getName().equals("menu")) {
			if(eventType == XmlReader.START_TAG) {
				String name = xpp.getName();
				if(name.equals("leftlabel")) {
					xpp.nextEvent();
					leftLabel = xpp.getText();
				}
				else if(name.equals("lefturl")) {
					xpp.nextEvent();
					leftUrl = xpp.getText();
				}
				else if(name.equals("rightlabel")) {
					xpp.nextEvent();
					rightLabel = xpp.getText();
				}
				else if(name.equals("righturl")) {
					xpp.nextEvent();
					rightUrl = xpp.getText();
				}
				else if(name.equals("ignoreheight"))
					ignoreHeight = true;
				else
					super.parseElement(xpp);
			}
			eventType = xpp.nextEvent();
		}		
	}

    private void parsePolygons(XmlReader xpp) throws ProcessException, IOException {
        int eventType = xpp.nextEvent();
        // Each polygon child becomes one Hotspot through parsePolygon; other tags go to the
        // superclass.
        while(eventType != XmlReader.END_TAG || !xpp.getName().equals("polygons")) {
            if(eventType == XmlReader.START_TAG) {
                if(xpp.getName().equals("polygon"))
                    parsePolygon(xpp);
                else
                    super.parseElement(xpp);
            }
            eventType = xpp.nextEvent();
        }
    }

    private void parsePolygon(XmlReader xpp) throws ProcessException, IOException {
        // Values the XML leaves out stay at -1 or null and are passed to Hotspot unchanged.
        String url = null;
        int nrPoints = 0;
        int coordType = 0;
        int[] xPoints = null, yPoints = null;
        int left = -1, right = -1, up = -1, down = -1;
        int borderNotSel = -1, borderSel = -1, fillNotSel = -1, fillSel = -1;
        String imageNotSel = null, imageSel = null;
        StatusLines statusSection = new StatusLines();

		int eventType = xpp.nextEvent();
		while(eventType != XmlReader.END_TAG || !xpp.getName().equals("polygon")) {
			if(eventType == XmlReader.START_TAG) {
				String name = xpp.getName();
				if(name.equals("url")) {
					xpp.nextEvent();
					url = xpp.getText();
				}
				else if(name.equals("nrpoints")) {
					// nrpoints must come before xpoints and ypoints in the XML, because
					// parseCoords checks each list against the count read so far.
					xpp.nextEvent();
					nrPoints = Integer.parseInt(xpp.getText());
				}
				else if(name.equals("coordtype")) {
					xpp.nextEvent();
					coordType = Integer.parseInt(xpp.getText());
				}
				else if(name.equals("xpoints"))
                    xPoints = parseCoords(xpp, nrPoints);
				else if(name.equals("ypoints"))
                    yPoints = parseCoords(xpp, nrPoints);
				else if(name.equals("left")) {
					xpp.nextEvent();
					left = Integer.parseInt(xpp.getText());
				}
				else if(name.equals("right")) {
					xpp.nextEvent();
					right = Integer.parseInt(xpp.getText());
				}
				else if(name.equals("up")) {
					xpp.nextEvent();
					up = Integer.parseInt(xpp.getText());
				}
				else if(name.equals("down")) {
					xpp.nextEvent();
					down = Integer.parseInt(xpp.getText());
				}
				else if(name.equals("bordernotsel")) {
					xpp.nextEvent();
					borderNotSel = Integer.parseInt(xpp.getText(), 16);
				}
				else if(name.equals("bordersel")) {
					xpp.nextEvent();
					borderSel = Integer.parseInt(xpp.getText(), 16);
				}
				else if(name.equals("fillnotsel")) {
					xpp.nextEvent();
					fillNotSel = Integer.parseInt(xpp.getText(), 16);
				}
				else if(name.equals("fillsel")) {
					xpp.nextEvent();
					fillSel = Integer.parseInt(xpp.getText(), 16);
				}
				else if(name.equals("imagenotsel")) {
					xpp.nextEvent();
					imageNotSel = xpp.getText();
				}
				else if(name.equals("imagesel")) {
					xpp.nextEvent();
					imageSel = xpp.getText();
				}
				else if(name.equals("status"))
					parseStatusSection(xpp, "status", statusSection);
				else
					super.parseElement(xpp);
			}
			eventType = xpp.nextEvent();
		}
		// A polygon needs at least three points and two coordinate lists of exactly that length.
		// For example, nrpoints 3 with xpoints 0,10,5 and ypoints 0,0,8 passes.
		if(nrPoints <= 2 || xPoints == null || yPoints == null ||
			xPoints.length != nrPoints || yPoints.length != nrPoints)
				throw new ProcessException("invalid polygon");
		polygons.addElement(new Hotspot(url, coordType, nrPoints, xPoints, yPoints, left, right, up, down,
									borderNotSel, borderSel, fillNotSel, fillSel, imageNotSel, imageSel,
									statusSection.image, statusSection.texts, statusSection.fontSizes,
									statusSection.fontTypes, statusSection.fontColors));
	}
	
	private int[] parseCoords(XmlReader xpp, int count) throws ProcessException, IOException {
		xpp.nextEvent();
		String value = xpp.getText();
		if(value != null) {
			// Splits the text at commas and accepts it only when the number of pieces equals
			// count; any other count, or missing text, throws.
			Splitter splitter = new Splitter(value, ',');
			if(splitter.size() == count) {
				int[] coords = new int[count];
				int index = 0;
				while(splitter.hasNext())
					coords[index++] = Integer.valueOf(splitter.next());
				return coords;
			}
		}
		throw new ProcessException("invalid points");
	}
	
	private void parseStatusSection(XmlReader xpp, String sectionName, StatusLines section) throws ProcessException, IOException {
		// Stays -1 when the block has attributes but none named nrlines. In that case no arrays
		// are allocated, and the block's children reach the outer loop, which passes them to the
		// superclass.
		int nrStatusLines = -1;
		int eventType = xpp.nextEvent();
		while(eventType != XmlReader.END_TAG || !xpp.getName().equals(sectionName)) {
			if(eventType == XmlReader.START_TAG) {
				String name = xpp.getName();
				if(name.equals("image")) {
					xpp.nextEvent();
					section.image = xpp.getText();
				}
				else if(name.equals("block")) {
					// A block without any attributes is rejected, and so is a negative nrlines;
					// zero leaves the section unallocated.
					if(xpp.getAttributeCount() > 0) {
						for(int i=0 ; i<xpp.getAttributeCount() ; i++) {
							if(xpp.getAttributeName(i).equals("nrlines")) {
								String value = xpp.getAttributeValue(i);
								nrStatusLines = Integer.valueOf(value);
								if(nrStatusLines < 0)
									throw new ProcessException("invalid statuslines");
								else
									break;
							}
						}
					}
					else
						throw new ProcessException("invalid statuslines");
					if(nrStatusLines > 0) {
						section.allocate(nrStatusLines);
						// Lines fill the allocated slots in document order from index 0; iLine
						// counts the lines seen so far.
						int iLine = 0;
						int iTag = xpp.nextEvent();
						while(iTag != XmlReader.END_TAG || !xpp.getName().equals("block")) {
							if(iTag == XmlReader.START_TAG) {
								if(xpp.getName().equals("line")) {
									int eventType2 = xpp.nextEvent();
									while(eventType2 != XmlReader.END_TAG || !xpp.getName().equals("line")) {
										if(eventType2 == XmlReader.START_TAG) {
											name = xpp.getName();
											if(name.equals("text")) {
												xpp.nextEvent();
												section.texts[iLine] = xpp.getText();
											}
											else if(name.equals("fontsize")) {
												xpp.nextEvent();
												// Font size and type are decimal; font colour is
												// hex.
												section.fontSizes[iLine] = Integer.valueOf(xpp.getText());
											}
											else if(name.equals("fonttype")) {
												xpp.nextEvent();
												section.fontTypes[iLine] = Integer.valueOf(xpp.getText());
											}
											else if(name.equals("fontcolor")) {
												xpp.nextEvent();
												section.fontColors[iLine] = Integer.parseInt(xpp.getText(), 16);
											}
											else
												super.parseElement(xpp);
										}
										eventType2 = xpp.nextEvent();
									}
									iLine++;
									if(iLine > nrStatusLines)
										throw new ProcessException("invalid nrStatusLines");
								}
								else
									super.parseElement(xpp);
							}
							iTag = xpp.nextEvent();
						}
					}
				}
				else
					super.parseElement(xpp);
			}
			eventType = xpp.nextEvent();
		}
	}

	/**
	 * The per-line style arrays share one length set by allocate, and index i of each array
	 * describes line i.
	 */
	public class StatusLines {
        public String image = null;
        public String[] texts = null;
        public int[] fontSizes = null;
        public int[] fontTypes = null;
        public int[] fontColors = null;

		/**
		 * Replaces any earlier arrays. Texts start null and the numeric style values start at -1,
		 * so a line that omits a tag keeps -1.
		 */
		public void allocate(int count) {
			texts = new String[count];
			fontSizes = new int[count];
			fontTypes = new int[count];
			fontColors = new int[count];
			
			for(int i=0 ; i<count ; i++) {
				fontSizes[i] = -1;
				fontTypes[i] = -1;
				fontColors[i] = -1;
			}
		}
		
    }
	
	/**
	 * Restarts the canvas each time the scene is shown; the canvas exists only after onParsed.
	 */
	public void show() {
		super.show();
		mapView.start();
	}

	public void dispose() {
		// The selection is saved under this scene's URL and registry before the canvas releases
		// its resources.
		mapView.saveSelection(sceneUrl, registry);
		mapView.release();
		super.dispose();
	}

	public void stop() {
		super.stop();
		// The canvas is stopped after the superclass has stopped the scene.
		mapView.stop();
	}

}
