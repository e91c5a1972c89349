/*
 * Checks under Robolectric how AspectRatioImageView sizes itself from its drawable's intrinsic
 * ratio under an exact 300 by 300 spec. It covers which ratio flags change which side, and shows
 * that a related-view id no ancestor carries leaves the result as with width alone. It also checks
 * that a drawable with no intrinsic size keeps the spec unchanged.
 */
package com.lorvedex.tembangkenanganterbaru;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * The attribute set carries only ratioFlags, so every other ratio attribute stays at its
     * default, and the measure spec is exact in both directions.
     */
    private static AspectRatioImageView measured(String flags, android.graphics.drawable.Drawable d)
    {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.ratioFlags, flags).build());
        view.setImageDrawable(d);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        return view;
    }

    private static ShapeDrawable image200x100()
    {
        ShapeDrawable d = new ShapeDrawable();
        // A 2:1 image, so each flag's effect shows as halving or doubling.
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        return d;
    }

    @Test
    public void measuresToTheImageRatio()
    {
        AspectRatioImageView width = measured("width", image200x100());
        assertEquals(300, width.getMeasuredWidth());
        // Width flag: the width stays 300 and the height follows the ratio, 300 * 100 / 200 = 150.
        assertEquals(150, width.getMeasuredHeight());
        AspectRatioImageView height = measured("height", image200x100());
        // Height flag: the height stays 300 and the width becomes 300 * 200 / 100 = 600, beyond
        // the exact spec.
        assertEquals(600, height.getMeasuredWidth());
        assertEquals(300, height.getMeasuredHeight());
        AspectRatioImageView both = measured("width|height", image200x100());
        // With both flags set, the outcome equals the width-only case.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorCarriesCapsNothing()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioFlags, "width").addAttribute(R.attr.ratioRelatedView, "@id/recycler")
                .addAttribute(R.attr.ratioWidth, "0.5").build());
        view.setImageDrawable(image200x100());
        // The view is set as content so that it has ancestors before measuring; the 0.5 ratioWidth
        // then has no effect on the numbers.
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aDrawableWithoutSizeKeepsTheSpec()
    {
        // A ColorDrawable reports an intrinsic size of -1, so there is no ratio to apply.
        AspectRatioImageView view = measured("width|height", new ColorDrawable(0xff000000));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }
}
