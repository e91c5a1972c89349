/*
 * Plays one track at a time from the held Playlist on a MediaPlayer and reports every change by
 * local broadcast. Commands arrive as start intents in onStartCommand. startTrack builds a fresh
 * player for each track and prepares it asynchronously. The listener callbacks onPrepared,
 * onCompletion, onError and onSeekComplete carry playback on from there. Each state change passes
 * through setState, which broadcasts STATE_CHANGED and moves the service in or out of the
 * foreground. A PLAY for a list the service does not hold waits in the pending fields until the
 * static onPlaylistLoaded hands that list over on the main thread.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Plays the current playlist and announces its state by local broadcast. The screens bind it
 * (action START) and start it with its actions; PLAY plays the item at extra TRACK_INDEX, a
 * packaged asset under the playlist's audioFolder, a file or a URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** Player state; its name() travels in the STATE extra and in the screens' prefs. */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    /**
     * Start of every action, extra and broadcast name used here, so the screens must build their
     * strings from the same prefix.
     */
    private static final String PREFIX = "com.lorvedex.tembangkenanganterbaru.";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Every startForeground call uses this one id, so the notification is replaced rather than
     * added.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the statics; written and read on the main thread only. */
    private static AudioService instance;

    /** Where (ms) the next track that is started begins; the screens write 0 before a PLAY. */
    public int resumePosition;

    /**
     * Shared with the screens through getPlaylist and setPlaylist; takePlaylist may swap it for a
     * freshly loaded copy.
     */
    private Playlist playlist;
    /**
     * The item last handed to startTrack. It stays set after a stop or failure, which is why
     * onPlayIntent also checks state before treating a PLAY as a repeat.
     */
    private AudioItem currentItem;
    /**
     * Null whenever no track is loaded; releasePlayer is the only place that releases it, and each
     * track gets a new one.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The track's title, or its uri when the title is empty; it also fills the notification text
     * and the ERROR message.
     */
    private String nowPlayingText = "";
    /**
     * Echoed in every STATE_CHANGED broadcast; each bind and start overwrites it from PLAYER_TYPE,
     * and keeps the old value when the extra is absent.
     */
    private int playerType;
    /** A PLAY waits for its playlist (pendingPlaylistId) to be loaded, then plays pendingTrackIndex. */
    private boolean resumeRequested;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    /** The playlist manager loaded this playlist (worker thread): the service takes it if it holds the same one. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // The caller runs on a worker thread, while instance, the playlist and the player are only
        // touched on the main thread, hence the post. If no service exists when the post runs, the
        // list is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePlaylist(loaded);
                }
            }
        });
    }

    /** The playlist manager expanded this playlist (worker thread); same as a load. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that posts from onPlaylistLoaded can find this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels are required from API 26 on; IMPORTANCE_LOW makes the playback notification
        // appear without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind can carry the player type before any start command arrives.
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY also keeps the system from recreating the service with a null intent
        // after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            onPlayIntent(intent);
        } else if (action.equals(getPauseAction())) {
            // PAUSE is ignored unless the state is Playing, so a player that is still preparing is
            // never paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction())) {
            // NEXT moves the index and then starts whatever item is current. For example, with 3
            // tracks at index 2 and repeat OFF, the index stays 2, so the last track starts over.
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.getCurrentItem());
            }
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null) {
                playlist.moveToPrevious();
                startTrack(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Assigned directly, so no STATE_CHANGED broadcast goes out on destroy.
        state = PlaybackState.Stopped;
        if (instance == this) {
            // From here on, pending onPlaylistLoaded posts find no service and drop their list.
            instance = null;
        }
        super.onDestroy();
    }

    private void onPlayIntent(Intent intent) {
        // -1 when the extra is absent; an invalid index is replaced further down.
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            // The request outlived the list it was made on (a download that ended later): its
            // manager loads the list again, and onPlaylistLoaded plays the track.
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent, the request is dropped and nothing plays.
            if (loadIntent != null) {
                // takePlaylist matches a later load against these three fields.
                resumeRequested = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent means no load will come, so the request is not
                    // left waiting.
                    resumeRequested = false;
                }
            }
            return;
        }
        // A PLAY without a playlist id, or with the id of the held list, plays from the held list;
        // a missing or empty list does nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 4 plays track 4; with current index -1, it
            // plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Sameness is decided by AudioItem.areSameTrack. A track that is Preparing or Playing is
        // left alone, so repeated PLAY taps never restart it.
        if (state != PlaybackState.Stopped && AudioItem.areSameTrack(item, currentItem)) {
            // The track is already on: a paused one goes on where it stopped.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(item);
    }

    private void takePlaylist(Playlist loaded) {
        // Only the list awaited by a pending PLAY starts playback; the pending index falls back to
        // 0 when it is out of range in the loaded list.
        if (resumeRequested && loaded.playlistId != null && loaded.playlistId.equals(pendingPlaylistId)) {
            resumeRequested = false;
            playlist = loaded;
            playlist.setCurrentIndex(playlist.isValidIndex(pendingTrackIndex) ? pendingTrackIndex : 0);
            startTrack(playlist.getCurrentItem());
        } else if (playlist != null && playlist.isSamePlaylist(loaded)) {
            // The track on keeps its place in the fresh copy.
            int index = loaded.indexOfItem(currentItem);
            // When the current track is missing from the copy, the copy keeps its own current
            // index.
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            playlist = loaded;
        }
    }

    private void startTrack(AudioItem item) {
        // Releasing first ensures at most one MediaPlayer exists.
        releasePlayer();
        // A null item means the list has no current item. Playback stops, but the service keeps
        // running.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        currentItem = item;
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // TRACK_CHANGED and the new text go out before the state changes to Preparing.
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        // Preparing is not Playing, so setState takes the service out of the foreground until
        // onPrepared. The notification itself stays.
        setState(PlaybackState.Preparing);
        try {
            // A packaged track is read at audioFolder/uri through a descriptor with an offset and
            // length, because an asset has no file path of its own. The descriptor is closed once
            // setDataSource has returned.
            if (item.isLocalAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                // Any other uri, whether a file path or a URL, is passed as a string.
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // resumePosition applies to one start only and is cleared once used, so the next track
        // starts at 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        // Playback starts without waiting for the seek to finish; onSeekComplete then broadcasts
        // the new position.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Example with 3 tracks at index 2: ONE_TRACK replays track 2 on the same player, OFF
        // stops the service, and ALL_TRACKS wraps to track 0 through moveToNext.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // A completed player is still prepared, so start() replays from the beginning without
            // another prepare.
            mp.start();
        } else if (repeatMode == Playlist.RepeatMode.OFF && (playlist == null || playlist.getCurrentIndex() >= playlist.size() - 1)) {
            stop();
        } else {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrentItem());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Sent after every finished seek, both from seekTo and from the resume seek in onPrepared.
        broadcastManager.sendBroadcast(newBroadcast("POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void fail() {
        // Unlike stop(), the service keeps running, so a later PLAY can try again.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(newBroadcast("ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, nowPlayingText)));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The Stopped broadcast goes out before the service ends itself.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        broadcastManager.sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
        if (state == PlaybackState.Playing) {
            // Only Playing keeps the service in the foreground. Paused leaves the notification in
            // place; Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(state == PlaybackState.Stopped);
        }
    }

    /** Tapped, it reopens the screen that owns the playlist. */
    private android.app.Notification buildNotification() {
        // The title falls back to the app name when there is no playlist name.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist != null && playlist.playlistName != null ? playlist.playlistName : getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.activityClassName).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private Intent newBroadcast(String name) {
        // Because CATEGORY_DEFAULT is added, a receiver's filter must list that category to match.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With false, a PLAY still waiting for its playlist to be loaded is dropped. */
    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean hasCurrentTrack() {
        // Preparing counts as no track, so the position, duration and seek calls never reach an
        // unprepared player.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getCurrentPosition() {
        // -1 when nothing is loaded.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track from the network is on. */
    public boolean isStreaming() {
        // URLUtil.isNetworkUrl accepts http and https uris, so asset and file tracks never count
        // as streaming.
        return state != PlaybackState.Stopped && currentItem != null && URLUtil.isNetworkUrl(currentItem.uri);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Ignored while preparing or stopped.
     */
    public void seekTo(int msec) {
        if (hasCurrentTrack()) {
            player.seekTo(msec);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode lives on the playlist, so a copy taken by takePlaylist brings its own mode;
        // with no playlist, the call does nothing.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These strings must equal the actions the screens put on their start intents.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }
}
