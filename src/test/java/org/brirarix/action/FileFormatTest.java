package org.brirarix.action;

import static org.brirarix.action.InstallTest.archive;
import static org.brirarix.action.InstallTest.srec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import app.fileformat.ArchiveWriter;
import app.fileformat.SRecordParser;
import app.fileformat.extra.BitReader;
import app.fileformat.extra.BmdCodec;
import app.fileformat.extra.ByteSource;
import app.fileformat.extra.PaletteBitmap;
import app.firmware.FirmwareItem;
import app.parcel.ParcelStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import status.ActionStatus;

@RunWith(RobolectricTestRunner.class)
public class FileFormatTest {

    @Test
    public void sRecordsPatchTheDataCheckSumsCounts() throws IOException {
        SRecordParser parser = new SRecordParser(new byte[]{1, 2, 3});
        parser.parse((srec(0, 0, 'h') + srec(1, 0, 7) + srec(1, 3, 8, 9) + srec(1, 4, 6) + srec(5, 3) + srec(9, 0)).getBytes());
        // a record over bytes already added past the end takes them into the data
        assertArrayEquals(new byte[]{7, 2, 3, 8, 6}, parser.data);
        assertEquals(0, parser.dataAdd.size());
        assertEquals("h\n", parser.text.toString());

        String good = srec(1, 0, 7);
        assertThrows(IOException.class, () -> parser.parse(good.replace("F4\n", "F5\n").getBytes()));
        assertThrows(IOException.class, () -> parser.parse((good + srec(5, 2)).getBytes()));
        // a gap before the record's address is refused
        assertThrows(IOException.class, () -> new SRecordParser(new byte[2]).parse(srec(1, 4, 1).getBytes()));
    }

    @Test
    public void archiveWritesBackWhatItReadAndSetsElements() throws IOException {
        ArchiveWriter writer = new ArchiveWriter();
        writer.write(archive("abc", "de"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeTo(out);
        assertArrayEquals(archive("abc", "de"), out.toByteArray());

        // past the end, the missing elements are one zero byte each
        writer.setElement(3, "Z".getBytes());
        writer.setElement(0, "q".getBytes());
        out.reset();
        writer.writeTo(out);
        assertArrayEquals(archive("q", "de", "\0", "Z"), out.toByteArray());
        assertThrows(IOException.class, () -> new ArchiveWriter().write("NEREX".getBytes()));
        // without a messages bundle the keys stand for the texts
        assertFalse(ArchiveWriter.messages.containsKey("BAD ARCHIVE HEADER"));
    }

    @Test
    public void paletteBitmapEncodesBmdThatReadsBack() throws IOException {
        int[] pixels = {0, 0xFFFF0000, 0xFFFFFFFF, 0xFF0000FF, 0xFFFF0000, 0};
        PaletteBitmap bitmap = new PaletteBitmap(3, 2, 0, false);
        for (int i = 0; i < pixels.length; i++) bitmap.setPixel(i % 3, i / 3, pixels[i]);
        byte[] bmd = bitmap.toBmdBytes();
        // palette: transparent first, then by RGB; two bits a pixel, high bits first
        assertEquals(34, bmd.length);
        assertArrayEquals(new byte[]{0x2C, 0x60}, Arrays.copyOfRange(bmd, 32, 34));
        assertTrue(new BmdCodec().accepts(0, bmd));
        PaletteBitmap read = new ByteSource(bmd).read();
        for (int i = 0; i < pixels.length; i++) assertEquals(pixels[i], read.getPixel(i % 3, i / 3));

        // colours the watch cannot show are brought to ones it can
        PaletteBitmap gray = new PaletteBitmap(1, 1, 0, false);
        gray.setPixel(0, 0, 0xFF909090);
        byte[] fixed = new BmdCodec().convert(gray.toBmdBytes());
        assertEquals(0xFFFFFFFF, new ByteSource(fixed).read().getPixel(0, 0));

        // a cut image is left as it is; bits past the end are an error
        byte[] cut = Arrays.copyOf(bmd, 20);
        assertArrayEquals(cut, new BmdCodec().convert(cut));
        assertThrows(IOException.class, () -> new BitReader(new byte[1]).readBits(9));
    }

    @Test
    public void parcelFieldsAreFoundByNumber() {
        Parcel parcel = Parcel.obtain();
        ParcelStream out = new ParcelStream(parcel);
        for (int key = 9; key <= 10; key++) {
            out.beginField(key);
            out.writeInt(key * 10);
        }
        out.endField();
        parcel.setDataPosition(0);
        ParcelStream in = new ParcelStream(parcel);
        for (int key = 9; key <= 10; key++) {
            assertTrue(in.seekField(key));
            assertEquals(key * 10, in.readInt());
        }
        assertFalse(in.seekField(11));
    }

    @Test
    public void applyStatusTakesStateNamesAndPercentages() {
        FirmwareItem item = new FirmwareItem();
        for (int state = 6; state >= 1; state--) {
            item.applyStatus(ActionStatus.toName(state).toLowerCase());
            assertEquals(state, item.state);
        }
        item.applyStatus("42");
        item.applyStatus("INSTALLING");
        assertEquals(2, item.state);
        assertEquals(42, item.percent);
        item.applyStatus("BUSY");
        assertEquals(0, item.percent);
    }
}
