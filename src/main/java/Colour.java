/**
 * A colour value of a style; -1 stands for transparent (no colour).
 */
public class Colour {
	private final int rgb;

	public Colour(int rgb) {
		this.rgb = rgb;
	}

	/** The colour as 0xRRGGBB, or -1 for transparent. */
	public int getRgb() {
		return rgb;
	}

	/** The colour as an Integer, for the style look-ups that hand out Integers. */
	public Integer getValue() {
		// A new Integer on each call, so compare with equals, not ==.
		return new Integer(rgb);
	}
}
