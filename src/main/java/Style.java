/*
 * Holds a component's layout and appearance settings: position, size, padding, spacing, margins,
 * layout flags, font, background, border and default text colour. It also keeps a sparse table of
 * extra values in parallel keys and values arrays. Each typed getter scans keys in order, takes
 * the first match and returns the value at the same index. A getter returns null when keys is null
 * or the key is absent. getTextColor() prefers a Colour provider over the fixed colour.
 */
import javax.microedition.lcdui.Font;

public class Style {
	public static final Boolean TRUE_VALUE = Boolean.TRUE;
	public static final Boolean FALSE_VALUE = Boolean.FALSE;
	public String title;
	public final Background background;
	public final Border border;
	public final Font font;
	public final int defaultTextColor;
	private final Colour textColorProvider;
	public int paddingLeft, paddingRight, paddingTop, spacing, marginX, marginY;
	public int left, width, top, height;
	public final int layout;
	private final Object[] values;
	private final short[] keys;
	
	public Style(int left, int top, int width, int height, 
			int paddingLeft, int paddingTop, int paddingRight, int spacing, int marginX, int marginY, int layout, int defaultTextColor, 
			Font font, Background background, Border border, short[] keys, Object[] values) {
		// Delegates with a null text colour provider, so getTextColor() always returns
		// defaultTextColor for styles built this way.
		this(left, top, width, height, 
				paddingLeft, paddingTop, paddingRight, spacing, marginX, marginY, layout, defaultTextColor, 
				null, font, background, border, keys, values);
	}

	public Style(int left, int top, int width, int height, 
			int paddingLeft, int paddingTop, int paddingRight, int spacing, int marginX, int marginY, int layout, int defaultTextColor, Colour textColorProvider,
			Font font, Background background, Border border, short[] keys, Object[] values) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.paddingLeft = paddingLeft;
		this.paddingTop = paddingTop;
		this.paddingRight = paddingRight;
		this.spacing = spacing;
		this.marginX = marginX;
		this.marginY = marginY;
		this.layout = layout;
		this.defaultTextColor = defaultTextColor;
		this.textColorProvider = textColorProvider;
		this.font = font;
		this.background = background;
		this.border = border;
		// The arrays pair up index for index, so values must be at least as long as keys, or a
		// lookup that matches a late key throws.
		this.values = values;
		this.keys = keys;
	}

	public String getString(int key) {
		if (keys == null) {
			return null;
		}
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) {
				Object val = values[i];
				// A stored null is reported the same way as a missing key; any other object is
				// returned as its toString() text.
				if (val != null) {
					return val.toString();
				} else {
					return null;
				}
			}
		}
		return null;
	}

	public Object getObject(int key) {
		if (keys == null) {
			return null;
		}
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) {
				return values[i];
			}
		}
		return null;
	}
	
	public Integer getInteger(int key) {
		if (keys == null) {
			return null;
		}
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) {
				Object val = values[i];
				// A Colour under the key is converted through getValue(). Any other value must be
				// an Integer or null, or the cast throws ClassCastException.
				if (val instanceof Colour) {
					return ((Colour) val).getValue();
				} else {
					return (Integer) values[i];
				}
			}
		}
		return null;
	}
	
	public Colour getColour(int key) {
		if (keys == null) {
			return null;
		}
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) {
				return (Colour) values[i];
			}
		}
		return null;
		
	}
	
	public Boolean getBoolean(int key) {
		if (keys == null) {
			return null;
		}
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) {
				return (Boolean) values[i];
			}
		}
		return null;
	}
	
	public void notifyUpdate() {
		if (background != null) {
			// Only the background is reset; the other settings are left as they are.
			background.reset();
		}
	}

	/**
	 * A text colour provider, when given, overrides the fixed default text colour on every call.
	 */
	public int getTextColor() {
		if (textColorProvider != null) {
			// The provider is asked on every call, so a change in its colour shows up the next
			// time the text colour is read.
			return textColorProvider.getRgb();
		} else {
			return defaultTextColor;
		}
	}
}
