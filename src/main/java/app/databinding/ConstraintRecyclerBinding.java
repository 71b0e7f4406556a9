/*
 * Abstract holder for a layout with a RecyclerView and an empty-state TextView. The inflate
 * overloads inflate that layout resource through the data binding library and return whichever
 * concrete binding it creates. Callers then read the two public views directly.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds2;

public abstract class ConstraintRecyclerBinding extends ViewDataBinding {
    public final TextView emptyText;

    public final RecyclerView recyclerView;

    protected ConstraintRecyclerBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                        RecyclerView recyclerView, TextView emptyText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.recyclerView = recyclerView;
        this.emptyText = emptyText;
    }

    public static ConstraintRecyclerBinding inflate(LayoutInflater inflater,
                                                    ViewGroup root, boolean attachToRoot) {
        // Delegates with the app-wide default DataBindingComponent. With attachToRoot true the
        // inflated view is added to root; with false, root only supplies layout params.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ConstraintRecyclerBinding inflate(LayoutInflater inflater,
                                                    ViewGroup root, boolean attachToRoot, Object component) {
        return ViewDataBinding.<ConstraintRecyclerBinding>inflateInternal(inflater, ResourceIds2.constraint_recycler, root,
                attachToRoot, component);
    }
}
