/*
 * Serves both as the document view's image loader for publisher logos and as the view's image
 * drawer. GetImage looks up a drawable by a name built from the publisher, decodes it and wraps it
 * in a CachedMSVImage; DrawImage paints that bitmap. The width limit is half the display width,
 * read once at construction.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.IMSVImageLoader;
import com.fenlerel.msdict.viewer.views.ArticleView;

/**
 * The logos of the publishers, by publisher name: the drawable "logo_" and the name in lower case
 * with other characters than letters and digits as '_'. A logo is at most half as wide as the
 * display; a publisher without one gets none.
 */
class PublisherLogoFactory implements IMSVImageLoader, ArticleView.ImageDrawer {
    final int _maxWidth;

    PublisherLogoFactory(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        _maxWidth = metrics.widthPixels / 2;
    }

    @Override
    public IMSVImage GetImage(String publisher) {
        if (publisher == null)
            return null;
        MSDictApp app = MSDictApp.getApp();
        // Example: "Foo & Sons" becomes "logo_foo___sons"; getIdentifier returns 0 when no
        // drawable has that name.
        int id = app.getResources().getIdentifier("logo_" + publisher.toLowerCase().replaceAll("[^a-z0-9]", "_"),
                "drawable", app.getPackageName());
        if (id == 0)
            return null;
        Bitmap logo = BitmapFactory.decodeResource(app.getResources(), id);
        // The height is scaled by the same ratio in integer arithmetic: a 600×200 logo on a
        // 720-pixel display, with a limit of 360, becomes 360×120.
        if (logo.getWidth() > _maxWidth)
            logo = Bitmap.createScaledBitmap(logo, _maxWidth, logo.getHeight() * _maxWidth / logo.getWidth(), true);
        return new CachedMSVImage(logo, logo.getWidth(), logo.getHeight(), logo.getByteCount(), null);
    }

    @Override
    public void DrawImage(Canvas canvas, Paint paint, int x, int y, IMSVImage image) {
        // Every image given here must be a CachedMSVImage holding a bitmap, as GetImage produces.
        canvas.drawBitmap((Bitmap) ((CachedMSVImage) image).getImage(), x, y, paint);
    }
}
