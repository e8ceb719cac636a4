/*
 * Drives QuranKareemActivity under Robolectric and checks what it shows, plays, stores on the card
 * and in its preferences, and sends. Each test gets a loopback backend acting as the HTTP proxy.
 * That backend serves a temporary media folder that starts empty and that serve fills. Each test
 * also gets a player whose every data source is recorded in played and lasts DURATION with no
 * preparation delay. start builds and resumes a fresh activity and runs only tasks already due.
 * idleFor moves the looper clock so playback time passes, while waitFor polls in real time.
 */
package com.dravivik.rifaiEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.AdView;

import backend.BackendServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class QuranKareemActivityTest {
	/**
	 * 3723500 ms: ((1 × 60 + 2) × 60 + 3) × 1000 + 500; the total label drops the half second and
	 * reads 01:02:03.
	 */
	private static final int DURATION = ((1 * 60 + 2) * 60 + 3) * 1000 + 500;
	/**
	 * Every data source handed to any player, in order; its size counts how often a sura was
	 * started.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();
	/**
	 * card is where the app keeps suras on Robolectric's external storage; media is the folder the
	 * backend serves.
	 */
	private File card, media;
	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		card = new File(Environment.getExternalStorageDirectory(), "Quran/RifaiEn");
		media = Files.createTempDirectory("media").toFile();
		backend = BackendServer.startAsProxy(media);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			played.add(dataSource);
			return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
		});
		// a device's player throws on a call in the wrong state, as playPause's resume relies on
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
	}

	@After
	public void tearDown() {
		// Also clears the proxy properties, including a port that a test has repointed.
		backend.stop();
	}

	private QuranKareemActivity start() {
		QuranKareemActivity activity = Robolectric.buildActivity(QuranKareemActivity.class).setup().get();
		// Runs only the tasks already due, without moving the clock, so timed updates have not
		// fired yet.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Moves the main looper's clock by millis and runs every task that falls due, such as a sura's
	 * completion.
	 */
	private static void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String mediaUrl() {
		// The same address the backend answers for get_media_url.php.
		return "http://" + backend.host() + ":" + backend.port() + "/media/";
	}

	private static void click(QuranKareemActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static int image(QuranKareemActivity activity, int id) {
		// The drawable resource last set on the button, to compare with R.drawable ids.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String toast() {
		// Needs a toast to have been shown; reads the text view inside the toast's layout.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	private static String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customDialogTitle)).getText().toString();
	}

	private static Intent sharedIntent(QuranKareemActivity activity) {
		// Takes, and so consumes, the next started activity, which must be the share chooser; the
		// share itself is the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Each name is a copy of the bundled 001.mp3; without REPLACE_EXISTING, serving a name twice
	 * in one test throws.
	 */
	private void serve(String... names) throws Exception {
		for (String name : names)
			Files.copy(new File("src/main/assets/001.mp3").toPath(), new File(media, name).toPath());
	}

	/** Runs the main looper until the background work (downloads, list filters) has done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 s, each first running what background threads
		// posted to the main looper; the assert then fails a test whose work never finished.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * choice is a row of the first download dialog, as the tests use it: 0 the current sura, 1 a
	 * sura from a list, 2 several checked ones. The dialog that row opens is returned.
	 */
	private static Dialog chooseDownload(QuranKareemActivity activity, int choice) {
		activity.findViewById(R.id.btnDownload).performClick();
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.track_list)).performItemClick(choice);
		return ShadowDialog.getLatestDialog();
	}

	private static SharedPreferences downloaded(QuranKareemActivity activity) {
		// Keys are sura_ plus the sura's number less one: 002.mp3 is sura_1, 012.mp3 is sura_11.
		return activity.getSharedPreferences("DownloadedSuras", 0);
	}

	private static String text(QuranKareemActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartPlaysAlFatihahFromTheCardAndLaterStartsResume() {
		QuranKareemActivity first = start();
		// After the first start, Al-Fatihah is on the card.
		assertTrue(new File(card, "001.mp3").exists());
		assertEquals("1- Al-Fatihah", text(first, R.id.songTitle));
		assertEquals("01:02:03", text(first, R.id.songTotalDurationLabel));

		// Here the sura is stored by its own number (2 is Al-Baqarah) and the time in ms: 65000
		// shows as 00:01:05.
		first.getSharedPreferences("resumePlayingRifaiEn", 0).edit().putInt("lastPlayingSura", 2).putInt("lastPlayingTime", 65000).commit();
		QuranKareemActivity later = start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("2- Al-Baqarah", text(later, R.id.songTitle));
		assertEquals("00:01:05", text(later, R.id.songCurrentDurationLabel));
	}

	@Test
	public void dailyCheckStoresTheBackendsMediaAddressOncePerDay() throws Exception {
		SharedPreferences location = start().getSharedPreferences("MEDIA_LOCATION_RifaiEn", 0);
		// The check stores the address in the background, so the test polls for it.
		waitFor(() -> mediaUrl().equals(location.getString("mediaUrl", null)));
		location.edit().putString("mediaUrl", "http://server8.mp3quran.net/hani/").commit();
		// A second start on the same day must leave the changed address; the half second of real
		// time gives a background check the chance to overwrite it.
		start();
		Thread.sleep(500);
		assertEquals("http://server8.mp3quran.net/hani/", location.getString("mediaUrl", null));
	}

	@Test
	public void downloadsTheCurrentSura() throws Exception {
		serve("002.mp3");
		QuranKareemActivity activity = start();
		// Next makes sura 2 current, which only the backend has.
		activity.findViewById(R.id.btnNext).performClick();
		chooseDownload(activity, 0);
		waitFor(() -> downloaded(activity).getBoolean("sura_1", false));
		// Same length as the served copy, so the whole file arrived.
		assertEquals(new File(media, "002.mp3").length(), new File(card, "002.mp3").length());
	}

	@Test
	public void downloadsASuraPickedFromTheFilteredList() throws Exception {
		serve("012.mp3");
		QuranKareemActivity activity = start();
		Dialog list = chooseDownload(activity, 1);
		((EditText) list.findViewById(R.id.inputSearch)).setText("Yu");
		ListView lv = list.findViewById(R.id.track_list);
		// Filtering is asynchronous, hence the wait for Yu to leave two rows.
		waitFor(() -> lv.getCount() == 2);
		// The second row is Yusuf, sura 12, as the playlist test below shows, so its key is
		// sura_11.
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
		// Two clicks on check-all leave every row unchecked, so only the rows clicked next are
		// chosen.
		all.performClick();
		all.performClick();
		// Rows are zero-based, so suras 2 and 4 are rows 1 and 3.
		for (int sura : new int[] { 2, 4 })
			lv.getAdapter().getView(sura - 1, null, lv).findViewById(R.id.checkSura).performClick();
		dialog.findViewById(R.id.ok_button).performClick();
		// Waits for sura 4's key, the later of the two, before checking both files.
		waitFor(() -> downloaded(activity).getBoolean("sura_3", false));
		assertTrue(new File(card, "002.mp3").exists());
		assertFalse(new File(card, "003.mp3").exists());
		assertTrue(new File(card, "004.mp3").exists());
	}

	@Test
	public void downloadWhileOfflineShowsTheDownloadError() {
		QuranKareemActivity activity = start();
		// With no active network, the app treats itself as offline.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		chooseDownload(activity, 0);
		assertEquals("Download error", dialogTitle());
	}

	@Test
	public void aSuraMissingOnTheServerIsReported() throws Exception {
		QuranKareemActivity activity = start();
		activity.findViewById(R.id.btnNext).performClick();
		chooseDownload(activity, 0);
		// 002.mp3 is not served, so the backend answers 404 and then receives the app's error
		// report.
		waitFor(() -> backend.reports().contains("error_media_url.php?package=rifaiEn"));
		assertFalse(new File(card, "002.mp3").exists());
	}

	@Test
	public void aDownloadBrokenOffMidwayLeavesNoFileAndIsNotRecorded() throws Exception {
		QuranKareemActivity activity = start();
		activity.findViewById(R.id.btnNext).performClick();
		// Port 0 picks a free port; 50 is the backlog.
		try (ServerSocket host = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// a host that sends the first 1 KB of a sura and then drops the connection
			new Thread(() -> {
				try {
					while (true)
						try (Socket client = host.accept()) {
							BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
							// Skips the request headers up to the blank line.
							while (!request.readLine().isEmpty())
								;
							// One chunk of 0x400 = 1024 bytes and no closing zero-length chunk;
							// closing the socket then cuts the body short.
							client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n" + "x".repeat(1024) + "\r\n").getBytes());
						}
				} catch (IOException closed) {
				}
			}).start();
			// Only the port is repointed; the proxy host stays the loopback address set in setUp,
			// so the app's request reaches this socket.
			System.setProperty("http.proxyPort", String.valueOf(host.getLocalPort()));
			Dialog progress = chooseDownload(activity, 0);
			// The progress dialog closes once the download has failed.
			waitFor(() -> !progress.isShowing());
		}
		assertFalse(downloaded(activity).getBoolean("sura_1", false));
		assertFalse(new File(card, "002.mp3").exists());
		assertFalse(new File(card, "002.mp3.part").exists());
	}

	@Test
	public void playPauseFollowsOnTheButtonTheBarAndTheLabels() {
		QuranKareemActivity activity = start();
		// Al-Fatihah is played from the card file, not streamed.
		assertEquals(DataSource.toDataSource(new File(card, "001.mp3").getAbsolutePath()), played.get(0));
		idleFor(3000);
		assertEquals(R.drawable.btn_pause, image(activity, R.id.btnPlay));
		assertEquals("00:00:03", text(activity, R.id.songCurrentDurationLabel));
		// The bar counts milliseconds: 3 s of clock gives 3000.
		assertEquals(3000, ((SeekBar) activity.findViewById(R.id.songProgressBar)).getProgress());
		click(activity, R.id.btnPlay);
		idleFor(2000);
		assertEquals(R.drawable.btn_play, image(activity, R.id.btnPlay));
		// Paused for 2 s, the position stays at 3 s.
		assertEquals("00:00:03", text(activity, R.id.songCurrentDurationLabel));
		click(activity, R.id.btnPlay);
		idleFor(1000);
		assertEquals(R.drawable.btn_pause, image(activity, R.id.btnPlay));
		// Resumed from 3 s, one more second gives 4.
		assertEquals("00:00:04", text(activity, R.id.songCurrentDurationLabel));
	}

	@Test
	public void previousFromTheFirstSuraStreamsTheLastAndNextWrapsBack() {
		QuranKareemActivity activity = start();
		click(activity, R.id.btnPrevious);
		assertEquals("114- An-Nas", text(activity, R.id.songTitle));
		// Sura 114 is not on the card, so it is streamed from the backend's media address.
		assertEquals(DataSource.toDataSource(mediaUrl() + "114.mp3"), played.get(played.size() - 1));
		click(activity, R.id.btnNext);
		assertEquals("1- Al-Fatihah", text(activity, R.id.songTitle));
	}

	@Test
	public void seekMovesFiveSecondsNeverBelowZeroAndFollowsTheDraggedBar() {
		QuranKareemActivity activity = start();
		SeekBar bar = activity.findViewById(R.id.songProgressBar);
		click(activity, R.id.btnForward);
		assertEquals(5, bar.getProgress() / 1000);
		click(activity, R.id.btnBackward);
		click(activity, R.id.btnBackward);
		// From 5 s, two 5 s steps back stop at 0 rather than -5.
		assertEquals(0, bar.getProgress());
		// Calls the listener as a drag by the user to 60000 ms would.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		idleFor(1000);
		assertEquals(60, bar.getProgress() / 1000);
	}

	@Test
	public void repeatTurnsShuffleOffAndPlaysTheSuraAgain() {
		QuranKareemActivity activity = start();
		click(activity, R.id.btnShuffle);
		click(activity, R.id.btnRepeat);
		assertEquals("Repeat is on", toast());
		assertEquals(R.drawable.img_btn_repeat_pressed, image(activity, R.id.btnRepeat));
		assertEquals(R.drawable.img_btn_shuffle, image(activity, R.id.btnShuffle));
		// Sura 1 ends after DURATION; with repeat on, it starts again, which is the second entry
		// in played.
		idleFor(DURATION + 1000);
		assertEquals("1- Al-Fatihah", text(activity, R.id.songTitle));
		assertEquals(2, played.size());
		click(activity, R.id.btnRepeat);
		assertEquals("Repeat is off", toast());
		assertEquals(R.drawable.img_btn_repeat, image(activity, R.id.btnRepeat));
	}

	@Test
	public void shuffleTurnsRepeatOffAndPlaysARandomSura() {
		QuranKareemActivity activity = start();
		click(activity, R.id.btnRepeat);
		click(activity, R.id.btnShuffle);
		assertEquals("Shuffle is on", toast());
		assertEquals(R.drawable.img_btn_shuffle_pressed, image(activity, R.id.btnShuffle));
		assertEquals(R.drawable.img_btn_repeat, image(activity, R.id.btnRepeat));
		// neither repeat (1 again) nor the next sura (2, then 2 again as it was streamed): some other sura
		List<String> inOrder = Arrays.asList("1- Al-Fatihah", "2- Al-Baqarah");
		// Up to three ends, stopping as soon as the title leaves the two in-order suras.
		for (int end = 0; end < 3 && inOrder.contains(text(activity, R.id.songTitle)); end++)
			idleFor(DURATION + 1000);
		assertFalse(inOrder.contains(text(activity, R.id.songTitle)));
	}

	@Test
	public void theEndOfALoadedSuraPlaysTheNextAndOfAnUnloadedOneTheSameAgain() {
		QuranKareemActivity activity = start();
		// Sura 1, which is on the card, ends and sura 2 follows.
		idleFor(DURATION + 1000);
		assertEquals("2- Al-Baqarah", text(activity, R.id.songTitle));
		int started = played.size();
		idleFor(DURATION + 1000);
		assertEquals("2- Al-Baqarah", text(activity, R.id.songTitle));
		// Sura 2 is streamed; at its end it is started once more rather than followed by sura 3.
		assertEquals(started + 1, played.size());
	}

	@Test
	public void playlistFilteredBySearchPlaysTheSuraTapped() throws Exception {
		QuranKareemActivity activity = start();
		click(activity, R.id.btnPlaylist);
		Dialog list = ShadowDialog.getLatestDialog();
		((EditText) list.findViewById(R.id.inputSearch)).setText("Yu");
		ListView lv = list.findViewById(R.id.track_list);
		// Filtering is asynchronous; row 1 of the two rows left is Yusuf.
		waitFor(() -> lv.getCount() == 2);
		shadowOf(lv).performItemClick(1);
		assertEquals("12- Yusuf", text(activity, R.id.songTitle));
		assertFalse(list.isShowing());
		// Tapping the title opens the same sura list again.
		click(activity, R.id.songTitle);
		assertEquals("Choose a sura to listen to", dialogTitle());
	}

	@Test
	public void aSuraNeitherOnTheCardNorReachableShowsTheErrorWhilePlaying() {
		QuranKareemActivity activity = start();
		// Offline, and sura 2 is not on the card, so there is nothing to play.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		click(activity, R.id.btnNext);
		assertEquals("Error while playing", dialogTitle());
	}

	@Test
	public void ringingPausesAndTheCallsEndResumesOnlyWhatWasPlaying() {
		QuranKareemActivity activity = start();
		ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		idleFor(1000);
		assertEquals(R.drawable.btn_play, image(activity, R.id.btnPlay));
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The call's end resumes what the ringing paused.
		assertEquals(R.drawable.btn_pause, image(activity, R.id.btnPlay));
		// Paused by the user before the next call, the player stays paused after that call ends.
		click(activity, R.id.btnPlay);
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(R.drawable.btn_play, image(activity, R.id.btnPlay));
	}

	@Test
	public void awayShowsAnOngoingNotificationThatReopensThePlayer() {
		// A controller, unlike start, so the test can pause and resume the activity.
		ActivityController<QuranKareemActivity> controller = Robolectric.buildActivity(QuranKareemActivity.class).setup();
		NotificationManager manager = controller.get().getSystemService(NotificationManager.class);
		// Pausing puts the notification up.
		controller.pause();
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Hani Ar-Rifai", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("1- Al-Fatihah", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Masks the flags so only the ongoing bit is compared.
		assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
		// Tapping the notification starts QuranKareemActivity again.
		assertEquals(QuranKareemActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		controller.resume();
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}

	@Test
	public void longPressOpensTheMenuWhoseShareIconTellsWhetherTheSuraIsOnTheCard() {
		QuranKareemActivity activity = start();
		// A long press on the content view opens the options menu.
		activity.findViewById(android.R.id.content).performLongClick();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// share_active while the current sura is on the card; after next, sura 2 is not on the
		// card, and the icon turns to share_inactive.
		assertEquals(R.drawable.share_active, shadowOf(menu.findItem(R.id.share).getIcon()).getCreatedFromResId());
		shadowOf(activity).clickMenuItem(R.id.share);
		assertTrue(sharedIntent(activity).getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.dravivik.rifaiEn"));
		activity.closeOptionsMenu();
		click(activity, R.id.btnNext);
		activity.findViewById(android.R.id.content).performLongClick();
		assertEquals(R.drawable.share_inactive, shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.share).getIcon()).getCreatedFromResId());
	}

	@Test
	public void exitAsksFirstThenKeepsTheSuraAndPosition() {
		QuranKareemActivity activity = start();
		idleFor(3000);
		// Back asks before exiting; cancel keeps the activity running.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_exit_cancel_button).performClick();
		assertFalse(activity.isFinishing());
		// The exit menu item opens the same question.
		shadowOf(activity).clickMenuItem(R.id.exit);
		assertEquals("Exit", dialogTitle());
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_exit_ok_button).performClick();
		assertTrue(activity.isFinishing());
		SharedPreferences resume = activity.getSharedPreferences("resumePlayingRifaiEn", 0);
		assertEquals(1, resume.getInt("lastPlayingSura", 0));
		// Compared in whole seconds, as the labels show it.
		assertEquals(3, resume.getInt("lastPlayingTime", 0) / 1000);
	}

	@Test
	public void adCallbacksShowTheirToastsAndADismissedBannerHides() {
		QuranKareemActivity activity = start();
		AdView ad = activity.findViewById(R.id.adView);
		// The callbacks are called directly, because the AdView here never loads an ad or calls
		// its listener.
		activity.onReceiveAd(ad);
		assertEquals("Ad received", toast());
		activity.onDismissScreen(ad);
		assertEquals("Ad closed", toast());
		// A dismissed banner is hidden with GONE and so takes no room in the layout.
		assertEquals(View.GONE, ad.getVisibility());
		activity.onLeaveApplication(ad);
		assertEquals("Click Back to return", toast());
	}

	@Test
	public void shareSuraSendsTheCurrentSurasFileAsAudio() {
		QuranKareemActivity activity = start();
		activity.shareSura("1");
		Intent send = sharedIntent(activity);
		assertEquals("audio/*", send.getType());
		// EXTRA_STREAM is a file Uri of the card copy of 001.mp3.
		assertEquals(Uri.fromFile(new File(card, "001.mp3")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
