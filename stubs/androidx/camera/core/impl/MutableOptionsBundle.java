// Stand-in for androidx.camera.core.impl.MutableOptionsBundle (CameraX camera-core, not served by any registry).
package androidx.camera.core.impl;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

/** An OptionsBundle that options can be written into. */
public final class MutableOptionsBundle extends OptionsBundle {
    private MutableOptionsBundle(TreeMap<Option<?>, Map<OptionPriority, Object>> options) {
        super(options);
    }

    public static MutableOptionsBundle create() {
        return new MutableOptionsBundle(new TreeMap<>(OptionsBundle::compareIds));
    }

    public static MutableOptionsBundle from(Config otherConfig) {
        return new MutableOptionsBundle(copyOf(otherConfig));
    }

    /** Sets the option's value at the given priority, replacing one held at that priority. */
    public <ValueT> void insertOption(Option<ValueT> option, OptionPriority priority, ValueT value) {
        options.computeIfAbsent(option, o -> new EnumMap<>(OptionPriority.class)).put(priority, value);
    }
}
