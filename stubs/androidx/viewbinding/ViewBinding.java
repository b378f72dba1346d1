// Stand-in for androidx.databinding:viewbinding (not served here): the ViewBinding interface
// that the balloon 1.4.7 classes implement and call getRoot() on.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    /** The outermost view of the bound layout. */
    View getRoot();
}
