import java.io.IOException;
import java.io.OutputStream;

public final class LzwEncoder {

	public static void encode(final OutputStream out, final int codeSize,
			final BitmapSource bitmap) throws IOException {
		short found_code;
		final int clear_code;
		final int end_code;
		int bits;
		int next_limit;
		
		final BitWriter bitWriter = new BitWriter(out);
		
		final LzwTable lzwInfo = new LzwTable();
		clear_code = 1 << codeSize;
		end_code = clear_code + 1;
		bits = codeSize + 1;
		next_limit = (1 << bits) - 1;
		lzwInfo.reset(codeSize);
		bitWriter.write(clear_code, bits);
		found_code = -1;
		int k = 0;
		byte color_index;
		final byte[] pixel_data = bitmap.getPixelData(); // bits are packed upto left..
		final byte[] color_indexes = bitmap.getPixelIndices();
		for (int y = 0; y < pixel_data.length; y++) {
			for (int x = 0; x < 8; x++) {
				// Bits are read most significant first; set bits take the next entry of
				// color_indexes shifted up by one, so index 0 stays reserved for clear pixels.
				byte bit = (byte) ((pixel_data[y] >> (7 - x)) & 1);
				if (bit > 0) {
					color_index = (byte) (color_indexes[k++] + 1);
				} else {
					color_index = 0;
				}
				short code;
				if ((code = lzwInfo.find(found_code, color_index)) != -1) {
					found_code = code;
					continue;
				}
				bitWriter.write(found_code, bits);
				
				// Each new table entry that passes next_limit widens codes by one bit; past 12
				// bits a clear code goes out at the old width and the table restarts.
				if (lzwInfo.add(found_code, color_index) > next_limit) {
					if (++bits > 12) {
						bitWriter.write(clear_code, bits - 1);
						lzwInfo.reset(codeSize);
						bits = codeSize + 1;
					}
					next_limit = (1 << bits) - 1;
				}
				found_code = (short) (color_index & 0x00FF);
			}
		}

		// Flush the last pending string, then the end code. Reading that string the decoder adds
		// the last entry, and widens if it is the largest code of the current width.
		if (found_code != -1) {
			bitWriter.write(found_code, bits);
			if (lzwInfo.size - 1 == next_limit && bits < 12) {
				bits++;
			}
		}
		bitWriter.write(end_code, bits);
		bitWriter.flush();
	}

}
