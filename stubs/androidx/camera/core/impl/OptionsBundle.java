// Stand-in for androidx.camera.core.impl.OptionsBundle (CameraX camera-core, not served by any registry).
package androidx.camera.core.impl;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** An immutable Config: options ordered by id, each with its values by priority. */
public class OptionsBundle implements Config {
    private static final OptionsBundle EMPTY_BUNDLE = new OptionsBundle(new TreeMap<>(OptionsBundle::compareIds));

    final TreeMap<Option<?>, Map<OptionPriority, Object>> options;

    OptionsBundle(TreeMap<Option<?>, Map<OptionPriority, Object>> options) {
        this.options = options;
    }

    static int compareIds(Option<?> a, Option<?> b) {
        return a.getId().compareTo(b.getId());
    }

    /** A copy of otherConfig's options with all their priorities. */
    static TreeMap<Option<?>, Map<OptionPriority, Object>> copyOf(Config otherConfig) {
        TreeMap<Option<?>, Map<OptionPriority, Object>> copy = new TreeMap<>(OptionsBundle::compareIds);
        if (otherConfig instanceof OptionsBundle) {
            for (Map.Entry<Option<?>, Map<OptionPriority, Object>> e : ((OptionsBundle) otherConfig).options.entrySet()) {
                copy.put(e.getKey(), new EnumMap<>(e.getValue()));
            }
        } else {
            // For a Config that is not an OptionsBundle, this stub copies only each option's
            // strongest-priority value, while CameraX copies the value held at every priority.
            for (Option<?> option : otherConfig.listOptions()) {
                Map<OptionPriority, Object> values = new EnumMap<>(OptionPriority.class);
                values.put(otherConfig.getOptionPriority(option), otherConfig.retrieveOption(option));
                copy.put(option, values);
            }
        }
        return copy;
    }

    public static OptionsBundle emptyBundle() {
        return EMPTY_BUNDLE;
    }

    /**
     * CameraX returns the given bundle itself when its class is exactly OptionsBundle, but this
     * stub always builds a copy.
     */
    public static OptionsBundle from(Config otherConfig) {
        return new OptionsBundle(copyOf(otherConfig));
    }

    @Override
    public Set<Option<?>> listOptions() {
        return Collections.unmodifiableSet(options.keySet());
    }

    /** The strongest priority the option is held at. */
    @Override
    public OptionPriority getOptionPriority(Option<?> option) {
        Map<OptionPriority, Object> values = options.get(option);
        if (values == null) {
            throw new IllegalArgumentException("Option does not exist: " + option.getId());
        }
        return values.keySet().iterator().next();
    }

    /** The value held at the strongest priority. */
    @Override
    @SuppressWarnings("unchecked")
    public <ValueT> ValueT retrieveOption(Option<ValueT> option) {
        return (ValueT) options.get(option).get(getOptionPriority(option));
    }
}
