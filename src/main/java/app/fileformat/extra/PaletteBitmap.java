/*
 * Holds an image as ARGB pixels plus a palette list and serializes it into the BMd byte layout.
 * addColor appends each entry and flags colors whose alpha or RGB channels are not all 0 or 0xFF.
 * toBmdBytes rewrites the palette in place (adding missing pixel colors, dropping unused ones,
 * moving a transparent color to index 0, sorting the rest), then picks the bit depth and packs
 * pixels as palette indexes. The class is itself the Comparator for that sort.
 */
package app.fileformat.extra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import app.fileformat.MessageBundle;

/**
 * Bitmap with a color palette
 */
public class PaletteBitmap implements Comparator {
	
	public final int width;
	public final int height;
	public final int[][] pixels;
	public final ArrayList<Integer> colors = new ArrayList<Integer>();
	public int bitDepth;
	public boolean hasTransparency;
	public boolean hasUnsupportedColor;
	
	public PaletteBitmap(int width, int height, int bitDepth, boolean hasTransparency) {
		this(width, height, bitDepth, null, hasTransparency);
	}
	
	public PaletteBitmap(int width, int height, int bitDepth, int[] paletteColors, boolean hasTransparency) {
		this.width = width;
		this.height = height;
		this.bitDepth = bitDepth;
		if (paletteColors != null) {
			for (int i : paletteColors) {
				addColor(i);
			}
		}
		this.hasTransparency = hasTransparency;
		pixels = new int[width][height];
	}
	
	public final int addColor(int cl) {
		// The color is kept even when flagged, and a duplicate is appended again rather than
		// merged.
		colors.add(cl);
		int r = (cl >> 16) & 0xff;
		int g = (cl >> 8) & 0xff;
		int b = cl & 0xff;
		int a = cl >>> 24;
		if (a != 0 && a != 0xff) {
			hasUnsupportedColor = true;
			System.out.printf("Palette color %08x, alpha is not 0 and not 0xff: %02x%n", cl, a);
		}
		if (!(r == 0 || r == 0xFF) || !(g == 0 || g == 0xFF) || !(b == 0 || b == 0xFF)) {
			hasUnsupportedColor = true;
			System.out.printf("Palette color: R 0x%02x, G 0x%02x, B 0x%02x, color isn't supported!%n", r, g, b);
		}
		return cl;
	}
	
	public int getPixel(int x, int y) {
		if(x < 0 || x >= width || y < 0 || y >= height) {
			return 0;
		}
		return pixels[x][y];
	}
	
	public void setPixel(int x, int y, int cl) {
		if(x < 0 || x >= width || y < 0 || y >= height) {
			return;
		}
		// Any pixel with zero alpha collapses to 0, so all fully transparent pixels match one
		// palette entry in toBmdBytes.
		if ((0xFF000000 & cl) == 0) {
			cl = 0;
		}
		pixels[x][y] = cl;
	}
	
	public byte[] toBmdBytes() {
		int currentSize = colors.size();
		boolean[] usedColors = new boolean[currentSize];
		hasUnsupportedColor = false;
	
		// Get used indexes in palette
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = pixels[x][y];
				int paletteIndex = colors.indexOf(pixel);
				// Colors appended here sit at or beyond currentSize, so they have no usedColors
				// slot and the removal pass never drops them.
				if (paletteIndex == -1) {
					// Add a missing color and set it
					pixels[x][y] = addColor(pixel);
				} else if (paletteIndex < currentSize) {
					usedColors[paletteIndex] = true;
				}
			}
		}
		
		// Remove unused indexes
		for (int i = usedColors.length - 1; i >= 0; i--) {
			if (!usedColors[i]) {
				colors.remove(i);
			}
		}
		
		// Fix transparency index
		hasTransparency = false;
		for (int i = 0; i < colors.size(); i++) {
			int color = colors.get(i);
			if ((color & 0xFF000000) == 0) {
				hasTransparency = true;
				if (i != 0) {
					// set returns the old entry at 0, which is written into slot i, swapping the
					// two.
					colors.set(i, colors.set(0, color));
				}
				break;
			}
		}
		
		// Sort by RGB value, skipping the transparent color at index 0
		Integer[] sortedPalette = colors.toArray(new Integer[0]);
		// Starting at 1 when a transparent entry exists keeps it at index 0; order is by the low
		// 24 RGB bits.
		Arrays.sort(sortedPalette, (hasTransparency ? 1 : 0), sortedPalette.length, this);
		for (int i = 0; i < sortedPalette.length; i++) {
			colors.set(i, sortedPalette[i]);
		}
		
		// Calculate bitDepth
		switch (colors.size()) {
			case 1:
			case 2: bitDepth = 1; break;
			case 3:
			case 4: bitDepth = 2; break;
			
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16: bitDepth = 4; break;
			// More than 16 colors, or none at all, raise an Error with the localized message.
			default:
				String err = MessageBundle.bundle.getString("ERROR_IMPORT_PNG");
				throw new Error(String.format(err, colors.size()));
		}

		// Example: width 3, bitDepth 2 and 4 colors give scanlines of (6 + 7) / 8 = 1 byte, so
		// dataSize is height + 3 + 13 + 16.
		int dataSize = (((width * bitDepth) + 7) / 8) * height + BmdCodec.MAGIC.length + 13 + (colors.size() * 4);
		byte[] result = new byte[dataSize];
		int offset = 0;
		
		// Marker
		System.arraycopy(BmdCodec.MAGIC, 0, result, offset, BmdCodec.MAGIC.length);
		offset += BmdCodec.MAGIC.length;
		// After the magic come one zero byte and six little-endian 16-bit values, the 13 header
		// bytes counted in dataSize.
		result[offset++] = 0;
		// Width
		result[offset++] = (byte)width;
		result[offset++] = (byte)(width >> 8);
		// Height
		result[offset++] = (byte)height;
		result[offset++] = (byte)(height >> 8);
		// Scanline length
		int scanlineLen = ((width * bitDepth) + 7) / 8;
		result[offset++] = (byte)scanlineLen;
		result[offset++] = (byte)(scanlineLen >> 8);
		// bitDepth
		result[offset++] = (byte)bitDepth;
		result[offset++] = (byte)(bitDepth >> 8);
		// colors
		result[offset++] = (byte)colors.size();
		result[offset++] = (byte)(colors.size() >> 8);
		// transparency
		result[offset++] = (byte)(hasTransparency ? 1 : 0);
		result[offset++] = 0;
		// Palette
		for (int Cl : colors) {
			result[offset++] = (byte)(Cl >> 16);
			result[offset++] = (byte)(Cl >> 8);
			result[offset++] = (byte)Cl;
			result[offset++] = 0;
		}
		for (int y = 0; y < height; y++) {
			// Copy bytes and set indexes
			if(bitDepth == 1 || bitDepth == 2 || bitDepth == 4) {
				int out = 0;
				int shift = 8;
				for (int x = 0; x < width; x++) {
					// Indexes fill each byte from the top bits down; with bitDepth 2 the shifts
					// are 6, 4, 2, 0, and a row ending mid-byte flushes its partial byte below, so
					// every row starts on a byte boundary.
					shift -= bitDepth;
					int cl = pixels[x][y];
					int paletteIndex = colors.indexOf(cl) << shift;
					out |= paletteIndex & 0xff;
					if (shift == 0) {
						result[offset++] = (byte)out;
						out = 0;
						shift = 8;
					}
				}
				if (shift != 8) {
					result[offset++] = (byte)out;
				}
				continue;
			}
			throw new Error("Unsupported " + bitDepth + " bits per pixel");
		}
		return result;
	}
	
	@Override
	public String toString() {
		return String.format("Bitmap {%dx%d, bpp %d, colors %d, trans %s}",
			width, height, bitDepth, colors.size(), hasTransparency ? "true" : "false");
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		int a = (Integer)o1 & 0xFFFFFF;
		int b = (Integer)o2 & 0xFFFFFF;
		// Both values fit in 24 bits, so the subtraction cannot overflow.
		return a - b;
	}
	
}
