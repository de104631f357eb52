package net.cyronor.android.g3watchdogpro.settings;

import java.text.NumberFormat;

// Reuse NumberFormat instances for thread safety.
final class NumberFormatHolder
    extends ThreadLocal {

    /**
     * Created lazily on a thread's first get(), using the default locale at that moment.
     */
    protected final Object initialValue() {
        return NumberFormat.getNumberInstance();
    }

    NumberFormatHolder() {
    }
}
