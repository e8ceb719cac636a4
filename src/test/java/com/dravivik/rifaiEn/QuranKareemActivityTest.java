package com.dravivik.rifaiEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class QuranKareemActivityTest {
	private static final int DURATION = 4 * 60 * 1000;
	private File card, media;
	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		card = new File(Environment.getExternalStorageDirectory(), "Quran/RifaiEn");
		media = Files.createTempDirectory("media").toFile();
		backend = BackendServer.startAsProxy(media);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private QuranKareemActivity start() {
		QuranKareemActivity activity = Robolectric.buildActivity(QuranKareemActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void serve(String... names) throws Exception {
		for (String name : names)
			Files.copy(new File("src/main/assets/001.mp3").toPath(), new File(media, name).toPath());
	}

	/** Runs the main looper until the background work (downloads, list filters) has done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static Dialog chooseDownload(QuranKareemActivity activity, int choice) {
		activity.findViewById(R.id.btnDownload).performClick();
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.track_list)).performItemClick(choice);
		return ShadowDialog.getLatestDialog();
	}

	private static SharedPreferences downloaded(QuranKareemActivity activity) {
		return activity.getSharedPreferences("DownloadedSuras", 0);
	}

	private static String text(QuranKareemActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartPlaysAlFatihahFromTheCardAndLaterStartsResume() {
		QuranKareemActivity first = start();
		assertTrue(new File(card, "001.mp3").exists());
		assertEquals("1- Al-Fatihah", text(first, R.id.songTitle));
		assertEquals("00:04:00", text(first, R.id.songTotalDurationLabel));

		first.getSharedPreferences("resumePlayingRifaiEn", 0).edit().putInt("lastPlayingSura", 2).putInt("lastPlayingTime", 65000).commit();
		QuranKareemActivity later = start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("2- Al-Baqarah", text(later, R.id.songTitle));
		assertEquals("00:01:05", text(later, R.id.songCurrentDurationLabel));
	}

	@Test
	public void dailyCheckStoresTheBackendsMediaAddressOncePerDay() {
		SharedPreferences location = start().getSharedPreferences("MEDIA_LOCATION_RifaiEn", 0);
		assertEquals("http://" + backend.host() + ":" + backend.port() + "/media/", location.getString("mediaUrl", null));
		location.edit().putString("mediaUrl", "http://server8.mp3quran.net/hani/").commit();
		start();
		assertEquals("http://server8.mp3quran.net/hani/", location.getString("mediaUrl", null));
	}

	@Test
	public void downloadsTheCurrentSura() throws Exception {
		serve("002.mp3");
		QuranKareemActivity activity = start();
		activity.findViewById(R.id.btnNext).performClick();
		chooseDownload(activity, 0);
		waitFor(() -> downloaded(activity).getBoolean("sura_1", false));
		assertEquals(new File(media, "002.mp3").length(), new File(card, "002.mp3").length());
	}

	@Test
	public void downloadsASuraPickedFromTheFilteredList() throws Exception {
		serve("012.mp3");
		QuranKareemActivity activity = start();
		Dialog list = chooseDownload(activity, 1);
		((EditText) list.findViewById(R.id.inputSearch)).setText("Yu");
		ListView lv = list.findViewById(R.id.track_list);
		waitFor(() -> lv.getCount() == 2);
		shadowOf(lv).performItemClick(1);
		waitFor(() -> downloaded(activity).getBoolean("sura_11", false));
		assertTrue(new File(card, "012.mp3").exists());
	}

	@Test
	public void downloadsTheCheckedSurasInTurn() throws Exception {
		serve("002.mp3", "003.mp3", "004.mp3");
		QuranKareemActivity activity = start();
		Dialog dialog = chooseDownload(activity, 2);
		ListView lv = dialog.findViewById(R.id.multi_track_list);
		assertFalse(((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.checkSura)).isChecked());
		assertTrue(((CheckBox) lv.getAdapter().getView(1, null, lv).findViewById(R.id.checkSura)).isChecked());
		CheckBox all = dialog.findViewById(R.id.checkAll);
		all.performClick();
		all.performClick();
		for (int sura : new int[] { 2, 4 })
			lv.getAdapter().getView(sura - 1, null, lv).findViewById(R.id.checkSura).performClick();
		dialog.findViewById(R.id.ok_button).performClick();
		waitFor(() -> downloaded(activity).getBoolean("sura_3", false));
		assertTrue(new File(card, "002.mp3").exists());
		assertFalse(new File(card, "003.mp3").exists());
		assertTrue(new File(card, "004.mp3").exists());
	}

	@Test
	public void downloadWhileOfflineShowsTheDownloadError() {
		QuranKareemActivity activity = start();
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Dialog error = chooseDownload(activity, 0);
		assertEquals("Download error", ((TextView) error.findViewById(R.id.customDialogTitle)).getText().toString());
	}

	@Test
	public void aSuraMissingOnTheServerIsReported() throws Exception {
		QuranKareemActivity activity = start();
		activity.findViewById(R.id.btnNext).performClick();
		chooseDownload(activity, 0);
		waitFor(() -> backend.reports().contains("error_media_url.php?package=rifaiEn"));
		assertFalse(new File(card, "002.mp3").exists());
	}
}
