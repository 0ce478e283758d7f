package unnamed;

import com.norvenia.photolab.activities.WebShareActivity;

/**
 * Declares no members; all behavior is inherited from WebShareActivity.
 */
public class WebShareActivityPortrait extends WebShareActivity {
}
