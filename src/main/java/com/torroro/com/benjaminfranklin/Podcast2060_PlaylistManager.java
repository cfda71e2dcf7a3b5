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
 * Loads, saves, & expands playlists. Static "convenience methods" are provided
 * within this class for commonly-performed operations.
 *
 * The "Status" property is kept updated within this object's various methods,
 * stored in the shared preferences and sent along with error broadcasts.
 */
public class Podcast2060_PlaylistManager extends IntentService {
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistFile playlistStore;
    private volatile PlaylistExpander expander;
    /**
     * Set only by onStartCommand on the main thread and read on the worker thread, so it must stay
     * volatile to be seen there.
     */
    private volatile boolean cancelled;
  
    /**
     * Creates the service with its worker thread name.
     */
    public Podcast2060_PlaylistManager() {
      // IntentService runs all intents on this one worker thread, so LOAD, EXPAND and SAVE never
      // overlap each other.
      super("Podcast2060_PlaylistManager");
    }
    
    /**
     * Loads data from a previously serialized Playlist object.
     *
     * @param filename        the name of the file containing the Playlist object
     * @param maxAgeMilliSecs the maximum age of the playlist file
     * @return a deserialized instance of a Playlist object, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      Playlist playlist = null;
    
      // Each load creates a new store and replaces the field, so cancel and onDestroy act on the
      // latest job.
      this.playlistStore = new PlaylistFile();
      if (this.playlistStore != null) {
        try {
          // The clock is read before loading, so the age is measured from when the load began.
          long currentTimeMilliSecs = System.currentTimeMillis();
          this.playlistStore.load(this, filename);
        
          // A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
          boolean cancelledOrFailed = this.playlistStore.isCancelled() || this.playlistStore.isFailed();
        
          if (!cancelledOrFailed) {
            long fileAgeMilliSecs = currentTimeMilliSecs
                - this.playlistStore.timestamp;
          
            // A max age of zero or less turns the age check off; a timestamp in the future gives a
            // negative age and counts as stale. With the default of 86,400,000 ms, a file 25 hours
            // (90,000,000 ms) old is STALE.
            if (maxAgeMilliSecs <= 0 || (fileAgeMilliSecs >= 0 && fileAgeMilliSecs <= maxAgeMilliSecs)) {
              playlist = this.playlistStore.toPlaylist(this);
              this.setStatus(PlaylistStatus.FRESH);
            } else {
              this.setStatus(PlaylistStatus.STALE);
            }
          } else if (this.playlistStore.isFailed()) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } catch (final FileNotFoundException exception) {
          exception.printStackTrace();
          this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException exception) {
          exception.printStackTrace();
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    
      return (playlist);
    }
  
    /**
     * Saves data from a Playlist object into a serialized representation of it.
     *
     * @param playlist the Playlist object to be serialized
     * @param filename the name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist or a null or empty filename goes straight to ERROR_SAVING.
      if ((playlist != null) && (filename != null) && !("".equals(filename))) {
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new PlaylistFile(
            playlist);
      
        if (this.playlistStore == null) {
          return;
        }
        try {
          this.playlistStore.save(this, filename);
          this.setStatus(PlaylistStatus.SAVED);
        
          Intent intent = new Intent();
          intent.setAction(
              "com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(
              "com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILENAME",
              filename);
        
          this.sendBroadcast(intent);
        
          // Returns so a successful save does not fall through to the error status below.
          return;
        } catch (final IOException exception) {
          exception.printStackTrace();
        }
      }
    
      // Reached on invalid arguments or an IOException during save.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    
    /**
     * commit() writes synchronously, so the static readers see the new status as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
      this.status = status;
    
      SharedPreferences statusPreferences = this
          .getSharedPreferences("com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager",
              Context.MODE_PRIVATE);
      if (statusPreferences != null) {
        SharedPreferences.Editor editor = statusPreferences.edit();
        if (editor != null) {
          editor.putString("STATUS", status.name());
          editor.commit();
        }
      }
    }
  
    /**
     * The STATUS extra carries the current status, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(
          "com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(
          "com.torroro.com.benjaminfranklin.PlaylistManager.extra.STATUS",
          this.status.name());
      if (filename != null) {
        intent.putExtra(
            "com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILENAME",
            filename);
      }
      if (playlistId != null) {
        intent.putExtra(
            "com.torroro.com.benjaminfranklin.PlaylistManager.extra.PLAYLIST_ID",
            playlistId);
      }
    
      sendBroadcast(intent);
    }
    
    /*
     * "Convenience" methods that can be invoked from any other object to check
     * status, etc.
     */
    static boolean isExpanding(ContextWrapper ctxt) {
      return (getStatus(ctxt) == PlaylistStatus.EXPANDING);
    }
    
    /*
     * "Convenience" methods that can be invoked from any other object to check
     * status, etc.
     */
    static boolean isLoading(ContextWrapper ctxt) {
      PlaylistStatus status = getStatus(ctxt);
    
      // EXPANDING also counts as loading.
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /*
     * "Convenience" methods that can be invoked from any other object to check
     * status, etc.
     */
    static boolean isSaving(ContextWrapper ctxt) {
      PlaylistStatus status = getStatus(ctxt);
    
      // EXPANDING counts as saving too, since an expansion can end in a save when
      // SAVE_AFTER_EXPANDING is set.
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /*
     * Reads the last stored status from the shared preferences.
     */
    private static PlaylistStatus getStatus(ContextWrapper ctxt) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
      SharedPreferences statusPreferences = ctxt
          .getSharedPreferences("com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager",
              Context.MODE_PRIVATE);
      if ((statusPreferences != null) && (statusPreferences.contains("STATUS"))) {
        String status = statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored text is not an enum constant name.
        result = PlaylistStatus.valueOf(status);
      }
    
      return (result);
    }
    
    @Override
    public void onCreate() {
      super.onCreate();
    }
    
    @Override
    public void onDestroy() {
      // While saving, the store job is left alone; otherwise a pending or running one is marked
      // cancelled.
      if ((this.status != PlaylistStatus.SAVING) && ((this.playlistStore != null) && ((this.playlistStore
          .isPending()) || (this.playlistStore.isRunning())))) {
        this.playlistStore.state = JobState.CANCELLED;
      }
    
      if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
        this.expander.cancel();
      }
    
      super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
      if (intent != null) {
        final String action = intent.getAction();
        if ("com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.action.LOAD".equals(action)) {
        /*
         * Load a playlist from a file on the service's worker thread.
         */
          setStatus(PlaylistStatus.LOADING);
          String filename = intent.getStringExtra("com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILENAME");
          // Default max age is one day.
          long maxAgeMilliSecs = intent.getLongExtra("com.torroro.com.benjaminfranklin.PlaylistManager.extra.MAX_AGE_MILLISECS",
              DateUtils.DAY_IN_MILLIS);
        
          // A missing or empty filename is reported as ERROR_LOADING without touching the store.
          if ((filename != null) && !("".equals(filename))) {
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          
            /* be sure to update the UI if somebody cancelled the operation */
            if (this.cancelled || ((this.playlistStore != null) && (this.playlistStore
                .isCancelled())) || ((this.expander != null) && (this.expander
                .isCancelled()))) {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            
            } else if (playlist != null) {
              if (playlist != null) {
                Intent buildBroadcast = new Intent();
                buildBroadcast.setAction(
                    "com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.PLAYLIST_LOADED");
                buildBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                buildBroadcast.putExtra(
                    "com.torroro.com.benjaminfranklin.PlaylistManager.extra.PLAYLIST",
                    playlist);
                buildBroadcast.putExtra(
                    "com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILENAME",
                    filename);
              
                sendBroadcast(buildBroadcast);
              }
            } else {
              // The STATUS extra here is NOT_FOUND, STALE or ERROR_LOADING.
              Intent buildIntent = new Intent();
              buildIntent.setAction(
                  "com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              buildIntent.addCategory(Intent.CATEGORY_DEFAULT);
              buildIntent.putExtra(
                  "com.torroro.com.benjaminfranklin.PlaylistManager.extra.STATUS",
                  status.name());
              buildIntent.putExtra(
                  "com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILENAME",
                  filename);
              sendBroadcast(buildIntent);
            }
          
          } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
          }
        } else if ("com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.action.EXPAND".equals(action)) {
        /*
         * Expand a playlist with string array resources on the service's
         * worker thread.
         */
          setStatus(PlaylistStatus.EXPANDING);
        
          Playlist playlist = intent.getParcelableExtra("com.torroro.com.benjaminfranklin.PlaylistManager.extra.PLAYLIST");
          if (playlist != null) {
            // The id is kept so error broadcasts can name the playlist after the playlist
            // reference is set to null.
            String playlistId = playlist.getId();
            /* NOTE: this expects a string array, not an integer array */
            int filesResourceArrayId = intent.getIntExtra(
                "com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILES_RES_ID", 0);
            /* NOTE: this expects a string array, not an integer array */
            int titlesResourceArrayId = intent.getIntExtra(
                "com.torroro.com.benjaminfranklin.PlaylistManager.extra.TITLES_RES_ID", 0);
            /* NOTE: this expects a string array, not an integer array */
            int descriptionsResourceArrayId = intent.getIntExtra(
                "com.torroro.com.benjaminfranklin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            /* NOTE: this expects a string array, not an integer array */
            int trackTypesResourceArrayId = intent.getIntExtra(
                "com.torroro.com.benjaminfranklin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILENAME");
            // A null filename still passes the empty check, so saveAfter can be true; savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfter = (!"".equals(filename)) && (intent
                .getBooleanExtra("com.torroro.com.benjaminfranklin.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false));
          
            if (!(this.cancelled)) {
              if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                  this.expander = new PlaylistExpander(playlist.getId(),
                      playlist.getTitle());
                  // Each resource id defaults to 0 when its extra is missing; getStringArray would
                  // throw Resources.NotFoundException for it, so the expansion fails instead.
                  if ((this.expander != null) && (filesResourceArrayId != 0) && (titlesResourceArrayId != 0)
                      && (descriptionsResourceArrayId != 0) && (trackTypesResourceArrayId != 0)) {
                  /*
                   * Read the string arrays given by the resource ids.
                   */
                    String[] files = resources.getStringArray(
                        filesResourceArrayId);
                    String[] titles = resources.getStringArray(
                        titlesResourceArrayId);
                    String[] descriptions = resources.getStringArray(
                        descriptionsResourceArrayId);
                    String[] trackTypes = resources.getStringArray(
                        trackTypesResourceArrayId);
                  
                    // The existing description, author, image and tracks are copied in first, then
                    // the resource tracks are added.
                    playlist = this.expander.setDescription(playlist.getDescription())
                        .setAuthor(playlist.getAuthor())
                        .setImage(playlist.getImage())
                        .setTracks(playlist.getTracks())
                        .addTracks(files, titles, descriptions, trackTypes).build();
                  } else {
                    playlist = null;
                  }
                } else {
                  playlist = null;
                }
              }
            } else {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist.getId());
              playlist = null;
            }
          
            /* be sure to update the UI if somebody cancelled the operation */
            if ((this.expander != null) && (this.expander.isCancelled())) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            
            } else if (playlist != null) {
              // EXPANDED is set before the broadcast; an optional save afterwards moves the status
              // on to SAVED or ERROR_SAVING.
              setStatus(PlaylistStatus.EXPANDED);
            
              if (playlist != null) {
                Intent buildBroadcast = new Intent();
                buildBroadcast.setAction(
                    "com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                buildBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                buildBroadcast.putExtra(
                    "com.torroro.com.benjaminfranklin.PlaylistManager.extra.PLAYLIST",
                    playlist);
                buildBroadcast.putExtra(
                    "com.torroro.com.benjaminfranklin.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.getId());
              
                sendBroadcast(buildBroadcast);
              }
            
              if (saveAfter) {
                savePlaylist(playlist, filename);
              }
            
            } else if (!(this.cancelled)) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        } else if ("com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.action.SAVE".equals(action)) {
        /*
         * Serialize a playlist to a file on the service's worker thread.
         */
          setStatus(PlaylistStatus.SAVING);
          Playlist playlist = intent
              .getParcelableExtra("com.torroro.com.benjaminfranklin.PlaylistManager.extra.PLAYLIST");
          String filename = intent.getStringExtra("com.torroro.com.benjaminfranklin.PlaylistManager.extra.FILENAME");
          savePlaylist(playlist, filename);
        } else if ("com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.action.CANCEL".equals(action)) {
          /*
           * Cancelling is handled in onStartCommand, which sets a shared flag
           * that the running operations check.
           */
        
        }
      }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      String action = (intent != null) ? intent.getAction() : null;
    
      if (intent != null) {
        // CANCEL is acted on here because onStartCommand runs on the main thread while
        // onHandleIntent is busy on the worker; handling it there would wait behind the job it
        // should stop.
        if ("com.torroro.com.benjaminfranklin.Podcast2060.PlaylistManager.action.CANCEL".equals(action)) {
          this.cancelled = true;
          if (this.playlistStore != null) {
            this.playlistStore.state = JobState.CANCELLED;
          }
        
          if (this.expander != null) {
            this.expander.cancel();
          }
        
          // stopSelf() with no id stops the service even if intents are still queued; onDestroy
          // then cancels any running expander.
          stopSelf();
        }
      }
    
      // Every intent, CANCEL included, still goes to IntentService, which queues it for
      // onHandleIntent one at a time.
      return (super.onStartCommand(intent, flags, startId));
    }
}
