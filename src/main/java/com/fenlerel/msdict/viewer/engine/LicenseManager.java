/*
 * Adds Android storage and device identification to LicenseManagerBase: the constructor loads
 * saved license state from an app-private file, and store writes it back only when something has
 * changed. The device id is made once from the phone id, the Wi-Fi MAC address or random numbers,
 * then saved with the rest of the state. importRegisteredProduct copies registrations from an
 * older file layout into the current entries.
 */
package com.fenlerel.msdict.viewer.engine;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.fenlerel.registration.MSSNKeyFunctions;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class LicenseManager extends LicenseManagerBase
{
  private static final String OLD_DB_NAME = ".mssnDatabase";
  private static final String SN_DB_NAME = ".reginfo";

  Context _context;

  /**
   * Keeps digits only; "00:1A:2B:3C" becomes "00123".
   */
  private static String filterId( String value )
  {
    StringBuffer buf = new StringBuffer();
    for ( int i = 0; i < value.length(); ++i )
    {
      char a = value.charAt( i );
      if ( a >= '0' && a <= '9' )
        buf.append( a );
    }
    return buf.toString();
  }

  public static String getDeviceId( Context context )
  {
    // The temporary manager loads the saved file, so an existing id is returned; otherwise one is
    // created and stored.
    LicenseManager licenseManager = new LicenseManager( context );
    return licenseManager.getDeviceId();
  }

  String createDeviceId()
  {
    TelephonyManager phoneManager = (TelephonyManager) _context.getSystemService( Context.TELEPHONY_SERVICE );
    if ( phoneManager != null )
    {
      String result = phoneManager.getDeviceId();
      if ( result != null )
        return filterId( result );
    }

    WifiManager wifiManager = (WifiManager) _context.getSystemService( Context.WIFI_SERVICE );
    if ( wifiManager != null )
    {
      String result = wifiManager.getConnectionInfo().getMacAddress();
      if ( result != null )
        return filterId( result );
    }

    // Last fallback: two numbers from 0 to 65534 joined by a dash, such as "812-40177".
    Random random = new Random();
    String result = "";
    result += random.nextInt( 0xFFFF );
    result += "-";
    result += random.nextInt( 0xFFFF );
    return result;
  }

  @Override
  public String getDeviceId()
  {
    String id = super.getDeviceId();
    if ( id == null )
    {
      id = createDeviceId();
      // setDeviceId throws when an id is already set and marks the state dirty, so store below
      // writes the new id.
      super.setDeviceId( id );
      store();
    }
    return id;
  }

  public void importRegisteredProduct( int product, int alternativeProduct, int type )
  {
    // getItem creates the entry if it is absent, which marks the state dirty even when nothing is
    // imported.
    if ( !getItem( product, type ).registered )
      try
      {
        // A missing old file throws FileNotFoundException, an IOException, so the import is
        // skipped.
        FileInputStream file = _context.openFileInput( OLD_DB_NAME );
        try
        {
          DataInputStream stream = new DataInputStream( file );
          try
          {
            // Old layout: a record count, then per record two shorts used here, a short and an int
            // that are skipped, and a registered flag.
            int size = stream.readInt();
            for ( int i = 0; i < size; ++i )
            {
              short bannerId = stream.readShort();
              short oldProduct = stream.readShort();
              stream.readShort();
              stream.readInt();
              boolean registered = stream.readBoolean();

              // The second short must equal type, and the first must equal product or
              // alternativeProduct; since oldProduct equals type, the entry below is the same one
              // checked above.
              if ( registered && type == oldProduct && ( product == bannerId || alternativeProduct == bannerId ) )
              {
                Item item = getItem( product, oldProduct );
                if ( !item.registered )
                {
                  item.registered = true;
                  _dirty = true;
                }
              }
            }
          }
          finally
          {
            stream.close();
          }
        }
        finally
        {
          file.close();
        }
      }
      catch ( IOException e )
      {
        // error discarded
      }
  }

  public void load()
  {
    try
    {
      FileInputStream file = _context.openFileInput( SN_DB_NAME );
      super.load( file );
      file.close();
    }
    catch ( IOException e )
    {
      // discard error
    }
  }

  public void store()
  {
    boolean dirty = isDirty();

    try
    {
      if ( dirty )
      {
        // Mode 0 is Context.MODE_PRIVATE, so the file is replaced and readable only by this app.
        FileOutputStream file = _context.openFileOutput( SN_DB_NAME, 0 );
        try
        {
          super.store( file );
        }
        finally
        {
          file.close();
        }
      }
    }
    catch ( IOException e )
    {
      // discard error;
    }
  }

  public LicenseManager( Context context )
  {
    super( MSSNKeyFunctions.DEVICE_SYMBIAN );

    _context = context;
    // load needs _context, so it runs after the field is set; a missing or unreadable file leaves
    // the state empty.
    load();
  }

}
