package app.update;

/**
 * Each override casts the parent's result back to GlideRequestOptions so chained calls keep this
 * type. A parent call returning any other class throws ClassCastException.
 */
public final class GlideRequestOptions extends s2.e_2 {

    /**
     * GlideRequestManager calls this constructor to wrap options that are not yet this type.
     */
    public GlideRequestOptions() {
    }

    @Override
    public s2.a_2 C(z1.k_2 transformation) {
        return (GlideRequestOptions) D(transformation, true);
    }

    @Override
    public s2.a_2 E(boolean flag) {
        return (GlideRequestOptions) super.E(flag);
    }

    /**
     * Public entry to d, used by GlideRequestManager to turn foreign options into this type.
     */
    public GlideRequestOptions applyOptions(s2.a_2<?> other) {
        return (GlideRequestOptions) super.d(other);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // clone goes through f_5 like the override below, so both return the same kind of object.
        return (GlideRequestOptions) super.f_5();
    }

    @Override
    public s2.a_2 d(s2.a_2 other) {
        return (GlideRequestOptions) super.d(other);
    }

    @Override
    public s2.a_2 e() {
        return (GlideRequestOptions) super.e();
    }

    @Override
    public s2.a_2 f_5() {
        return (GlideRequestOptions) super.f_5();
    }

    @Override
    public s2.a_2 g(Class resourceClass) {
        return (GlideRequestOptions) super.g(resourceClass);
    }

    @Override
    public s2.a_2 h(c2.k_2 strategy) {
        return (GlideRequestOptions) super.h(strategy);
    }

    @Override
    public s2.a_2 j(j2.l_2 strategy) {
        return (GlideRequestOptions) super.j(strategy);
    }

    // the same value is set for both options
    @Override
    public s2.a_2 k(z1.b_2 format) {
        return (GlideRequestOptions) u(j2.m_2.f, format).u(n2.h_2.a, format);
    }

    @Override
    public s2.a_2 m() {
        // Sets H directly and returns this without calling the parent.
        H = true;
        return this;
    }

    @Override
    public s2.a_2 n() {
        return (GlideRequestOptions) super.n();
    }

    @Override
    public s2.a_2 o() {
        return (GlideRequestOptions) super.o();
    }

    @Override
    public s2.a_2 p() {
        return (GlideRequestOptions) super.p();
    }

    @Override
    public s2.a_2 r(int i, int i1) {
        return (GlideRequestOptions) super.r(i, i1);
    }

    @Override
    public s2.a_2 s(com.bumptech.glide.g_2 priority) {
        return (GlideRequestOptions) super.s(priority);
    }

    @Override
    public s2.a_2 u(z1.f_2 option, Object value) {
        return (GlideRequestOptions) super.u(option, value);
    }

    @Override
    public s2.a_2 v(z1.e_2 key) {
        return (GlideRequestOptions) super.v(key);
    }

    @Override
    public s2.a_2 w(boolean flag) {
        return (GlideRequestOptions) super.w(flag);
    }
}
