import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The app's named styles and the current Display. Every style the code names is a plain style:
 * dark text, small paddings, no font (items fall back to the default font); screens get a white
 * background and focused rows a light highlight with a border. Look-ups by name ignore case;
 * an unknown name gives null, so callers fall back to their default style.
 */
public class StyleRegistry {

	/**
	 * Colours as 0xRRGGBB.
	 */
	private static final int TEXT = 0x000000;
	private static final int PAPER = 0xFFFFFF;
	private static final int HIGHLIGHT = 0xCCE0FF;
	private static final int FRAME = 0x3366CC;
	/** Item layout values (MIDP Item.LAYOUT_*). */
	private static final int LEFT = 1, RIGHT = 2, CENTER = 3;

	/**
	 * Set by setCurrent; onScreenChanged needs it set first.
	 */
	public static Display display;
	/** True while the app shows one of its alerts. */
	public static boolean alertActive;
	/** The canvas the animation thread ticks, null when none. */
	public static ContentForm currentCanvas;

	/**
	 * One shared Command, so every screen that adds it adds the same instance.
	 */
	public static final Command closeCommand = new Command("OK", Command.OK, 1);

	/** Items and rows. */
	public static final Style defaultStyle = item(0);
	public static final Style focused = style(0, new BorderPainter(new Colour(HIGHLIGHT), new Colour(FRAME), 1), null, null);
	public static final Style bodyStyle = item(0);
	public static final Style subtitleStyle = item(CENTER);
	public static final Style imageLabelStyle = item(0);
	public static final Style leftImageStyle = item(LEFT);
	public static final Style rightImageStyle = item(RIGHT);
	public static final Style centerImageStyle = item(CENTER);
	public static final Style listItemStyle = item(0);
	public static final Style itemStyle = item(0);
	public static final Style ITEM_STYLE = item(0);
	public static final Style ITEM_STYLE_ICON = item(0);
	public static final Style ITEM_STYLE_PLAIN = item(0);
	public static final Style ITEM_STYLE_PLAIN_ICON = item(0);
	public static final Style dateTimeStyle = item(0);
	public static final Style textFieldStyle = item(0);
	/** The type-ahead field: an item, plus 13, the image that marks the field as a list. */
	public static final Style editablePopupStyle = style(0, null, new short[] { 13 }, new Object[] { "/right.png" });
	public static final Style progressStyle = item(0);
	public static final Style audioRecorderStyle = item(0);
	public static final Style exclusiveChoiceStyle = item(0);
	public static final Style multipleChoiceStyle = item(0);
	public static final Style popupChoiceStyle = item(0);
	public static final Style implicitChoiceStyle = item(0);

	/** Containers and lists. */
	public static final Style containerStyle = item(0);
	public static final Style fillItemStyle = item(0);
	public static final Style flowLayoutStyle = flowLayout();
	public static final Style listStyle = item(0);
	public static final Style LIST_STYLE = screen(0);
	public static final Style LIST_STYLE_COMPACT = screen(0);

	/** Screens. */
	public static final Style formStyle = screen(0);
	public static final Style titleStyle = titleBar();
	public static final Style alertStyle = screen(CENTER);
	public static final Style overlayStyle = screen(CENTER);
	public static final Style fallbackOverlayStyle = screen(CENTER);
	/**
	 * The one photo viewer's picture (PhotoView), shared by both photo styles the viewer switches
	 * between: centred as the background, with no fill, so the photoscene's colour painted first
	 * shows around it.
	 */
	private static final ImageBackground photoBackground = new ImageBackground(-1, null, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
	public static final Style defaultPhotoStyle = style(CENTER, photoBackground, null, null);
	public static final Style commandPhotoStyle = style(CENTER, photoBackground, null, null);

	/**
	 * Keys are lower-case names, as getStyle lowercases what it looks up.
	 */
	private static final Hashtable styles = new Hashtable();
	private static final Hashtable images = new Hashtable();

	static {
		// Both form names map to the same style object.
		define("mixformstyle", formStyle);
		define("listformstyle", formStyle);
		define("containerstyle", containerStyle);
		// Thumbnail and plain list items share one style.
		define("thumblistitemstyle", listItemStyle);
		define("listitemstyle", listItemStyle);
		define("listitemexclusivestyle", exclusiveChoiceStyle);
		define("listitemmultiplestyle", multipleChoiceStyle);
		define("normaltextstyle", bodyStyle);
		define("interactivetextstyle", itemStyle);
	}

	/**
	 * name must be lower case, or getStyle never finds it.
	 */
	private static void define(String name, Style style) {
		styles.put(name, style);
	}

	/** The style of the given name, or null if there is none (or the name is null). */
	public static Style getStyle(String name) {
		if (name == null) {
			return null;
		}
		return (Style) styles.get(name.toLowerCase());
	}

	/** Makes the screen current on the display and remembers both. */
	public static void setCurrent(Display display, Displayable screen) {
		StyleRegistry.display = display;
		// A screen that is not a ContentForm leaves currentCanvas as it was.
		if (screen instanceof ContentForm) {
			currentCanvas = (ContentForm) screen;
		}
		display.setCurrent(screen);
	}

	/** After a screen change: the current displayable becomes the animated canvas if it is one. */
	public static void onScreenChanged() {
		// Throws NullPointerException if setCurrent has not yet stored a display.
		Displayable current = display.getCurrent();
		if (current instanceof ContentForm) {
			currentCanvas = (ContentForm) current;
		}
	}

	/**
	 * Loads an image resource; with cache the image is kept and handed out again for the same url.
	 * The requesting object is not used.
	 */
	public static Image loadImage(String url, Object parent, boolean cache) throws IOException {
		// The cache is checked even when cache is false, so an image cached before is handed out
		// again.
		Image image = (Image) images.get(url);
		if (image == null) {
			// Loads a resource from the application package; a missing resource throws
			// IOException.
			image = Image.createImage(url);
			if (cache) {
				// Nothing in this class removes a cached image.
				images.put(url, image);
			}
		}
		return image;
	}

	/** A plain item style: paddings of 2, dark text, the given layout, no background. */
	private static Style item(int layout) {
		return style(layout, null, null, null);
	}

	/**
	 * The title style: a screen, plus the keys the map canvas reads for its title bar and footer:
	 * 277 bar height, 317 bar alignment (0 = top), 302 status image alignment (0 = left), 291 bar
	 * colour, 319 bar and 246 footer separator height, 229 separator colour, 294 footer label colour,
	 * 270 font size code (0 = small), 272 font style code (0 = plain). No footer colour (316): it
	 * would override the scene's menu bgcolor.
	 */
	private static Style titleBar() {
		// keys[i] pairs with values[i]; the two lists must keep the same length and order.
		short[] keys = { 277, 317, 302, 291, 319, 229, 294, 270, 272, 246 };
		// Bar height 40, bar colour FRAME, separator heights 1, separator and label colours TEXT.
		Object[] values = { new Integer(40), new Integer(0), new Integer(0), new Integer(FRAME), new Integer(1),
				new Integer(TEXT), new Integer(TEXT), new Integer(0), new Integer(0), new Integer(1) };
		return style(CENTER, new BorderPainter(new Colour(PAPER), new Colour(PAPER), 1), keys, values);
	}

	/**
	 * The flow layout style: an item, plus the keys an editable flow layout item (SmileyPicker) reads
	 * for its smiley and album menus: 227 background, 280 selected row and 286 frame colour, 298 top
	 * and 256 bottom margin of the menu area. The bottom margin leaves the menus' own soft-key bar
	 * free (its image, /menubg.png, is 24 high).
	 */
	private static Style flowLayout() {
		short[] keys = { 227, 280, 286, 298, 256 };
		// A bottom margin of 24 keeps the menu area above the 24-high soft-key bar.
		Object[] values = { new Colour(PAPER), new Colour(HIGHLIGHT), new Colour(FRAME), new Integer(0), new Integer(24) };
		return style(0, null, keys, values);
	}

	/** A screen: white background, paddings of 2. */
	private static Style screen(int layout) {
		return style(layout, new BorderPainter(new Colour(PAPER), new Colour(PAPER), 1), null, null);
	}

	private static Style style(int layout, Background background, short[] keys, Object[] values) {
		// Position and size 0, paddings, spacing and margins 2, dark text, no font and no border.
		return new Style(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, layout, TEXT, null, background, null, keys, values);
	}
}
