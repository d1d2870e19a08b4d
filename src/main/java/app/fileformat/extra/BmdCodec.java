/*
 * Converts input into the BMd palette bitmap layout: ByteSource parses the data, the parsed value
 * is taken as a PaletteBitmap, ColorFixer handles it when its palette is flagged unsupported, and
 * toBmdBytes serializes it. accepts ignores type and checks only the leading magic bytes.
 */
package app.fileformat.extra;

import app.fileformat.FormatConverter;
import app.fileformat.ValueHolder;
import imaging.ColorFixer;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BmdCodec implements FormatConverter {

	public static final byte[] MAGIC = {0x42, 0x4D, 0x64};
	
	@Override
	public byte[] convert(byte[] data) {
		ByteSource bs = new ByteSource(data);
		ValueHolder vh = null;
		try {
			vh = new ValueHolder(bs.read());
		} catch (IOException ex) {
			Logger.getLogger(BmdCodec.class.getName()).log(Level.SEVERE, null, ex);
			// On a parse failure the input is returned unchanged after logging.
			return data;
		}
		PaletteBitmap pb = (PaletteBitmap)vh.value;
		if (pb.hasUnsupportedColor) {
			ColorFixer.fixColors(pb);
		}
		return pb.toBmdBytes();
	}

	@Override
	public boolean accepts(int type, byte[] data) {
		if (data.length < MAGIC.length) {
			return false;
		}
		int i = 0;
		while(i < MAGIC.length && data[i] == MAGIC[i]) {
			i++;
		}
		return (i == MAGIC.length);
	}

	@Override
	public String toString() {
		return "BMd";
	}
	
}
