package imaging;

import app.fileformat.extra.PaletteBitmap;

/**
 * Brings colours to those the watch shows: each channel and the alpha either 0 or 0xFF.
 */
public class ColorFixer {

	/** A channel of 0x80 or more becomes 0xFF, a lower one 0; a transparent colour becomes 0. */
	public static int fix(int color) {
		if ((color >>> 24) < 0x80) {
			return 0;
		}
		int fixed = 0xFF000000;
		for (int shift = 0; shift < 24; shift += 8) {
			if (((color >> shift) & 0xFF) >= 0x80) {
				fixed |= 0xFF << shift;
			}
		}
		return fixed;
	}

	public static void fixColors(PaletteBitmap bitmap) {
		for (int i = 0; i < bitmap.colors.size(); i++) {
			bitmap.colors.set(i, fix(bitmap.colors.get(i)));
		}
		BitmapTools.prepare(bitmap);
	}
}
