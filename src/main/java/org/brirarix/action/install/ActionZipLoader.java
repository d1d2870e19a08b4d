package org.brirarix.action.install;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.android.material.snackbar.Snackbar;

import org.brirarix.action.Application;

import app.fileformat.Charsets;
import app.fileformat.ElfFormat;
import app.fileformat.PngFormat;
import app.fileformat.ResFormat;
import app.fileformat.SRecordParser;
import app.firmware.FirmwareItem;
import app.firmware.PatchSortTask;
import app.firmware.SignedBlob;

/**
 * Reads a zip into FirmwareItems, one for each file, then merges and orders them with
 * PatchSortTask. The entry's extra field is the description; the account token and the version
 * go with every item, for the reports.
 * <p>
 * What a file installs: "NAME.patchN" (N a digit, maybe with an extension after it) is an S-record
 * patch of the file NAME; resources, ELF apps and PNG pictures are known by their first bytes, as
 * firmware is by its header; then by name: ".fw" firmware, "font" or ".ft" a font ("latin" in the
 * name: the Latin one), "cep" the GPS CEP data, "gps" the GPS data; a file in a folder named by a
 * number ("res/12.bin") is that element of the resources.
 */
public class ActionZipLoader implements Callable<Object> {
	public static final Pattern PATCH_NAME = Pattern.compile("\\.patch\\d(\\.[^/]*)?$");
	public static final Pattern ELEMENT_NAME = Pattern.compile(".+/\\d+(\\.[^/]*)?$");

	public final String token;
	public final String version;
	public final InputStream stream;
	public final Application.Callback itemsCallback;
	public final Application.Callback messageCallback;

	public ActionZipLoader(String token, String version, InputStream stream,
			Application.Callback itemsCallback, Application.Callback messageCallback) {
		this.token = token;
		this.version = version;
		this.stream = stream;
		this.itemsCallback = itemsCallback;
		this.messageCallback = messageCallback;
	}

	public static Object payloadOf(String fileName, byte[] data) {
		String lowerName = fileName.toLowerCase(Locale.ROOT);
		String baseName = lowerName.substring(lowerName.lastIndexOf('/') + 1);
		ElfFormat elf = new ElfFormat();
		PngFormat png = new PngFormat();
		if (PATCH_NAME.matcher(lowerName).find()) return SRecordParser.PATCH;
		if (new ResFormat().accepts(0, data)) return ActionType.RES;
		if (elf.accepts(0, data)) return elf;
		if (png.accepts(0, data)) return png;
		if (SignedBlob.startsWith(data, SignedBlob.headerBytes) || baseName.endsWith(".fw")) return ActionType.FIRMWARE;
		if (baseName.contains("font") || baseName.endsWith(".ft")) {
			return baseName.contains("latin") ? ActionType.FONT_LATIN : ActionType.FONT;
		}
		if (baseName.contains("cep")) return ActionType.GPS_CEP;
		if (baseName.contains("gps")) return ActionType.GPS;
		if (ELEMENT_NAME.matcher(lowerName).matches()) return FirmwareItem.emptyFile;
		return null;
	}

	@Override
	public Object call() {
		ArrayList<FirmwareItem> items = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(stream)) {
			byte[] buffer = new byte[8192];
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				if (entry.isDirectory()) continue;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				for (int n; (n = zip.read(buffer)) != -1; ) {
					data.write(buffer, 0, n);
				}
				FirmwareItem item = new FirmwareItem();
				item.token = token;
				item.version = version;
				item.fileName = entry.getName();
				item.data = data.toByteArray();
				item.setLength(item.data.length);
				byte[] extra = entry.getExtra();
				if (extra != null) item.description = new String(extra, Charsets.charset);
				item.payload = payloadOf(item.fileName, item.data);
				FirmwareItem.decodePreview(item);
				items.add(item);
			}
		} catch (IOException e) {
			Application.postMessage(e.toString(), Snackbar.LENGTH_LONG, e);
		}
		return new PatchSortTask(items.toArray(InstallActivity.EMPTY_ITEMS), itemsCallback, null, messageCallback).call();
	}
}
