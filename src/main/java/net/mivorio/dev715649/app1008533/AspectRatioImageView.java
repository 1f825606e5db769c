/*
 * ImageView that sizes itself from its drawable's aspect ratio. It takes the space offered by the
 * measure specs minus padding and can cap that space at a fraction of a chosen ancestor's size. It
 * then works out the other side, or both sides, from the drawable's intrinsic size and passes
 * exact specs to ImageView.onMeasure. The flags, ancestor id and ratios are read once from XML
 * attributes in the constructor and never change.
 */
package net.mivorio.dev715649.app1008533;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthAspect;
    private final boolean heightAspect;
    /**
     * Id of the ancestor whose size caps this view; the two ratios are fractions of that
     * ancestor's width and height, and each defaults to 1.0.
     */
    private final int parentId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 keeps the width and derives the height, bit 2 keeps the height and derives the
        // width; the value 3 sets both bits and fits the drawable inside the space.
        int aspect = a.getInt(R.styleable.AspectRatioImageView_aspect, 0);
        widthAspect = (aspect & 1) == 1;
        heightAspect = (aspect & 2) == 2;
        // NO_ID means no ancestor cap.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

        // Space left for the image once padding is taken off; it is negative when the padding is
        // larger than the offered size.
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Optionally cap the available size at a fraction of the ancestor with the given id
        if(parentId != View.NO_ID && (widthRatio != 1.0D || heightRatio != 1.0D)) {
            View parentView = (View)getParent();
            // Walks up the parents and stops at the first one with the matching id, or when a
            // parent is not a View.
            while(parentView != null) {
                if(parentView.getId() == parentId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        double maxWidth;
                        double maxHeight;
                        // A fixed layout size wins; for match_parent or wrap_content, which are
                        // negative, the ancestor's measured size is used instead. Example: fixed
                        // width 1000, widthRatio 0.5 and padding 20 give maxWidth 480.
                        if (params.width > 0)
                            maxWidth = params.width * widthRatio - horizontalPadding;
                        else
                            maxWidth = parentView.getMeasuredWidth() * widthRatio - horizontalPadding;
                        if (params.height > 0)
                            maxHeight = params.height * heightRatio - verticalPadding;
                        else
                            maxHeight = parentView.getMeasuredHeight() * heightRatio - verticalPadding;
                        // A cap only ever shrinks the space, and a cap of zero or less is ignored,
                        // as happens when the ancestor has not been measured yet.
                        if(maxWidth > 0D && width > maxWidth)
                            width = maxWidth;
                        if(maxHeight > 0D && height > maxHeight)
                            height = maxHeight;
                    }
                    // The search stops at the first matching ancestor, even when that ancestor has
                    // no layout params.
                    break;
                }
                Object parent = parentView.getParent();
                parentView = parent instanceof View ? (View)parent : null;
            }
        }

        // With no drawable, the specs are passed on unchanged.
        Drawable d = this.getDrawable();
        double intrinsicWidth, intrinsicHeight;
        if(d != null){
            if(widthAspect && heightAspect){ // use the smaller scale of both dimensions

                intrinsicWidth = d.getIntrinsicWidth();
                intrinsicHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall back to plain
                // ImageView measuring.
                if(intrinsicWidth > 0D && intrinsicHeight > 0D){

                    // The scale that fits the width, and the one that fits the height.
                    double widthScale = Math.abs(width / intrinsicWidth);

                    double heightScale = Math.abs(height / intrinsicHeight);

                    // Example: a 400x300 space with a 200x100 drawable gives scales 2 and 3; the
                    // smaller one, 2, gives 400x200, which fits both sides.
                    double ratio = Math.min(widthScale, heightScale);

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
                    // is added back because the specs include it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * ratio + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * ratio + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if(widthAspect){ // bind to width

                intrinsicWidth = d.getIntrinsicWidth();

                if(intrinsicWidth > 0D) {
                    intrinsicHeight = d.getIntrinsicHeight();
                    // Width stays as given, or as capped. Example: width 300 with a 200x100
                    // drawable gives height 150.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) width + horizontalPadding, modeWidth), MeasureSpec.makeMeasureSpec((int)((width * intrinsicHeight / intrinsicWidth) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }
            else if(heightAspect){ // bind to height

                intrinsicHeight = d.getIntrinsicHeight();

                if(intrinsicHeight > 0D) {
                    intrinsicWidth = d.getIntrinsicWidth();
                    // Height stays as given, or as capped. Example: height 150 with a 200x100
                    // drawable gives width 300.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((height * intrinsicWidth / intrinsicHeight) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) height + verticalPadding, modeHeight));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
