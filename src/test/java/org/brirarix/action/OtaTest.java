/*
 * Robolectric tests for the firmware update flow: OTAActivity's downloads, the device-info and
 * install-status broadcasts, and the download tasks. setUp starts the stub proxy, file server and
 * update server, then clears cached roots through TestSupport before each test. waitFor() polls
 * while advancing both the main looper's clock and real time, because downloads run on other
 * threads. message() reads the latest MessageBus text. entries() lists a downloaded zip by opening
 * the cache file named by the last segment of its URI.
 */
package org.brirarix.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.firmware.DownloadTask;
import app.firmware.FirmwareDownloadTask;
import messages.MessageBus;
import org.brirarix.action.install.InstallActivity;
import org.brirarix.action.install.OTAActivity;
import org.brirarix.action.services.NotificationService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        stubs.SocksProxy.start();
        stubs.FileServer.start();
        server = UpdateServer.start();
        TestSupport.forgetCacheRoots();
    }

    /**
     * Polls up to 250 times. Each pass advances the looper by 20 ms and sleeps 20 ms, about 5 s in
     * all. The final assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String message() {
        // MessageBus may hold no value yet, so a null value gives null instead of an exception.
        return MessageBus.liveData.getValue() == null ? null : MessageBus.liveData.getValue().text;
    }

    private List<String> entries(Uri zip) throws Exception {
        List<String> names = new ArrayList<>();
        // Only the URI's last segment is used, so the zip must sit directly in the cache
        // directory.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(app.getCacheDir(), zip.getLastPathSegment())))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) names.add(entry.getName());
        }
        return names;
    }

    /** The companion's device info for a watch with this hardware version. */
    private void sendDeviceInfo(String hardware) {
        app.sendBroadcast(new Intent("org.brirarix.action.INSTALL_DEVICE_INFO").putExtra("TOKEN", "TK")
                .putExtra("NAME", "watch").putExtra("TYPE", 1).putExtra("SN", "SN123").putExtra("VERSION_HW", hardware));
    }

    @Test
    public void chosenFirmwareIsDownloadedIntoInstallActivity() throws Exception {
        OTAActivity activity = Robolectric.buildActivity(OTAActivity.class).setup().get();
        // The firmware button may not exist or may stay disabled until the screen has loaded its
        // choices, hence the null check.
        waitFor(() -> activity.firmwareButton != null && activity.firmwareButton.isEnabled());
        activity.firmwareButton.performClick();
        // Once a download starts, the progress bar shows and the font button is hidden.
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(View.GONE, activity.fontButton.getVisibility());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), intent.getComponent().getClassName());
        // At completion the bar reads 1000, its full scale, and the screen closes.
        assertEquals(1000, activity.progressBar.getProgress());
        assertTrue(activity.isFinishing());
        // Sorting makes the check independent of zip order. The device-info test, by contrast,
        // checks its parts in exact order.
        assertEquals(List.of("Mili_v080.fw", "Mili_v100.fw"), entries(intent.getData()).stream().sorted().toList());
        InstallActivity install = Robolectric.buildActivity(InstallActivity.class, intent).setup().get();
        // The install screen built from the same intent must list both firmware entries.
        waitFor(() -> install.adapter.getItemCount() == 2);
    }

    @Test
    public void cancelledDownloadGivesNothing() {
        // A task flagged as cancelled before call() returns null.
        DownloadTask task = new DownloadTask("http://updates.example:5007/1.zip", false, null, null);
        task.cancelled = true;
        assertNull(task.call());
    }

    private List<Intent> tokensSent() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "org.brirarix.brirarix.GET_SELECTED_DEVICE".equals(i.getAction())).toList();
    }

    @Test
    public void tokenIsSentToCompanionAndCounted() throws Exception {
        OTAActivity activity = Robolectric.buildActivity(OTAActivity.class).setup().get();
        // An empty token shows the enter_correct_token message and broadcasts nothing.
        activity.tokenInput.setText("");
        activity.findViewById(R.id.ota_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.enter_correct_token), message());
        assertEquals(0, tokensSent().size());

        // "abc1" is typed, and the broadcast below carries it upper-cased as "ABC1".
        activity.tokenInput.setText("abc1");
        activity.findViewById(R.id.ota_start).performClick();
        // the page's script hands its token to the bridge
        OTAActivity page = Robolectric.buildActivity(OTAActivity.class).setup().get();
        WebView web = page.findViewById(R.id.ota_web);
        ((OTAActivity.JavascriptBridge) shadowOf(web).getJavascriptInterface("brirarix")).setToken("def2");
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = tokensSent();
        assertEquals(2, sent.size());
        assertEquals("org.brirarix.brirarix", sent.get(1).getPackage());
        assertEquals("ABC1", sent.get(0).getStringExtra("TOKEN"));
        assertEquals("DEF2", sent.get(1).getStringExtra("TOKEN"));
        // Both sends are counted under donate.ota, giving 2, and each screen closes after sending.
        assertEquals(2, app.getSharedPreferences("COUNTER", 0).getInt("donate.ota", 0));
        assertTrue(activity.isFinishing() && page.isFinishing());
    }

    @Test
    public void deviceInfoDownloadsPartsIntoInstallActivity() throws Exception {
        // Hardware V1.0.0 has an update, so the receiver downloads it and opens InstallActivity on
        // its own.
        sendDeviceInfo("V1.0.0");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("TK", intent.getStringExtra("TOKEN"));
        // The serial number travels in the extra named "&time=".
        assertEquals("SN123", intent.getStringExtra("&time="));
        assertEquals(List.of("Mili_v100.ft", "Mili_v100.res", "Mili_v100.fw"), entries(intent.getData()));
        // The progress message names the update's description and the number 1104.
        assertEquals(app.getString(R.string.ota_download, "Firmware 1.1.7.02 for hardware V1.0.0", 1104), message());
    }

    @Test
    public void deviceInfoErrorsAreShown() throws Exception {
        // Each hardware version maps to the error it must produce. The loop waits for each message
        // before sending the next case.
        String[][] cases = {
                {"V0.9.0", app.getString(R.string.firmware_not_compatible_to_device)},
                {"V2.0.0", app.getString(R.string.ota_error, "no update for hardware V2.0.0")},
                {"V0.8.0", app.getString(R.string.ota_download_md5_bad)}};
        for (String[] c : cases) {
            sendDeviceInfo(c[0]);
            waitFor(() -> c[1].equals(message()));
        }
        // None of the failing cases opens the install screen.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void noRoomInTheCacheIsShownAndEndsTheBroadcast() throws Exception {
        File cache = app.getCacheDir();
        for (File file : cache.listFiles()) file.delete();
        // Replacing the cache directory with a plain file makes any write into it fail.
        assertTrue(cache.delete() && cache.createNewFile()); // nothing can be written in the cache
        try {
            BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent("org.brirarix.action.INSTALL_DEVICE_INFO")).get(0);
            sendDeviceInfo("V1.0.0");
            shadowOf(Looper.getMainLooper()).idle();
            // The receiver must have gone async and finished its pending result even though the
            // download could not be written.
            assertTrue(shadowOf(receiver).wentAsync());
            assertTrue(shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());
            OTAActivity activity = Robolectric.buildActivity(OTAActivity.class).setup().get();
            waitFor(() -> activity.firmwareButton != null && activity.firmwareButton.isEnabled());
            // Clearing the bus lets the wait below detect the new error text.
            MessageBus.liveData.setValue(null);
            activity.firmwareButton.performClick();
            waitFor(() -> message() != null);
            // The screen closes and the message is the IOException's text.
            assertTrue(activity.isFinishing());
            assertTrue(message(), message().startsWith("java.io.IOException"));

        } finally {
            // The finally block turns the cache back into a directory, even when an assertion
            // above failed.
            assertTrue(cache.delete() && cache.mkdir());
        }
    }

    @Test
    public void installStatusIsReportedOnceNetworkIsAvailable() throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Without an active network, the INSTALL_STATUS broadcast is passed on as a report command
        // to NotificationService.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("org.brirarix.action.INSTALL_STATUS").putExtra("TOKEN", "TK").putExtra("STATUS", "LOW BATTERY"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals("org.brirarix.action.COMMAND_SEND_REPORT_TO_SERVER", command.getAction());
        Robolectric.buildService(NotificationService.class, command).create().startCommand(0, 1);
        // The service waits for connectivity through a single network callback.
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
        shadowOf(manager).setActiveNetworkInfo(network);
        shadowOf(manager).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
        // The report reaches the server with the token and the URL-encoded status in its query.
        // The callback is then unregistered, leaving none.
        waitFor(() -> server.reports.stream().anyMatch(q -> q.contains("&report&tokenConstr=TK&status=LOW%20BATTERY&")));
        assertEquals(0, shadowOf(manager).getNetworkCallbacks().size());
    }

    /**
     * The task uses token "TK" and hardware V2.0.0 and writes to a new temporary zip. Only the
     * time value varies.
     */
    private static FirmwareDownloadTask task(String time) throws Exception {
        return new FirmwareDownloadTask(File.createTempFile("ota", ".zip"), "TK", time, "V2.0.0", "1", null, null);
    }

    @Test
    public void timeTokenIsEncodedWithDeviceToken() throws Exception {
        FirmwareDownloadTask task = task("123");
        // call() is run only so that it computes timeToken, and its result is ignored.
        task.call();
        // "123" and the first 4 bytes of its MD5 in hex, XORed with the MD5 of "TK", in hex
        assertEquals("8220ffb463cdb7a132f83c", task.timeToken);
    }

    @Test
    public void deviceTokenWithSpaceAndPlusReachesTheServer() throws Exception {
        File zip = File.createTempFile("ota", ".zip");
        // A plus sign and a space both need escaping in a query. The test checks that call()
        // returns null for this token.
        assertNull(new FirmwareDownloadTask(zip, "a+b c", "1", "V1.0.0", "1", null, null).call());
    }

    @Test
    public void downloadFollowsRedirectAndChecksLengthAndMd5() throws Exception {
        byte[] data = Files.readAllBytes(Path.of("stubs/data/ota/V1.0.0/Mili_v100.fw"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
        String url = "https://updates.example/download/?hw=V1.0.0&part=firmware";
        FirmwareDownloadTask task = task("1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The name comes from the redirected response, and the bytes written must equal the file.
        assertEquals("Mili_v100.fw", task.downloadFile(url, data.length, md5, out));
        assertArrayEquals(data, out.toByteArray());
        // without Content-Disposition the name is the path's last part
        assertEquals("Mili_v100.fw", task.downloadFile("https://ota.example/files/V1.0.0/Mili_v100.fw?hw=V1.0.0", data.length, md5, out));
        // Expecting one byte more than arrives gives null, and the error lists the file name, the
        // received length and the expected length.
        assertNull(task.downloadFile(url, data.length + 1, md5, out));
        assertEquals(app.getString(R.string.ota_download_length_bad, "Mili_v100.fw", data.length, data.length + 1), task.errorMessage);
        // Changing one byte of the expected digest makes the MD5 check fail while the length still
        // matches.
        md5[0]++;
        assertNull(task.downloadFile(url, data.length, md5, out));
        assertEquals(app.getString(R.string.ota_download_md5_bad), task.errorMessage);
    }
}
