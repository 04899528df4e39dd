/*
 * Runs HTTP file downloads on background threads, one Download per target file, and reports
 * progress, completion and failure to a single Observer. DownloadManager keeps the Download
 * objects in a list and finds them by canonical path, so pause, resume and remove act on an entry
 * that download added earlier. Each Download opens a fresh connection in start, and run resumes a
 * partial file with a byte Range request when the file length still equals the count already
 * received. stop disconnects the connection and waits for the thread, which then sees it is no
 * longer current and ends without reporting a failure.
 */
package com.fenlerel.msdict.viewer.engine;

import android.util.Log;

import com.fenlerel.msdict.dictionary.v2.dbimpl.WirelessDictionaryDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;

public class DownloadManager
{
  /**
   * Entries stay in the list after they finish or fail, so resume can restart them; only remove
   * and reset drop them.
   */
  ArrayList<Download> _downloads = new ArrayList<Download>();
  Observer _observer;

  public DownloadManager( Observer observer )
  {
    _observer = observer;
  }

  /**
   * No check for an existing entry with the same file is made; a second call adds another entry,
   * and find returns the earlier one. start may throw from openConnection after the entry is
   * already in the list.
   */
  public void download( URL url, File file ) throws IOException
  {
    Download download = new Download( url, file );
    _downloads.add( download );
    download.start();
  }

  Download find( File file ) throws IOException
  {
    for ( int i = 0; i < _downloads.size(); ++i )
    {
      Download download = _downloads.get( i );
      // Canonical paths let two File objects that spell the same path differently, for example
      // with a "..", match the same entry.
      if ( download._file.getCanonicalPath().equals( file.getCanonicalPath() ) )
        return download;
    }
    return null;
  }

  public boolean isActive( File file ) throws IOException
  {
    Download download = find( file );
    if ( download == null )
      return false;
    else
      return download.isRunning();
  }

  /**
   * Stops each download and waits for its thread, but keeps the entries so resume can continue
   * from the bytes already written.
   */
  public void pause()
  {
    for ( int i = 0; i < _downloads.size(); ++i )
    {
      Download download = _downloads.get( i );
      download.stop();
    }
  }

  public boolean pause( File file ) throws IOException
  {
    Download download = find( file );
    if ( download == null )
    {
      return false;
    }
    else
    {
      download.stop();
      return true;
    }
  }

  /**
   * Only drops the entry; a running download is not stopped here and keeps writing and calling the
   * observer.
   */
  public void remove( File file ) throws IOException
  {
    Download download = find( file );
    if ( download != null )
      _downloads.remove( download );
  }

  public void reset()
  {
    // Stopping first joins every thread before the list is cleared, so no thread keeps running
    // without an entry.
    pause();
    _downloads.clear();
  }

  public boolean resume( File file ) throws IOException
  {
    Download download = find( file );
    if ( download == null )
    {
      return false;
    }
    else
    {
      // start does nothing while the thread is still set, so resuming a running download returns
      // true without starting a second thread.
      download.start();
      return true;
    }
  }

  public class Download implements Runnable
  {
    /**
     * Set by start and cleared by stop or at the end of run, always under the Download's lock;
     * null means no attempt is active.
     */
    HttpURLConnection _connection;
    File _file;
    URL _url;
    boolean _paused = false;
    long _size;
    /**
     * Bytes already written to _file; the next attempt asks the server to begin at this offset.
     */
    long _downloaded = 0;
    /**
     * Last-Modified header from the first reply, compared on each later attempt to detect a
     * changed resource.
     */
    String _lastModified = null;
    Thread _thread = null;

    public Download( URL url, File file )
    {
      _url = url;
      _file = file;
    }

    public synchronized boolean isRunning()
    {
      return _thread != null;
    }

    public void run()
    {
      HttpURLConnection connection;

      synchronized ( this )
      {
        // The connection is copied under the lock because stop may clear the field at any time; if
        // stop ran before this thread got here, the attempt ends silently.
        connection = _connection;
        if ( connection == null )
          return;
      }

      Exception error = null;

      try
      {
        try
        {
          // A partial file is reused only when its length equals the count from the previous
          // attempt; any other length, or a missing file, restarts at zero, and the file is later
          // opened without append and overwritten.
          if ( _file.exists() && _file.length() == _downloaded )
          {
            // Continue download
          }
          else
          {
            _downloaded = 0;
          }

          // With _downloaded 0 the header is "bytes=0-", asking for the whole file; after 5000
          // bytes it is "bytes=5000-".
          connection.setRequestProperty( "Range", "bytes=" + _downloaded + "-" );

          connection.connect();
          int responseCode = connection.getResponseCode();
          if ( responseCode < 200 || responseCode >= 300 )
            throw new IOException( "Invalid server response" );

          // If the Last-Modified value changes between attempts, the partial file is discarded and
          // the attempt fails.
          String lastModified = connection.getHeaderField( "Last-Modified" );
          if ( _lastModified != null )
          {
            if ( !_lastModified.equals( lastModified ) ) // if resource modified
            {
              _file.delete(); // Delete file
              _downloaded = 0;
              _lastModified = null;
              throw new IOException( "Resource is modified" );
            }

            // A resumed request whose reply has no Content-Range means the server ignored the
            // range, and appending its whole body would corrupt the file.
            if ( _downloaded > 0 && connection.getHeaderField( "Content-Range" ) == null )
            {
              throw new IOException( "Unexpected" );
            }
          }
          else
          {
            _lastModified = lastModified;
            // _size is set only on the first attempt and kept for later ranged replies, also when
            // the server sends no Last-Modified. A missing Content-Length makes Long.decode throw,
            // and that is reported as a failure.
            if ( _downloaded == 0 )
              _size = Long.decode( connection.getHeaderField( "Content-Length" ) );
            _observer.onDownloadProgress( _file, _size, _downloaded );
          }

          InputStream stream = connection.getInputStream();

          try
          {
            _file.getParentFile().mkdirs(); // in case they don't exist yet
            // Append mode follows _downloaded, so a resumed attempt adds to the existing bytes and
            // a fresh one truncates the file.
            FileOutputStream out = new FileOutputStream( _file, _downloaded > 0 );

            try
            {
              byte[] buffer = new byte[ 1024 * 256 ];
              while ( true )
              {
                int read = stream.read( buffer );
                if ( read < 0 )
                {
                  // Example: _size 1000 with 600 bytes from an earlier attempt plus 400 now gives
                  // 1000 and finishes; a shorter stream fails here, and the RuntimeException is
                  // caught below like any IOException.
                  if ( _downloaded != _size )
                    throw new RuntimeException( "Invalid file size" );
                  break;
                }
                out.write( buffer, 0, read );
                _downloaded += read;

                _observer.onDownloadProgress( _file, _size, _downloaded );
              }
            }
            finally
            {
              out.close();
            }
          }
          finally
          {
            stream.close();
          }
        }
        finally
        {
          // Disconnect also runs on failure; stop calls disconnect from another thread, which
          // makes the blocked read throw.
          connection.disconnect();
        }
      }
      catch ( Exception e )
      {
        error = e;
      }

      if ( error == null )
      {
        synchronized ( this )
        {
          _thread = null;
          _connection = null;
        }

        Log.d( "MSDICT", "Downloaded finished" );
        _observer.onDownloadFinished( _file );

        return;
      }

      synchronized ( this )
      {
        // When stop or a later start has cleared or replaced _thread, the error came from that
        // interruption, so it is not reported.
        if ( !Thread.currentThread().equals( _thread ) )
          return;

        _thread = null;
        _connection = null;
      }

      // Network-level exceptions are turned into a ServerConnectionException so the observer sees
      // one type for connection problems; other errors are passed on unchanged.
      if ( UnknownHostException.class.isInstance( error ) || BindException.class.isInstance( error ) || ConnectException.class.isInstance( error ) || MalformedURLException.class.isInstance( error ) || NoRouteToHostException.class.isInstance( error ) || PortUnreachableException.class.isInstance( error ) || ProtocolException.class.isInstance( error ) ||
          SocketException.class.isInstance( error ) || SocketTimeoutException.class.isInstance( error ) || UnknownServiceException.class.isInstance( error ) || URISyntaxException.class.isInstance( error ) )
      {
        error = new WirelessDictionaryDB.ServerConnectionException( "TODO: Download Failed" );
      }

      error.printStackTrace();
      Log.d( "MSDICT", "Downloaded failed" );

      _observer.onDownloadFailed( _file, error );
    }

    /**
     * Each start opens a new connection, since an HttpURLConnection serves a single request; the
     * thread runs at minimum priority.
     */
    public synchronized void start() throws IOException
    {
      if ( _thread == null )
      {
        _connection = (HttpURLConnection) _url.openConnection();

        _thread = new Thread( this );
        _thread.setPriority( Thread.MIN_PRIORITY );
        _thread.start();
      }
    }

    public void stop()
    {
      Thread thread;

      synchronized ( this )
      {
        if ( _connection == null )
          return;

        // The thread is taken before the fields are cleared so it can be joined after leaving the
        // lock.
        thread = _thread;

        _connection.disconnect();
        _connection = null;
        _thread = null;
      }
      try
      {
        // Joining outside the lock matters: run takes the same lock before it returns, so waiting
        // while holding it would never end.
        thread.join();
      }
      catch ( InterruptedException e )
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Callbacks run on the download thread, not the caller's thread; totalSize and downloaded are
   * byte counts.
   */
  interface Observer
  {
    void onDownloadProgress( File file, long totalSize, long downloaded );

    void onDownloadFinished( File file );

    void onDownloadFailed( File file, Throwable status );
  }
}
