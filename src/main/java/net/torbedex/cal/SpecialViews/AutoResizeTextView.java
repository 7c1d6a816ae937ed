package net.torbedex.cal.SpecialViews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;

import net.torbedex.cal.CalActivity;

/**
 * A text view that shrinks its text size in steps of 2 pixels until the laid-out height fits the
 * available area. It never goes below minTextSize. It works on its own text, or, after
 * setTextLines, on up to three lines with bold, normal and italic spans.
 */
public class AutoResizeTextView extends AppCompatTextView
{

    public interface OnResizeListener
    {
        /**
         * The element is being resized.
         * @param textView this element
         * @param oldSize old text size (in pixels)
         * @param newSize new text size (in pixels
         */
        void onResize(AppCompatTextView textView, float oldSize, float newSize);
    }

    /**
     * Scaled by CalActivity.density, so with a density of 2 the floor is 16 pixels.
     */
    public final float defaultMinTextSize = 8 * CalActivity.density;
    private float minTextSize = defaultMinTextSize;
    private boolean needsResize = false;
    private float firstLineRatio = 1;
    private float secondLineRatio = 1;
    private float thirdLineRatio = 1;
    private float maxTextSize = 100 * CalActivity.density;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private OnResizeListener resizeListener;
    private String firstLine = null;
    private String secondLine = null;
    private String thirdLine = null;
    private boolean multiLineMode = false;

    //  Note that only two types of text measurements are supported
    //    1) setTextLines() which attempts to fit three possibly differently-formatted lines into the
    //       element; and
    //    2) the standard method using getText() to fit the current text into the element

    private float originalTextSize;

    public AutoResizeTextView(Context context)
    {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Captured after the superclass has applied any size from attributes; fits start from this
        // value rather than from the current size.
        originalTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
                                 final int after)
    {
        needsResize = true;
        // New text starts again from the original size so an earlier shrink does not carry over;
        // the actual fit waits for the next layout.
        resetToOriginalSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Only a real change of dimensions marks the text for refitting; onLayout does the work.
        if (w != oldw || h != oldh)
        {
            needsResize = true;
        }
    }

    public void setOnResizeListener(OnResizeListener onResizeListener)
    {
        resizeListener = onResizeListener;
    }

    @Override
    public void setTextSize(float size)
    {
        super.setTextSize(size);
        originalTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size)
    {
        // resizeText sets the fitted size on the base class, so originalTextSize keeps the size
        // that later fits start from.
        super.setTextSize(unit, size);
        originalTextSize = getTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult)
    {
        super.setLineSpacing(add, mult);
        // Kept so measureTextHeight lays text out with the same spacing the view uses.
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    /**
     * Returns the maximum size (in pixels) of the text.
     */
    public float getMaxTextSize()
    {
        return maxTextSize;
    }

    /**
     * Set the maximum text size (in pixels).
     *
     * @param maxTextSize The pixel size.
     */
    public void setMaxTextSize(float maxTextSize)
    {
        this.maxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Returns the minimum size (in pixels) of the text.
     */
    public float getMinTextSize()
    {
        return minTextSize;
    }

    /**
     * Set the minimum text size (in pixels).
     *
     * @param minTextSize The pixel size.
     */
    public void setMinTextSize(float minTextSize)
    {
        this.minTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    public void resetToOriginalSize()
    {
        // Skipped while no size is known, so the text is never set to zero pixels.
        if(originalTextSize > 0)
        {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            // This also lowers the cap to the original size, replacing any larger maximum set
            // through setMaxTextSize whenever the text changes.
            maxTextSize = originalTextSize;
        }
    }

    /**
     * Sets the three lines that will be used for the multi-line mode of the control.
     * The first and third strings may be null or empty; they are then left out.
     * @param firstLine The first line (formatted bold)
     * @param secondLine The second line (formatted normal)
     * @param thirdLine The third line (formatted italic)
     */
    public void setTextLines(String firstLine, String secondLine, String thirdLine)
    {
        this.firstLine = firstLine;
        this.secondLine = secondLine;
        this.thirdLine = thirdLine;
        // From here on resizeText ignores getText() and builds the text from these three strings.
        // secondLine must not be null, since its length is read when building.
        multiLineMode = true;
        if(this.firstLine != null)
            this.firstLine = this.firstLine.trim();
        if(this.secondLine != null)
            this.secondLine = this.secondLine.trim();
        if(this.thirdLine != null)
            this.thirdLine = this.thirdLine.trim();
        // Fits at once using the current view size; if the view has no size yet, resizeText
        // returns without building any text.
        resizeToViewSize();
    }

    /**
     * Sets the size ratios of the three spans in the multi-line mode; sample usage is to divide
     * the different spans so that in the event that they can't all completely fit in the available
     * area, the first one will take up a bigger portion of the text size than the others.
     */
    public void setSpanRatios(float span1, float span2, float span3)
    {
        // Each ratio multiplies the text size for its span, e.g. ratio 1.2 at size 20 gives a
        // 24-pixel bold first line; the result is truncated to an int.
        firstLineRatio = span1;
        secondLineRatio = span2;
        thirdLineRatio = span3;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (changed || needsResize)
        {
            // Compound padding includes space taken by compound drawables. The fit runs before the
            // superclass layout so the new size is used in this pass.
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                bottom - top - getCompoundPaddingBottom() - getCompoundPaddingTop());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    public void resizeToViewSize()
    {
        // Uses plain padding, unlike onLayout, which subtracts compound padding.
        int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
        resizeText(getWidth() - getPaddingLeft() - getPaddingRight(), heightLimit);
    }

    /**
     * Resize the text to fit the given width and height
     */
    public void resizeText(int width, int height)
    {
        float origTextSize = getPaint().getTextSize();
        CharSequence text;

        // Start from the original size, capped by maxTextSize when one is set, e.g. original 40
        // and max 30 start at 30.
        float textSize = maxTextSize > 0 ? Math.min(originalTextSize, maxTextSize) : originalTextSize;
        if(multiLineMode)
        {
            // no need to resize if height went away
            if (height <= 0 || width <= 0 || originalTextSize == 0)
                return;

            boolean useNewlines = true;
            boolean useFirst = !TextUtils.isEmpty(firstLine);
            boolean useThird = !TextUtils.isEmpty(thirdLine);
            text = buildSpannedText(textSize, useFirst, useThird, true);

            // check textHeight to respect padding and any inset cruft
            TextPaint p = getPaint();
            int textHeight = measureTextHeight(text, p, width, textSize);
            // Fallback order: drop the third line, then, if there is a first line, join with
            // spaces instead of newlines, and only then shrink.
            if(textHeight > height)
            {
                if(useThird)
                {
                    // try without the third line
                    text = buildSpannedText(textSize, useFirst, false, true);
                    textHeight = measureTextHeight(text, p, width, textSize);
                    if(useFirst && textHeight > height)
                    {
                        // try with all newlines replaced by spaces
                        text = buildSpannedText(textSize, useFirst, false, false);
                        textHeight = measureTextHeight(text, p, width, textSize);
                        useThird = false;
                        useNewlines = false;
                    }
                    else
                    {
                        useThird = false;
                    }
                }
                else if(useFirst)
                {
                    // try with all newlines replaced by spaces
                    text = buildSpannedText(textSize, useFirst, false, false);
                    textHeight = measureTextHeight(text, p, width, textSize);
                    useThird = false;
                    useNewlines = false;
                }
            }
            // decrease size as needed
            while(textHeight > height && textSize > minTextSize)
            {
                textSize = Math.max(textSize - 2, minTextSize);
                text = buildSpannedText(textSize, useFirst, useThird, useNewlines);
                textHeight = measureTextHeight(text, p, width, textSize);
            }
            // show same text but with re-adjusted spans
            setText(text);
        }
        else
        {
            // use the existing text
            text = getText();
            // no need to resize if height went away
            if (text == null || text.length() == 0 || height <= 0 || width <= 0 || originalTextSize == 0)
                return;

            // Measure what is actually displayed, e.g. masked password text, rather than the raw
            // text.
            if (getTransformationMethod() != null)
                text = getTransformationMethod().getTransformation(text, this);

            // check textHeight to respect padding and any inset cruft
            TextPaint p = getPaint();
            int textHeight = measureTextHeight(text, p, width, textSize);
            // decrease size as needed
            while(textHeight > height && textSize > minTextSize)
            {
                textSize = Math.max(textSize - 2, minTextSize);
                textHeight = measureTextHeight(text, p, width, textSize);
            }
        }
        // Must come after setText, which goes through onTextChanged and resets the size to the
        // original.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);

        if (resizeListener != null)
        {
            // Reports the paint size before this fit and the fitted size, even when they are
            // equal.
            resizeListener.onResize(this, origTextSize, textSize);
        }

        // Cleared last, because setText above has set it again through onTextChanged.
        needsResize = false;
    }

    /**
     * Builds the text that is used for the varied multi-line formatting
     * @param useFirst if true, will add the first string before the second one
     * @param useThird if true, will add the third string after the second one
     * @param useNewlines if true, separates the strings with newlines instead of spaces
     */
    private SpannableString buildSpannedText(float textSize, boolean useFirst, boolean useThird, boolean useNewlines)
    {
        // Resulting text is [first + sep] second [sep + third], where sep is a newline or a space.
        String strFirst = useFirst ? firstLine + (useNewlines ? "\n" : " ") : "";
        String strThird = useThird ? (useNewlines ? "\n" : " ") + thirdLine : "";
        SpannableString text = new SpannableString(strFirst + secondLine + strThird);
        int start = 0;
        if(useFirst)
        {
            int end = firstLine.length();
            text.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, (int)(firstLineRatio * textSize), null, null), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Skips the separator after the first line.
            start = end + 1;
        }
        else
        {
            ++start;
        }
        int end = Math.min(start + secondLine.length(), text.length());
        text.setSpan(new TextAppearanceSpan("sans-serif", Typeface.NORMAL, (int)(secondLineRatio * textSize), null, null), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        start += secondLine.length();
        if(useThird)
        {
            // The third span starts at its separator; ends are clamped so a span never runs past
            // the text.
            end = Math.min(start + 1 + thirdLine.length(), text.length());
            text.setSpan(new TextAppearanceSpan("sans-serif", Typeface.ITALIC, (int)(thirdLineRatio * textSize), null, null), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    private int measureTextHeight(CharSequence text, TextPaint paint, int width, float size)
    {
        // Measured on a copy so the view's own paint keeps its size while candidate sizes are
        // tried.
        TextPaint sizedPaint = new TextPaint(paint);
        sizedPaint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, sizedPaint, width, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        return layout.getHeight();
    }
}
