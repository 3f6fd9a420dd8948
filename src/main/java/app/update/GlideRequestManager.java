package app.update;

import android.content.Context;

import java.io.File;

public class GlideRequestManager extends com.bumptech.glide.i_2 {

    public GlideRequestManager(com.bumptech.glide.c_2 glide, p2.f_2 lifecycle,
                               p2.k_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public com.bumptech.glide.h_2 l(Class resourceClass) {
        // This is what makes the manager hand out GlideRequestBuilder; the casts in m, n, q, r and
        // s depend on it.
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }

    @Override
    public com.bumptech.glide.h_2 m() {
        return (GlideRequestBuilder) super.m();
    }

    @Override
    public com.bumptech.glide.h_2 n() {
        return (GlideRequestBuilder) super.n();
    }

    @Override
    public com.bumptech.glide.h_2 q(File file) {
        // Sets the model on a fresh builder the same way GlideRequestBuilder's N, O and P do.
        com.bumptech.glide.h_2 builder = (GlideRequestBuilder) n();
        builder.T = file;
        builder.X = true;
        return builder;
    }

    @Override
    public com.bumptech.glide.h_2 r(Object model) {
        com.bumptech.glide.h_2 builder = (GlideRequestBuilder) n();
        builder.T = model;
        builder.X = true;
        return builder;
    }

    @Override
    public com.bumptech.glide.h_2 s(String string) {
        com.bumptech.glide.h_2 builder = (GlideRequestBuilder) n();
        builder.T = string;
        builder.X = true;
        return builder;
    }

    @Override
    public void v(s2.e_2 options) {
        // Options are always stored as GlideRequestOptions. Other options are passed through
        // applyOptions on a new instance, so later casts to this type hold.
        if (options instanceof GlideRequestOptions) {
            super.v(options);
        } else {
            super.v(new GlideRequestOptions().applyOptions(options));
        }
    }
}
