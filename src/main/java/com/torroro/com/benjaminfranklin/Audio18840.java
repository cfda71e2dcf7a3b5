/*
 * Shows a fixed playlist of tracks and drives the shared AudioService through it. On create it
 * asks the playlist manager to load the saved playlist; on start it binds the player and cache
 * services and registers a receiver whose playlist replies fill the list and whose player
 * broadcasts refresh the controls. When the manager reports no saved playlist, the playlist is
 * built from the track resource arrays and saved under the same file name. List taps and the play
 * and pause buttons send actions to the service, and onStop undoes the bindings, the receiver and
 * both timers.
 */
package com.torroro.com.benjaminfranklin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

/*
 * The audio player: a track list with play/pause buttons, a seek bar and the time.
 */
public class Audio18840 extends SherlockListActivity implements View.OnClickListener {

    static final String TAG = "Audio18840";

    /**
     * Both the load in onCreate and the expand in expandPlaylist use this name, so a playlist
     * saved after expanding is the one found by the next load.
     */
    private static final String PLAYLIST_FILENAME = "Audio18840_playlist.json";

    // For the audio player service
    AudioService audioService;
    /**
     * onStop unbinds only while this is true, then resets it.
     */
    boolean serviceBound = false;
    private final PlaybackServiceConnection playbackConnection = new PlaybackServiceConnection(this);

    // For the audio cache service
    AudioCacheService cacheService;
    boolean cacheBound = false;
    private final CacheServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Null until a playlist broadcast arrives; list taps and the play button check for it first.
     */
    Playlist currentPlaylist;

    // Playback position views
    SeekBar seekBar;
    private TextView timeView;
    private TextView totalView;
    private View playButton;
    private View pauseButton;
    /**
     * Posted on the seek bar rather than on the handler, so it is removed with
     * seekBar.removeCallbacks.
     */
    final ProgressUpdater progressUpdater = new ProgressUpdater(this);

    // The view that blinks while paused, and whether it shows on the next blink
    View blinkView;
    boolean blinkVisible;
    private final Handler handler = new Handler();
    private final BlinkRunnable blinkRunnable = new BlinkRunnable(this);
    /**
     * Reposts itself every 500 ms only while blinkView is set, so clearing blinkView also ends the
     * loop after its next run.
     */
    private final Runnable blinkLoop = new Runnable() {
        @Override
        public void run() {
            blinkRunnable.run();
            if (blinkView != null) {
                handler.postDelayed(this, 500);
            }
        }
    };

    // Broadcasts from the playlist manager and the audio service
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio18840);

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler(this));
        timeView = (TextView) findViewById(R.id.time_current);
        totalView = (TextView) findViewById(R.id.time_total);
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);

        // Once a playlist is shown, check whether it needs the scroll hint
        final ListView listView = getListView();
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollOnLayoutListener(this));

        // While the manager reports a load in progress no second request is sent; the reply
        // arrives through the receiver registered in onStart.
        if (!Audio18840_PlaylistManager.isLoading(this)) {
            Intent intent = new Intent(Audio18840_PlaylistManager.ACTION_LOAD, null, this,
                    Audio18840_PlaylistManager.class);
            intent.putExtra(Audio18840_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
            startService(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // getThemeIndex must find this class in activity_classes, because applyTheme uses that
        // index into activity_titles.
        ActionBarHelper.applyTheme(getSupportActionBar(), ActionBarHelper.getThemeIndex(this));

        // Both services are bound by action string; onStop unbinds each one only when its bound
        // flag is set.
        bindService(new Intent("com.torroro.com.benjaminfranklin.audio.action.START"),
                playbackConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent("com.torroro.com.benjaminfranklin.AudioCache.action.START"),
                cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(Audio18840_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio18840_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio18840_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction("com.torroro.com.benjaminfranklin.broadcast.STATE_CHANGED");
        filter.addAction("com.torroro.com.benjaminfranklin.broadcast.TRACK_CHANGED");
        // The player's broadcasts carry CATEGORY_DEFAULT, and an intent matches a filter only if
        // the filter holds every category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // No saved playlist: build one from the resource arrays instead; its EXPANDED
                // reply is shown like a loaded playlist.
                if (Audio18840_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                    expandPlaylist();
                } else if (Audio18840_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                        || Audio18840_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                    Playlist playlist = intent
                            .getParcelableExtra(Audio18840_PlaylistManager.EXTRA_PLAYLIST);
                    if (playlist != null) {
                        showPlaylist(playlist);
                    }
                } else {
                    // STATE_CHANGED and TRACK_CHANGED from the player end up here.
                    updateControls();
                }
            }
        };
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Both timers are stopped before the service is unbound, so neither runs against the
        // player while the screen is stopped.
        seekBar.removeCallbacks(progressUpdater);
        handler.removeCallbacks(blinkLoop);
        unregisterReceiver(receiver);
        // A new receiver is created on every onStart, so the old reference is dropped here.
        receiver = null;

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
    }

    /**
     * The built playlist has repeat mode OFF, so moving past the last track stops playback rather
     * than wrapping to the first.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(Audio18840_PlaylistManager.ACTION_EXPAND, null, this,
                Audio18840_PlaylistManager.class);
        intent.putExtra(Audio18840_PlaylistManager.EXTRA_PLAYLIST,
                new PlaylistExpander(this)
                        .setPlaylistId("Audio18840/audio_playlist_18840")
                        .setRepeatMode(RepeatMode.OFF)
                        .build());
        intent.putExtra(Audio18840_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio18840_track_files);
        intent.putExtra(Audio18840_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio18840_track_titles);
        intent.putExtra(Audio18840_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio18840_track_descriptions);
        intent.putExtra(Audio18840_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio18840_track_types);
        intent.putExtra(Audio18840_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to save the expanded playlist under PLAYLIST_FILENAME.
        intent.putExtra(Audio18840_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * The first playlist creates the adapter; later ones are handed to the same adapter, and
     * updateControls then takes the player's current track.
     */
    final void showPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
        TracklistAdapter adapter = (TracklistAdapter) getListAdapter();
        if (adapter == null) {
            setListAdapter(new TracklistAdapter(this, playlist));
        } else {
            adapter.setPlaylist(playlist);
        }
        updateControls();
    }

    /*
     * A tap on a track plays it.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The service is given this playlist before the PLAY action, because the service looks up
        // TRACK_INDEX in its own playlist; for example, tapping row 2 sends TRACK_INDEX 2.
        if (audioService != null && currentPlaylist != null) {
            currentPlaylist.setCurrentTrack(position);
            audioService.setPlaylist(currentPlaylist);
            startPlayAction(position);
            ((TracklistAdapter) getListAdapter()).notifyDataSetChanged();
        }
        super.onListItemClick(listView, view, position, id);
    }

    private void startPlayAction(int trackIndex) {
        // No SEEK_TO is sent, so a new track starts from its beginning and a paused track the
        // player already holds resumes where it stopped.
        Intent intent = new Intent(audioService.getPlayAction());
        intent.putExtra("com.torroro.com.benjaminfranklin.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.torroro.com.benjaminfranklin.extra.PLAYER_TYPE", audioService.getPlayerType());
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        if (audioService == null) {
            return;
        }
        if (v.getId() == R.id.play) {
            // With no current track (index -1) play starts at track 0.
            startPlayAction((currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                    ? currentPlaylist.getCurrentIndex() : 0);
        } else if (v.getId() == R.id.pause) {
            // The service pauses only if it is playing; otherwise the action does nothing.
            startService(new Intent(audioService.getPauseAction()));
        }
    }

    final boolean isPlaying() {
        return audioService != null && audioService.isPlaying();
    }

    final void setCurrentTimeText(String text) {
        timeView.setText(text);
    }

    final void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
    }

    /*
     * Brings the buttons, the time and the list in step with the player: while playing the seek
     * bar moves each second; while paused the time blinks. A list the player holds too takes its
     * current track.
     */
    final void updateControls() {
        // The player's track index is copied only when the service holds the same playlist, so a
        // skip or completion moves the list's current track too.
        if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
            currentPlaylist.setCurrentTrack(audioService.getTrackIndex());
        }
        // Both loops are stopped and the time is made visible before the new state is applied, so
        // a state that does not blink never starts with a hidden time.
        handler.removeCallbacks(blinkLoop);
        blinkView = null;
        timeView.setVisibility(View.VISIBLE);
        seekBar.removeCallbacks(progressUpdater);
        if (isPlaying()) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            updateProgressText();
            seekBar.post(progressUpdater);
        } else {
            showPlayButton();
            // Only Paused blinks; Stopped and Preparing just show the play button.
            if (audioService != null && audioService.isPaused()) {
                blinkView = timeView;
                blinkVisible = false;
                handler.post(blinkLoop);
            }
        }
        TracklistAdapter adapter = (TracklistAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /*
     * Shows the player's position and the track's duration.
     */
    final void updateProgressText() {
        // Skipped until the player is prepared, since getDuration returns -1 before then. The
        // maximum is set again each time because each track has its own duration.
        if (audioService != null && audioService.isPrepared()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            totalView.setText(DurationFormatter.formatMillis(duration));
            int position = audioService.getPosition();
            seekBar.setProgress(position);
            setCurrentTimeText(DurationFormatter.formatMillis(position));
        }
    }

    /**
     * cacheBound is left unchanged, so onStop still unbinds the cache connection.
     */
    final void onCacheServiceDisconnected() {
        cacheService = null;
    }

    /*
     * Shows the hint that the list scrolls.
     */
    final void showScrollHint() {
        View hint = findViewById(R.id.scroll_hint);
        hint.setVisibility(View.VISIBLE);
        // The fade-in is posted to the hint, so it starts on a later pass of the main loop, after
        // the view has become visible.
        hint.post(new ViewAnimationStarter(hint,
                AnimationUtils.loadAnimation(this, android.R.anim.fade_in)));
    }
}
