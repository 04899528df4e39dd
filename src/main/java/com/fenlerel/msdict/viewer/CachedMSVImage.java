/*
 * Holds one article image for the document view. It has either a bitmap with its pixel and byte
 * size, or, for an image still to come, only its query and the default image's dimensions. The
 * static default is shared by all instances and must be set before the query-only constructor is
 * used, or the placeholder gets width and height 0. ImageCache frees bitmaps through release and
 * counts getSize toward its limit.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import com.fenlerel.asnView.IMSVImage;

/**
 * An image of an article. One that is asked for by its query waits for its data with the size of
 * the default image; once its data came it is downloaded, even if the cache lets its bitmap go.
 */
class CachedMSVImage implements IMSVImage {
    static Bitmap _defaultImage;
    static int _defaultWidth, _defaultHeight;

    Bitmap _image;
    int _width, _height, _size;
    String _query;
    boolean _downloaded;

    static void SetDefaultImage(Bitmap image, int width, int height) {
        _defaultImage = image;
        _defaultWidth = width;
        _defaultHeight = height;
    }

    static Bitmap GetDefaultImage() {
        return _defaultImage;
    }

    CachedMSVImage(Bitmap image, int width, int height, int size, String query) {
        setData(image, width, height, size);
        _query = query;
    }

    /**
     * An image still to come for the query (the URL without its '?').
     */
    CachedMSVImage(String query) {
        _query = query;
        _width = _defaultWidth;
        _height = _defaultHeight;
    }

    void setData(Bitmap image, int width, int height, int size) {
        _image = image;
        _width = width;
        _height = height;
        _size = size;
        // The downloaded mark is not undone by release, so ImageCache.removeEmpryImage keeps an
        // entry whose bitmap was let go.
        _downloaded = true;
    }

    /** Lets the bitmap go; a downloaded image can be asked for again. */
    void release() {
        _image = null;
        _size = 0;
    }

    Object getImage() {
        return _image;
    }

    boolean isDownloaded() {
        return _downloaded;
    }

    String getQuery() {
        return _query;
    }

    int getSize() {
        return _size;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }
}
