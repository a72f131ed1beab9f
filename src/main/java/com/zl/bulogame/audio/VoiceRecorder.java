/*
 * Runs recording and playback on one HandlerThread, so the MediaRecorder, the MediaPlayer,
 * recordPath and recordStart are touched only by messages handled there, one at a time and in the
 * order sent. Each start releases any player and recorder first, so starting a recording cuts off
 * playback, and a new play stops the clip before it. Listener calls arrive on that thread, not the
 * main thread.
 */
package com.zl.bulogame.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Records voice clips with MediaRecorder and plays them with MediaPlayer on a thread of its own.
 * Work is asked for through getHandler(): message 1 starts recording (an obj that is a
 * PlaybackListener replaces the listener), 2 stops it, and 3 plays the file whose path is obj.
 * Recordings are AMR files in the "record" storage folder.
 */
public class VoiceRecorder {

	private static final String TAG = "VoiceRecorder";

	public static final int MSG_START_RECORD = 1;
	public static final int MSG_STOP_RECORD = 2;
	public static final int MSG_PLAY = 3;

	private final Context context;
	private final HandlerThread thread;
	private final Handler handler;
	private PlaybackListener listener;

	private MediaRecorder recorder;
	private String recordPath;
	private long recordStart;
	private MediaPlayer player;

	public VoiceRecorder(Context context) {
		this.context = context;
		thread = new HandlerThread(TAG);
		thread.start();
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_START_RECORD:
					if (msg.obj instanceof PlaybackListener) {
						listener = (PlaybackListener) msg.obj;
					}
					startRecord();
					break;
				case MSG_STOP_RECORD:
					stopRecord();
					break;
				case MSG_PLAY:
					play((String) msg.obj);
					break;
				}
			}
		};
	}

	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public Handler getHandler() {
		return handler;
	}

	/** Stops any recording or playback and ends the thread once the queued work is done. */
	public void release() {
		// Posted rather than run directly, so it waits behind messages already queued and frees
		// the recorder and player on the thread that made them. Once quit ends the looper, later
		// messages are not handled.
		handler.post(new Runnable() {
			@Override
			public void run() {
				releaseRecorder();
				releasePlayer();
				thread.quit();
			}
		});
	}

	private void startRecord() {
		// Playback cut off here gets no onPlaybackFinish, since releasePlayer does not call the
		// listener.
		releasePlayer();
		releaseRecorder();
		String dir = AppUtil.getStorageDir(context, "record");
		// Each recording gets a new file named by the current time in milliseconds, so earlier
		// files stay on disk.
		recordPath = new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
		boolean success;
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(recordPath);
			recorder.prepare();
			recorder.start();
			recordStart = System.currentTimeMillis();
			success = true;
		} catch (IOException | RuntimeException e) {
			Logger.log(TAG, "录音启动失败 " + e);
			// A half-set-up recorder is released, so a later stop finds recorder null and returns
			// without calling the listener.
			releaseRecorder();
			success = false;
		}
		if (listener != null) {
			listener.onRecordStart(success);
		}
	}

	private void stopRecord() {
		if (recorder == null) {
			return;
		}
		long duration;
		try {
			recorder.stop();
			// Whole seconds, rounded down: 1999 ms gives 1 and 900 ms gives 0, and a 0 makes the
			// code below delete the file even though stop succeeded.
			duration = (System.currentTimeMillis() - recordStart) / 1000;
		} catch (RuntimeException e) {
			// stop() fails when nothing was recorded
			duration = 0;
		}
		releaseRecorder();
		if (duration <= 0) {
			// The listener still gets the path of the deleted file, with duration 0.
			new File(recordPath).delete();
		}
		if (listener != null) {
			listener.onRecordStop(recordPath, duration);
		}
	}

	private void play(String path) {
		// Released before the null check, so play(null) just stops the current clip.
		releasePlayer();
		if (path == null) {
			return;
		}
		try {
			player = new MediaPlayer();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					finishPlayback();
				}
			});
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (IOException | RuntimeException e) {
			Logger.log(TAG, "播放失败 " + path + ": " + e);
			finishPlayback();
		}
	}

	private void finishPlayback() {
		releasePlayer();
		if (listener != null) {
			listener.onPlaybackFinish();
		}
	}

	private void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
