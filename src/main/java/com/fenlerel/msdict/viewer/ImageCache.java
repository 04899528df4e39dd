/*
 * Maps image URLs to CachedMSVImage objects in a LinkedHashMap ordered by access, so get and put
 * both move an entry to the end. After each addImage or setData, trim adds up the bitmap sizes and
 * releases bitmaps from the least recently used end until the total fits. Entries stay in the map;
 * only their bitmaps go.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The images of articles by URL. When their bitmaps take more than maxBytes, the ones used
 * longest ago let their bitmaps go.
 */
class ImageCache {
    final int _maxBytes;
    /**
     * The third argument, true, orders the map by access instead of by insertion; containsKey does
     * not count as an access.
     */
    final LinkedHashMap<String, CachedMSVImage> _images = new LinkedHashMap<String, CachedMSVImage>(16, 0.75f, true);

    ImageCache(int maxBytes) {
        _maxBytes = maxBytes;
    }

    boolean containsKey(String url) {
        return _images.containsKey(url);
    }

    CachedMSVImage getCachedImage(String url) {
        return _images.get(url);
    }

    void addImage(String url, CachedMSVImage image) {
        _images.put(url, image);
        trim();
    }

    /**
     * The data of the image at url, which is added when missing.
     */
    void setData(String url, Bitmap bitmap, int width, int height, int size) {
        CachedMSVImage image = _images.get(url);
        if (image == null)
            addImage(url, image = new CachedMSVImage(url.substring(1)));
        image.setData(bitmap, width, height, size);
        trim();
    }

    /**
     * Drops the entries that have neither an image nor data to come back to.
     */
    void removeEmpryImage() {
        for (Iterator<CachedMSVImage> it = _images.values().iterator(); it.hasNext();) {
            CachedMSVImage image = it.next();
            if (image.getImage() == null && !image.isDownloaded())
                it.remove();
        }
    }

    void trim() {
        int total = 0;
        for (CachedMSVImage image : _images.values())
            total += image.getSize();
        // Example: with maxBytes 100 and sizes 60, 50 and 40 from the oldest, the total is 150;
        // the 60 is released, leaving 90, and the loop stops.
        for (Map.Entry<String, CachedMSVImage> e : _images.entrySet()) {
            if (total <= _maxBytes)
                break;
            total -= e.getValue().getSize();
            e.getValue().release();
        }
    }
}
