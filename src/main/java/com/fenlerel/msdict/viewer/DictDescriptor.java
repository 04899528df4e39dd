/*
 * Holds a dictionary's name, language, product and site numbers, URL, audio server URI and
 * optional download URL. At construction it also derives a dotted id from the URL, which other
 * code uses to name and look up the dictionary.
 */
package com.fenlerel.msdict.viewer;

public class DictDescriptor
{
    protected String _url;
    protected String _name;
    protected String _lang;
    protected String _id;
    protected String _downloadUrl;
    protected int _productId;
    protected int _siteId;
    protected String _audioServerURI;
    public DictDescriptor(String name, String lang, int productId, int siteId, String uri, String audioServerURI) {
    	// This form has no download URL.
    	init(name, lang, productId, siteId, uri, audioServerURI, null);    	
    }
    
    public DictDescriptor(String name, String lang, int productId, int siteId, String uri, String audioServerURI, String downloadUrl) {
        init(name, lang, productId, siteId, uri, audioServerURI, downloadUrl);
    }

    /**
     * uri must not be null, because the id is derived from it.
     */
    void init(String name, String lang, int productId, int siteId, String uri, String audioServerURI, String downloadUrl) {
        _url = uri;
        _name = name;
        _lang = lang;
        _productId = productId;
        _siteId = siteId;
        _audioServerURI = audioServerURI;
        _downloadUrl = downloadUrl;
        
        // convert url to an id, e.g.
        // from: msdict://ldoce4/general
        // to:   ldoce4.general 
        int i = uri.indexOf(":");
        // The scheme and colon are dropped, then any slashes after the colon are skipped.
        if (i >= 0) {
            i++;
            while (uri.charAt(i) == '/')
                i++;
            _id = uri.substring(i);
        } else {
            _id = uri;
        }
        // Any '/', '?' or ':' left becomes '.'. For example, "dict?x" has no colon, is kept whole
        // and becomes "dict.x".
        _id = _id.replace('/', '.');
        _id = _id.replace('?', '.');
        _id = _id.replace(':', '.');
    }
    
    public String getId() {
        return _id;
    }
    
    public String getName() {
        return _name;
    }

    public String getLanguage() {
        return _lang;
    }

    public String getUrl() {
        return _url;
    }

    public String getDownloadUrl() {
        return _downloadUrl;
    }

    public int getProductId() {
        return _productId;
    }

    public int getSiteId() {
        return _siteId;
    }
    
    public String getAudioServerURI() {
        return _audioServerURI;
    }

}
