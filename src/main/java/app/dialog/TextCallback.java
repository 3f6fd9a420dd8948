/*
 * Single-method callback that receives text once it has been produced.
 */
package app.dialog;

public interface TextCallback {
    void onTextReady(CharSequence text);
}
