import javax.microedition.lcdui.Graphics;

/**
 * A gauge item that shows progress, for example of a download: with a maximum it fills the part
 * value/maximum of a bar; without one (maximum -1) and in the running state (value 2) a block
 * runs along the bar on every animation tick.
 */
public class ProgressGauge extends Item
{
	/** The maximum of a gauge that knows no end. */
	private static final int INDEFINITE = -1;
	/** The value of an indefinite gauge that keeps running. */
	private static final int CONTINUOUS_RUNNING = 2;

	private int maxValue;
	private int value;
	/** Position of the running block, in animation steps. */
	private int step;

	public ProgressGauge(String label, boolean interactive, int maxValue, int initialValue, Style style)
	{
		super(label, 0, interactive ? INTERACTIVE : PLAIN, style);
		this.maxValue = maxValue;
		this.value = initialValue;
	}

	public void setMaximum(int maxValue)
	{
		this.maxValue = maxValue;
		repaint();
	}

	/** Sets the progress; with a maximum the value is kept between 0 and the maximum. */
	public void setValue(int value)
	{
		if (maxValue != INDEFINITE)
			value = Math.max(0, Math.min(value, maxValue));
		this.value = value;
		repaint();
	}

	/**
	 * Only an indefinite gauge in the running state moves on; true means a step was taken.
	 */
	public boolean animate()
	{
		if (maxValue == INDEFINITE && value == CONTINUOUS_RUNNING) {
			step++;
			return true;
		}
		return false;
	}

	public void updateSize(int firstLineWidth, int lineWidth)
	{
		width = lineWidth;
		// One text line high, and as wide as the whole line.
		height = font.getHeight();
	}

	public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g)
	{
		int barWidth = rightBorder - leftBorder;
		g.drawRect(leftBorder, y, barWidth - 1, height - 1);
		// A maximum of 0 draws only the frame, so there is never a division by zero.
		if (maxValue > 0) {
			// Multiplies before dividing so small fractions do not round to 0: bar 100, value 30,
			// maximum 120 fills 25.
			g.fillRect(leftBorder, y, barWidth * value / maxValue, height);
		} else if (maxValue == INDEFINITE && value == CONTINUOUS_RUNNING) {
			int block = barWidth / 4;
			// The block starts fully left of the bar and moves 4 pixels per step until it has left
			// the right end. For a bar of 100 the block is 25 and start runs from -25 to 99.
			int start = (step * 4) % (barWidth + block) - block;
			// Clips the block to the bar while it enters or leaves.
			int left = Math.max(start, 0);
			int right = Math.min(start + block, barWidth);
			if (right > left)
				g.fillRect(leftBorder + left, y, right - left, height);
		}
	}
}
