/*
 * A plain InfoDialog subtype whose Listener adds nothing to DismissListener and whose onDismiss
 * only passes the call on to the base class.
 */
package app.dialog2;

import android.content.DialogInterface;

import app.dialog.BaseMessageDialog;
import app.dialog.InfoDialog;

public class SimpleDialog extends InfoDialog<SimpleDialog, SimpleDialog.Listener> {
	public final static int DEFAULT_STYLE = 0;

	public interface Listener extends BaseMessageDialog.DismissListener<SimpleDialog> {
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

}
