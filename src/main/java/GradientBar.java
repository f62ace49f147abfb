/*
 * Paints a block of horizontal lines, one per pixel row, in startColor except for a band shaded
 * from startColor to endColor. The band's colours are computed once and reused until the line
 * count changes.
 */
import javax.microedition.lcdui.Graphics;

public class GradientBar extends Background {
	private int startColor;
	private int endColor;
	private int strokeStyle;
	private int startValue;
	private int endValue;
	private boolean percentMode;
	private int[] gradientCache;
	private int cachedLength;
	private int fromIndex;
	private int toIndex;

	public GradientBar(int startColor, int endColor, int strokeStyle, int startValue, int endValue, boolean percentMode) {
		this.startColor = startColor;
		this.endColor = endColor;
		this.strokeStyle = strokeStyle;
		this.startValue = startValue;
		this.endValue = endValue;
		this.percentMode = percentMode;
	}


	public void paint(int x, int y, int lineLength, int lineCount, Graphics graphics) {
		graphics.setStrokeStyle(strokeStyle);
		int from = fromIndex;
		int to = toIndex;
		if (gradientCache == null || cachedLength != lineCount) {
			int length = lineCount;
			// Equal bounds stretch the band over all lines. Otherwise the bounds are line indexes,
			// or percentages of lineCount in percent mode.
			if (startValue != endValue) {
				length = endValue - startValue;
				if (percentMode) {
					fromIndex = startValue * lineCount / 100;
					toIndex = endValue * lineCount / 100;
					length = toIndex - fromIndex;
				} else {
					fromIndex = startValue;
					toIndex = endValue;
				}
				from = fromIndex;
				to = toIndex;
			} else {
				to = toIndex = lineCount;
			}
			gradientCache = ColorUtils.createGradient(startColor, endColor, length);
			cachedLength = lineCount;
		}
		graphics.setColor(startColor);
		for (int i = 0; i < lineCount; ++i) {
			if (i >= from && i < to) {
				graphics.setColor(gradientCache[i - from]);
			}
			graphics.drawLine(x, y, x + lineLength, y);
			++y;
		}
		graphics.setStrokeStyle(Graphics.SOLID);
	}

	public GradientBar() {
	}
}
// End of file
