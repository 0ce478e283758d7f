// Stand-in for androidx.camera.core.impl.Config (CameraX camera-core, not served by any registry).
package androidx.camera.core.impl;

import java.util.Set;

/** A set of typed options, each stored with a priority. */
public interface Config {
    Set<Option<?>> listOptions();

    OptionPriority getOptionPriority(Option<?> option);

    <ValueT> ValueT retrieveOption(Option<ValueT> option);

    /** An option key, known by its id. */
    abstract class Option<T> {
        public abstract String getId();
    }

    /** How firmly an option's value holds when configs are merged, strongest first. */
    enum OptionPriority {
        ALWAYS_OVERRIDE,
        HIGH_PRIORITY_REQUIRED,
        REQUIRED,
        OPTIONAL
    }
}
