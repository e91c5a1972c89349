/*
 * Sizes an ImageView to match its drawable's aspect ratio. Layout attributes choose which side
 * follows the other: with the width flag the height comes from the width, with the height flag the
 * width comes from the height, and with both the image is scaled to fit inside the available box.
 * An optional ancestor, found by resource id, can first shrink that box to a fraction of its own
 * size. All of this happens in onMeasure, which turns the result into EXACTLY specs and hands them
 * to ImageView's own measuring.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean widthRatioEnabled;
    private final boolean heightRatioEnabled;
    private final int relatedViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        final TypedArray TA = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Index 0: match-view-ratio flags (bit 1 = width, bit 2 = height)
        widthRatioEnabled = (TA.getInt(0, 0) & 1) == 1;
        heightRatioEnabled = (TA.getInt(0, 0) & 2) == 2;
        // -1 means no related view, and onMeasure then skips the ancestor lookup.
        relatedViewId = TA.getResourceId(2, -1);
        // Both ratios default to 1, and when both are 1 the ancestor cap is skipped even if an id
        // is given.
        widthRatio = TA.getFloat(3, 1);
        heightRatio = TA.getFloat(1, 1);
        TA.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The available content box is the spec sizes less padding, and it is the upper bound for
        // the image.
        double desiredWidth = widthSize - horizontalPadding;
        double desiredHeight = heightSize - verticalPadding;
        if (relatedViewId != -1 && (widthRatio != 1 || heightRatio != 1))
        {
            View relatedView = (View) getParent();
            View foundView = null;
            // The walk starts at the parent, so the view itself and its siblings never match;
            // relatedView is still non-null after the loop only when it breaks on a match.
            while (relatedView != null)
            {
                if (relatedView.getId() == relatedViewId)
                {
                    foundView = relatedView; //View found
                    break;
                }
                // The window root's parent is no View: the walk ends there.
                relatedView = relatedView.getParent() instanceof View ? (View) relatedView.getParent() : null;
            }
            //If view found we use it to determine size of our view
            if (relatedView != null)
            {
                ViewGroup.LayoutParams layoutParams = relatedView.getLayoutParams();
                if (layoutParams != null)
                {
                    double fixedWidth;
                    double fixedHeight;
                    // A fixed layout size wins over the measured one; MATCH_PARENT and
                    // WRAP_CONTENT are negative, so they fall back to the last measured size.
                    // Example: a layout width of 400, ratio 0.5 and padding 20 give a cap of 180.
                    if (layoutParams.width > 0)
                    {
                        fixedWidth = layoutParams.width;
                    }
                    else
                    {
                        fixedWidth = foundView.getMeasuredWidth();
                    }
                    fixedWidth = (fixedWidth * widthRatio) - horizontalPadding;
                    if (layoutParams.height > 0)
                    {
                        fixedHeight = (layoutParams.height * heightRatio) - verticalPadding;
                    }
                    else
                    {
                        fixedHeight = (foundView.getMeasuredHeight() * heightRatio) - verticalPadding;
                    }
                    // The cap can only shrink the box; a zero or negative cap, such as from an
                    // ancestor not yet measured, is ignored.
                    if (fixedWidth > 0 && desiredWidth > fixedWidth)
                    {
                        desiredWidth = fixedWidth;
                    }
                    if (fixedHeight > 0 && desiredHeight > fixedHeight)
                    {
                        desiredHeight = fixedHeight;
                    }
                }
            }
        }

        // Get the intrinsic dimensions of the image.

        Drawable d = getDrawable();
        double imageDesiredWidth;
        double imageDesiredHeight;
        if (d == null)
        {
            // Don't change the size because there is nothing to draw.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        else if (widthRatioEnabled && heightRatioEnabled)
        {
            imageDesiredWidth = d.getIntrinsicWidth();
            imageDesiredHeight = d.getIntrinsicHeight();
            // Drawables with no intrinsic size, such as plain colors, report -1, so no ratio
            // exists and default measuring is used.
            if (imageDesiredWidth <= 0 || imageDesiredHeight <= 0)
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The factor is the smaller of the two fits, so the image stays inside the box on both
            // axes. Example: a 300x200 box and a 100x100 drawable give factors 3 and 2, so the
            // factor is 2 and the result is 200x200 plus padding; adding 0.5 before the int cast
            // rounds to the nearest pixel.
            final double imageHeightToWidth = Math.abs(desiredWidth / imageDesiredWidth);
            final double imageWidthToHeight = Math.abs(desiredHeight / imageDesiredHeight);
            final double factor = Math.min(imageHeightToWidth, imageWidthToHeight);

            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (imageDesiredWidth * factor + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec
                    .makeMeasureSpec((int) (imageDesiredHeight * factor + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
        }
        else if (widthRatioEnabled)
        {
            imageDesiredWidth = d.getIntrinsicWidth();
            imageDesiredHeight = d.getIntrinsicHeight();
            if (imageDesiredWidth <= 0)
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Height follows width, and the width spec passes through unchanged. Example: a box
            // width of 300 and a 200x100 drawable give a height of 150 plus vertical padding.
            final double heightToWidth = desiredWidth * imageDesiredHeight / imageDesiredWidth;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + heightToWidth) + verticalPadding, MeasureSpec.EXACTLY));
        }
        else if (heightRatioEnabled)
        {
            imageDesiredWidth = d.getIntrinsicWidth();
            imageDesiredHeight = d.getIntrinsicHeight();
            if (imageDesiredHeight <= 0)
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // This mirrors the width case: width follows height, and the height spec passes
            // through unchanged.
            final double widthToHeight = desiredHeight * imageDesiredWidth / imageDesiredHeight;
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + widthToHeight) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
