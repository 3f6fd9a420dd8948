package app.events;

import app.config2.z_2;

/**
 * a() does nothing; only b() has an effect.
 */
public final class PrivacyConfigurer implements z_2.b_2 {
    public PrivacyConfigurer() {
    }

    @Override
    public void a() {
    }

    /**
     * Registers one callback per feature flag; appSettings is not read.
     */
    @Override
    public void b(n3.w_2 appSettings) {
        n3.t_2 fbSdkExperiments = n3.t_2.a;
        n3.t_2.a(n3.t_2.b_2.AAM, y2.u_2.c);
        n3.t_2.a(n3.t_2.b_2.RestrictiveDataFiltering, y2.s_2.c);
        n3.t_2.a(n3.t_2.b_2.PrivacyProtection, y2.v_2.c);
        n3.t_2.a(n3.t_2.b_2.EventDeactivation, y2.w_2.c);
        n3.t_2.a(n3.t_2.b_2.IapLogging, y2.t_2.c);
    }
}
