/*
 * Collects unique values per source into comma-separated batches and hands each batch to a
 * SendResolver. collect filters repeats through the shared fetcher for key, then either appends
 * the value at once (immediate mode) or queues it in pending until flush. flush appends the queued
 * values and sends whatever remains in the buffer. cancel drops queued values and forgets them as
 * seen.
 */
package com.norvenia.photolab.utils.analytics;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Set;

public class ContentViewsCollector<E, T> {

    public final String key;
    public boolean immediate;
    public final SendResolver resolver;
    @NonNull
    public final ArrayDeque<T> pending = new ArrayDeque<>();

    /**
     * Target batch size in characters; the separating comma is not counted in the check.
     */
    public final int maxLength = 200;
    public final StringBuilder buffer = new StringBuilder(maxLength);

    public ContentViewsCollector(String key, SendResolver resolver, boolean immediate) {
        this.key = key;
        this.resolver = resolver;
        this.immediate = immediate;
    }

    public final void collect(E from, T val) {
        if (from != null && val != null)
            if (AnalyticsWrapper.<E,T>getFetcher(key).addUnique(from, val)) {
                if (immediate) {
                    appendItem(val);
                } else {
                    pending.add(val);
                }
            }
    }

    public final void appendItem(@NonNull T val) {
        String ids = val.toString();

        // Example: with 190 characters buffered, an 8-character id gives 198, which is below 200,
        // so it is appended after a comma for 199 in all. A following 5-character id gives 204, so
        // the 199 characters are sent and the buffer restarts with that id.
        int length = buffer.length() + ids.length();
        if (length < maxLength) {
            if (buffer.length() > 0) {
                buffer.append(',');
            }
            buffer.append(ids);
        } else {
            // The resolver receives the live builder, which is cleared right after the call, so it
            // must copy anything it needs before returning.
            resolver.sendBuffer(buffer);
            buffer.setLength(0);
            buffer.append(ids);
        }
    }

    public final void flush() {
        for(T t : pending) {
            appendItem(t);
        }

        if (!TextUtils.isEmpty(buffer)) {
            resolver.sendBuffer(buffer);
            buffer.setLength(0);
        }
        // The queue is cleared after the loop rather than during it, because removing elements
        // inside a for-each over an ArrayDeque makes its iterator throw.
        pending.clear();
    }

    /**
     * Leaves immediate mode and drops the queued values of from's source without sending them;
     * they are forgotten as seen, so they are collected again when shown again.
     */
    public final void cancel(E from) {
        immediate = false;
        if (from != null) {
            Set<T> seen = AnalyticsWrapper.<E, T>getFetcher(key).seen.get(from);
            if (seen != null) {
                for (Iterator<T> it = pending.iterator(); it.hasNext(); ) {
                    // Only queued values found in from's seen set are dropped, and they are
                    // removed from that set at the same time; values queued for other sources stay
                    // in place.
                    if (seen.remove(it.next())) {
                        it.remove();
                    }
                }
            }
        } else {
            // With no source, the whole queue is dropped but the seen sets are kept, so these
            // values are not collected again.
            pending.clear();
        }
    }

    public interface SendResolver {
        void sendBuffer(StringBuilder builder);
    }
}
