package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.IMSVImageLoader;
import com.fenlerel.asnView.MSVDocView;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVRect;

/**
 * Shows a document through MSVDocView, drawn by GraphicContext. A tap on a link opens it, a tap
 * elsewhere selects the word there; a drag scrolls, a pinch zooms and the keys scroll or move
 * the word selection.
 */
public class ArticleView extends View implements ScaleGestureDetector.ScaleGestureListener {

    public interface OnLinkListener {
        void onLink(String url);

        void onWord(String word, String lang);
    }

    public interface ImageDrawer {
        void DrawImage(Canvas canvas, Paint paint, int x, int y, IMSVImage image);
    }

    GraphicContext _graphicContext;
    MSVDocView _docView;
    OnLinkListener _onLinkListener;
    boolean _zoomEnabled = false;
    /**
     * Kept between 0.5 and 3 by changeGestureScale; 1 means one document unit per pixel.
     */
    float _zoom = 1f;
    /**
     * The zoom when the pinch began. Each scale step multiplies this value, not the current zoom,
     * so the steps do not compound.
     */
    float _zoomAtStart;
    ScaleGestureDetector _scaleDetector = new ScaleGestureDetector();
    ArticleViewScrollKeyHandler _keyHandler = new ArticleViewWordSelectionHandler();
    GestureDetector _gestures;

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _graphicContext = new GraphicContext(context);
        // Starts at a 1×1 size; onSizeChanged sets the real size once the view is laid out.
        _docView = new MSVDocView(_graphicContext, new MSVRect(0, 0, 1, 1), null);
        _scaleDetector.setListener(this);
        setFocusable(true);
        setBackgroundColor(Color.WHITE);
        _gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The detector reports distances as the old position minus the new one, so they
                // are negated and turned into document units before scrolling.
                _docView.ScrollVert(-toDocument(distanceY));
                _docView.ScrollHor(-toDocument(distanceX));
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int offset = offsetAt(e);
                // A negative offset means the touch hit no text. A link without an href is treated
                // as plain text and selects the word.
                MSVDocView.TLink link = offset < 0 ? null : _docView.GetLinkByDocOffset(offset);
                if (link != null && link.szHref != null)
                    openLink(link.szHref);
                else if (offset >= 0)
                    selectWordAt(offset);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int offset = offsetAt(e);
                if (offset >= 0)
                    selectWordAt(offset);
                // Runs after the selection, so whatever handles the long click finds the word
                // already selected.
                performLongClick();
            }
        });
    }

    int toDocument(float pixels) {
        // Example: at zoom 2, 300 pixels are 150 document units; the cast truncates toward zero.
        return (int) (pixels / _zoom);
    }

    int offsetAt(MotionEvent e) {
        return _docView.PointToDocOffset(toDocument(e.getX()), toDocument(e.getY()), false);
    }

    void selectWordAt(int offset) {
        MSVDocView.TLink word = _docView.GetWordByDocOffset(offset);
        if (word != null) {
            // The first call puts the cursor at the word's start; the second, with true, moves the
            // other end to the word's end, so the whole word is selected.
            _docView.SetCursorPos(word.nContentOffset, false);
            _docView.SetCursorPos(word.nContentOffset + word.nContentLength, true);
            invalidate();
        }
    }

    public void setOnLinkListener(OnLinkListener listener) {
        _onLinkListener = listener;
    }

    public void setImageLoader(IMSVImageLoader loader) {
        _docView.setImageLoader(loader);
    }

    public void setImageDrawer(ImageDrawer drawer) {
        _graphicContext.setImageDrawer(drawer);
    }

    public void setZoomEnabled(boolean enabled) {
        _zoomEnabled = enabled;
    }

    /**
     * The TextSize setting: small, normal, large or huge.
     */
    public void setTextSize(String size) {
        // Unknown or null values fall back to 1. The layout is redone only when the factor
        // actually changes.
        float factor = "small".equals(size) ? 0.85f : "large".equals(size) ? 1.25f : "huge".equals(size) ? 1.5f : 1f;
        if (factor != _graphicContext.getTextSize()) {
            _graphicContext.setTextSize(factor);
            relayout();
        }
    }

    /**
     * With word scrolling the keys move the word selection, otherwise they only scroll.
     */
    public void enableWordScrolling(boolean enable) {
        _keyHandler = enable ? new ArticleViewWordSelectionHandler() : new ArticleViewScrollKeyHandler();
    }

    public void setDocument(MSVDocumentNode document) {
        _docView.SetDocument(document);
        invalidate();
    }

    public void ClearContent() {
        _docView.ClearContent();
        invalidate();
    }

    public void MoveTo(int offset) {
        _docView.MoveTo(offset);
        invalidate();
    }

    public MSVDocView getDocView() {
        return _docView;
    }

    public void relayout() {
        _docView.Invalidate();
        invalidate();
    }

    public int FirstVisibleCharOffset() {
        return _docView.FirstVisibleCharOffset();
    }

    public int getDocumnetLength() {
        return _docView.DocumentLength();
    }

    public String getText() {
        return _docView.ExtractText(0, _docView.DocumentLength(), false);
    }

    public String getSelectedText() {
        if (_docView.selectionLength() == 0)
            return null;
        return _docView.ExtractText(_docView.selectionStart(), _docView.selectionLength(), false);
    }

    /**
     * The link that the selection covers exactly, or null.
     */
    public String getSelectedLink() {
        if (_docView.selectionLength() == 0)
            return null;
        MSVDocView.TLink link = _docView.GetLinkByDocOffset(_docView.selectionStart());
        // Example: a link at offset 10 with length 5 is returned only when the selection starts at
        // 10 and is 5 long; a selection that covers part of it, or more than it, gives null.
        if (link != null && link.nContentOffset == _docView.selectionStart()
                && link.nContentLength == _docView.selectionLength())
            return link.szHref;
        return null;
    }

    public String getSelectedLanguage() {
        if (_docView.selectionLength() == 0)
            return null;
        // The language is read from the node at the start of the selection, inherited from its
        // ancestors when that node does not set one.
        MSVDocumentNode node = _docView.GetDocNodeByOffset(_docView.selectionStart(), new IntRef());
        return node == null ? null : node.InheritedAttribute(MSVDocumentNode.EAttrLanguage);
    }

    public void openLink(String href) {
        if (_onLinkListener != null)
            _onLinkListener.onLink(href);
    }

    public void openWord(String word, String lang) {
        if (_onLinkListener != null)
            _onLinkListener.onWord(word, lang);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first visible character is kept across the resize, so the reader stays at the same
        // place after the text reflows.
        int offset = _docView.FirstVisibleCharOffset();
        _docView.SetSize(toDocument(w), toDocument(h), true);
        _docView.MoveTo(offset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The canvas is handed to the graphic context for this draw only and cleared afterwards.
        _graphicContext.setCanvas(canvas);
        _docView.Draw();
        _graphicContext.setCanvas(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While zoom is on, the scale detector keeps every event until its gesture finishes, so a
        // pinch does not also scroll or tap.
        if (_zoomEnabled && (_scaleDetector.onTouch(event) || !_scaleDetector.isFinnished()))
            return true;
        return _gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A handled key redraws the view; any other key goes to the default handling.
        if (_keyHandler.onKeyDown(keyCode, event, this)) {
            invalidate();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void startGestureScale(ScaleGestureDetector detector) {
        _zoomAtStart = _zoom;
    }

    public void changeGestureScale(ScaleGestureDetector detector) {
        // Example: a pinch that starts at zoom 2 and reaches scale 2 would give 4, which is
        // clamped to 3.
        _zoom = Math.max(0.5f, Math.min(3f, _zoomAtStart * detector.getScale()));
        // Same order as onSizeChanged: remember the first visible character, resize and lay out
        // again at the new scale, then scroll back to that character.
        int offset = _docView.FirstVisibleCharOffset();
        _graphicContext.setScaleFactor(_zoom);
        _docView.SetSize(toDocument(getWidth()), toDocument(getHeight()), true);
        _docView.Invalidate();
        _docView.MoveTo(offset);
        invalidate();
    }

    public void endGestureScale(ScaleGestureDetector detector) {
    }
}
