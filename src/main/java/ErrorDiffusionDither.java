/**
 * Dithers a stream of 8-bit grey values into a one-bit-per-pixel mask by marking pixels darker
 * than a decaying running average. setPixel packs four pixels per int into a sliding window of
 * rows. Whenever a block of rows is complete it runs two passes over the window, a serpentine row
 * pass (diffuseForward) and a serpentine column pass (diffuseBackward), each ORing its marks into
 * outBits. The last pixel of the image triggers the same passes over everything still buffered.
 * setSize must run before any pixel, and getBitmap releases the buffers.
 */
public class ErrorDiffusionDither implements ViewCallback {
	private final boolean flipped;
	private int polarity;
	private int width, height;
	private int bytesPerRow, packedRowBytes;
	private int windowRows, carryRows, rowOffset, bufferRows;
	private int[] pixelBuffer;
	private byte[] outBits;
	private final int density, contrastPercent;
	private final int shiftBits, one, threshold;
	private int errorAcc, errorAccRow;
	private final int decay;
	public int[] rowError, nextRowError;

	
	public ErrorDiffusionDither() {
		this(16, 5);
	}

	public ErrorDiffusionDither(int density, int contrastPercent) {
		this.flipped = false;
		this.polarity = 0;
		this.shiftBits = 9;
		one = 1 << shiftBits;
		this.density = density;
		this.contrastPercent = contrastPercent;
		// The defaults (density 16, contrast 5) give threshold 512*95/1600 = 30 and decay 480. A
		// steady value L drives the accumulator towards 16*L, so the comparison value is about
		// 16*L*30/512, close to 0.94*L.
		threshold = (one * (100 - this.contrastPercent)) / (this.density * 100);
		errorAcc = (this.density * 127);
		errorAccRow = (this.density * 127);
		decay = one - (one / this.density);
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
		// This counts ints, not bytes: each int holds four pixels, the first in its top byte, so
		// width 10 needs 3 ints per row.
		bytesPerRow = (w + 3) >> 2;
		packedRowBytes = (w + 7) >> 3;
		windowRows = Math.min(h, density * 4);
		bufferRows = windowRows;
		// With density 16 a tall image keeps 64 rows. After each pass the newest 56 rows are
		// carried forward and only 8 fresh rows are read in.
		carryRows = windowRows - 8;
		rowOffset = 0;
		pixelBuffer = new int[bytesPerRow * windowRows];
		outBits = new byte[packedRowBytes * h];
		rowError = new int[w];
		for (int i = 0; i < rowError.length; i++) {rowError[i] = errorAcc;}
		nextRowError = new int[w];
		for (int i = 0; i < nextRowError.length; i++) {nextRowError[i] = errorAcc;}
	}

	public void setPixel(int x, int y, int value) {
		int rowIndex = y % bufferRows;
		int shift = (3 - (x % 4)) * 8;
		int index = (x >> 2) + bytesPerRow * rowIndex;
		// The last pixel triggers a final pass over every buffered row up to this one; rows
		// after it in the buffer are stale.
		if (y == height - 1 && x == width - 1) {
			pixelBuffer[index + rowOffset] &= ~(255 << shift);
			pixelBuffer[index + rowOffset] |= (value & 0xFF) << shift;
			// Only the rows written so far are copied, and the full passes size themselves from
			// rows.length. An image no taller than the window is dithered entirely in this one
			// pass.
			int[] rows = new int[rowOffset + (rowIndex + 1) * bytesPerRow];
			System.arraycopy(pixelBuffer, 0, rows, 0, rows.length);
			diffuseForward(x, y + 1, rows, outBits, true);
			diffuseBackward(x, y + 1, rows, outBits, true);
		}
		else {
			// The first pass fires when row windowRows starts. Afterwards bufferRows is 8 and
			// writes land after the carried rows, so a pass fires every 8 rows and finalizes the
			// oldest 8 buffered rows.
			if (rowIndex == 0 && y > 0 && x == 0) {
				diffuseForward(x, y, pixelBuffer, outBits, false);
				diffuseBackward(x, y, pixelBuffer, outBits, false);
				rowOffset = carryRows * bytesPerRow;
				bufferRows = windowRows - carryRows;
				System.arraycopy(pixelBuffer, pixelBuffer.length - rowOffset, pixelBuffer, 0, rowOffset);
			}
			pixelBuffer[index + rowOffset] &= ~(255 << shift);
			pixelBuffer[index + rowOffset] |= (value & 0xFF) << shift;
		}
	}

	public void diffuseForward(int i, int j, int[] input, byte[] output, boolean full) {
		int rows = input.length / bytesPerRow;
		// The buffer's first row is image row j minus the buffered row count, since j is the row
		// about to be read.
		int row = j - rows;
		int limit;
		if (full)limit = rows; 
		else limit = windowRows - carryRows;
		// Each iteration handles two rows, left to right then right to left, so the accumulator
		// carries across row ends.
		for (int j2 = 0; j2 < limit; j2++) {
			int rowOffset = j2 * bytesPerRow;
			int targetRow = row * packedRowBytes;
			for (int currentX = 0; currentX < width; currentX++) {
				int pixel = input[(currentX >> 2) + rowOffset];
				int targetIndex = (currentX >> 3) + targetRow;
				byte mask = (byte) (1 << (7 - (currentX % 8)));
				int shiftedPixel = (pixel >>> ((3 - (currentX % 4)) * 8)) & 0xFF;
				int diffusedValue = shiftedPixel;
				errorAcc = (((errorAcc * decay) >> shiftBits) + diffusedValue);
				int accumulatedError = errorAcc;
				// Averaging the along-row accumulator with the value this column had on the
				// previous row spreads the reference across both directions.
				int baseThreshold = accumulatedError + rowError[currentX];
				diffusedValue = baseThreshold >> 1;
				rowError[currentX] = accumulatedError;
				int weightedError = (diffusedValue * this.threshold) >> shiftBits;
				if (polarity == 0) {
					if (shiftedPixel < weightedError)outBits[targetIndex] = (byte) (outBits[targetIndex] | mask);
				}
				else if (shiftedPixel >= weightedError)outBits[targetIndex] = (byte) (outBits[targetIndex] | mask);
			}
			j2++;
			row++;
			if (j2 == limit) break;
			rowOffset = j2 * bytesPerRow;
			targetRow = row * packedRowBytes;
			for (int currentX = width - 1; currentX >= 0; currentX--) {
				int pixel = input[(currentX >> 2) + rowOffset];
				int targetIndex = (currentX >>> 3) + targetRow;
				byte mask = (byte) (1 << (7 - (currentX % 8)));
				int shiftedPixel = (pixel >>> ((3 - (currentX % 4)) * 8)) & 0xFF;
				int diffusedValue = shiftedPixel;
				errorAcc = (((errorAcc * decay) >> shiftBits) + diffusedValue);
				int accumulatedError = errorAcc;
				int baseThreshold = accumulatedError + rowError[currentX];
				diffusedValue = baseThreshold >> 1;
				rowError[currentX] = accumulatedError;
				int weightedError = (diffusedValue * this.threshold) >> shiftBits;
				if (polarity == 0){if (shiftedPixel < weightedError) outBits[targetIndex] = (byte) (outBits[targetIndex] | mask);}
				else if (shiftedPixel >= weightedError)outBits[targetIndex] = (byte) (outBits[targetIndex] | mask);		
			}
			row++;
		}
	}

	public void diffuseBackward(int i, int j, int[] input, byte[] output, boolean full) {
		int rows = input.length / bytesPerRow;
		// This is the per-row counterpart of rowError, reseeded on every call.
		int[] columnError = new int[rows];
		int initialError = density * 127;
		for (int index = 0; index < columnError.length; index++) columnError[index] = initialError;
		int lim;
		if (full)lim = rows; 
		else lim = windowRows - carryRows;
		for (int currentX = 0; currentX < width; currentX++) {
			int rowOff = currentX >> 2;
			int compIndex = currentX >> 3;
			int shift = (3 - (currentX % 4)) * 8;
			byte mask = (byte) (1 << (7 - (currentX % 8)));
			int targetRow = j - rows;
			// Even columns continue their top-down accumulator from the previous pass through
			// nextRowError.
			errorAccRow = nextRowError[currentX];
			int k;
			for (k = 0; k < lim; k++) {
				int pixelValue = pixelBuffer[rowOff + k * bytesPerRow] >> shift & 255;
				int diffusedValue = pixelValue;
				errorAccRow = ((errorAccRow * decay >> shiftBits) + diffusedValue);
				int baseThreshold = errorAccRow + columnError[k];
				diffusedValue = baseThreshold >> 1;
				columnError[k] = errorAccRow;
				int weightedError = (diffusedValue * this.threshold) >> shiftBits;
				int targetIndex = compIndex + targetRow * packedRowBytes;
				if (polarity == 0){if (pixelValue < weightedError)outBits[targetIndex] = (byte) (outBits[targetIndex] | mask);}
				else if (pixelValue >= weightedError)outBits[targetIndex] = (byte) (outBits[targetIndex] | mask);
				targetRow++;
			}
			nextRowError[currentX] = errorAccRow;
			if (++currentX == width) break;
			rowOff = currentX >> 2;
			compIndex = currentX >> 3;
			shift = (3 - (currentX % 4)) * 8;
			mask = (byte) (1 << (7 - (currentX % 8)));
			if (!full)errorAccRow = density * 127;
			targetRow = j - 1;
			// Odd columns run bottom-up over all buffered rows, including rows not yet finalized,
			// so those rows prime the accumulator. Only rows below lim are marked.
			for (k = rows - 1; k >= 0; k--) {
				int pixelValue = pixelBuffer[rowOff + k * bytesPerRow] >> shift & 255;
				int diffusedValue = pixelValue;
				errorAccRow = ((errorAccRow * decay >> shiftBits) + diffusedValue);
				if (k < lim) {
					int baseThreshold = errorAccRow + columnError[k];
					diffusedValue = baseThreshold >> 1;
					columnError[k] = errorAccRow;
					int weightedError = (diffusedValue * threshold) >> shiftBits;
					int targetIndex = compIndex + targetRow * packedRowBytes;
					if (polarity == 0) {
						if (pixelValue < weightedError) outBits[targetIndex] = (byte) (outBits[targetIndex] | mask);
					}
					else if (pixelValue >= weightedError) outBits[targetIndex] = (byte) (outBits[targetIndex] | mask);
				}
				targetRow--;
			}
		}
	}

	/**
	 * Buffers are released after the bitmap is built, so a second call needs setSize
	 * again.
	 */
	public Bitmap getBitmap() {
		BitmapData bitmap = new BitmapData(width, height, outBits);
		releaseBuffers();
		return bitmap;
	}

	private void releaseBuffers() {
		pixelBuffer = null;
		outBits = null;
	}
}
// End of file
