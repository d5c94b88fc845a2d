package androidx.databinding;

/**
 * The app's binding component (the data-binding compiler would generate it): it holds the
 * instance binding adapters, and the app has none.
 */
public interface DataBindingComponent {
}
