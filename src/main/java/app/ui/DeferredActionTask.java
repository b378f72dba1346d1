/*
 * Runs one of four unrelated deferred actions, selected by a type code, each with a target object
 * and one argument stored as Object and cast back in run. Each constructor fixes the code from its
 * parameter types: 0 restores a page list's scroll state, 1 hands a chosen recitation to the
 * picker's listener, 2 loads a walkthrough image with Glide, and 3 runs a zip task. The casts in
 * run depend on that pairing, so a new case needs both a constructor and a matching branch.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import app.recitation.Recitation;
import net.lingala.zip4j.tasks.AsyncZipTask;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

import net.cyteria.quran.view.fragment.RecitationPickerFragment;
import net.cyteria.quran.view.fragment.ViewType;
import net.cyteria.quran.view.fragment.PageTourInfo;
import net.cyteria.quran_persian.R;
import net.lingala.zip4j.exception.ZipException;

public final class DeferredActionTask implements Runnable {
    // Selects which of the merged actions this instance runs.
    public final int type;
    /**
     * Object the action works on. Its runtime class must match the type code, or the cast in run
     * throws ClassCastException.
     */
    public final Object target;
    /**
     * Payload for the action: saved layout state, a recitation, a bitmap transformation or zip
     * task input, depending on the type code.
     */
    public final Object argument;

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                PageFragment pageFragment = (PageFragment) target;
                Parcelable parcelable = (Parcelable) argument;
                PageFragment.Companion companion = PageFragment.Companion;
                Intrinsics.checkNotNullParameter(pageFragment, "this$0");
                Intrinsics.checkNotNullParameter(parcelable, "$it");
                // The view may already be gone when this runs. In that case there is no layout
                // manager and the restore is skipped.
                RecyclerView view = (RecyclerView) pageFragment._$_findCachedViewById(R.id.recyclerView);
                RecyclerView.LayoutManager layoutManager = view == null ? null : view.getLayoutManager();
                // Only a LinearLayoutManager has its saved state restored; any other manager
                // leaves the scroll position unchanged.
                LinearLayoutManager layoutManager1 = layoutManager instanceof LinearLayoutManager
                        ? (LinearLayoutManager) layoutManager : null;
                if (layoutManager1 != null) {
                    layoutManager1.onRestoreInstanceState(parcelable);
                }

                // The list is made visible only after its position is restored, so it appears
                // already at the saved position.
                if (pageFragment.pageStyle == ViewType.Translation) {
                    RecyclerView recyclerView = (RecyclerView) pageFragment._$_findCachedViewById(R.id.recyclerView);
                    if (recyclerView != null) {
                        recyclerView.setVisibility(0);
                    }

                }

                return;
            }
            case 1: {
                RecitationPickerFragment recitationPickerFragment = (RecitationPickerFragment) target;
                Recitation recitation = (Recitation) argument;
                Intrinsics.checkNotNullParameter(recitationPickerFragment, "this$0");
                Intrinsics.checkNotNullParameter(recitation, "$recitation");
                ResultCallback listener = recitationPickerFragment.getListener();
                // An unset listener throws UninitializedPropertyAccessException instead of
                // silently dropping the choice.
                if (listener == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("listener");
                    throw null;
                }

                listener.accept(recitation);
                return;
            }
            case 2: {
                WalkthroughPageFragment walkthroughPageFragment = (WalkthroughPageFragment) target;
                Transformation<Bitmap> circleCrop = (Transformation<Bitmap>) argument;
                Intrinsics.checkNotNullParameter(walkthroughPageFragment, "this$0");
                Intrinsics.checkNotNullParameter(circleCrop, "$circleCrop1");
                RequestManager request = Glide.with(walkthroughPageFragment);
                PageTourInfo pageInfo = walkthroughPageFragment.page;
                // The page must be assigned before this task runs, or the same exception is thrown
                // before Glide is called.
                if (pageInfo == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("page");
                    throw null;
                }

                String uri = pageInfo.getImageUri().toString();
                // The Glide chain loads the page's image URI as a Drawable, lets Glide choose the
                // disk cache strategy, and scales with fitCenter. It then adds the circle crop as
                // an optional transform, which Glide skips for resource types it cannot transform
                // instead of failing.
                Objects.requireNonNull(request);
                ((RequestBuilder<Drawable>) request.as(Drawable.class).load(uri)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).fitCenter())
                        .optionalTransform(circleCrop)).into((ImageView) walkthroughPageFragment._$_findCachedViewById(R.id.imageView));
                return;
            }
            default: {
                // The generic type is erased, so this cast cannot check params against the task's
                // expected input type.
                AsyncZipTask<Object> task = (AsyncZipTask<Object>) target;
                Object params = argument;
                Objects.requireNonNull(task);
                // A ZipException from the task is swallowed and it ends quietly. Other
                // exceptions propagate to the running thread.
                try {
                    task.execute(params);
                    return;
                }
                catch (ZipException ignored) {
                    return;
                }
            }
        }
    }

    /**
     * Code 2: the circle crop is applied after fitCenter when the image loads.
     */
    public DeferredActionTask(WalkthroughPageFragment walkthroughPageFragment, Transformation<Bitmap> circleCrop) {
        this.type = 2;
        this.target = walkthroughPageFragment;
        this.argument = circleCrop;
    }

    /**
     * Code 0: p is layout manager state saved earlier and restored once the view exists.
     */
    public DeferredActionTask(PageFragment pageFragment, Parcelable p) {
        this.type = 0;
        this.target = pageFragment;
        this.argument = p;
    }

    /**
     * Code 3: the wildcard-typed task is stored as Object, and run casts it back.
     */
    public DeferredActionTask(AsyncZipTask<?> task, Object params) {
        this.type = 3;
        this.target = task;
        this.argument = params;
    }

    /**
     * Code 1: the recitation is passed to the listener unchanged.
     */
    public DeferredActionTask(RecitationPickerFragment recitationPickerFragment, Recitation recitation) {
        this.type = 1;
        this.target = recitationPickerFragment;
        this.argument = recitation;
    }
}
