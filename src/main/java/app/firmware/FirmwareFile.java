package app.firmware;

/**
 * The bytes of a firmware file.
 */
public class FirmwareFile {
    public final byte[] data;

    public FirmwareFile(byte[] data) {
        this.data = data;
    }
}
