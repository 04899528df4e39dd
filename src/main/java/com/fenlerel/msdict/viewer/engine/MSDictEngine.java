/*
 * Loads dictionary descriptors from the app's own "dictionary" XML resource and opens each
 * dictionary in one of two ways: from a finished local file, or through a wireless database backed
 * by a file-system cache. It also runs two download paths. A descriptor with a download URL is
 * fetched by a DownloadManager into "<id>.part", and the file is renamed when complete. Any other
 * dictionary is cached record by record while its WirelessDictionaryDB is in downloading mode 2.
 * Callbacks from the audio player, caching and the download manager are re-posted to one Handler,
 * so base-class handling and DownloadUI calls run on that handler's thread. The cache folder must
 * be set before dictionaries are opened or downloaded, because every path is built from it.
 */
package com.fenlerel.msdict.viewer.engine;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVCharsetConverter;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVFactory;
import com.fenlerel.msdict.MSVDocumentFactory.MSVCharsetConvertor;
import com.fenlerel.msdict.MSVDocumentFactory.MsvFactory;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.v2.AbstractDecompressor;
import com.fenlerel.msdict.dictionary.v2.Decompressor;
import com.fenlerel.msdict.dictionary.v2.DictionaryChangedException;
import com.fenlerel.msdict.dictionary.v2.DictionaryInProgressException;
import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;
import com.fenlerel.msdict.dictionary.v2.dbimpl.FileDictionaryDB;
import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.dictionary.v2.dbimpl.WirelessDictionaryDB;
import com.fenlerel.msdict.viewer.DictDescriptor;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.tdict.base.MSPlayerInterface;
import com.fenlerel.tdict.base.TDictCacheFactory;
import com.fenlerel.tdict.base.TDictServerConnectionFactory;
import com.fenlerel.tdict.local.CacheFactoryAndroid;
import com.fenlerel.tdict.local.MSPlayerAndroid;
import com.fenlerel.tdict.local.ServerConnectionFactoryAndroid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MSDictEngine extends MSDictEngineBase {

	/**
	 * Created in the constructor, so it is bound to the Looper of the constructing thread. Every
	 * callback runnable in this class is posted here.
	 */
	Handler _handler;
	/**
	 * Stays null until setCacheFolder is called. It prefixes the finished dictionary files, the
	 * ".part" files, the FileSystemCache and the audio storage path.
	 */
	String _cacheFolder = null;
	Context _context;
	MSPlayerAndroid _audioPlayer;

	/**
	 * These three fields are filled from the root element's attributes by parseDictionaryXml.
	 * _supportsTOC is only ever set to true, never back to false.
	 */
	String _advertisingUrl = null;
	boolean _supportsTOC = false;
	BundleInfo _bundleInfo = null;

	/**
	 * setProgress receives current and maximum values: record counts on the record path, KiB on
	 * the URL path. If askForDownload returns true, the open wireless database is switched to
	 * downloading mode 1.
	 */
	public static interface DownloadUI {
		void setProgress(int progress, int max);

		boolean askForDownload();

		void downloadStopped();
	}

	/**
	 * Only one UI is attached at a time. removeDownloadUI clears it only when the caller passes
	 * the same instance.
	 */
	DownloadUI _downloadUI = null;

	MsvFactory _msvFactory = new MsvFactory();

	/**
	 * Created on the first download of a descriptor that has a download URL. Once it exists,
	 * isDownloading checks ".part" files instead of record caching.
	 */
	DownloadManager _downloadManager = null;

	public MSDictEngine(Context context, MSDEngineCallback msde_callback) {
		super(msde_callback);
		_context = context;
		_handler = new Handler();
		_audioPlayer = new MSPlayerAndroid();
	}

	/**
	 * Looks up an XML resource named "dictionary" in the given package. An id of 0 means there is
	 * no such resource. Lookup failures, such as an unknown package, are printed and leave result
	 * unchanged. Parse errors propagate, and the parser is closed in all cases.
	 */
	private void loadDictInfoFromRes(String apkPackage,
			Vector<DictDescriptor> result) throws XmlPullParserException,
			IOException {

		XmlResourceParser parser = null;
		try {
			Resources res = _context.getPackageManager()
					.getResourcesForApplication(apkPackage);
			int id = res.getIdentifier("dictionary", "xml", apkPackage);
			if (id != 0) {
				parser = res.getXml(id);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		if (parser != null) {
			Log.d(MSDictEngine.class.getName(), "Found resource xml in package "
					+ apkPackage);
			try {
				parseDictionaryXml(parser, result);
			} finally {
				parser.close();
			}
		}
	}

	/**
	 * Tracks nesting depth across start and end tags. The root must be "dictionaries", and only
	 * "dictionary" tags at depth 2 add descriptors; deeper or differently named tags are skipped.
	 * A non-numeric id attribute makes Integer.valueOf throw NumberFormatException.
	 */
	private void parseDictionaryXml(XmlPullParser parser,
			Vector<DictDescriptor> result) throws XmlPullParserException,
			IOException {
		int level = 0;
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				++level;
				String tag = parser.getName();
				if (level == 1) {
					if (!tag.equals("dictionaries")) {
						throw new XmlPullParserException(
								"Expected 'dictionaries' tag", parser, null);
					}
					int productId = -1;
					int siteId = -1;
					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						String name = parser.getAttributeName(i);
						String value = parser.getAttributeValue(i);
						if (name.equals("product-id"))
							productId = Integer.valueOf(value);
						else if (name.equals("site-id"))
							siteId = Integer.valueOf(value);
						else if (name.equals("supports-toc")
								&& value.equalsIgnoreCase("yes"))
							_supportsTOC = true;
						else if (name.equals("advertising-url"))
							_advertisingUrl = value;
					}
					// Reset on every parse. A root with product-id="12" and no site-id gives
					// BundleInfo(12, -1), while a root without product-id leaves it null.
					_bundleInfo = null;
					if (productId >= 0)
						_bundleInfo = new BundleInfo(productId, siteId);
				} else if (level == 2 && tag.equals("dictionary")) {
					int productId = -1;
					int siteId = -1;
					String lang = null;
					String name = null;
					String url = null;
					String audioServerUri = null;
					String downloadUrl = null;
					// read the attributes
					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						String attrName = parser.getAttributeName(i);
						String attrValue = parser.getAttributeValue(i);
						if (attrName.equals("product-id"))
							productId = Integer.valueOf(attrValue);
						else if (attrName.equals("site-id"))
							siteId = Integer.valueOf(attrValue);
						else if (attrName.equals("name"))
							name = attrValue;
						else if (attrName.equals("lang"))
							lang = attrValue;
						else if (attrName.equals("url"))
							url = attrValue;
						else if (attrName.equals("audio-server-uri"))
							audioServerUri = attrValue;
						else if (attrName.equals("download-url"))
							downloadUrl = attrValue;
					}
					// Only name and url are required. A missing lang, audio-server-uri or
					// download-url stays null, and a missing id stays -1.
					if (name == null)
						throw new XmlPullParserException(
								"Expected 'name' attribute", parser, null);
					if (url == null)
						throw new XmlPullParserException(
								"Expected 'url' attribute", parser, null);
					result.add(new DictDescriptor(name, lang, productId, siteId,
							url, audioServerUri, downloadUrl));
				}
				break;
			case XmlPullParser.END_TAG:
				--level;
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * May be called off the handler thread, so the base handling is deferred onto the handler.
	 */
	@Override
	public void audioPlayingFinished(Throwable e) {
		class AudioPlayingFinished implements Runnable {
			Throwable _thrw;

			AudioPlayingFinished(Throwable thrw) {
				_thrw = thrw;
			}

			public void run() {
				MSDictEngine.super.audioPlayingFinished(_thrw);
			}
		}
		_handler.post(new AudioPlayingFinished(e));
	}

	@Override
	public void audioWordListInitFinished(Throwable e) {
		class AudioWordListInitFinished implements Runnable {
			Throwable _throwable;

			AudioWordListInitFinished(Throwable throwable) {
				_throwable = throwable;
			}

			public void run() {
				MSDictEngine.super.audioWordListInitFinished(_throwable);
			}
		}

		_handler.post(new AudioWordListInitFinished(e));
	}

	public static final int CACHE_LOCATION_CARD = 0;
	public static final int CACHE_LOCATION_PHONE = 1;

	/**
	 * Returns PHONE only when the folder string exactly equals the app cache directory path. Any
	 * other value, including null, reports CARD.
	 */
	public int cacheLocation() {
		String appCachePath = _context.getCacheDir().getAbsolutePath();
		if (appCachePath.equals(_cacheFolder))
			return CACHE_LOCATION_PHONE;
		return CACHE_LOCATION_CARD;
	}

	/**
	 * The db is cast to WirelessDictionaryDB before posting, so the runnable holds the database
	 * whose caching just ended.
	 */
	@Override
	public void cachingCompleted(IDictionaryDb db, Throwable t) {
		class CachingCompleted implements Runnable {
			WirelessDictionaryDB _db;
			Throwable _throwable;

			public CachingCompleted(WirelessDictionaryDB db, Throwable throwable) {
				_db = db;
				_throwable = throwable;
			}

			public void run() {
				MSDictEngine.super.cachingCompleted(_db, _throwable);

				// The base handler runs for every completion, but the download logic below applies
				// only if that database is still the open one. A database closed or replaced in
				// the meantime is ignored.
				if (_db == _dictionaryDb) {

					if (_throwable == null) {
						// In mode 2 the next record is chained. In mode 1 nothing more happens. In
						// mode 0 the UI is asked, and agreement sets mode 1.
						switch (_db.getDownloadingMode()) {
						case 2:
							// whole dictionary is being downloaded: continue with the next record
							downloadRecord();
							break;
						case 1:
							break;
						case 0:
							if (_downloadUI != null) {
								if (_downloadUI.askForDownload()) {
									_db.setDownloadingMode(1);
								}
							}
							break;

						default:
							DebugUtils.Assert(false);
							break;
						}
					} else {

						// An in-progress error leaves the mode unchanged. Any other error ends a
						// whole-dictionary download by switching mode 2 to 0 and notifying the UI.
						if (!DictionaryInProgressException.class
								.isInstance(_throwable)) {
							if (_db.getDownloadingMode() == 2) {
								_db.setDownloadingMode(0);
							
								if (_downloadUI != null) {
									_downloadUI.downloadStopped();
								}	
							}
						}

						if (DictionaryChangedException.class.isInstance(_throwable)) {
							// this cache is now invalid
							closeDictionary();
						}
					}

				}
			}
		}

		_handler.post(new CachingCompleted((WirelessDictionaryDB) db, t));
	}

	/**
	 * For the open dictionary, asks its own database. Otherwise it builds a database for the
	 * descriptor only to ask IsWholeDbCached. An unknown id or any exception gives false.
	 */
	public boolean canDownloadDictionary(String id) {
		if (getDictionaryId() != null && getDictionaryId().equals(id)) {
			if(_dictionaryDb.IsWholeDbCached())
				return false;
		} else {
			DictDescriptor descr = findDictionaryById(id);
			if (descr == null)
				return false;
			try {
				if (createDictionaryDb(descr).IsWholeDbCached()) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * The cache and server-connection factories are released after the base close. getCacheFactory
	 * and getServerConnectionFactory obtain them again on demand.
	 */
	@Override
	public void closeDictionary() {
		super.closeDictionary();
		CacheFactoryAndroid.ReleaseFactory();
		ServerConnectionFactoryAndroid.ReleaseFactory();
	}

	@Override
	protected IMSVCharsetConverter createCharsetConvertor(String charset) {
		return new MSVCharsetConvertor(charset);
	}

	/**
	 * If "<cacheFolder>/<id>" is a regular file, such as a completed and renamed download, it is
	 * opened directly. Otherwise a wireless database reads from the descriptor URL, caches under
	 * the same id, and reports back to this engine. Example: cache "/sdcard/d" and id "en" check
	 * "/sdcard/d/en".
	 */
	@Override
	protected IDictionaryDb createDictionaryDb(DictDescriptor descriptor)
			throws Exception {
		File filepathToCheckForExistence = new File(_cacheFolder + "/"
				+ descriptor.getId());
		IDictionaryDb db;
		if (filepathToCheckForExistence.isFile()) {
			db = new FileDictionaryDB(filepathToCheckForExistence);
		} else {
			FileSystemCache fsCache = new FileSystemCache(descriptor.getId(),
					_cacheFolder);
			db = new WirelessDictionaryDB(descriptor.getUrl(), fsCache, this);
		}
		return db;
	}

	public void downloadDictionary(String id) throws IOException {
		DictDescriptor dict = findDictionaryById(id);
		if (dict == null) {
			throw new FileNotFoundException();
		}

		// Direct-URL path: one shared DownloadManager whose observer posts every event to the
		// handler.
		if (dict.getDownloadUrl() != null) {
			if (_downloadManager == null) {
				_downloadManager = new DownloadManager(
						new DownloadManager.Observer() {

							class DownloadFinished implements Runnable {
								File _file;

								DownloadFinished(File file) {
									_file = file;
								}

								public void run() {
									// Both values are taken before closeDictionary, so they
									// describe the dictionary that was open when the download
									// finished.
									boolean isDownloadingCurrentDictionary = isObservedFile(_file);
									String openId = getDictionaryId();
									try {
										// The dictionary is closed before the cache is cleared and
										// the file renamed, then opened again: createDictionaryDb
										// finds the finished file.
										closeDictionary();
										_downloadManager.remove(_file);
										String fullPath = _file
												.getCanonicalPath();
										// Drops the five characters of ".part":
										// "/sdcard/d/en.part" becomes "/sdcard/d/en".
										// FileSystemCache.clear runs on that final path before the
										// rename gives the file its name.
										String desiredPath = fullPath
												.substring(0,
														fullPath.length() - 5);
										FileSystemCache.clear(desiredPath);
										_file.renameTo(new File(desiredPath));
										if (openId != null)
											exec(openId);
									} catch (IOException e) {
										e.printStackTrace();
										handleError(e);
									}

									if (isDownloadingCurrentDictionary
											&& _downloadUI != null)
										_downloadUI.downloadStopped();
								}
							}

							// Only the UI is informed. The error itself is neither reported nor
							// passed to handleError.
							class DownloadFailed implements Runnable {
								File _file;
								Throwable _error;

								DownloadFailed(File file, Throwable error) {
									_file = file;
									_error = error;
								}

								public void run() {
									boolean isDownloadingCurrentDictionary = isObservedFile(_file);
									if (isDownloadingCurrentDictionary
											&& _downloadUI != null)
										_downloadUI.downloadStopped();
								}
							}

							class DownloadProgress implements Runnable {
								File _file;
								long _size;
								long _downloaded;

								DownloadProgress(File file, long size,
										long downloaded) {
									_file = file;
									_size = size;
									_downloaded = downloaded;
								}

								/**
								 * Converts bytes to KiB before the int cast. For example, 3145728
								 * of 10485760 bytes becomes 3072 of 10240.
								 */
								public void run() {
									boolean isDownloadingCurrentDictionary = isObservedFile(_file);
									if (isDownloadingCurrentDictionary
											&& _downloadUI != null)
										_downloadUI.setProgress(
												(int) (_downloaded / 1024),
												(int) (_size / 1024));
								}
							}

							// Strips ".part" and compares the rest with the open dictionary id.
							// The result is false when no dictionary is open, because
							// getDictionaryId then returns null.
							boolean isObservedFile(File file) {
								String fname = file.getName();
								fname = fname.substring(0, fname.length() - 5);
								if (fname.equals(getDictionaryId()))
									return true;
								Log.d("MSDICT", "OPS! " + fname + "!="
										+ getDictionaryId());
								return false;
							}

							public void onDownloadProgress(File file,
									long size, long downloaded) {
								_handler.post(new DownloadProgress(file, size,
										downloaded));
							}

							public void onDownloadFailed(File file,
									Throwable error) {
								_handler.post(new DownloadFailed(file, error));
							}

							public void onDownloadFinished(File file) {
								_handler.post(new DownloadFinished(file));
							}

						});
			}

			// If resume returns false, any stale partial file is deleted and the download restarts
			// from an empty file.
			File file = new File(getCacheFolder() + "/" + id + ".part");
			if (!_downloadManager.resume(file)) {
				if (file.exists())
					file.delete();
				file.createNewFile();
				_downloadManager.download(new URL(dict.getDownloadUrl()), file);
			}
		} else {

			// no direct download URL: fetch the dictionary from the server
			// record by record, so that it can be cancelled in the middle
			if (_dictionaryDb == null
					|| !dict.getId().equals(_url.getPath())) {
				try {
					closeDictionary();
					_dictionaryDb = createDictionaryDb(dict);
					_audioServerURI = dict.getAudioServerURI();
				} catch (Exception e) {
					handleError(e);
					return;
				}
			}

			WirelessDictionaryDB wdb = (WirelessDictionaryDB) _dictionaryDb;
			int recordCount;
			try {
				recordCount = wdb.RecordCount();
			} catch (Exception e) {
				handleError(e);
				return;
			}
			// Progress starts at the count already cached, but scanning restarts at record 0.
			// downloadRecord then skips cached records one handler post at a time.
			wdb.setDownloadingMode(2);
			if(_downloadUI != null)
				_downloadUI.setProgress(wdb.getChachedRecordsCount(), recordCount);
			_nextRecordToDownload = 0;
			downloadRecord();
		}
	}

	/**
	 * Index of the next record to check. downloadDictionary resets it to 0, and only
	 * downloadRecord advances it.
	 */
	int _nextRecordToDownload = 0;

	// downloads the file record-by-record, so that we can cancel at any moment
	void downloadRecord() {
		WirelessDictionaryDB wdb = (WirelessDictionaryDB) _dictionaryDb;
		if (wdb != null && !wdb.IsCaching()) {
			try {
				if (_nextRecordToDownload == wdb.RecordCount()) {
					if (_downloadUI != null) {
						_downloadUI.downloadStopped();
					}
				} else {
					if (!wdb.IsCached(_nextRecordToDownload)) {
						wdb.Cache(_nextRecordToDownload);
					} else {
						++_nextRecordToDownload;
						if (_downloadUI != null)
							_downloadUI.setProgress(_nextRecordToDownload,
									wdb.RecordCount());
						// Posting instead of recursing lets other queued messages, such as a
						// pause, run between records.
						Runnable r = new Runnable() {
							public void run() {
								downloadRecord();
							}

						};
						_handler.post(r);
					}
				}
			} catch (Exception e) {
				handleError(e);
			}
		}
	}

	/**
	 * Reads only the app's own package. It returns an empty array when the resource is absent, but
	 * null after a parse or other error.
	 */
	@Override
	public DictDescriptor[] enumerateDictionaries() {
		Vector<DictDescriptor> result = new Vector<DictDescriptor>();
		DictDescriptor[] result2 = null;

		try {
			String packageName = _context.getPackageName();
			loadDictInfoFromRes(packageName, result);
			result2 = new DictDescriptor[result.size()];
			result.copyInto(result2);
		} catch (Exception e2) {
			handleError(e2);
			result2 = null;
		}

		return result2;
	}

	public String getAdvertisingUrl() {
		return _advertisingUrl;
	}

	public MSPlayerInterface getAudioPlayer() {
		return _audioPlayer;
	}

	public BundleInfo getBundleInfo() {
		return _bundleInfo;
	}

	public TDictCacheFactory getCacheFactory() {
		return CacheFactoryAndroid.GetFactory(this);
	}

	public String getCacheFolder() {
		return _cacheFolder;
	}

	public AbstractDecompressor getDecompressor() {
		return new Decompressor();
	}

	/**
	 * A bundle id of 0 falls back to the product id.
	 */
	public short getDictBundleId() {
		short bundleId = _dictionary.BundleId();
		if (bundleId == 0)
			bundleId = _dictionary.ProductId();
		return bundleId;
	}

	public MSVDocumentNode getDictCopyright()
			throws DictionaryCorruptedException {
		return _dictionary.LoadCopyright(createCharsetConvertor(_dictionary
				.Charset()));
	}

	public short getDictProductId() {
		return _dictionary.ProductId();
	}

	public short getDictSiteId() {
		return _dictionary.SiteId();
	}

	public MSVDocumentNode getDictTitle() throws DictionaryCorruptedException {
		return _dictionary.LoadTitle(createCharsetConvertor(_dictionary
				.Charset()));
	}

	/**
	 * The open dictionary's id is the path part of _url, the same value compared against
	 * descriptor ids elsewhere.
	 */
	public String getDictionaryId() {
		if (!hasOpenDictionary())
			return null;
		return _url.getPath();
	}

	protected IMSVFactory getMSVFactory() {
		return _msvFactory;
	}

	public String getPublisher() {
		return _dictionary.Publisher();
	}

	public TDictServerConnectionFactory getServerConnectionFactory() {
		return ServerConnectionFactoryAndroid.GetFactory();
	}

	public String getStoragePathForAudio() {
		return getCacheFolder();
	}

	protected void handleError(Throwable error) {
		MSDictApp.handleError(error);
	}

	/**
	 * Without a DownloadManager, returns true only when the open, not fully cached database
	 * matches id, is in mode 2 and is caching right now. Once a manager exists, only whether the
	 * manager is active on "<id>.part" is checked.
	 */
	public boolean isDownloading(String id) {
		if (_downloadManager == null) {
			if (_dictionaryDb != null && !_dictionaryDb.IsWholeDbCached()) {
				if (!_url.getPath().equals(id)) {
					return false;
				} else {
					WirelessDictionaryDB wdb = (WirelessDictionaryDB) _dictionaryDb;
					int mode = wdb.getDownloadingMode(); 
					if(mode != 2)
						return false;
					return _dictionaryDb.IsCaching();
				}
			}
		} else {
			boolean res = false;
			File file = new File(getCacheFolder() + "/" + id + ".part");
			try {
				res = _downloadManager.isActive(file);
			} catch (IOException e) {
				e.printStackTrace();
				res = false;
			}
			return res;
		}
		return false;
	}

	/**
	 * Mode 1 stops cachingCompleted from chaining the next record. The URL download manager is
	 * paused as well.
	 */
	public void pauseDownloading() {
		if (WirelessDictionaryDB.class.isInstance(_dictionaryDb)) {
			((WirelessDictionaryDB) _dictionaryDb)
					.setDownloadingMode(1);
		}

		if (_downloadManager != null) {
			_downloadManager.pause();
		}
	}

	public void removeDownloadUI(DownloadUI value) {
		if (_downloadUI == value) {
			_downloadUI = null;
		}
	}

	public void resetDownloads() {
		if (_downloadManager != null) {
			_downloadManager.reset();
		}
	}

	/**
	 * For the card, prefers an existing folder named after the package under external storage, and
	 * otherwise uses the dot-prefixed variant. Neither folder is created here. Any other value
	 * throws IllegalArgumentException.
	 */
	public void setCacheFolder(int cacheLocation) {
		switch (cacheLocation) {
		case CACHE_LOCATION_PHONE:
			setCacheFolder(_context.getCacheDir().getAbsolutePath());
			break;
		case CACHE_LOCATION_CARD:
			File file = new File(
					Environment.getExternalStorageDirectory() + "/Mobile Systems/"
							+ _context.getPackageName());
			if (!file.exists())
				file = new File(Environment.getExternalStorageDirectory()
						+ "/.Mobile Systems/" + _context.getPackageName());
			setCacheFolder(file.getPath());
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void setCacheFolder(String value) {
		_cacheFolder = value;
	}

	public void setDownloadUI(DownloadUI value) {
		_downloadUI = value;
	}

	/**
	 * Is true only when the parsed root element carried an advertising-url attribute.
	 */
	public boolean showAds() {
		getDictionaries();
		return _advertisingUrl != null;
	}

	public boolean supportsTOC() {
		getDictionaries();
		return _supportsTOC;
	}

	/**
	 * Holds the product and site ids from the root element. The site id is -1 when that attribute
	 * was absent.
	 */
	public static class BundleInfo {
		int _productId;
		int _siteId;

		public BundleInfo(int productId, int siteId) {
			_productId = productId;
			_siteId = siteId;
		}

		public int getProductId() {
			return _productId;
		}

		public int getSiteId() {
			return _siteId;
		}
	}

}
