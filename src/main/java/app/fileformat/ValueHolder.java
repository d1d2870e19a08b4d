/*
 * Wraps one value and takes equality and text from it.
 */
package app.fileformat;

public class ValueHolder {
	public final Object value;

	public ValueHolder(Object value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		// A null value makes equals false, even against itself.
		return obj instanceof ValueHolder && value != null && value.equals(((ValueHolder)obj).value);
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
