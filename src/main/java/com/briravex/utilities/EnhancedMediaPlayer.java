/*
 * Plays one media URI at a time and stops it automatically after its duration. play prepares
 * asynchronously; onPrepared lets the listener veto the start, then starts playback and posts a
 * STOP_PLAYBACK message to a handler shared by all instances. Completion, stop, the timed stop and
 * any failure all end in onCompletion, which cancels that message, releases the player, clears it
 * and tells the listener playback ended.
 */
package com.briravex.utilities;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

public class EnhancedMediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	private static final long DEFAULT_PLAYBACK_DURATION = 15*1000; // 15 secs
	
	public interface OnMediaPlayerEvent {
		public boolean onMediaPlaybackStarting();
		public void onMediaPlaybackEnded();
	}
	
	private static class EnhancedMediaPlayerHandler extends Handler {
		private static final int STOP_PLAYBACK = 1;

		@Override
		public void handleMessage(Message msg) { if (msg.what == STOP_PLAYBACK) { LogUtilities.show(this, "Max playback time is transcurrered. Trying to stop playback"); ((EnhancedMediaPlayer)msg.obj).stop(); } }
		
		/**
		 * The timeout equals the media length, or 15 s when getDuration returns a negative value,
		 * so playback is stopped even if no completion callback arrives.
		 */
		public void started(EnhancedMediaPlayer player, MediaPlayer mp) { long duration = mp.getDuration(); if (duration < 0) duration = DEFAULT_PLAYBACK_DURATION; LogUtilities.show(this, String.format("Handling automatic playback stop in %d ms from %s", duration, DateTimeUtilities.getNowString())); this.sendMessageDelayed(this.obtainMessage(STOP_PLAYBACK, player), duration); }
		/**
		 * Removing by both what and player object cancels only this player's pending stop.
		 */
		public void stopped(EnhancedMediaPlayer player) { removeMessages(STOP_PLAYBACK, player); }
	}
	
	private final Context iContext;
	private MediaPlayer iMediaPlayer = null;
	/**
	 * Static, so every instance shares one handler, created by the first constructor call.
	 */
	private static EnhancedMediaPlayerHandler iHandler;
	private OnMediaPlayerEvent iListener;
	
	public EnhancedMediaPlayer(Context context) { this(context, null); }
	
	public EnhancedMediaPlayer(Context context, OnMediaPlayerEvent listener) {
		if (iHandler == null) iHandler = new EnhancedMediaPlayerHandler();
		iContext = context;
		iListener = listener;
	}
	
	private Context getContext() { return iContext; }
	
	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		// The null check makes repeated calls do nothing: the timed stop, stop() and a real
		// completion may all arrive, and only the first releases the player and notifies the
		// listener.
		if (iMediaPlayer != null) {
			try { LogUtilities.show(this, "Media playback completed"); iHandler.stopped(this); iMediaPlayer.release();
			} catch(Exception e) { LogUtilities.show(this, e);
			} finally { iMediaPlayer = null; if (iListener != null) iListener.onMediaPlaybackEnded(); }
		}
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		if (iMediaPlayer != null) {
			try {
				LogUtilities.show(this, "Media player is ready to play");
				// Without a listener playback starts; a listener returning false skips playback
				// and goes straight to onCompletion, so the player is still released.
				if ((iListener != null) ? iListener.onMediaPlaybackStarting() : true) { iHandler.started(this, iMediaPlayer); iMediaPlayer.setOnCompletionListener(this); iMediaPlayer.start();
				} else onCompletion(iMediaPlayer);
			} catch (Exception e) { LogUtilities.show(this, e); onCompletion(iMediaPlayer); }
		}
	}
	
	public synchronized void stop() {
		if (iMediaPlayer != null) {
			try {
				LogUtilities.show(this, "Media playback stopped");
				if (iMediaPlayer.isPlaying()) iMediaPlayer.stop();
			} catch (Exception e) {
				LogUtilities.show(this, e);
			} finally { onCompletion(iMediaPlayer); }
		}
	}
	
	public synchronized boolean play(Uri uri, int stream) {
		// A non-null iMediaPlayer means preparing or playing, so a second play call is refused and
		// returns false.
		if ((iMediaPlayer == null) && (uri != null)) {
			try {
				LogUtilities.show(this, String.format("Trying to prepare to playback file %s using stream %d", uri.toString(), stream));
				iMediaPlayer = new MediaPlayer();
				iMediaPlayer.setOnPreparedListener(this);
				iMediaPlayer.setLooping(false);
				iMediaPlayer.setAudioStreamType(stream);
				iMediaPlayer.setDataSource(getContext(), uri);
				iMediaPlayer.prepareAsync();
				return true;
			} catch (Exception e) {
				LogUtilities.show(this, e);
				if (iMediaPlayer != null) iMediaPlayer.release();
				iMediaPlayer = null;
				return false;
			}
		} else {
			LogUtilities.show(this, (uri == null) ? "No file to play" : "Media player is busy");
			return false;
		}
	}
	
	/**
	 * Also true while the player is still preparing.
	 */
	public boolean isPlaying() { return (iMediaPlayer != null); }
	
	public synchronized void setListener(OnMediaPlayerEvent listener) { iListener = listener; }
}
