package imaging;

import app.fileformat.extra.PaletteBitmap;

/**
 * Readies a bitmap drawn pixel by pixel for the palette formats of the watch.
 */
public class BitmapTools {

	/** Brings every pixel to a colour the watch shows, so the palette stays within 16 colours. */
	public static void prepare(PaletteBitmap bitmap) {
		for (int y = 0; y < bitmap.height; y++) {
			for (int x = 0; x < bitmap.width; x++) {
				bitmap.setPixel(x, y, ColorFixer.fix(bitmap.getPixel(x, y)));
			}
		}
	}
}
