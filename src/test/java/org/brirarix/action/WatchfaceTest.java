/*
 * Drives the watch-face install screens under Robolectric. Each screen test opens MainActivity,
 * clicks the watch-face button, picks the Bip in the dialog and builds WatchfaceActivity from the
 * intent that click recorded. Work that finishes later is awaited with waitFor, which alternates
 * main-looper time with real sleeps until a condition holds. Favourites live in the static sets of
 * FavoriteKey and in the WATCHFACES preferences. setUp empties those sets and FileProvider's
 * remembered roots, since statics outlive a single test. Downloaded bytes are checked against the
 * files under FACES.
 */
package org.brirarix.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.firmware.FavoriteKey;
import app.firmware.WatchfaceAdapter;
import messages.MessageBus;
import org.brirarix.action.install.WatchfaceActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WatchfaceTest {
    /**
     * Relative to the working directory; file() reads the expected preview and binary bytes from
     * here, so the file server must answer with these same files.
     */
    private static final String FACES = "stubs/data/files/watchfaces/bip/";
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started before any screen asks for data; WeatherTest starts the same proxy.
        stubs.SocksProxy.start();
        stubs.FileServer.start();
        // A new process starts without favourites; the statics outlive a test here
        FavoriteKey.favorites.clear();
        FavoriteKey.favoriteKeys.clear();
        // Needed because the install test shares through FileProvider, and a root remembered from
        // an earlier test would point into that test's data folder.
        TestSupport.forgetCacheRoots();
    }

    /**
     * Polls at most 250 times, each time advancing the main looper's clock by 20 ms and sleeping
     * 20 ms of real time, so background threads can post and delayed main-thread tasks can run:
     * about five seconds in all. Fails the test if the condition is still false after the last
     * round.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure, so callers need no throws clause.
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static byte[] file(String name) throws Exception {
        return Files.readAllBytes(new File(FACES + name).toPath());
    }

    /** Opens the main screen's watch dialog, optionally ticks the favourites switch, picks the Bip. */
    private WatchfaceActivity pick(boolean favoritesOnly, int switchVisibility) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.install_watchface).performClick();
        // The dialog is shown through the main looper, so the looper is idled before the latest
        // dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CompoundButton favorites = dialog.findViewById(R.id.favorites);
        // The switch is GONE while no favourite is known and VISIBLE once one is, so each caller
        // passes the visibility matching its favourites state.
        assertEquals(switchVisibility, favorites.getVisibility());
        favorites.setChecked(favoritesOnly);
        dialog.findViewById(R.id.amazfit_bip).performClick();
        // Robolectric only records the started intent, so the activity is built here from that
        // intent with the extras the click put in.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WatchfaceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WatchfaceActivity.class, intent).setup().get();
    }

    private static WatchfaceAdapter adapter(WatchfaceActivity activity) {
        return (WatchfaceAdapter) ((RecyclerView) activity.findViewById(R.id.list)).getAdapter();
    }

    /** The first face's row, once its preview has come. */
    private static WatchfaceAdapter.WatchfaceViewHolder firstRow(WatchfaceActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        // Waits for the row to be laid out and for the first face's preview bytes, since callers
        // click the row's buttons or compare its data.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null && adapter(activity).watchfaces.get(0).data != null);
        return (WatchfaceAdapter.WatchfaceViewHolder) list.findViewHolderForAdapterPosition(0);
    }

    @Test
    public void pickingAWatchListsItsFacesWithPreviewsAndCount() throws Exception {
        // GONE because setUp left no favourites.
        WatchfaceActivity activity = pick(false, View.GONE);
        WatchfaceAdapter adapter = adapter(activity);
        // The list fills in later; the Bip folder is expected to give three faces.
        waitFor(() -> adapter.watchfaces.size() == 3);
        // Title is the watch name, two spaces, then the count with a singular or plural noun;
        // compare "(1 face)" in the favourites test.
        assertEquals("Amazfit Bip  (3 faces)", activity.getTitle().toString());
        assertEquals("red circle", firstRow(activity).nameView.getText().toString());
        // Previews fall back from .gif and .jpg to the .png the server has
        assertArrayEquals(file("red_circle/red_circle.png"), adapter.watchfaces.get(0).data);
        assertTrue(firstRow(activity).installButton.isEnabled());
    }

    @Test
    public void installSendsTheBinaryToTheCompanion() throws Exception {
        WatchfaceActivity activity = pick(false, View.GONE);
        firstRow(activity).installButton.performClick();
        // The chooser is started only after the binary is fetched and copied, so the test waits
        // for it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send is addressed to the companion's package, and the file goes through this app's
        // cache FileProvider authority.
        assertEquals("org.brirarix.brirarix", send.getPackage());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.brirarix.action.cache_provider", uri.getAuthority());
        // The URI's last segment names the copy in the cache folder; its bytes must equal the
        // face's .bin.
        assertArrayEquals(file("red_circle/red_circle.bin"), Files.readAllBytes(new File(activity.getCacheDir(), uri.getLastPathSegment()).toPath()));
        // Still enabled after the send, so the face can be installed again.
        assertTrue(firstRow(activity).installButton.isEnabled());
    }

    @Test
    public void watchWithoutACatalogueIsShown() {
        // Cleared first so the wait below succeeds only on a message this activity posts.
        MessageBus.liveData.setValue(null);
        // Built from a hand-made intent carrying the two extras the Bip click would supply; for
        // "cor" the load is expected to fail, and the failure text, not a list, reaches
        // MessageBus.
        Robolectric.buildActivity(WatchfaceActivity.class, new Intent().putExtra("watch", "Amazfit Cor").putExtra("watch_dir", "cor")).setup();
        waitFor(() -> MessageBus.liveData.getValue() != null);
        assertTrue(MessageBus.liveData.getValue().text.startsWith("java.io.FileNotFoundException"));
    }

    @Test
    public void favouriteIsMarkedUnmarkedAndKeptAcrossStarts() {
        firstRow(pick(false, View.GONE)).favoriteButton.performClick();
        // A favourite is saved as one "model%folder" string in the "set" string set of WATCHFACES.
        assertEquals(Set.of("bip%red_circle"), app.getSharedPreferences("WATCHFACES", 0).getStringSet("set", null));

        // Next start: only what Application.onCreate loads is known
        FavoriteKey.favorites.clear();
        FavoriteKey.favoriteKeys.clear();
        // onCreate reloads favourites from preferences; with one known, the switch is now expected
        // visible.
        app.onCreate();
        WatchfaceActivity activity = pick(false, View.VISIBLE);
        WatchfaceAdapter.WatchfaceViewHolder row = firstRow(activity);
        assertTrue(adapter(activity).watchfaces.get(0).favorite);

        // A second click unmarks: the row flag, the static set and the saved set all become empty.
        row.favoriteButton.performClick();
        assertFalse(adapter(activity).watchfaces.get(0).favorite);
        assertTrue(FavoriteKey.favorites.isEmpty());
        assertEquals(Set.of(), app.getSharedPreferences("WATCHFACES", 0).getStringSet("set", null));
    }

    @Test
    public void favouritesSwitchListsOnlyFavourites() {
        // Added only to the static set, so it counts as a favourite without being saved.
        FavoriteKey.favorites.add(new FavoriteKey("bip", "blue_square"));
        WatchfaceActivity activity = pick(true, View.VISIBLE);
        WatchfaceAdapter adapter = adapter(activity);
        waitFor(() -> adapter.watchfaces.size() == 1);
        // Give the rest of the list time to arrive: it must stay filtered out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, adapter.watchfaces.size());
        assertEquals("blue_square", adapter.watchfaces.get(0).folder);
        assertEquals("Amazfit Bip  (1 face)", activity.getTitle().toString());
    }

    @Test
    public void favoriteKeyRules() {
        FavoriteKey key = new FavoriteKey("bip", "red_circle");
        // Equality is by value: a distinct String instance with the same text still matches, while
        // a different model or folder does not, and the encoded string is never equal to a key.
        assertEquals(key, new FavoriteKey(new String("bip"), "red_circle"));
        assertEquals(key.hashCode(), new FavoriteKey("bip", "red_circle").hashCode());
        assertNotEquals(key, new FavoriteKey("gts", "red_circle"));
        assertNotEquals(key, new FavoriteKey("bip", "blue_square"));
        assertNotEquals(key, "bip%red_circle");

        // Saved entries are "model%folder"; ones without a model are dropped, the first '%' splits
        app.getSharedPreferences("WATCHFACES", 0).edit().putStringSet("set", Set.of("bip%a", "%b", "c", "gts%d%e")).commit();
        app.onCreate();
        // "%b" (empty model) and "c" (no '%') are dropped; "gts%d%e" splits at the first '%',
        // keeping "d%e" as folder.
        assertEquals(2, FavoriteKey.favorites.size());
        assertTrue(FavoriteKey.favorites.contains(new FavoriteKey("bip", "a")));
        assertTrue(FavoriteKey.favorites.contains(new FavoriteKey("gts", "d%e")));
        // favoriteKeys keeps the saved strings of just the entries that were kept.
        assertEquals(Set.of("bip%a", "gts%d%e"), FavoriteKey.favoriteKeys);
    }
}
