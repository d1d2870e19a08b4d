/*
 * Reads an archive written to it byte by byte, keeps each element's bytes keyed by its start
 * offset, lets elements be converted or replaced, and writes the archive back out. write checks
 * the fixed header, collects the little-endian offset table and cuts the data area into segments.
 * flush must then store the last buffered segment and append its end offset. After that, offsets
 * holds one more entry than there are elements, and every change to an element's length goes
 * through remapOffsets.
 */
package app.fileformat;

import app.fileformat.extra.BmdCodec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Header layout: signature, version byte, four 0xff bytes, 32-bit flags, eighteen 0xff bytes and
 * 32-bit count, then the offset table from byte 36, all little-endian.
 */
public class ArchiveWriter extends OutputStream {
	public final static ResourceBundle messages = MessageBundle.bundle;

	/** Сигнатура: магическая последовательность файла */
	public final static byte[] resSignature = ResFormat.signature;
	/** Заполнитель заголовка после байта версии */
	public final static byte[] padding = new byte[] { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };
	/** Заполнитель заголовка перед количеством элементов */
	public final static byte[] padding18 = new byte[] { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
			(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
			(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };
	/** Конвертер DatFormat */
	public final static FormatConverter datFormat = new DatFormat();
	/* Пустой файл */
	public final static byte[] emptyData = new byte[1];

	/** Текущая позиция */
	public int position;
	/** Байт версии */
	public int version;
	/** Бит-флаги */
	public int flags;
	/** Количество хранимых элементов */
	public int count;
	/** Буфер для накопления текущего файла */
	public final ByteArrayOutputStream buffer = new ByteArrayOutputStream(64 * 1024);
	/** Отображение: номер файла => смещение */
	public final ArrayList<Integer> offsets = new ArrayList<Integer>();
	/** Отображение: смещение => данные сегмента */
	public final HashMap<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
	/** Переконвертирование хранимых элементов */
	public final ArrayList<FormatConverter> formats = new ArrayList<FormatConverter>();
	/** Частично прочитанное слово смещения */
	public int partialWord;
	/** Счётчик записанных данных */
	public int dataWritten;
	/** Номер текущего сегмента */
	public int segment;

	/**
	 * The last converter in formats that accepts an element wins, and datFormat is used when none
	 * does; only output that differs in content is stored, through setElement, so later offsets
	 * shift.
	 */
	public void convertElements() {
		int size = lastIndex();
		for (int i = 0; i < size; i++) {
			// поиск подходящего формата, применение конвертера
			byte[] data = blocks.get(offsetOf(i));
			if (data == null) continue;
			FormatConverter fmt1 = datFormat;
			for (FormatConverter fmt : formats) {
				if (fmt.accepts(i, data)) fmt1 = fmt;
			}
			byte[] converted = fmt1.convert(data);
			if (!Arrays.equals(data, converted)) {
				System.out.println(String.format("Element %d change size %d => %d",
					i, data.length, converted.length));
				setElement(i, converted);
			}
		}
	}

	/**
	 * Indexes past the end add elements one at a time, each one past the previous end offset, and
	 * flushSegment gives each the one-byte emptyData when the buffer is empty. The data then goes
	 * in at the element's offset, and the offsets after it are recomputed.
	 */
	public void setElement(int index, byte[] data) {
		// добавляем индексы элементов вплоть до index
		while (index >= lastIndex()) {
			offsets.add(offsets.get(offsets.size() - 1) + 1);
			flushSegment();
		}
		int xoffset = offsetOf(index);
		blocks.put(xoffset, data);
		remapOffsets(index, xoffset);
	}

	public ArchiveWriter() {
		formats.add(new ResFormat());
		formats.add(new BmdCodec());
		formats.add(new ElfFormat());
		formats.add(new PngFormat());
		formats.add(new CsvFormat());
	}

	/**
	 * An empty buffer is stored as emptyData, a single zero byte, so every segment gets a
	 * non-empty block.
	 */
	public final void flushSegment() {
		byte[] segData = buffer.toByteArray();
		if (segData.length == 0) segData = emptyData;

		blocks.put(offsets.get(segment++), segData);
		buffer.reset();
	}

	// пересчитать смещения элементов, начиная с index, от значения value
	public final void remapOffsets(int index, int value) {
		// A new map is filled because putting moved blocks back into blocks could overwrite blocks
		// not yet read. Example: with offsets [0,10,25] and element 0 now 4 bytes long,
		// remapOffsets(0,0) gives [0,4,19]; the end entry has no block and takes the running
		// total.
		HashMap<Integer, byte[]> newBlocks = new HashMap<>();
		// элементы до index сохраняют свои смещения
		for (int i = 0; i < index; i++) {
			int offset0 = offsets.get(i).intValue();
			byte[] segData = blocks.get(offset0);
			newBlocks.put(offset0, segData);
		}
		for (int i = index; i < offsets.size(); i++) {
			int offset0 = offsets.get(i);
			offsets.set(i, value);
			byte[] segData = blocks.get(offset0);
			if (segData != null) {
				newBlocks.put(value, segData);
				value += segData.length;
			}
		}
		blocks.clear();
		blocks.putAll(newBlocks);
		newBlocks.clear();
	}

	public int offsetOf(int index) {
		Integer offset = index < offsets.size() ? offsets.get(index) : null;
		return offset != null ? offset.intValue() : -1;
	}

	/**
	 * The final offset marks the end of the data, so this is the element count.
	 */
	public int lastIndex() {
		return offsets.size() - 1;
	}

	@Override
	public void flush() throws IOException {
		if (lastIndex() > blocks.size()) throw new IOException(
				String.format(messages.getString("DATA OF RESOURCES IS BAD"), lastIndex(), blocks.size()));
		// завершаем запись фрагмента
		int size = buffer.size();
		if (size <= 0) return;
		offsets.add(offsets.get(segment) + size);

		flushSegment();

		position += 4;
	}

	/**
	 * Calls flush, then writes the header, the first count offsets without the end entry, and each
	 * block in order. OutputStream.write(int) keeps the low eight bits, so the shifts produce
	 * little-endian bytes.
	 */
	public void writeTo(OutputStream output) throws IOException {
		flush();

		output.write(resSignature);
		output.write(version);
		output.write(padding);
		output.write(flags);
		output.write(flags >> 8);
		output.write(flags >> 16);
		output.write(flags >> 24);
		output.write(padding18);
		output.write(count = lastIndex());
		output.write(count >> 8);
		output.write(count >> 16);
		output.write(count >> 24);

		// сначала запись смещений
		for (int i = 0; i < count; i++) {
			int offset = offsets.get(i);
			output.write(offset);
			output.write(offset >> 8);
			output.write(offset >> 16);
			output.write(offset >> 24);
		}
		for (int i = 0; i < count; i++) {
			int offset = offsets.get(i);
			// Offsets count from the start of the data area, so a nonzero first offset is preceded
			// by that many zero bytes.
			if (i == 0 && offset > 0) {
				// перед первым элементом записываем столько нулевых байтов, каково его смещение
				output.write(new byte[offset]);
			}
			byte[] value = blocks.get(offset);
			output.write(value);
		}
	}

	@Override
	public void write(int b) throws IOException {
		b &= 0xff;
		if (position >= 0 && position < resSignature.length) {
			if (resSignature[position] != b) { throw new IOException(messages.getString("BAD ARCHIVE HEADER")); }
			position++;
			return;
		}
		// The five-byte signature fills positions 0 to 4.
		if (position == 5) {
			version = b;
		} else if (position < 10) {
			if (b != (padding[position - 6] & 0xff)) { throw new IOException(
					String.format(messages.getString("ARCHIVE HEADER MUST CONTENT"), padding[position - 6] & 0xff,
							position)); }
		} else if (position == 10) {
			flags = b;
		} else if (position == 11) {
			flags |= b << 8;
		} else if (position == 12) {
			flags |= b << 16;
		} else if (position == 13) {
			flags |= b << 24;
		} else if (position < 32) {
			if (b != (padding18[position - 14] & 0xff)) { throw new IOException(
					String.format(messages.getString("ARCHIVE HEADER MUST CONTENT"), padding18[position - 14] & 0xff,
							position)); }
		} else if (position == 32) {
			count = b;
		} else if (position == 33) {
			count |= b << 8;
		} else if (position == 34) {
			count |= b << 16;
		} else if (position == 35) {
			count |= b << 24;
		} else if (offsets.size() < count) {
			// записи таблицы смещений добавляем в массив
			switch (position % 4) {
			// The table starts at byte 36, a multiple of four, so position % 4 gives the byte
			// within each offset, and the fourth byte completes the offset.
			case 0:
				partialWord = b;
				break;
			case 1:
				partialWord |= b << 8;
				break;
			case 2:
				partialWord |= b << 16;
				break;
			case 3:
				partialWord |= b << 24;
				offsets.add(partialWord);
				break;
			}
		} else {
			// With count 0 there is no table, so the whole data area becomes one segment starting
			// at zero.
			if (offsets.isEmpty()) {
				offsets.add(0);
			}
			// байты перед смещением первого элемента пропускаем
			if (segment != 0 || dataWritten >= offsets.get(segment).intValue()) {
				buffer.write(b);
			}
			// dataWritten includes the skipped leading bytes, so it compares directly with table
			// offsets; the last segment stays buffered until flush.
			dataWritten++;
			// если достигнуто начало следующего файла, завершаем запись фрагмента
			if (segment + 1 < offsets.size() && dataWritten == offsets.get(segment + 1).intValue()) {
				flushSegment();
			}
		}
		position++;
	}
}
