/*
 * A raw Comparator whose two arguments must both be Config.Option, or the casts throw
 * ClassCastException.
 */
package unnamed;

import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.OptionsBundle;

import java.util.Comparator;

// Orders config options by their id.
public final class OptionKeyComparator implements Comparator {
  @Override
  public final int compare(Object obj, Object obj1) {
    Config.Option option = (Config.Option) obj;
    Config.Option option1 = (Config.Option) obj1;
    OptionKeyComparator KEY_COMPARATOR = OptionsBundle.z;
    // Equal ids give 0, so two options with the same id count as one key in any sorted structure
    // using this comparator.
    return option.getId().compareTo(option1.getId());
  }
}
