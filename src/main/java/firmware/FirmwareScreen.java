package firmware;

import app.firmware.FirmwareItem;

/**
 * The screen that shows an item being installed and goes on with the sequence when its state
 * changes.
 */
public interface FirmwareScreen {
    void scheduleNext(FirmwareItem item, int next);
}
