/*
 * Declares a single callback, onCanceled, that implementers receive on a cancel.
 */
package com.belretia.android.belretia;

public interface DialogCallbackListener{
    void onCanceled();
}
