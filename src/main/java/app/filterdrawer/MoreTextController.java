/*
 * Fits a TextView's text to the lines it shows, ending with an ellipsis and an uppercase clickable
 * label, and expands or collapses it by animating maxLines. setOriginalText stores the text,
 * registers layoutListener and sets plain text. On the next layout pass the listener checks
 * whether the last line is ellipsized, trims the visible text until it fits with the suffix, and
 * shows the styled ellipsizedText. Later passes re-apply that text or start over on a size change.
 * tryExpand asks the callback and runs lineAnimator, whose listener shows fullText while animating
 * and flips expanded at the end.
 */
package app.filterdrawer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import java.util.Objects;

import app.dialog.BaseMessageDialog;
import app.dialog.CustomTypefaceSpan;
import app.dialog2.MoreTextDialog;
import reporting.ErrorReporter;

public class MoreTextController {
    /**
     * Returning true from onMoreTextClicked lets tryExpand run the expand animation; returning
     * false leaves the text collapsed.
     */
    public interface OnMoreTextClickListener {
        public boolean onMoreTextClicked(final MoreTextController moreTextController, TextView textView, String originalText, int currentLines, int targetLines);
    }

    public final TextView textView;
    public String originalText;
    public final OnMoreTextClickListener callback;
    public final FragmentActivity fragmentManager;
    public final String moreLabel;
    public final String ellipsisSuffix;
    public final int sideTolerance;
    /**
     * fullText is the whole text with only the ellipsis typeface and is shown while animating.
     * ellipsizedText is the trimmed text plus suffix; it stays null until a layout pass builds it,
     * and whether it is null selects which branch the layout listener takes.
     */
    public SpannableString fullText;
    public SpannableString ellipsizedText;
    public TextAppearance.Appearance moreStyle, ellipsisStyle;
    /**
     * targetLines is estimated from the text width in the layout listener; currentLines is the
     * laid-out line count at measurement time, and the collapse animation returns to it.
     */
    public int targetLines;
    public int currentLines;
    public boolean expanded = false;
    /**
     * retryCount counts further stable layout passes before the listener unregisters; lastSize is
     * the view size when ellipsizedText was last built.
     */
    public int retryCount = 0;
    public Point lastSize = new Point(0, 0);
    public final MovementMethod defaultMovement;
    public final ObjectAnimator lineAnimator;
    final public String tag;
    public boolean clickEnabled = false;


    public MoreTextController(final TextView textView, int ellipsisTextAppearanceId, int moreLabelResID, int moreLabelAppearanceId, final OnMoreTextClickListener callback, final String classSuffix) {
        this.callback = callback;
        this.textView = textView;
        this.fragmentManager = AppUtils.getHostFromView(textView);
        defaultMovement = textView.getMovementMethod();

        final Context context = textView.getContext();
        // The label is uppercased with the default locale, and moreLabel.length() is later used to
        // find where the label starts at the end of ellipsizedText.
        moreLabel = context.getString(moreLabelResID).toUpperCase();
        ellipsisSuffix = "\u2026" + moreLabel;

        // ellipsisStyle has to be loaded before the setOriginalText call at the end, since
        // fullText is built with its typeface.
        ellipsisStyle = TextAppearance.loadAppearance(context, ellipsisTextAppearanceId);
        moreStyle = TextAppearance.loadAppearance(context, moreLabelAppearanceId);

        // The 0 to 0 values are placeholders; tryExpand and the collapse click set the real range
        // before each start.
        lineAnimator = ObjectAnimator.ofInt(textView, "maxLines", 0, 0);
        // animationListener and layoutListener are field initializers, which run before this
        // constructor body, so they are already non-null here and in the setOriginalText call
        // below.
        lineAnimator.addListener(animationListener);

        tag = MoreTextController.class.getSimpleName() + "-" + classSuffix;

        // One dp in pixels: the slack allowed on each side of lastSize before a layout pass counts
        // as a size change, for example 3 px at a density of 3.
        sideTolerance = AppUtils.dpToPx(1f, textView.getResources());

        // Call set to signal that this is the new text
        setOriginalText(textView.getText().toString(), false);
    }


    public final void tryExpand(final String reason) {
        // Does nothing while an animation runs or when already expanded; otherwise the callback
        // decides. For example, currentLines 3 and targetLines 4 animate maxLines from 3 to 8.
        if (!lineAnimator.isRunning() && !expanded && callback.onMoreTextClicked(this, textView, originalText, currentLines, targetLines)) {
            lineAnimator.setIntValues(currentLines, targetLines * 2);
            lineAnimator.start();
        }
    }


    public Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(final Animator animation) {
            if (AppUtils.isDebug) {
                debugString(fullText);
            }

            // Runs at the start of both expand and collapse, so the full text is what grows or
            // shrinks; the ellipsized text only returns in onAnimationEnd.
            textView.setText(fullText, TextView.BufferType.SPANNABLE);
        }


        @Override
        public void onAnimationEnd(final Animator animation) {
            if (AppUtils.isDebug) {
                debugString(ellipsizedText);
            }
            // expanded flips only when an animation ends, so tryExpand and the collapse click both
            // see the old state while it runs; a cancelled animation still ends and flips it.
            expanded = !expanded;
            if (!expanded) {
                textView.setText(ellipsizedText, TextView.BufferType.SPANNABLE);
                // Restores whichever view click listener setClickEnabled last configured,
                // replacing the collapse listener.
                setClickEnabled(clickEnabled);
            } else {
                // While expanded, a tap anywhere on the view collapses the text.
                textView.setOnClickListener(clickListener);
            }
        }


        @Override
        public void onAnimationCancel(final Animator animation) {

        }


        @Override
        public void onAnimationRepeat(final Animator animation) {

        }
    };
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!lineAnimator.isRunning()) {
                if (expanded) {
                    // Reverses the expand range, going from twice targetLines back to the
                    // collapsed line count.
                    lineAnimator.setIntValues(targetLines * 2, currentLines);
                    lineAnimator.start();
                    return;
                }
            }
        }
    };


    /**
     * Returns a short tag instead of the text. Outside debug builds it returns null; for null or
     * strings of 30 characters or fewer it returns a fixed marker; otherwise it returns the last
     * 10 characters, so a 45-character string yields characters 35 to 44.
     */
    public final String debugString(final Object object) {
        if (!AppUtils.isDebug) {
            return null;
        }

        if (object == null) {
            return "{ null }";
        }


        final String dString = object.toString();

        if (dString.length() < 31) {
            return "{ < 30 }";
        }



        return "{ ...> " + dString.substring(dString.length() - 10, dString.length()) + " }";
    }


    /**
     * Measures the width of <code>string</code> when rendered by <code>view</code>. Does <em>not</em>
     * take <code>view</code>'s width into account. In other words, if the preferred width
     * (<code>string</code>'s width plus <code>view</code>'s padding) is 100px and the assigned width on
     * screen is only 50px, this method will still return 100.
     *
     * @return The width of the text (at least according to
     * {@link android.graphics.Paint#getTextBounds(String, int, int, android.graphics.Rect)}).
     */
    public static int measureTextWidth(@NonNull String string, @NonNull TextView view) {
        Rect bounds = new Rect();
        view.getPaint().getTextBounds(string, 0, string.length(), bounds);
        return (int) Math.ceil(bounds.width());
    }


    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            boolean widthChanged;
            // The current size is compared with lastSize to tell a real resize from a repeated
            // layout pass.
            final Point size = new Point(textView.getWidth(), textView.getHeight());

            if (ellipsizedText != null) { // This is set when the first draw happens and we apply a MoreTextSpan
                // Re-applies ellipsizedText only if something replaced the view's text while it
                // was collapsed and idle and the size is exactly unchanged; the suffix check keeps
                // it from setting the same text on every pass.
                if (!expanded && !lineAnimator.isRunning() && !textView.getText().toString().endsWith(ellipsisSuffix) && size.equals(lastSize)) {
                    textView.setText(ellipsizedText, TextView.BufferType.SPANNABLE);
                } else {
                    if (lastSize != null) {
                        // Each axis may differ by up to sideTolerance; with lastSize 400x120 and a
                        // tolerance of 3, a width of 403 counts as unchanged and 404 as changed.
                        widthChanged = !(size.x >= (lastSize.x - sideTolerance) && size.x <= (lastSize.x + sideTolerance))
                                || !(size.y >= (lastSize.y - sideTolerance) && size.y <= (lastSize.y + sideTolerance));
                    } else {
                        widthChanged = true;
                    }

                    if (widthChanged) {
                        // Starts over: reapply bypasses the same-text check, clears ellipsizedText
                        // and re-registers this listener for a fresh measurement.
                        setOriginalText(originalText, true);
                    } else {
                        // After a build retryCount is 3, so the listener unregisters on the third
                        // stable pass.
                        if (--retryCount <= 0) {
                            textView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                        }
                    }
                }
            } else {
                // get the layout of this text
                Layout layout = textView.getLayout();

                if (layout != null) {
                    // This collapsed line count is what the collapse animation returns to; the
                    // last-line check below indexes it as currentLines - 1.
                    currentLines = layout.getLineCount();
                    // check if the last line is ellipsized
                    boolean ellipsized = layout.getEllipsisCount(currentLines - 1) != 0;
                    String ellipsisString = "\u2026";

                    /*
                     * Measure[1]:  Text Size of Original
                     */
                    Rect bounds = new Rect();
                    if (originalText.length() > 0) {
                        textView.getPaint().getTextBounds(originalText, 0, originalText.length(), bounds);
                    }

                    final String currentText = layout.getText().toString();


                    if (AppUtils.isDebug) {
                        originalText.length(); // BREAK_HERE
                        bounds.width(); // BREAK_HERE
                        bounds.height(); // BREAK_HERE
                        size.toString(); // BREAK_HERE
                        debugString(ellipsizedText); // BREAK_HERE
                        debugString(originalText);
                        debugString(fullText); // BREAK_HERE
                        debugString(textView.getText()); // BREAK_HERE
                    }

                    /*
                     * Check ... if ellipsized ..
                     */
                    if (!ellipsized) {
                        // When the last line is not ellipsized, an earlier ellipsized text still
                        // showing on a laid-out view is replaced by the plain original; the
                        // listener stays registered either way.
                        if (currentLines > 0 && size.x > 0 && size.y > 0 && textView.getText().toString().contains("\u2026")) {
                            textView.setText(originalText, TextView.BufferType.NORMAL);
                        }
                        return;
                    } else if (!currentText.contains(ellipsisString)) {
                        textView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                        return;
                    } else if (currentText.lastIndexOf("\u2026") != currentText.indexOf("\u2026")) {
                        // there is more than one ellipsis in the text, presumably with another ellipsis set to the left (or right) side
                        textView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                        return;
                    }

                    bounds = new Rect();
                    textView.getPaint().getTextBounds(originalText, 0, originalText.length(), bounds);

                    // Estimates the line count from the width of the text as one long line, plus
                    // one: text 1000 px wide in a 400 px view gives ceil(2.5) + 1 = 4.
                    final int expectedLines = (int) Math.ceil(bounds.width() / (float) textView.getWidth()) + 1;
                    if (AppUtils.isDebug) {
                        textView.getWidth(); // BREAK_HERE
                        bounds.toString(); // BREAK_HERE
                        bounds.width(); // BREAK_HERE
                    }
                    targetLines = expectedLines;


                    // The visible text before the ellipsis; its width becomes the budget that the
                    // trimmed text plus suffix must fit into.
                    final String rightText = currentText.split(ellipsisString)[0];
                    /*
                     * The visible text before the ellipsis is shortened until it fits together with
                     * the ellipsis suffix; the `More` label is then made clickable.
                     */
                    final int visibleTextWidth;
                    String newText = rightText;
                    {
                        visibleTextWidth = measureTextWidth(newText, textView);


                        // An empty visible part is only reported; ellipsizedText stays null and
                        // the listener stays registered, so a later pass measures again.
                        if (TextUtils.isEmpty(newText)) {
                            ErrorReporter.getInstance().report(new L.UnExpectedBehavior(
                                    tag, "applyMoreSpan Abnormal Text encountered " + layout.getText().toString() + " ==> " + newText));
                        } else if (visibleTextWidth > 0) {

                            // Trimming example: if the visible part is 300 px and it plus the
                            // suffix measures 360 px, characters are removed from the end, with
                            // spaces trimmed, until the combination is 300 px or less.
                            int newTextWidth = measureTextWidth(newText + ellipsisSuffix, textView);
                            do {
                               /*
                                * Trim and shorten text, as needed.
                                */
                                if (newTextWidth <= visibleTextWidth) {
                                    break;
                                }

                                // Set to 'newText' minus last character
                                newText = newText.substring(0, newText.length() - 1).trim();
                                newTextWidth = measureTextWidth(newText + ellipsisSuffix, textView);
                            }
                            while (!TextUtils.isEmpty(newText));


                            // Every character was trimmed away without the text fitting; this is
                            // reported and nothing is applied.
                            if (TextUtils.isEmpty(newText)) {
                                final String errorMessage = "applyMoreSpan newText:EMPTIED! " + layout.getText().toString() + " ==> " + rightText + " , " + visibleTextWidth + " , " + newTextWidth;
                                ErrorReporter.getInstance().report(new L.UnExpectedBehavior(tag, errorMessage));
                                return;
                            }

                            ellipsizedText = new SpannableString(newText + ellipsisSuffix);
                            // The ellipsis style covers the text and the ellipsis, while the last
                            // moreLabel.length() characters get the MoreTextSpan and the label
                            // style.
                            ellipsisStyle.applySpans(ellipsizedText, 0, ellipsizedText.length() - moreLabel.length());
                            ellipsizedText.setSpan(new MoreTextSpan(MoreTextController.this), ellipsizedText.length() - moreLabel.length(), ellipsizedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            moreStyle.applySpans(ellipsizedText, ellipsizedText.length() - moreLabel.length(), ellipsizedText.length());

                            if (AppUtils.isDebug) {
                                debugString(ellipsizedText); // BREAK_HERE
                            }

                            // From here later passes take the other listener branch, counting down
                            // three stable passes before unregistering.
                            retryCount = 3;
                            lastSize.set(size.x, size.y);

                            // LinkMovementMethod lets the ClickableSpan receive taps;
                            // setOriginalText puts the view's original movement method back.
                            textView.setMovementMethod(LinkMovementMethod.getInstance());
                            textView.setText(ellipsizedText, TextView.BufferType.SPANNABLE);
                            return;
                        } else {
                            {
                                String errorMessage = "applyMoreSpan visibleTextWidth:ZERO! " + layout.getText().toString() + " ==> " + newText;
                                ErrorReporter.getInstance().report(new L.UnExpectedBehavior(tag, errorMessage));
                            }
                        }
                    }
                }
            }
        }
    };


    /**
     * Enables clicking on the TextView to expand more text.
     */
    public void setClickEnabled(final boolean clickEnabled) {
        // MoreTextSpan ignores taps while this flag is set, so while collapsed either the view
        // listener or the span reacts, not both.
        this.clickEnabled = clickEnabled;

        if (clickEnabled) {
            textView.setOnClickListener(view -> tryExpand("setClickEnabled"));
        } else {
            textView.setOnClickListener(null);
        }
    }


   /*
    * 1. Invoked at controller creation time with text == the text view's text
    * 2. Invoked from the layout listener when the view size has changed
    */

    public final void setOriginalText(String text, boolean reapply) {
        // Ignore same text
        if (!reapply) {
            // Without reapply, identical text is ignored once fullText exists; the first call from
            // the constructor always proceeds because fullText is still null.
            if (originalText != null && fullText != null && (originalText.equals(text)) ) {
                return;
            }
        }

        // Clear callbacks
        textView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        // The listener was removed just above and is added again below, so it is never registered
        // twice; retryCount stays 0 until a new ellipsized text is built.
        retryCount = 0;

        // Drops LinkMovementMethod until the clickable label is rebuilt.
        textView.setMovementMethod(defaultMovement);


        // Clearing ellipsizedText sends the next layout pass back to the measuring branch.
        ellipsizedText = null;
        originalText = text;
        this.fullText = new SpannableString(originalText);
        // The typeface span covers the whole text and is what the view shows during animations.
        this.fullText.setSpan(new CustomTypefaceSpan(ellipsisStyle.typeface), 0, fullText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE );

        /*
         * Start watching for layout changes; the More span is applied once the text has been laid out.
         */
        textView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        {
            // Plain text lets the view lay out and ellipsize on its own, and that layout pass
            // reaches the listener registered above.
            textView.setText(text, TextView.BufferType.NORMAL);
            if (AppUtils.isDebug) {
                text.length();
                debugString(ellipsizedText);
                debugString(text);
                debugString(originalText);
                debugString(fullText);
                debugString(textView.getText());
                Objects.toString(defaultMovement);

                text.contains("\u2026");
            }
        }
    }


    /**
     * Show more dialog
     */
    public void showMoreDialog(String dialog_title, String TransitionName) {
        // The dialog shows the full originalText, not the shortened text.
        final MoreTextDialog moreTextDialog = BaseMessageDialog.createDialog(MoreTextDialog.class, MoreTextDialog.MoreTextDialogListener.class, dialog_title, originalText, R.style.TOAST_DIALOG);

        if (TransitionName != null) {
            Bundle subArguments = moreTextDialog.getArguments();
            subArguments.putString("Subtitle", TransitionName);
        }

        // fragmentManager is the host activity found from the view in the constructor; the dialog
        // is shown there under the tag MORE_TEXT.
        BaseMessageDialog.show(moreTextDialog, "MORE_TEXT", fragmentManager, null);
    }
}
