package net.mivorio.dev715649.app1008533;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Only one builder field is set; all other builder settings stay unchanged.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Decode bitmaps as ARGB_8888
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
