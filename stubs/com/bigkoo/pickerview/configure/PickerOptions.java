// A small stand-in written for this project: replaces PickerOptions of Android-PickerView
// (com.bigkoo.pickerview), which no registry serves.
package com.bigkoo.pickerview.configure;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

/** The settings an OptionsPickerBuilder hands to the picker it builds. */
public class PickerOptions {
    public Context context;
    public OnOptionsSelectListener optionsSelectListener;
    public OnOptionsSelectChangeListener optionsSelectChangeListener;

    public String textContentTitle = "";
    public String textContentCancel = "Cancel";
    public String textContentConfirm = "OK";
    public int textSizeContent = 18;
    public int dividerColor = 0xFFd5d5d5;
    public int option1;
    public int option2;
    public int option3;
    public int bgColorWheel = 0xFFFFFFFF;
    public int bgColorTitle = 0xFFf5f5f5;
    public int textColorTitle = 0xFF000000;
    public int textColorCancel = 0xFF057dff;
    public int textColorConfirm = 0xFF057dff;
    public int textColorCenter = 0xFF2a2a2a;
    public boolean isRestoreItem = false;
    public boolean isCenterLabel = false;
    public String label1;
    public String label2;
    public String label3;
    public int backgroundId = -1;
}
