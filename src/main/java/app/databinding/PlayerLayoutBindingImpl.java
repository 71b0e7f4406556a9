/*
 * Concrete binding for the player layout, which embeds one included layout with its own child
 * binding. The nine-slot bindings array holds the root at 0, the child binding at 1 and the views
 * at 2 through 8. The child is registered as a contained binding and watched as local field 0. The
 * dirty flag uses bit 0x2 from invalidateAll and bit 0x1 when the child reports the watched
 * change, and rebinds, invalidation and the lifecycle owner are forwarded to the child.
 */
package app.databinding;

import androidx.databinding.ViewDataBinding;

public class PlayerLayoutBindingImpl extends PlayerLayoutBinding {


    private static final ViewDataBinding.IncludedLayouts includes;

    static {

        // Table size 9 equals the bindings count passed to mapBindings; entry 0 marks the include
        // as sitting inside the root view.
        includes = new ViewDataBinding.IncludedLayouts(9);

        // the attributes layout is included into the root at bindings index 1
        includes.setIncludes(0,

                new String[]{"nugget_attributes_pinned_layout"},

                new int[]{1},

                new int[]{com.renrirel.knownuggetssdk.LayoutIds.nuggetAttributesPinnedLayout});
    }


    // view ids mapped to their index in the bindings array
    private static final android.util.SparseIntArray viewIds;
    static {
        viewIds = new android.util.SparseIntArray();

        // Slot numbers start at 2 because slot 0 is the root and slot 1 is taken by the include.
        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.playerView, 2);

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.playerGuideline, 3);

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.playerThumbnail, 4);

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.playerControlsLayout, 5);

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.playerPlayButton, 6);

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.playerTimeText, 7);

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.playerSeekBar, 8);
    }



    // long field to indicate which bindings are dirty
    private long dirtyFlags = -1L;

    public PlayerLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                                   android.view.View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9,
                includes, viewIds));
    }

    private PlayerLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                                    android.view.View root, Object [] bindings) {
        // localFieldCount 1 reserves one observed field, the child binding, which onFieldChange
        // receives as id 0.
        super(bindingComponent, root, 1
        , (android.widget.Button) bindings[6]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
                , (androidx.constraintlayout.widget.Guideline) bindings[3]
                , (android.widget.LinearLayout) bindings[5]
                , (NuggetContentBinding) bindings[1]
                , (android.widget.ImageView) bindings[4]
                , (com.google.android.exoplayer2.ui.PlayerView) bindings[2]
                , (android.widget.SeekBar) bindings[8]
                , (android.widget.TextView) bindings[7]
        );
        this.rootLayout.setTag(null);
        // Makes this binding the child's container, so the child's rebind requests are routed
        // through this binding.
        setContainedBinding(this.attributesBinding);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variableValue) {
        boolean variableSet = true;

        return variableSet;
    }

    private boolean onAttributesChange(NuggetContentBinding attributes, int fieldId) {
        // Only the field id compared here sets bit 0x1; any other id from the child is ignored and
        // reported as no change.
        if (fieldId == com.renrirel.knownuggetssdk.ResourceIdsGroupD.a) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int i) {
        switch (localFieldId ) {
            case 0 :
                return onAttributesChange((NuggetContentBinding) object, i);
        }
        return false;
    }



    @Override
    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        attributesBinding.setLifecycleOwner(lifecycleOwner);
    }



    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
        // Runs outside the lock, so the child evaluates its own bindings after this binding's
        // flags are cleared.
        executeBindingsOn(attributesBinding);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        if (attributesBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Example: after invalidateAll the flags are 2, and a later child change ORs in 1 to
            // make 3; any nonzero value counts as pending.
            dirtyFlags = 2;
        }
        attributesBinding.invalidateAll();
        requestRebind();
    }



}
