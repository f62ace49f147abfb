/**
 * Color helper methods.
 * 
 * 
 */
public final class ColorUtils
{
	public static int maxValue = 0xFF;
	
	public static byte[][] smallKernel = { { 1, 2, 1 }, { 2, 4, 2 }, { 1, 2, 1 } };
	public static byte[][] largeKernel = { { 0, 1, 2, 1, 0 }, { 1, 3, 5, 3, 1 }, { 2, 5, 9, 5, 2 }, { 1, 3, 5, 3, 1 },
			{ 0, 1, 2, 1, 0 } };
	
	/**
	 * Creates a straight color gradient which starts with the starting colour
	 * value and gradually changes to the final colour value.
	 * 
	 * @param aRGBStart
	 *            - the first colour
	 * @param aRGBEnd
	 *            - the last colour
	 * @param range
	 *            - the number of gradients colours (including the first and
	 *            last)
	 * @return an array of colour values
	 */
	public final static int[] createGradient(int aRGBStart, int aRGBEnd, int range)
	{
		// allocate room for the gradient array:
		final int[] gradient = new int[range];
		
		fillGradient(aRGBStart, aRGBEnd, gradient);
		
		return gradient;
	}
	
	/**
	 * Fills the gradient integers.
	 * 
	 * @param aRGBStart
	 *            - the first colour
	 * @param aRGBEnd
	 *            - the last colour
	 * @param gradient
	 *            the result values for the gradient
	 */
	public final static void fillGradient(final int aRGBStart, final int aRGBEnd, final int[] gradient)
	{
		// Sanity check:
		int gradientSteps = gradient.length;
		if (gradientSteps == 0)
		{
			return;
		}
		else if (gradientSteps == 1)
		{
			gradient[0] = aRGBStart;
			return;
		}
		
		// prepare the colour calculations:
		final int startA = aRGBStart >>> 24;
		final int startR = (aRGBStart >>> 16) & 0xFF;
		final int startG = (aRGBStart >>> 8) & 0xFF;
		final int startB = aRGBStart & 0xFF;
		
		final int endA = aRGBEnd >>> 24;
		final int endR = (aRGBEnd >>> 16) & 0xFF;
		final int endG = (aRGBEnd >>> 8) & 0xFF;
		final int endB = aRGBEnd & 0xFF;
		
		// start calculating the gradient colours:
		final int intervals = gradientSteps - 1;
		// Steps are kept in 8.8 fixed point so fractions add up over many steps: black to white in
		// 3 steps gives (255 << 8) / 2 = 32640 per step, so the values run 0, 127, 255.
		final int diffA = ((endA - startA) << 8) / intervals;
		final int diffR = ((endR - startR) << 8) / intervals;
		final int diffG = ((endG - startG) << 8) / intervals;
		final int diffB = ((endB - startB) << 8) / intervals;
		
		int currentA = startA << 8;
		int currentR = startR << 8;
		int currentG = startG << 8;
		int currentB = startB << 8;
		
		// initialize the first step:
		gradient[0] = aRGBStart;
		
		for (int i = 1; i < gradientSteps; i++)
		{
			currentA += diffA;
			currentR += diffR;
			currentG += diffG;
			currentB += diffB;
			
			gradient[i] = ((currentA << 16) & 0xFF000000)
					| ((currentR << 8) & 0xFF0000)
					| (currentG & 0xFF00)
					| (currentB >>> 8);
		}
	}
	
	/**
	 * Inverts the given color.
	 * 
	 * @param argbColor
	 *            the color in the format argb
	 * @return the inverted color
	 */
	public static int invertColor(int argbColor)
	{
		// Alpha is kept as it is; only the red, green and blue channels are inverted.
		return ((argbColor & 0xFF000000))
				| ((0xFF - ((0xff0000 & argbColor) >> 16)) << 16)
				| ((0xFF - ((0xff00 & argbColor) >> 8)) << 8)
				| (0xFF - (0xff & argbColor));
	}
}
