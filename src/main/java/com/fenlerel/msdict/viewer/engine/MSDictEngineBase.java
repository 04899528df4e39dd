/*
 * Drives a dictionary viewer by turning msdict URI strings into dictionary work and reporting
 * results through an MSDEngineCallback. exec resolves each string against the current URI, opens
 * the dictionary the path names if it differs from the open one, and hands the query part to
 * execQuery. execQuery locates phrases, loads articles, the TOC, images, sounds or hidden
 * articles. _url, _dictionaryDb, _dictionary and the list-category cache are shared state: exec
 * fills them and closeDictionary clears them. When the database throws
 * DictionaryInProgressException, work stops with _caching set, and cachingCompleted later replays
 * exec on the saved _url.
 */
package com.fenlerel.msdict.viewer.engine;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVCharsetConverter;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVFactory;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.DictionaryException;
import com.fenlerel.msdict.dictionary.v2.DictV2TOC;
import com.fenlerel.msdict.dictionary.v2.DictionaryChangedException;
import com.fenlerel.msdict.dictionary.v2.DictionaryInProgressException;
import com.fenlerel.msdict.dictionary.v2.DictionaryV2;
import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;
import com.fenlerel.msdict.dictionary.v2.dbimpl.DictionaryDbCallback;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.dictionary.v2.url.QueryParser;
import com.fenlerel.msdict.dictionary.v2.url.Uri;
import com.fenlerel.msdict.viewer.DictDescriptor;
import com.fenlerel.tdict.base.MSPlayerInterface;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;
import com.fenlerel.tdict.base.TDictCacheFactory;
import com.fenlerel.tdict.base.TDictException;
import com.fenlerel.tdict.base.TDictServerConnectionFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passed as `this` to DictionaryV2 and to the talking dictionary manager, so database caching and
 * audio completion come back here as callbacks; subclasses supply storage, charset conversion,
 * document factory, player and dictionary list.
 */
public abstract class MSDictEngineBase implements DictionaryDbCallback, DictionaryV2.DecompressorProvider {
	// controler callback
	MSDEngineCallback _callback;
	// currentUri
	Uri _url;
	// current dictionary
	DictionaryV2 _dictionary=null;
	/**
	 * Can be non-null while _dictionary is still null, when Open threw an in-progress exception;
	 * the next exec reuses this database and retries Open.
	 */
	IDictionaryDb _dictionaryDb;
	// engine for sound
	MSTalkingDictionaryManager _talkDictManager=null;
	// audio server URI of the current dictionary
	String _audioServerURI=null;
	// list of available dictionaries
	DictDescriptor[] _dictionaries=null;
	// the word list must be refreshed once caching completes
	boolean _updateList=false;
	// cache state
	boolean _caching=false;
	// list categories of the current dictionary
	String[] _listCategories=null;

	public MSDictEngineBase(MSDEngineCallback callback) {
		_callback=callback;
	}

	protected abstract IDictionaryDb createDictionaryDb(DictDescriptor dict) throws Exception;

	/**
	 * An error is reported first, and listUpdated is still sent even when the audio word list
	 * failed to initialise.
	 */
	public void audioWordListInitFinished(Throwable ex) {
		if( ex!=null )
			handleError(ex);
		if (_callback!=null) 
			_callback.listUpdated();
	}

	public void audioPlayingFinished(Throwable ex) {
		if( ex!=null )
			handleError(ex);
		if (_callback!=null) 
			_callback.networkOperationFinnished();
	}

	/**
	 * Edits the TOC document in place and returns the same root, walking every node in flow order.
	 * For the product and site pairs in removeTOCNestedLists, lists nested deeper than two levels
	 * are freed. List items get padding. Anchors with an href get the link style, and their href
	 * is rewritten into a relative TOC query that exec routes back to execQuery.
	 */
	MSVDocumentNode convertTOCArticle(MSVDocumentNode tocart) {

		// styles
		MSVDocumentNode article=tocart;
		MSVStyle defStyle=new MSVStyle();
		defStyle.textColor=0xff;
		defStyle.textDecoration=MSVStyle.EUnderline;
		defStyle.mask=MSVStyle.EFlgTextColor | MSVStyle.EFlgTextDecoration;
		MSVStyle liStyle=new MSVStyle();
		liStyle.bottomPadding=2;
		liStyle.topPadding=2;
		liStyle.mask=MSVStyle.EFlgPadding;
		// Reads _dictionary, so this needs an open dictionary.
		boolean isHulkPCDic=this.removeTOCNestedLists();

		MSVDocumentNode n1;
		// n1 is the node the walk continues from; after a node is freed it is moved to the
		// previous node, so NextInFlow is never called on the freed one.
		for(MSVDocumentNode n = article; n!=null; n = n1.NextInFlow()) {
			n1=n;

			// remove nested lists
			if( n.Type()==MSVDocumentNode.EList && isHulkPCDic ) {
				MSVDocumentNode parent=n.Parent();
				// Counts EList ancestors: a list inside a list inside a list has level 2 and is
				// removed.
				int level=0;
				while(parent!=null) {
					if( parent.Type()==MSVDocumentNode.EList )
						level++;
					parent=parent.Parent();
				}
				// Only EList nodes with at least two EList ancestors are removed. The outer two
				// list levels stay.
				if( 2<=level ) {
					// From here on the style checks below look at the previous node, not the
					// removed list.
					n1=n.PrevInFlow();
					n.FreeMSVDocumentNode();
				}
			}

				// override the styling of list items and links
			if( n1.Type()==MSVDocumentNode.EListItem )
				n1.SetStyle(liStyle);

			else if(n1.Type()==MSVDocumentNode.EAnchor )
				if( n1.Attribute(MSVDocumentNode.EAttrHref)!=null ) {
					n1.SetStyle(defStyle);

					// Article type 1 with operation 1 and a text key is the TOC-by-id case in
					// execQuery. The leading "?" keeps the current path, so following the link
					// does not reopen the dictionary.
					QueryBuilder build=new QueryBuilder();
					build.setArticleType((byte)1);
					build.setOperation((byte)1);
					String id=n1.Attribute(MSVDocumentNode.EAttrName);
					// With no name attribute, the anchor is expected to hold exactly one text
					// child, whose text becomes the id.
					if( id==null ) {
						// build it from inner text
						DebugUtils.Assert( n1.FirstChild()!=null 
								&& n1.FirstChild().Type()==MSVDocumentNode.EText 
								&& n1.FirstChild()==n1.LastChild() );
						id=new String(n1.FirstChild().Text());
					}
					build.setText(id);
					n1.SetAttribute(MSVDocumentNode.EAttrHref, "?"+build.toString());
				}
		}

		return article;
	}

	public MSVDocumentNode aboutDictionary(MSVDocumentNode copy) {
		MSVDocumentNode frame=null;

		if( _dictionary!=null ) {
			IMSVCharsetConverter charset=createCharsetConvertor(_dictionary.Charset());
			try {
				MSVDocumentNode root=MSVDocumentNode.Create(MSVDocumentNode.EBody);
				MSVStyle s1=new MSVStyle();
				s1.rightMargin=2;
				s1.leftMargin=2;
				s1.bottomMargin=2;
				s1.topMargin=2;
				s1.mask=MSVStyle.EFlgMargins;
				root.SetStyle(s1);
				
				MSVDocumentNode liPublisher=root.AppendChild(MSVDocumentNode.EParagraph);
				MSVStyle li1=new MSVStyle();
				li1.textAlign=MSVStyle.ETextAlignCenter;
				li1.mask=MSVStyle.EFlgAlignment;
				liPublisher.SetStyle(li1);
				{
					MSVDocumentNode liText=liPublisher.AppendChild(MSVDocumentNode.EImage);
					liText.SetAttribute(MSVDocumentNode.EAttrSrc, _dictionary.Publisher());
				}
			
				// title
				MSVDocumentNode title=_dictionary.LoadTitle(charset);
				MSVStyle li3=new MSVStyle();
				li3.fontSize=MSVStyle.ESizeNormal;
				li3.fontStyle=MSVStyle.EBold;
				li3.textAlign=MSVStyle.ETextAlignCenter;
				li3.bottomMargin=1;
				li3.mask=MSVStyle.EFlgFontWeight | MSVStyle.EFlgFontSize | MSVStyle.EFlgAlignment | MSVStyle.EFlgMargins;
				title.SetStyle(li3);
				root.AppendChild(title);
				
				if( copy!=null )
					root.AppendChild(copy);

				// copyright
				root.AppendChild(_dictionary.LoadCopyright(charset));
				
				frame=root;
			}
			catch(Exception ex) {
				handleError(ex);
			}
		}

		return frame;
	}

	/**
	 * Each call with a non-empty URI replaces the manager with a new one, and a null or empty URI
	 * drops it, so playSound then reports an error. With main false, publisher and product data
	 * are also passed to the manager.
	 */
	public void loadAudioModule(String uri, boolean main) throws Exception {

		if( uri==null || uri.length()<=0 )
			_talkDictManager=null;
		else {
			_talkDictManager=new MSTalkingDictionaryManager();
			if( main )
				_talkDictManager.mainDictionaryChanged(this, uri);
			else {
				// publisher type passed to the talking dictionary
				short ep=0;
				if( !_dictionary.Publisher().equalsIgnoreCase("oxford")) {
					if( _dictionary.Publisher().equalsIgnoreCase("cambridge"))
						ep=3;
					else if( _dictionary.Publisher().equalsIgnoreCase("collins"))
						ep=4;
				}

				_talkDictManager.mainDictionaryChanged(
						this, uri, ep, 
						_dictionary.ProductId(), _dictionary.SiteId(), _dictionary.BundleId(), 
						_dictionary.Version(null),_dictionary.Language());
				
			}

			_talkDictManager.setPlayer(getAudioPlayer());
		}
	}

	protected abstract MSPlayerInterface getAudioPlayer();

	@Override
	public void cachingCompleted(IDictionaryDb db, Throwable ex) {
		_caching=false;
		_callback.networkOperationFinnished();
		if( ex!=null ) {
			_updateList=false;
			handleError(ex);
			_callback.operationCompleted();
		}
		else {
			if( _updateList ) {
				_updateList=false;
				_callback.listUpdated();
			}

			exec(_url.toString());
		}
	}

	/**
	 * Compares ids case-insensitively and returns the first match. A null id matches nothing, so
	 * exec throws "Dictionary not found".
	 */
	DictDescriptor findDictionaryById(String id) {
		DictDescriptor r=null;
		DictDescriptor[] dicts=getDictionaries();
		for(int i=0; i<dicts.length; i++)
			if( dicts[i].getId().equalsIgnoreCase(id) ) {
				r=dicts[i];
				break;
			}
		return r;
	}

	public void exec(String urlstr) {
		// A relative string such as "?..." keeps the current path, so the check below sees no
		// change of dictionary.
		Uri url=Uri.parse(_url, urlstr);

		// scheme
		String scheme=url.getScheme();
		DebugUtils.Assert(scheme==null||scheme.equalsIgnoreCase("msdict"));

		// path
		String path=url.getPath();
		DebugUtils.Assert(!(path==null&&_dictionary==null));
		
		// Every branch ends in break, so the body runs once; the loop only provides the exits.
		while(true ) {
			
			try {
				// if the dictionary is not opened
				// or the dictionary has changed -> close the current and open another
				if( _dictionaryDb==null ||
					(path!=null && !path.equals(_url.getPath()))) {
					
					// Reached when no database is open or the path names another dictionary; with
					// no database and no path, id null finds nothing and the error path is taken.
					DictDescriptor dict=findDictionaryById(path);
					if( dict==null )
						throw new Exception("Dictionary not found");

					// close the current dictionary
					closeDictionary();

					// it may be cached dictionary
					_dictionaryDb=createDictionaryDb(dict);
					
					// assign the audio server URI
					_audioServerURI=dict.getAudioServerURI();
				}

				// Set before Open, so a later replay or relative URI uses the new path even if
				// opening is still in progress.
				_url=url;

				// _dictionary is assigned only after Open succeeds, so an interrupted Open is
				// retried on the next exec.
				if( _dictionary==null ) {
					DictionaryV2 dict=new DictionaryV2(this);

					// open the dictionary
					dict.Open(_dictionaryDb);
					
					// make it public
					_dictionary=dict;
					
					// load audio module
					loadAudioModule(_audioServerURI, true);
				}

				// update list categories
				// it may cause database in progress message
				if( loadListCategories() )
					_callback.dictionaryChanged();

				// query to exec
				if( url.getQuery()!=null )
					execQuery(url);

				// call operation completed notification
				_callback.operationCompleted();
				
				// and exit from loop
				break;
			}
			catch(DictionaryInProgressException dex) {
				// downloading just started, subscribe to database callback
				_caching=true;
				// operationCompleted is not sent here; it comes later from cachingCompleted,
				// through its error branch or the replayed exec.
				_callback.networkOperationStarted();

				// update url (this is our bookmark)
				_url=url;
				break;
			}
			catch(Exception ex) {
				// Any other failure ends the operation, with the error reported before the
				// completion notice.
				handleError(ex);
				_callback.operationCompleted();
				break;
			}
		}
	}
	
	/**
	 * The dictionary is closed before its database. The database reference is cleared even if its
	 * close fails, and _url is kept, so a later relative exec still carries the old path.
	 */
	public void closeDictionary() {
		if( _dictionary!=null )
			_dictionary.Close();
		_dictionary=null;
		if( _dictionaryDb!=null ) {
			try {
				_dictionaryDb.close();
			}
			catch(IOException io) {
				handleError(io);
			}
			_dictionaryDb=null;
		}

		// remove the list categories cache
		_listCategories=null;
		
		_callback.dictionaryChanged();
	}
	
	protected abstract IMSVCharsetConverter createCharsetConvertor(String charset);
	protected abstract IMSVFactory getMSVFactory();

	/**
	 * True only for these exact product and site id pairs.
	 */
	protected boolean removeTOCNestedLists() {
		return (_dictionary.ProductId()==26 && _dictionary.SiteId()==1) ||
			(_dictionary.ProductId()==59 && _dictionary.SiteId()==4) ||
			(_dictionary.ProductId()==59 && _dictionary.SiteId()==5) || 
			(_dictionary.ProductId()==56 && _dictionary.SiteId()==3) ||
			(_dictionary.ProductId()==56 && _dictionary.SiteId()==4) ||
			(_dictionary.ProductId()==56 && _dictionary.SiteId()==5);
	}

	/**
	 * An article type outside 0 to 4 matches no case and does nothing. Operations and location
	 * methods that a type does not handle throw, and exec reports them through handleError.
	 */
	protected void execQuery(Uri url) throws Exception {
		QueryParser query=new QueryParser();
		if( !query.Parse(url.getQuery()) )
			throw new Exception("Invalid query");

		// article types: 0 default, 1 TOC, 2 image, 3 sound, 4 hidden article
		// operations: 0 locate, 1 article, 2 variants, 3 partial match
		// location methods: 1 by text, 2 by index
		switch(query.articleType()){
		case 0:
			if( query.operation()==0 ) {
				int i=0;
				if( 1==query.getLocationMethod() ) {
					IntRef loc=new IntRef();
					_dictionary.FindPhrase(query.text().getBytes(_dictionary.Charset()), false, loc);
					// FindPhrase can give a position equal to phraseCount(); in a 100-phrase list,
					// 100 is clamped to 99 below so the scroll stays in range.
					i=(int)loc.value;
					// contains last page
					if( i==phraseCount() && i>0 )
						i--;
				}
				else {
					DebugUtils.Assert( 2==query.getLocationMethod() );
					i=query.index();
				}

				// scroll view
				_callback.scrollList(i);

			}
			else if( query.operation()==1 ) {

				if( 2==query.getLocationMethod() ) {
					// retrieve the href from query
					if( url.getFragment()==null ) {
						// Uses the search key only when the URI has no fragment. A key such as
						// "word#part" adds "#part" to the URL through relative parsing, so the
						// loaded document keeps the anchor.
						String href=_dictionary.GetPhraseSearchKey(query.index());
						int anchor=href.indexOf('#');
						if( 0<=anchor ) {
							url=Uri.parse(url, href.substring(anchor));
						}
					}

					// load corresponding article
					loadArticle(query.index(), url.toString());
				}
				else if( 1==query.getLocationMethod() ) {
					IntRef loc=new IntRef();
					// The search text and scroll position follow the nearest phrase even when no
					// exact match is found; the article itself loads only on a match, using the
					// unclamped position.
					boolean found=_dictionary.FindPhrase(query.text().getBytes(_dictionary.Charset()), true, loc);
					int i=(int)loc.value;
					// contains last page
					if( i==phraseCount() && i>0 )
						i--;

					// advance the search pane
					String buff=_dictionary.GetPhraseText(i);
					_callback.setSearchText(buff);

					_callback.scrollList(i);

					if( !found ) {
						// article not found
						_callback.documentNotFound(url.toString());
					}
					else
						loadArticle((int)loc.value, url.toString());
				}
				else
					throw new Exception("Not Implemented");

			}
			else if( query.operation()==2 ) {
				loadVariants(query.text(), url, true);
			}
			else if( query.operation()==3) {
				loadVariants(query.text(), url, false);
			}
			else
				throw new Exception("MSDict Query: Invalid operation");
			break;

		case 1:
			{
				// record and offset first locate the TOC article, then GetArticleDataById reuses
				// them as outputs for the chosen entry.
				IntRef record=new IntRef(), offset=new IntRef();
				if( !_dictionary.SpecialTopicsTOC(record, offset) ) {
					_callback.documentNotFound(url.toString());
				}
				else  {
					MSVDocumentNode node=_dictionary.LoadArticle((int)record.value, (int)offset.value, createCharsetConvertor(_dictionary.Charset()), getMSVFactory());
					
					if( query.operation()==1 ) {
						if( query.getLocationMethod()!=1 )
							throw new Exception("Not Implemented");

						DictV2TOC toc=new DictV2TOC(node);
						if( toc.GetArticleDataById(query.text(), record, offset) ) {
							String tocTitle=toc.TextById(query.text());
							loadArticle(tocTitle, (int)record.value, (int)offset.value, url.toString());
						}
						else  {
							_callback.documentNotFound(url.toString());
						}
					}
					else if( query.operation()==0 ) {

						// convert the document node
						MSVDocumentNode tocArticle=convertTOCArticle(node);

						// load article
						_callback.loadDocument(null, tocArticle, url.toString());
					}
					else
						throw new Exception("MSDict Query: Invalid operation");
				}
			}
			break;
		
		case 2:
			if( query.getLocationMethod()==2 ) {
				// When the database is not fully cached, the data is read once through to force
				// caching and then read again from a fresh reader. The stream takes ownership of
				// that second reader, and closing it releases the reader.
				DictionaryV2.IRawDataReader reader=_dictionary.LoadImage(query.index());
				// if the whole dictionary is not cached,
				// read all data to force actual caching
				if( !_dictionaryDb.IsWholeDbCached() ) {
					byte[] read=new byte[1000];
					// Reads 1000-byte chunks until Read returns zero or less.
					for(int count=reader.Read(read, read.length); count>0; count=reader.Read(read, read.length));
					reader.Release();
				}
				// once again read the data
				reader=_dictionary.LoadImage(query.index());
				InputStream imageStream=new RowDataInputStream(reader);
				_callback.imageLoaded("?"+url.getQuery(), imageStream);
			}
			else
				throw new Exception("Not Implemented");
			break;
		
		case 3:
			{
				// The manager loaded here replaces the current one and stays until the next
				// loadAudioModule call, even when it belongs to a related dictionary.
				if( query.getLocationMethod()!=1 )
					throw new Exception("Not Implemented");
				
				// find the related dictionary, if language presented
				if( query.getLanguage()!=null ) {
					DictDescriptor dict=findRelatedDictionary(url.getPath(), query.getLanguage());

					if( dict==null || dict.getAudioServerURI()==null )
						throw new Exception("Missing dictionary");

					// load the talking engine of this dictionary
					loadAudioModule(dict.getAudioServerURI(), true);
				}
				else {
					// we don't have specific language,
					// reuse the current main dictionary
					loadAudioModule(_audioServerURI, true);
				}

				// The manager is null when the chosen audio server URI is empty.
				if( _talkDictManager==null )
					throw new TDictException(2);

				_callback.networkOperationStarted();
				_talkDictManager.sayWord(this, query.text());
			}
			break;
		
		// Hidden articles are reached by index directly or by text through FindHiddenArticle, and
		// in both cases go through loadHiddenArticle.
		case 4:
			if( query.operation()!=1 )
				throw new Exception("Invalid operation");

			if( query.getLocationMethod()==2 )
				loadHiddenArticle(query.index(), url.toString());

			else if( query.getLocationMethod()==1 ) {
				IntRef loc=new IntRef();
				if( !_dictionary.FindHiddenArticle(query.text().getBytes(_dictionary.Charset()), loc) ) {
					_callback.documentNotFound(url.toString());
				}
				else
					loadHiddenArticle((int)loc.value, url.toString());
			}
			else
				throw new Exception("Invalid query");
			break;
		}
	}

	/**
	 * Returns the first other descriptor in list order with the same product and site ids. The id
	 * here is compared with equals, while the lookup above ignores case. _dictionaries is filled
	 * by getDictionaries inside findDictionaryById.
	 */
	public DictDescriptor findRelatedDictionary(String id) {
		DictDescriptor r=findDictionaryById(id);
		if( r!=null ) {
			for(int i=0; i<_dictionaries.length; i++) {
				DictDescriptor curr=_dictionaries[i];
				if( r.getProductId()==curr.getProductId() && 
					r.getSiteId()==curr.getSiteId() &&
					!id.equals(curr.getId()) )
				return curr;
			}
			return null;
		}
		else
			return null;
	}

	/**
	 * Tries, in order: the related dictionary if its language matches in full or by base part; any
	 * dictionary with the exact language; any whose base part matches; and then a retry with the
	 * requested language cut at its first hyphen, so "en-US" becomes "en". The retry has no
	 * hyphen, so recursion stops there.
	 */
	public DictDescriptor findRelatedDictionary(String id, String language) {
		// find the dictionary with the same identification
		DictDescriptor main=findRelatedDictionary(id);
		// try achive full language match
		if( main!=null ) {
			String lang=main.getLanguage();
			// A language without a hyphen is compared whole, so "en-GB" or "en" both match a
			// request for "en".
			if( lang!=null && (lang.equalsIgnoreCase(language) ||
					lang.substring(0, lang.indexOf('-')<0?lang.length():lang.indexOf('-')).equalsIgnoreCase(language)) )
				return main;
		}

		// no success, try to find dictionary with the same language
		// first try to achive full match
		DictDescriptor r=null;
		for(int i=0; i<_dictionaries.length; i++) {
			DictDescriptor d=_dictionaries[i];
			String lang=d.getLanguage();
			if( lang!=null && lang.equalsIgnoreCase(language) ) {
				r=d;
				break;
			}
		}
		
		// try any dictionary whose base language matches
		if( r==null ) {
			for(int i=0; i<_dictionaries.length; i++) {
				DictDescriptor d=_dictionaries[i];
				String lang=d.getLanguage();
				int hyphen=lang!=null?lang.indexOf('-'):(-1);
				if( 0<=hyphen && lang.substring(0, hyphen).equalsIgnoreCase(language) ) {
					r=d;
					break;
				}
			}
		}

		if( r==null ) {
			// try to find just language part, e.g. en-US will match en
			int pos=language.indexOf('-');
			if( pos>=0 )
				r=findRelatedDictionary(id, language.substring(0, pos));
		}

		return r;
	}
	
	public abstract DictDescriptor[] enumerateDictionaries();

	/**
	 * Enumerated once and cached; later changes to the available dictionaries are not seen.
	 */
	public DictDescriptor[] getDictionaries() {
		if( _dictionaries==null )
			_dictionaries=enumerateDictionaries();
		return _dictionaries;
	}

	public String getName() {
		return _dictionary!=null?_dictionary.Name():null;
	}

	public int phraseCount() {
		return _dictionary==null?0:_dictionary.PhraseCount();
	}

	/**
	 * Returns null while a list refresh is pending, so the list stays empty until cachingCompleted
	 * clears _updateList and sends listUpdated. An in-progress read sets that pending state.
	 */
	public String getPhraseText(int i) {
		String text=null;
		try {
			if( _dictionary!=null ) {
				if( !_updateList ) {
					
					// good path
					text=_dictionary.GetPhraseText(i);
					
				}
			}
		}
		catch(DictionaryInProgressException dex) {
			_updateList=true;
			_caching=true;
			_callback.networkOperationStarted();
		}
		catch(Exception ex) {
				handleError(ex);
		}
		return text;
	}
	
	public String getPhraseCategory(int i) {
		String category=null;
		try {
			if( _dictionary!=null ) {
				if( !_updateList ) 
					category=_dictionary.PhraseCategory(i);
			}
		}
		catch(DictionaryInProgressException dex) {
			_updateList=true;
			_caching=true;
			_callback.networkOperationStarted();
		}
		catch(Exception ex) {
				handleError(ex);
		}
		return category;
	}

	/**
	 * Builds a locate-by-text query with no path, so exec keeps the open dictionary and only
	 * scrolls the list; with no dictionary nothing happens.
	 */
	public void findPhrase(String text) {
		// implemented in terms of exec
		if( _dictionary!=null ) {
			QueryBuilder QB=new QueryBuilder();
			QB.setText(text);
			QB.setArticleType((byte)0);
			QB.setOperation((byte)0);
			exec("?"+QB.toString());
		}
	}

	/**
	 * The id becomes the URI path that exec compares with the current path and looks up through
	 * findDictionaryById.
	 */
	public void openDictionary(DictDescriptor dict) {
		exec(dict.getId());
	}

	/**
	 * Out-of-range indexes are ignored without any callback.
	 */
	public void openArticle(int index) {
		if( 0<=index && index<phraseCount() ) {
			QueryBuilder build=new QueryBuilder();
			build.setIndex(index);
			build.setOperation((byte)1);
			build.setArticleType((byte)0);
			exec("?"+build.toString());
		}
	}
	
	public Uri getUri() {
		return _url;
	}

	public abstract TDictCacheFactory getCacheFactory();

	public abstract String getStoragePathForAudio();

	public abstract TDictServerConnectionFactory getServerConnectionFactory();

	public MSTalkingDictionaryManager getTDictMgr() {
		return _talkDictManager;
	}

	public int listCategories() {
		return _listCategories==null?0:_listCategories.length;
	}

	/**
	 * Valid ids run from 0 to listCategories()-1; before the categories are loaded the array is
	 * null.
	 */
	public String getListCategory(int id) {
		return _listCategories[id];
	}

	public boolean isCaching() {
		return _caching;
	}

	public boolean hasOpenDictionary() {
		return _dictionary!=null;
	}

	public void loadSpecialTopicsTOC() {
		// Passed through exec as a relative query, so the current dictionary stays open.
		exec("?special&locate&txt=");
	}

	/**
	 * Without an audio manager, no network operation starts and an error is reported instead.
	 */
	public void playSound(String txt) {
		if( _talkDictManager!=null ) {
			_callback.networkOperationStarted();
			_talkDictManager.sayWord(this, txt);
			return;
		}
		
		handleError(new TDictException(2));
	}

	protected abstract void handleError(Throwable t);

	/**
	 * Only checks that a TOC exists; the record and offset it finds are discarded.
	 */
	public boolean hasSpecialTopics() {
		if( _dictionary==null )
			return false;

		// try to retrieve topics table TOC
		IntRef record=new IntRef(), offset=new IntRef();
		return _dictionary.SpecialTopicsTOC(record, offset);
	}

	public boolean isDictionarySpecialized() {
		return _dictionary==null?false:_dictionary.IsSpecialized();
	}

	/**
	 * Scrolls to the nearest phrase as locate does, but puts the typed text, not the phrase found,
	 * into the search pane. bothDirections is true for operation 2 and false for operation 3.
	 */
	void loadVariants(String text, Uri url, boolean bothDirections) throws Exception {
		byte[] word=text.getBytes(_dictionary.Charset());

		// advance the search pane
		IntRef loc=new IntRef();
		_dictionary.FindPhrase(word, true, loc);
		int i=(int)loc.value;
		// contains last page
		if( i==phraseCount() && i>0 )
			i--;
		_callback.setSearchText(text);
		_callback.scrollList(i);

		MSVDocumentNode variants=_dictionary.LoadVariants(word, bothDirections, createCharsetConvertor(_dictionary.Charset()), getMSVFactory());
		if( variants==null )
			// article not found
			_callback.documentNotFound(url.toString());
		else
			_callback.loadDocument(text, variants, url.toString());
	}

	/**
	 * Resolves a hidden article index to its storage location and title, then uses the common
	 * loader.
	 */
	protected void loadHiddenArticle(int id, String url) throws Exception {
		IntRef record=new IntRef(), offset=new IntRef();
		_dictionary.GetHiddenArticleData(id, record, offset);
		String title=_dictionary.GetHiddenArticleTitle(id);
		loadArticle(title, (int)record.value, (int)offset.value, url);
	}

	/**
	 * Same as the hidden-article path, but through the main phrase list.
	 */
	protected void loadArticle(int id, String url) throws Exception {
		IntRef record=new IntRef(), offset=new IntRef();
		_dictionary.GetPhraseData(id, record, offset);
		String title=_dictionary.GetPhraseText(id);
		loadArticle(title, (int)record.value, (int)offset.value, url);
	}

	/**
	 * Every article load ends here, so each document carries the title, the record and offset
	 * location and the URL it was reached by.
	 */
	void loadArticle(String title, int record, int offset, String url) throws Exception {
		MSVDocumentNode node=_dictionary.LoadArticle(record, offset, createCharsetConvertor(_dictionary.Charset()), getMSVFactory());
		_callback.loadDocument(title, node, url);
	}

	/**
	 * Returns true only when the categories were loaded by this call, which is how exec knows to
	 * send dictionaryChanged. A dictionary without categories caches an empty array, so it is not
	 * asked again until closeDictionary clears the cache.
	 */
	boolean loadListCategories() throws DictionaryCorruptedException, DictionaryInProgressException, DictionaryChangedException, IOException {
		boolean done=false;
		if( _listCategories==null ) {
			IntRef record=new IntRef(), offset=new IntRef();
			if( !_dictionary.ListCategories(record, offset) ) {
				// no list categories, without exception
				done=true;
				_listCategories=new String[0];
			}
			else {

				// convert the data in art to wordlist
				MSVDocumentNode art=_dictionary.LoadArticle((int)record.value, (int)offset.value, 
						createCharsetConvertor(_dictionary.Charset()), getMSVFactory());

				int count=0;
				// Both loops visit every child, so the array size matches.
				for(MSVDocumentNode it=art.FirstChild(); it!=null; it=it.NextSibling())
					count++;

				_listCategories=new String[count];
				count=0;
				// A child that is not a list item with a leading text node throws, and exec
				// reports it through handleError.
				for(MSVDocumentNode it=art.FirstChild(); it!=null; it=it.NextSibling(), count++) {
					// each item must be a list item holding text
					if( it.Type()!=MSVDocumentNode.EListItem ||
						it.FirstChild()==null ||
						it.FirstChild().Type()!=MSVDocumentNode.EText )
						throw new RuntimeException("Expected list item");
					this._listCategories[count]=new String(it.FirstChild().Text());
				}

				done=true;
			}
		}
		return done;
	}

	/**
	 * Exposes a raw dictionary reader as an InputStream through a 65535-byte buffer. For example,
	 * a 70000-byte image is served from one full fill, then a 4465-byte fill, and then -1 once
	 * Read returns zero.
	 */
	static class RowDataInputStream extends InputStream {
		DictionaryV2.IRawDataReader _reader;
		byte[] _buf=new byte[65535];
		int _offset=0, _len=0;

		public RowDataInputStream(DictionaryV2.IRawDataReader reader) {
			_reader=reader;
		}

		@Override
		public void close() throws IOException {
			// The reader is released and cleared, so read must not be called after close.
			_reader.Release();
			_reader=null;
			super.close();
		}

		@Override
		public int read() throws IOException {
			int result=-1;

			// we're out of buffer
			if( _offset==_len ) {
				try {
					_len=_reader.Read(_buf, _buf.length);
				}
				catch(DictionaryException e) {
					// A reader failure is reported as end of stream; _offset and _len stay equal,
					// so the next call tries to read again.
					return result;
				}
				_offset=0;
			}

			// read byte
			if( _offset<_len ) {
				result=_buf[_offset] & 0xff;
				_offset++;
			}

			return result;
		}

	}
}
