/*
 * Makes Glide prefer full 32-bit ARGB_8888 bitmaps when decoding images by setting this on the
 * builder in applyOptions; registerComponents adds no extra components.
 */
package com.evlanex.suaraburungciblekpikat;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
