/*
 * Fallback format: accepts every element and returns its bytes unchanged.
 */
package app.fileformat;

public class DatFormat implements FormatConverter {
	@Override
	public boolean accepts(int index, byte[] element) {
		return true;
	}

	@Override
	public byte[] convert(byte[] element) {
		return element;
	}

	@Override
	public String toString() {
		return "DAT";
	}
}
