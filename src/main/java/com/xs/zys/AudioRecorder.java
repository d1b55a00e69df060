/*
 * Records microphone audio to AMR narrow-band files and plays audio files back, never both at
 * once. Each start call first stops both the recorder and the player, then builds a fresh
 * MediaRecorder or MediaPlayer, prepares it, and starts it only if transient audio focus is
 * granted. The stop methods release the object, null the field and abandon focus. The focus
 * listener stops both on loss. The constructor reads the AudioManager from Unity's current
 * activity, so that activity must exist before construction.
 */
package com.xs.zys;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.unity3d.player.UnityPlayer;
import com.xs.zys.utils.AppLog;

public class AudioRecorder {

	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;
	private AudioManager mAudioMgr;
	/**
	 * AMR-NB runs at 8 kHz, and 12200 bits/s is its highest standard mode.
	 */
	static private int SAMPLING_RATE = 8000;
	static private int ENCODING_RATE = 12200;
	
	public AudioRecorder() {
		mAudioMgr  = (AudioManager) UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.AUDIO_SERVICE);
	}
	
	public void record(String file) {
		// Stopping both first leaves at most one live recorder or player and releases any held
		// focus.
		stopRecord();
		stopPlay();
		
		// stopRecord always nulls the field, so in practice each recording uses a new
		// MediaRecorder.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
		}
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setAudioSamplingRate(SAMPLING_RATE);
			mRecorder.setAudioEncodingBitRate(ENCODING_RATE);
			mRecorder.setOutputFile(file);
			mRecorder.prepare();
			// Focus is requested after prepare; if it is refused, the recorder stays prepared but
			// unstarted until the next stopRecord.
			int ret = mAudioMgr.requestAudioFocus(mFocusListener,
				    AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				AppLog.print("devA", String.format("--> start record %s", file));
				mRecorder.start();
			}
		} catch (Exception e) {
			// Nulling after release makes a later stopRecord a no-op for this failed recorder.
			mRecorder.release();
			mRecorder = null;
			AppLog.print("devA", String.format("--> record error  %s", e.getMessage()));
		}
		
	}
	
	public void stopRecord() {
		if (mRecorder != null) {
			AppLog.print("devA", "--> stop record");
			try {
				// stop throws when the recorder was never started (focus refused) or got no data yet;
				// it is released all the same.
				mRecorder.stop();
			} catch (RuntimeException e) {
				AppLog.print("devA", String.format("--> stop record error  %s", e.getMessage()));
			}
			mRecorder.release();
			mRecorder = null;
			mAudioMgr.abandonAudioFocus(mFocusListener);
		}
	}
	
	public void play(String filePath) {
		stopPlay();
		stopRecord();
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		}
		try {
			mPlayer.setDataSource(filePath);
			mPlayer.prepare();
			// As with recording, a refused focus request leaves the prepared player unstarted and
			// silent.
			int ret = mAudioMgr.requestAudioFocus(mFocusListener,
				    AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				AppLog.print("devA", String.format("--> start play %s", filePath));
				mPlayer.start();
			}
			
		} catch (Exception e) {
			// Released and nulled so that stopPlay skips this failed player.
			mPlayer.release();
			mPlayer = null;
			AppLog.print("devA", String.format("--> play error  %s", e.getMessage()));
		}
	}
	
	public void stopPlay() {
		if (mPlayer != null) {
			AppLog.print("devA", "--> stop play");
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			mAudioMgr.abandonAudioFocus(mFocusListener);
		}
	}
	
	/**
	 * Permanent or transient loss stops whatever is active; gains and other changes are only
	 * logged.
	 */
	private AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			AppLog.print("devA", String.format("--> onAudioFocusChange %d", focusChange));
			if (focusChange== AudioManager.AUDIOFOCUS_LOSS||
				      focusChange== AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				stopRecord();
				stopPlay();
				mAudioMgr.abandonAudioFocus(mFocusListener);
			}
		}
	};
}
