/*
 * Recognizes CSV elements and returns their bytes unchanged.
 */
package app.fileformat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CsvFormat implements FormatConverter {
	public final static Pattern rowPattern = Pattern.compile("(\"(?:[^\"]|\"\")*\"|[^,\"\\n\\r]*)(,|\\r?\\n|\\r)");

	@Override
	public boolean accepts(int index, byte[] element) {
		// An element counts as CSV when it is non-empty, has no zero bytes, and its first 1000
		// bytes, decoded as UTF-8, begin with a field followed by a comma or line break.
		if (element.length == 0) return false;
		for (byte b : element) {
			if (b == 0) return false;
		}
		String str = new String(element, 0, Math.min(element.length, 1000), Charsets.charset);
		Matcher matcher = rowPattern.matcher(str);
		return matcher.lookingAt();
	}

	@Override
	public byte[] convert(byte[] element) {
		return element;
	}

	@Override
	public String toString() {
		return "CSV";
	}
}
