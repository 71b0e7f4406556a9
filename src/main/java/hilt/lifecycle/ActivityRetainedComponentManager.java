/*
 * Keeps one component per activity in a ViewModel so it survives configuration changes such as
 * rotation, and ends its retained lifecycle when that ViewModel is cleared. generatedComponent
 * lazily fetches ComponentViewModel from a ViewModelProvider bound to the activity. The first
 * fetch for a ViewModelStore runs the factory, and later fetches, including from a recreated
 * activity, return the stored instance. When the store is cleared, onCleared looks up the
 * lifecycle through the component and calls onClear.
 */
package hilt.lifecycle;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import entrypoint.EntryPointLookup;
import manager.ComponentManager;
import app.navigation.NavigatorProvider;
import retained.ApplicationEntryPoints;
import retained.RetainedLifecycle;
import router.RouterProvider;
import threading.ThreadChecks;

/**
 * Manages the {@link RouterProvider} for an activity.
 *
 * <p>The {@link RouterProvider} is kept in a ViewModel, so it lives
 * longer than the activity objects (e.g. on rotation).
 */
public final class ActivityRetainedComponentManager implements ComponentManager {
    private final Object lock = new Object();
    private volatile RouterProvider component;
    private final ViewModelProvider viewModelProvider;

    /**
     * The activity serves both as the ViewModelStoreOwner and as the Context used to reach the
     * application's entry points.
     */
    ActivityRetainedComponentManager(ComponentActivity owner) {
        this.viewModelProvider = createViewModelProvider(owner,owner);
    }

    @Override
    public RouterProvider generatedComponent() {
        // Uses the same double-checked locking as the activity manager; the cached field saves
        // repeated ViewModelProvider lookups.
        if (component == null) {
            synchronized (lock) {
                if (component == null) {
                    component = createComponent();
                }
            }
        }
        return component;
    }

    private RouterProvider createComponent() {
        ComponentViewModel viewModel =
                viewModelProvider.get(ComponentViewModel.class);
        return viewModel.getComponent();
    }

    private ViewModelProvider createViewModelProvider(
            ViewModelStoreOwner owner, Context context){
        return new ViewModelProvider(
                owner,
                new ViewModelProvider.Factory(){

                    @Override
                    public <T extends ViewModel> T create(Class<T> aClass) {
                        RouterProvider component =
                                ApplicationEntryPoints.get(
                                        context,
                                        ActivityRetainedBuilderEntryPoint.class)
                                        .builder()
                                        .build();
                        return (T) new ComponentViewModel(component);
                    }
                });
    }

    /**
     * The entry point that provides the builder of the Activity-retained component.
     */
    public interface ActivityRetainedBuilderEntryPoint {
        NavigatorProvider builder();
    }

    /**
     * The entry point to retrieve the Activity-retained lifecycle instance.
     */
    public interface ViewModelLifecycleEntryPoint {
        RetainedLifecycle lifecycle();
    }

    static final class ComponentViewModel extends ViewModel {
        private final RouterProvider
                component;

        ComponentViewModel(RouterProvider
                                   component) {
            this.component = component;
        }

        @Override
        protected void onCleared() {
            super.onCleared();

            // The lifecycle obtained through the component is cast to
            // ActivityRetainedLifecycleImpl, so the component must supply that type, such as the
            // instances RetainedLifecycleFactory.create returns.
            ActivityRetainedLifecycleImpl activityRetainedLifecycleImpl =
                    (ActivityRetainedLifecycleImpl)
                            EntryPointLookup.get(
                                    component,
                                    ViewModelLifecycleEntryPoint.class).lifecycle();
            activityRetainedLifecycleImpl.onClear();
        }

        RouterProvider getComponent() {
            return component;
        }
    }

    /**
     * Tracks whether the retained scope has ended. The constructor is package-private, so
     * instances come from inside hilt.lifecycle, for example from RetainedLifecycleFactory.
     */
    public static final class ActivityRetainedLifecycleImpl implements RetainedLifecycle {
        private boolean cleared = false;
        private final Set callbacks = new HashSet<>();

        ActivityRetainedLifecycleImpl() {
        }


        void onClear() {
            // onClear must run on the main thread. The cleared flag is set before any callbacks
            // are visited and is never reset.
            ThreadChecks.ensureMainThread();
            cleared = true;
            Iterator iterator = callbacks.iterator();
            // Nothing is ever added to the set; an element would end in a NullPointerException.
            if (iterator.hasNext()) {
                android.support.v4.media.session.b_2.a(iterator.next());
                throw null;
            }
        }
    }
}
