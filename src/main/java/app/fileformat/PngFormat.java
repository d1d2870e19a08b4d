/*
 * Recognizes elements that begin with signature and returns their bytes unchanged.
 */
package app.fileformat;

public class PngFormat implements FormatConverter {
	/** Сигнатура: магическая последовательность файла */
	public final static byte[] signature = new byte[] { (byte)0x89, 'P', 'N', 'G' };

	@Override
	public boolean accepts(int index, byte[] element) {
		// Shorter elements are rejected first, so the comparison loop stays inside the array.
		if (element.length < signature.length) return false;
		int i = 0;
		while (i < signature.length && element[i] == signature[i]) i++;
		return i == signature.length;
	}

	@Override
	public byte[] convert(byte[] element) {
		return element;
	}

	@Override
	public String toString() {
		return "PNG";
	}
}
