/*
 * Ranks each capture session output by the Class held in its d().h and compares the two ranks.
 */
package unnamed;

import android.media.MediaCodec;

import androidx.camera.core.Preview;
import androidx.camera.core.VideoCapture;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.internal.compat.workaround.SurfaceSorter;

import java.util.Comparator;

// Sorts preview outputs first and video outputs last.
public final class SurfaceOutputComparator implements Comparator {
  public final SurfaceSorter sorter;

  public SurfaceOutputComparator(SurfaceSorter sorter) {
    this.sorter = sorter;
  }

  @Override
  public final int compare(Object obj, Object obj1) {
    SessionConfig.OutputConfig outputConfig1 = (SessionConfig.OutputConfig) obj;
    SessionConfig.OutputConfig outputConfig2 = (SessionConfig.OutputConfig) obj1;
    Class tag1 = outputConfig1.d().h;

    int priority1;
    // Rank 0 for Preview, 2 for MediaCodec or VideoCapture, and 1 for anything else, including
    // null.
    if (tag1 != MediaCodec.class && tag1 != VideoCapture.class) {
      priority1 = tag1 != Preview.class ? 1 : 0;
    } else {
      priority1 = 2;
    }
    Class tag2 = outputConfig2.d().h;

    int priority2;
    if (tag2 != MediaCodec.class && tag2 != VideoCapture.class) {
      priority2 = tag2 != Preview.class ? 1 : 0;
    } else {
      priority2 = 2;
    }
    // Subtracting ranks in 0..2 cannot overflow. For example, Preview against VideoCapture gives 0
    // - 2 = -2. Equal ranks give 0, so a stable sort such as List.sort keeps their order.
    return priority1 - priority2;
  }
}
