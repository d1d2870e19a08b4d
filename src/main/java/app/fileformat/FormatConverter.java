package app.fileformat;

/**
 * Формат элемента архива: опознание и преобразование.
 */
public interface FormatConverter {
	/**
	 * Попытка опознания файла
	 *
	 * @param index номер элемента
	 * @param element сегмент файла
	 * @return true если распознал формат
	 */
	public boolean accepts(int index, byte[] element);

	/**
	 * Преобразование содержимого элемента
	 *
	 * @param element содержимое элемента
	 * @return преобразованное содержимое
	 */
	public byte[] convert(byte[] element);
}
