/*
 * Touch listener shared by three owners, chosen by constructor: TafsirActivity, CreditsFragment
 * and SegmentedViewHolder. For CreditsFragment, action code 2 cancels the fragment's timer. For
 * SegmentedViewHolder, every touch tells the segmented button's ancestors not to intercept the
 * gesture. Every branch returns false, so the event is not consumed and the view's own handling
 * continues.
 */
package app.quran.ui;

import app.ui.CreditsFragment;
import app.ui.SegmentedViewHolder;

import android.view.MotionEvent;
import android.view.View;

import net.cyteria.quran.view.activity.TafsirActivity;

public final class TafsirTouchListener implements View.OnTouchListener {
    public final int caseIndex;
    /**
     * Holds the owner; each cast in onTouch depends on caseIndex matching the constructor that
     * stored it.
     */
    public final Object target;

    public TafsirTouchListener(TafsirActivity tafsirActivity) {
        this.caseIndex = 0;
        this.target = tafsirActivity;
    }

    public TafsirTouchListener(CreditsFragment fragment) {
        this.caseIndex = 1;
        this.target = fragment;
    }

    public TafsirTouchListener(SegmentedViewHolder holder) {
        this.caseIndex = 2;
        this.target = holder;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.caseIndex) {
            case 0: {
                TafsirActivity activity = (TafsirActivity) this.target;
                int requestCode = TafsirActivity.REQUEST_CODE;
                if (motionEvent.getAction() == 1) {
                    motionEvent.getX();
                    motionEvent.getY();
                    break;
                }
                break;
            }
            case 1: {
                CreditsFragment fragment = (CreditsFragment) this.target;
                int initialIndex = CreditsFragment.initialIndex;
                // Only action code 2 cancels the timer; any other action leaves it running.
                if (motionEvent.getAction() == 2) {
                    fragment.timer.cancel();
                    break;
                }
                break;
            }
            default: {
                SegmentedViewHolder holder = (SegmentedViewHolder) this.target;
                // This is set on each touch event, so a scrolling ancestor cannot take the gesture
                // from the segmented button partway through.
                holder.segmentedButton.requestDisallowInterceptTouchEvent(true);
                break;
            }
        }
        return false;
    }
}
