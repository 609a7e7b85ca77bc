/*
 * Plays one audio file or stream with MediaPlayer and is driven by broadcasts. InnerReceiver maps
 * PLAY, PAUSE, STOP, SEEKTO and PLAY_STOP_SERVICE onto play, pause, stop and seekTo, and the
 * player's listeners answer with play-state and buffering broadcasts. A worker thread broadcasts
 * the position once a second while the player is playing, and otherwise waits on its own monitor.
 * play, seekTo, onPrepared and onDestroy wake it with notify. needUpdate, isLooper and isPause are
 * shared between the main thread and that worker.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.IBinder;

public class MusicPlayService extends Service {
	private MediaPlayer player;
	/**
	 * needUpdate gates the progress broadcasts, isLooper keeps the worker alive, and isPause tells
	 * play whether to resume or reload.
	 */
	private boolean needUpdate,isLooper,isPause;
	private Thread workThread;
	private InnerReceiver receiver;
	private int currentPercent = 0;
	private String currentPath = "";
	private int totalDuration = 0;
	/**
	 * When true, totalDuration comes from the PLAY intent and playback starts at startMills, so
	 * seekTo measures its range as their sum.
	 */
	private boolean isFromAnaly = false;
	private int startMills = 0;

	/**
	 * A paused player with newMedia false simply resumes. Otherwise the player is reset and
	 * reloaded: a path containing "http" is prepared asynchronously and started in onPrepared, and
	 * any other path is prepared and started here. With an empty path the method returns after
	 * reset, so isPause stays as it was and the worker is not woken. Exceptions are only printed.
	 */
	public void play(boolean newMedia) {
		if (isPause && !newMedia) {
			player.start();
		} else {
			try {
				player.reset();
				if(currentPath.equals(""))
					return;
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (currentPath.contains("http")) {
					player.prepareAsync();
				}else{
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;
		// notify needs the monitor held; this wakes the worker so progress broadcasts resume.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {

		// With totalDuration 60000 and currentPercent 50, buffered is 30000, so a seek to 40000 on
		// a stream is ignored. In analysis mode with startMills 10000, duration is 70000 and
		// buffered is 35000.
		int buffered = totalDuration * currentPercent / 100;
		int duration = totalDuration;
		if (isFromAnaly) {
			buffered = (totalDuration + startMills) * currentPercent / 100;
			duration = (totalDuration + startMills);
		}
		// 本地文件已完整可用，不受缓冲进度限制
		if (!currentPath.contains("http")) {
			buffered = duration;
		}

		// A time outside the range is dropped without notice. A seek made while paused also
		// resumes playback.
		if (time >= 0 && time < duration && time < buffered) {
			player.seekTo(time);
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// playState 4 marks completion; onPrepared sends 1.
				Intent intent = new Intent("com.solvito.WNKGWyuan.tiku.action.PLAY_STATE");
				intent.putExtra("playState",
						4);
				sendBroadcast(intent);

			}
		});

		player.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:

					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:

					break;
				}
				// Returning false lets MediaPlayer go on to call the completion listener after an
				// error.
				return false;
			}
		});

		player.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// In analysis mode playback jumps to startMills and keeps the caller's
				// totalDuration. Only in the other case is the real duration read and sent as
				// "playduration".
				if (isFromAnaly) {
					player.seekTo(startMills);
				}else{
					totalDuration = player.getDuration();
				}
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent("com.solvito.WNKGWyuan.tiku.action.PLAY_STATE");
				intent.putExtra("playState",
						1);
				if (!isFromAnaly)
					intent.putExtra("playduration", totalDuration);
				sendBroadcast(intent);
			}
		});

		player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPercent = percent;
				Intent intent = new Intent(
						"com.solvito.WNKGWyuan.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress",
						percent);
				sendBroadcast(intent);
			}
		});

		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					// Inside this anonymous Thread, "this" is workThread itself, so the wait below
					// pairs with the synchronized(workThread) notify calls elsewhere. The loop
					// condition is checked again under the lock, so the worker only waits while
					// there is still nothing to report.
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(
								"com.solvito.WNKGWyuan.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra(
								"currentProgress",
								player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					synchronized (this) {
						try {
							if (isLooper && !(needUpdate && player.isPlaying()))
								this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}

		};
		workThread.start();

		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.WNKGWyuan.tiku.action.PAUSE");
		filter.addAction("com.solvito.WNKGWyuan.tiku.action.STOP");
		filter.addAction("com.solvito.WNKGWyuan.tiku.action.PLAY");
		filter.addAction("com.solvito.WNKGWyuan.tiku.action.SEEKTO");
		filter.addAction("com.solvito.WNKGWyuan.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.WNKGWyuan.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.WNKGWyuan.tiku.action.ACTIVITY_STOP");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Not exported from Android 13, so only broadcasts from this app can control playback.
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing isLooper before the notify lets the woken worker leave its outer loop instead
		// of waiting again.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.WNKGWyuan.tiku.action.PLAY".equals(action)) { // 播放
				// newmedia defaults to true. The path and analysis extras are read only for new
				// media, so a resume keeps the previous values.
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
				if (newMedia) {
					player.reset();
				}

				if (newMedia) {
					currentPath = intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);

					if (isFromAnaly) {
						currentPath = intent.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);

					}
				}
				play(newMedia);
			} else if ("com.solvito.WNKGWyuan.tiku.action.PAUSE".equals(action)) { // 暂停
				pause();
			} else if ("com.solvito.WNKGWyuan.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.WNKGWyuan.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra(
						"currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.WNKGWyuan.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Progress updates stop first; stopSelf then leads to onDestroy, which ends the
				// worker and releases the player.
				needUpdate = false;
				stopSelf();
			}
		}
	};
}
