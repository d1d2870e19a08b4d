/*
 * UTF-8, shared by the format classes to decode element bytes as text.
 */
package app.fileformat;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Charsets {
	public final static Charset charset = StandardCharsets.UTF_8;
}
