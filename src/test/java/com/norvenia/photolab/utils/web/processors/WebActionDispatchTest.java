/*
 * Checks how WebMultiActionProcessor dispatches, using ErrorProcessor instances whose callbacks
 * record what they receive into a list. The first test nests processors and shows that dispatch
 * stops at the first one that claims the URL. The second shows that an error action with no
 * message is consumed without a callback, while an unrelated action is refused.
 */
package com.norvenia.photolab.utils.web.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How a callback:// action of a web page reaches its processor (the web page to app bridge). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebActionDispatchTest {

    @Test
    public void nestedProcessorsAreAskedInOrderAndTheFirstMatchWins() {
        List<String> seen = new ArrayList<>();
        ErrorProcessor first = new ErrorProcessor(message -> {
            seen.add("first:" + message);
            return Unit.INSTANCE;
        });
        ErrorProcessor second = new ErrorProcessor(message -> {
            seen.add("second:" + message);
            return Unit.INSTANCE;
        });
        // The inner WebMultiActionProcessor counts as one entry of the outer one, so getProcessors
        // has size 3, not 4; the empty WebActionProcessor sits between first and second and is not
        // the one that claims the URL.
        WebMultiActionProcessor bridge = new WebMultiActionProcessor(
                new WebMultiActionProcessor(first), new WebActionProcessor() { }, second);

        assertEquals(3, bridge.getProcessors().size());
        assertTrue(bridge.shouldOverrideUrl(Uri.parse("callback://error?message=no%20face"), "error"));
        assertEquals(List.of("first:no face"), seen);
    }

    @Test
    public void anErrorWithoutMessageIsConsumedAndOtherActionsPassThrough() {
        List<String> seen = new ArrayList<>();
        WebMultiActionProcessor bridge = new WebMultiActionProcessor(new ErrorProcessor(message -> {
            seen.add(message);
            return Unit.INSTANCE;
        }));

        assertTrue(bridge.shouldOverrideUrl(Uri.parse("callback://error"), "error"));
        assertFalse(bridge.shouldOverrideUrl(Uri.parse("callback://close"), "close"));
        assertTrue(seen.isEmpty());
    }
}
