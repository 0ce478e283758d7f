package unnamed;

import com.google.common.base.Predicate;

/**
 * A predicate which returns {@code true} if and only if {@code clazz.isInterface()}.
 */
public final class IsInterfacePredicate implements Predicate {

  /**
   * A non-Class argument throws ClassCastException, and null throws NullPointerException.
   */
  @Override
  public final boolean apply(Object clazz) {
    return ((Class) clazz).isInterface();
  }
}
