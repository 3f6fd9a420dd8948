/*
 * Frame that holds one call-to-action view, choosing its layout at construction from the CTA
 * animation variant reported by FirebaseABTest. The chosen layout is inflated unattached and then
 * added as the only child, and getAnimationView and setText reach it by casting it to
 * CtaAnimationView.
 */
package com.alroto.handheld.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lionsgate.norvefen.R;

import animation.CtaAnimationView;

public final class AnimatableCtaPicker extends FrameLayout {

    public View ctaView;

    public AnimatableCtaPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Requires FirebaseABTest.initialize() to have run first, since getInstance() returns null
        // until then.
        switch (FirebaseABTest.getInstance().getCTAAnimationVariant()) {
            case VARIANT_1:
                ctaView = LayoutInflater.from(getAttachedContext()).inflate(R.layout.cta_animation_variation_1, this, false);
                break;
            case VARIANT_2:
                ctaView = LayoutInflater.from(getAttachedContext()).inflate(R.layout.cta_animation_variation_2, this, false);
                break;
            case VARIANT_3:
                ctaView = LayoutInflater.from(getAttachedContext()).inflate(R.layout.cta_animation_variation_3, this, false);
                break;
            case VARIANT_4:
                ctaView = LayoutInflater.from(getAttachedContext()).inflate(R.layout.cta_animayion_variation_4, this, false);
                break;
            // Covers BASELINE, which is also the variant returned for unrecognised remote values.
            default:
                ctaView = LayoutInflater.from(getAttachedContext()).inflate(R.layout.cta_animation_baseline, this, false);
                break;
        }
        // Adding the view here, rather than inflating with attachToRoot true, keeps ctaView
        // pointing at the inflated root itself instead of at this frame.
        addView(ctaView);
    }

    public CtaAnimationView getAnimationView() {
        // Throws ClassCastException if the chosen layout's root is not a CtaAnimationView; setText
        // relies on the same cast.
        return (CtaAnimationView) ctaView;
    }

    public final Context getAttachedContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("View " + this + " not attached to a context.");
        }
        return context;
    }

    public void setText(String text) {
        CtaAnimationView view = (CtaAnimationView) ctaView;
        view.setText(text);
    }
}
