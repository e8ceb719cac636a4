package com.dravivik.rifaiEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class QuranKareemActivityTest {
	private static final int DURATION = 4 * 60 * 1000;
	private File card;
	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		card = new File(Environment.getExternalStorageDirectory(), "Quran/RifaiEn");
		backend = BackendServer.startAsProxy(Files.createTempDirectory("media").toFile());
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
}
