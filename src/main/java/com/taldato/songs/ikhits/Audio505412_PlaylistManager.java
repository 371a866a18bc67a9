/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist from string-array resources, and saves it, reporting each outcome through
 * local broadcasts. Progress goes through setStatus into both the volatile status field and a
 * private SharedPreferences entry, so the static readStatus helpers can query it without a
 * reference to the service. The latest loaded or expanded Playlist sits in a static field; EXPAND
 * and SAVE act on it, so they depend on an earlier LOAD or EXPAND having set it. CANCEL is acted
 * on in onStartCommand, which marks the running loader and expander cancelled.
 */
package com.taldato.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio505412_PlaylistManager extends IntentService {
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored name is not a LoadStatus constant.
	 */
	static LoadStatus readStatus(ContextWrapper ctx) {
		LoadStatus s = LoadStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("com.taldato.songs.ikhits.Audio505412.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains("STATUS"))) {
        	String status = sp.getString("STATUS", LoadStatus.UNKNOWN.name());
        	s = LoadStatus.valueOf(status);
        }
		return s;
	}
	public static String getActionPrefix() {
		return "com.taldato.songs.ikhits.Audio505412.PlaylistManager.";
	}

	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent assigns them on the worker thread. fileLoader holds the saver during a save,
	 * not only the loader.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Shared across instances and callers. It is assigned after a successful load or expand, and
	 * read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand, then checked after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcaster;

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio505412_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		LoadStatus status = readStatus(ctx);
		return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper ctx) {
		LoadStatus status = readStatus(ctx);
		return ((status == LoadStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		LoadStatus status = readStatus(ctx);
		return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
	}
	
    public Audio505412_PlaylistManager() {
        super("Audio505412_PlaylistManager");
    }

	/**
     * Factory method to make the desired intent for loading a Playlist from a file.
     * 
     * @see LoadStatus
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	// The extras use the same keys that onHandleIntent reads for LOAD.
    	Intent i = new Intent("com.taldato.songs.ikhits.Audio505412.PlaylistManager.action.LOAD", null, ctx, Audio505412_PlaylistManager.class);
    	i.putExtra("com.taldato.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
    	// A max age of 0 accepts a cached Playlist of any age
    	i.putExtra("com.taldato.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
    }
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Calls {@link Playlist.PlaylistFile#load} with the filename
	 * and returns a Playlist wrapping the PlaylistFile if the PlaylistFile was successfully loaded
	 * and is not older than maxAgeMilliSecs.
	 *  
	 * @param filename
	 * @param maxAgeMilliSecs
	 * @return a Playlist wrapping a successfully loaded PlaylistFile, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// A cancelled load sets no status here; onHandleIntent detects it afterwards through
		// isCancelled.
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				long start = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if ((!fileLoader.isCancelled()) && (fileLoader.state != Playlist.PlaylistFile.FileState.FAILED)) {
					long age = start - fileLoader.timestamp;
					// Age is measured from the load start to the file's timestamp. Example: with a
					// one-day limit (86400000) and a file stamped two hours earlier, age is
					// 7200000, so the result is FRESH. A negative age (timestamp after start)
					// counts as STALE unless maxAge is 0 or less.
					if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
						Playlist p = new Playlist(fileLoader, this);
						setStatus(LoadStatus.FRESH);
						
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(p);
						return p;
					} else {
						setStatus(LoadStatus.STALE);
					}
				} else if (fileLoader.state == Playlist.PlaylistFile.FileState.FAILED) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	/**
     * Cancels an unfinished load and a running expansion before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Skipped while SAVING, because fileLoader then holds the file being written rather than a
        // pending load.
        if ((status != LoadStatus.SAVING) && (fileLoader != null) && 
            	((fileLoader.state == Playlist.PlaylistFile.FileState.PENDING) || (fileLoader.state == Playlist.PlaylistFile.FileState.RUNNING))) {
                fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((playlistExpander != null) && 
        	((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
                playlistExpander.cancel();
        }
        super.onDestroy();
    }
	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the service's worker thread and reports
	 * the results through local broadcasts. CANCEL is handled in onStartCommand.
	 * @param intent
	 */
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.taldato.songs.ikhits.Audio505412.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra("com.taldato.songs.ikhits.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is absent. createLoadIntent always sends 0,
				// which accepts any age.
				final long maxAge = intent.getLongExtra("com.taldato.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. An expander left
					// cancelled by an earlier EXPAND also counts.
					if (cancelled || (((fileLoader != null)) && (fileLoader.isCancelled()))
							|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p == null) {
						// Broadcast to the Activity that the Playlist was not loaded
						final Intent replyIntent = new Intent();
						replyIntent.setAction("com.taldato.songs.ikhits.Audio505412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist set: NOT_FOUND, STALE or
						// ERROR_LOADING.
						replyIntent.putExtra("com.taldato.songs.ikhits.PlaylistManager.extra.STATUS", status.name());
						replyIntent.putExtra("com.taldato.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
						localBroadcaster.sendBroadcast(replyIntent);
					} else {
						// Create an Intent to notify the Activity of the Playlist being loaded.
						if (p != null) {
							Intent replyIntent = new Intent();
							replyIntent.setAction("com.taldato.songs.ikhits.Audio505412.PlaylistManager.broadcast.PLAYLIST_LOADED");
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
							currentPlaylist = p;
							replyIntent.putExtra("com.taldato.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
							replyIntent.putExtra("com.taldato.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", p.id);
							localBroadcaster.sendBroadcast(replyIntent);
						}
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			
			} else if ("com.taldato.songs.ikhits.Audio505412.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Works on a snapshot of the static playlist. If there is none, it reports
				// ERROR_EXPANDING with neither a filename nor an id.
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					// Each missing resource-id extra defaults to 0, and each id is passed straight
					// to getStringArray.
					final int filesResId = intent.getIntExtra("com.taldato.songs.ikhits.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.taldato.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.taldato.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.taldato.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.taldato.songs.ikhits.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this check, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename))
							&& intent.getBooleanExtra("com.taldato.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist p;
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						p = null;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies the source's metadata, expands the four resource
							// arrays, and build() produces the new Playlist.
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
							if (playlistExpander != null) {
									playlistExpander.title = source.title;
									playlistExpander.category = source.category;
									playlistExpander.description = source.description;
									playlistExpander.notes = source.notes;
									p = playlistExpander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
											res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId))
											.build();
							} else {
								p = null;
							}
						} else {
							p = null;
						}
					} else {
						p = null;
					}
					// Checked after expand() returns, so a cancel that arrives mid-expansion
					// reports CANCELLED_EXPANDING and skips the save. The id was captured from the
					// source before expanding.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (p != null) {
							setStatus(LoadStatus.EXPANDED);
							
							// Same order as a load: AudioService first, then currentPlaylist is
							// assigned, then the PLAYLIST_EXPANDED broadcast.
							AudioService.onPlaylistExpanded(p);
							// Create an Intent to notify the Activity of the Playlist being expanded.
							if (p != null) {
								Intent replyIntent = new Intent();
								replyIntent.setAction("com.taldato.songs.ikhits.Audio505412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
								currentPlaylist = p;
								replyIntent.putExtra("com.taldato.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", p.id);
								localBroadcaster.sendBroadcast(replyIntent);
							}
							
							
						} else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						
						// The save runs synchronously on the same worker thread after the expanded
						// broadcast. It moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED is overwritten.
						if ((p != null) && saveAfterExpand) {
							savePlaylist(p, filename);
						}
						
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.taldato.songs.ikhits.Audio505412.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(LoadStatus.SAVING);
				// Writes whatever the static field holds at this moment. If it is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra("com.taldato.songs.ikhits.PlaylistManager.extra.FILENAME");

				savePlaylist(p, filename);
			} else if ("com.taldato.songs.ikhits.Audio505412.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling the service is done differently as onStartCommand will
				// set cancelled true, will stop the Playlist expander and loader and stop the whole service.
			}
		}
	}

	/**
	 * The field feeds broadcast extras, and the preference feeds readStatus. commit() writes
	 * synchronously, so a readStatus call right after this returns sees the new value.
	 */
	private void setStatus(LoadStatus s) {
		this.status = s;
		saveStatus("STATUS", s);
	}
	private void saveStatus(String key, LoadStatus s) {
		SharedPreferences sp = getSharedPreferences("com.taldato.songs.ikhits.Audio505412.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
        	SharedPreferences.Editor e = sp.edit();
        	if (e != null) {
        		e.putString(key, s.name());
        		e.commit();
        	}
		}
	}
	private void broadcastPlaylistSaved(final String filename) {
    	Intent replyIntent = new Intent();
    	replyIntent.setAction("com.taldato.songs.ikhits.Audio505412.PlaylistManager.broadcast.PLAYLIST_SAVED");
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra("com.taldato.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(replyIntent);
	}
	/**
	 * The STATUS extra comes from the current status field, which is why every caller calls
	 * setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent replyIntent = new Intent();
		replyIntent.setAction("com.taldato.songs.ikhits.Audio505412.PlaylistManager.broadcast.ERROR");
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra("com.taldato.songs.ikhits.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			replyIntent.putExtra("com.taldato.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			replyIntent.putExtra("com.taldato.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcaster.sendBroadcast(replyIntent);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so the cancel takes
		// effect while the worker is still busy with an earlier intent. super still queues the
		// CANCEL, and onHandleIntent does nothing with it.
		if ((intent != null) && ("com.taldato.songs.ikhits.Audio505412.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(LoadStatus.SAVING);
			// The writer is stored in fileLoader, and that shared use is why onDestroy leaves it
			// alone while the status is SAVING.
			Playlist.PlaylistFile playlistFile = new Playlist.PlaylistFile(playlist);
			fileLoader = playlistFile;
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
}
