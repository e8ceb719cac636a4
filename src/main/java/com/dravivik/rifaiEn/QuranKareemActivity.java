/*
 * Plays the recitation's 114 suras one at a time with MediaPlayer. Each sura is read from a
 * download folder on external storage when its file is there, and otherwise streamed from a base
 * URL that a background check refreshes at most once a day. Downloads run as a chain of
 * AsyncTasks: startDownload walks the shared selected_suras flags from current_downloading_index
 * and starts a DownloadFileAsync for the next flagged sura, and onPostExecute advances the index
 * and calls startDownload again unless isSingleDownload is set. Playback state lives in
 * mMediaPlayer, currentTrack, seekTo and trackTotalDuration: playTrack builds a fresh player,
 * onPrepared starts it and applies any pending seek, and startPlayProgressUpdater reposts itself
 * every second while audio plays. On a confirmed exit the sura and position are saved, and the
 * next onCreate resumes them.
 */
package com.dravivik.rifaiEn;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The activity is its own prepared, seek bar and ad listener. Track completion is handled by the
 * listener that startPlayProgressUpdater installs on each player, so the interface's onCompletion
 * further down stays empty.
 */
@SuppressLint( { "SdCardPath", "NewApi" })
public class QuranKareemActivity extends TrackedActivity implements OnCompletionListener, OnSeekBarChangeListener, AdListener, OnPreparedListener {
	// variables
	private AdView adView;
	private String path;
	// This is the id passed to showDialog and dismissDialog. onCreateDialog matches it to build
	// the horizontal download progress dialog.
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ImageButton	btnDownload, btnPlay, btnForward, btnBackward, btnNext, btnPrevious, btnPlaylist, btnRepeat, btnShuffle;
	private ProgressDialog mProgressDialog;
	private MediaPlayer mMediaPlayer;
	private TextView songTitleLabel, songCurrentDurationLabel, songTotalDurationLabel;
	private ImageView songThumbnail;
	private SeekBar songProgressBar;
	// Holds a 1-based sura number, so its title is values[currentTrack - 1]. nextTrack and
	// prevTrack wrap it within 1..values.length.
	private Integer currentTrack = 1;
	// Repeat and shuffle exclude each other. Each toggle clears the other flag and resets the
	// other button's image.
	private boolean isRepeat = false;
	private boolean isShuffle = false;
	private final Handler handler = new Handler();
	AlertDialog	customDialog, selectTrackDialog, selectChoiceDialog, downloadMultiTrackDialog;
	View myView = null;
	// Holds one flag per sura, 0-based, so index i stands for file (i + 1).mp3. selectToDownload,
	// both download dialogs, CustomAdapter and the download chain all read and write this same
	// array.
	final boolean[] selected_suras = new boolean[114];
	// Cursor of the download chain, 0-based into selected_suras. A value of -1 means no download
	// has been chosen yet.
	private int	current_downloading_index = -1;
	// When true, onPostExecute stops after the current file instead of advancing the chain.
	private boolean isSingleDownload = false;
	// Remembers whether audio was playing when a call started ringing, so the idle state resumes
	// only playback that the call interrupted.
	private boolean	isPlaying = false;
	// Base location for streaming and downloading. A three-digit file name such as "007.mp3" is
	// appended to it. onCreate replaces it with the stored mediaUrl and check_url may overwrite it
	// later.
	private String basicUrl = "http://server8.mp3quran.net/hani/";
	ImageView loading;
	int	NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private Notification notification;
	// Basics
	private String basicFolder = "Quran/";
	private String basicReciter = "RifaiEn";
	// Path relative to the external storage root. Local files are looked up as
	// <root>/<downloadFolder>/NNN.mp3.
	private String downloadFolder = basicFolder + basicReciter; // These are the downloaded tracks
	private Boolean isFirstRun = true; // This is just a flag for the first run of the application
	// Name of the preferences file that confirmExit writes and onCreate reads, under the keys
	// lastPlayingSura and lastPlayingTime.
	private String RESUME_AFTER_CREATE = "resumePlaying"+basicReciter; // Preferences holding the last played sura and position
	private String FIRST_RUN = "firstRun"+basicReciter; // Preferences holding the first run flag
	private Integer									lastPlayingSura, lastPlayingTime;
	private static final String			DownloadedSuras = "DownloadedSuras";
	LayoutInflater.Factory						menuFactory;
	TelephonyManager							telephonyManager;
	PhoneStateListener							listener;
	// Last buffering percentage reported by the player (0..100). playTrack resets it to 0 for each
	// new track.
	private int bufferedTrack = 0;
	// Pending seek position in milliseconds, or -1 when there is none. playTrack sets it and
	// onPrepared applies it once the new player is ready.
	private int	seekTo = -1;
	// Track length in milliseconds, taken in onPrepared. It is the seek bar maximum and the scale
	// for the buffered (secondary) progress.
	int trackTotalDuration = 0 ;
	// Position i holds the title of sura i + 1. Filtered lists map a tapped row back to its sura
	// through indexOf on these titles, so every title must stay unique.
	String[] values = new String[] { "1- Al-Fatihah", "2- Al-Baqarah", "3- 'Ali `Imran", "4- An-Nisa'", "5- Al-Ma'idah",
			"6- Al-'An`am", "7- Al-'A`raf", "8- Al-'Anfal", "9- At-Tawbah", "10- Yunus", "11- Hud", "12- Yusuf",
			"13- Ar-Ra`d", "14- 'Ibrahim", "15- Al-Hijr", "16- An-Nahl", "17- Al-'Isra'", "18- Al-Kahf", "19- Maryam",
			"20- Taha", "21- Al-'Anbya'", "22- Al-Haj", "23- Al-Mu'minun", "24- An-Nur", "25- Al-Furqan",
			"26- Ash-Shu`ara'", "27- An-Naml", "28- Al-Qasas", "29- Al-`Ankabut", "30- Ar-Rum", "31- Luqman",
			"32- As-Sajdah", "33- Al-'Ahzab", "34- Saba'", "35- Fatir", "36- Ya-Sin", "37- As-Saffat", "38- Sad",
			"39- Az-Zumar", "40- Ghafir", "41- Fussilat", "42- Ash-Shuraa", "43- Az-Zukhruf", "44- Ad-Dukhan",
			"45- Al-Jathiyah", "46- Al-'Ahqaf", "47- Muhammad", "48- Al-Fath", "49- Al-Hujurat", "50- Qaf",
			"51- Adh-Dhariyat", "52- At-Tur", "53- An-Najm", "54- Al-Qamar", "55- Ar-Rahman", "56- Al-Waqi`ah",
			"57- Al-Hadid", "58- Al-Mujadila", "59- Al-Hashr", "60- Al-Mumtahanah", "61- As-Saf", "62- Al-Jumu`ah",
			"63- Al-Munafiqun", "64- At-Taghabun", "65- At-Talaq", "66- At-Tahrim", "67- Al-Mulk", "68- Al-Qalam",
			"69- Al-Haqqah", "70- Al-Ma`arij", "71- Nuh", "72- Al-Jinn", "73- Al-Muzzammil", "74- Al-Muddaththir",
			"75- Al-Qiyamah", "76- Al-'Insan", "77- Al-Mursalat", "78- An-Naba'", "79- An-Nazi`at", "80- `Abasa",
			"81- At-Takwir", "82- Al-'Infitar", "83- Al-Mutaffifin", "84- Al-'Inshiqaq", "85- Al-Buruj", "86- At-Tariq",
			"87- Al-'A`la", "88- Al-Ghashiyah", "89- Al-Fajr", "90- Al-Balad", "91- Ash-Shams", "92- Al-Layl",
			"93- Ad-Duhaa", "94- Ash-Sharh", "95- At-Tin", "96- Al-`Alaq", "97- Al-Qadr", "98- Al-Bayyinah",
			"99- Az-Zalzalah", "100- Al-`Adiyat", "101- Al-Qari`ah", "102- At-Takathur", "103- Al-`Asr",
			"104- Al-Humazah", "105- Al-Fil", "106- Quraysh", "107- Al-Ma`un", "108- Al-Kawthar", "109- Al-Kafirun",
			"110- An-Nasr", "111- Al-Masad", "112- Al-'Ikhlas", "113- Al-Falaq", "114- An-Nas" };
	
	GoogleAnalyticsTracker	tracker;
	
	@SuppressLint("WorldReadableFiles")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The folder is created up front because copyFatha and every download write straight into
		// it. mkdirs leaves an existing folder as it is.
		File SDCardRoot = Environment.getExternalStorageDirectory();
		String downloadpath = SDCardRoot.getAbsolutePath() + "/" + downloadFolder;
		File downloadDirectory = new File(downloadpath);
		downloadDirectory.mkdirs();
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", getApplication());
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		SharedPreferences settings = getSharedPreferences("MEDIA_LOCATION_"+ basicReciter, MODE_PRIVATE);
		// The default of 0 makes the difference huge, so the first launch always checks. After
		// that the check runs again only once 86400 seconds (one day) have passed since the last
		// stored time.
		long last_check_time = settings.getLong("last_check_time", 0);
		// last_check_time is stored in seconds; the check goes to the network, which the main thread may not do
		if (System.currentTimeMillis() / 1000 - last_check_time > 86400)
			new Thread(new Runnable() {
				@Override
				public void run() {
					check_url();
				}
			}).start();
		// This reads the stored URL right away. The check started above runs at the same time and
		// may change basicUrl later, so this launch can still stream from the previous location.
		basicUrl = settings.getString("mediaUrl", basicUrl);
		// A long press anywhere on the content area opens the same options menu as the menu key.
		findViewById(android.R.id.content).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				openOptionsMenu();
				return true;
			}
		});
		
		/* Track the application start to GA */
		tracker.trackPageView("/ApplicationStart");
		/* Show admob banner */
		adView = (AdView) this.findViewById(R.id.adView);
		// Registering the activity routes the banner callbacks to onReceiveAd, onDismissScreen and
		// the other ad methods at the end of the class.
		adView.setAdListener(this);
		adView.loadAd(new AdRequest());
		
		btnDownload = (ImageButton) findViewById(R.id.btnDownload);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnForward = (ImageButton) findViewById(R.id.btnForward);
		btnBackward = (ImageButton) findViewById(R.id.btnBackward);
		btnNext = (ImageButton) findViewById(R.id.btnNext);
		btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
		btnPlaylist = (ImageButton) findViewById(R.id.btnPlaylist);
		btnRepeat = (ImageButton) findViewById(R.id.btnRepeat);
		btnShuffle = (ImageButton) findViewById(R.id.btnShuffle);
		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
		songTitleLabel = (TextView) findViewById(R.id.songTitle);
		songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
		loading = (ImageView) findViewById(R.id.loading_icon);
		
		songThumbnail = ((ImageView) this.findViewById(R.id.songThumbnail));
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		// The thumbnail is made square with a side of width / 2.6. For example, a 720-pixel-wide
		// screen gives 276.9, which the int cast truncates to 276 pixels.
		songThumbnail.getLayoutParams().width = (int) (width / 2.6);
		songThumbnail.getLayoutParams().height = (int) (width / 2.6);
		
		songProgressBar.setOnSeekBarChangeListener(this); // Important
		
		/*
		 * Download
		 */
		btnDownload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectToDownload();
			}
		});
		/*
		 * Play/ Pause
		 */
		btnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playPause();
			}
		});
		/*
		 * Next
		 */
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextTrack();
			}
		});
		/*
		 * Previous
		 */
		btnPrevious.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				prevTrack();
			}
		});
		/*
		 * Toggle Repeat
		 */
		btnRepeat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips repeat and clears any notifications. Turning repeat on also turns shuffle
				// off, then a centred custom toast and an analytics page view report the new
				// state.
				isRepeat = !isRepeat;
				if (mNotificationManager != null)
					mNotificationManager.cancelAll();
				if (isRepeat) {
					isShuffle = false;
					btnRepeat.setImageResource(R.drawable.img_btn_repeat_pressed);
					btnShuffle.setImageResource(R.drawable.img_btn_shuffle);
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
					TextView text = (TextView) layout.findViewById(R.id.text);
					text.setText(getResources().getString(R.string.repeat_on));
					Toast toast = new Toast(getApplicationContext());
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
					tracker.trackPageView("/SuraRepeatOn");
				} else {
					btnRepeat.setImageResource(R.drawable.img_btn_repeat);
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
					TextView text = (TextView) layout.findViewById(R.id.text);
					text.setText(getResources().getString(R.string.repeat_off));
					Toast toast = new Toast(getApplicationContext());
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
					tracker.trackPageView("/SuraRepeatOff");
				}
			}
		});
		/*
		 * Toggle Shuffle
		 */
		btnShuffle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors the repeat toggle: turning shuffle on forces repeat off, so at most one
				// of the two is ever active.
				isShuffle = !isShuffle;
				if (isShuffle) {
					isRepeat = false;
					btnRepeat.setImageResource(R.drawable.img_btn_repeat);
					btnShuffle.setImageResource(R.drawable.img_btn_shuffle_pressed);
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
					TextView text = (TextView) layout.findViewById(R.id.text);
					text.setText(getResources().getString(R.string.shuffle_on));
					Toast toast = new Toast(getApplicationContext());
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
					tracker.trackPageView("Sura ShuffleOn " + String.valueOf(currentTrack));
				} else {
					btnShuffle.setImageResource(R.drawable.img_btn_shuffle);
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
					TextView text = (TextView) layout.findViewById(R.id.text);
					text.setText(getResources().getString(R.string.shuffle_off));
					Toast toast = new Toast(getApplicationContext());
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
					tracker.trackPageView("Sura ShuffleOff " + String.valueOf(currentTrack));
				}
			}
		});
		/*
		 * Forward
		 */
		btnForward.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMediaPlayer != null) {
					int currentPosition = mMediaPlayer.getCurrentPosition();
					// Jumps 5000 ms ahead. The seek bar and time label are updated here directly
					// because the periodic updater does not run while paused.
					currentPosition = (currentPosition + 5000 >= 0) ? currentPosition + 5000 : 0;
					// forward song
					mMediaPlayer.seekTo(currentPosition);
					// update progress bar
					songProgressBar.setProgress(currentPosition);
					String current_duration = time_format(mMediaPlayer.getCurrentPosition());
					songCurrentDurationLabel.setText(current_duration);
					tracker.trackPageView("Sura Forward " + String.valueOf(currentTrack));
				}
			}
		});
		/*
		 * Backward
		 */
		btnBackward.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMediaPlayer != null) {
					int currentPosition = mMediaPlayer.getCurrentPosition();
					// check if seekBackward time is greater than 0 sec
					currentPosition = (currentPosition - 5000 >= 0) ? currentPosition - 5000 : 0;
					// backward song
					mMediaPlayer.seekTo(currentPosition);
					// update progress bar
					songProgressBar.setProgress(currentPosition);
					String current_duration = time_format(mMediaPlayer.getCurrentPosition());
					songCurrentDurationLabel.setText(current_duration);
					tracker.trackPageView("Sura Backward " + String.valueOf(currentTrack));
				}
			}
		});
		/*
		 * Sura title
		 */
		songTitleLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title opens the same searchable sura list as the playlist button.
				openSelectTrackDialog();
				tracker.trackPageView("SongTitle Click " + String.valueOf(currentTrack));
			}
		});
		/*
		 * Playlist
		 */
		btnPlaylist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSelectTrackDialog();
				tracker.trackPageView("Playlist Click " + String.valueOf(currentTrack));
			}
		});
		
		// Listen for incoming calls
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call records whether audio was playing and pauses it. Off-hook does nothing,
		// and returning to idle calls playPause only when the ring interrupted playback, so paused
		// audio stays paused.
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_RINGING: {
					if (mMediaPlayer != null) {
						if (mMediaPlayer.isPlaying())
							isPlaying = true;
						else
							isPlaying = false;
						mMediaPlayer.pause();
					}
					break;
				}
				case TelephonyManager.CALL_STATE_OFFHOOK: {
					break;
				}
				case TelephonyManager.CALL_STATE_IDLE: {
					if (mMediaPlayer != null && isPlaying)
						playPause();
					break;
				}
				}
			}
		};
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		/*
		 * Check if it is the first run
		 */
		getSharedPreferences(RESUME_AFTER_CREATE, MODE_PRIVATE);
		settings = getSharedPreferences(FIRST_RUN, MODE_PRIVATE);
		isFirstRun = settings.getBoolean("IsFirstRun", true);
		// On first launch the bundled first sura is copied into the download folder, so it can
		// play without a connection. The flag is committed even when the copy fails, so the copy
		// is tried only once.
		if (isFirstRun) {
			isFirstRun = false;
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("IsFirstRun", isFirstRun);
			copyFatha();
			editor.commit();
		}
		settings = getSharedPreferences(RESUME_AFTER_CREATE, MODE_PRIVATE);
		lastPlayingSura = settings.getInt("lastPlayingSura", 0);
		lastPlayingTime = settings.getInt("lastPlayingTime", 0);
		// A saved sura resumes at its saved millisecond position. With nothing saved, mMediaPlayer
		// is still null, so playPause falls through to playTrack(1, 0).
		if (lastPlayingSura != 0)
			playTrack(lastPlayingSura, lastPlayingTime);
		else
			/* If this is app first run then, play alFatha */
			playPause();		
		if (mNotificationManager != null)
			mNotificationManager.cancelAll();
		// The factory styles menu item views of the old icon menu: background, white text, and
		// below Honeycomb a smaller size and the bundled font. The styling is posted to run after
		// onCreateView has returned the view. For every other tag name it returns null, which
		// leaves inflation to the default path.
		menuFactory = new LayoutInflater.Factory() {
			
			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						final View view = LayoutInflater.from(context).createView(name, null, attrs);
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								view.setBackgroundResource(R.layout.bg_player_menu);
								((TextView) view).setTextColor(Color.WHITE);
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
									((TextView) view).setTextSize(14);
									Typeface	face = Typeface.createFromAsset(getAssets(), "quran.ttf");
									((TextView) view).setTypeface(face);
								}
							}
						});
						return view;
					} catch (InflateException e) {
						Log.e("Error", e.getMessage());
					} catch (ClassNotFoundException e) {
						Log.e("Error", e.getMessage());
					}
				}
				return null;
			}
		};
	}
	
	// Runs on a background thread. The whole response body, with its lines joined without
	// separators, becomes the new base URL. On a malformed URL or I/O failure it pings a second
	// address and keeps the current basicUrl. In every case the URL and the current time in
	// seconds are saved, so a failed check also postpones the next one by a day.
	private void	check_url() {
		String media_url = basicUrl;
		BufferedReader in = null;
		try {
			URL url = new URL("http://app-backend.example/get_media_url.php?package=rifaiEn");
			in = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuilder sb = new StringBuilder(100);
			String str;
			while ((str = in.readLine()) != null)
				sb.append(str);
			in.close();
			media_url = sb.toString();
		}
		catch (MalformedURLException e) {
			try {
				new URL("http://app-backend.example/no_host.php?package=rifaiEn").openConnection().connect();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		catch (IOException e) {
			try {
				new URL("http://app-backend.example/no_host.php?package=rifaiEn").openConnection().connect();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This step runs after the try block whatever happened, so a failure stores the unchanged
		// base URL along with a fresh check time.
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = getSharedPreferences("MEDIA_LOCATION_"+ basicReciter, MODE_PRIVATE);
		editor = settings.edit();
		editor.putString("mediaUrl", media_url);
		editor.putLong("last_check_time", System.currentTimeMillis() / 1000);
		editor.commit();
		basicUrl = media_url;
	}
	
	// Shows the spinning icon while the stream buffers. hideLoading clears the animation again.
	private void showLoading() {
		Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate360);
		loading.startAnimation(rotation);
		loading.setVisibility(View.VISIBLE);
	}
	
	private void hideLoading() {
		loading.setAnimation(null);
		loading.setVisibility(View.INVISIBLE);
	}
	/*
	 * Functions
	 */
	@SuppressLint("InflateParams")
	private void openSelectTrackDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View customTitleView = factory.inflate(R.layout.cutome_title, null);
		TextView customTitle = (TextView) customTitleView.findViewById(R.id.customDialogTitle);
		customTitle.setText(R.string.select_to_listen);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, R.id.product_name, values);
		final View selectTrackView = factory.inflate(R.layout.select_track, null);
		final ListView lv = (ListView) selectTrackView.findViewById(R.id.track_list);
		@SuppressWarnings("deprecation")
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(selectTrackView);
		alert.setCustomTitle(customTitleView);
		alert.setCancelable(true);
		selectTrackDialog = alert.create();
		
		lv.setClickable(true);
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Object o = lv.getItemAtPosition(position);
				// With a filter active, the row position no longer matches the sura, so the title
				// is looked up instead. For example, filter "Yu" leaves "10- Yunus" and "12-
				// Yusuf"; tapping row 1 finds index 11 and plays sura 12.
				int searchPosition = Arrays.asList(values).indexOf(o.toString());
				playTrack(searchPosition + 1, 0);
				tracker.trackPageView("SongTitle Select " + String.valueOf(searchPosition + 1));
				selectTrackDialog.dismiss();
			}
		});
		
		EditText filterInput = (EditText) selectTrackView.findViewById(R.id.inputSearch);
		filterInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// Each edit refilters the adapter, which keeps the titles that start with the
				// typed text or have a word that does.
				adapter.getFilter().filter(cs);
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		
		lv.setAdapter(adapter);
		selectTrackDialog = alert.show();
	}
	
	// Same searchable list, but a tap downloads the chosen sura instead of playing it. All flags
	// are cleared except the chosen one, so whether or not isSingleDownload is set, the chain
	// fetches only this file. When the flag is false, later indices are stepped over without
	// downloading.
	@SuppressLint("InflateParams")
	private void openDownloadTrackDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View customTitleView = factory.inflate(R.layout.cutome_title, null);
		TextView customTitle = (TextView) customTitleView.findViewById(R.id.customDialogTitle);
		customTitle.setText(getResources().getString(R.string.select_item_to_download));
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, R.id.product_name, values);
		final View selectTrackView = factory.inflate(R.layout.select_track, null);
		final ListView lv = (ListView) selectTrackView.findViewById(R.id.track_list);
		@SuppressWarnings("deprecation")
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(selectTrackView);
		alert.setCustomTitle(customTitleView);
		alert.setCancelable(true);
		selectTrackDialog = alert.create();
		
		lv.setClickable(true);
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The list may be filtered, so find the sura by its title
				int suraIndex = Arrays.asList(values).indexOf(lv.getItemAtPosition(position).toString());
				current_downloading_index = suraIndex;
				Arrays.fill(selected_suras, false);
				selected_suras[suraIndex] = true;
				startDownload();
				selectTrackDialog.dismiss();
			}
		});
		
		EditText filterInput = (EditText) selectTrackView.findViewById(R.id.inputSearch);
		filterInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				adapter.getFilter().filter(cs);
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		
		lv.setAdapter(adapter);
		selectTrackDialog = alert.show();
	}
	
	// Builds a checkbox list over all titles, backed by selected_suras. selectToDownload has
	// already set the flags, so only suras that are not yet on the device start out checked. OK
	// starts the chain from index 0.
	@SuppressLint("InflateParams")
	private void openDownloadMultipleTrackDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View customTitleView = factory.inflate(R.layout.muliple_items_cutome_title, null);
		TextView customTitle = (TextView) customTitleView.findViewById(R.id.customMutliDialogTitle);
		customTitle.setText(getResources().getString(R.string.select_items_to_download));
		final CustomAdapter adapter = new CustomAdapter(getApplicationContext(), R.layout.list_multi_item, new ArrayList<String>(Arrays.asList(values)));
		final View selectTrackView = factory.inflate(R.layout.select_multi_track, null);
		final ListView lv = (ListView) selectTrackView.findViewById(R.id.multi_track_list);
		@SuppressWarnings("deprecation")
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(selectTrackView);
		alert.setCustomTitle(customTitleView);
		alert.setCancelable(true);
		downloadMultiTrackDialog = alert.create();
		
		lv.setClickable(true);
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
				// The row position is used directly as the 0-based sura index, and tapping a row
				// flips that sura's flag.
				selected_suras[position] = !selected_suras[position];
			}
		});
		Button cancel_button = (Button) selectTrackView.findViewById(R.id.cancel_button);
		
		cancel_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadMultiTrackDialog.dismiss();
			}
		});
		
		Button ok_button = (Button) selectTrackView.findViewById(R.id.ok_button);
		
		ok_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting from 0 with isSingleDownload false lets onPostExecute step through
				// every flagged sura in order until the index reaches the end of the array.
				current_downloading_index = 0;
				isSingleDownload = false;
				startDownload();
				downloadMultiTrackDialog.dismiss();
			}
		});
		
		CheckBox select_all = (CheckBox) customTitleView.findViewById(R.id.checkAll);
		select_all.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Select-all sets every flag, including suras already on disk, and
				// notifyDataSetChanged redraws the checkboxes from the array.
				Arrays.fill(selected_suras, isChecked);
				adapter.notifyDataSetChanged();
			}
		});
		
		lv.setAdapter(adapter);
		downloadMultiTrackDialog = alert.show();
	}
	
	// Reports whether there is an active network that is connected. With no active network,
	// getActiveNetworkInfo returns null and the answer is false.
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected())
			return true;
		return false;
	}
	
	// Wraps from the last sura (114) back to 1 before playing.
	public void nextTrack() {
		if (currentTrack == values.length)
			currentTrack = 1;
		else
			currentTrack++;
		playTrack(currentTrack, 0);
		tracker.trackPageView("Sura Next " + currentTrack);
	}
	
	// Wraps from sura 1 to the last sura (114) before playing.
	public void prevTrack() {
		if (currentTrack == 1)
			currentTrack = values.length;
		else
			currentTrack--;
		playTrack(currentTrack, 0);
		tracker.trackPageView("Sura Previous " + currentTrack);
	}
	
	// Toggles an existing player. With no player yet it starts currentTrack from the beginning.
	// The button image is chosen afterwards from isPlaying, so it shows the player's actual state.
	public void playPause() {
		tracker.trackPageView("/PlayPause");
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				tracker.trackPageView("Sura Pause " + currentTrack);
			} else {
				try {
					mMediaPlayer.start();
					mMediaPlayer.setOnPreparedListener(this);
					mMediaPlayer.prepareAsync();
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
				tracker.trackPageView("Sura Resume " + currentTrack);
			}
			startPlayProgressUpdater();
			if (mMediaPlayer != null)
				if (mMediaPlayer.isPlaying())
					btnPlay.setImageResource(R.drawable.btn_pause);
				else
					btnPlay.setImageResource(R.drawable.btn_play);
		} else {
			playTrack(currentTrack, 0);
			tracker.trackPageView("Sura Play " + currentTrack);
		}
	}
	
	// Shares the local file of the current track as an audio stream through a chooser, with sura 7
	// mapping to 007.mp3 in the download folder.
	public void shareSura(String suraId) {
		String filename = String.format(Locale.ENGLISH, "%03d", currentTrack) + ".mp3";
		File SDCardRoot = Environment.getExternalStorageDirectory();
		String fileName = SDCardRoot.getAbsolutePath() + "/" + downloadFolder + "/" + filename;
		File audio = new File(fileName);
		Intent intent = new Intent(Intent.ACTION_SEND).setType("audio/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(audio));
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
	}
	
	// Runs once the asynchronous preparation ends. It installs an info listener that shows or
	// hides the spinner around buffering, reads the duration, starts playback, sizes the seek bar,
	// starts the progress updater and applies any seek that playTrack left pending.
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
						hideLoading();
						return true;
					} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
						showLoading();
						return true;
					} else if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
						hideLoading();
						return true;
					}
					// Any other info code also hides the spinner, but returns false to report it
					// as unhandled.
					hideLoading();
					return false;
				}
			});
			// For example, a duration of 3723000 ms becomes the seek bar maximum and is shown as
			// 01:02:03.
			trackTotalDuration = mMediaPlayer.getDuration();
			mediaplayer.start();
			songProgressBar.setMax(trackTotalDuration);
			// Display Total Duration time in text view
			String total_duration = time_format(trackTotalDuration);
			songTotalDurationLabel.setText(total_duration);
			// Updating progress bar
			startPlayProgressUpdater();
			if (mMediaPlayer != null)
				if (mMediaPlayer.isPlaying())
					btnPlay.setImageResource(R.drawable.btn_pause);
				else
					btnPlay.setImageResource(R.drawable.btn_play);
			if (seekTo != -1)
				seekTrackTo(seekTo);
		}
	}
	
	// A local file is always playable. A remote one is tried only when the device is online, with
	// the spinner shown until buffering ends. The old player is released and a new one is prepared
	// asynchronously, and onPrepared starts it. A failure, or being offline without a local file,
	// leads to an error dialog.
	@SuppressLint({ "NewApi" })
	public void playTrack(Integer sura, Integer seekTime) {
		boolean is_to_play = false;
		tracker.trackPageView("Sura Play " + currentTrack);
		// Change Song Title
		songTitleLabel.setText(values[sura - 1]);
		// Reset Second progress bar
		songProgressBar.setSecondaryProgress(0);
		// Sura numbers are zero-padded to three digits: 7 gives "007.mp3" and 114 gives "114.mp3".
		// Locale.ENGLISH keeps the digits ASCII in locales that use other numerals.
		String filename = String.format(Locale.ENGLISH, "%03d", sura) + ".mp3";
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot.getAbsolutePath() + "/" + downloadFolder + "/" + filename);
		if (file.exists()) {
			path = SDCardRoot.getAbsolutePath() + "/" + downloadFolder + "/" + filename;
			is_to_play = true;
		} else {
			if (isOnline()) {
				showLoading();
				is_to_play = true;
			}
			path = basicUrl + String.format(Locale.ENGLISH, "%03d", sura) + ".mp3";
		}
		// currentTrack changes even when nothing can be played, so next, previous and the
		// notification carry on from the sura the user chose.
		currentTrack = sura;
		// play selected song
		if (is_to_play == true) {
			try {
				if (mMediaPlayer != null) {
					// The previous player is released before the new one is built, so only one
					// player is ever held at a time.
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				bufferedTrack = 0;
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(path);
				mMediaPlayer.prepareAsync();
				mMediaPlayer.setOnPreparedListener(this);
				// A zero saved position leaves seekTo at -1, so onPrepared does not seek.
				if (seekTime > 0 && mMediaPlayer != null)
					seekTo = seekTime;
				else
					seekTo = -1;
			} catch (Exception e) {
				Log.e("Error Playing", e.toString());
				showAlertDialog(getResources().getString(R.string.error_while_playing_title), getResources().getString(R.string.cant_listen_to) + "  "
						+ values[currentTrack - 1] + getResources().getString(R.string.verify_download_or_connection));
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying())
						mMediaPlayer.stop();
					if (mMediaPlayer.isPlaying())
						btnPlay.setImageResource(R.drawable.btn_pause);
					else
						btnPlay.setImageResource(R.drawable.btn_play);
				}
			}
		} else {
			// This branch is reached when there is no local file and no connection. Any old player
			// is stopped, released and cleared, so playPause afterwards goes back through
			// playTrack.
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying())
					btnPlay.setImageResource(R.drawable.btn_pause);
				else
					btnPlay.setImageResource(R.drawable.btn_play);
			}
			showAlertDialog(getResources().getString(R.string.error_while_playing_title), getResources().getString(R.string.cant_listen_to) + "  "
					+ values[currentTrack - 1] + getResources().getString(R.string.verify_connection));
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				if (mMediaPlayer.isPlaying())
					btnPlay.setImageResource(R.drawable.btn_pause);
				else
					btnPlay.setImageResource(R.drawable.btn_play);
				
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}
	
	@SuppressLint("InflateParams")
	private void showAlertDialog(String	title, String message) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View customTitleView = factory.inflate(R.layout.cutome_title, null);
		TextView customTitle = (TextView) customTitleView.findViewById(R.id.customDialogTitle);
		customTitle.setText(title);
		final View dialogView = factory.inflate(R.layout.custom_dialog, null);
		final TextView customDialogText = (TextView) dialogView.findViewById(R.id.customDialogText);
		customDialogText.setText(message);
		Button ok_button = (Button) dialogView.findViewById(R.id.custom_dialog_ok_button);
		
		ok_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		@SuppressWarnings("deprecation")
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(dialogView);
		alert.setCustomTitle(customTitleView);
		alert.setCancelable(true);
		customDialog = alert.create();
		customDialog = alert.show();
		
	}
	
	// Copies the bundled asset 001.mp3 into the download folder, using the same name that
	// playTrack looks for. Errors are only logged, and the finally block closes whatever stream is
	// still open.
	private void copyFatha() {
		AssetManager assetManager = getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open("001.mp3");
			File SDCardRoot = Environment.getExternalStorageDirectory();
			out = new FileOutputStream(SDCardRoot.getAbsolutePath() + "/" + downloadFolder + "/" + "001.mp3");
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
		} catch (IOException e) {
			Log.e("tag", "Failed to copy Al-Fatha file", e);
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e("tag", "Failed to close Al-Fatha file", e);
			}
		}
	}
	
	// Copies in 1024-byte chunks until read returns -1. The caller owns both streams and closes
	// them.
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}
	
	// Moves the player to seekTime milliseconds and updates the label from the position the player
	// reports afterwards.
	private void seekTrackTo(int seekTime) {
		if (mMediaPlayer != null) {
			// seek to that position
			mMediaPlayer.seekTo(seekTime);
			String current_duration = time_format(mMediaPlayer.getCurrentPosition());
			songCurrentDurationLabel.setText(current_duration);
			tracker.trackPageView("Progress Change " + currentTrack);
		}
	}
	
	// Splits milliseconds into hours, minutes and seconds, dropping the leftover milliseconds. For
	// example, 3723000 gives "01:02:03" and 59999 gives "00:00:59".
	private String time_format(Integer timeToConvert) {
		Integer hours = timeToConvert / (60 * 60 * 1000);
		Integer minutes = (timeToConvert - hours * 60 * 60 * 1000) / (60 * 1000);
		Integer seconds = (timeToConvert - hours * 60 * 60 * 1000 - minutes * 60 * 1000) / (1000);
		return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
	}
	
	/**
	 * Updates the progress bar and timer, repeating every second while playing
	 * */
	public void startPlayProgressUpdater() {
		// Each call refreshes the bar, the label and the button, and reinstalls the completion and
		// buffering listeners on the current player. It posts itself again after 1000 ms only
		// while audio is playing, so the loop ends by itself once playback pauses or stops.
		try {
			if (mMediaPlayer != null) {
				songProgressBar.setProgress(mMediaPlayer.getCurrentPosition());
				String current_duration = time_format(mMediaPlayer.getCurrentPosition());
				songCurrentDurationLabel.setText(current_duration);
				if (mMediaPlayer.isPlaying())
					btnPlay.setImageResource(R.drawable.btn_pause);
				else
					btnPlay.setImageResource(R.drawable.btn_play);
				// After a track ends, repeat goes through playPause and shuffle first picks a
				// random sura. Otherwise the track advances only when the secondary progress
				// equals the full duration, which means a local file or a completely buffered
				// stream. Every branch then finishes by restarting currentTrack from zero through
				// playTrack.
				mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (mMediaPlayer != null && mMediaPlayer.isPlaying())
							mMediaPlayer.stop();
						if (isRepeat)
							playPause();
						else if (isShuffle) {
							// shuffle is on - play a random song
							// Generate a random sura number from 1 to values.length
							Random rand = new Random();
							// nextInt(114) returns 0..113, so adding 1 gives a sura number from 1
							// to 114.
							int r = rand.nextInt(values.length) + 1;
							currentTrack = r;
							playPause();
						} else {
							if (mMediaPlayer != null)
								if (songProgressBar.getSecondaryProgress() == trackTotalDuration)
									nextTrack();
						}
						playTrack(currentTrack, 0);
					}
				});
				if (mMediaPlayer.isPlaying()) {
					/** Running this again after 1000 milliseconds */
					final Runnable progressUpdater = new Runnable() {
						public void run() {
							startPlayProgressUpdater();
						}
					};
					handler.postDelayed(progressUpdater, 1000);
				} else
					mMediaPlayer.pause();
				// Converts the buffered percentage into milliseconds on the bar's scale. For
				// example, 40% of a 300000 ms track marks 120000 ms as buffered.
				mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						hideLoading();
						bufferedTrack = percent;
						if (mMediaPlayer != null) {
							int total_loaded = (percent * trackTotalDuration) / 100;
							songProgressBar.setSecondaryProgress(total_loaded);
						}
					}
				});
				String filename = String.format(Locale.ENGLISH, "%03d", currentTrack) + ".mp3";
				File SDCardRoot = Environment.getExternalStorageDirectory();
				File file = new File(SDCardRoot.getAbsolutePath() + "/" + downloadFolder + "/" + filename);
				// A local file counts as fully buffered, so the secondary bar fills the whole
				// track.
				if (file.exists()) {
					if (mMediaPlayer != null)
						songProgressBar.setSecondaryProgress(trackTotalDuration);
				}
			}
		} catch (Exception e) {
			Log.e("Error Title", "error: " + e.getMessage(), e);
		}
	}
	
	/*
	 * onCreateContextMenu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The context menu reuses the options menu resource.
		tracker.trackPageView("Context Show " + currentTrack);
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
	}
	
	@Override
	protected void onResume() {
		// Coming back to the foreground removes the ongoing notification that onPause posted.
		super.onResume();
		if (mNotificationManager != null)
			mNotificationManager.cancelAll();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		// Leaving the foreground posts an ongoing notification that names the current sura. Its
		// intent brings back the existing activity instead of stacking a new one.
		// mNotificationManager is first assigned here, so earlier cancelAll calls do nothing until
		// the first pause.
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);
		
		int icon = R.drawable.ic_launcher;
		
		CharSequence tickerText = getResources().getString(R.string.reciter_name);
		
		long when = System.currentTimeMillis();
		
		notification = new Notification(icon, tickerText, when);
		
		Context context = getApplicationContext();
		CharSequence contentTitle = getResources().getString(R.string.reciter_name);
		CharSequence contentText = values[currentTrack - 1];
		
		Intent notificationIntent = new Intent(this, QuranKareemActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		// These flags stop the user from swiping the notification away. It is removed only by the
		// cancelAll calls in onResume, the toggles, confirmExit and onDestroy.
		notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		mNotificationManager.notify(NOTIFICATION_ID, notification);
		
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The share icon shows as active only when the current sura's file is on the device.
		hideLoading();
		MenuItem mi = menu.findItem(R.id.share);
		String filename = String.format(Locale.ENGLISH, "%03d", currentTrack) + ".mp3";
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot.getAbsolutePath() + "/" + downloadFolder + "/" + filename);
		if (file.exists())
			mi.setIcon(R.drawable.share_active);
		else
			mi.setIcon(R.drawable.share_inactive);
		return true;
	}
	
	// An inflater accepts a factory only once and throws if a second one is set, so the null check
	// lets the menu be built again safely.
	private void	setMenuFont() {
		if (getLayoutInflater().getFactory() == null)
			getLayoutInflater().setFactory(menuFactory);
	}
	
	/*
	 * onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setMenuFont();
		tracker.trackPageView("Menu Show " + currentTrack);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/*
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share: {
			try {
				// Shares a text message with the app's store link. Any failure to launch the
				// chooser is swallowed.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.reciter_name));
				String sAux = "\n" + getResources().getString(R.string.share_text) + "\r\n\n";
				sAux = sAux + "https://play.google.com/store/apps/details?id=com.dravivik.rifaiEn \n\n";
				i.putExtra(Intent.EXTRA_TEXT, sAux);
				startActivity(Intent.createChooser(i, getResources().getString(R.string.share_via)));
			}
			catch (Exception e) {
			}
			break;
		}
		case R.id.download: {
			selectToDownload();
			break;
		}
		case R.id.exit: {
			tracker.trackPageView("Application Exit " + currentTrack);
			confirmExit();
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never closes the activity directly. It opens the exit confirmation, which saves the
		// position before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			tracker.trackPageView("Application Exit " + currentTrack);
			this.confirmExit();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Releasing the player here frees the media resources. Stopping the phone listener keeps
		// call-state callbacks from reaching a destroyed activity.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// Close the notification
		if (mNotificationManager != null)
			mNotificationManager.cancelAll();
		
		if (adView != null)
			adView.destroy();
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
	// OK saves the current sura and player position, or 0 without a player, to the resume
	// preferences before finishing. Cancel just closes the dialog.
	private void confirmExit() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View customTitleView = factory.inflate(R.layout.cutome_title, null);
		TextView customTitle = (TextView) customTitleView.findViewById(R.id.customDialogTitle);
		customTitle.setText(getResources().getString(R.string.confirm_exit_title));
		final View dialogView = factory.inflate(R.layout.confirm_exit, null);
		final TextView customDialogText = (TextView) dialogView.findViewById(R.id.confirmExitText);
		customDialogText.setText(getResources().getString(R.string.confirm_exit_body));
		Button ok_button = (Button) dialogView.findViewById(R.id.confirm_exit_ok_button);
		ok_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				if (mNotificationManager != null)
					mNotificationManager.cancelAll();
				// Save the last listening position
				lastPlayingSura = currentTrack;
				if (mMediaPlayer != null)
					lastPlayingTime = mMediaPlayer.getCurrentPosition();
				else
					lastPlayingTime = 0;
				SharedPreferences settings = getSharedPreferences(RESUME_AFTER_CREATE, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("lastPlayingSura", lastPlayingSura);
				editor.putInt("lastPlayingTime", lastPlayingTime);
				editor.commit();
				finish();
			}
		});
		Button cancel_button = (Button) dialogView.findViewById(R.id.confirm_exit_cancel_button);
		
		cancel_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		@SuppressWarnings("deprecation")
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(dialogView);
		alert.setCustomTitle(customTitleView);
		alert.setCancelable(true);
		customDialog = alert.create();
		customDialog = alert.show();
		tracker.trackPageView("Application Confirm " + currentTrack);
	}
	
	/* Download the selected Sura */
	private void DownloadSura(int suraIndex) {
		// The index is 0-based, so currentTrack 5 passes 4 and fetches "005.mp3". The
		// single-download flag and the cleared selection make onPostExecute stop after this file.
		if (isOnline()) {
			isSingleDownload = true;
			Arrays.fill(selected_suras, false);
			current_downloading_index = suraIndex;
			if (mProgressDialog == null)
				mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getResources().getString(R.string.download) + " " + values[suraIndex]);
			String filename = String.format(Locale.ENGLISH, "%03d", suraIndex + 1) + ".mp3";
			path = basicUrl + filename;
			new DownloadFileAsync().execute(path);
		} else
			showAlertDialog(getResources().getString(R.string.download_error), getResources().getString(R.string.cant_download) + "  "
					+ values[currentTrack - 1] + getResources().getString(R.string.verify_connection));
	}
	
	// Steps past unflagged entries by recursion and starts one task for the next flagged entry.
	// The chain ends once the index reaches the end of the array. Example: with only index 2
	// flagged and starting at 0, it skips 0 and 1 and downloads "003.mp3"; afterwards it walks
	// from 3 to the end without starting another task.
	private void startDownload() {
		if (isOnline()) {
			tracker.trackPageView("Sura Download " + current_downloading_index);
			if (mProgressDialog == null)
				mProgressDialog = new ProgressDialog(this);
			if (current_downloading_index < selected_suras.length) {
				if (selected_suras[current_downloading_index]) {
					if (mProgressDialog != null)
						if (current_downloading_index >= 0 && current_downloading_index < 115)
							mProgressDialog.setMessage(getResources().getString(R.string.download) + values[current_downloading_index]);
					String filename = String.format(Locale.ENGLISH, "%03d", current_downloading_index + 1) + ".mp3";
					path = basicUrl + filename;
					new DownloadFileAsync().execute(path);
				} else {
					current_downloading_index += 1;
					startDownload();
				}
			}
		} else
			showAlertDialog(getResources().getString(R.string.download_error), getResources().getString(R.string.cant_download) + "  "
					+ values[current_downloading_index] + getResources().getString(R.string.verify_connection));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
			mProgressDialog = new ProgressDialog(this);
			if (mProgressDialog != null)
				if (current_downloading_index >= 0 && current_downloading_index < 115)
					mProgressDialog.setMessage(getResources().getString(R.string.download) + values[current_downloading_index]);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void selectToDownload() {
		tracker.trackPageView("Application Download " + currentTrack);
		Arrays.fill(selected_suras, true);
		// i runs over sura numbers 1..114 to build file names. The flag it clears is at the
		// 0-based index i - 1.
		for (int i = 1; i <= selected_suras.length; i++) {
			String filename = String.format(Locale.ENGLISH, "%03d", i) + ".mp3";
			File SDCardRoot = Environment.getExternalStorageDirectory();
			File file = new File(SDCardRoot.getAbsolutePath() + "/" + downloadFolder + "/" + filename);
			if (file.exists())
				selected_suras[i - 1] = false;
		}
		current_downloading_index = -1;
		final String[] choices = { getResources().getString(R.string.download_current), getResources().getString(R.string.download_one),
				getResources().getString(R.string.download_multiple) };
		LayoutInflater factory = LayoutInflater.from(this);
		final View customTitleView = factory.inflate(R.layout.cutome_title, null);
		TextView customTitle = (TextView) customTitleView.findViewById(R.id.customDialogTitle);
		customTitle.setText(getResources().getString(R.string.choose_operation));
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, R.id.product_name, choices);
		final View selectTrackView = factory.inflate(R.layout.select_track, null);
		final ListView lv = (ListView) selectTrackView.findViewById(R.id.track_list);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(selectTrackView);
		alert.setCustomTitle(customTitleView);
		alert.setCancelable(true);
		selectChoiceDialog = alert.create();
		
		lv.setClickable(true);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {
				// Row 0 downloads the current sura, row 1 opens the pick-one list, and row 2 opens
				// the checkbox list.
				if (which == 0) {
					tracker.trackPageView("Sura SingleDownload " + String.valueOf(currentTrack));
					DownloadSura(currentTrack - 1);
				} else if (which == 1) {
					tracker.trackPageView("Sura OneDownload " + String.valueOf(currentTrack));
					openDownloadTrackDialog();
				} else if (which == 2) {
					tracker.trackPageView("Sura MuliDownload " + String.valueOf(currentTrack));
					openDownloadMultipleTrackDialog();
				}
				selectChoiceDialog.dismiss();
			}
		});
		EditText filterInput = (EditText) selectTrackView.findViewById(R.id.inputSearch);
		// The choice list reuses the track-list layout but hides its search box, since there are
		// only three entries.
		filterInput.setVisibility(View.GONE);
		lv.setAdapter(adapter);
		selectChoiceDialog = alert.show();
	}
	
	// Left empty because the listener installed in startPlayProgressUpdater takes the player's
	// completion callback.
	@Override
	public void onCompletion(MediaPlayer mp) {
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		// Only user drags seek the player. Without this check, the updater's own setProgress calls
		// would seek back to the current position every second.
		if (fromTouch) {
			if (mMediaPlayer != null) {
				// forward or backward to certain seconds
				mMediaPlayer.seekTo(progress);
				// update timer progress again
				String current_duration = time_format(mMediaPlayer.getCurrentPosition());
				songCurrentDurationLabel.setText(current_duration);
				tracker.trackPageView("Progress Change " + currentTrack);
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		songProgressBar.setSecondaryProgress(bufferedTrack);
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		songProgressBar.setSecondaryProgress(bufferedTrack);
	}
	
	/**
	 * Background Async Task to download file
	 * */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		/**
		 * Opens the progress dialog on the UI thread and sets it to 0 before the transfer starts.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
			publishProgress("0");
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... aurl) {
			int count;
			publishProgress("0");
			InputStream input = null;
			OutputStream output = null;
			File part = null;
			try {
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();
				// this will be useful so that you can show a tipical 0-100% progress bar
				int lenghtOfFile = conexion.getContentLength();
				// download the file
				input = new BufferedInputStream(url.openStream());
				File SDCardRoot = Environment.getExternalStorageDirectory();
				String[] temp = url.toString().split("/");
				// The file name is the last segment of the URL, so ".../007.mp3" gives "007.mp3",
				// which matches the name that playTrack looks for.
				String filename = temp[temp.length - 1];
				// the sura is written under a .part name until it is whole, so a broken download is never taken for it
				part = new File(SDCardRoot.getAbsolutePath() + "/" + downloadFolder + "/" + filename + ".part");
				output = new FileOutputStream(part);
				byte data[] = new byte[1024];
				long total = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}
				// flushing output
				output.flush();
				// closing streams
				output.close();
				input.close();
				// The rename happens only after both streams are closed, so the final name appears
				// only for a file that was written completely.
				part.renameTo(new File(SDCardRoot.getAbsolutePath() + "/" + downloadFolder + "/" + filename));
				return filename;
			} catch (Exception e) {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException e1) {
					Log.e("Download", "Close");
				}
				if (part != null)
					part.delete();
				try {
					URL url = new URL("http://app-backend.example/error_media_url.php?package=rifaiEn");
					BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
					StringBuilder sb = new StringBuilder(100);
					String str;
					while ((str = in.readLine()) != null)
						sb.append(str);
					in.close();
					return null;
				}
				catch (MalformedURLException e1) {
					Log.e("URL", "Catch");
				}
				catch (IOException e1) {
					Log.e("URL", "IO");
				}
			}
			return null;
		}
		
		protected void onProgressUpdate(String... progress) {
			// Runs on the UI thread and turns the published text back into the dialog's 0..100
			// progress.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}
		
		@Override
		protected void onPostExecute(String downloaded) {
			try {
				dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
				SharedPreferences settings = getSharedPreferences(DownloadedSuras, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				if (downloaded != null)
					editor.putBoolean("sura_" + current_downloading_index, true);
				editor.commit();
				if (isSingleDownload == false) {
					current_downloading_index += 1;
					startDownload();
				}
			}
			catch (Exception e) {
				Log.e("Error Post Excute", e.toString());
			}
		}
	}
	
	/*
	 * AdMob callbacks
	 */
	@Override
	public void onDismissScreen(Ad ad) {
		// Hides the banner once its full-screen ad is dismissed and tells the user with a long
		// toast.
		adView.setVisibility(View.GONE);
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(getResources().getString(R.string.ad_dismiss_screen));
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
		tracker.trackPageView("Admob Hide " + currentTrack);
	}
	
	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}
	
	@Override
	public void onLeaveApplication(Ad ad) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(getResources().getString(R.string.click_back_to_return));
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	@Override
	public void onPresentScreen(Ad ad) {
	}
	
	@Override
	public void onReceiveAd(Ad ad) {
		// The same toast view is shown twice in a row, so the notice stays up for two long toast
		// durations.
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(getResources().getString(R.string.ad_received));
		for (int i = 0; i < 2; i++) {
			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		}
		tracker.trackPageView("Admob Show " + currentTrack);
	}
	
	// The adapter draws the multi-download rows: a title from values and a checkbox whose state is
	// read from and written to selected_suras at the same position.
	private class CustomAdapter extends ArrayAdapter<String> {
		protected List<HashMap<String, Object>> mActivitiesList;
		LayoutInflater inflater;
		CustomAdapter.ViewHolder viewHolder;
		
		public CustomAdapter(Context context, final int textViewResourceId, ArrayList<String> values) {
			super(context, textViewResourceId, values);
		}
		
		@SuppressLint("ViewHolder")
		@SuppressWarnings("synthetic-access")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A recycled row reuses the holder stored in its tag, so the views are looked up only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_multi_item, null);
				
				viewHolder = new CustomAdapter.ViewHolder();
				viewHolder.name = (TextView) convertView.findViewById(R.id.multi_sura_name);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkSura);
				
				convertView.setTag(viewHolder);
			}
			
			else
				viewHolder = (CustomAdapter.ViewHolder) convertView.getTag();
			
			viewHolder.name.setText(values[position]);
			// The box is checked from the array before a click listener is attached, not a change
			// listener. This keeps the programmatic setChecked from writing back. Each bind
			// replaces the listener, so a recycled box updates the flag for its current position.
			viewHolder.checkBox.setChecked(selected_suras[position]);
			viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((CheckBox) v).isChecked())
						selected_suras[position] = true;
					else
						selected_suras[position] = false;
				}
			});
			
			return convertView;
		}
		
		@SuppressWarnings("synthetic-access")
		private class ViewHolder {
			TextView	name;
			CheckBox	checkBox;
		}
	}
}
