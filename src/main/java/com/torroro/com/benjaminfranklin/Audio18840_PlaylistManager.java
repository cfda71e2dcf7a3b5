/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome as a broadcast with category DEFAULT, and records a status string in private shared
 * preferences. onHandleIntent dispatches on the action. LOAD reads a PlaylistFile and rejects it
 * if it is too old. EXPAND builds a Playlist from four string-array resources through a
 * PlaylistExpander and may then save it. SAVE writes through a PlaylistFile. onStartCommand sees
 * every intent on the main thread before it is queued, so CANCEL can set the volatile flag and
 * cancel the current job while the worker is still busy. The static helpers let other components
 * read the stored status.
 */
package com.torroro.com.benjaminfranklin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The volatile fields below are shared between the main thread (onStartCommand, onDestroy) and the
 * worker thread (onHandleIntent and the helpers it calls).
 */
public class Audio18840_PlaylistManager extends IntentService {
    /**
     * Action strings are matched with equals in onHandleIntent and onStartCommand, so senders must
     * use these exact constants.
     */
    public static final String ACTION_CANCEL =
            "com.torroro.com.benjaminfranklin.Audio18840.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "com.torroro.com.benjaminfranklin.Audio18840.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
            "com.torroro.com.benjaminfranklin.Audio18840.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.torroro.com.benjaminfranklin.Audio18840.PlaylistManager.action.SAVE";

    /**
     * Every broadcast built in this class also carries CATEGORY_DEFAULT, so receivers need a
     * filter that accepts it.
     */
    public static final String BROADCAST_ERROR =
            "com.torroro.com.benjaminfranklin.Audio18840.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.torroro.com.benjaminfranklin.Audio18840.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.torroro.com.benjaminfranklin.Audio18840.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.torroro.com.benjaminfranklin.Audio18840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.torroro.com.benjaminfranklin.Audio18840.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a different prefix from the action and broadcast strings, so senders should
     * always use the constants rather than retyping them.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.torroro.com.benjaminfranklin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.torroro.com.benjaminfranklin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST =
            "com.torroro.com.benjaminfranklin.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID =
            "com.torroro.com.benjaminfranklin.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.torroro.com.benjaminfranklin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.torroro.com.benjaminfranklin.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            "com.torroro.com.benjaminfranklin.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.torroro.com.benjaminfranklin.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String Name = "Audio18840.PlaylistManager";

    /**
     * setStatus writes this preferences file and readStatus reads it, so changing the name makes
     * earlier stored status unreadable.
     */
    private static final String Preferences = "com.torroro.com.benjaminfranklin." + Name;
    /**
     * The value stored under this key is an enum constant name that readStatus parses with
     * valueOf, so renaming a PlaylistStatus constant makes an old stored value throw
     * IllegalArgumentException there.
     */
    private static final String StatusKey = "STATUS";

    public Audio18840_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio18840_PlaylistManager");
    }

    /**
     * Written by onStartCommand on the main thread and read on the worker thread; volatile makes
     * the write visible to the worker without locking.
     */
    private volatile boolean cancelled;
    /**
     * expander and playlistFile hold the job in progress so that onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistFile playlistFile;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loads a playlist from a file.
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        // Returns a playlist only when the read is neither cancelled nor failed and the file is
        // young enough; every other path returns null and leaves a status for the caller to
        // report, except a cancelled read, which leaves LOADING for onHandleIntent to replace.
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the read is cancelled or fails without throwing, null is returned; a failed
                // read sets ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long ageMillis = now - playlistFile.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. For example, with
                    // the one-day default of 86400000 and a file written 25 hours ago, ageMillis
                    // is 90000000, which is greater than the limit, so the result is STALE and
                    // null. A timestamp in the future gives a negative age and is also treated as
                    // STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Saves a playlist to a file.
    private void savePlaylist (Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to the
        // ERROR_SAVING path at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save job replaces the field, so a CANCEL received now marks this save job,
            // although onDestroy leaves it alone while the status is SAVING.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // Saved successfully.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(Audio18840_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio18840_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    // The return keeps a successful save from reaching the error status and
                    // broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for invalid arguments or when save throws IOException; the error broadcast
        // carries ERROR_SAVING because the status is set first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus (PlaylistStatus status) {
        // The field is set before the preferences write, so broadcasts built right after this call
        // see the new value.
        this.status = status;
        // Keep the status in shared preferences so it can be read without a broadcast.
        SharedPreferences sharedPreferences =
                getSharedPreferences(Audio18840_PlaylistManager.Preferences, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Audio18840_PlaylistManager.StatusKey, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before any broadcast that follows it in the same method.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name; the filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError (String filename, String playlistId) {
            // Broadcast the error with the current status.
            Intent intent = new Intent();
            intent.setAction(Audio18840_PlaylistManager.BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio18840_PlaylistManager.EXTRA_STATUS, status.name());
            if (filename != null) {
                intent.putExtra(Audio18840_PlaylistManager.EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                intent.putExtra(Audio18840_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
            }
            sendBroadcast(intent);
    }

    // Static methods ------------------------------------------------------------------------------

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads only the persisted status, so it can be called from any component with a
        // ContextWrapper and does not need a running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both helpers return true
        // during an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // If nothing was ever written under the key, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(Audio18840_PlaylistManager.Preferences, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Audio18840_PlaylistManager.StatusKey)) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(Audio18840_PlaylistManager.StatusKey,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to run on; only a pending or running load is marked
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = JobState.CANCELLED;
        }
        // A pending or running expansion is cancelled whatever the status, so handlers still
        // running after destruction see isCancelled and report CANCELLED_EXPANDING.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String ACTION =  intent.getAction();

            if (ACTION_LOAD.equals(ACTION)) {
                // LOADING is stored before the parameters are checked, so isLoading reports true
                // even for a request that will fail validation.
                setStatus(PlaylistStatus.LOADING);
                // Get the parameters for the operation from the Intent.
                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // Perform the operation.
                if (FILENAME != null && !"".equals(FILENAME)) {
                    Playlist playlist = loadPlaylist(FILENAME, maxAgeMillis);
                    // Any of three cancellation signals counts: the service-wide flag, the file
                    // job's own state, or the expander's state. The expander field may still hold
                    // the job from an earlier EXPAND.
                    if (!cancelled && !(playlistFile != null && playlistFile.isCancelled()) &&
                            !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast based upon what's been loaded.
                                Intent broadcast = new Intent();
                                broadcast.setAction(Audio18840_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra(Audio18840_PlaylistManager.EXTRA_PLAYLIST, playlist);
                                broadcast.putExtra(Audio18840_PlaylistManager.EXTRA_FILENAME, FILENAME);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // Playlist not loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio18840_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(Audio18840_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcast.putExtra(Audio18840_PlaylistManager.EXTRA_FILENAME, FILENAME);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(FILENAME, null);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);
                }
            } else if (ACTION_EXPAND.equals(ACTION)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get the parameters for the operation from the Intent.
                final Playlist PLAYLIST = intent.getParcelableExtra(EXTRA_PLAYLIST);
                Playlist playlist = null;
                if (PLAYLIST != null) {
                    // The id is kept so that the error broadcasts below can name the playlist even
                    // if no expander was made.
                    String playlistId = PLAYLIST.getId();
                    // Missing ids default to 0. getStringArray rejects 0 with
                    // Resources.NotFoundException, so the expansion fails without all four ids.
                    final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, and "".equals(null) is false, so SAVE can
                    // still be true. savePlaylist then rejects the null name and reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    final boolean SAVE = !"".equals(FILENAME) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, PLAYLIST.getId());
                    } else {
                        // Expand the playlist.
                        if (PLAYLIST != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander =
                                        new PlaylistExpander(PLAYLIST.getId(), PLAYLIST.getTitle());
                                // If any of the four resource ids is 0 the arrays are not read,
                                // playlist stays null, and the branch below reports
                                // ERROR_EXPANDING.
                                if (expander != null && FILES_RES_ID != 0 && TITLES_RES_ID != 0
                                        && DESCRIPTIONS_RES_ID != 0 && TRACK_TYPES_RES_ID != 0) {
                                    String[] files = resources.getStringArray(FILES_RES_ID);
                                    String[] titles = resources.getStringArray(TITLES_RES_ID);
                                    String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                    String[] trackTypes = resources.getStringArray(TRACK_TYPES_RES_ID );
                                    // The playlist keeps the original description, current track,
                                    // position and repeat mode; the tracks come only from the four
                                    // resource arrays.
                                    playlist = expander.setDescription(PLAYLIST.getDescription())
                                            .setCurrentTrack(PLAYLIST.getCurrentIndex())
                                            .setPosition(PLAYLIST.getPosition())
                                            .setRepeatMode(PLAYLIST.getRepeatMode())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked first, so a playlist built by an expander that was
                    // cancelled during the build is dropped rather than broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                    // Broadcast playlist expanded.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio18840_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(Audio18840_PlaylistManager.EXTRA_PLAYLIST, playlist);
                            broadcast.putExtra(Audio18840_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see the
                        // expansion before the SAVED or error broadcast for the file.
                        if (SAVE) {
                            savePlaylist(playlist, FILENAME);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // A missing playlist extra gives an error with neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(ACTION)) {
                // SAVING is stored before the arguments are read; savePlaylist replaces it with
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Get the parameters for the operation from the Intent.
                final Playlist PLAYLIST = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // Perform the operation.
                savePlaylist(PLAYLIST, FILENAME);
            } else if (ACTION_CANCEL.equals(ACTION)) {
                // Ignored - cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Intent to be cancelled may be the current Intent for that task.
        if (intent != null) {
            final String ACTION =  intent.getAction();
            if (ACTION_CANCEL.equals(ACTION)) {
                // The flag is never cleared in this class, so once it is set, later LOAD and
                // EXPAND intents handled by the same instance are reported as cancelled.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = JobState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, so it also reaches onHandleIntent,
        // which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
