package org.brirarix.action;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.firmware.FileListAdapter;
import app.firmware.FirmwareItem;
import messages.MessageBus;
import org.brirarix.action.install.ActionType;
import org.brirarix.action.install.InstallActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    /** A zip of (name, data, description or null) triples; the description goes in the extra field. */
    static byte[] zip(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < parts.length; i += 3) {
                ZipEntry entry = new ZipEntry((String) parts[i]);
                if (parts[i + 2] != null) entry.setExtra(((String) parts[i + 2]).getBytes());
                zip.putNextEntry(entry);
                zip.write((byte[]) parts[i + 1]);
            }
        }
        return out.toByteArray();
    }

    /** An S-record line with its count and checksum. */
    static String srec(int type, int address, int... data) {
        int sum = data.length + 3 + (address >> 8) + (address & 0xff);
        StringBuilder line = new StringBuilder(String.format("S%d%02X%04X", type, data.length + 3, address));
        for (int b : data) {
            line.append(String.format("%02X", b));
            sum += b;
        }
        return line.append(String.format("%02X\n", ~sum & 0xff)).toString();
    }

    /** A resource archive: signature, version, header, element count and offsets, then the elements. */
    static byte[] archive(String... elements) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("NERES\1\377\377\377\377\0\0\0\0".getBytes(ISO_8859_1));
        for (int i = 0; i < 18; i++) out.write(0xff);
        int[] words = new int[elements.length + 1];
        words[0] = elements.length;
        for (int i = 2; i < words.length; i++) words[i] = words[i - 1] + elements[i - 2].length();
        for (int word : words) for (int shift = 0; shift < 32; shift += 8) out.write(word >> shift);
        for (String element : elements) out.writeBytes(element.getBytes(ISO_8859_1));
        return out.toByteArray();
    }

    private ActivityController<InstallActivity> controller;

    @Before
    @After
    public void forgetCacheRoots() throws Exception {
        TestSupport.forgetCacheRoots();
    }

    private InstallActivity open(byte[] zip, String token) throws Exception {
        File file = new File(app.getCacheDir(), "shared.zip");
        Files.write(file.toPath(), zip);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).putExtra("TOKEN", token).putExtra("&time=", "T1");
        controller = Robolectric.buildActivity(InstallActivity.class, intent).setup();
        return loaded(controller.get());
    }

    private static InstallActivity loaded(InstallActivity activity) throws Exception {
        for (int i = 0; i < 250 && activity.items == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private Button button(InstallActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list_info);
        return ((FileListAdapter.FileViewHolder) list.findViewHolderForAdapterPosition(position)).installButton;
    }

    /** The companion reports the state of the item it installs. */
    private void report(String state, long thenWaitMillis) {
        app.sendBroadcast(new Intent("org.brirarix.action.INSTALL_STATE_UPDATED").putExtra("STATE", state));
        // the broadcast itself comes a moment later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenWaitMillis + 500));
    }

    /** The next thing started is the companion's ACTION_SEND of these bytes through the cache provider. */
    private static void assertSent(InstallActivity activity, int... data) throws Exception {
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("org.brirarix.brirarix", send.getPackage());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.brirarix.action.cache_provider", uri.getAuthority());
        byte[] sent = Files.readAllBytes(new File(activity.getCacheDir(), uri.getLastPathSegment()).toPath());
        assertEquals(data.length, sent.length);
        for (int i = 0; i < data.length; i++) assertEquals(data[i], sent[i]);
    }

    @Test
    public void zipWithPartsAndPatchOpensMergesAndListsInOrder() throws Exception {
        String elf = "\177ELF\1\2";
        InstallActivity activity = open(zip(
                "gps.bin", new byte[]{7}, null,
                "watch.fw", new byte[]{1, 2, 3, 4}, "FW",
                "watch.fw.patch1", (srec(0, 0, 'P', '1') + srec(1, 1, 9) + srec(1, 4, 5, 6) + srec(9, 0)).getBytes(), "fix",
                "font.ft", new byte[]{8}, null,
                "res.res", archive("abc", "de"), "RES",
                "res/1.bin", "XY".getBytes(), null,
                "app.elf", elf.getBytes(ISO_8859_1), null), "TOKEN1");

        assertEquals("[res.res, font.ft, watch.fw, gps.bin]", activity.items.toString());
        Object[] kinds = {ActionType.RES, ActionType.FONT, ActionType.FIRMWARE, ActionType.GPS};
        for (int i = 0; i < kinds.length; i++) assertEquals(kinds[i], activity.items.get(i).payload);
        FirmwareItem res = activity.items.get(0), firmware = activity.items.get(2);
        // the element and the app go into the resources, the patch into the firmware
        assertArrayEquals(archive("abc", "XY", elf), res.data);
        assertEquals("RES + 1 + app.elf", res.description);
        assertArrayEquals(new byte[]{1, 9, 3, 4, 5, 6}, firmware.data);
        assertEquals("FW\n\nfix\n\n" + app.getString(R.string.file_patch, "P1\n"), firmware.description);
        assertEquals("TOKEN1", firmware.token);
        assertEquals("T1", firmware.version);
        assertEquals("Install", button(activity, 0).getText().toString());

        // The help shows on each opening until "do not show"
        assertEquals(1, app.getSharedPreferences("COUNTER", 0).getInt("zip.install.counter", 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, app.getSharedPreferences("COUNTER", 0).getInt("zip.install.counter", 0));
    }

    @Test
    public void installAllGoesOnAtSuccessRepeatsWhenBusyStopsAtFailure() throws Exception {
        InstallActivity activity = open(zip("a", new byte[]{1}, null, "b", new byte[]{2}, null, "c", new byte[]{3}, null), null);
        activity.installAllButton.performClick();
        assertSent(activity, 1);
        activity.nextButton.performClick(); // while the first is busy: nothing changes
        assertNull(shadowOf(activity).getNextStartedActivity());
        report("SUCCESS", 5000);
        assertEquals(3, activity.adapter.getItem(0).state);
        assertSent(activity, 2);

        report("BUSY", 6000);
        assertSent(activity, 2);
        report("50", 0);
        assertEquals("Installing 50%", button(activity, 1).getText().toString());

        report("FAIL", 60000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(-1, activity.installIndex);
        assertFalse(activity.installAllEnabled);
        assertEquals(1, activity.adapter.getItem(1).state);
    }

    @Test
    public void badPatchIsShownAndNothingListed() throws Exception {
        InstallActivity activity = open(zip("watch.fw", new byte[]{1}, null,
                "watch.fw.patch1", srec(1, 0, 7).replace("F4\n", "F5\n").getBytes(), null), null);
        assertNull(activity.items);
        assertTrue(MessageBus.liveData.getValue().text.startsWith("java.io.IOException"));
    }

    @Test
    public void unwritableCacheFileIsShownAndEndsTheSequence() throws Exception {
        InstallActivity activity = open(zip("a", new byte[]{1}, null), null);
        // a folder stands where the file is written
        assertTrue(new File(activity.getCacheDir(), "install.tmp/x").mkdirs());
        activity.installAllButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.installAllEnabled);
        assertTrue(MessageBus.liveData.getValue().text.contains("install.tmp"));
    }

    @Test
    public void tapInstallsOneAndReportsLongPressStopsTheSequenceStatesSurviveARestore() throws Exception {
        stubs.SocksProxy.start();
        List<String> reports = stubs.UpdateServer.start().reports;
        InstallActivity activity = open(zip("a", new byte[]{1}, null, "b", new byte[]{2}, null), "TK");
        button(activity, 1).performClick();
        assertSent(activity, 2);
        report("SUCCESS", 60000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        String success = "&flashed&part=unknown&tokenConstr=TK&status=SUCCESS&app_version=org.brirarix.action_2.11.8&time=T1";
        for (int i = 0; i < 250 && !reports.contains(success); i++) Thread.sleep(20);
        assertTrue(reports.toString(), reports.contains(success));

        activity.installAllButton.performClick();
        assertSent(activity, 1);
        assertTrue(button(activity, 0).performLongClick());
        assertEquals(1, activity.adapter.getItem(0).state);
        report("SUCCESS", 60000);
        assertEquals(1, activity.adapter.getItem(0).state);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(-1, activity.installIndex);

        controller.recreate();
        assertEquals(3, loaded(controller.get()).adapter.getItem(1).state);
    }
}
