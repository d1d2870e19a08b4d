package app.fileformat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SRecordParser {
	public final static Object LOCK = new Object();
	/** Вид файла-патча: записи S-формата, которые накладываются на данные другого файла */
	public final static Object PATCH = new Object();

	/**
	 * Количество байтов в поле адреса в зависимости от типа записи.
	 */
	public final static int addressLengths[] = new int[] {
		2,
		2,
		3,
		4,
		0,
		2,
		0,
		4,
		3,
		2
	};

	/** Позволяет пропускать дыры в данных, иначе бросать ошибку */
	public boolean allowGaps;
	/** Разобранные данные */
	public byte[] data;
	/** Служебные данные состояния */
	public int state;
	/** Служебные данные состояния */
	public int recordType;
	/** Служебные данные состояния */
	public int highNibble;
	/** Служебные данные состояния */
	public int address;
	/** Служебные данные состояния */
	public int lineNumber;
	/** Служебные данные состояния */
	public int recordCount;
	/** Служебные данные состояния */
	public int checksum;
	/** Служебные данные состояния */
	public boolean pendingByte;
	/** Служебные данные состояния */
	public int remaining;
	/** Служебные данные состояния */
	public int remainingAddr;
	/** Данные для добавления */
	public final ByteArrayOutputStream dataAdd = new ByteArrayOutputStream();
	/** Текстовые данные заголовков */
	public final StringBuilder text = new StringBuilder();

	public SRecordParser(byte[] data) {
		this.data = data;
	}

	public final int parseNibble(int b) throws IOException {
		switch (b) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			return b - '0';
		}
		switch (b) {
		case 'A':
		case 'B':
		case 'C':
		case 'D':
		case 'E':
		case 'F':
			return (b - 'A') + 10;
		}
		switch (b) {
		case 'a':
		case 'b':
		case 'c':
		case 'd':
		case 'e':
		case 'f':
			return (b - 'a') + 10;
		}
		throw new IOException(String.format("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435: %c, \u0441\u0442\u0440\u043e\u043a\u0430 %d", (char)b, lineNumber));
	}

	public void parse(byte[] data) throws IOException {
		state = 0; // 0 - начало строки, 1 - после S, 2 - разбор длины записи,
					// 3 - разбор адреса, 4 - разбор данных, 5 - разбор CRC
		pendingByte = false;
		lineNumber = 1;
		recordCount = 0; // записи S5 считают записи данных своего файла
		int position = 0;
		for (byte raw : data) {
			int b = raw & 0xff;
			position++;
			// старшая тетрада очередного байта
			if (pendingByte) {
				highNibble = parseNibble(b);
				pendingByte = false;
				continue;
			}
			switch (state) {
			case 0: // 0 - начало строки
				switch (b) {
				case 'S': // начало записи
					state = 1;
					break;
				case '\r':
				case '\n':
					if (recordType == 0) {
						text.append((char)b);
						System.out.print((char)b);
					}
					break;
				default:
					throw new IOException(String.format("\u041e\u0436\u0438\u0434\u0430\u043b\u0441\u044f \u0441\u0438\u043c\u0432\u043e\u043b S, \u0441\u0442\u0440\u043e\u043a\u0430 %d, \u043f\u043e\u0437\u0438\u0446\u0438\u044f %d, \u0441\u0438\u043c\u0432\u043e\u043b '%c'",
						lineNumber, position - 1, b));
				}
				break;
			case 1:
				if (!('0' <= b && b <= '9')) throw new IOException(
						String.format("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0442\u0438\u043f \u0437\u0430\u043f\u0438\u0441\u0438 S%c", (char)b));
				// значение соответствует типу записи
				recordType = b - '0';
				// записи данных S1-S3 подсчитываются
				if (1 <= recordType && recordType <= 3) {
					recordCount++;
				}
				pendingByte = true;
				state = 2;
				break;
			case 2: // происходит разбор длины записи
				remaining = highNibble << 4 | parseNibble(b);
				pendingByte = true;
				state = 3;
				// ищем количество байт адреса
				remainingAddr = addressLengths[recordType];
				if (remainingAddr < 2) throw new IOException("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u0430\u044f \u0434\u043b\u0438\u043d\u0430 \u0430\u0434\u0440\u0435\u0441\u0430 \u0437\u0430\u043f\u0438\u0441\u0438");
				address = 0;
				checksum = remaining;
				break;
			case 3: {
				// адрес читается старшими байтами вперёд
				int x = highNibble << 4;
				x |= parseNibble(b);
				checksum += x;
				address <<= 8;
				address |= x;
				pendingByte = true;
				switch (recordType) {
				case 5:
					if (remaining == 2) {
						int tmp = recordCount;
						if (address != tmp) throw new IOException(String.format(
								"\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435: \u0437\u0430\u043f\u0438\u0441\u0435\u0439 0x%04x != 0x%04x, \u0441\u0442\u0440\u043e\u043a\u0430 %d", address, tmp, lineNumber));
					}
					break;
				case 7:
				case 8:
				case 9:
					// Любое значение адреса для этих записей сбрасывает количество записей в
					// ноль
					recordCount = 0;
					break;
				}
				remaining--;
				if (remaining <= 0) throw new IOException("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u0430\u044f \u0434\u043b\u0438\u043d\u0430 \u0437\u0430\u043f\u0438\u0441\u0438");
				remainingAddr--;
				if (remainingAddr <= 0) state = (remaining == 1 ? 5 : 4);
			}
				break;
			case 4: { // происходит разбор данных
				int x = highNibble << 4;
				x |= parseNibble(b);
				checksum += x;
				switch (recordType) {
				case 0:
					text.append((char)x);
					System.out.print((char)x);
					break;
				case 1:
				case 2:
				case 3:
					if (address < this.data.length) {
						this.data[address] = (byte)x;
					} else {
						int pos2 = address - this.data.length;
						if (pos2 == dataAdd.size()) {
							dataAdd.write(x);
						} else if (pos2 < dataAdd.size()) {
							int dlen = this.data.length;
							// переносим накопленные данные в основной массив
							this.data = Arrays.copyOf(this.data, dlen + dataAdd.size());
							System.arraycopy(dataAdd.toByteArray(), 0, this.data, dlen, dataAdd.size());
							dataAdd.reset();
							// пробуем перезаписать
							this.data[address] = (byte)x;
						} else if (!allowGaps) {
							throw new IOException(String.format(
									"\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435, \u0441\u0442\u0440\u043e\u043a\u0430 %d, address %d, data.length %d, dataAdd.size() %d",
									lineNumber, address, this.data.length, dataAdd.size()));
						}
					}
					break;
				default:
					throw new IOException(String.format("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435, \u0441\u0442\u0440\u043e\u043a\u0430 %d", lineNumber));
				}
				address++;
				pendingByte = true;
				remaining--;
				if (remaining == 1) {
					state = 5;
				}
				break;
			}
			case 5: // происходит разбор CRC
				int x = highNibble << 4;
				x |= parseNibble(b);
				checksum += x;
				checksum &= 0xff;
				if (checksum != 0xff) throw new IOException(String
						.format("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435: CRC 0x%02x != 0xFF, \u0441\u0442\u0440\u043e\u043a\u0430 %d", checksum, lineNumber));

				remaining = 0;
				state = 0;
				lineNumber++;
				break;
			}
		}
	}
}
