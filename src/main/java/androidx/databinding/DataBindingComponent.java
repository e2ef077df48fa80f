package androidx.databinding;

/** The app's binding adapters' component (as the data binding generator writes it; the app has none). */
public interface DataBindingComponent {
}
