/*
 * Wires an ArticleView to the dictionary activity: it supplies images to the view, draws them,
 * handles link clicks, word lookups and the context menu, and keeps back/forward history.
 * Navigation goes through a static BackForwardChain shared by all controllers; _notInHistory marks
 * content that was never added to the chain, such as the not-found page or cleared content.
 * Picture articles load lazily. getImageInt returns a placeholder and asks the activity to process
 * the image query, and imageLoaded later fills the cache and relays out the view unless a one-shot
 * flag suppresses it.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.IMSVImageLoader;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.dictionary.v2.url.Query;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.dictionary.v2.url.QueryParser;
import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbols;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Registers itself with the view as link listener, image loader and image drawer, so every image
 * request and click from the view comes back here.
 */
class ArticleController implements ArticleView.OnLinkListener, IMSVImageLoader, ArticleView.ImageDrawer {
    /**
     * Keyed by the view's image URL: "?query" for picture articles, or one of the bullet or sound
     * names below for built-in icons.
     */
    ImageCache _images = new ImageCache(4194304);
    ArticleView _view;
    DictionaryActivity _activity;
    /**
     * One-shot flag. getImageInt clears it before a synchronous image load, and imageLoaded skips
     * one relayout and sets it back to true.
     */
    private boolean _updateScreen = true;
    /**
     * Names the view uses for built-in icons. getImageInt maps each one to a drawable resource.
     */
    private static final String I_BULLET = "I";
    private static final String A_BULLET = "A";
    private static final String E_BULLET = "E";
    private static final String UK_SOUND = "AUK";
    private static final String US_SOUND = "AUS";
    private static final String ARTICLE_SOUND = "Play";

    public ArticleController(
            DictionaryActivity activity,
            ArticleView articleView)
    {
        _activity = activity;
        _view = articleView;
        _view.setOnLinkListener(this);
        _view.setImageLoader(this);
        _view.setImageDrawer(this);
        _view.setZoomEnabled(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
        _view.setTextSize(prefs.getString("TextSize", "normal"));
        activity.registerForContextMenu(articleView);
    }

    /**
     * Static, so history survives when a new controller or activity is created and is shared
     * between them.
     */
    static BackForwardChain _backForwardChain = new BackForwardChain();
    /**
     * True while the shown content has no entry in the chain, so the chain's current entry is the
     * page before it.
     */
    static boolean _notInHistory = true;

    public static void clearHistory()
    {
        _backForwardChain.clear();
    }
    
    /**
     * Decodes a resource drawable and wraps it with its pixel size and rowBytes*height as its
     * size, with no query.
     */
    private CachedMSVImage getCachedMSVImage(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(_activity.getResources(), id);
        return new CachedMSVImage(
                bitmap,
                bitmap.getWidth(), bitmap.getHeight(),
                bitmap.getRowBytes() * bitmap.getHeight(), null);
    }
    
    /**
     * The missing-image bitmap is decoded only once, because the default is stored statically on
     * CachedMSVImage.
     */
    private void setDefaultBitmap() {
        if(CachedMSVImage.GetDefaultImage() == null)
        {
            Bitmap bitmap = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.missing_image);
            CachedMSVImage.SetDefaultImage(bitmap, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * This method is called for every image before it is going to be drawn on the screen
     * you shouldn't do any time-consuming operations inside, as it will slow-down the rendering 
     */
    @Override
    public void DrawImage(Canvas canvas, Paint paint, int x, int y, IMSVImage image)
    {
        CachedMSVImage img = (CachedMSVImage)image;
        Bitmap bmp =  (Bitmap)img.getImage();
        if (bmp == null) {
            // Only a downloaded image that has a query can be fetched again. Otherwise nothing is
            // drawn and its space stays empty.
            if (img.isDownloaded() && img.getQuery() != null) {
                try {
                    // With reuse false an existing entry without a bitmap is skipped, so an image
                    // query is processed again without a relayout.
                    getImageInt("?" + img.getQuery(), false);
                    bmp =  (Bitmap)_images.getCachedImage("?" + img.getQuery()).getImage();
                } catch (Exception e) {
                    // Load errors are shown as a toast so that drawing goes on.
                    Toast.makeText(_activity, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }
        if (bmp != null) {
            canvas.drawBitmap(bmp, x, y, paint);
        }
        // if it is null, bitmap wasn't loaded yet
    }
    
    @Override
    public IMSVImage GetImage(String url) throws Exception {
        return getImageInt(url, true);
    }
    
    public boolean canGoBack() {
        // Outside history, any chain entry counts as "back", because going back just reloads the
        // chain's current entry.
        return _notInHistory ? _backForwardChain.size() > 0 : _backForwardChain.canGoBack();
    }

    public boolean canGoForward() {
        return _backForwardChain.canGoForward();
    }

    /**
     * 
     * @param uri
     * @param reuse - indicates if we should reuse/return the same image if it is already cached
     *              this is needed (for example), when we get an audio resource
     * @return the cached image for the given uri, or null if it is not known
     * @throws Exception 
     */
    public IMSVImage getImageInt(String uri, boolean reuse) throws Exception{
        CachedMSVImage res = null;
        // With reuse true, any cached entry is returned, even one still waiting for its bitmap.
        // With reuse false, only an entry that already has a bitmap is returned.
        if (_images.containsKey(uri)) {
            res = _images.getCachedImage(uri);
            if (res != null && (res.getImage() != null || reuse)) {
                return res;
            }
        }
        // A lone "?" is too short and falls through to null.
        if (uri.length() > 1 && uri.charAt(0) == '?') {
            QueryParser parser = new QueryParser();
            if (parser.Parse(uri.substring(1))) {
                // image article
                if (parser.articleType() == 2) {
                    // Makes sure the missing-image fallback exists before a placeholder is
                    // created.
                    setDefaultBitmap();
                    // An existing placeholder is kept so that the view and the cache share one
                    // object, which setData later fills.
                    res = _images.getCachedImage(uri);
                    if (res == null) {
                        res = new CachedMSVImage(uri.substring(1));
                        _images.addImage(uri, res);
                    }
                    // With reuse false (the redraw path), the query is processed right away and
                    // the relayout in imageLoaded is suppressed.
                    if (reuse == false) {
                        // we don't want to reload the whole document, so we suppress the post processing
                        _updateScreen = false;
                        _activity.processURL(uri);
                    } else {
                        class Executor implements Runnable {
                            String _url;
                            public Executor(String url) {
                                _url = url;
                            }
                            public void run() {
                                _activity.processURL(_url);
                            }
                        }
                        // With reuse true (the view is asking during layout), processURL is posted
                        // to run after the current call returns, so the placeholder is returned
                        // first.
                        Handler h = new Handler();
                        h.post(new Executor(uri));
                    }
                    return res;
                }
            }
        } else {
            // For a plain name the icon is decoded and cached. Later calls hit the cache, because
            // the entry already has a bitmap.
            if (uri.equals(I_BULLET)) {
                res = getCachedMSVImage(R.drawable.i);
                _images.addImage(uri, res);
                return res;
            } else if (uri.equals(A_BULLET)) {
                res = getCachedMSVImage(R.drawable.a);
                _images.addImage(uri, res);
                return res;
            } else if (uri.equals(E_BULLET)) {
                res = getCachedMSVImage(R.drawable.e);
                _images.addImage(uri, res);
                return res;
            } else if (uri.equals(UK_SOUND)) {
                res = getCachedMSVImage(R.drawable.auk);
                _images.addImage(uri, res);
                return res;
            } else if (uri.equals(US_SOUND)) {
                res = getCachedMSVImage(R.drawable.aus);
                _images.addImage(uri, res);
                return res;
            } else if (uri.equals(ARTICLE_SOUND)) {
                res = getCachedMSVImage(R.drawable.play);
                _images.addImage(uri, res);
                return res;
            }
        }
        return null;
    }
    
    String getUrl() {
        // Null when the shown content is outside history or the chain is empty.
        return _notInHistory || _backForwardChain.size() == 0 ?
                null : _backForwardChain.url();
    }

    /**
     * Either navigates within the current activity or, when the activity can't be reused, finishes
     * it so that the activity underneath shows the earlier page.
     */
    public void goBack() {
        String url;
        if (!_notInHistory) {
            saveInstanceState();
            // At the first entry there is nothing to go back to. A reusable activity stays as it
            // is, and any other activity closes.
            if (!_backForwardChain.canGoBack()) {
                if (_activity.isReusableArticleActivity()) {
                    return;
                } else {
                    _activity.finish();
                    return;
                }
            }
            url = _backForwardChain.url();
            _backForwardChain.goBack();
            // If the earlier entry has the same scheme, path and query, only the scroll position
            // changes, so the view jumps to the stored offset without reloading.
            if (isSamePage(url, _backForwardChain.url())) {
                _view.MoveTo(_backForwardChain.offset());
                return;
            }
        } else {
            // Outside history the chain is not moved, because its current entry is already the
            // page before the shown content.
            if (_backForwardChain.size() == 0) {
                if (_activity.isReusableArticleActivity()) {
                    return;
                } else {
                    _activity.finish();
                    return;
                }
            }
        }
        // The page being loaded is a chain entry, so the content shown next counts as in history.
        _notInHistory = false;
        url = _backForwardChain.url();
        if (_activity.isReusableArticleActivity()) {
            _activity.processURL(url);
        } else {
            _activity.finish();
        }
    }

    /**
     * Does not check canGoForward itself. It saves the scroll offset, steps the chain and then
     * either scrolls within the page or loads the URL.
     */
    void goForward() {
        String url;
        if (!_notInHistory) {
            saveInstanceState();
            url = _backForwardChain.url();
            _backForwardChain.goForward();
            if (isSamePage(url, _backForwardChain.url())) {
                _view.MoveTo(_backForwardChain.offset());
                return;
            }
        } else
            _backForwardChain.goForward();
        _notInHistory = false;
        url = _backForwardChain.url();
        if (_activity.isReusableArticleActivity()) {
            _activity.processURL(url);
        } else {
            // A non-reusable activity opens the forward URL in a new instance of the same activity
            // class.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url), _activity.getApplicationContext(),
                    _activity.getClass());
            _activity.startActivity(i);
        }
    }

    /**
     * Called with the loaded image's URL and data once the activity has fetched a picture article.
     */
    public void imageLoaded(String id, InputStream stream) {
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        // Rebuilds the cache key as "?" plus the URL's query, the same form getImageInt used when
        // it made the placeholder.
        id = "?"+ com.fenlerel.msdict.dictionary.v2.url.Uri.parse(id).getQuery();
        // An image that can't be decoded keeps its placeholder.
        if (bitmap != null) {
            _images.setData(id, bitmap, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes() * bitmap.getHeight());
            _images.removeEmpryImage();
        }
        // Relayout can change image sizes, so the first visible character offset is saved and
        // restored to keep the reader's place.
        if (_updateScreen) {
            int savedPosition = _view.getDocView().FirstVisibleCharOffset();
            _view.relayout();
            _view.MoveTo(savedPosition);
        } else {
            _updateScreen = true;
        }
    }
    
    /**
     * A component the link lacks counts as matching, and the rest are compared case-insensitively.
     * For example, a link of "#a" has no scheme, path or query, so it is always the same page.
     */
    boolean isSamePage(com.fenlerel.msdict.dictionary.v2.url.Uri prev, com.fenlerel.msdict.dictionary.v2.url.Uri link)
    {
        return (link.getScheme() == null || link.getScheme().equalsIgnoreCase(prev.getScheme()))
            && (link.getPath() == null || link.getPath().equalsIgnoreCase(prev.getPath()))
            && (link.getQuery() == null || link.getQuery().equalsIgnoreCase(prev.getQuery()));
    }
    
    boolean isSamePage(String previousURL, String currentURL)
    {
        com.fenlerel.msdict.dictionary.v2.url.Uri prevURI = com.fenlerel.msdict.dictionary.v2.url.Uri.parse(previousURL);
        // The current URL is resolved against the previous one, so relative links are compared as
        // absolute ones.
        com.fenlerel.msdict.dictionary.v2.url.Uri currURI = com.fenlerel.msdict.dictionary.v2.url.Uri.parse(prevURI, currentURL);
        return isSamePage(prevURI, currURI);
    }

    /**
     * Shows an article the activity has fetched, records it in history unless it is the current
     * entry reloaded, and sets the title.
     */
    public void loadDocument(String word, MSVDocumentNode node, String fullURL) {
        _view.enableWordScrolling(!_activity.isDictionarySpecialized());
        _view.setDocument(node);
        // The same URL as the chain's current entry means a reload, for example after going back,
        // so nothing is added.
        if (getUrl() != null &&
                fullURL != null && fullURL.equals(getUrl())) {
            // reloading the current document: restore the stored offset
            int savedPosition = _backForwardChain.offset();
            // An offset of 0 is already the top, so no move is needed.
            if (savedPosition > 0)
                _view.MoveTo(savedPosition);
        } else {
            // A new page is added to the chain, which makes any not-found or cleared state part of
            // the past.
            _notInHistory = false;
            _backForwardChain.add(fullURL);
            com.fenlerel.msdict.dictionary.v2.url.Uri uri = com.fenlerel.msdict.dictionary.v2.url.Uri.parse(fullURL);
            String fragment = uri.getFragment();
            if (fragment != null) {
                // The fragment is first tried as it is, then unescaped, to match anchors stored
                // either way.
                int offset = _view.getDocView().getOffsetByAnchorName(fragment);
                if (offset < 0) {
                    String name = null;
                    try {
                        name = QueryParser.unescapeText(fragment);
                        offset = _view.getDocView().getOffsetByAnchorName(name);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // An anchor at offset 0 needs no move.
                if (offset > 0) {
                    System.err.println("Moving to fragment offset: " + offset);
                    _view.MoveTo(offset);
                }
            }
        }
        String title = null;
        // When there is a word, it is stripped of formatting, becomes the search text and is saved
        // to the app history (read, add, write), and the title reads "word - dictionary".
        if (word != null && word.length() > 0) {
            StringBuilder titleBuilder = new StringBuilder();
            titleBuilder.append(SpecialSymbols.removeFormatting(word));
            MSDictApp.getApp().setSearchText(titleBuilder.toString());
            AndroidHistory history = MSDictApp.readHistory();
            history.add(Uri.parse(fullURL), word);
            MSDictApp.writeHistory(history);
            if (_activity.getDictionaryName() != null)
                titleBuilder.append(" - ").append(_activity.getDictionaryName());
            title = titleBuilder.toString();
        } else {
            // Without a word, the title falls back to the dictionary name, then to the app name.
            if (_activity.getDictionaryName() != null)
                title = _activity.getDictionaryName();
            else
                title = _activity.getString(R.string.app_short_name);
        }
        _activity.setTitle(title);
    }
    /**
     * Item ids shared by onCreateContextMenu and onContextItemSelected.
     */
    static final int ID_MENU_OPEN = 0;
    static final int ID_MENU_SEARCH = 1;
    static final int ID_MENU_COPY = 2;
    static final int ID_MENU_COPY_ALL = 3;
    
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(MenuItem item) {
        ClipboardManager clipboard = (ClipboardManager) _activity.getSystemService(Context.CLIPBOARD_SERVICE);
        boolean result = true;
        // Each item acts on the view's current selection. Any other id returns false so that other
        // handlers can take it.
        switch (item.getItemId()) {
            case ID_MENU_COPY:
                clipboard.setText(_view.getSelectedText());
                break;
            case ID_MENU_COPY_ALL:
                clipboard.setText(_view.getText());
                break;
            case ID_MENU_OPEN:
                onLink(_view.getSelectedLink());
                break;
            case ID_MENU_SEARCH:
                onWord(_view.getSelectedText(), _view.getSelectedLanguage());
                break;
            default:
                result = false;
        }
        return result;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == _view) {
            ArticleView tv = (ArticleView) v;
            String text;
            if ((text = tv.getSelectedText()) != null) {
                menu.setHeaderTitle(text);
                // A selected link gets "open". Plain selected text gets a search item instead, but
                // only in a dictionary that isn't specialized. Both use the same label string.
                if (tv.getSelectedLink() != null)
                    menu.add(0, ID_MENU_OPEN, 0, R.string.menu_open_article);
                else if (_activity.isDictionarySpecialized() == false)
                    menu.add(0, ID_MENU_SEARCH, 0, R.string.menu_open_article);
                menu.add(0, ID_MENU_COPY, 0, R.string.menu_copy);
            } else {
                // With no selection, the menu is headed by the activity title and offers only
                // copy-all, if there is any text.
                menu.setHeaderTitle(_activity.getTitle());
            }
            if (tv.getDocumnetLength() > 0) {
                menu.add(0, ID_MENU_COPY_ALL, 0, R.string.menu_copy_all);
            }
        }
    }

    @Override
    public void onLink(String link) {
        // The current scroll offset is stored first, so going back returns to this position.
        saveInstanceState();
        com.fenlerel.msdict.dictionary.v2.url.Uri currentURI = null;
        if (getUrl() != null)
            currentURI = com.fenlerel.msdict.dictionary.v2.url.Uri
                    .parse(getUrl());
        com.fenlerel.msdict.dictionary.v2.url.Uri linkURI = com.fenlerel.msdict.dictionary.v2.url.Uri
                .parse(currentURI, link);
        // Any scheme other than msdict is handed to the system to open.
        if (linkURI.getScheme() != null
                && !linkURI.getScheme().equalsIgnoreCase("msdict")) {
            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse(linkURI.toString())));
        } else {
            // A link to the current page is reduced to "#fragment", or to "#", which looks up an
            // empty anchor name.
            if (isSamePage(currentURI, linkURI)) {
                if (linkURI.getFragment() != null)
                    link = link.substring(link.indexOf('#'), link.length());
                else
                    link = "#";
            }

            if (link.startsWith("#")) { // internal article jump
                String anchor = link.substring(1);
                int offset = _view.getDocView().getOffsetByAnchorName(anchor);
                if (offset < 0) {
                    String name = null;
                    try {
                        name = QueryParser.unescapeText(anchor);
                        offset = _view.getDocView()
                                .getOffsetByAnchorName(name);
                    } catch (Exception e) {
                    }
                }
                // History gains an entry only if the jump actually scrolled and the current page
                // is in history.
                if (offset >= 0) {
                    int prevPos = _view.FirstVisibleCharOffset();
                    _view.MoveTo(offset);
                    if (_view.FirstVisibleCharOffset() != prevPos
                            && getUrl() != null)
                        _backForwardChain.add(linkURI.toString());
                }
            } else if (Query.isAudioQuery(link)) {
                // Audio queries go straight to the activity without any history or activity change
                // here.
                _activity.processURL(linkURI.toString());
            } else {
                String url = linkURI.toString();
                // Other links load in this activity if it can be reused, or else in a new instance
                // of the same activity class.
                if (_activity.isReusableArticleActivity()) {
                    _activity.processURL(url);
                } else {
                    // Do not verify that the link is a query. It can point anywhere. Just launch it in a new window.
                    Intent openIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url), _activity.getApplicationContext(),
                            _activity.getClass());
                    _activity.startActivity(openIntent);
                }
            }
        }
    }

    /**
     * Stores the first visible character offset on the chain's current entry. This is called
     * before every navigation.
     */
    public void saveInstanceState() {
        if (_backForwardChain.size() > 0)
            _backForwardChain.setOffset(_view.getDocView()
                    .FirstVisibleCharOffset());
    }
    
    public void onPause() {
    }
    
    /**
     * Applies the text size setting again, since it may have changed while the activity was
     * paused.
     */
    public void onResume() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
        _view.setTextSize(prefs.getString("TextSize", "normal"));
    }
    @Override
    public void onWord(String word, String lang) {
        saveInstanceState();
        String dictUri = _activity.getDictionaryId();
        // With a language, the search goes to the related dictionary for it if the engine has one,
        // and otherwise to the current dictionary.
        if(lang != null) {
            DictDescriptor d = MSDictApp.getEngine().findRelatedDictionary(_activity.getDictionaryId(), lang);
            if (d != null)
                dictUri = d.getId();
        }
        QueryBuilder builder = new QueryBuilder();
        builder.setText(word);
        // Builds the query from the word and operation code 2, giving "?query" or, with a
        // dictionary id, "dictId?query".
        builder.setOperation((byte)2);
        String url = "?" + builder.toString();
        if (dictUri != null) {
            url = dictUri + url;
        }
        if (_activity.isReusableArticleActivity()) {
            _activity.processURL(url);
        } else {
            Intent i = 
                new Intent(Intent.ACTION_VIEW, Uri.parse(url),
                		_activity.getApplicationContext(), _activity.getClass());
            _activity.startActivity(i);
        }
    }


    public void clearContent() {
        // The cleared view is not a chain entry, so back navigation reloads the chain's current
        // page.
        _notInHistory = true;
        _view.ClearContent();
    }

    public void documentNotFound(String searchText, String docURL) {
        MSVStyle style = new MSVStyle();
        style.rightMargin = 2;
        style.leftMargin = 2;
        style.topMargin = 2;
        style.bottomMargin = 2;
        style.textColor = 0x808080;
        // The mask enables only the colour and margins set above: grey text with margins of 2.
        style.mask = MSVStyle.EFlgTextColor | MSVStyle.EFlgMargins;
        MSVDocumentNode node = MSVDocumentNode.Create(MSVDocumentNode.EBody);
        node.SetStyle(style);
        MSVDocumentNode p = node.AppendChild(MSVDocumentNode.EText);
        p.SetText(_activity.getString(R.string.word_not_found));
        _view.setDocument(node);
        // The not-found page stays out of history, and forward entries are dropped because a new
        // search has started.
        _notInHistory = true;
        _backForwardChain.clearForward();
        String title = _activity.getDictionaryName();
        if (title == null)
            title = _activity.getString(R.string.app_short_name);
        if (searchText != null && searchText.length() > 0)
            title = searchText + " - " + title; 
        _activity.setTitle(title);
    }
}
