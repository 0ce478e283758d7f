/*
 * True when the template reports animal, cat or dog detection; evaluation stops at the first true.
 */
package unnamed;

import com.norvenia.photolab.models.TemplateIcons;

public final class DetectionUtils {
    public static boolean hasAnyDetection(TemplateIcons template) {
        return template.hasAnimalDetection() || template.hasCatDetection() || template.hasDogDetection();
    }
}
