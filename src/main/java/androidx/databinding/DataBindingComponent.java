package androidx.databinding;

/**
 * The app's data-binding component, which the data-binding compiler writes in an Android build:
 * it would list the instance binding adapters, and the app's layouts use none.
 */
public interface DataBindingComponent {
}
