// Stand-in for KProgressHUD (com.kaopiz:kprogresshud, not served here): a progress HUD shown as a
// plain Dialog holding a ProgressBar (or a custom view), a label and a details label. Only the
// members the app calls. (Obfuscated forms in the app, class com.kaopiz.kprogresshud.e_2:
// e_2(ctx) = KProgressHUD(ctx), a() = dismiss(), h() = show(), b(true) = setCancellable(true),
// d(f) = setDimAmount(f), a.a(view) = setCustomView(view), field h = setAutoDismiss(..),
// g(1) = setStyle(Style.SPIN_INDETERMINATE).)
// Note: AppUtils.kt in this package under src/main/java is the app's own file, not part of this.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style {
        /** A spinning wheel; progress is not shown. */
        SPIN_INDETERMINATE,
        /** A bar filling up to the progress set with setProgress. */
        ANNULAR_DETERMINATE
    }

    private final Context context;
    private final Dialog dialog;
    private final FrameLayout indicatorContainer;
    private final TextView labelView;
    private final TextView detailsView;
    private ProgressBar progressBar;
    private int maxProgress = 100;
    private boolean autoDismiss = true;

    public KProgressHUD(Context context) {
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(padding, padding, padding, padding);
        box.setMinimumWidth((int) (100 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xB0000000);
        background.setCornerRadius(10 * density);
        box.setBackground(background);

        indicatorContainer = new FrameLayout(context);
        box.addView(indicatorContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        labelView = newLabel(context, 16);
        box.addView(labelView);
        detailsView = newLabel(context, 12);
        box.addView(detailsView);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0f);
        }
        setStyle(Style.SPIN_INDETERMINATE);
    }

    private static TextView newLabel(Context context, int sizeSp) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        view.setVisibility(View.GONE);
        return view;
    }

    public KProgressHUD setStyle(Style style) {
        if (style == Style.SPIN_INDETERMINATE) {
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
        } else {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(false);
            progressBar.setMax(maxProgress);
            progressBar.setMinimumWidth((int) (120 * context.getResources().getDisplayMetrics().density));
        }
        setCustomView(progressBar);
        return this;
    }

    /** Shows view in place of the progress indicator. */
    public KProgressHUD setCustomView(View view) {
        indicatorContainer.removeAllViews();
        indicatorContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return this;
    }

    public KProgressHUD setLabel(String label) {
        labelView.setText(label);
        labelView.setVisibility(label == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public KProgressHUD setDetailsLabel(String detailsLabel) {
        detailsView.setText(detailsLabel);
        detailsView.setVisibility(detailsLabel == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        if (progressBar != null) {
            progressBar.setMax(maxProgress);
        }
        return this;
    }

    /** Sets the determinate progress; at the maximum the HUD dismisses itself if autoDismiss is on. */
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        if (autoDismiss && progress >= maxProgress) {
            dismiss();
        }
    }

    /** Whether reaching the maximum progress dismisses the HUD (on by default). */
    public KProgressHUD setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    /** Whether the back key cancels (and so dismisses) the HUD. */
    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        dialog.setOnCancelListener(null);
        return this;
    }

    /** The HUD becomes cancellable when listener is not null; listener is told when it is cancelled. */
    public KProgressHUD setCancellable(DialogInterface.OnCancelListener listener) {
        dialog.setCancelable(listener != null);
        dialog.setOnCancelListener(listener);
        return this;
    }

    /** How much the content behind the HUD is dimmed, 0 (not at all) to 1 (black). */
    public KProgressHUD setDimAmount(float dimAmount) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(dimAmount);
        }
        return this;
    }

    public KProgressHUD show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
