package com.mc.ink.mcmusicplayer.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mc.ink.mcmusicplayer.domain.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the music player library's service: plays a listed song or a file with MediaPlayer
 * and tells its listeners, on the main thread, of each play or pause (onPlay: the song's index, -1
 * for a file, its length in ms, whether it plays), of errors and, twice a second while playing, of
 * the position reached.
 */
public class PlayerService extends Service {

	public interface OnPauseListener {
		void onPause();
	}

	public interface OnPlayListener {
		void onPlay(int position, int duration, boolean isPlay);
	}

	public interface OnErrorListener {
		void onError();
	}

	public interface OnPlayModeChangeListener {
		void onChange(int playMode);
	}

	public interface OnPlayPositionChangeListener {
		void onChange(int position, String currentSongTitle);
	}

	public class PlayBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	private final List<OnPauseListener> pauseListeners = new ArrayList<OnPauseListener>();
	private final List<OnPlayListener> playListeners = new ArrayList<OnPlayListener>();
	private final List<OnErrorListener> errorListeners = new ArrayList<OnErrorListener>();
	private final List<OnPlayModeChangeListener> modeListeners = new ArrayList<OnPlayModeChangeListener>();
	private final List<OnPlayPositionChangeListener> positionListeners = new ArrayList<OnPlayPositionChangeListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	private List<Song> songs = new ArrayList<Song>();
	private int current = -1;
	private String title;
	private boolean loaded;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (player.isPlaying()) {
				for (OnPlayPositionChangeListener l : positionListeners) l.onChange(player.getCurrentPosition(), title);
				handler.postDelayed(this, 500);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				handler.removeCallbacks(tick);
				for (OnPauseListener l : pauseListeners) l.onPause();
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new PlayBinder();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		player.release();
		super.onDestroy();
	}

	public void setSongs(List<Song> songs) {
		this.songs = songs;
	}

	public void setPlayMode(int playMode) {
		for (OnPlayModeChangeListener l : modeListeners) l.onChange(playMode);
	}

	public void addOnPauseListener(OnPauseListener l) {
		pauseListeners.add(l);
	}

	public void addOnPlayListener(OnPlayListener l) {
		playListeners.add(l);
	}

	public void addOnErrorListener(OnErrorListener l) {
		errorListeners.add(l);
	}

	public void addOnPlayModeChangeListener(OnPlayModeChangeListener l) {
		modeListeners.add(l);
	}

	public void addOnPlayPositionChangeListener(OnPlayPositionChangeListener l) {
		positionListeners.add(l);
	}

	/** Plays the index-th listed song from its start. */
	public void play(int index) {
		if (index < 0 || index >= songs.size()) {
			for (OnErrorListener l : errorListeners) l.onError();
			return;
		}
		current = index;
		load(songs.get(index).getData(), songs.get(index).getTitle(), true);
	}

	/** Loads a file; start: play it now, else wait for playOrPauseLocalPathMusic. */
	public void play(String path, boolean start) {
		current = -1;
		load(path, path.substring(path.lastIndexOf('/') + 1), start);
	}

	public void playOrPauseLocalPathMusic() {
		playOrPause();
	}

	/** Plays or pauses the loaded song; with none loaded, plays the first listed one. */
	public void changePlayStatus() {
		if (loaded) {
			playOrPause();
		} else {
			play(0);
		}
	}

	public void seekTo(int ms) {
		if (loaded) player.seekTo(ms);
	}

	private void load(String path, String title, boolean start) {
		handler.removeCallbacks(tick);
		this.title = title;
		try {
			player.reset();
			player.setDataSource(path);
			player.prepare();
			loaded = true;
		} catch (Exception e) {
			loaded = false;
			for (OnErrorListener l : errorListeners) l.onError();
			return;
		}
		if (start) {
			playOrPause();
		}
	}

	private void playOrPause() {
		if (!loaded) return;
		boolean play = !player.isPlaying();
		if (play) {
			player.start();
			handler.post(tick);
		} else {
			player.pause();
			handler.removeCallbacks(tick);
			for (OnPauseListener l : pauseListeners) l.onPause();
		}
		for (OnPlayListener l : playListeners) l.onPlay(current, player.getDuration(), play);
	}
}
