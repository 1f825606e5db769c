/*
 * Displays an ImageView whose drawable is tinted by a color filter taken from a ColorStateList,
 * read from the custom tint attribute at construction or supplied through setImageTint. The color
 * is picked for the current drawable state, falling back to transparent, and is reapplied on state
 * changes when the list is stateful.
 */
package net.mivorio.dev715649.app1008533;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    /**
     * A null context or a missing resource leaves tintList null, so the view stays untinted.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context == null) {
            return;
        }
        try {
            //initialize an instance of TypedArray to retrieve all custom values from the xml layout file
            TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

            // use the used resource id to get the tintlist to the imageview
            int tintId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
            // A resource reference is resolved through AppCompatResources so color state list
            // resources load; otherwise the attribute is read as a plain color.
            if (tintId != 0) {
                tintList = AppCompatResources.getColorStateList(context, tintId);
            } else {
                // use user's color instead
                tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
            }

            // The array is recycled before applyTint, which reads only tintList and tintMode.
            array.recycle();
            applyTint();
        } catch (Resources.NotFoundException ignore) {
        }
    }

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list has a single color that is already applied, so only stateful lists need
        // reapplying.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    public final void setImageTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        if (tintList != null) {
            // With SRC_IN, the transparent fallback used when no state matches makes the drawable
            // fully invisible.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        } else {
            // Clearing leaves tintList null, so later state changes no longer reapply a tint.
            super.clearColorFilter();
        }
    }

    /**
     * With a null list this does nothing, leaving any earlier filter in place.
     */
    private void applyTint() {
        if (tintList != null) {
            setColorFilter(
                    tintList.getColorForState(getDrawableState(), Color.TRANSPARENT),
                    tintMode);
        }
    }
}
