package com.zl.bulogame.audio;

/**
 * Told by VoiceRecorder, on its own thread, when recording starts and stops and when a clip has
 * finished playing.
 */
public interface PlaybackListener {

	/** initSuccess is false when the recorder could not be started. */
	void onRecordStart(boolean initSuccess);

	/** path is the recorded file and duration its length in whole seconds (0 when too short). */
	void onRecordStop(String path, long duration);

	void onPlaybackFinish();
}
