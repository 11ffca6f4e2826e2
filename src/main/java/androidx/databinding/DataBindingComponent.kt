package androidx.databinding

/**
 * Written by hand in place of the generated interface: this library has no binding adapters.
 */
interface DataBindingComponent
