/*
 * Turns a stream of ARGB pixels into a one-bit-per-pixel mask, plus a colour code for each set
 * bit. setPixel fills an 8-row tile and hands it to quantizeRows when the tile's last pixel
 * arrives. quantizeRows marks a pixel when its brightness falls below a decaying running average
 * and its darkest channel is under 128, appending each row's codes to output. setSize must run
 * first, and getBitmap packages the mask and codes.
 */
import java.io.ByteArrayOutputStream;

public class ColorDither implements ViewCallback {
	private final boolean colorMode = true;
	private int width;
	private int height;
	private int stride, rowBytes, bufferRows, windowSpan, bufferRowsUsed, rowsPerBuffer;
	private byte[] codes;
	private int codeCount;
	public ByteArrayOutputStream output = null;	
	private final int density, contrastPercent;
	private final int shiftBits, one, threshold;
	private int errorAcc, errorAccRow;
	private final int decay;
	public int[] rowError;
	private int tileRows, tileCols;
	private int lastCol, lastRow;
	private int[] tilePixels = null;
	private byte[] outBits = null;
	private int flushStart, flushRow;
	public int pending = 0;
	public static boolean verbose = false;

	public ColorDither() {
		this(32, 5);
	}

	public ColorDither(int density, int contrastPercent) {
		this.shiftBits = 9;
		one = 1 << shiftBits;
		this.density = density;
		this.contrastPercent = contrastPercent;
		// With the defaults (density 32, contrast 5), one is 512, threshold is 512*95/3200 = 15
		// and decay is 496. A steady brightness L drives the accumulator towards 32*L, so pixels
		// darker than about 32*L*15/512, roughly 94% of the running average, are marked.
		threshold = (one * (100 - this.contrastPercent)) / (this.density * 100);
		errorAcc = (this.density * 127);
		errorAccRow = (this.density * 127);
		decay = one - (one / this.density);
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
		lastCol = width - 1;
		lastRow = height - 1;
		stride = width;
		rowBytes = (w + 3) >> 2;
		bufferRows = Math.min(h, density * 4);
		rowsPerBuffer = bufferRows;
		windowSpan = bufferRows - 8;
		bufferRowsUsed = 0;
		System.out.println( stride);
		rowError = new int[w];
		for (int i = 0; i < rowError.length; i++) {rowError[i] = errorAcc;}
		tileRows = 8;
		tileCols = width;
		tilePixels = new int[tileRows * tileCols];
		// One bit per pixel, with each row padded to whole bytes: width 100 gives 13 bytes per
		// row.
		outBits = new byte[this.height * ((width + 7) >> 3)];
		output = new ByteArrayOutputStream();
		codes = new byte[width];
	}

	/**
	 * Pixels are collected in an 8-row tile, and each tile is quantized once its last pixel
	 * arrives; the last tile may be shorter.
	 */
	public void setPixel(int x, int y, int c) {
		int dy = y % tileRows;
		tilePixels[x + dy * tileCols] = c;
		// The tile is quantized when the last column arrives on its eighth row or on the image's
		// last row, so each tile's final pixel must be the last one set.
		if (x == lastCol && (dy == tileRows - 1 || y == lastRow)) {
			quantizeRows(tilePixels, flushStart, flushRow, x, y, outBits);
			flushStart = 0;
			flushRow = y + 1;
		}
	}

	public void quantizeRows(int[] pixels, int x0, int y0, int x1, int y1, byte[] out) {
		int tileW = x1 - x0 + 1;
		for (int row = y0; row <= y1; row++) {
			// Maps an absolute row to its row in the tile, which starts at y0.
			int base = (row - y0) * tileW;
			int outRow = row * ((tileW + 7) >> 3);
			for (int col = 0; col <= x1; col++) {
				int argb = pixels[col + base];
				int red = (argb >> 16) & 0xFF;
				int green = (argb >> 8) & 0xFF;
				int blue = argb & 0xF0;
				int lum = (red + green) >> 1;
				errorAcc = ((errorAcc * decay) >> shiftBits) + lum;
				int avg = (errorAcc + rowError[col]) >> 1;
				rowError[col] = errorAcc;
				if (lum < ((avg * threshold) >> shiftBits)) {
					int min = Math.min(red, Math.min(green, blue));
					if (min < 128) {
						out[(col >> 3) + outRow] |= 1 << (7 - (col % 8));
						int max = Math.max(red, Math.max(green, blue));
						// Near-grey pixels (spread under 30) and dark pixels (max under 64) get
						// code 0. Otherwise the largest channel picks 1, 2 or 3, with ties going
						// to red, then green.
						if (max - min < 30)codes[codeCount++] = 0;
						else if (max < 64)codes[codeCount++] = 0;
						else if (max == red)codes[codeCount++] = 1;
						else if (max == green)codes[codeCount++] = 2;
						else codes[codeCount++] = 3;
					}
				}
			}
			// Codes are written out once per row, so codeCount never exceeds width.
			output.write(codes, 0, codeCount);
			codeCount = 0;
		}
	}

	public Bitmap getBitmap() {
		System.out.println("getImage: " + width + "x" + height);
		BitmapSource bitmap = new BitmapSource(width, height, outBits, output.toByteArray());
		releaseBuffers();
		return bitmap;
	}

	private void releaseBuffers() {
		codes = null;
	}
}
// End of file
