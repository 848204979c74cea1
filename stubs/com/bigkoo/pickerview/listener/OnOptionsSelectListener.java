// A small stand-in written for this project: replaces OnOptionsSelectListener of Android-PickerView
// (com.bigkoo.pickerview), which no registry serves.
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Gets the chosen index of each wheel when the picker's submit button is tapped. */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
