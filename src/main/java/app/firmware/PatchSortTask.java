/*
 * Prepares a batch of firmware items for installation. Patch items are applied to the item whose
 * file name they extend, and numbered element files and ELF items are packed into the first RES
 * item. Then one FONT or FONT_LATIN, one FIRMWARE, one GPS and one GPS_CEP item are moved to the
 * end, in that order. Each step is reported through fileInfoCallback as a small array and
 * oversized ELF names through messageCallback; call returns the final list, or null after an
 * IOException, which ends in a snackbar message.
 */
package app.firmware;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import com.google.android.material.snackbar.Snackbar;

import app.fileformat.ArchiveWriter;
import app.fileformat.ElfFormat;
import app.fileformat.SRecordParser;
import org.brirarix.action.Application;
import org.brirarix.action.R;
import org.brirarix.action.install.ActionType;

public class PatchSortTask implements Callable<Object> {
    public final Application.Callback<ArrayList<FirmwareItem>> itemsCallback;
    public final Application.Callback<FirmwareItem[]> fileInfoCallback;
    public final Application.Callback<String> messageCallback;
    /**
     * call copies the array into a list, so the array's order is left alone, but the FirmwareItem
     * objects themselves are edited in place.
     */
    public final FirmwareItem[] items;

    public PatchSortTask(FirmwareItem[] items,
                  Application.Callback itemsCallback,
                  Application.Callback fileInfoCallback,
                  Application.Callback messageCallback) {
        this.items = items;
        this.itemsCallback = itemsCallback;
        this.fileInfoCallback = fileInfoCallback;
        this.messageCallback = messageCallback;
    }

    @Override
    public Object call() {
        boolean modified;
        ArrayList<FirmwareItem> itemList = new ArrayList<>();
        Collections.addAll(itemList, items);

        try {
            for (int patchIndex = 0; patchIndex < itemList.size(); patchIndex++) {
                FirmwareItem patchItem = itemList.get(patchIndex);
                // Items that are themselves patches are never targets.
                if(SRecordParser.PATCH == patchItem.payload) {
                    continue;
                }
                byte[] sourceData = patchItem.data;
                // A single parser accumulates every matching patch, so patches are applied in
                // number order 0 to 9 and, within one number, in list order.
                SRecordParser parser = new SRecordParser(sourceData);
                String description = patchItem.description == null ? "" : patchItem.description;
                StringBuilder descriptionBuilder = new StringBuilder(description);
                modified = false;
                for (int patchNumber = 0; patchNumber <= 9; patchNumber++) {
                    String patchFileName = patchItem.fileName + ".patch" + patchNumber;
                    // For an item named fw.bin, patch number 3 matches fw.bin.patch3 exactly, or
                    // any name starting with fw.bin.patch3. such as fw.bin.patch3.txt, both
                    // ignoring case.
                    String patchFileNameDot = (patchFileName + ".").toLowerCase();

                    for (int i = 0; i < itemList.size(); i++) {
                        if (patchIndex != i) {
                            FirmwareItem otherItem = itemList.get(i);
                            if (SRecordParser.PATCH == otherItem.payload &&
                                    (otherItem.fileName.equalsIgnoreCase(patchFileName)
                                            || otherItem.fileName.toLowerCase().startsWith(patchFileNameDot))) {
                                parser.parse(otherItem.data);
                                String itemDescription = otherItem.description;
                                if (itemDescription != null) {
                                    descriptionBuilder.append("\n\n").append(itemDescription);
                                }
                                Application.postDelayedCallback(fileInfoCallback, new FirmwareItem[]{null, itemList.remove(i)}, 0L);
                                // Stepping back keeps i on the element that slid into the removed
                                // slot.
                                i--;
                                modified = true;
                            }
                        }
                    }
                }
                if (modified) {
                    // The patched image is the parser's data followed by its appended bytes, and
                    // the item's length is updated to match.
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(parser.data.length + parser.dataAdd.size());
                    outputStream.write(parser.data);
                    parser.dataAdd.writeTo(outputStream);
                    patchItem.setLength((patchItem.data = outputStream.toByteArray()).length);
                    if (descriptionBuilder.length() > 0) {
                        descriptionBuilder.append("\n\n");
                    }
                    // Patch descriptions are joined with blank lines, and the file_patch string
                    // built from the parser's text is added last.
                    patchItem.description = descriptionBuilder.append(Application.instance.getString(R.string.file_patch, parser.text.toString())).toString();
                    Application.postDelayedCallback(fileInfoCallback, new FirmwareItem[]{patchItem, patchItem}, 0L);
                    // The rescan also visits the patched item again; its patches have been removed
                    // by then, so it is left unchanged.
                    patchIndex = -1; // the list has changed, scan it again from the start
                }
            }


            FirmwareItem externalRes = null;
            // Only the first RES item in list order receives elements; later RES items stay
            // untouched.
            for (int i = 0; i < itemList.size(); i++) {
                if (itemList.get(i).payload == ActionType.RES) {
                    externalRes = itemList.get(i);
                    Application.postDelayedCallback(fileInfoCallback, new FirmwareItem[]{null, externalRes}, 0L);
                    break;
                }
            }
            modified = false;
            if (externalRes != null) {
                byte[] externalResData = externalRes.data;
                int offset = 0, length = externalResData.length;
                ArchiveWriter writer = new ArchiveWriter();
                // The writer is loaded with the current RES data before any element is replaced or
                // appended.
                writer.write(externalResData, offset, length);
                writer.flush();
                try (writer) {
                    StringBuilder descriptionBuilder = externalRes.description == null ? new StringBuilder() : new StringBuilder(externalRes.description);
                    for (int i = 0; i < itemList.size(); i++) {
                        FirmwareItem item = itemList.get(i);
                        if (item.payload instanceof File) {
                            String fileName = item.fileName;
                            boolean logInfo = true;
                            // The element number is the text after the last char code 47, up to
                            // the next char code 46 or the end of the name. An index of 0 or -1
                            // yields no number, and the name is reported as ignored.
                            int slashIndex = fileName.lastIndexOf(47);
                            if (slashIndex > 0) {
                                int start = slashIndex + 1;
                                int end = fileName.indexOf(46, start);
                                if (end == -1) end = fileName.length();
                                String numberStr = fileName.substring(start, end);
                                try {
                                    int index = Integer.parseInt(numberStr);
                                    // When that text is 12, for example, element 12 is set to the
                                    // item's data, + 12 is added to the description, and the item
                                    // leaves the list.
                                    writer.setElement(index, item.data);
                                    descriptionBuilder.append(" + ").append(index);
                                    Application.postDelayedCallback(fileInfoCallback, new FirmwareItem[]{null, itemList.remove(i--)}, 0L);
                                    logInfo = false;
                                    modified = true;
                                } catch (NumberFormatException ignored) {
                                    // not a numbered element, reported below
                                }
                            }
                            if (logInfo) {
                                Application.showMessage("Ignore: " + fileName);
                            }
                        }
                    }

                    ArrayList<FirmwareItem> oversizedList = new ArrayList<>();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(0xCE000);

                    for (int i = 0; i < itemList.size(); i++) {
                        FirmwareItem item = itemList.get(i);
                        if (item.payload instanceof ElfFormat) {
                            outputStream.reset();
                            writer.writeTo(outputStream);

                            // The archive is serialised first to measure it, and an ELF item is
                            // accepted only while the current size plus the item length stays
                            // under 0xCE000, the same value used as the buffer's starting
                            // capacity. With an archive of 0xCD000 bytes, an item of 0x1000 bytes
                            // reaches exactly 0xCE000 and is refused.
                            if (outputStream.size() + item.data.length < 0xCE000) {
                                writer.flush();
                                writer.write(item.data);
                                writer.flush();
                                // A named or described ELF gets its own paragraph with its name,
                                // an optional v.version and its description; otherwise only +
                                // fileName is added.
                                if (item.shortName != null || item.description != null) {
                                    descriptionBuilder.append("\n\n");
                                    descriptionBuilder.append(item.shortName != null ? item.shortName : item.fileName);
                                    if (item.versionLabel != null) {
                                        descriptionBuilder.append(" v.").append(item.versionLabel);
                                    }
                                    if (item.description != null) {
                                        descriptionBuilder.append('\n').append(item.description);
                                    }
                                } else {
                                    descriptionBuilder.append(" + ").append(item.fileName);
                                }
                                Application.postDelayedCallback(fileInfoCallback, new FirmwareItem[]{null, itemList.remove(i--)}, 0L);
                                modified = true;
                            } else {
                                // Refused items stay in the list here and are removed later by the
                                // payload sweep.
                                oversizedList.add(item);
                            }
                        }
                    }
                    if (!oversizedList.isEmpty()) {
                        StringBuilder msgBuilder = new StringBuilder();
                        for (FirmwareItem oversized : oversizedList) {
                            msgBuilder.append(oversized.fileName).append('\n');
                        }
                        // The oversized names go out as one newline-separated message.
                        Application.postDelayedCallback(messageCallback, msgBuilder.toString(), 0L);
                    }
                    if (modified) {
                        // Nothing is rebuilt unless at least one element or ELF item was taken in;
                        // in that case the RES data and description are replaced by the converted
                        // archive.
                        writer.convertElements();
                        outputStream.reset();
                        writer.writeTo(outputStream);
                        externalRes.setLength((externalRes.data = outputStream.toByteArray()).length);
                        externalRes.description = descriptionBuilder.toString();
                    }
                }
                // Sent as a one-element array once the RES item is finished, whether or not it
                // changed.
                Application.postDelayedCallback(fileInfoCallback, new FirmwareItem[]{externalRes}, 0L);
            }
            // Any ELF or File items still left, such as oversized ELFs, unnumbered files, or all
            // of them when there is no RES item, are dropped. The i-- and i++ cancel out, so the
            // index stays put after a removal.
            int i = 0;
            while (i < itemList.size()) {
                Object payload = itemList.get(i).payload;
                if (payload instanceof ElfFormat || payload instanceof File) {
                    Application.postDelayedCallback(fileInfoCallback, new FirmwareItem[]{null, itemList.remove(i--)}, 0L);
                }
                i++;
            }
            // Each of the four scans below moves only the last matching item to the end, so their
            // order sets the tail: FIRMWARE, GPS, FONT, X becomes X, FONT, FIRMWARE, GPS.
            for (int fontIndex = itemList.size() - 1; fontIndex >= 0; fontIndex--) {
                // A FONT_LATIN item counts as a font too, and whichever of the two is found last
                // is the one moved.
                if (itemList.get(fontIndex).payload == ActionType.FONT || itemList.get(fontIndex).payload == ActionType.FONT_LATIN) {
                    FirmwareItem fontItem = itemList.remove(fontIndex);
                    itemList.add(fontItem);
                    Application.postDelayedCallback(fileInfoCallback, new FirmwareItem[]{fontItem, fontItem}, 0L);
                    break;
                }
            }
            for (int fwIndex = itemList.size() - 1; fwIndex >= 0; fwIndex--) {
                if (itemList.get(fwIndex).payload == ActionType.FIRMWARE) {
                    FirmwareItem fwItem = itemList.remove(fwIndex);
                    itemList.add(fwItem);
                    Application.postDelayedCallback(fileInfoCallback, new FirmwareItem[]{fwItem, fwItem}, 0L);
                    break;
                }
            }
            for (int gpsIndex = itemList.size() - 1; gpsIndex >= 0; gpsIndex--) {
                if (itemList.get(gpsIndex).payload == ActionType.GPS) {
                    FirmwareItem gpsItem = itemList.remove(gpsIndex);
                    itemList.add(gpsItem);
                    Application.postDelayedCallback(fileInfoCallback, new FirmwareItem[]{gpsItem, gpsItem}, 0L);
                    break;
                }
            }
            for (int gpsCepIndex = itemList.size() - 1; gpsCepIndex >= 0; gpsCepIndex--) {
                if (itemList.get(gpsCepIndex).payload == ActionType.GPS_CEP) {
                    FirmwareItem gpsCepItem = itemList.remove(gpsCepIndex);
                    itemList.add(gpsCepItem);
                    Application.postDelayedCallback(fileInfoCallback, new FirmwareItem[]{gpsCepItem, gpsCepItem}, 0L);
                    break;
                }
            }
        } catch (IOException e) {
            // Callbacks posted before the failure are not taken back; the caller receives null
            // instead of a list.
            Application.postMessage(e.toString(), Snackbar.LENGTH_LONG, e);
            return null;
        }

        return itemList;
    }
}
