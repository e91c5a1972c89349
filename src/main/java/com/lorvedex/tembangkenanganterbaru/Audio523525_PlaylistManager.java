/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, and reports
 * each outcome as a local broadcast whose action starts with getActionPrefix(). A LOAD intent
 * reads a file through a Playlist.PlaylistLoader, checks its age and keeps the result in a static
 * field. An EXPAND intent builds a larger playlist from that kept playlist plus four resource
 * string arrays, and can save it afterwards. A SAVE intent writes the kept playlist to a file.
 * Each updateStatus call also writes the status to private shared preferences, so static helpers
 * can read it from any context. CANCEL is acted on in onStartCommand on the main thread, where it
 * flags and cancels the active loader or expander.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio523525_PlaylistManager extends IntentService
{
	/**
	 * Holds the most recent status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
	 * name, so callers set it with updateStatus before broadcasting.
	 */
	private volatile PlaylistManagerStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread; savePlaylist also reuses this field for
	 * writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared in this class, so in the same service instance any later
	 * LOAD is reported as CANCELLED_LOADING and any later EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of this service and outlives a destroyed instance
	 * within the process.
	 */
	private static Playlist loadedPlaylist;

	public Audio523525_PlaylistManager()
	{
		super("Audio523525_PlaylistManager");
		this.status = PlaylistManagerStatus.UNKNOWN;
	}

	/**
	 * get the intent action prefix for all actions / broadcasts for this class
	 */
	public static String getActionPrefix()
	{
		return "com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.";
	}

	/**
	 * The extra keys use their own literal prefix rather than getActionPrefix(), so receivers and
	 * senders must use the same literal strings.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent i = new Intent( getActionPrefix() + "action.LOAD", null, context, Audio523525_PlaylistManager.class );

		i.putExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filename );

		//a max age of 0 skips the staleness check
		i.putExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );

		return i;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onCreate runs before any intent is delivered, so every broadcast below can rely on this
		// being set.
		this.broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader field holds the loader from savePlaylist that is doing the
		// write, so it is left untouched here.
		if ( ( this.status != PlaylistManagerStatus.SAVING ) && ( this.loader != null ) )
		{
			if ( this.loader.isPending() || this.loader.isRunning() )
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ( this.expander != null )
		{
			if ( this.expander.isPending() || this.expander.isRunning() )
			{
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/*
	 * load, expand or save a playlist
	 *
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			// Actions are matched by the full prefixed string; an intent with any other action
			// does nothing here.
			if ( ( getActionPrefix() + "action.LOAD").equals( action ) )
			{
				//load a playlist from the given file
				this.updateStatus( PlaylistManagerStatus.LOADING );

				final String filename =
						intent.getStringExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME" );

				// When the extra is missing the limit is one day; createLoadIntent passes 0, which
				// loadPlaylist treats as no limit because it only checks when the limit is above
				// 0.
				final long maxAgeMilliSecs =
						intent.getLongExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS );

				// A missing or empty filename fails before any loader is made; broadcastError adds
				// FILENAME only when it is non-null.
				if ( filename == null || "".equals( filename ) )
				{
					this.updateStatus( PlaylistManagerStatus.ERROR_LOADING );

					this.broadcastError( filename, null );
				}
				else
				{
					Playlist p = this.loadPlaylist( filename, maxAgeMilliSecs );

					// Cancellation is checked after loading returns and wins over the result, so a
					// playlist built before CANCEL arrived is dropped and CANCELLED_LOADING
					// replaces the status loadPlaylist set.
					if ( this.cancelled || ( ( this.loader != null ) && ( this.loader.isCancelled() ) )
							|| ( ( this.expander != null ) && ( this.expander.isCancelled() ) ) )
					{
						this.updateStatus( PlaylistManagerStatus.CANCELLED_LOADING );

						this.broadcastError( filename, null );
					}
					else
					{
						if ( p != null )
						{
							//success, update
							if ( p != null )
							{
								//keep it as the loaded playlist
								Intent i = new Intent();

								i.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
								i.addCategory( Intent.CATEGORY_DEFAULT );

								// Stored before the broadcast goes out so a receiver calling
								// getLoadedPlaylist gets this playlist.
								setLoadedPlaylist( p );

								i.putExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filename );
								i.putExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.PLAYLIST_ID", p.playlistId );

								this.broadcastManager.sendBroadcast( i );
							}
						}
						else
						{
							//unable to load
							Intent i = new Intent();

							// STATUS carries the reason loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							i.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
							i.addCategory( Intent.CATEGORY_DEFAULT );

							i.putExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.STATUS", this.status.name() );
							i.putExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filename );

							this.broadcastManager.sendBroadcast( i );
						}
					}
				}
			}
			else if ( ( getActionPrefix() + "action.EXPAND").equals( action ) )
			{
				Playlist p;

				this.updateStatus( PlaylistManagerStatus.EXPANDING );

				//use this playlist as the base
				p = getLoadedPlaylist();

				// Expansion starts from a playlist kept by an earlier LOAD or EXPAND in this
				// process; without one the final else reports ERROR_EXPANDING.
				if ( p != null )
				{
					final String pId = p.playlistId;
					final int filesId =
							intent.getIntExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILES_RES_ID", 0 );

					final int titlesId =
							intent.getIntExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TITLES_RES_ID", 0 );

					final int descriptionsId =
							intent.getIntExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );

					final int trackTypesId =
							intent.getIntExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

					final String filename =
							intent.getStringExtra(
									"com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME" );

					// A null filename passes this test when the flag is true, but savePlaylist
					// then rejects it and broadcasts ERROR_SAVING.
					final boolean save = ( ( !"".equals( filename ) )
							&& ( intent.getBooleanExtra(
									"com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false ) ) );

					Playlist expanded = null;

					// A CANCEL received earlier in this instance stops the expansion before any
					// resources are read; the return skips all later steps.
					if ( this.cancelled )
					{
						this.updateStatus( PlaylistManagerStatus.CANCELLED_EXPANDING );

						this.broadcastError( null, p.playlistId );

						return;
					}
					else if ( p != null )
					{
						Resources res = this.getResources();

						if ( res != null )
						{
							// The builder starts from the base playlist's id and name, so the
							// expanded playlist keeps that id.
							this.expander = new Playlist.PlaylistExpander( p.playlistId, p.playlistName );

							if ( this.expander != null )
							{
								// The four arrays are read separately and handed to expandFrom as
								// files, titles, descriptions and track types, in that order.
								String[] files = res.getStringArray( filesId );
								String[] titles = res.getStringArray( titlesId );
								String[] descriptions = res.getStringArray( descriptionsId );
								String[] trackTypes = res.getStringArray( trackTypesId );

								//copy the base playlist's properties before expanding the tracks
								this.expander.source = p.source;
								this.expander.shuffleMode = p.shuffleMode;
								this.expander.repeatMode = p.repeatMode;
								this.expander.activityClassName = p.activityClassName;

								expanded = this.expander.expandFrom( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// A cancel that reaches the expander during expandFrom discards even a
					// non-null result.
					if ( ( this.expander != null ) && ( this.expander.isCancelled() ) )
					{
						//cancelled while expanding
						this.updateStatus( PlaylistManagerStatus.CANCELLED_EXPANDING );

						this.broadcastError( null, pId );
					}
					else
					{
						if ( expanded != null )
						{
							//success, update
							this.updateStatus( PlaylistManagerStatus.EXPANDED );

							AudioService.onPlaylistExpanded( expanded );

							if ( expanded != null )
							{
								//keep it as the loaded playlist
								Intent i = new Intent();

								i.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
								i.addCategory( Intent.CATEGORY_DEFAULT );

								// Replacing the kept playlist means a later EXPAND builds on the
								// expanded one and a SAVE writes it.
								setLoadedPlaylist( expanded );

								i.putExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId );

								this.broadcastManager.sendBroadcast( i );
							}

							//save the expanded playlist if requested
							if ( save )
							{
								// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so
								// after a saved expansion the status is no longer EXPANDED.
								this.savePlaylist( expanded, filename );
							}
						}
						else
						{
							//error, expansion failed/null playlist
							this.updateStatus( PlaylistManagerStatus.ERROR_EXPANDING );

							this.broadcastError( null, pId );
						}
					}
				}
				else
				{
					//no pId to return..can't cancel, but really an error
					this.updateStatus( PlaylistManagerStatus.ERROR_EXPANDING );

					// This branch runs only when p is null, so the conditional yields null and no
					// PLAYLIST_ID is sent.
					this.broadcastError(
							null, ( p != null ? p.playlistId : null ) );
				}
			}
			else if ( ( getActionPrefix() + "action.SAVE").equals( action ) )
			{
				//save the loaded playlist
				this.updateStatus( PlaylistManagerStatus.SAVING );

				// Writes whatever playlist is kept; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				savePlaylist(
						getLoadedPlaylist(),
						intent.getStringExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME" ) );
			}
			else if ( ( getActionPrefix() + "action.CANCEL").equals( action ) )
			{
				//action to cancel the current operation
				//handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued for onHandleIntent, so CANCEL can reach
	 * a load or expansion still running on the worker thread.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( ( getActionPrefix() + "action.CANCEL").equals( action ) )
			{
				//action to cancel the current operation
				//handle here
				this.cancelled = true;

				if ( this.loader != null )
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if ( this.expander != null )
				{
					this.expander.cancel();
				}

				// stopSelf asks the service to stop, which leads to onDestroy; the CANCEL intent
				// is still passed on to super below.
				this.stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

	/*
	 * load the playlist
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMilliSecs )
	{
		Playlist toReturn = null;
		// The loader is put in the field before load runs so CANCEL or onDestroy on the main
		// thread can mark it cancelled mid-load.
		Playlist.PlaylistLoader loader = ( this.loader = new Playlist.PlaylistLoader() );

		if ( loader != null )
		{
			try
			{
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();

				loader.load( this, filename );

				//nothing to unmarshal if cancelled or failed
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					//make sure age is fresh enough
					final long age = ( now - loader.lastModified );

					// With a limit of 86,400,000 ms, a file modified 90,000,000 ms before now is
					// STALE; a lastModified later than now gives a negative age and is also STALE.
					if ( ( maxAgeMilliSecs > 0 ) && ( ( age < 0 ) || ( age > maxAgeMilliSecs ) ) )
					{
						this.updateStatus( PlaylistManagerStatus.STALE );

						// Returning null leaves STALE as the status that onHandleIntent puts in
						// PLAYLIST_NOT_LOADED.
						return null;
					}

					toReturn = loader.buildPlaylist( this );

					this.updateStatus( PlaylistManagerStatus.FRESH );

					// AudioService hears of the playlist here, before onHandleIntent checks for
					// cancellation and broadcasts.
					AudioService.onPlaylistLoaded( toReturn );
				}
				else if ( loader.hasFailed() )
				{
					this.updateStatus( PlaylistManagerStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException e )
			{
				this.updateStatus( PlaylistManagerStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();

				this.updateStatus( PlaylistManagerStatus.ERROR_LOADING );
			}
		}

		return toReturn;
	}

	/*
	 * save the playlist passed into the intent to the filename in the intent 
	 */
	private void savePlaylist( Playlist p, String filename )
	{
		// Any null or empty input skips the write and falls through to the error path at the end.
		if ( ( p != null )
				&& ( filename != null )
				&& ( !"".equals( filename ) ) )
		{
			this.updateStatus( PlaylistManagerStatus.SAVING );

			// Reuses the loader field, which is why onDestroy leaves the loader alone while the
			// status is SAVING.
			this.loader = new Playlist.PlaylistLoader( p );

			if ( this.loader != null )
			{
				try
				{
					this.loader.save( this, filename );

					this.updateStatus( PlaylistManagerStatus.SAVED );

					Intent i = new Intent();

					i.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
					i.addCategory( Intent.CATEGORY_DEFAULT );

					i.putExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filename );

					this.broadcastManager.sendBroadcast( i );

					// Returning here skips the error path; a rejected input or an IOException from
					// save reaches it.
					return;
				}
				catch ( IOException e )
				{
					e.printStackTrace();

					//fall out with error processing
				}
			}
		}

		this.updateStatus( PlaylistManagerStatus.ERROR_SAVING );

		this.broadcastError( filename, null );
	}

	/**
	 * STATUS always comes from the current status, while FILENAME and PLAYLIST_ID are added only
	 * when non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent i = new Intent();

		i.setAction( getActionPrefix() + "broadcast.ERROR" );
		i.addCategory( Intent.CATEGORY_DEFAULT );

		i.putExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.STATUS", this.status.name() );

		if ( filename != null )
		{
			i.putExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filename );
		}

		if ( playlistId != null )
		{
			i.putExtra( "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}

		this.broadcastManager.sendBroadcast( i );
	}

	/*
	 * update the status variable and also 
	 * the share preference record
	 */
	private void updateStatus( final PlaylistManagerStatus status )
	{
		// The field is set first, then the same name is persisted; commit() writes synchronously,
		// so readStatus elsewhere sees it once this returns.
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(
				"com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager", Context.MODE_PRIVATE );

		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();

			if ( editor != null )
			{
				editor.putString( "STATUS", status.name() );

				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; stored values come from name() in
	 * updateStatus, so valueOf maps them back to the same constant.
	 */
	static PlaylistManagerStatus readStatus( ContextWrapper wrapper )
	{
		PlaylistManagerStatus toReturn = PlaylistManagerStatus.UNKNOWN;

		SharedPreferences settings = wrapper.getSharedPreferences(
				"com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager", Context.MODE_PRIVATE );

		if ( settings != null )
		{
			if ( settings.contains( "STATUS" ) )
			{
				toReturn = PlaylistManagerStatus.valueOf(
						settings.getString( "STATUS", PlaylistManagerStatus.UNKNOWN.name() ) );
			}
		}

		return toReturn;
	}

	/**
	 * Null until a LOAD or EXPAND succeeds in this process.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist( Playlist loadedPlaylist )
	{
		Audio523525_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component even when
	 * no instance of this service exists.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper ctx )
	{
		final PlaylistManagerStatus status = readStatus( ctx );

		return ( ( status == PlaylistManagerStatus.LOADING )
				|| ( status == PlaylistManagerStatus.EXPANDING ) );
	}

	static boolean isExpanding( ContextWrapper ctx )
	{
		return ( PlaylistManagerStatus.EXPANDING == readStatus( ctx ) );
	}

	static boolean isSavingOrExpanding( ContextWrapper ctx )
	{
		final PlaylistManagerStatus status = readStatus( ctx );

		return ( ( status == PlaylistManagerStatus.SAVING )
				|| ( status == PlaylistManagerStatus.EXPANDING ) );
	}
}
