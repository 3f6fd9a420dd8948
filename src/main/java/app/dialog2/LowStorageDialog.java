/*
 * Inflates the low_storage_dialog layout and wires its try-again, delete, cancel and close
 * buttons, each to a shared click-listener class with an action code. Close dismisses through
 * ActionClickListener action 0. The listener interface adds selection and delete callbacks on top
 * of the base dismiss listener.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import app.account.CatalogContent;
import app.config2.DispatchingClickListener;
import app.dialog.BaseMessageDialog;
import app.login.ClickDispatcher;

import com.lionsgate.norvefen.R;

public class LowStorageDialog extends BaseMessageDialog<LowStorageDialog, LowStorageDialog.LowStorageDialogListener> {
    @Override
    public View createContentView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.low_storage_dialog, null);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Registers the base class's layoutChangeListener on the root; getView() is non-null here
        // because onViewCreated follows view creation.
        getView().addOnLayoutChangeListener(layoutChangeListener);

        View tryAgainButton = view.findViewById(R.id.try_again);
        // Each listener class casts target by its action code, so changing a code here must keep
        // it on a case that expects a LowStorageDialog.
        tryAgainButton.setOnClickListener(new ClickDispatcher(this, 2));

        View deleteButton = view.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new DismissOrClearClickListener(this, 1));

        View cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new DispatchingClickListener(this, 2));

        View closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(new ActionClickListener(this, 0));
    } // onViewCreated()

    @Override
    public int getBackgroundRes() {
        int colorRes = R.color.base_info_dialog_overlay;
        return colorRes;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Both callbacks receive the dialog together with a CatalogContent.
     */
    public interface LowStorageDialogListener extends BaseMessageDialog.DismissListener<LowStorageDialog> {
        void onItemSelected(LowStorageDialog dialog, CatalogContent contentItem2);

        void onDeleteRequest(LowStorageDialog dialog, CatalogContent contentItem2);
    }

    public static final int DEFAULT_STATE = 0;
}
