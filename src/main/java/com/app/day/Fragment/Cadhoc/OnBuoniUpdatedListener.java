/*
 * Single-method callback through which a listener learns that buoni data was updated.
 */
package com.app.day.Fragment.Cadhoc;

public interface OnBuoniUpdatedListener {
    void onBuoniUpdated();
}
