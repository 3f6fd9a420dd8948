package app.update;

import android.content.Context;

import java.io.File;

/**
 * Overrides return this builder type so chained calls keep it. The casts rely on
 * GlideRequestManager.l creating GlideRequestBuilder instances.
 */
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.h_2 {

    public GlideRequestBuilder(com.bumptech.glide.c_2 glide, com.bumptech.glide.i_2 requestManager,
                               Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public s2.a_2 C(z1.k_2 transformation) {
        return (GlideRequestBuilder) D(transformation, true);
    }

    @Override
    public s2.a_2 E(boolean flag) {
        return (GlideRequestBuilder) super.E(flag);
    }

    @Override
    public com.bumptech.glide.h_2 F(s2.d_2 requestListener) {
        // Returns this rather than the parent's result, so the chain keeps the subclass type.
        super.F(requestListener);
        return this;
    }

    @Override
    public com.bumptech.glide.h_2 G_2(s2.a_2 options) {
        return (GlideRequestBuilder) super.G_2(options);
    }

    // drops the listeners added before
    @Override
    public com.bumptech.glide.h_2 M(s2.d_2 requestListener) {
        U = null;
        super.F(requestListener);
        return this;
    }

    @Override
    public com.bumptech.glide.h_2 N(File file) {
        // N, O and P set T and X the same way, as do q, r and s in GlideRequestManager, so change
        // them together.
        T = file;
        X = true;
        return this;
    }

    @Override
    public com.bumptech.glide.h_2 O(Object model) {
        T = model;
        X = true;
        return this;
    }

    @Override
    public com.bumptech.glide.h_2 P(String string) {
        T = string;
        X = true;
        return this;
    }

    @Override
    public com.bumptech.glide.h_2 R(com.bumptech.glide.h_2 thumbnail) {
        // Stores the thumbnail builder in V and returns this without calling the parent.
        V = thumbnail;
        return this;
    }

    @Override
    public com.bumptech.glide.h_2 S(com.bumptech.glide.j_2 transition) {
        super.S(transition);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder) super.clone();
    }

    @Override
    public s2.a_2 d(s2.a_2 options) {
        // Routes to the parent's G_2 rather than its d, so both names apply options the same way.
        return (GlideRequestBuilder) super.G_2(options);
    }

    @Override
    public s2.a_2 f_5() {
        // Delegates to clone, so f_5 returns this builder type as well.
        return clone();
    }

    @Override
    public s2.a_2 g(Class resourceClass) {
        return (GlideRequestBuilder) super.g(resourceClass);
    }

    @Override
    public s2.a_2 h(c2.k_2 strategy) {
        return (GlideRequestBuilder) super.h(strategy);
    }

    @Override
    public s2.a_2 i() {
        return (GlideRequestBuilder) super.i();
    }

    @Override
    public s2.a_2 j(j2.l_2 strategy) {
        return (GlideRequestBuilder) super.j(strategy);
    }

    @Override
    public s2.a_2 n() {
        return (GlideRequestBuilder) super.n();
    }

    @Override
    public s2.a_2 o() {
        return (GlideRequestBuilder) super.o();
    }

    @Override
    public s2.a_2 p() {
        return (GlideRequestBuilder) super.p();
    }

    @Override
    public s2.a_2 r(int i1, int i2) {
        return (GlideRequestBuilder) super.r(i1, i2);
    }

    @Override
    public s2.a_2 s(com.bumptech.glide.g_2 priority) {
        return (GlideRequestBuilder) super.s(priority);
    }

    @Override
    public s2.a_2 u(z1.f_2 option, Object value) {
        return (GlideRequestBuilder) super.u(option, value);
    }

    @Override
    public s2.a_2 v(z1.e_2 key) {
        return (GlideRequestBuilder) super.v(key);
    }

    @Override
    public s2.a_2 w(boolean flag) {
        return (GlideRequestBuilder) super.w(flag);
    }
}
