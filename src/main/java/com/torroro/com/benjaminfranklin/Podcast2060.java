/*
 * Shows one podcast's episodes in a list and lets the user play, stream, download, share, rewind
 * or inspect them. The playlist is built straight from resource arrays, or, when it is expandable,
 * loaded, expanded and saved by Podcast2060_PlaylistManager, whose results come back as
 * broadcasts. onStart binds the audio player and audio cache services and registers four broadcast
 * receivers, and onStop unbinds and unregisters them, so the service references are only usable
 * between those two calls. Playback commands reach the player as intents built from its action
 * strings. List row positions are shifted by headerOffset to get playlist indices.
 */
package com.torroro.com.benjaminfranklin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List screen for a single podcast that also acts as the click listener for the transport buttons
 * (play, pause, stop, previous, next, repeat). Fields left package-visible are reachable from the
 * helper objects constructed with this activity, such as its connections, receivers and runnables.
 */
public class Podcast2060 extends SherlockListActivity implements View.OnClickListener {

    /**
     * A value of -1 means the theme has not been looked up yet. onCreate resolves it once through
     * ActionBarHelper, and the result is reused for the action bar theme and for the fallback
     * share title.
     */
    int themeIndex = -1;

    // Playback options
    boolean showHeaders = true;
    /**
     * Reread from PodcastPreferences on every onStart, so a change made on the preferences screen
     * applies when this screen becomes visible again.
     */
    private PlaybackMode playbackSource = PlaybackMode.STREAM;

    // For repeat mode messages
    private Toast toast = null;

    // For saving track list position
    private Parcelable listState;

    /**
     * The playlist shown in the list. It stays null until onCreate builds it or the playlist
     * manager delivers it. Many actions check it for null and show an error toast instead of
     * acting.
     */
    Playlist playlist;
    /**
     * Added to a list row position to get a playlist index. It starts at 0 and drops by one for
     * each header view added. With one ad header, row 3 maps to playlist index 2 and the header
     * row itself maps to -1.
     */
    private int headerOffset;
    /**
     * True while the track info dialog is shown. It is saved and restored with the instance state,
     * so the dialog contents and scroll position survive a configuration change.
     */
    boolean showingTrackInfo;

    // For the audio cache service
    AudioCacheService audioCacheService;
    /**
     * cacheConnecting stops a second bind while one is still in flight. onStop clears it together
     * with cacheBound after unbinding.
     */
    private boolean cacheConnecting;
    boolean cacheBound;
    /**
     * Bound player service; null until connected, and set back to null in onDestroy. Uses of it
     * check for null first.
     */
    AudioService audioService;
    boolean playerBound = false;

    // Set while a bind to the audio player service is in progress
    private boolean playerConnecting = false;

    /**
     * These flags gate the ringtone, notification, alarm and share context actions. When a flag is
     * false, the menu handler still consumes the item but does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the action bar.
     */
    private boolean shareEnabled = false;

    // Audio track info
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup for the track info dialog, kept so onDestroy can cancel it.
     */
    MetadataTaskCallback trackInfoTask;
    /**
     * Metadata shown by the track info dialog. A null or empty field hides its heading, separator
     * line and text in onPrepareDialog.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast,
            trackDescription;
    /**
     * View inflated for the track info dialog in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState and applied
     * after layout by RestoreScrollRunnable.
     */
    int trackInfoScrollY;
    boolean trackInfoPending = false;

    // Broadcast receivers
    private Podcast2060_AudioServiceReceiver audioReceiver;
    private Podcast2060_AudioCacheServiceReceiver cacheReceiver;
    private Podcast2060_SetRingtoneReceiver ringtoneReceiver;
    private Podcast2060_PlaylistManagerReceiver playlistReceiver;

    // Playback position views
    SeekBar seekBar;
    TextView timeView;

    // Handler for UI updates
    private final Handler handler = new Handler();

    // For connecting to audio service
    private ServiceConnection playerConnection = new PlayerConnection(this);

    // For connecting to the audio cache service
    private ServiceConnection cacheConnection = new CacheConnection(this);

    private ProgressTimer progressTimer = new ProgressTimer(
            new TaskListener(this));

    // Track title view
    private TextView titleView;

    /**
     * Last status line shown in the track title view. It is kept so it can be saved and put back
     * after a configuration change.
     */
    String statusText;

    // The view shown at the bottom of the play list
    View footerView;

    // Background image
    private ImageView backgroundImage;

    // Refresh action item
    private MenuItem refreshItem;

    /**
     * refreshNeeded decides whether the refresh action stays in the menu, which happens for
     * expandable playlists. refreshPending remembers a spinner request made before the refresh
     * item existed.
     */
    private boolean refreshNeeded;
    private boolean refreshPending;
    private boolean playlistExpandable;
    /**
     * Set when the activity hands off a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Dialog ids for showDialog. Any other id falls through to the superclass in onCreateDialog.
     */
    private static final int DIALOG_SET_RINGTONE_PROGRESS = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int RINGTONE_MENU_OPTIONS = 1;
    /**
     * Context menu group ids. The group picks the action, while the item id carries the raw list
     * row (see onCreateContextMenu and onContextItemSelected), so the values only need to be
     * distinct.
     */
    private static final int NOTIFICATION_MENU_OPTIONS = 2;
    private static final int ALARM_MENU_OPTIONS = 3;
    private static final int SHARE_MENU_OPTIONS = 4;
    private static final int TRACK_INFO_MENU_OPTIONS = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_OPTIONS = 11;
    private static final int DOWNLOAD_MENU_OPTIONS = 12;
    private static final int CANCEL_DOWNLOAD_MENU_OPTIONS = 13;
    private static final int STREAM_MENU_OPTIONS = 14;
    private static final int PLAY_MENU_OPTIONS = 15;
    private static final int PAUSE_MENU_OPTIONS = 16;
    private static final int STOP_MENU_OPTIONS = 17;
    private static final int REWIND_MENU_OPTIONS = 18;
    private static final int DELETE_MENU_OPTIONS = 19;

    /**
     * File name the playlist manager uses when loading, expanding and saving this playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast2060_playlist.json";
    static final String CACHE_FILENAME = "Podcast2060_cache.dat";

    /**
     * Background cache load; cancelled and cleared in onStop.
     */
    CacheLoadTask cacheLoadTask;

    Runnable refreshRunnable = new RefreshRunnable(this);

    /**
     * Constructs the "listening to" text to use when sharing. Determines the
     * text from the passed AudioItem.
     *
     * @param item The AudioItem for the selected track; may be null.
     * @return The "listening to" text, taking into account various combinations
     * of metadata availability.
     */
    private String getListeningText(AudioItem item) {
        // Callers treat an empty result as the signal to fall back to the activity title.
        String result = "";

        if (item == null) {
            return result;
        }
        result = getString(R.string.listening_to);

        // A title is required for the descriptive form; without one, only the URI can be used.
        final String title = item.getTitle();
        if ((title != null) && (title.length() > 0)) {
            result += (" " + title);

            final String artist = item.getArtist();
            final String album = item.getAlbum();
            final String year = item
                    .getYear();
            final boolean haveArtist = (artist != null)
                    && (artist.length() > 0);
            final boolean haveAlbum = (album != null)
                    && (album.length() > 0);
            final boolean haveYear = (year != null)
                    && (year.length() > 0);

            // The parenthesised part lists artist, album and formatted year, skipping missing ones
            // and joining the rest with commas. For example, title "Ep 5", artist "Ann" and no
            // album or year gives the listening_to text, then " Ep 5 (Ann) ", then the item's URI.
            if (haveArtist || haveAlbum || haveYear) {
                result += " (";

                if (haveArtist) {
                    result += artist;

                    if (haveAlbum) {
                        result += (", " + album);
                    }
                    if (haveYear) {
                        // The year string is parsed by DateParser and shown by DateUtils as an
                        // abbreviated date in the device's locale. The same formatting is repeated
                        // in the album-only and year-only branches.
                        result += (", " + DateUtils
                                .formatDateTime(
                                        this,
                                        DateParser.parse(year)
                                                .getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL));
                    }
                } else if (haveAlbum) {
                    result += album;

                    if (haveYear) {
                        result += (", " + DateUtils
                                .formatDateTime(
                                        this,
                                        DateParser.parse(year)
                                                .getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL));
                    }
                } else if (haveYear) {
                    result += DateUtils
                            .formatDateTime(
                                    this,
                                    DateParser.parse(year)
                                            .getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                }

                result += ")";
            }

            if (result.length() > 0) {
                result += " ";
            }

            // The URI is always appended when a title exists, so the shared text points at the
            // episode itself.
            result += item.getUri();

        } else {
            // No title
            final String streamUri = item.getUri();
            // Without a title the text is listening_to plus the URI. With no URI either, an empty
            // string is returned, so callers fall back.
            if (streamUri != null && streamUri.length() > 0) {
                result += " " + item.getUri();
            } else {
                result = "";
            }
        }

        return result;
    }

    private void setRingtone(int position, int ringtoneType) {
        // External storage must be mounted before anything else is tried. Otherwise a toast names
        // the kind of sound that could not be set.
        String state = android.os.Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // SD Card not available; let user know they can't set ringtone
            String typeStr = getRingtoneTypeName(ringtoneType);
            String message = getString(
                    R.string.unable_to_set_no_external_storage, typeStr);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            // The item must come from the attached playlist
            if (playlist != null) {
                AudioItem item = null;
                // position is already a playlist index (shifted by headerOffset). An invalid index
                // leaves item null and leads to the error toast below.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // If this is a live stream, we need to show an error
                    if (item.getSourceType().isLiveStream()) {
                        String type = getRingtoneTypeName(ringtoneType);
                        String message = getString(
                                R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // SetRingtoneService does the actual work from the item, the playlist
                        // folder and the type. Its RINGTONE_SET or ERROR broadcast is caught by
                        // ringtoneReceiver, which onStart registers.
                        Intent serviceIntent = new Intent(this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.torroro.com.benjaminfranklin.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra(
                                "com.torroro.com.benjaminfranklin.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        serviceIntent.putExtra(
                                "com.torroro.com.benjaminfranklin.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    }
                } else {

                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_attached_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /*
     * Must run on UI thread
     */
    void setupListAdapter(final ListView listView) {
        // Builds or refreshes the list adapter for the current playlist, then restores the scroll
        // position saved by savePosition. It is called from onCreate for fixed playlists and from
        // expandPlaylist when building the expanded playlist fails.
        if (listView == null) {
            return;
        }

        // Add the header view, if any, to the top of the list
        if (listView.getAdapter() == null && showHeaders) {
            LayoutInflater inflater = getLayoutInflater();
            View headerView = AdConfig.createAdView(inflater);
            if (headerView != null) {
                getListView().addHeaderView(headerView);
                headerOffset--;
            }
        }

        // If we previously added a footer view, remove it
        if (footerView != null) {
            // The old footer is dropped on every call, and addFooterView puts a fresh one at the
            // end when headers are enabled.
            listView.removeFooterView(footerView);
            footerView = null;
        }

        if (showHeaders) {
            // Wait until the list view is laid out
            ViewTreeObserver observer = listView.getViewTreeObserver();
            // Registers a ListLayoutListener so work that needs the laid-out list runs after
            // layout. isAlive is checked because adding a listener to a dead ViewTreeObserver
            // throws.
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ListLayoutListener(this));
            }
        }

        // The first call creates the adapter; later calls reuse it and swap in the new playlist. A
        // null cache service is not passed on, so an adapter that already has one keeps it.
        if (getListAdapter() == null) {
            setListAdapter(new EpisodeListAdapter(this, playlist,
                    audioCacheService));
        } else {
            EpisodeListAdapter listAdapter = (EpisodeListAdapter) getListAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    listAdapter.setAudioCacheService(audioCacheService);
                }
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the row index and pixel offset written by savePosition. The defaults of 0
            // put the list at the top.
            int index = preferences.getInt("listIndex", 0);
            int top = preferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
        }
    }

    /*
     * Adds the footer view to the end of the list.
     */
    void addFooterView() {
        // Footers exist only in the same mode that adds header ads, and only when AdConfig returns
        // a view.
        if (showHeaders) {
            footerView = AdConfig.createAdView(getLayoutInflater());
            if (footerView != null) {
                getListView().addFooterView(footerView);
            }
        }
    }

    /*
     * Returns true if the cached file for the given URI exists.
     */
    boolean isInCache(String fromUri) {
        // True only when the cache service is bound, the URI is non-empty, and a file exists at
        // the path the service maps the URI to. An empty URI gives false without calling the
        // service.
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getFilePath(fromUri)).exists();
    }

    /*
     * If the audio service plays the same playlist, hands it the new one
     * and sets the current track in it.
     */
    void swapServicePlaylist(Playlist newPlaylist) {
        // Keeps the player service in step when a new copy of a playlist arrives. If the service
        // holds a different playlist, it is left alone. Otherwise the playing track is carried
        // over: the service's own index is kept if its item still matches what is playing; if not,
        // the playing item is looked up in the new playlist, first as an item and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // When the service's playlist is identical to the activity's current one, the
                // index search is skipped and only the player state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // See if the index has a matching item
                    int correctIndex = servicePlaylist.getCurrentIndex();
                    // An index of -1 means there is no current track, and a mismatch means the
                    // index no longer points at the playing item; either case triggers a fresh
                    // lookup.
                    if (correctIndex == -1
                            || !AudioItem.matches(servicePlaylist.getItem(correctIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // If the playing episode moved from index 2 to index 3 after an
                            // expansion, indexOfItem returns 3. If the item is not found that way,
                            // the URI lookup can still match it.
                            correctIndex = newPlaylist.indexOfItem(currentItem);
                            if (correctIndex == -1) {
                                correctIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            correctIndex = -1;
                        }
                    }

                    // If the index is valid, set it in the new playlist
                    if (newPlaylist.isValidIndex(correctIndex)) {
                        newPlaylist.setCurrentTrack(correctIndex);
                    }
                }
                // Copying the service's player state lets the list show the playing or paused
                // state correctly.
                newPlaylist.setPlaybackState(audioService.getPlayerState());
            }

            // Pass the new playlist to the service
            audioService.setPlaylist(newPlaylist);
            // This point is reached even when the service had no playlist, because only a
            // different playlist exits early. Player type 2 is the value this class passes
            // everywhere it hands a playlist to the service.
            audioService.setPlayerType(2);
        }
    }

    /**
     * Maps a RingtoneManager type to its localized label for messages. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }

        return result;
    }

    /**
     * Asks the playlist manager service to expand the playlist in the background. A fresh Playlist
     * with the same id and settings is built, and the resource arrays for files, titles,
     * descriptions and types go along as ids. The manager is told to save after expanding, and
     * playlistReceiver hears the outcome as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.action.EXPAND", null, this,
                Podcast2060_PlaylistManager.class);
        // Repeat is reset to OFF, and shuffle is carried over from getShuffleMode.
        Playlist expandedPlaylist = new PlaylistExpander(
                this)
                .setPlaylistId(
                        "Podcast2060/podcast_playlist_196149_2706_2060")
                .setExpandTrigger(ExpandTrigger.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setEpisodeActivity("com.torroro.com.benjaminfranklin.Podcast2060_Episode")
                .build();
        if (expandedPlaylist != null) {
            intent.putExtra(
                    "com.torroro.com.benjaminfranklin.PlaylistManager.extra.PLAYLIST",
                    expandedPlaylist);

            intent.putExtra(
                    "com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast2060_track_files);
            intent.putExtra(
                    "com.torroro.com.benjaminfranklin.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast2060_track_titles);
            intent.putExtra(
                    "com.torroro.com.benjaminfranklin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast2060_track_descriptions);
            intent.putExtra(
                    "com.torroro.com.benjaminfranklin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast2060_track_types);

            intent.putExtra(
                    "com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME);
            intent.putExtra(
                    "com.torroro.com.benjaminfranklin.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            // The refresh spinner is shown right after the request; the spinner is hidden again by
            // hideRefreshProgress.
            startService(intent);

            // Show the refresh progress
            showRefreshProgress();
        } else {
            // If the builder returns null, the list is rebuilt with whatever playlist is already
            // held.
            Toast.makeText(this, "Unable to expand playlist.",
                    Toast.LENGTH_LONG).show();
            setupListAdapter(getListView());
        }
    }

    /**
     * Shuffle mode comes from the activity's playlist first, then from the player service, then
     * defaults to SEQUENTIAL. The local starts as null, so the lookup always runs.
     */
    final PlaybackOrder getShuffleMode() {
        PlaybackOrder order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.getShuffleMode();
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    final boolean isPlayingPlaylist() {
        // True only when the service is bound and isSamePlaylist says it holds this screen's
        // playlist. Previous and next use it to choose between commanding the player and moving
        // the cursor locally.
        return ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /*
     * Initializes the share intent.
     */
    private Intent buildShareIntent() {
        // The share text comes from the active player's now-playing text and URI if it has them.
        // Failing that, it comes from the playlist's current item via getListeningText, and
        // otherwise from listening_to plus the activity title.
        Intent intent = null;
        String info = "";

        if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is never shared as a title.
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                info = getString(R.string.listening_to) + " ";
                info += title;
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (info.length() > 0) {
                    info += " ";
                }

                info += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            info = getListeningText(playlist.getCurrentItem());
        }

        // Reached when nothing useful came from the player or the playlist, for example when there
        // is no current index.
        if (info.length() == 0) {
            String name = ActionBarHelper.getActivityTitle(this,
                    themeIndex);
            info = getString(R.string.listening_to) + " ";
            info += name;
        }

        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, info);

        return intent;
    }

    /**
     * The spinner replaces the refresh action item. If the menu has not been created yet,
     * refreshPending records the request; onCreateOptionsMenu replays it, and the flag is also
     * saved across configuration changes.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            // Reset refresh pending flag
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears both the spinner and any pending request, so a later menu creation does not bring the
     * spinner back.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        refreshPending = false;
    }

    /**
     * Hands the playlist to the manager service to be written under PLAYLIST_FILENAME, and a
     * PLAYLIST_SAVED broadcast reports completion. onStop calls this only for expandable
     * playlists, and only when no save is already running.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.action.SAVE", null, this,
                Podcast2060_PlaylistManager.class);
        intent.putExtra(
                "com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.torroro.com.benjaminfranklin.PlaylistManager.extra.PLAYLIST",
                playlist);

        startService(intent);
    }

    /*
     * Binds to the audio service unless it is bound or being bound.
     */
    final void bindPlayerService() {
        // playerConnecting blocks a second bind while the first is pending. onStop clears it
        // together with playerBound after unbinding.
        if (!playerBound && !playerConnecting) {
            // Set the connecting flag so that we don't attempt to bind
            // the audio service twice
            playerConnecting = true;
            Intent intent = new Intent("com.torroro.com.benjaminfranklin.audio.action.START");
            intent.putExtra("com.torroro.com.benjaminfranklin.extra.PLAYER_TYPE",
                    2);
            // BIND_AUTO_CREATE starts the service if it is not running, and playerConnection
            // receives the connection callbacks.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Transport buttons. Each one is a no-op when the service it needs is not bound, except
        // previous and next, which can move a playlist without a service.
        if (v == null) {
            return;
        }
        final int id = v.getId();

        // Play hands the current playlist to the service and starts playback at the playlist's
        // current index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService
                        .setPlayerType(2);
                Intent intent = new Intent(
                        audioService.getPlayAction());
                intent.putExtra("com.torroro.com.benjaminfranklin.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex()
                                : 0);
                intent.putExtra("com.torroro.com.benjaminfranklin.extra.PLAYER_TYPE",
                        2);
                startService(intent);

                Analytics.trackEvent("Podcast", "Play", "Podcast2060");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service is playing this playlist, the command goes to the service. Otherwise
            // only the playlist cursor moves, and the list is redrawn to show the new current row.
            if (isPlayingPlaylist()) {
                // Playing
                Intent intent = new Intent(
                        audioService.getPreviousAction());
                startService(intent);
            } else if (playlist != null) {
                // Playlist-only previous
                playlist.previous();
                BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                // Playing
                Intent intent = new Intent(
                        audioService.getNextAction());
                startService(intent);
            } else if (playlist != null) {
                // Playlist-only next
                playlist.next(AdvanceTrigger.MANUAL);
                BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
        } else if (id == R.id.indicator_repeat_box) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a short toast.
            // Without a playlist the cycle starts from OFF.
            final RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            "Repeating current song.");
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            "Repeating all songs.");
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, "Repeat is off.");
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Distinguish context menu items so that the correct item can be
     * changed.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The menu item id holds the raw list row and the group id holds the action, as set in
        // onCreateContextMenu. Adding headerOffset turns the row into a playlist index, so row 4
        // with one header becomes index 3. Every known group sets result to true, even when a flag
        // or null check stops the action, so only unknown groups reach the superclass.
        boolean result = false;
        int menuId;
        int position = item.getItemId();

        // An item id of -1 is treated as no row, and the item goes to the superclass.
        if (position != -1) {
            position += headerOffset;
            menuId = item.getGroupId();
            switch (menuId) {
                case RINGTONE_MENU_OPTIONS:
                    if (canSetRingtone) {
                        setRingtone(position,
                                RingtoneManager.TYPE_RINGTONE);
                    }
                    result = true;
                    break;
                case NOTIFICATION_MENU_OPTIONS:
                    if (canSetNotification) {
                        setRingtone(position,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                    result = true;
                    break;
                case ALARM_MENU_OPTIONS:
                    if (canSetAlarm) {
                        setRingtone(position,
                                RingtoneManager.TYPE_ALARM);
                    }
                    result = true;
                    break;
                case SHARE_MENU_OPTIONS:
                    if (canShare) {
                        Intent intent = null;
                        // Sharing an item uses getListeningText. If that returns an empty string,
                        // the text falls back to listening_to plus the activity title.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            final String info;
                            if (audioItem != null) {
                                info = getListeningText(audioItem);
                                if (info.length() > 0) {
                                    intent = new Intent(
                                            android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT,
                                            info);
                                } else {
                                    // Use place name
                                    String name = ActionBarHelper.getActivityTitle(this,
                                            themeIndex);
                                    intent = new Intent(
                                            android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(
                                            Intent.EXTRA_TEXT,
                                            getString(
                                                    R.string.listening_to)
                                                    + " "
                                                    + name);
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_attached_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                case TRACK_INFO_MENU_OPTIONS:
                    // The item is stored in trackInfoItem, and preparing the progress dialog in
                    // onPrepareDialog starts the metadata lookup for it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                // Download-and-play and plain download differ only in the autoplay flag. The bound
                // cache service is used when present; otherwise a DOWNLOAD intent carries the URI
                // and the AUTOPLAY extra. Non-downloadable items and live streams are ignored.
                case DOWNLOAD_AND_PLAY_MENU_OPTIONS: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.getSourceType().isLiveStream()) {
                                    boolean doneIt = false;
                                    if (audioCacheService != null) {
                                        // The last argument is true here and false in the plain
                                        // download option, matching the AUTOPLAY extra of the
                                        // intent fallback.
                                        audioCacheService
                                                .requestDownload(
                                                        audioItem
                                                                .getUri(),
                                                        false,
                                                        true);
                                        doneIt = true;
                                    }
                                    if (!doneIt) {
                                        String fromUri = audioItem
                                                .getUri();
                                        Intent intent = new Intent(
                                                "com.torroro.com.benjaminfranklin.AudioCache.action.DOWNLOAD");
                                        intent.putExtra(
                                                "com.torroro.com.benjaminfranklin.extra.FROM_URI",
                                                fromUri);
                                        intent.putExtra(
                                                "com.torroro.com.benjaminfranklin.extra.AUTOPLAY",
                                                true);
                                        startService(intent);
                                    }

                                    // Analytics
                                    Analytics.trackEvent("Podcast", "Play",
                                            "Podcast2060");
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case DOWNLOAD_MENU_OPTIONS: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.getSourceType().isLiveStream()) {
                                    boolean doneIt = false;
                                    if (audioCacheService != null) {
                                        audioCacheService
                                                .requestDownload(
                                                        audioItem
                                                                .getUri(),
                                                        false,
                                                        false);
                                        doneIt = true;
                                    }
                                    if (!doneIt) {
                                        String fromUri = audioItem
                                                .getUri();
                                        Intent intent = new Intent(
                                                "com.torroro.com.benjaminfranklin.AudioCache.action.DOWNLOAD");
                                        intent.putExtra(
                                                "com.torroro.com.benjaminfranklin.extra.FROM_URI",
                                                fromUri);
                                        intent.putExtra(
                                                "com.torroro.com.benjaminfranklin.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }

                    result = true;
                    break;
                }
                case CANCEL_DOWNLOAD_MENU_OPTIONS: {
                    // Cancelling needs the bound cache service, because there is no intent
                    // fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }

                    result = true;
                    break;
                }
                case STREAM_MENU_OPTIONS: {
                    // Stream and play share playTrack, which also resumes from the progress stored
                    // for the item.
                    playTrack(position);
                    Analytics.trackEvent("Podcast", "Play", "Podcast2060");
                    result = true;
                    break;
                }
                case PLAY_MENU_OPTIONS: {
                    playTrack(position);
                    Analytics.trackEvent("Podcast", "Play", "Podcast2060");
                    result = true;
                    break;
                }
                case PAUSE_MENU_OPTIONS: {
                    // Pause acts only when the row is the current track of the playlist the
                    // service holds; for any other row the command is ignored. Stop below follows
                    // the same rule.
                    if (audioService != null && playlist != null) {
                        boolean tracking = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentTrack(position)) {
                                tracking = true;
                            }
                        }

                        if (tracking) {
                            audioService
                                    .setPlayerType(2);
                            audioService.setAutoPlay(true);
                            Intent intent = new Intent(
                                    audioService.getPauseAction());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                }
                case STOP_MENU_OPTIONS: {
                    if (audioService != null && playlist != null) {
                        boolean tracking = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentTrack(position)) {
                                tracking = true;
                            }
                        }

                        if (tracking) {
                            audioService
                                    .setPlayerType(2);
                            audioService.setAutoPlay(true);
                            Intent intent = new Intent(
                                    audioService.getStopAction());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                }
                case REWIND_MENU_OPTIONS: {
                    // Rewinding the current track seeks the player to 0 and clears its stored
                    // progress. For any other track only the stored progress is cleared, which
                    // needs the cache service. The list is redrawn whenever something changed, so
                    // the row's progress display resets.
                    boolean needRefresh = false;
                    if (audioService != null && playlist != null) {
                        boolean tracking = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentTrack(position)) {
                                tracking = true;
                            }
                        }

                        if (tracking) {
                            audioService
                                    .setPlayerType(2);
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            needRefresh = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist
                                        .getItemUri(position), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist
                                        .getItemUri(position), 0);
                                needRefresh = true;
                            }
                        }
                    }
                    if (needRefresh) {
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;
                }
                case DELETE_MENU_OPTIONS: {
                    // Delete goes through the cache service when it is bound, and otherwise
                    // through a DELETE intent carrying the item's URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.torroro.com.benjaminfranklin.AudioCache.action.DELETE");
                                intent.putExtra(
                                        "com.torroro.com.benjaminfranklin.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }
            }
        }

        if (!result) {
            // Groups not handled above fall through to the framework handler.
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen and restores dialog and refresh state from a saved bundle. It then
        // either starts loading an expandable playlist through the manager or builds a fixed
        // playlist straight from resources.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Allow the analytics to run
        Analytics.init(this);

        if (themeIndex == -1) {
            // Resolved once per instance. The theme is applied to the action bar here and again in
            // onStart.
            themeIndex = ActionBarHelper.getThemeIndex(this);
        }
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            ActionBarHelper.setHomeEnabled(supportActionBar, false);
            ActionBarHelper.applyTheme(supportActionBar, themeIndex);
        }

        final ListView listView = getListView();
        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);

        // Add the background image and frosting for the list
        boolean haveTrackInfo = false;
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage
                    .setImageResource(R.drawable.podcast2060_background_image);
        }
        final View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        // These keys match those written in onSaveInstanceState; a missing string key comes back
        // null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved pending item or an open dialog both count as track info in progress.
            haveTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text is put straight back into the title view.
                setStatusText(statusText);
            }

            refreshPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // When the manager is not already loading, a new load is started or the fixed playlist is
        // built. While it is loading, for example after a rotation, no second load is started
        // here.
        if (!Podcast2060_PlaylistManager.isLoading(this)) {
            // Before we try loading the playlist, check if this
            // is expandable

            playlistExpandable = Playlist
                    .isExpandable(
                            this,
                            R.array.Podcast2060_track_types,
                            R.array.Podcast2060_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Cached data may be up to a day old, unless track
                // info is being shown
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                // The maximum age passed to the manager is DAY_IN_MILLIS (86,400,000 ms), or 0
                // while track info is being fetched or shown.
                if (showingTrackInfo || haveTrackInfo) {
                    maxAgeMillisecs = 0;
                }

                Intent intent = new Intent(
                        "com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.action.LOAD", null,
                        this, Podcast2060_PlaylistManager.class);
                intent.putExtra("com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
                intent.putExtra("com.torroro.com.benjaminfranklin.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
                startService(intent);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                playlist = new PlaylistExpander(
                        this)
                        .setPlaylistId(
                                "Podcast2060/podcast_playlist_196149_2706_2060")
                        .setTracks(
                                this,
                                R.array.Podcast2060_track_files,
                                R.array.Podcast2060_track_titles,
                                R.array.Podcast2060_track_descriptions,
                                R.array.Podcast2060_track_types)
                        .setExpandTrigger(ExpandTrigger.MANUAL)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setEpisodeActivity("com.torroro.com.benjaminfranklin.Podcast2060_Episode")
                        .build();
                setupListAdapter(listView);
            }
        } else {
            // Only on first launch
            if (savedInstanceState == null) {
                // Expandability is recomputed only on a fresh launch; after recreation the value
                // restored from the bundle is kept.
                playlistExpandable = Playlist
                        .isExpandable(
                                this,
                                R.array.Podcast2060_track_types,
                                R.array.Podcast2060_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Podcast2060_PlaylistManager.isExpanding(this)) {
                // An expansion that is already running gets its spinner back.
                showRefreshProgress();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Builds the long-press menu for one row. Items get the raw list row as id and the action
        // as group, and onContextItemSelected applies headerOffset again. Rows that map outside
        // the playlist, such as the ad header, get no items.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int headerOffsetPosition = info.position + headerOffset;
        boolean tracking = false;

        // Only handle if we have a playlist
        if (playlist != null && playlist.isValidIndex(headerOffsetPosition)) {
            AudioItem item = playlist.getItem(headerOffsetPosition);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without the cache service, only the share option (if allowed) is offered.
            if (audioCacheService != null) {
                DownloadState state;
                // One branch handles a downloadable remote file that is not cached yet; its
                // options depend on the download state. The other branch handles every remaining
                // item with play, pause, stop, rewind and delete options.
                if (item != null && item.isDownloadable() && !item.isLocalFile()
                        && !audioCacheService.isCached(item.getUri())) {
                    // Check if we should download the file
                    boolean shouldDownload = false;
                    String itemFromUri = item.getUri();
                    if (audioCacheService != null) {
                        state = audioCacheService
                                .getStatus(itemFromUri);
                        // Download is offered unless the file is queued, downloading, downloaded
                        // or playing. Download-and-play is also hidden while the file is
                        // streaming.
                        if ((state != DownloadState.QUEUED)
                                && (state != DownloadState.DOWNLOADING)
                                && (state != DownloadState.DOWNLOADED)
                                && (state != DownloadState.PLAYING)) {
                            shouldDownload = true;
                        }
                    }
                    if (shouldDownload) {
                        // Are we streaming?
                        state = audioCacheService
                                .getStatus(item.getUri());
                        if (state != DownloadState.STREAMING) {
                            menu.add(
                                    DOWNLOAD_AND_PLAY_MENU_OPTIONS,
                                    info.position, 0,
                                    R.string.podcast_context_menu_download_and_play);
                        }

                        menu.add(DOWNLOAD_MENU_OPTIONS,
                                info.position, 0,
                                R.string.podcast_context_menu_download);
                    }

                    // Check if they can cancel the download
                    String cancelFromUri = item.getUri();
                    boolean shouldCancelDownload = false;
                    if (audioCacheService != null) {
                        // Cancel is offered only during an active download.
                        if (audioCacheService
                                .getStatus(cancelFromUri) == DownloadState.DOWNLOADING) {
                            shouldCancelDownload = true;
                        }
                    }
                    if (shouldCancelDownload) {
                        menu.add(CANCEL_DOWNLOAD_MENU_OPTIONS,
                                info.position, 0,
                                R.string.podcast_context_menu_cancel_download);
                    }

                    // Check if they can stream
                    boolean shouldStream = false;
                    String fromUri = item.getUri();
                    if (audioCacheService != null) {
                        state = audioCacheService.getStatus(fromUri);
                        // Stream is hidden while the file is streaming, downloading, downloaded or
                        // playing.
                        if (state != DownloadState.STREAMING
                                && state != DownloadState.DOWNLOADING
                                && state != DownloadState.DOWNLOADED
                                && state != DownloadState.PLAYING) {
                            shouldStream = true;
                        }
                    }
                    if (shouldStream) {
                        menu.add(STREAM_MENU_OPTIONS,
                                info.position, 0,
                                R.string.podcast_context_menu_stream);
                    }

                    // Check if they can pause, stop or rewind
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        // tracking means this row is the current track of the playlist the service
                        // holds.
                        if (playlist.isCurrentTrack(headerOffsetPosition)) {
                            tracking = true;
                        }
                    }

                    // Can we pause?
                    if (tracking && audioService.isPlaying()) {
                        menu.add(PAUSE_MENU_OPTIONS,
                                info.position, 0,
                                R.string.podcast_context_menu_pause);
                    }

                    // Can we stop?
                    if (tracking && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        menu.add(STOP_MENU_OPTIONS,
                                info.position, 0,
                                R.string.podcast_context_menu_stop);

                        // Can we rewind?
                        if (audioService != null
                                && audioService
                                .getPosition() > 0) {
                            menu.add(REWIND_MENU_OPTIONS,
                                    info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    } else {
                        // Can we rewind?
                        int currentPosition = audioCacheService.getProgress(item
                                .getUri());
                        if (currentPosition > 0) {
                            menu.add(REWIND_MENU_OPTIONS,
                                    info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    }
                } else {
                    // Allow them to play the item immediately
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentTrack(headerOffsetPosition)) {
                            tracking = true;
                        }
                    }
                    PlayerState playlistState = playlist.getPlayerState();
                    // Play is hidden only for the current track while the playlist reports
                    // Playing. Pause shows while the track is playing or preparing, and stop shows
                    // in any state except Stopped.
                    if (!tracking || playlistState != PlayerState.Playing) {
                        menu.add(PLAY_MENU_OPTIONS,
                                info.position, 0,
                                R.string.podcast_context_menu_play);
                    }

                    if (tracking) {
                        if (playlistState == PlayerState.Playing
                                || playlistState == PlayerState.Preparing) {
                            menu.add(PAUSE_MENU_OPTIONS,
                                    info.position, 0,
                                    R.string.podcast_context_menu_pause);
                        }
                        if (playlistState != PlayerState.Stopped) {
                            menu.add(STOP_MENU_OPTIONS,
                                    info.position, 0,
                                    R.string.podcast_context_menu_stop);
                        }

                        // Can we rewind?
                        if (audioService != null
                                && audioService
                                .getPosition() > 0) {
                            menu.add(REWIND_MENU_OPTIONS,
                                    info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    } else {
                        // Can we rewind?
                        int currentPosition = audioCacheService.getProgress(item
                                .getUri());
                        if (currentPosition > 0) {
                            menu.add(REWIND_MENU_OPTIONS,
                                    info.position, 0,
                                    R.string.podcast_context_menu_rewind);
                        }
                    }

                    // Check if they can delete the cached file
                    if (item != null) {
                        // Delete is offered only when the cache holds the file.
                        if (audioCacheService.isCached(item.getUri())) {
                            menu.add(DELETE_MENU_OPTIONS, info.position,
                                    0, R.string.podcast_context_menu_delete);
                        }
                    }
                }
            }

            // Check for share option
            if (canShare) {
                menu.add(SHARE_MENU_OPTIONS, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the three managed dialogs. Their contents are filled in onPrepareDialog each
        // time one is shown.
        Dialog dialog = null;
        final ProgressDialog pd;

        switch (id) {
            case DIALOG_SET_RINGTONE_PROGRESS:
                dialog = DialogFactory.createProgressDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok,
                                new DialogOkListener(this))
                        .setOnCancelListener(
                                new DialogCancelListener(this)).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The indeterminate progress dialog stays up while onPrepareDialog's lookup runs;
                // ProgressCancelListener handles a user cancel.
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /** Initializes the action bar. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The ShareActionProvider gets its intent only here, at menu creation, so the text
        // reflects the state at that moment.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // ActionBarHelper adds the menu items shared across screens.
        ActionBarHelper.addCommonMenuItems(inflater, menu);

        // refreshItem is kept only when a refresh is needed; otherwise it is nulled, so
        // showRefreshProgress records a pending request instead.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running metadata lookup and clears the background image drawables and the
        // reference to the image view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockListActivity#onListItemClick
     * (android.widget.ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position,
                                   long id) {
        // Converts the row to a playlist index. A header row gives a negative index and opens
        // nothing; any other row opens the episode screen with the index and the whole playlist.
        // CLEAR_TOP removes activities stacked above an existing episode screen.
        int selectedIndex = position + headerOffset;
        if (selectedIndex >= 0) {
            // Show the selected episode
            final Intent episodeIntent = new Intent(this,
                    Podcast2060_Episode.class);
            episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            episodeIntent.putExtra("TRACK_INDEX", selectedIndex);
            episodeIntent.putExtra("PLAYLIST", playlist);
            startActivity(episodeIntent);
        }

        super.onListItemClick(listView, view, position, id);
    }

    /** Responds to user action on the action bar. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here set result to true, and anything else goes to ActionBarHelper, then
        // to the superclass. The repeat items count as handled only when a playlist exists.
        boolean result = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.share:
                startActivity(buildShareIntent());
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction());
                    startService(intent);
                }
                result = true;
                break;
            // The shuffle items are not handled here and fall through to ActionBarHelper.
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.preferences: {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }
            // Refresh saves the scroll position first, so setupListAdapter can restore it from
            // preferences once a playlist is shown again.
            case R.id.refresh:
                // Save the list position so we can restore it later
                savePosition();

                expandPlaylist();

                // Analytics
                Analytics.trackEvent("Podcast", "Refresh", "Podcast2060");
                // The event is tracked twice: once with this podcast's label and once with no
                // label.
                Analytics.trackEvent("Podcast", "Refresh", null);

                result = true;
                break;

            case R.id.goto_current_track:
                // Opens the current track only when the service holds this playlist and a current
                // index exists. onPrepareOptionsMenu uses the same test to set the item's
                // visibility.
                if (playlist != null && audioService != null) {
                    boolean tracking = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        tracking = true;
                    }
                    int trackIndex = playlist.getCurrentIndex();
                    if (tracking && trackIndex != -1) {
                        Intent intent = new Intent(this,
                                Podcast2060_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        intent.putExtra("PLAYLIST", playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.no_current_track_available,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track_available,
                            Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
        }

        // See if we get a result using the frameworks
        if (!result) {
            result = ActionBarHelper.handleOptionsItem(this, item);
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The position is saved on every pause, so the list reopens where it was left.
        savePosition();

        retainingConfig = false;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while showingTrackInfo is set. Each field's heading,
            // separator line and text are shown or hidden together, depending on whether the value
            // is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        // A missing title shows the no_title placeholder rather than hiding the
                        // row.
                        textView.setText(getString(R.string.no_title));
                    }
                }
                View trackInfoHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View trackInfoLine = trackInfoView
                        .findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll after the scroll view has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView
                                    .post(new RestoreScrollRunnable(
                                            this,
                                            scrollView));
                        }
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the lookup that fills the track info. Live
            // streams use RemoteInfoTask on the URI, bundled assets use MetadataExtractTask on a
            // file descriptor, and other items use StreamInfoTask on the URI. The task is kept in
            // trackInfoTask so it can be cancelled.
            if (trackInfoItem != null) {
                AudioItem item = trackInfoItem;
                if (item.getSourceType().isLiveStream()) {
                    trackInfoItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback(
                            this, item);
                    final RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                } else {
                    // Local track
                    trackInfoItem = item;
                    final TrackInfoLoadCallback callback = new TrackInfoLoadCallback(
                            this, item);
                    if (item.isAsset()) {
                        final MetadataExtractTask task = new MetadataExtractTask(
                                callback);
                        trackInfoTask = task;

                        AssetFileDescriptor assetDescriptor = null;
                        AssetManager manager = null;
                        String assetFileName = "";
                        try {
                            // Get the filename of the track
                            assetFileName = item.getUri();

                            // Prepend the folder, if any
                            String folder = playlist.getFolder();
                            // Folder "audio" with URI "ep1.mp3" opens the asset "audio/ep1.mp3"; a
                            // null or empty folder uses the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                assetFileName = folder + "/"
                                        + assetFileName;
                            }

                            // Open the asset
                            manager = getAssets();
                            assetDescriptor = manager.openFd(assetFileName);

                            task.execute(assetDescriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending lookup is cleared and the
                            // error is reported by a runnable posted to the handler, which runs
                            // after onPrepareDialog returns.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                if (handler != null) {
                    // With no item there is nothing to look up, so NullItemRunnable is posted to
                    // run after this method returns.
                    handler.post(new NullItemRunnable(this));
                }

                // Analytics; note this does not capture specific
                // track information
                Analytics.trackEvent("Podcast", "Show Track Info",
                        "Error (AudioItem null)");
            }
        } else if (id == DIALOG_SET_RINGTONE_PROGRESS) {
            DialogFactory.prepareProgressDialog(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem gotoCurrentTrackItem = menu
                .findItem(R.id.goto_current_track);
        // The go-to-current-track item is visible only when the service holds this playlist and it
        // has a current index.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean tracking = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    tracking = true;
                }
                int trackIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible((tracking && (trackIndex != -1)));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // listState is applied in onResume, once the list exists again.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Used once and then cleared, so a later resume keeps the user's own scroll position.
        if (null != listState) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is handing off this instance; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the list scroll, any pending track info item, the dialog state and fields, the
        // refresh flags and the status text, under the keys onCreate reads.
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown. Otherwise the key
        // is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Refresh handling
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Connects what the screen needs while visible: the playback preference, the player and
        // cache service bindings, and four broadcast receivers. Binding and registration are each
        // guarded, so a repeated start does not bind or register twice, and onStop undoes both.
        super.onStart();

        // Track the activity for analytics
        ActivityTracker.onStart(this);

        // Initialize the action bar without waiting for the audio service
        final ActionBar supportActionBar = getSupportActionBar();
        ActionBarHelper.applyTheme(supportActionBar, themeIndex);

        // Initialize the saved preference values
        playbackSource = PodcastPreferences
                .getPlaybackMode(this);

        // Set up the audio player connection
        bindPlayerService();

        // Connect to the audio cache service
        if (!cacheBound && !cacheConnecting) {
            // The flag is set before binding, so a second onStart before the connection arrives
            // does not bind again.
            cacheConnecting = true;
            Intent audioCacheIntent = new Intent(
                    "com.torroro.com.benjaminfranklin.AudioCache.action.START");
            bindService(audioCacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receive broadcasts from the audio cache
        if (cacheReceiver == null) {
            // The cache broadcasts cover download completion, status changes, files already
            // cached, deletion, loading, cancellation and errors.
            IntentFilter filter = new IntentFilter(
                    "com.torroro.com.benjaminfranklin.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.DELETED");
            filter.addAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.LOADED");
            filter.addAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.torroro.com.benjaminfranklin.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Podcast2060_AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // Receive broadcasts from the audio service
        if (audioReceiver == null) {
            // The player broadcasts cover state, now-playing text, position and track changes,
            // plus errors.
            IntentFilter filter = new IntentFilter(
                    "com.torroro.com.benjaminfranklin.broadcast.STATE_CHANGED");
            filter.addAction("com.torroro.com.benjaminfranklin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torroro.com.benjaminfranklin.broadcast.POSITION_CHANGED");
            filter.addAction("com.torroro.com.benjaminfranklin.broadcast.TRACK_CHANGED");
            filter.addAction("com.torroro.com.benjaminfranklin.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Podcast2060_AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Receive broadcasts from the ringtone service
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.torroro.com.benjaminfranklin.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torroro.com.benjaminfranklin.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Podcast2060_SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receive broadcasts from the playlist manager
        if (playlistReceiver == null) {
            // The playlist manager broadcasts cover loaded, not loaded, saved, expanded and error
            // results.
            final IntentFilter filter = new IntentFilter(
                    "com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Podcast2060_PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // For analytics
        Analytics.trackScreen(this, "Podcast");
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockListActivity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();


        // An expandable playlist is written back unless the manager is already saving it.
        if (playlistExpandable
                && !Podcast2060_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel the cache load task
        if (cacheLoadTask != null) {
            // The cache load task is cancelled here because the cache service is unbound below.
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        // Unbind the player service
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerConnecting = false;
        }

        // The adapter's cache service reference is cleared before the cache service is unbound.
        EpisodeListAdapter listAdapter = (EpisodeListAdapter) getListAdapter();
        if (listAdapter != null) {
            listAdapter.setAudioCacheService(null);
        }

        // Unbind from audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnecting = false;
        }

        // Unregister broadcast receivers
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // setStatusText finds the title view by id again when this reference is null.
        titleView = null;
        seekBar = null;

        // Refresh action view
        hideRefreshProgress();

        // Shut down the analytics
        Analytics.close(this);
    }

    /**
     * Stores the text even when the title view cannot be found, so it can still be saved and
     * reapplied later.
     */
    void setStatusText(String text) {
        this.statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Makes trackIndex current in the playlist and hands the playlist to the service with
     * autoplay. It then starts playback at that index, resuming from the progress the cache
     * service stored for the item.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentTrack(trackIndex);
        }

        // The item is read from the list adapter at the same index, to get its URI.
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService
                        .setPlayerType(2);
                audioService.setAutoPlay(true);
                Intent intent = new Intent(
                        audioService.getPlayAction());
                intent.putExtra("com.torroro.com.benjaminfranklin.extra.TRACK_INDEX",
                        trackIndex);

                // Resume from the saved position of the selected track, if any
                if (audioCacheService != null) {
                    int position = audioCacheService.getProgress(item.getUri());
                    // A stored progress of 0 or more becomes the SEEK_TO extra, so 0 starts from
                    // the beginning; a negative value adds no extra.
                    if (position >= 0) {
                        intent.putExtra("com.torroro.com.benjaminfranklin.extra.SEEK_TO", position);
                    }
                }
                startService(intent);

                // Reset the title view so it is looked up again
                titleView = null;

                // Make sure we are bound so we get the callbacks
                if (!playerBound) {
                    // If the activity is not yet bound, the same play intent is used to bind, so
                    // the connection callbacks arrive.
                    playerConnecting = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Writes the first visible row and its top offset. Row 7 scrolled 20 pixels above the list top
     * gives listIndex 7 and listTop -20, which setSelectionFromTop restores exactly. The
     * playlist's player state name and current index are stored too, and commit writes
     * synchronously before returning.
     */
    private void savePosition() {
        // Save current position in case it changes
        int listIndex = getListView().getFirstVisiblePosition();
        View firstRow = getListView().getChildAt(0);
        // An empty list has no first child, so 0 is used.
        int listTop = (firstRow == null) ? 0 : firstRow.getTop();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState()
                            .name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Applies the mode to whichever of the service and the playlist exist, and stores its enum
     * name under REPEAT_MODE in a named preferences file so it persists. A null or empty message
     * shows no toast, which is how the menu items call it.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.torroro.com.benjaminfranklin.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Tell the user if necessary
        if ((message != null) && (message.length() > 0)) {
            // One toast is reused, so quick repeated taps replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

}
