package app.fileformat;

public class ElfFormat implements FormatConverter {
	// магическая последовательность ELF-файла
	public final static byte[] magic = { (byte)127, 'E', 'L', 'F' };

	public static int readInt32Le(byte[] data, int position) {
		return
			(data[position] & 0xff) |
			((data[position + 1] & 0xff) << 8) |
			((data[position + 2] & 0xff) << 16) |
			((data[position + 3] & 0xff) << 24);
	}

	public static int readInt16Le(byte[] data, int position) {
		return (data[position] & 0xff) | ((data[position + 1] & 0xff) << 8);
	}

	private static boolean inRange(byte[] data, long offset, long length) {
		return offset >= 0 && length >= 0 && offset + length <= data.length;
	}

	@Override
	public boolean accepts(int index, byte[] element) {
		if (element.length < magic.length) return false;
		int i = 0;
		while (i < magic.length && element[i] == magic[i]) i++;
		return i == magic.length;
	}

	@Override
	public byte[] convert(byte[] element) {
		return element;
	}

	public ValueHolder describe(byte[] element) {
		if (!inRange(element, 0, 52)) return new ValueHolder(String.format("name: %s; label: %s", "", ""));
		readInt16Le(element, 16); // AAAA  type (1 = object, 2 = executable, 3 = dynamic)
		readInt16Le(element, 18); // AAAA  machine (0 = none, 3 = x86)
		readInt32Le(element, 20); // AAAA AAAA  file version
		readInt32Le(element, 24); // AAAA AAAA  entry point
		readInt32Le(element, 28); // AAAA AAAA  program header offset
		int shoff = readInt32Le(element, 32); // AAAA AAAA  section header offset
		readInt32Le(element, 36); // AAAA AAAA  flags
		readInt16Le(element, 40); // AA AA  header size
		readInt16Le(element, 42); // AA AA  size of a program header
		readInt16Le(element, 44); // AA AA  number of program headers
		int shentsize = readInt16Le(element, 46); // AA AA  size of a section header
		int shnum = readInt16Le(element, 48); // AA AA  number of section headers
		int shstrndx = readInt16Le(element, 50); // AA AA  section header string table index

		// заголовок секции имён секций
		long strtabHeader = (long)shstrndx * shentsize + shoff;
		if (!inRange(element, strtabHeader, 40)) return new ValueHolder(String.format("name: %s; label: %s", "", ""));
		int shoff2 = (int)strtabHeader;
		readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  name
		readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  type
		readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  flags
		readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  address
		int strtabOffset = readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  offset
		int strtabSize = readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  size
		readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  link
		readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  info
		readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  addralign
		readInt32Le(element, shoff2); // AAAA AAAA  entsize

		String elfName = "";
		String elfLabel = "";
		if (!inRange(element, strtabOffset, strtabSize)) return new ValueHolder(String.format("name: %s; label: %s", elfName, elfLabel));
		for (int i = 0; i < shnum; i++) {
			long entry = (long)i * shentsize + shoff;
			if (!inRange(element, entry, 40)) break;
			shoff2 = (int)entry;
			int shname = readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  name
			readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  type
			readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  flags
			readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  address
			int shoffset = readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  offset
			int shsize = readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  size
			readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  link
			readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  info
			readInt32Le(element, shoff2); shoff2 += 4; // AAAA AAAA  addralign
			readInt32Le(element, shoff2); // AAAA AAAA  entsize

			if (shname < 0 || shname > strtabSize) continue;
			String name = new String(element, strtabOffset + shname, strtabSize - shname, Charsets.charset);
			int zpos = name.indexOf(0);
			if (zpos >= 0) name = name.substring(0, zpos);
			boolean sectionInRange = inRange(element, shoffset, shsize);
			if (sectionInRange && ".elf.name".equals(name)) elfName = new String(element, shoffset, shsize, Charsets.charset);
			if (sectionInRange && ".elf.label".equals(name)) elfLabel = new String(element, shoffset, shsize, Charsets.charset);
			if (!elfName.isEmpty() && !elfLabel.isEmpty()) break;
		}

		return new ValueHolder(String.format("name: %s; label: %s", elfName, elfLabel));
	}

	@Override
	public String toString() {
		return "ELF";
	}
}
