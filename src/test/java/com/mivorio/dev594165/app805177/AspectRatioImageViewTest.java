/*
 * Checks how AspectRatioImageView measures itself around a 2:1 drawable, both from its
 * aspect-adjust flags alone and when an ancestor caps its size. Each view is built from attributes
 * naming the adjust mode, android.R.id.content as ancestor, and one ratio used for both width and
 * height.
 */
package com.mivorio.dev594165.app805177;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sizes of an AspectRatioImageView showing a 100x50 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * ratio goes into both widthRatio and heightRatio, so the ancestor cap is the same fraction in
     * each direction.
     */
    private AspectRatioImageView view(String adjust, String ratio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, adjust)
                .addAttribute(R.attr.ancestorId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, ratio)
                .addAttribute(R.attr.heightRatio, ratio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /**
     * With a 100x50 drawable: width 300 gives height 150; height 200 gives width 400; with both
     * flags in a 300x400 box, width 300 gives height 150, which fits, whereas height 400 would
     * need width 800.
     */
    @Test
    public void derivesOneSideFromTheOtherOrFitsInsideTheBox() {
        int[] size = measure(view("heightFromWidth", "1"), exactly(300), MeasureSpec.UNSPECIFIED);
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);

        size = measure(view("widthFromHeight", "1"), MeasureSpec.UNSPECIFIED, exactly(200));
        assertEquals(400, size[0]);
        assertEquals(200, size[1]);

        size = measure(view("heightFromWidth|widthFromHeight", "1"), exactly(300), exactly(400));
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
    }

    /**
     * The ancestor is 200x400 and the ratio 0.5, so the view is capped at 100 wide and 200 high;
     * keeping 2:1 at width 100 gives 100x50, below the 300x400 spec. between shows that the named
     * ancestor need not be the direct parent.
     */
    @Test
    public void capsItsSizeAtAFractionOfTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
        FrameLayout between = new FrameLayout(app);
        ancestor.addView(between);
        AspectRatioImageView view = view("heightFromWidth|widthFromHeight", "0.5");
        between.addView(view);

        int[] size = measure(view, exactly(300), exactly(400));

        assertEquals(100, size[0]);
        assertEquals(50, size[1]);
    }
}
