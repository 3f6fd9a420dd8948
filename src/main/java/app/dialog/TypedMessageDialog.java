/*
 * Typed base for message dialogs, adding nothing to BaseMessageDialog.
 */
package app.dialog;

public abstract class TypedMessageDialog<D extends TypedMessageDialog<D, DL>, DL extends BaseMessageDialog.DismissListener<D>> extends BaseMessageDialog<D, DL> {
}
