/*
 * Writes and reads keyed fields in an Android Parcel, each stored as an int length, an int key and
 * the payload. beginField closes the previous field and records where the new one starts, and
 * endField goes back to patch its length. seekField walks headers forward from readPos, so keys
 * must be written in ascending order and sought in that order. Children share the parcel and
 * method caches but get narrower bounds.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

import androidx.collection.ArrayMap;

/**
 * Format:<br />
 * <pre>
 * \{ ({int:length(full)}{int:id}{...}) \}
 * </pre>
 */
public class ParcelStream extends ParcelBase {

    public final SparseIntArray positions = new SparseIntArray();
    public final Parcel parcel;
    public final int startPos;
    public final int endPos;
    public final String prefix;
    /**
     * -1 means no field is open, so endField does nothing.
     */
    public int writeKey = -1;
    public int readPos;

    public ParcelStream(Parcel parcel) {
        // Covers the parcel from its current position to its end, with an empty prefix and fresh
        // method caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    public ParcelStream(Parcel parcel, int startPos, int endPos, String prefix, ArrayMap<String, Method> readMethods, ArrayMap<String, Method> writeMethods, ArrayMap<String, Class> classes) {
        super(readMethods, writeMethods, classes);
        this.parcel = parcel;
        this.startPos = startPos;
        this.endPos = endPos;
        this.readPos = startPos;
        this.prefix = prefix;
    }

    @Override
    public ParcelBase createChild() {
        // After a seek, readPos already points past the found field, so the child is bounded to
        // that field; before any seek it keeps the parent's end.
        return new ParcelStream(parcel, parcel.dataPosition(), (readPos == startPos) ? endPos : readPos, prefix + "  ", readMethods, writeMethods, classes);
    }

    /*
     * Object IO
     */
    @Override
    public void beginField(int key) {
        endField();
        this.writeKey = key;
        positions.put(key, parcel.dataPosition());
        parcel.writeInt(0); // field length (will be fixed later)
        parcel.writeInt(key);
    }

    @Override
    public void endField() {
        final int key = writeKey;
        if(key < 0) {
            return;
        }
        final int nsp = positions.get(key);
        final int cp = parcel.dataPosition();
        parcel.setDataPosition(nsp);
        // The length counts from the start of the header, including the length and key ints, so
        // adding it to a field's start reaches the next header.
        parcel.writeInt(cp-nsp); // set the correct length
        parcel.setDataPosition(cp);
    }

    @Override
    public boolean seekField(int key) {
        int fieldSize;
        while(readPos < endPos) {
            // A key matched by an earlier call returns at once without moving the parcel position.
            if(readKey == key) {
                return true;
            }
            // stop once the current key sorts after the wanted one
            if(readKey > key) {
                return false;
            }
            parcel.setDataPosition(readPos);
            fieldSize = parcel.readInt();
            readKey = parcel.readInt();
            // The parcel now sits at this field's payload, while readPos moves on to the next
            // header.
            readPos += fieldSize;
        }
        return (readKey == key);
    }
    /**
     * Key of the last header read; -1 before any.
     */
    public int readKey = -1;

    @Override
    public void writeByteArray(byte[] data) {
        if(data != null) {
            parcel.writeInt(data.length);
            parcel.writeByteArray(data);
        } else {
            // -1 marks null, which readByteArray turns back into null.
            parcel.writeInt(-1);
        }
    }

    @Override
    public byte[] readByteArray() {
        final int len = parcel.readInt();
        if(len < 0) {
            return null;
        }
        byte[] data = new byte[len];
        parcel.readByteArray(data);
        return data;
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public void writeString(String s) {
        parcel.writeString(s);
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    public void writeCharSequence(CharSequence s) {
        TextUtils.writeToParcel(s, parcel, 0);
    }

    @Override
    public void writeInt(int val) {
        parcel.writeInt(val);
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    @Override
    public boolean readBoolean() {
        // Any nonzero int reads as true.
        return parcel.readInt() != 0;
    }

    @Override
    public void writeBoolean(boolean val) {
        parcel.writeInt(val ? 1 : 0);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Parcelable> T readParcelable() {
        return (T) parcel.readParcelable(ParcelStream.class.getClassLoader());
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        parcel.writeParcelable(parcelable, 0);
    }

}
