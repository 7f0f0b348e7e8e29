/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the
 * aspectAdjust bits, an optional ancestor id and width and height ratios from XML attributes.
 * onMeasure turns the incoming specs into a target box without padding and may shrink that box to
 * a share of the named ancestor's size. It then derives height from width, derives width from
 * height, or fits the drawable inside the box, and passes exact specs for the computed sides to
 * ImageView.onMeasure. With no drawable, no mode bit, or a non-positive intrinsic size to divide
 * by, the incoming specs pass through unchanged.
 */
package com.mivorio.dev594165.app805177;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    /**
     * Resource id of the ancestor whose size caps the target box; -1 when the attribute is absent,
     * which turns the cap off.
     */
    private final int parentId;
    /**
     * Shares of the ancestor's width and height used as the cap, both defaulting to 1.0; when both
     * are exactly 1.0 the ancestor search is skipped even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectAdjust is a bit set. Bit 1 derives height from width, bit 2 derives width from
        // height, and both together fit the drawable inside the target box.
        this.heightFromWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1);
        this.widthFromHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2);
        this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ancestorId, -1);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        double targetWidth = width - widthPadding;
        double targetHeight = height - heightPadding;
        // Limit the target size to a fraction of the referenced ancestor's size.
        if (this.parentId != -1 && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            ViewParent viewParent = getParent();
            View parentView;
            // Walks up the parent chain until a View with the matching id is found; reaching a
            // parent that is not a View, such as the view root, ends the loop with no cap.
            while ((parentView = viewParent instanceof View ? (View) viewParent : null) != null) {
                if (parentView.getId() == this.parentId) {
                    ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
                    if (parentLayoutParams != null) {
                        double maxParentWidth;
                        double maxParentHeight;
                        // A positive layout width is an explicit pixel size, while MATCH_PARENT
                        // and WRAP_CONTENT are negative constants and fall back to the measured
                        // width. Example: layout width 400, widthRatio 0.5 and horizontal padding
                        // 20 give a limit of 180, so a target of 300 becomes 180.
                        if (parentLayoutParams.width > 0) {
                            maxParentWidth = parentLayoutParams.width * this.widthRatio;
                        } else {
                            maxParentWidth = parentView.getMeasuredWidth() * this.widthRatio;
                        }
                        maxParentWidth -= widthPadding;
                        if (parentLayoutParams.height > 0) {
                            maxParentHeight = parentLayoutParams.height * this.heightRatio;
                        } else {
                            maxParentHeight = parentView.getMeasuredHeight() * this.heightRatio;
                        }
                        maxParentHeight -= heightPadding;
                        // A limit that is 0 or less, as when the measured size is still 0 or
                        // padding exceeds the share, leaves the target untouched.
                        if (maxParentWidth > 0.0d && targetWidth > maxParentWidth) {
                            targetWidth = maxParentWidth;
                        }
                        if (maxParentHeight > 0.0d && targetHeight > maxParentHeight) {
                            targetHeight = maxParentHeight;
                        }
                    }
                    break;
                } else {
                    viewParent = parentView.getParent();
                }
            }
        }
        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.heightFromWidth && this.widthFromHeight) {
            double drawableWidth = d.getIntrinsicWidth();
            double drawableHeight = d.getIntrinsicHeight();
            if (drawableWidth <= 0.0d || drawableHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            double newWidth;
            double newHeight;
            // abs keeps the scale non-negative if padding made a target negative. Example: target
            // 300x200 and drawable 100x50 give scales 3 and 4; the smaller one, 3, yields 300x150,
            // so the drawable fits inside the box with its ratio kept.
            double scaledW = Math.abs(targetWidth / drawableWidth);
            double scaledH = Math.abs(targetHeight / drawableHeight);
            double scale = Math.min(scaledW, scaledH);
            newWidth = drawableWidth * scale;
            newHeight = drawableHeight * scale;
            // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel;
            // padding is added back and EXACTLY makes ImageView use these sizes.
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (0.5d + newWidth)) + widthPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) (0.5d + newHeight)) + heightPadding, MeasureSpec.EXACTLY));
        } else if (this.heightFromWidth) {
            double drawableWidth = d.getIntrinsicWidth();
            if (drawableWidth > 0.0d) {
                // Height is intrinsicHeight * targetWidth / intrinsicWidth, e.g. 50 * 300 / 100 =
                // 150 plus vertical padding; the width spec is passed unchanged, so an ancestor
                // cap changes only the computed height.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (0.5d + (d.getIntrinsicHeight() * targetWidth) / drawableWidth)) + heightPadding, MeasureSpec.EXACTLY));
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.widthFromHeight) {
            double drawableHeight = d.getIntrinsicHeight();
            if (drawableHeight > 0.0d) {
                // Mirror of the case above: width is targetHeight * intrinsicWidth /
                // intrinsicHeight, e.g. 200 * 100 / 50 = 400 plus horizontal padding, with the
                // height spec passed unchanged.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (0.5d + (targetHeight * d.getIntrinsicWidth()) / drawableHeight)) + widthPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
