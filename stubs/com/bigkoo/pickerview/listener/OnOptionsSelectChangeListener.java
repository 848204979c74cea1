// A small stand-in written for this project: replaces OnOptionsSelectChangeListener of
// Android-PickerView (com.bigkoo.pickerview), which no registry serves.
package com.bigkoo.pickerview.listener;

/** Told each time a wheel of the picker turns. */
public interface OnOptionsSelectChangeListener {
    void onOptionsSelectChanged(int options1, int options2, int options3);
}
