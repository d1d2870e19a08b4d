package app.fileformat.extra;

import java.io.IOException;

/**
 * Reads a BMd image as PaletteBitmap writes it: the marker and a zero byte, then width, height,
 * scanline length, bit depth and palette size as little-endian words, a transparency byte and a
 * zero byte, the palette as R, G, B, 0, and the rows of palette indexes, high bits first.
 */
public class ByteSource {
	public static final int HEADER_LENGTH = 16;

	public final byte[] data;
	public final BitReader reader;

	public ByteSource(byte[] data) {
		this.data = data;
		this.reader = new BitReader(data);
	}

	public int readWord() throws IOException {
		int low = reader.readByte() & 0xff;
		return low | (reader.readByte() & 0xff) << 8;
	}

	public PaletteBitmap read() throws IOException {
		if (data.length < HEADER_LENGTH) throw new IOException("BMd header is cut short");
		for (byte b : BmdCodec.MAGIC) {
			if (reader.readByte() != b) throw new IOException("Not a BMd image");
		}
		reader.readByte();
		int width = readWord();
		int height = readWord();
		int scanline = readWord();
		int bitDepth = readWord();
		int count = readWord();
		boolean transparent = reader.readByte() != 0;
		reader.readByte();
		if (bitDepth != 1 && bitDepth != 2 && bitDepth != 4 && bitDepth != 8) {
			throw new IOException("Unsupported " + bitDepth + " bits per pixel");
		}
		if (scanline * 8 < width * bitDepth || data.length < HEADER_LENGTH + count * 4 + scanline * height) {
			throw new IOException("BMd data is cut short");
		}
		int[] palette = new int[count];
		for (int i = 0; i < count; i++) {
			int rgb = (reader.readByte() & 0xff) << 16 | (reader.readByte() & 0xff) << 8 | (reader.readByte() & 0xff);
			reader.readByte();
			// The transparent colour is the first one
			palette[i] = transparent && i == 0 ? 0 : 0xFF000000 | rgb;
		}
		PaletteBitmap bitmap = new PaletteBitmap(width, height, bitDepth, palette, transparent);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = reader.readBits(bitDepth);
				if (index >= count) throw new IOException("Palette index " + index + " out of " + count);
				bitmap.setPixel(x, y, palette[index]);
			}
			// skip the padding to the end of the scanline
			for (int skip = scanline * 8 - width * bitDepth; skip > 0; skip -= 8) {
				reader.readBits(Math.min(skip, 8));
			}
		}
		return bitmap;
	}
}
