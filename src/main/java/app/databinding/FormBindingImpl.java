/*
 * Concrete binding for the form layout. mapBindings walks the inflated tree and fills a seven-slot
 * array from the id table below, and the private constructor casts those slots into the base class
 * fields out of slot order. The ConstraintLayout root is kept here. No expressions are bound, so
 * the dirty flag only records whether a rebind was requested.
 */
package app.databinding;

import androidx.databinding.ViewDataBinding;

public class FormBindingImpl extends FormBinding {


    private static final ViewDataBinding.IncludedLayouts includes = null;


    // view ids mapped to their index in the bindings array
    private static final android.util.SparseIntArray viewIds = new android.util.SparseIntArray();
    static {

        // Slot numbers are arbitrary but must agree with the casts in the private constructor; for
        // example, the submit button is registered at 5 and read back as bindings[5].
        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.formScrollView, 1);

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.formMessageView, 2);

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.formInputField, 3);

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.formContainer, 4);

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.formSubmitButton, 5);

        viewIds.put(com.renrirel.knownuggetssdk.ResourceIds.formCancelButton, 6);
    }

    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    // long field to indicate which bindings are dirty
    private long dirtyFlags = -1L;

    public FormBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                           android.view.View root) {
        // Size 7 covers the root at slot 0 plus the six registered ids at 1 through 6, and it must
        // exceed the highest slot number.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7,
                includes, viewIds));
    }

    private FormBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
                            android.view.View root, Object [] bindings) {
        super(bindingComponent, root, 0
        , (android.widget.Button) bindings[5]
                , (android.widget.Button) bindings[6]
                , (android.widget.LinearLayout) bindings[4]
                , (android.widget.ScrollView) bindings[1]
                , (android.widget.EditText) bindings[3]
                , (android.widget.TextView) bindings[2]
        );
        // Slot 0 holds the root view passed to mapBindings, which here is a ConstraintLayout.
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);

        setRootTag(root);
        // Starts dirty, so the scheduled rebind runs executeBindings once.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variableValue) {
        boolean variableSet = true;

        return variableSet;
    }



    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int i) {
        return false;
    }



    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 1;
        }
        requestRebind();
    }



}
