// Stand-in for androidx.viewbinding's ViewBinding (the viewbinding artifact is not served by the
// Maven repository reached here); the checked-in generated bindings implement it.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
