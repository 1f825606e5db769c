/*
 * Glide module that makes Glide prefer full-color ARGB_8888 bitmaps with alpha over its default
 * format.
 */
package net.mivorio.dev715649.app1008533;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Decode bitmaps as ARGB_8888
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Registers nothing; only decode options change.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
