/*
 * Launches the activity once under Robolectric against a loopback backend and prints what its
 * views show, asserting nothing. The backend, which points the JVM's HTTP proxy at itself, and the
 * player hooks must be in place before the activity is built, since its first setup already starts
 * playback. The finally block stops the backend even when reading the views throws.
 */
package com.dravivik.rifaiEn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part and no more. It starts the loopback backend with a few sample suras, gives the
 * device's decoder (ShadowMediaPlayer) a duration for each data source, launches the activity as the launcher
 * would, lets the player run a few seconds and prints what the screen shows. It is no test: surefire leaves it out
 * of the test run, and the README names the command that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * A test only so that Robolectric's runner supplies the Android classes.
	 */
	@Test
	public void start() throws Exception {
		File media = Files.createTempDirectory("media").toFile();
		// One recording under three names: suras 1 to 3 are served, and any other sura gets a 404.
		for (String name : new String[] { "001.mp3", "002.mp3", "003.mp3" })
			Files.copy(new File("src/main/assets/001.mp3").toPath(), new File(media, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		BackendServer backend = BackendServer.startAsProxy(media);
		// Each source lasts 240000 ms (4 × 60 × 1000) and finishes preparing after 500 ms of
		// looper time.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4 * 60 * 1000, 500));
		// like a device's player, it throws on a call made in the wrong state
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		try {
			QuranKareemActivity activity = Robolectric.buildActivity(QuranKareemActivity.class).setup().get();
			// Moves the looper's clock, not real time, so the preparation and the progress updates
			// run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			System.out.println("title:   " + ((TextView) activity.findViewById(R.id.songTitle)).getText());
			System.out.println("time:    " + ((TextView) activity.findViewById(R.id.songCurrentDurationLabel)).getText()
					+ " / " + ((TextView) activity.findViewById(R.id.songTotalDurationLabel)).getText());
			ImageButton play = activity.findViewById(R.id.btnPlay);
			// The drawable resource last set on the button.
			System.out.println("button:  " + (shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.btn_pause ? "Pause (playing)" : "Play (paused)"));
			Toast toast = ShadowToast.getLatestToast();
			if (toast != null)
				System.out.println("toast:   " + texts(toast.getView()));
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
				System.out.println("dialog:  " + texts(dialog.getWindow().getDecorView()));
		} finally {
			// Also clears the proxy properties.
			backend.stop();
		}
	}

	/**
	 * Depth-first text of every TextView below the view, each followed by a space; other leaf
	 * views add nothing.
	 */
	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + " ";
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}
}
