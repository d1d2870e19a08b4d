/*
 * Reads a byte array as bit fields, most significant bit first. readBits loads a new byte whenever
 * the current one is used up, masks the wanted bits from the top of currentByte, then shifts them
 * out to the left so the unread bits stay on top.
 */
package app.fileformat.extra;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BitReader {
	
	/**
	 * Entry k keeps the top k + 1 bits of a byte, so index bitsRead - 1 selects exactly the bits
	 * being taken.
	 */
	public final static int[] BIT_MASKS = {
		0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE, 0xFF
	};
	
	public final InputStream stream;
	public boolean hasMoreBytes = true;
	public int currentByte;
	public int bitsLeft;

	public BitReader(byte[] data) {
		this.stream = new ByteArrayInputStream(data);
	}
	
	public int readBits(int n) throws IOException {
		int r = 0;
		while (n > 0) {
			if (bitsLeft == 0 && hasMoreBytes) {
				currentByte = stream.read();
				hasMoreBytes = currentByte != -1;
				if (hasMoreBytes) {
					bitsLeft = 8;
				}
			}
			if (bitsLeft == 0) throw new EOFException();
			int bitsRead = Math.min(n, bitsLeft);
			// Example: byte 0xB0 with n = 3 gives mask 0xE0, bits 0xA0, then a shift right by 5
			// yields 5.
			int bits = currentByte & BIT_MASKS[bitsRead - 1];
			// Move read bits(leftmost) to the beginning
			if (n > 8) {
				bits <<= n - 8;
			} else { // Mid or end
				bits >>= (8 - n);
			}
			r |= bits;
			currentByte <<= bitsRead;
			n -= bitsRead;
			bitsLeft -= bitsRead;
		}
		return r;
	}
	
    public byte readByte() throws IOException {
        return (byte)readBits(8);
    }

}
