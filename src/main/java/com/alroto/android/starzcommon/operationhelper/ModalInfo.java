package com.alroto.android.starzcommon.operationhelper;

/**
 * Marks an operation that shows modal information: it is not cancelled when its view model is
 * cleared (see OperationViewModel.isCancelable).
 */
public interface ModalInfo {
}
