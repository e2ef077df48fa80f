/*
 * Abstract Glide module base whose registerComponents hook is empty and registers nothing.
 */
package com.ua.selvirex.wearcamera;

import android.content.Context;

public abstract class GlideModuleBase extends BaseGlideModule implements GlideComponentRegistrar {

    @Override
    public void registerComponents(final Context context, final com.bumptech.glide.b registry) {
    }
}
