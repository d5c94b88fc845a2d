package androidx.databinding;

/**
 * The component that DataBindingUtil and the bindings pass through (the data-binding compiler
 * would generate it). The app's binding adapters are all static, so it names no getter.
 */
public interface DataBindingComponent {
}
