/*
 * Adapts a custom-drawn item to the Item framework: subclasses supply a preferred size, paint and
 * handleInput. updateSize turns the preferred size into width and height within the style's
 * limits. paintItem sets up clipping and translation and then calls paint. Key and traversal
 * events reach handleInput with the clip size saved by the last paintItem, so input arriving
 * before the first paint sees zeros.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseItem
		extends Item
{
	private static final Font defaultFont = Font.getDefaultFont();

	/**
	 * The clip width saved while painting.
	 */
	private int clipWidth;
	/**
	 * The clip height saved while painting.
	 */
	private int clipHeight;

	private int[] bounds = new int[4];

	public BaseItem(String name) {
		this(name, null);
	}

	public BaseItem(String name, Style form) {
		super(name, 0, 3, form);
		bounds = new int[4];
	}

	/**
	 * Looks up the owning form on first use and caches it; with no form, every key maps to game
	 * action 0.
	 */
	public int getGameAction(int keyCode) {
		if (owner == null) {
			owner = getForm();
			if (owner == null) {
				return 0;
			}
		}
		return owner.getGameAction(keyCode);
	}

	/**
	 * Returns the preferred width of the item.
	 */
	public abstract int computeWidth(int parentWidth);

	/**
	 * Returns the preferred height of the item for the given width.
	 */
	public abstract int computeHeight(int width);

	public void onSizeAdjusted(int newWidth, int newHeight) {
	}

	// Requests a new layout of the item
	public final void relayout() {
		requestLayout();
	}

	// Paints the item content in item-local coordinates
	public abstract void paint(Graphics g, int width, int height);

	public boolean handleInput(int action, int width, int height, int[] bounds) {
		return false;
	}

	// Called when the item is attached to a form
	public void onEnter() {
	}

	public void onKeyPressed(int key) {
	}

	public void onKeyReleased(int key) {
	}

	public void onPointerPressed(int key) {
	}

	public String getTypeName() {
		return "customitem";
	}

	/**
	 * Example: computeWidth 100000 with parentWidth 240 gives 240; with maxWidth 200 and 20 pixels
	 * of horizontal margins, 240 + 20 exceeds 200, so the width becomes 180. Either clamp, or
	 * raising the height to minHeight, triggers onSizeAdjusted.
	 */
	public void updateSize(int parentHeight, int parentWidth)
	{
		boolean reSize = false;

		int w = computeWidth(-1);
		int h;
		if (w > parentWidth) {
			w = parentWidth;
			reSize = true;
		}
		int horizontalMargin = marginLeft + borderWidth + paddingLeft + paddingRight + borderWidth + marginRight + extraWidth;
		if ((maxWidth != 0) && (w + horizontalMargin > maxWidth)) {
			w = maxWidth - horizontalMargin;
			reSize = true;
		}
		preferredWidth = w;

		h = computeHeight(w);
		int verticalMargin = marginTop + borderWidth + paddingTop + paddingBottom + borderWidth + marginBottom;
		if ((minHeight != 0) && (h + verticalMargin < minHeight)) {
			h = minHeight - verticalMargin;
			reSize = true;
		}
		preferredHeight = h;

		if (reSize) {
			onSizeAdjusted(w, h);
		}
		// Shrinking an item inside a FormItem resets the panel's viewport to the new size.
		if ((height > h) && ((parent instanceof FormItem))) {
			FormItem panel = (FormItem) parent;

			panel.setViewport(0, 0, 0, w, h);
		}

		width = w;
		height = h;
	}

	public void paintItem(int x, int y, int X, int W, Graphics g)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();

		if (centered) {
			// Centres the item within X to W: with X 0, W 240 and width 100, x moves right by 70.
			x += (W - X) / 2 - width / 2;
		}
		// Clips to the item, translates to its origin and resets colour, stroke and font so paint
		// draws in item-local coordinates; the caller's clip is restored afterwards.
		g.clipRect(x, y, width, height);

		g.translate(x, y);
		g.setColor(0);
		g.setStrokeStyle(0);
		g.setFont(defaultFont);
		paint(g, width, height);
		g.translate(-x, -y);

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void onAttach(Style parent) {
		onEnter();
		super.onAttach(parent);
	}

	public Style traverse(Style viewPort, int amount)
	{
		// Traversal passes the scroll amount to handleInput as its action, along with the saved
		// clip size.
		handleInput(amount, clipWidth, clipHeight, bounds);

		return super.traverse(viewPort, amount);
	}

	public boolean handleKeyEvent(int key, int keyCode)
	{
		// For these four codes, bounds start as the whole item; if handleInput accepts the key,
		// whatever rectangle it left in bounds becomes the visible area. Otherwise the key is
		// consumed here unless delegateKeys is set.
		if ((keyCode == 1) || (keyCode == 2) || (keyCode == 6) || (keyCode == 5))
		{
			this.bounds[0] = 0;
			this.bounds[1] = 0;
			this.bounds[2] = this.width;
			this.bounds[3] = this.height;

			if (handleInput(keyCode, this.clipWidth, this.clipHeight, this.bounds)) {
				this.visibleX = this.bounds[0];
				this.visibleY = this.bounds[1];
				this.visibleWidth = this.bounds[2];
				this.visibleHeight = this.bounds[3];
				return true;
			}
		}

		onKeyPressed(key);

		if (!delegateKeys) {
			return true;
		}
		return super.handleKeyEvent(key, keyCode);
	}

	public boolean onKeyRepeated(int key, int keyCode) {
		onPointerPressed(key);
		if (!delegateKeys) {
			return true;
		}
		return super.onKeyRepeated(key, keyCode);
	}

	public boolean onKeyHeld(int key, int keyCode) {
		onKeyReleased(key);
		if (!delegateKeys) {
			return true;
		}
		return super.onKeyHeld(key, keyCode);
	}

	public void setForm(Style form) {
		super.setForm(form);
	}
}
