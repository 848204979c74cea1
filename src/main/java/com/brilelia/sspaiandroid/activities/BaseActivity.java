/*
 * Gives each screen of the app one lifecycle: onCreate locks portrait unless a subclass says
 * otherwise and registers with EventBus, and onDestroy unregisters, disposes Rx subscriptions and
 * closes the progress dialog before calling super. In between, the title-bar getters search the
 * layout set by setContentView, so they need it to have run first. The dialog helpers, modal
 * transitions and subscribeSafely all hang off this instance, and their work ends when it is
 * destroyed.
 */
package com.brilelia.sspaiandroid.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilelia.sspaiandroid.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Base of the app's screens: the title bar views of the "+tb" layouts, a progress dialog, modal
 * starts and finishes, and EventBus registration from onCreate to onDestroy.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Each view is cached on its first successful lookup; a getter whose id is missing from the
     * layout returns null, leaves the field null and searches again on the next call.
     */
    private View toolbar;
    private TextView textViewTitle;
    private ImageView leftButton;
    private ImageView rightButton;
    private TextView buttonRightText;
    private ImageView imageViewFav;
    private ImageView imageViewShare;

    /**
     * Created by the first showDialog and reused after that; onDestroy dismisses it if it is still
     * showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds every subscription made by subscribeSafely, so one clear in onDestroy disposes them
     * all.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses return false from requirePortraitOrientation to leave the orientation as the
        // manifest or system sets it.
        if (requirePortraitOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // EventBus rejects subscribers without @Subscribe methods, so those stay unregistered.
        try {
            // The isRegistered check stops a second register on an already registered instance
            // from throwing.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (EventBusException e) {
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Disposing here stops pending onNext callbacks that would otherwise touch views of a
        // destroyed activity.
        disposables.clear();
        // A progress dialog still showing when its activity is destroyed leaks its window, so it
        // is closed before super.
        dismissDialog();
        super.onDestroy();
    }

    public boolean requirePortraitOrientation() {
        return true;
    }

    // Title bar views, looked up on first use in the layout set by setContentView.

    public View getToolbar() {
        if (toolbar == null) toolbar = findViewById(R.id.toolbar);
        return toolbar;
    }

    public TextView getTextViewTitle() {
        if (textViewTitle == null) textViewTitle = findViewById(R.id.textViewTitle);
        return textViewTitle;
    }

    /**
     * Closes the screen unless the caller sets its own click listener.
     */
    public ImageView getLeftButton() {
        // Needs R.id.leftButton in the layout: if findViewById returns null, setOnClickListener
        // throws NullPointerException. The finishing listener is set only on this first lookup, so
        // a listener the caller sets afterwards replaces it.
        if (leftButton == null) {
            leftButton = findViewById(R.id.leftButton);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        return leftButton;
    }

    public ImageView getRightButton() {
        if (rightButton == null) rightButton = findViewById(R.id.rightButton);
        return rightButton;
    }

    public TextView getButtonRightText() {
        if (buttonRightText == null) buttonRightText = findViewById(R.id.buttonRightText);
        return buttonRightText;
    }

    public ImageView getImageViewFav() {
        if (imageViewFav == null) imageViewFav = findViewById(R.id.imageViewFav);
        return imageViewFav;
    }

    public ImageView getImageViewShare() {
        if (imageViewShare == null) imageViewShare = findViewById(R.id.imageViewShare);
        return imageViewShare;
    }

    // Progress dialog

    public void showDialog() {
        // Built once with a fixed loading message; later calls only show the same dialog again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("加载中…");
        }
        progressDialog.show();
    }

    public void dismissDialog() {
        // Does nothing when the dialog was never created or is already hidden, so onDestroy can
        // call it unconditionally.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The callback runs only for the positive button; the cancel button, back or an outside tap
     * close the dialog without calling it.
     */
    public void showConfirmDialog(String title, String message, String buttonTitle, final Function0<Unit> callback) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonTitle, (dialog, which) -> callback.invoke())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The callback gets the EditText's text exactly as typed, which may be empty and is not
     * trimmed.
     */
    public void showInputDialog(String title, String message, String buttonTitle, final Function1<String, Unit> callback) {
        final EditText editText = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(editText)
                .setPositiveButton(buttonTitle, (dialog, which) -> callback.invoke(editText.getText().toString()))
                .setNegativeButton("取消", null)
                .show();
    }

    // Modal screens slide up over this one and slide down when they finish.

    public void startModalActivity(Intent intent) {
        // overridePendingTransition must follow startActivity directly to apply: the new screen
        // slides up while this one fades out.
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.anim_fadeout);
    }

    public void startModalActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_up, R.anim.anim_fadeout);
    }

    /**
     * The screen below gets no animation while this one slides down, the reverse of
     * startModalActivity.
     */
    public void finishModal() {
        finish();
        overridePendingTransition(R.anim.anim_none, R.anim.slide_out_down);
    }

    /**
     * Subscribes on the io scheduler and delivers on the main thread; errors are printed, and the
     * subscription ends with the activity.
     */
    public <T> void subscribeSafely(Observable<T> observable, final Function1<? super T, Unit> onNext) {
        // Nothing is returned to the caller, so such a subscription stops only when the activity
        // is destroyed; after an error, onNext is not called again.
        disposables.add(observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext::invoke, Throwable::printStackTrace));
    }
}
