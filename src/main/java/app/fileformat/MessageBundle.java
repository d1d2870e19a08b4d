package app.fileformat;

import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Dummy message bundle fallback to unlocalized strings.
 */
public class MessageBundle extends ResourceBundle {
	/** Messages bundle, or this fallback returning the keys if it is missing. */
	public final static ResourceBundle bundle;
	static {
		ResourceBundle bundle_;
		try {
			bundle_ = ResourceBundle.getBundle("su/ulm/respack/Bundle");
		} catch (MissingResourceException e) {
			bundle_ = new MessageBundle();
		}
		bundle = bundle_;
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.emptyEnumeration();
	}

	@Override
	public Object handleGetObject(String key) {
		return key;
	}
}
