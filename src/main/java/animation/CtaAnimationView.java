package animation;

/**
 * The free-trial call-to-action view of one A/B variant (AnimatableCtaBaseline,
 * AnimatableCtaVariation1..4): holds the button text and plays the variant's animation.
 */
public interface CtaAnimationView {
    String getText();

    void setText(String text);

    void startAnimation();
}
