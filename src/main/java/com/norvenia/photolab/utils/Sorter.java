/*
 * Reorders typed content in place. First, new templates are pulled forward, except for the
 * "recommended" type. Then ids from a Sort config are put at pinned slots or at the top.
 * sortContent maps each wanted slot to a source index and rebuilds the list slot by slot, taking
 * placed items before remaining ones in their old order, then copies the result back. Ads keep
 * their slots during the rebuild; in moveNewTemplates they keep them only for users who have not
 * paid.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.os.SystemClock;

import com.norvenia.photolab.models.AdModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Sort;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;

public class Sorter {

    static {
        UtilsCommon.getTag("Sorter");
    }

    /**
     * The list must support set, because both passes write into it. With a null Sort or an empty
     * list, only moveNewTemplates runs.
     */
    public static void sortContent(Context context, List<TypedContent> content, Sort sort, String mimeType) {
        if (!"recommended".equals(mimeType)) {
            moveNewTemplates(context, content);
        }

        if (sort == null || UtilsCommon.isEmpty(content)) {
            return;
        }

        final List<Long> top = sort.getTopIds(context);
        final TreeMap<Integer, Long> position = sort.getPosIds(context);
        if (UtilsCommon.isEmpty(top) && position == null) {
            return;
        }

        SystemClock.uptimeMillis();

        // With duplicate ids the later index wins, so the earlier duplicate is never placed by id.
        final HashMap<Long, Integer> map = new HashMap<>(content.size());
        final HashSet<Integer> ads = new HashSet<>(content.size() / 4);
        for (int i = 0; i < content.size(); i++) {
            TypedContent item = content.get(i);
            if (item instanceof AdModel) {
                ads.add(i);
            } else {
                map.put(item.id, i);
            }
        }

        //positions to insert in
        final HashMap<Integer, Integer> positions = new HashMap<>((top != null ? top.size() : 0) + (position != null ? position.size() : 0));
        // Pinned ids are placed in ascending position order. An ad or taken slot shifts the pin to
        // the next one; a pin that finds no free slot up to the last index is not applied.
        // Example: with an ad at 3, a pin to 3 lands at 4.
        if (position != null) {
            for (Integer pos : position.keySet()) {
                Long id = position.get(pos);
                Integer index = map.get(id);

                if (index == null) {
                    continue;
                }

                while ((ads.contains(pos) || positions.containsKey(pos)) && pos < content.size()) {
                    //moving next
                    pos++;
                }

                if (pos >= content.size()) {
                    continue;
                }

                positions.put(pos, index);
            }
        }

        // Top ids fill free slots from 0 in list order. Unknown ids and ids already pinned are
        // passed over. Example: pins {1: X} and top [Y, Z] put Y at 0 and Z at 2.
        if (!UtilsCommon.isEmpty(top)) {
            int pos = 0;
            for (Long id : top) {
                Integer index = map.get(id);

                //if index already in positions then skip
                if (index == null || positions.containsValue(index)) {
                    continue;
                }

                while (ads.contains(pos) || positions.containsKey(pos)) {
                    //moving next
                    pos++;
                }

                positions.put(pos, index);
                pos++;
            }
        }

        final List<TypedContent> result = new ArrayList<>(content.size());
        final ArrayDeque<TypedContent> topQueue = new ArrayDeque<>();
        final ArrayDeque<TypedContent> contentQueue = new ArrayDeque<>();
        final ListIterator<TypedContent> iterator = content.listIterator();

        // Example: content [A, B, C, D] with top [C] maps slot 0 to C. Slot 0 queues C as placed
        // and A as remaining, and takes C. Slots 1 and 2 queue B, skip C as already placed, and
        // take A then B. Slot 3 takes D, giving [C, A, B, D].
        while (result.size() < content.size()) {
            final int position2fill = result.size();
            final Integer topIndex = positions.get(position2fill);
            final TypedContent topItem = topIndex != null ? content.get(topIndex) : null;

            if (topItem != null) {
                topQueue.add(topItem);
            }

            final TypedContent current = content.get(position2fill);

            // The iterator is not advanced for an ad.
            if (current instanceof AdModel) {
                result.add(current);
                continue;
            }

            TypedContent compareWih = null;

            if (iterator.hasNext()) {
                int nextIndex = iterator.nextIndex();
                TypedContent next = iterator.next();
                if (!(next instanceof AdModel)) {
                    // Items already mapped to a slot are not queued again, so each one appears in
                    // the result only once.
                    boolean isPositionHold = positions.containsValue(nextIndex);
                    boolean isUsed = next == topItem || isPositionHold;
                    if (!isUsed) compareWih = next;
                }
            }

            if (compareWih != null) {
                contentQueue.add(compareWih);
            }

            // A pass can add nothing, for example right after the iterator steps over an ad. The
            // same slot is then retried with the iterator one step further.
            if (!UtilsCommon.isEmpty(topQueue)) {
                result.add(topQueue.poll());
            } else if (!UtilsCommon.isEmpty(contentQueue)) {
                result.add(contentQueue.poll());
            }
        }

        //replacing content elements according to the result list
        Collections.copy(content, result);

        SystemClock.uptimeMillis();
    }

    /**
     * Example for a user who has not paid: in [T0, Ad, N] with N new, the rotation gives [N, T0,
     * Ad], and the swap moves the ad back to give [N, Ad, T0].
     */
    public static void moveNewTemplates(Context context, List<? extends TypedContent> list) {
        boolean isNonPaid = Utils.isNotPaidUser(context);

        SystemClock.uptimeMillis();

        int mSmoothTargetPosition = 0;

        for (int i = 0; i < list.size(); i++) {
            TypedContent temporary = list.get(i);

            if (!(temporary instanceof TemplateModel)) {
                continue;
            }
            TemplateModel item = (TemplateModel) temporary;
            if (!item.isNew) {
                continue;
            }

            // A new template already at the target stays there, and the target moves past it.
            if (i == mSmoothTargetPosition) {
                mSmoothTargetPosition++;
                continue;
            }

            // Ads at the target are stepped over; running off the end ends the whole method.
            while (list.get(mSmoothTargetPosition) instanceof AdModel) {
                mSmoothTargetPosition++;
                if (!Utils.isValidIndex(mSmoothTargetPosition, list)) {
                    //job finished
                    return;
                }
            }

            int finish = mSmoothTargetPosition + 1;

            if (i != mSmoothTargetPosition) {
                if (Utils.isValidIndex(i, list) && Utils.isValidIndex(mSmoothTargetPosition, list)) {
                    // Rotating the sublist from the target to i by one puts the template at the
                    // target and shifts everything between them one step right.
                    if (mSmoothTargetPosition < i) {
                        //Move left
                        Collections.rotate(list.subList(mSmoothTargetPosition, i + 1), 1);
                    } else {
                        //Move right
                        Collections.rotate(list.subList(i, finish), -1);
                    }
                }
            }

            // Each ad shifted by the rotation is swapped one step back. Paid users skip this, so
            // their ads move along.
            if (isNonPaid && i != finish && i != mSmoothTargetPosition) {
                if (i > finish) {
                    // Moving right
                    for (int position = finish; position <= i; position++) {
                        if (position >= list.size()) break;
                        // For adjacent items smooth move by swap.
                        if (!Utils.isValidIndex(position, list) || !Utils.isValidIndex(position - 1, list))
                            continue;

                        // swap if current item is AdModel
                        if (list.get(position) instanceof AdModel) {
                            Collections.swap(list, position, position - 1);
                        }
                    }
                } else {
                    // Moving Left
                    for (int position = finish; position >= i; position--) {
                        // For adjacent items smooth move by swap.
                        if (!Utils.isValidIndex(position, list) || !Utils.isValidIndex(position + 1, list))
                            continue;

                        // swap if current item is AdModel
                        if (list.get(position) instanceof AdModel) {
                            Collections.swap(list, position, position + 1);
                        }
                    }
                }
            }

            mSmoothTargetPosition = finish;
        }

        SystemClock.uptimeMillis();
    }
}
