/*
 * Tracks a license entry per product and site pair, each with a registered flag and a trial expiry
 * time, and validates keys against the device type and device id. Keys are decoded and checked by
 * MSSNKeyFunctions; a key for a bundle registers every entry listed for that bundle in _bundles.
 * Lookups through getItem create missing entries with a seven-day trial, and each change sets
 * _dirty so the subclass knows to save. load and store read and write the entries and device id in
 * one binary layout, written as version 2.
 */
package com.fenlerel.msdict.viewer.engine;

import com.fenlerel.IntRef;
import com.fenlerel.registration.MSSNKeyFunctions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

class LicenseManagerBase
{
  private static final short PONS_KOMPAKT_BUNDLE_PROD_ID = 32;
  private static final short OXFORD_REFERENCE_SUITE_BUNDLE_PROD_ID = 11;
  private static final short OLD_BUNDLE_PROD_ID = 12;
  private static final short OXFORD_BILINGUAL_SUITE_BUNDLE_PROD_ID = (short) 247;
  private static final short OXFORD_POCKET_ENGLISH_THESAURUS_BUNDLE_PROD_ID = 35;
  private static final short OXFORD_CONCISE_ENGLISH_THESAURUS_BUNDLE_PROD_ID = 34;
  private static final short OXFORD_CONCISE_AMERICAN_THESAURUS_BUNDLE_PROD_ID = 40;
  private static final short OXFORD_CONCISE_MULTILANGUAGE_PACK_BUNDLE_PROD_ID = 52;
  private static final short COLLINS_ENGLISH_THESAURUS_BUNDLE_PROD_ID = 236;
  private static final short VOX_GENERAL_THESAURUS_BUNDLE_PROD_ID = 231;
  private static final short VOX_MANUAL_THESAURUS_BUNDLE_PROD_ID = 231;

  // Each row: dictionary product, dictionary site, bundle product, bundle site
  //@formatter:off
  private static final short _bundles[][] = new short[][]{
    
      {31, 3, PONS_KOMPAKT_BUNDLE_PROD_ID, 0}, 
      {31, 4, PONS_KOMPAKT_BUNDLE_PROD_ID, 0}, 
      
      {9, 1, OXFORD_REFERENCE_SUITE_BUNDLE_PROD_ID, 0}, 
      {9, 1, OXFORD_BILINGUAL_SUITE_BUNDLE_PROD_ID, 0},
      {9, 1, OXFORD_POCKET_ENGLISH_THESAURUS_BUNDLE_PROD_ID, 0},
      {9, 2, OXFORD_REFERENCE_SUITE_BUNDLE_PROD_ID, 0},
      {9, 3, OXFORD_REFERENCE_SUITE_BUNDLE_PROD_ID, 0},
      {9, 4, OXFORD_REFERENCE_SUITE_BUNDLE_PROD_ID, 0},
      
      {9, 5, OXFORD_BILINGUAL_SUITE_BUNDLE_PROD_ID, 0},
      {9, 6, OXFORD_BILINGUAL_SUITE_BUNDLE_PROD_ID, 0},
      
      {25, 1, OLD_BUNDLE_PROD_ID, 0},
      {25, 2, OLD_BUNDLE_PROD_ID, 0},
      {25, 3, OLD_BUNDLE_PROD_ID, 0},
       
      {16, 1, OXFORD_BILINGUAL_SUITE_BUNDLE_PROD_ID, 0},
      {16, 2, OXFORD_BILINGUAL_SUITE_BUNDLE_PROD_ID, 0},
      
      {9, 7, OXFORD_REFERENCE_SUITE_BUNDLE_PROD_ID, 0},
      
      {24, 1, OXFORD_POCKET_ENGLISH_THESAURUS_BUNDLE_PROD_ID, 0},
      {24, 1, OXFORD_CONCISE_ENGLISH_THESAURUS_BUNDLE_PROD_ID, 0},
      {16, 3, OXFORD_CONCISE_ENGLISH_THESAURUS_BUNDLE_PROD_ID, 0},
      
      {39, 2, OXFORD_CONCISE_AMERICAN_THESAURUS_BUNDLE_PROD_ID, 0},
      {39, 3, OXFORD_CONCISE_AMERICAN_THESAURUS_BUNDLE_PROD_ID, 0},
      
      // Oxford Concise Multi-Language package
      {16, 3, OXFORD_CONCISE_MULTILANGUAGE_PACK_BUNDLE_PROD_ID, 0},
      {16, 4, OXFORD_CONCISE_MULTILANGUAGE_PACK_BUNDLE_PROD_ID, 0},
      {16, 5, OXFORD_CONCISE_MULTILANGUAGE_PACK_BUNDLE_PROD_ID, 0},
      {16, 6, OXFORD_CONCISE_MULTILANGUAGE_PACK_BUNDLE_PROD_ID, 0},
      {24, 2, OXFORD_CONCISE_MULTILANGUAGE_PACK_BUNDLE_PROD_ID, 0},
      
      {16, 3, 244, 0},
      {24, 1, 244, 0},
      {56, 0, 244, 0},
      
      {9, 1, 244, 1},
      {24, 1, 244, 1},
      {56, 1, 244, 1},
      
      {9, 1, 244, 2},
      {9, 5, 244, 2},
      {9, 6, 244, 2},
      {16, 1, 244, 2},
      {16, 2, 244, 2},
      {56, 1, 244, 2},
      
      {16, 3, 244, 3},
      {16, 4, 244, 3},
      {16, 5, 244, 3},
      {16, 6, 244, 3},
      {24, 2, 244, 3},
      {56, 0, 244, 3},
      
      {16, 3, 244, 4},
      {56, 0, 244, 4},
      {16, 6, 244, 5},
      {56, 0, 244, 5},
      {16, 5, 244, 6},
      {56, 0, 244, 6},
      {24, 2, 244, 7},
      {56, 0, 244, 7},
      
      {16, 4, 243, 0},
      {56, 0, 243, 0},
      {39, 2, 243, 1},
      {39, 3, 243, 1},
      {56, 0, 243, 1},
      {39, 2, 243, 2},
      {56, 0, 243, 2},
      {24, 1, 243, 3},
      {56, 1, 243, 3},
      {39, 3, 243, 4},
      {56, 1, 243, 4},
      {9, 1, 243, 5},
      {56, 1, 243, 5},
      {16, 1, 243, 6},
      {56, 1, 243, 6},
      {9, 5, 243, 7},
      {56, 1, 243, 7},
      
      {24, 4, 242, 0},
      {56, 1, 242, 0},
      {9, 6, 242, 1},
      {56, 1, 242, 1},
      {24, 6, 242, 2},
      {56, 1, 242, 2},
      {16, 2, 242, 3},
      {56, 1, 242, 3},
      {24, 3, 242, 4},
      {56, 1, 242, 4},
      {39, 4, 242, 5},
      {56, 1, 242, 5},
      {39, 1, 242, 6},
      {56, 1, 242, 6},
      {16, 7, 242, 7},
      {56, 2, 242, 7},
      
      // Collins Pakage
      {62, 1, COLLINS_ENGLISH_THESAURUS_BUNDLE_PROD_ID, 0},
      {39, 5, COLLINS_ENGLISH_THESAURUS_BUNDLE_PROD_ID, 0},
      
      {66, 0, VOX_GENERAL_THESAURUS_BUNDLE_PROD_ID, 3},
      {66, 2, VOX_GENERAL_THESAURUS_BUNDLE_PROD_ID, 3},
      
      {66, 1, VOX_MANUAL_THESAURUS_BUNDLE_PROD_ID, 4},
      {66, 2, VOX_MANUAL_THESAURUS_BUNDLE_PROD_ID, 4},
  };
  //@formatter:on

  static class Item
  {
    /**
     * product and site together form the lookup key used by getItem.
     */
    int product;
    int site;
    boolean registered = false;
    /**
     * Expiry in milliseconds since the epoch; for a new entry it is creation time plus seven days.
     */
    long expire_time = 0;

    public Item( int paramProduct, int paramSite )
    {
      product = paramProduct;
      site = paramSite;
    }
  }

  /**
   * Set at most once through setDeviceId; when non-null, keys must carry its hash.
   */
  String _deviceId = null;
  /**
   * Set by each change to the entries or the id; the subclass checks it before writing the file.
   */
  boolean _dirty = false;
  /**
   * Holds Item objects, searched linearly by product and site.
   */
  Vector _items = new Vector();

  /**
   * Bit mask matched against the device bits decoded from a key.
   */
  int _deviceType;

  LicenseManagerBase( int deviceTypeMask )
  {
    _deviceType = deviceTypeMask;
  }

  public boolean checkKey( int product, int type, String key )
  {
    // The IntRefs receive the fields that CheckKey decodes from the key.
    IntRef licenseBundle = new IntRef();
    IntRef licenseType = new IntRef();
    IntRef licenseSite = new IntRef();
    IntRef licenseDevice = new IntRef();
    IntRef licenseDeviceHash = new IntRef();

    MSSNKeyFunctions.Key licenseKey = MSSNKeyFunctions.GetKey( key );
    if ( licenseKey == null )
      return false;

    if ( !MSSNKeyFunctions.CheckKey( licenseKey, licenseBundle, licenseType, licenseSite, licenseDevice, licenseDeviceHash ) )
      return false;

    // A key passes when at least one of its device bits is also set in _deviceType.
    if ( ( licenseDevice.value & _deviceType ) == 0 )
      return false;

    if ( _deviceId != null ) // in Desktop it should be null
    {
      // With a device id set, the key's hash must equal the hash generated from that id; without
      // one this check is skipped.
      if ( licenseDeviceHash.value != MSSNKeyFunctions.GenerateHash( _deviceId ) )
        return false;
    }

    // Only the low three bits of type are compared; type 9 becomes 1 and type 8 becomes 0.
    if ( licenseType.value != ( type & 0x07 ) )
      return false;

    // The key's bundle field must equal product itself; membership in a bundle is not considered
    // here, unlike in register.
    if ( licenseBundle.value != product )
      return false;

    return true;
  }

  String getDeviceId()
  {
    return _deviceId;
  }

  /**
   * Never returns null: an absent pair gets a new entry with a seven-day trial, which is added and
   * marks the state dirty, so even read-only calls such as isRegistered can change what is saved.
   */
  Item getItem( int product, int site )
  {
    for ( int i = 0; i < _items.size(); ++i )
    {
      Item item = (Item) _items.elementAt( i );
      if ( item.product == product && item.site == site )
        return item;
    }

    Item item = new Item( product, site );
    item.expire_time = new Date().getTime();
    item.expire_time += 7L/* TRIAL_DAYS */* DAY_IN_MILISECONS;
    _items.addElement( item );
    _dirty = true;
    return item;
  }

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening to long.
   */
  static final long DAY_IN_MILISECONS = 24 * 60 /* minutes */* 60 /* seconds */* 1000 /* miliseconds */;
  static final int TRIAL_DAYS = 7;

  /**
   * Returns whole days left, rounded up, or 0 once expired.
   */
  public int getValidityPeriod( int product, int site )
  {
    Item item = getItem( product, site );
    long now = System.currentTimeMillis();

    if ( item.expire_time < now )
      return 0;

    // An expiry more than seven days ahead is pulled in to exactly seven days from now and marked
    // for saving.
    if ( item.expire_time > now + 7L/* TRIAL_DAYS */* DAY_IN_MILISECONS )
    {
      item.expire_time = now + 7L/* TRIAL_DAYS */* DAY_IN_MILISECONS;
      _dirty = true;
    }

    // Rounds up: 1 ms left gives 0 / DAY + 1 = 1; exactly one day left gives (DAY - 1) / DAY + 1 =
    // 1; one day and 1 ms gives 2. When expire_time equals now, -1 / DAY truncates to 0, giving 1.
    return (int) ( ( item.expire_time - now - 1 ) / DAY_IN_MILISECONS + 1 );
  }

  /**
   * True only when one row matches all four values: the first two arguments against the first two
   * columns and the last two against the last two columns.
   */
  boolean isDictInBundle( int bundleProductId, int bundleDictId, int dictProductId, int dictId )
  {
    for ( int i = 0; i < _bundles.length; ++i )
      if ( bundleProductId == _bundles[ i ][ 0 ] && bundleDictId == _bundles[ i ][ 1 ] && dictProductId == _bundles[ i ][ 2 ] && dictId == _bundles[ i ][ 3 ] )
        return true;

    return false;
  }

  public boolean isDirty()
  {
    return _dirty;
  }

  public boolean isRegistered( int product, int site )
  {
    // Product 0 counts as registered without creating an entry.
    if ( product == 0 )
      return true;

    return getItem( product, site ).registered;
  }

  public void load( InputStream file )
  {
    // Entries are cleared first, so a file that fails midway leaves only the entries read before
    // the error.
    _items.removeAllElements();

    DataInputStream stream = new DataInputStream( file );

    try
    {
      // Version 1 files end after the entries; above version 1 a flag and, if set, the device id
      // follow. With version 1, _deviceId keeps its current value.
      int version = stream.readInt();
      int count = stream.readInt();
      for ( int i = 0; i < count; ++i )
      {
        int product = stream.readInt();
        int site = stream.readInt();

        Item item = new Item( product, site );
        item.registered = stream.readBoolean();
        item.expire_time = stream.readLong();
        _items.addElement( item );
      }

      if ( version > 1 )
      {
        boolean deviceId = stream.readBoolean();
        if ( deviceId )
          _deviceId = stream.readUTF();
      }
    }
    catch ( IOException e )
    {
      // discard error
    }
  }

  /**
   * Creates the entry if needed; its trial expiry is left unchanged.
   */
  public void register( int product, int site )
  {
    Item item = getItem( product, site );
    item.registered = true;
    _dirty = true;
  }

  /**
   * Applies the same key checks as checkKey, then registers either a single entry or every member
   * of a bundle.
   */
  public boolean register( int nproduct, int nsite, int ntype, String key )
  {
    IntRef licenseBundle = new IntRef();
    IntRef licenseType = new IntRef();
    IntRef licenseSite = new IntRef();
    IntRef licenseDevice = new IntRef();
    IntRef licenseDeviceHash = new IntRef();
    MSSNKeyFunctions.Key licenseKey = MSSNKeyFunctions.GetKey( key );
    if ( licenseKey == null )
      return false;

    if ( !MSSNKeyFunctions.CheckKey( licenseKey, licenseBundle, licenseType, licenseSite, licenseDevice, licenseDeviceHash ) )
      return false;

    if ( ( licenseDevice.value & _deviceType ) == 0 )
      return false;

    if ( _deviceId != null ) // in Desktop it should be null
    {
      if ( licenseDeviceHash.value != MSSNKeyFunctions.GenerateHash( _deviceId ) )
        return false;
    }

    // Direct match: the key's type equals the low three bits of ntype and its bundle equals nsite
    // or nproduct; the entry registered is the one keyed by nsite and ntype.
    if ( licenseType.value == ( ntype & 0x07 ) && ( licenseBundle.value == nsite || licenseBundle.value == nproduct ) )
    {
      register( nsite, ntype );
      return true;
    }

    // Otherwise a row (nsite, ntype, key bundle, key type) must exist in _bundles, and then all
    // rows for that bundle are registered.
    if ( isDictInBundle( nsite, ntype, (int) licenseBundle.value, (int) licenseType.value ) )
    {
      registerBundle( (int) licenseBundle.value, (int) licenseType.value );
      return true;
    }

    return false;
  }

  /**
   * Each row whose last two columns match gets the pair in its first two columns registered; for
   * example 243 and 1 register (39, 2), (39, 3) and (56, 0). A pair listed under several bundles
   * is registered by any of them.
   */
  void registerBundle( int nsite, int ntype )
  {
    for ( int i = 0; i < _bundles.length; ++i )
      if ( nsite == _bundles[ i ][ 2 ] && ntype == _bundles[ i ][ 3 ] )
      {
        Item item = getItem( _bundles[ i ][ 0 ], _bundles[ i ][ 1 ] );
        item.registered = true;
        _dirty = true;
      }
  }

  /**
   * Write-once: a second call throws, so an id once set is never replaced.
   */
  void setDeviceId( String id )
  {
    if ( _deviceId != null )
      throw new RuntimeException( "_deviceId MUST be null" );
    _deviceId = id;
    _dirty = true;
  }

  void store( OutputStream file ) throws IOException
  {
    DataOutputStream stream = new DataOutputStream( file );
    // Always writes version 2, so the device id flag is written even with no id set, matching what
    // load reads for versions above 1.
    stream.writeInt( 2 );
    stream.writeInt( _items.size() );
    for ( int i = 0; i < _items.size(); ++i )
    {
      Item item = (Item) _items.elementAt( i );
      stream.writeInt( item.product );
      stream.writeInt( item.site );
      stream.writeBoolean( item.registered );
      stream.writeLong( item.expire_time );
    }

    if ( _deviceId != null )
    {
      stream.writeBoolean( true );
      stream.writeUTF( _deviceId );
    }
    else
      stream.writeBoolean( false );
  }
}
