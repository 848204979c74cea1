// A small stand-in written for this project: replaces OptionsPickerView of Android-PickerView
// (com.bigkoo.pickerview), which no registry serves.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.List;

/**
 * A dialog at the bottom of the screen with a title bar (cancel, title, submit) over two linked
 * wheels: the second wheel lists the entries that belong to the entry chosen on the first. Submit
 * hands the chosen indexes to the OnOptionsSelectListener and closes the dialog.
 */
public class OptionsPickerView<T> implements View.OnClickListener {
    private final PickerOptions mPickerOptions;
    private final Dialog mDialog;
    private final TextView btnCancel;
    private final TextView btnSubmit;
    private final NumberPicker wheelOption1;
    private final NumberPicker wheelOption2;
    private List<T> mOptions1Items;
    private List<List<T>> mOptions2Items;

    /**
     * This stub builds a Dialog pinned to the bottom with only two wheels, so label3 and option3
     * are never read. Android-PickerView draws into the activity's decor view unless it is set to
     * dialog mode, and it can run a third wheel.
     */
    public OptionsPickerView(PickerOptions pickerOptions) {
        mPickerOptions = pickerOptions;
        Context context = pickerOptions.context;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(pickerOptions.bgColorWheel);

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(pickerOptions.bgColorTitle);
        int padding = dp2px(context, 12);
        btnCancel = titleBarText(context, pickerOptions.textContentCancel, pickerOptions.textColorCancel, padding);
        btnCancel.setOnClickListener(this);
        TextView tvTitle = titleBarText(context, pickerOptions.textContentTitle, pickerOptions.textColorTitle, padding);
        tvTitle.setGravity(Gravity.CENTER);
        btnSubmit = titleBarText(context, pickerOptions.textContentConfirm, pickerOptions.textColorConfirm, padding);
        btnSubmit.setOnClickListener(this);
        titleBar.addView(btnCancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleBar.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        titleBar.addView(btnSubmit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        wheelOption1 = new NumberPicker(context);
        wheelOption2 = new NumberPicker(context);
        addWheel(context, wheels, wheelOption1, pickerOptions.label1);
        addWheel(context, wheels, wheelOption2, pickerOptions.label2);
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        wheelOption1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int option2 = mPickerOptions.isRestoreItem ? 0 : wheelOption2.getValue();
                setWheel2(newVal, option2);
                notifyChanged();
            }
        });
        wheelOption2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                notifyChanged();
            }
        });

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** The first wheel lists options1Items; the second lists options2Items[chosen first]. */
    public void setPicker(List<T> options1Items, List<List<T>> options2Items) {
        mOptions1Items = options1Items;
        mOptions2Items = options2Items;
        int option1 = setValues(wheelOption1, options1Items, mPickerOptions.option1);
        setWheel2(option1, mPickerOptions.option2);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    @Override
    public void onClick(View v) {
        if (v == btnSubmit && mPickerOptions.optionsSelectListener != null) {
            // The third index is always 0 here, as is the third value passed to the change
            // listener, because the stub has no third wheel.
            mPickerOptions.optionsSelectListener.onOptionsSelect(wheelOption1.getValue(), wheelOption2.getValue(), 0, v);
        }
        dismiss();
    }

    private void setWheel2(int option1, int option2) {
        List<T> items = mOptions2Items != null && option1 < mOptions2Items.size() ? mOptions2Items.get(option1) : null;
        setValues(wheelOption2, items, option2);
    }

    private void notifyChanged() {
        if (mPickerOptions.optionsSelectChangeListener != null) {
            mPickerOptions.optionsSelectChangeListener.onOptionsSelectChanged(wheelOption1.getValue(), wheelOption2.getValue(), 0);
        }
    }

    /** Shows the items on the wheel and selects index (clamped); returns the selected index. */
    private static <T> int setValues(NumberPicker wheel, List<T> items, int index) {
        String[] values;
        if (items == null || items.isEmpty()) {
            values = new String[]{""};
        } else {
            values = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                // Entries show String.valueOf(item) here. The library shows getPickerViewText()
                // for items that implement its IPickerViewData and toString() for any others.
                values[i] = String.valueOf(items.get(i));
            }
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(values.length - 1);
        wheel.setDisplayedValues(values);
        wheel.setWrapSelectorWheel(false);
        int value = Math.max(0, Math.min(index, values.length - 1));
        wheel.setValue(value);
        return value;
    }

    private static void addWheel(Context context, LinearLayout wheels, NumberPicker wheel, String label) {
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (label != null && !label.isEmpty()) {
            TextView labelView = new TextView(context);
            labelView.setText(label);
            wheels.addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private static TextView titleBarText(Context context, String text, int color, int padding) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
