/*
 * Abstract base for a field-keyed stream of typed values. It holds three string-keyed lookup maps:
 * read methods, write methods and classes. Every field marker and every typed read and write is
 * left to subclasses, which implement them as declared pairs.
 */
package app.parcel;

import android.os.Parcelable;

import java.lang.reflect.Method;

import androidx.collection.ArrayMap;

/**
 * Field-keyed reading and writing that a stream implements; the method and class caches are
 * shared with every child stream.
 */
public abstract class ParcelBase {

    /**
     * The constructor keeps the maps it is given by reference, so every stream built with the same
     * maps sees entries added through any of them.
     */
    public final ArrayMap<String, Method> readMethods;
    public final ArrayMap<String, Method> writeMethods;
    public final ArrayMap<String, Class> classes;

    public ParcelBase(ArrayMap<String, Method> readMethods, ArrayMap<String, Method> writeMethods, ArrayMap<String, Class> classes) {
        this.readMethods = readMethods;
        this.writeMethods = writeMethods;
        this.classes = classes;
    }

    /**
     * Returns another ParcelBase, so nested values go through the same field and typed calls.
     */
    public abstract ParcelBase createChild();

    public abstract void beginField(int key);

    public abstract void endField();

    public abstract boolean seekField(int key);

    public abstract void writeByteArray(byte[] data);

    public abstract byte[] readByteArray();

    public abstract String readString();

    public abstract void writeString(String s);

    public abstract CharSequence readCharSequence();

    public abstract void writeCharSequence(CharSequence s);

    public abstract void writeInt(int val);

    public abstract int readInt();

    public abstract boolean readBoolean();

    public abstract void writeBoolean(boolean val);

    public abstract <T extends Parcelable> T readParcelable();

    public abstract void writeParcelable(Parcelable parcelable);
}
