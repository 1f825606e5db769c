/*
 * Robolectric tests that either open a screen through AppStart or build a view or fragment inside
 * a bare AppCompat activity, then drive it directly and check the result. The sizing tests use one
 * 200x100 drawable from drawable(), so every expected size follows its 2:1 ratio. The Glide check
 * parses the manifest, applies the module it finds to a fresh builder and reads the builder's
 * private decodeFormat field by reflection.
 */
package net.mivorio.dev715649.app1008533;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The custom views, the Glide module and the preferences fragment. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** The audio screens' list is a DetachingRecyclerView, which drops its adapter when it leaves the window. */
    @Test
    public void playlistDropsItsAdapterOnDetach() throws Exception {
        final Activity screen = AppStart.open(AppStart.startLauncher(), "Sound Clips");
        final DetachingRecyclerView list = (DetachingRecyclerView) screen.findViewById(R.id.recycler);
        // Checking for a filled adapter first means the later null can only come from detaching,
        // not from a screen that never set one.
        assertTrue(list.getAdapter().getItemCount() > 0);
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent detaches it from the window, which is the event the
        // list reacts to.
        assertNull(list.getAdapter());
    }

    /** The width, the height or both follow a 200x100 drawable; an ancestor's size times a ratio caps them. */
    @Test
    public void aspectRatioImageViewSizesFromTheDrawable() {
        final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The width is fixed at 300, so the height follows at 2:1 as 150, well inside the AT_MOST
        // 1000 limit.
        assertEquals("300x150", measure(activity, "width", 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));
        // Here the height is fixed at 150, so the width follows as 300.
        assertEquals("300x150", measure(activity, "height", 1000, MeasureSpec.AT_MOST, 150, MeasureSpec.EXACTLY));
        // With both sides free to follow, exact 300x300 specs still give 300x150: the height is
        // derived from the width.
        assertEquals("300x150", measure(activity, "width|height", 300, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY));

        // Capped at half the 400 px ancestor, less 20 px padding: 180 px of content, the other side follows.
        assertEquals("200x110", capped(activity, "width|height", R.attr.widthRatio));
        // Only the width is capped, but the result matches the first case: 180 px content width,
        // so 90 px content height, plus 20 px padding gives 110.
        assertEquals("200x110", capped(activity, "width", R.attr.widthRatio));
        // The height ratio caps the height at 200, which leaves 180 px of content; the width
        // follows at 360, plus 20 px padding gives 380.
        assertEquals("380x200", capped(activity, "height", R.attr.heightRatio));
    }

    /**
     * Gives the ancestor the id that the view's parentId attribute names, and a fixed 400x400 size
     * for the ratio to scale.
     */
    private static String capped(Activity activity, String aspect, int ratio) {
        final FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.core_content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        final AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, aspect).addAttribute(ratio, "0.5")
                .addAttribute(R.attr.parentId, "@id/core_content").build());
        // Adding the view puts the ancestor in its parent chain before measure runs.
        ancestor.addView(view);
        // Ten pixels on each side take 20 px per axis out of the capped size.
        view.setPadding(10, 10, 10, 10);
        view.setImageDrawable(drawable());
        view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /**
     * No parentId attribute and no ancestor here, so no cap applies and only the specs and the
     * drawable set the size.
     */
    private static String measure(Activity activity, String aspect, int width, int widthMode, int height, int heightMode) {
        final AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, aspect).build());
        view.setImageDrawable(drawable());
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static ShapeDrawable drawable() {
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        return drawable;
    }

    /** The tint from XML colours the image; a stateful tint follows the state; no tint clears it. */
    @Test
    public void tintableImageViewTints() {
        final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build());
        // With only a tint colour given in XML, the filter uses SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setImageTint(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {Color.BLUE, Color.GREEN}), PorterDuff.Mode.MULTIPLY);
        // When the view is not pressed, the state list falls through to its empty-state entry,
        // GREEN.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setPressed(true);
        // Pressing changes the drawable state, and the filter is rebuilt from the matching BLUE
        // entry.
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());

        // A null list removes the filter whatever mode is passed.
        view.setImageTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    /** The manifest registers GlideConfiguration as a Glide 3 module; it makes Glide decode as ARGB_8888. */
    @Test
    public void glideFindsTheModule() throws Exception {
        GlideModule found = null;
        // Scans every module the manifest declares and keeps the last GlideConfiguration found.
        for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse()) {
            if (module instanceof GlideConfiguration) {
                found = module;
            }
        }
        assertNotNull(found);
        final GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        found.applyOptions(RuntimeEnvironment.getApplication(), builder);
        final Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }

    /** The preferences fragment shows in an AppCompat screen, with no preferences of its own. */
    @Test
    public void preferencesFragmentShows() {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow runs the transaction at once, so the fragment's list view already exists for
        // the next assertion.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getListView());
        assertNull(fragment.getPreferenceScreen());
    }
}
