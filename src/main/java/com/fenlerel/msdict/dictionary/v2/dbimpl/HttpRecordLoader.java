/*
 * Fetches a dictionary's record count and single records over HTTP from a base URL to which query
 * parameters are appended. LoadRecordCount requests the base URL plus "&header", checks the
 * response and also stores the total dictionary length. LoadRecord requests "&record=N", follows
 * redirects by hand, stores the server timestamp and streams the body into the caller's
 * OutputStream. A redirect can replace the stored base URL, so later requests of either kind go to
 * the new location.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import com.fenlerel.debug.DebugUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpRecordLoader
{
	private static final String TAG = "[HttpRecordLoader] ";

	private static final String RECORD_COUNT_HEADER_FIELD = "X-MSDict-Record-Count";
	
	/**
	 * Size of the chunk buffer used by copyData.
	 */
	private static final int BUFFER_LENGTH = 65535;

	private static final String HEADER_PARAMETER = "&header";
	private static final String WHOLE_DICT_LENGTH = "X-MSDict-Total-Length";
	private static final String RECORD_CONTENT_TYPE = "aplication/x-msdict-record";
	private static final String HEADER_CONTENT_TYPE = "aplication/x-msdict-header";
	
	/**
	 * Stays 0 until LoadRecordCount runs, and is 0 when the response lacks the total-length
	 * header.
	 */
	protected int wholeDictSize;
	
	protected String _baseUrl;
	protected String _timestamp = null;
	
	public HttpRecordLoader (String baseUrl)
	{
		_baseUrl = baseUrl;
	}

	/**
	 * Accepts the response only with exactly the header content type and a positive record count;
	 * anything else, including a missing count, is an IOException.
	 */
	private int LoadRecCount (String urlString) throws IOException
	{
		DebugUtils.debug (TAG, "Loading Record count:" + urlString);
		
		URL url = new URL(urlString);
            
        URLConnection uc = url.openConnection();
        uc.connect();
        
        String contentType = uc.getContentType();
        
        if (contentType == null || !contentType.equals (HEADER_CONTENT_TYPE))
        	throw new IOException ("Invalid server response.");
        
        int recordCount = uc.getHeaderFieldInt(HttpRecordLoader.RECORD_COUNT_HEADER_FIELD, -1);
        if (recordCount <= 0)
        	throw new IOException ("Invalid server response.");
        
        wholeDictSize = uc.getHeaderFieldInt(HttpRecordLoader.WHOLE_DICT_LENGTH, 0);                       
        
		DebugUtils.debug (TAG, "Record count loaded successfully:" + urlString + ", RecordCount: " + recordCount + ".");
        
        return recordCount;
	}

	private void LoadRecordData (int recordNumber, OutputStream recordDataOutStream) throws IOException
	{
		DebugUtils.debug (TAG, "Loading record from: " + _baseUrl + "&record=" + recordNumber);

		URL url;
		HttpURLConnection urlCon = null;
		
		try
		{
			// Automatic redirects are off, so each 3xx response is handled here: the base URL is
			// cut at "&record=" in Location and the request is sent again, while any non-3xx
			// response ends the loop.
			do
			{
				url = new URL(_baseUrl + "&record=" + recordNumber);
            
	            urlCon = (HttpURLConnection)url.openConnection();
	            
	            urlCon.setInstanceFollowRedirects(false);
	            
	            urlCon.connect();
	            
	            int responseCode = urlCon.getResponseCode();

	            if (responseCode < 300 || responseCode >= 400)
	            	break;
	            
	            String newLocation = urlCon.getHeaderField("Location");
	            
	            // _baseUrl is replaced only when Location contains "&record="; otherwise the
	            // redirect goes on to the content-type check, which fails.
	            int pos = newLocation.indexOf("&record=");
	            if (pos >= 0)
	            	_baseUrl = newLocation.substring (0,pos);
	            else
	            	break;
	            
	            urlCon.disconnect();
			}
			while (true);

			// The timestamp is stored before the content type is checked, so a rejected response
			// still updates it; a missing header gives "n/a".
			_timestamp = urlCon.getHeaderField("X-MSDict-Timestamp");
			if (_timestamp == null)
				_timestamp = "n/a";
			
			String contentType = urlCon.getContentType();
            
            if (contentType == null || !contentType.equals (RECORD_CONTENT_TYPE))
            	throw new IOException ("Cannot connect to server.");
			
			copyData (urlCon.getInputStream(), recordDataOutStream);
			
			DebugUtils.debug (TAG, "Record loaded successfully:" + _baseUrl + "&record=" + recordNumber);
		}
		finally
		{
			if (urlCon != null)
				urlCon.disconnect();
		}
	}

	public int GetWholeDictLength()
	{
		return wholeDictSize;
	}
	
	public void LoadRecord (int recordNo, OutputStream out) throws IOException
	{
		LoadRecordData (recordNo, out);
	}
	
	public int LoadRecordCount () throws IOException
	{
		return LoadRecCount (_baseUrl + HEADER_PARAMETER);
	}
	
	/**
	 * Copies until read returns -1, writing only positive counts; neither stream is closed here.
	 */
	void copyData (InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte [BUFFER_LENGTH];
		int readCount = 0;
		
		while (readCount != -1)
		{
			readCount = in.read (buf);
		
			if (readCount > 0)
				out.write (buf, 0, readCount);
		}
	}

	public String getBaseUrl ()
	{
		return _baseUrl;
	}
	
	public String getTimestamp ()
	{
		return _timestamp;
	}
}
