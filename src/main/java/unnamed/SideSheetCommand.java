/*
 * One object serves two callback roles. As an accessibility command, it passes its stored action,
 * view and arguments to SideSheetBehavior.b. As a ListenerSet event, it calls analytics listener
 * methods chosen by kind.
 */
package unnamed;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetCommand implements ListenerSet.Event, AccessibilityViewCommand {
  public final int kind;
  public final Object behavior;
  public final int action;

  /**
   * Arguments arrive in the order action, kind, object. The object must be a SideSheetBehavior
   * when perform() runs, because it is cast there.
   */
  public SideSheetCommand(int action, int kind, Object o) {
    this.kind = kind;
    this.behavior = o;
    this.action = action;
  }

  @Override
  public final boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
    return SideSheetBehavior.b((SideSheetBehavior) behavior, action, view, arguments);
  }

  // kind selects which analytics callbacks are fired
  @Override
  public final void invoke(Object o) {
    switch (kind) {
      case 0 : ((AnalyticsListener) o).Z(); break;
      case 1 : ((AnalyticsListener) o).g0(); break;
      case 2 : ((AnalyticsListener) o).t0(); break;
      case 3 : ((AnalyticsListener) o).Y(); break;
      // Any kind other than 0 to 3 fires two callbacks on the same listener, t() and then J().
      default : AnalyticsListener listener = (AnalyticsListener) o; listener.t(); listener.J(); break;
    }
  }
}
