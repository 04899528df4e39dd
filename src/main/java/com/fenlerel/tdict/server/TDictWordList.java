/*
 * Sets up an audio word list for a dictionary URI, either from a word list the callback's cache
 * factory already holds or by fetching it from the server on a background thread. _initialize
 * picks the path: stored non-empty data builds a TDictWordListCache at once, while missing data
 * starts getListFromServer, whose worker downloads comparison data, then the list, and hands both
 * to listReceived. The _thread field is the shared state: it is set before the worker starts and
 * cleared in listReceived, and while it is set hasWord answers 1 without touching the cache.
 * Outcomes of the fetch path reach the callback through audioWordListInitFinished.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.DictionaryException;
import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;
import com.fenlerel.tdict.base.TDictCmpDataStorageBase;
import com.fenlerel.tdict.base.TDictException;
import com.fenlerel.tdict.base.TDictServerConnection;
import com.fenlerel.tdict.base.TDictWordListStorageBase;

import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TDictWordList {
	protected QueryBuilder _qBuilder;
	protected String _uri;
	protected TDictWordListCache _cache;
	/**
	 * Non-null only while a fetch worker runs; volatile so a hasWord caller on another thread sees
	 * listReceived clear it.
	 */
	protected volatile Thread _thread;
	protected MSDictEngineBase _callback;
	/**
	 * Set when stored data or the server reports an empty list, after which hasWord answers 1.
	 */
	protected boolean _bListIsEmpty = false;
	
	protected void _initialize(MSDictEngineBase callback, QueryBuilder qBuilder, String uri) {
		TDictWordListStorageBase storage = null;
		try	{
			// A failed open leaves storage null, which sends control to the server fetch below
			// instead of reporting an error.
			try {
				storage = callback.getCacheFactory().openExistingWordListStorage(uri);
			} catch (IOException ex) {
			}
			try	{
				TDictCmpDataStorageBase strCmpData = callback.getCacheFactory().openExistingStrCmpDataStorage(uri);
				if (storage != null) {
					if (storage.isEmpty())
						_bListIsEmpty = true;
					else
						_cache = new TDictWordListCache(storage, strCmpData.get());
				} else {
					// These fields are assigned only on the fetch path, because the worker and
					// listReceived read them.
					_callback = callback;
					_qBuilder = qBuilder;
					_uri = uri;
					// Clears old comparison data before the worker may store fresh bytes into it.
					strCmpData.reset();
					getListFromServer(qBuilder, strCmpData);
				}
			}
			catch (IOException ex) {
				callback.audioWordListInitFinished(ex);
			}
		} catch (TDictException ex) {
			callback.audioWordListInitFinished(ex);
		} catch (DictionaryException ex) {
			callback.audioWordListInitFinished(ex);
		}
	}

	void getListFromServer(QueryBuilder qBuilder, TDictCmpDataStorageBase strCmpData) {
		// Only one fetch may run at a time; _thread is cleared again in listReceived.
		DebugUtils.Assert(_thread == null);
		class Operation implements Runnable {
			private MSDictEngineBase _callback;
			private QueryBuilder _queryBuilder;
			private TDictCmpDataStorageBase _strCmpData;
			
			Operation(MSDictEngineBase callback, QueryBuilder queryBuilder, TDictCmpDataStorageBase strCmpData) {
				_callback = callback;
				_queryBuilder = queryBuilder;
				_strCmpData = strCmpData;
			}
			
			@Override
			@SneakyThrows
			public void run() {
				byte[] strCmpBytes = null;
				String strCmpQuery = _queryBuilder.buildQueryForStrCmp();
				InputStream inputStream = null;
				ByteArrayOutputStream baos = null;
				try {
					TDictServerConnection connection = _callback.getServerConnectionFactory().createConnection();
					connection.openConnection(strCmpQuery);
					ResponseContentType responseType = new ResponseContentType(connection.getContentType());
					// A null content type ends the fetch with error code 4 before the list query
					// is sent.
					if (responseType.isNull()) {
						listReceived(null, null, new TDictException(4));
						return;
					}
					if (responseType.isStrCmpData()) {
						int count = 0;
						byte[] data = new byte[1024];
						inputStream = connection.getInputStream();
						ByteArrayOutputStream sb = new ByteArrayOutputStream();
						// The stored bytes are the comparator ID followed by the raw response, and
						// the same array is later given to the cache built in listReceived.
						sb.write(StrComparatorV2.ID.getBytes()); // header = ID + data
						while (count != -1) {
							count = inputStream.read(data);
							if (count != -1) {
								sb.write(data, 0, count);
							}
						}
						strCmpBytes = sb.toByteArray();
						DebugUtils.Assert(StrComparatorV2.ID.compareTo(new String(strCmpBytes, 8, 8)) != 0);
						_strCmpData.set(strCmpBytes);
					}
					connection.closeConnection();
				} catch (IOException ex) {
					listReceived(null, null, ex);
					return;
				}

				String listQuery = _queryBuilder.buildQueryForList();
				TDictException error = null;
				try	{
					TDictServerConnection connection =
						_callback.getServerConnectionFactory().createConnection();
					connection.openConnection(listQuery);
					// Assumed empty until an audio word list body is actually read, so errors and
					// empty-list responses leave hasWord returning 1.
					_bListIsEmpty = true;
					ResponseContentType responseType = new ResponseContentType(connection.getContentType());
					if (responseType.isNull())
						throw new TDictException(4);
					if (responseType.isPlain()) {
						responseType.processError(connection);
					} else if (responseType.isAudioWordList()) {
						inputStream = connection.getInputStream();
						baos = readResponse(inputStream);
						_bListIsEmpty = false;
					} else if (responseType.isEmptyWordList()) {
						// An empty server list is recorded through the cache factory under _uri,
						// and no body is kept, so listReceived gets a null stream.
						_callback.getCacheFactory().createEmptyCache(_uri);
					} else {
						throw new TDictException(5);
					}
					connection.closeConnection();
				} catch (IOException ex) {
					// IO failures are wrapped as error code 7 carrying the original message.
					error = new TDictException(7, ex.getMessage());
				} catch (TDictException ex) {
					error = ex;
				} finally {
					// While this worker runs _thread is still set, so isProcessing is true here
					// and this close does not run; readResponse has already closed the list
					// stream.
					if (inputStream != null && !isProcessing()) {
						try {
							inputStream.close();
						} catch (IOException ex) {
							error = new TDictException(7, ex.getMessage());
						}
					}
				}

				// Only a fully read list body is passed on; otherwise listReceived just clears
				// _thread and reports error, which is null for an empty list.
				if (baos != null)
					listReceived(new ByteArrayInputStream(baos.toByteArray()), strCmpBytes, error);
				else
					listReceived(null, null, error);
			}
		}

		Operation operation = new Operation(_callback, qBuilder, strCmpData);
		_thread = new Thread(operation);
		_thread.setPriority(Thread.MIN_PRIORITY);
		_thread.start();
	}

	/**
	 * Returns 1 while fetching or when the list is empty, 2 when no cache was built, such as after
	 * a failed init, and otherwise the cache's answer for word.
	 */
	public int hasWord(String word) {
		if (isProcessing() || _bListIsEmpty)
			return 1;
		if (_cache == null)
			return 2;
		return _cache.hasWord(word);
	}
	
	public void initialize(MSDictEngineBase callback, String uri) {
		QueryBuilder qBuilder = new QBuilderByPath(uri);
		_initialize(callback, qBuilder, uri);
	}

	public void initialize(
			MSDictEngineBase callback,
			String uri,
			short nIdxCategory, short nIdxFormat, short nIdxDir,
			short nPeriodType, int nPeriodTime, String strLanguage) {
		// Unlike the path-only overload, queries here carry category, format, direction, period
		// and language.
		QueryBuilder qBuilder = new QBuilderByProps(uri, strLanguage,
				nIdxCategory, nIdxFormat, nIdxDir, nPeriodType, nPeriodTime);
		_initialize(callback, qBuilder, uri);
	} 

	boolean isProcessing() {
		return _thread != null;
	}

	/**
	 * Runs on the worker thread. Clearing _thread once the cache is built ends isProcessing. A
	 * failure while building storage replaces a null error and is reported the same way.
	 */
	void listReceived(InputStream stream, byte[] strCmpBytes, Throwable error) {
		// A stream arriving together with an earlier error is ignored and that error is reported.
		if (stream != null && error == null) {
			try {
				TDictWordListStorageBase storage =
					_callback.getCacheFactory().createWordListStorage(_uri, stream);
				_cache = new TDictWordListCache(storage, strCmpBytes);
			} catch (IOException ex) {
				error = ex;
			} catch (TDictException ex) {
				error = ex;
			} catch (DictionaryException ex) {
				error = ex;
			}
		}
		_thread = null;
		if (_callback != null)
			_callback.audioWordListInitFinished(error);
	}

    /**
     * Reads to end of stream in 4096-byte chunks and closes the stream; the returned buffer holds
     * every byte read.
     */
    ByteArrayOutputStream readResponse(InputStream stream) throws IOException
    {
        int count = 0;
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        while (count != -1) {
            count = stream.read(data);
            if (count != -1) {
                sb.write(data, 0, count);
            }
        }
        stream.close();
        return sb;
    }
}
