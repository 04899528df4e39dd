/*
 * Keeps a per-app list of product records and stores it in a private file in the app's files area.
 * Each record has a first-use day and a registered flag. The constructor loads that list, and
 * every change that matters rewrites the whole file through SaveProductsInfos. AddKey checks a
 * key's device bits and a hash of the digits of the phone's device ID before it marks a product as
 * registered. IsRegistered and GetProductExpiredDays then answer queries from the in-memory list.
 */
package com.fenlerel.msdict.registration;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.registration.MSSNKeyFunctions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MSDictSerialNumber {

	private static final String SN_DB_NAME=".mssnDatabase";
	/**
	 * Bit mask tested against the device bits that CheckKey reports in AddKey; a key whose bits do
	 * not overlap it is rejected.
	 */
	private static int ANDROID_DEVICE_TYPE = MSSNKeyFunctions.DEVICE_SYMBIAN ;
	/**
	 * In-memory copy of the file's records, in file order; the indices that FindProduct and
	 * AddProduct return point into it.
	 */
	Vector<ProductInfo> _productsInfos;
	Context _appContext;
	/**
	 * Negative means not yet computed; CacheImeiHash fills it lazily on first validation.
	 */
	private int _imeiHash = -1;
	
	/**
	 * One stored record; firstDay is a day count from GetDay, and 0 marks an expired product.
	 */
	private static class ProductInfo {
		short product;
		short sku;
		short version;
		int firstDay;
		boolean registered=false;
	}
	
	/**
	 * Thrown by CacheImeiHash when the device ID yields no digits, so AddKey can throw it instead
	 * of returning false.
	 */
	public static class CannotGetIMEIException extends RuntimeException {
		CannotGetIMEIException(String msg) {
			super(msg);
		}
	};
	
	public MSDictSerialNumber(Context appContext) {
		_appContext = appContext;
		_productsInfos = new Vector<MSDictSerialNumber.ProductInfo>();
		LoadProductsInfos();
	}
	
	/**
	 * Keeps only ASCII digits, so "35-1234 5" becomes "3512345" and a non-numeric ID becomes
	 * empty.
	 */
	private static String FilterImei(String imei) {
	    StringBuffer sb = new StringBuffer();
	    for (int i=0; i<imei.length(); i++) {
	      char ccur = imei.charAt(i);
	      if ((ccur >= '0') && (ccur <= '9')) {
	        sb.append(ccur);
	      }
	    }
	    return sb.toString();
	}
	
	/**
	 * Any negative _imeiHash counts as not cached, so the hash is recomputed on the next call in
	 * that case.
	 */
	void CacheImeiHash() {
		if (_imeiHash < 0) {
			String imei = MSDictSerialNumber.GetImei(_appContext);
			if (imei.length() <= 0) {
				throw new CannotGetIMEIException("Cannot access phone IMEI." );
			}
			_imeiHash = (int) MSSNKeyFunctions.GenerateHash(imei);
		}
	}

	/**
	 * Returns an empty string, never null, when the telephony service or device ID is missing;
	 * callers test for emptiness.
	 */
	public static String GetImei(Context ctx) {
		TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    if (telephonyManager != null) {
	      String deviceId = telephonyManager.getDeviceId();
	      if (deviceId == null) {
	        return "";
	      }
	      String imei = FilterImei(deviceId);
	      return imei;
	    } else {
	      return "";
	    }
	}

	/**
	 * Format read here must match SaveProductsInfos: an int count, then for each record three
	 * shorts, an int and a boolean (11 bytes).
	 */
	private void LoadProductsInfos() {
    
        _productsInfos.removeAllElements();
        InputStream is = null;
        FileInputStream fis = null;
		try
        {
            DataInputStream ois = null;
            try 
            {
            	fis = _appContext.openFileInput(SN_DB_NAME);
            	is = fis;
            	ois = new DataInputStream(is);
                int productsCount;
                productsCount = ois.readInt();
                _productsInfos.ensureCapacity(productsCount);
                for (int i = 0; i < productsCount; i++) {
                	ProductInfo pi = new ProductInfo();
                	pi.product = ois.readShort();
                	pi.sku = ois.readShort();
                	pi.version = ois.readShort();
                	pi.firstDay = ois.readInt();
                	pi.registered = ois.readBoolean();
                	_productsInfos.addElement(pi);
                }
            } catch (FileNotFoundException e) {
                // A missing file leaves the list empty, which is the first-run state.
                _productsInfos.removeAllElements();
            } catch (IOException e) {
                // A truncated or corrupt file drops every record read so far rather than keeping a
                // partial list.
                _productsInfos.removeAllElements();
            } finally
            {
                if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
						// ignore
					}
				}
            	if (is != null) {
            		try {
						fis.close();
					} catch (IOException e) {
						// ignore
					}
            	}
            }
        }
        finally
        {
        }
	}

	/**
	 * Can throw CannotGetIMEIException through CacheImeiHash, so a key is never accepted without a
	 * device ID.
	 */
	boolean ValidateHash(int hash) {
		CacheImeiHash();
        return (hash == _imeiHash);
	}
	
    public boolean AddKey(MSSNKeyFunctions.Key key)
    {
        IntRef product = new IntRef();
        IntRef sku = new IntRef();
        IntRef major = new IntRef();
        IntRef devices = new IntRef();
        IntRef hash = new IntRef();
        MSSNKeyFunctions.CheckKey(key,product, sku, major, devices, hash);
        // The key is rejected if its device bits miss ANDROID_DEVICE_TYPE or its hash differs from
        // the device's; product, sku and major are read only after both checks pass.
        if ((devices.value & ANDROID_DEVICE_TYPE) == 0 || !ValidateHash((int) hash.value))
        {
            return false;
        }
        AddRegisteredProduct((short)product.value, (short)sku.value, (short)major.value);
        return true;
    }
    
    
    /**
     * Marks a product expired by setting firstDay to 0, creating the record if needed, and always
     * saves.
     */
    public void AddExpiredProductInfo( short product, short sku, short version)
    {
    	DebugUtils.Assert(version != any_version);
        int index = FindProduct(product, sku, version);
        if (index == -1)
        {
            AddExpiredProduct(product, sku, version);
        }
        else
        {
            _productsInfos.elementAt(index).firstDay = 0;
        }
        SaveProductsInfos();
    }
    
    
    /**
     * Adds a record dated today only when the exact product, sku and version are absent; an
     * existing record keeps its first day.
     */
    public void AddProductInfo(short product, short sku, short version)
    {
    	DebugUtils.Assert(version != any_version);
        int index = FindProduct(product, sku, version);
        if (index == -1)
        {
            AddProduct(product, sku, version);
        }
        SaveProductsInfos();
    }
    
    /**
     * A new record starts its first day today; the file is rewritten only when the registered flag
     * actually changes.
     */
    public void AddRegisteredProduct( short product, short sku, short version)
    {
    	DebugUtils.Assert(version != any_version);
        int index = FindProduct(product, sku, version);
        if (index == -1)
        {
            index = AddProduct(product, sku, version);
        }
        if (!_productsInfos.elementAt(index).registered)
        {
            _productsInfos.elementAt(index).registered =true;
            SaveProductsInfos();
        }
    }
    
    /**
     * Wildcard version accepted only by IsRegistered; every method that stores or finds an exact
     * record asserts it is not passed.
     */
    public static short any_version = 0xFFF;
    /**
     * Returns true on the first registered record with a matching product and sku, and any version
     * when version is any_version.
     */
    public boolean IsRegistered(short product, short sku, short version)
    {
        boolean res = false;
        for (int i = 0; i < _productsInfos.size(); i++)
        {
            ProductInfo pi = _productsInfos.elementAt(i);        
            if (pi.product== product && pi.sku == sku &&
                (version == any_version || pi.version == version)
                && _productsInfos.elementAt(i).registered)
            {
                res = true;
                break;
            }
        }
        return res;
    }
    
    /**
     * Returns 0 for an unknown product and -1 for an expired one; otherwise the days since first
     * use, e.g. firstDay 100 and today 107 give 7.
     */
    public int GetProductExpiredDays(short product, short sku, short version)
    {
        int result = 0;
        int index = FindProduct(product, sku, version);
        if (index == -1)
        {
            result = 0;
        }
        else
        {
            int firstDay = _productsInfos.elementAt(index).firstDay ;
            if (firstDay == 0)
            {
                result = -1;
            }
            else
            {
                result = GetDay() - firstDay;
            }
        }        
        return result;
    }
    
    /**
     * Whole days since the epoch in UTC, e.g. 172800000 ms gives day 2.
     */
    private int GetDay() {
    	return (int)(System.currentTimeMillis() / (1000L * 86400L) );
    }
    
    /**
     * The old file is deleted first, and deleted again on any write error, so a failed save leaves
     * no file and the next load starts empty.
     */
    void SaveProductsInfos() {
        _appContext.deleteFile(SN_DB_NAME);

        DataOutputStream oos = null;
        FileOutputStream fos = null;
		try
        {
            try 
            {
            	fos = _appContext.openFileOutput(SN_DB_NAME, 0);
            	oos = new DataOutputStream(fos);
                int productsCount = _productsInfos.size();
                oos.writeInt(productsCount);
                for (int i = 0; i < productsCount; i++) {
                	ProductInfo pi = _productsInfos.elementAt(i);
                	oos.writeShort(pi.product);
                	oos.writeShort(pi.sku);
                	oos.writeShort(pi.version);
                	oos.writeInt(pi.firstDay);
                	oos.writeBoolean(pi.registered);
                }
                oos.close();
                fos.close();
            } catch (IOException e) {
            	if (oos != null) 
				{
					try {
						oos.close();
					} catch (IOException e1) {
						// ignore
					} 
				}
            	if (fos != null) 
				{
					try {
						fos.close();
					} catch (IOException e1) {
						// ignore
					} 
				}
            	
            	_appContext.deleteFile(SN_DB_NAME);
			}
        }
        finally
        {
        }
	}

	/**
	 * Returns the new element's index, which is always the last one, so callers can index
	 * _productsInfos at once.
	 */
	private int AddProduct(short product, short sku, short version)
    {
		DebugUtils.Assert(version != any_version);
        ProductInfo pi = new ProductInfo();
        pi.product = product;
        pi.sku = sku;
        pi.version = version;
        pi.firstDay = GetDay() ;
        _productsInfos.add(pi);
        return _productsInfos.size() - 1;
    }
    
    private int AddExpiredProduct(short product, short sku, short version)
    {
    	DebugUtils.Assert(version != any_version);
        ProductInfo pi = new ProductInfo();
        pi.product = product;
        pi.sku = sku;
        pi.version = version;
        pi.firstDay = 0;
        _productsInfos.add(pi);
        return _productsInfos.size() - 1;
    }

    /**
     * Exact match only; returns -1 when nothing matches.
     */
    private int FindProduct(short product, short sku, short version)
    {
    	DebugUtils.Assert(version != any_version);
        int i = 0;
        for ( i = 0; i < _productsInfos.size(); i++)
        {
            ProductInfo pi = _productsInfos.elementAt(i);        
            if (pi.product== product && pi.sku==sku && pi.version == version)
            {
                return i;
            }
        }
        return -1;
    }


}
