/*
 * Plays one audio source at a time with a single MediaPlayer, driven by permission-protected
 * broadcasts and reporting its state through broadcasts of its own. The receiver turns the PLAY,
 * PAUSE, STOP, SEEKTO and stop-service actions into play, pause, stop, seekTo and stopSelf, while
 * the player's listeners report preparation, completion and buffering. A worker thread broadcasts
 * the position about once a second while playing and otherwise waits on its own Thread object,
 * which play, seekTo, onPrepared and onDestroy lock and notify. currentPath, isPause,
 * currentPercent and totalDuration are shared by the receiver, the player callbacks and the
 * worker.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class MusicPlayService extends Service {

	private MediaPlayer player;
	private Thread workThread;
	private boolean isLooper;
	/**
	 * True only after pause() halted a playing player; play then resumes instead of reloading, and
	 * seekTo restarts playback.
	 */
	private boolean isPause;
	/**
	 * Cleared by the stop-service action and in onDestroy, which ends the worker's progress
	 * broadcasts.
	 */
	private boolean needUpdate;
	private InnerReceiver receiver;

	/**
	 * Latest buffering percent, 0 to 100, reset to 0 on each new load; seekTo uses it to bound
	 * seeks in streamed sources.
	 */
	private int currentPercent = 0;

	/**
	 * While empty, play resets the player and returns without loading.
	 */
	private String currentPath = "";

	/**
	 * Length in ms, taken from the PLAY broadcast for analysis playback and otherwise from the
	 * player in onPrepared.
	 */
	private int totalDuration = 0;
	private boolean isFromAnaly = false;
	/**
	 * Offset in ms where analysis playback begins; read only while isFromAnaly is set.
	 */
	private int startMills = 0;

	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.GWyuan.tiku.action.PLAY".equals(action)) {
				// A missing "newmedia" extra counts as true, so a bare PLAY reloads from the given
				// path.
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
				if (newMedia)
					player.reset();
				if (newMedia) {
					currentPath = intent.getStringExtra("newmediapath");
					// Duration and start offset are replaced only for analysis playback; otherwise
					// onPrepared sets totalDuration from the player.
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if (isFromAnaly) {
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newMedia);
			} else if ("com.solvito.GWyuan.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.GWyuan.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.GWyuan.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.GWyuan.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				needUpdate = false;
				stopSelf();
			}
		}
	}

	public void play(boolean newMedia) {
		// Reloads unless paused with no new media; after stop(), isPause is false, so PLAY with
		// newmedia false reloads currentPath from the start.
		if (!isPause || newMedia) {// If we are just starting up
			try {
				player.reset();
				if (currentPath.equals("")) {
					return;
				} else {
					this.currentPercent = 0;
				}
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Paths containing "http:" or "https:" are prepared asynchronously and started in
				// onPrepared. Local files prepare and start here.
				if (currentPath.contains("http:") || currentPath.contains("https:"))
					player.prepareAsync();
				else {
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			player.start();
		}
		isPause = false;
		// For a remote source the player is not yet playing, so the woken worker waits again until
		// onPrepared notifies it.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		// Pausing a player that is not playing changes nothing, so a later PLAY reloads the
		// source.
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		// isPause is cleared so that the next PLAY reloads instead of calling start on a stopped
		// player.
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {
		// Streamed sources may only seek within the buffered share. For example, a totalDuration
		// of 200000 ms with 40% buffered gives seekableEnd = 80000, so seeks from 80000 ms on are
		// ignored. For analysis playback, startMills is added to the range.
		int seekableEnd = totalDuration * currentPercent / 100;
		int totalEnd = totalDuration;
		if (isFromAnaly) {
			seekableEnd = (totalDuration + startMills) * currentPercent / 100;
			totalEnd = totalDuration + startMills;
		}

		if (!currentPath.contains("http")) {
			seekableEnd = totalEnd;
		}
		// Seeks below 0, at or beyond totalEnd, or at or beyond seekableEnd are dropped without any
		// broadcast.
		if (time >= 0 && time < totalEnd)
			if (time < seekableEnd) {
				player.seekTo(time);
				// Seeking while paused also resumes playback and wakes the worker.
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
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent broadcast = new Intent("com.solvito.GWyuan.tiku.action.PLAY_STATE");
				broadcast.putExtra("playState", 4);
				sendBroadcast(broadcast);
			}
		});
		// Returning false makes MediaPlayer call the completion listener next, so an error also
		// broadcasts playState 4.
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// 从解析进来时跳到起始位置，总时长已由广播传入，不从播放器获取
				if (isFromAnaly)
					player.seekTo(startMills);
				else
					totalDuration = player.getDuration();
				// Each source prepared asynchronously starts here, since play() does not start
				// remote sources itself.
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent broadcast = new Intent("com.solvito.GWyuan.tiku.action.PLAY_STATE");
				broadcast.putExtra("playState", 1);
				// Analysis playback sends no duration, as its duration came in with the PLAY
				// broadcast.
				if (!isFromAnaly)
					broadcast.putExtra("playduration", totalDuration);
				sendBroadcast(broadcast);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Kept for seekTo's buffered bound and forwarded as the secondary progress.
				currentPercent = percent;

				Intent broadcast = new Intent(
						"com.solvito.GWyuan.tiku.action.CURRENT_MUSIC_CHANGED");
				broadcast.putExtra("secondaryProgress", percent);
				sendBroadcast(broadcast);
			}
		});
		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					// The worker broadcasts only while needUpdate is set and the player is
					// playing. Otherwise it waits, unless playback started or destroy came meanwhile.
					while (needUpdate && player.isPlaying()) {
						Intent broadcast = new Intent(
								"com.solvito.GWyuan.tiku.action.PLAY_UPDATE_PROGRESS");
						broadcast.putExtra("currentProgress",
								player.getCurrentPosition());
						sendBroadcast(broadcast);
						try {
							// The one-second sleep sets the interval between progress broadcasts;
							// the interrupt from onDestroy ends it early.
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// this is the worker Thread object, the same monitor that the other methods
					// lock as workThread before notifying.
					synchronized (this) {
						try {
							if (isLooper && !(needUpdate && player.isPlaying()))
								wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		// workThread is assigned and started before the receiver is registered, so the
		// synchronized blocks in play and seekTo never lock a null field.
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.GWyuan.tiku.action.PAUSE");
		filter.addAction("com.solvito.GWyuan.tiku.action.STOP");
		filter.addAction("com.solvito.GWyuan.tiku.action.PLAY");
		filter.addAction("com.solvito.GWyuan.tiku.action.SEEKTO");
		filter.addAction("com.solvito.GWyuan.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.GWyuan.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.GWyuan.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flags are cleared before the notify, so the woken worker sees isLooper false and
		// ends its loop. The interrupt cuts short its sleep, and the player is released only
		// once the worker has ended.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
				workThread.interrupt();
				workThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		this.unregisterReceiver(receiver);
	}

}
