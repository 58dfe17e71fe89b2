/*
 * Plays one source at a time. Each PLAY intent releases the previous MediaPlayer, prepares the new
 * source asynchronously, starts it once prepared, and then puts the service in the foreground. The
 * notification names the track and the playlist last given through onPlaylistLoaded or
 * onPlaylistExpanded. Binding is refused; onDestroy releases the player.
 */
package com.ixdato.roqya.alatfal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time with a MediaPlayer, in the foreground with a playback notification
 * that names the track and the playlist it comes from.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.ixdato.roqya.alatfal.AudioService.action.PLAY";
	static final String EXTRA_SOURCE = "com.ixdato.roqya.alatfal.AudioService.extra.SOURCE";
	static final String EXTRA_TITLE = "com.ixdato.roqya.alatfal.AudioService.extra.TITLE";
	private static final String CHANNEL_ID = "audio_playback";

	/** The playlist that the tracks are played from, as the playlist services last gave it */
	private static volatile Playlist playlist;

	/**
	 * Null before the first play and after onDestroy.
	 */
	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Intent createPlayIntent(Context context, String source, String title) {
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_SOURCE, source);
		intent.putExtra(EXTRA_TITLE, title);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Channels exist only from Android O. Creating one again with the same id changes nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getStringExtra(EXTRA_SOURCE), intent.getStringExtra(EXTRA_TITLE));
		}
		// A killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	private void play(String source, String title) {
		if (player != null) {
			// Released first, so two tracks never play at once.
			player.release();
		}
		player = new MediaPlayer();
		// prepareAsync returns before the player is ready, so playback starts from the prepared
		// callback.
		player.setOnPreparedListener(MediaPlayer::start);
		try {
			player.setDataSource(source);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
			stopSelf();
			return;
		}
		// The notification falls back to the app name when no playlist has been given.
		startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title)
				.setContentText(playlist != null ? playlist.title : getString(R.string.app_name))
				.setOngoing(true)
				.build());
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null refuses every bind; control is only through start intents.
		return null;
	}
}
