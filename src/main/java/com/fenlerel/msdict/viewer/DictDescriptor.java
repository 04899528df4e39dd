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
    /**
     * Leaves the download URL null.
     */
    public DictDescriptor(String name, String lang, int productId, int siteId, String _uri, String audioServerURI) {
    	init(name, lang, productId, siteId, _uri, audioServerURI, null);    	
    }
    
    public DictDescriptor(String name, String lang, int productId, int siteId, String _uri, String audioServerURI, String downloadUrl) {
        init(name, lang, productId, siteId, _uri, audioServerURI, downloadUrl);
    }

    void init(String name, String lang, int productId, int siteId, String _uri, String audioServerURI, String downloadUrl) {
        _url = _uri;
        _name = name;
        _lang = lang;
        _productId = productId;
        _siteId = siteId;
        _audioServerURI = audioServerURI;
        _downloadUrl = downloadUrl;
        
        // convert url to an id, e.g.
        // from: msdict://ldoce4/general
        // to:   ldoce4.general 
        int i = _uri.indexOf(":");
        if (i >= 0) {
            i++;
            while (_uri.charAt(i) == '/')
                i++;
            _id = _uri.substring(i);
        } else {
            _id = _uri;
        }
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
