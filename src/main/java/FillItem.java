import java.util.Vector;

/**
 * A mixscene fillitem: holds exactly one container (MultiValueField) and takes the full width of
 * the line it is laid out in. Focus, keys and painting go to the container through FormItem.
 */
public class FillItem extends FormItem {

	private MultiValueField content;

	public FillItem(String label, MultiValueField content, Style style) {
		super(label, true, style, -1);
		this.content = content;
		add(content);
	}

	public void updateSize(int firstLineWidth, int lineWidth) {
		super.updateSize(firstLineWidth, lineWidth);
		width = lineWidth;
	}

	/** The ItemEntry rows of the container, for MixScene's item search. */
	public Vector getContentEntries() {
		return content.getChildren();
	}

	/** Stops the container's children (the scene is stopped). */
	public void stopContent() {
		content.reattachChildren();
	}

	public void release() {
		content.release();
	}
}
