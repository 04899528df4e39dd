/*
 * Implements the drawing and measuring interface that the document layout calls, on top of one
 * shared Android Paint and an optional Canvas. Coordinates arrive as ints in layout units and are
 * multiplied by _scaleFactor on the way to the canvas, while measurements are divided by it and
 * rounded, so layout stays in unscaled units. UseFont caches the last size, style and font so the
 * Paint is reconfigured only on change; setTextSize and setScaleFactor reset those caches to force
 * a rebuild. Drawing with no canvas set only marks the context dirty, and setCanvas and
 * RestoreState clear that flag. The small-caps variant splits text into runs of lowercase ASCII
 * letters, drawn uppercased at a reduced size, and runs of other characters.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.IMSVGraphicContext;
import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.MSVStyle;

/**
 *
 * Android IMSVGraphicContext implementation.
 *
 */
class GraphicContext implements IMSVGraphicContext {

    private static final int SMALL_CAPS = MSVStyle.EVariantSmallCaps;

    /**
     * Last size code, style bits and font code applied to the paint; -1 matches no real value, so
     * the next UseFont reconfigures everything.
     */
    private int m_oldTextSize;
    private int m_oldTypefaceStyle;
    private int m_oldTypeface;

    private Paint m_paint;
    /**
     * Refilled by UseFont whenever size or typeface changes; FontDescent and FontHeight read it in
     * paint pixels.
     */
    private Paint.FontMetrics m_fontMetrics;

    private int m_textColor;
    private int m_penColor;
    private int m_brushColor;

    /**
     * Paint size used for lowercase letters in small caps, recomputed by calcSmallCapsTextSize
     * after each UseFont.
     */
    private float m_smallCapsTextSize;

    private int m_variant;
    private DisplayMetrics m_displayMetrics;
    private Canvas m_Canvas;
    /**
     * Set when a draw call arrives while no canvas is attached, so the caller can tell that output
     * was skipped.
     */
    private boolean m_bDirty;

    private ArticleView.ImageDrawer imageDrawer;

    private float _scaleFactor;

    /**
     * Chooses between the focused and unfocused selection background colors.
     */
    public boolean focused = false;

    private Typeface m_typefaceMSSYMB;

    float _visibleX1;
    float _visibleY1;
    float _visibleX2;
    float _visibleY2;

    /**
     * User text size multiplier applied in UseFont; 1 leaves the base sizes unchanged.
     */
    float _textSize = 1;

    GraphicContext(Context ctx) {
        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_fontMetrics = m_paint.getFontMetrics();

        m_textColor = Color.BLACK;
        m_penColor = Color.BLACK;
        m_brushColor = Color.WHITE;

        m_oldTextSize = -1;
        m_oldTypefaceStyle = -1;
        m_oldTypeface = -1;

        _scaleFactor = 1f;

        // The display's scaledDensity is taken once here and multiplied into every font size in
        // UseFont.
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        m_displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(m_displayMetrics);

        // Loaded once from the app's assets and shared by the symbol and transcription font codes
        // in UseFont.
        m_typefaceMSSYMB = Typeface.createFromAsset(ctx.getAssets(), "fonts/MSANDRSYM.ttf");
    }

    public void setTextSize(float textSize) {
        _textSize = textSize;
        // Resetting the caches makes the next UseFont apply the new size even if the size code has
        // not changed.
        m_oldTextSize = -1;
        m_oldTypefaceStyle = -1;
        m_oldTypeface = -1;
    }

    public void setVisibleRect(float x1, float y1, float x2, float y2) {
        _visibleX1 = x1;
        _visibleY1 = y1;
        _visibleX2 = x2;
        _visibleY2 = y2;
    }

    @Override
    public boolean ShrinkImagesToFitInPage() {
        return true;
    }

    public void setImageDrawer(ArticleView.ImageDrawer imageDrawer) {
        this.imageDrawer = imageDrawer;
    }

    public void setScaleFactor(float scaleFactor) {
        // The scale factor feeds both the coordinate conversions and the font size, so the font
        // caches are reset as for a text size change.
        _scaleFactor = scaleFactor;
        m_oldTextSize = -1;
        m_oldTypefaceStyle = -1;
        m_oldTypeface = -1;
    }

    public void setCanvas(Canvas canvas) {
        m_Canvas = canvas;
        m_bDirty = false;
    }

    @Override
    public void DrawLine(int x0, int y0, int x1, int y1) {
        if (m_Canvas == null) {
            m_bDirty = true;
            return;
        }

        m_paint.setColor(m_penColor);
        m_Canvas.drawLine(toFloat(x0), toFloat(y0), toFloat(x1), toFloat(y1), m_paint);
    }

    @Override
    public void SetTextColor(long color) {
        // OR-ing in 0xFF000000 forces the top byte to full opacity, e.g. 0x123456 becomes
        // 0xFF123456, whatever alpha bits the input had; the same holds for the brush and pen
        // colors.
        m_textColor = (int) color | 0xFF000000;
    }

    @Override
    public void SetBrushColor(long color) {
        m_brushColor = (int) color | 0xFF000000;
    }

    @Override
    public void SetPenColor(long color) {
        m_penColor = (int) color | 0xFF000000;
    }

    @Override
    public int FontDescent() {
        return toInt(m_fontMetrics.descent);
    }

    @Override
    public int FontHeight() {
        // Android reports ascent as a negative distance above the baseline, so descent minus
        // ascent is the full line height, converted back to layout units.
        return toInt(m_fontMetrics.descent - m_fontMetrics.ascent);
    }

    @Override
    public boolean CombiningDiacriticalMarksSupport() {
        return true;
    }

    @Override
    public int TextWidth(char[] text, int offset, int length) {
        switch (m_variant) {
            case SMALL_CAPS: {
                float w = 0;
                IntRef l = new IntRef();
                l.value = length;
                IntRef ofs = new IntRef();
                ofs.value = offset;
                // Each pass consumes one run of same-case characters, since
                // findFirstIndexOfDifferentCap advances ofs and shrinks l, e.g. "Hello" gives "H"
                // at normal size and then "ello", measured as "ELLO" at the small-caps size.
                while (l.value > 0) {
                    boolean small = findFirstIndexOfDifferentCap(text, ofs, l);
                    int toLen = (int) ofs.value;
                    int len = toLen - offset;
                    if (small) {
                        // The previous size is restored so the shared paint is unchanged for the
                        // next call.
                        float old = m_paint.getTextSize();
                        m_paint.setTextSize(m_smallCapsTextSize);
                        w += m_paint.measureText(copyToUpper(text, offset, len),
                                0, len);
                        m_paint.setTextSize(old);
                    } else {
                        w += m_paint.measureText(text, offset, len);
                    }
                    offset = toLen;
                }
                return toInt(w);
            }
            default: {
                return toInt(m_paint.measureText(text, offset, length));
            }
        }
    }

    /**
     * Reused one-element buffers that spare CharWidth an allocation on every call.
     */
    protected float[] CharWidth_widths = new float[1];
    protected char[] CharWidth_text = new char[1];

    @Override
    public int CharWidth(char charAt) {
        // Matches TextWidth and DrawText: a lowercase ASCII letter in small caps is measured as
        // its capital at the reduced size.
        if (m_variant == SMALL_CAPS && isSmall(charAt)) {
            CharWidth_text[0] = toUpper(charAt);
            float old = m_paint.getTextSize();
            m_paint.setTextSize(m_smallCapsTextSize);
            m_paint.getTextWidths(CharWidth_text, 0, 1,
                    CharWidth_widths);
            m_paint.setTextSize(old);
        } else {
            CharWidth_text[0] = charAt;
            m_paint.getTextWidths(CharWidth_text, 0, 1,
                    CharWidth_widths);
        }
        return toInt(CharWidth_widths[0]);
    }

    @Override
    public void DrawText(char[] text, int offset, int length, int x, int y) {
        if (m_Canvas == null) {
            m_bDirty = true;
            return;
        }

        m_paint.setColor(m_textColor);

        // Same run splitting as TextWidth, but each run's width in canvas pixels moves atX on for
        // the next run, with no conversion back to layout units.
        switch (m_variant) {
            case SMALL_CAPS: {
                float atX = toFloat(x);
                IntRef l = new IntRef();
                l.value = length;
                IntRef ofs = new IntRef();
                ofs.value = offset;
                while (l.value > 0) {
                    boolean small = findFirstIndexOfDifferentCap(text, ofs, l);
                    int toLen = (int) ofs.value;
                    int len = toLen - offset;
                    if (small) {
                        float old = m_paint.getTextSize();
                        m_paint.setTextSize(m_smallCapsTextSize);
                        char[] copy = copyToUpper(text, offset, len);
                        m_Canvas.drawText(copy, 0, len, atX, toFloat(y),
                                m_paint);
                        atX += m_paint.measureText(copy, 0, len);
                        m_paint.setTextSize(old);
                    } else {
                        drawText(text, offset, len, atX, toFloat(y));
                        atX += m_paint.measureText(text, offset, len);
                    }
                    offset = toLen;
                }
                break;
            }
            default: {
                drawText(text, offset, length, toFloat(x), toFloat(y));
                break;
            }
        }
    }

    void drawText(char[] text, int offset, int length, float atX, float atY) {
        m_Canvas.drawText(text, offset, length, atX, atY,
                m_paint);
    }

    @Override
    public void DrawCursor(int left, int top, int height) {}

    /**
     * Without an image drawer the call returns before the canvas check, so the context is not
     * marked dirty.
     */
    @Override
    public void DrawImage(int x, int y, IMSVImage image, float scale) {
        if (imageDrawer == null) {
            return;
        }

        if (m_Canvas == null) {
            m_bDirty = true;
            return;
        }

        // The canvas is scaled by the scale factor times the image scale so the drawer works in
        // image units; the position is divided by scale and rounded to match, e.g. x 100 with
        // scale 0.5 becomes 200, which lands at 100 times the scale factor on screen.
        m_Canvas.scale(_scaleFactor * scale, _scaleFactor * scale);
        imageDrawer.DrawImage(m_Canvas, m_paint,
                (int) ((float) x / scale + 0.5),
                (int) ((float) y / scale + 0.5),
                image);
        // Undoes the scale with its reciprocal so later drawing uses the old transform again.
        m_Canvas.scale((float) 1 / (_scaleFactor * scale),
                (float) 1 / (_scaleFactor * scale));
    }

    @Override
    public void ClearRect(int x0, int y0, int x1, int y1) {
        if (m_Canvas == null) {
            m_bDirty = true;
            return;
        }
    }

    @Override
    public void DrawRect(int x0, int y0, int x1, int y1) {
        if (m_Canvas == null) {
            m_bDirty = true;
            return;
        }

        // The style is saved and restored because the same paint draws text and lines afterwards.
        Paint.Style oldStyle = m_paint.getStyle();
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(m_brushColor);
        m_Canvas.drawRect(toFloat(x0), toFloat(y0), toFloat(x1),
                toFloat(y1), m_paint);
        m_paint.setStyle(oldStyle);
    }

    @Override
    public void DrawPoint(int px, int py) {
        if (m_Canvas == null) {
            m_bDirty = true;
            return;
        }

        m_paint.setColor(m_penColor);
        m_Canvas.drawPoint(toFloat(px), toFloat(py), m_paint);
    }

    @Override
    public void SetClippingRect(int x0, int y0, int x1, int y1) {}

    @Override
    public int GetSelectionDrawMode() {
        return ESelDrawRectAndText;
    }

    @Override
    public long GetSelectionTextColor(long color, long background) {
        return Color.WHITE;
    }

    @Override
    public long GetSelectionBackColor(long color, long background) {
        if (!focused) {
            // Mid grey while the view is unfocused, dark blue when it has focus.
            return 0xff808080;
        }
        return 0xff000080;
    }

    /**
     * Sizes ESizeSuperSmall to ESizeLarge map to 14, 16, 18, 20, then times scale factor, user
     * text size and scaledDensity. E.g. ESizeNormal, scale 1, text size 1.5, density 2 gives 54
     * px. Other sizes use 16 and ignore the user text size.
     */
    @Override
    public void UseFont(int font, int size, int attributes, int variant) {
        // Set when size or typeface changed, so the font metrics are refreshed once at the end
        // rather than per change.
        boolean needsMetrics = false;
        m_variant = variant;
        if (m_oldTextSize != size) {
            float resSize;
            float scale = _scaleFactor;
            // unknown sizes ignore the user text size
            float textSize = _textSize;
            // E.g. ESizeLarge with scale factor 2, text size 1 and density 1.5 gives 20 * 2 * 1 *
            // 1.5 = 60 px.
            switch (size) {
                case MSVStyle.ESizeSuperSmall:
                    resSize = 14;
                    break;
                case MSVStyle.ESizeSmall:
                    resSize = 16;
                    break;
                case MSVStyle.ESizeNormal:
                    resSize = 18;
                    break;
                case MSVStyle.ESizeLarge:
                    resSize = 20;
                    break;
                default:
                    resSize = 16;
                    textSize = 1;
                    break;
            }

            resSize *= scale;
            resSize *= textSize;
            resSize *= m_displayMetrics.scaledDensity;

            m_paint.setTextSize(resSize);
            m_oldTextSize = size;
            needsMetrics = true;
        }

        int resStyle = 0;
        if ((attributes & MSVStyle.EBold) != 0) {
            resStyle |= Typeface.BOLD;
        }
        if ((attributes & MSVStyle.EItalic) != 0) {
            resStyle |= Typeface.ITALIC;
        }

        // The typeface is rebuilt only when the style bits or the font code differ from the cached
        // ones.
        if (m_oldTypefaceStyle != resStyle || m_oldTypeface != font) {
            Typeface typeface;

            switch (font) {
                case MSVStyle.ETfSerif:
                    typeface = Typeface.create(Typeface.SERIF, resStyle);
                    break;
                case MSVStyle.ETfSansSerif:
                    typeface = Typeface.create(Typeface.SANS_SERIF, resStyle);
                    break;
                case MSVStyle.ETfCursive:
                    typeface = Typeface.create("Cursive", resStyle);
                    break;
                case MSVStyle.ETfFantasy:
                    typeface = Typeface.create("Fantasy", resStyle);
                    break;
                case MSVStyle.ETfMonospace:
                    typeface = Typeface.create(Typeface.MONOSPACE, resStyle);
                    break;
                case MSVStyle.ETfSymbol:
                case MSVStyle.ETfTrancription:
                case MSVStyle.ETfSymbol2:
                    typeface = m_typefaceMSSYMB;
                    break;
                default:
                    typeface = Typeface.defaultFromStyle(resStyle);
            }

            // Styles the chosen typeface lacks are faked: bold through fake bold text, italic
            // through a -0.25 skew. This matters for the symbol and transcription fonts, whose
            // typeface comes from the assets and takes no style.
            int ds = resStyle & ~typeface.getStyle();

            m_paint.setFakeBoldText((ds & Typeface.BOLD) != 0);
            if ((ds & Typeface.ITALIC) != 0) {
                m_paint.setTextSkewX(-0.25f);
            } else {
                m_paint.setTextSkewX(0f);
            }

            m_paint.setTypeface(typeface);
            m_oldTypefaceStyle = resStyle;
            m_oldTypeface = font;
            needsMetrics = true;
        }

        if (needsMetrics) {
            m_paint.getFontMetrics(m_fontMetrics);
        }

        // Runs on every call, even when nothing changed, but does work only when the small-caps
        // variant is active.
        calcSmallCapsTextSize();
    }

    @Override
    public void RestoreState() {
        if (m_Canvas == null) {
            return;
        }
        m_Canvas = null;
        m_bDirty = false;
    }

    @Override
    public void BackupState() {}

    /**
     * Both bound tops are negative offsets above the baseline, so their ratio is lowercase height
     * over capital height; scaling the text size by it makes the small capitals as tall as
     * lowercase letters, e.g. size 36 with tops -26 and -19 gives about 26.3.
     */
    protected void calcSmallCapsTextSize() {
        if (m_variant != SMALL_CAPS) {
            return;
        }
        // calc resSizeSmallCaps
        Rect rc = new Rect();
        String wstr = "A";
        m_paint.getTextBounds(wstr, 0, wstr.length(), rc);
        float cap = rc.top;
        wstr = "a";
        m_paint.getTextBounds(wstr, 0, wstr.length(), rc);
        float lowcap = rc.top;
        m_smallCapsTextSize = (m_paint.getTextSize() * lowcap / cap);
    }

    protected float toFloat(int i) {
        // Layout units to canvas pixels, e.g. scale 2 turns 7 into 14.0.
        return _scaleFactor * i;
    }

    protected int toInt(float f) {
        // Canvas pixels back to layout units, rounded half up, e.g. scale 2 turns 15.2 into 7.6 +
        // 0.5 = 8.1, which truncates to 8.
        return (int) (f / _scaleFactor + 0.5);
    }

    /**
     * Returns a new array that starts at index 0, which is why callers pass 0 as the offset when
     * drawing or measuring the copy.
     */
    protected static char[] copyToUpper(char[] astring, int aoffset, int alength) {
        char[] res = new char[alength];
        for (int i = alength; --i >= 0; ) {
            res[i] = toUpper(astring[i + aoffset]);
        }
        return res;
    }

    protected static char toUpper(char ch) {
        if (isSmall(ch)) {
            ch = (char) (ch - 'a' + 'A');
        }
        return ch;
    }

    /**
     * Reads the character at the offset, so alength must be at least 1. E.g. "Hello" with offset 0
     * and length 5: 'H' is not small and 'e' differs, so offset becomes 1, length becomes 4 and
     * false is returned.
     */
    protected static boolean findFirstIndexOfDifferentCap(char[] astring, IntRef aoffset,
            IntRef alength) {
        int ofs = (int) aoffset.value;
        int maxofs = ofs + (int) alength.value;
        boolean thisSmall = isSmall(astring[ofs]);
        ++ofs;
        while (ofs < maxofs && thisSmall == isSmall(astring[ofs])) {
            ++ofs;
        }
        alength.value -= ofs - aoffset.value;
        aoffset.value = ofs;
        return thisSmall;
    }

    protected static boolean isSmall(char ch) {
        // Only ASCII a to z count, so accented or non-Latin lowercase letters stay at full size in
        // small caps.
        return 'a' <= ch && ch <= 'z';
    }

    public boolean dirty() {
        // True if a draw call was skipped for lack of a canvas since the last setCanvas or
        // RestoreState.
        return m_bDirty;
    }

    public float getTextSize() {
        return _textSize;
    }
}
