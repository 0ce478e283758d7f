/*
 * One LiveData Observer class feeds a PhotoChooserImageFragment, with type choosing the stream it
 * handles: face-finder state, the full media id list, a media list shown only when no person is
 * selected, the list of persons, or the selected media ids. Each branch writes the new value into
 * the fragment's adapters, recycler views and controllers, so those must exist on the fragment
 * before data arrives.
 */
package unnamed;

import android.view.View;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.norvenia.photolab.adapters.groups.FaceStateAdapter;
import com.norvenia.photolab.adapters.groups.LayoutAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserImageAdapter;
import com.norvenia.photolab.controls.PersonViewController;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.models.MediaIds;
import com.norvenia.photolab.models.Person;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.face.FaceFinderState;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Iterator;
import java.util.List;

public final class PhotoChooserObserver implements Observer {
    /**
     * Picks the branch in onChanged: 0 face state, 1 all media, 2 media without a selected person,
     * 3 persons, any other value the selected ids.
     */
    public final int type;
    public final PhotoChooserImageFragment fragment;

    public PhotoChooserObserver(PhotoChooserImageFragment photoChooserImageFragment, int i) {
        this.type = i;
        this.fragment = photoChooserImageFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        boolean z;
        boolean z2 = false;
        PhotoChooserImageFragment photoChooserImageFragment = this.fragment;
        switch (this.type) {
            case 0:
                FaceFinderState.State state = (FaceFinderState.State) obj;
                // The state is stored even when the fragment is dead or the state is null, so the
                // field holds the latest value even if no view update follows.
                photoChooserImageFragment.faceFinderState = state;
                if (!UtilsCommon.isDead(photoChooserImageFragment) && state != null) {
                    FaceStateAdapter faceStateAdapter = photoChooserImageFragment.faceStateAdapter;
                    if (faceStateAdapter != null) {
                        faceStateAdapter.setState(state);
                        photoChooserImageFragment.onFaceStateUpdated();
                        FaceStateAdapter faceStateAdapter2 = photoChooserImageFragment.facesListAdapter;
                        if (faceStateAdapter2 != null) {
                            // Visibility is read before setState so the code can tell whether this
                            // update is the one that made the faces list appear.
                            z = faceStateAdapter2.visible;
                            faceStateAdapter2.setState(state);
                            // scroll back to the start once the list becomes shown
                            if (!z && photoChooserImageFragment.facesListAdapter.visible && photoChooserImageFragment.facesRecyclerView != null) {
                                LinearLayoutManager linearLayoutManager = photoChooserImageFragment.facesLayoutManager;
                                // Scrolls to 0 only while the first visible item is at position 0,
                                // 1 or 2; with item 5 first visible, for example, no scroll
                                // happens.
                                if (linearLayoutManager != null && linearLayoutManager.findFirstVisibleItemPosition() < 3) {
                                    photoChooserImageFragment.facesRecyclerView.smoothScrollToPosition(0);
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                MediaIds mediaIds = (MediaIds) obj;
                LayoutAdapter layoutAdapter = photoChooserImageFragment.layoutAdapter;
                // When the layout placeholder is shown and image permission is now granted, it is
                // hidden and the media loader reloads; the ids below are submitted either way.
                if (layoutAdapter != null && layoutAdapter.visible) {
                    if (PermissionHelper.Companion.hasImagePermission(photoChooserImageFragment.requireContext())) {
                        photoChooserImageFragment.layoutAdapter.setVisible(false);
                        photoChooserImageFragment.mediaLoader.reload();
                    }
                }
                ((PhotoChooserImageAdapter) photoChooserImageFragment.imageAdapter).diffSetter.submit(MediaIds.getArray(mediaIds));
                // Attaches groupAdapter only when the recycler view holds a different adapter, so
                // repeated updates do not replace the adapter each time.
                if (photoChooserImageFragment.recyclerView.getAdapter() != photoChooserImageFragment.groupAdapter) {
                    photoChooserImageFragment.recyclerView.setAdapter(photoChooserImageFragment.groupAdapter);
                    return;
                }
                return;
            case 2:
                MediaIds mediaIds2 = (MediaIds) obj;
                // While a person is selected this stream is ignored; the persons branch shows that
                // person's media instead.
                if (photoChooserImageFragment.selectedPerson == null) {
                    photoChooserImageFragment.showMedia(MediaIds.getArray(mediaIds2), true);
                    return;
                }
                return;
            case 3:
                List<Person> list = (List) obj;
                photoChooserImageFragment.getClass();
                // UtilsCommon.isEmpty's answer is the hidden state wanted for the persons row.
                boolean isEmpty = UtilsCommon.isEmpty(list);
                PersonViewController personViewController = photoChooserImageFragment.personViewController;
                // Runs only when the row's hidden flag differs from the emptiness of the new list.
                if (!(personViewController == null || personViewController.hidden == isEmpty)) {
                    // Inside this block the flag already differs from isEmpty, so hiddenChanged is
                    // true here.
                    boolean hiddenChanged = isEmpty != personViewController.hidden;
                    if (hiddenChanged) {
                        personViewController.hidden = isEmpty;
                        personViewController.container.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                        personViewController.onHiddenChanged(isEmpty);
                    }
                    // Top padding makes room for the persons row: personsPadding while it is
                    // shown, 0 while hidden, with the other three sides kept.
                    photoChooserImageFragment.recyclerView.setPadding(photoChooserImageFragment.recyclerView.getPaddingLeft(), isEmpty ? 0 : photoChooserImageFragment.personsPadding, photoChooserImageFragment.recyclerView.getPaddingRight(), photoChooserImageFragment.recyclerView.getPaddingBottom());
                    if (hiddenChanged && !isEmpty) {
                        // On showing the row, scrolls back by personsPadding, the amount just
                        // added as top padding.
                        photoChooserImageFragment.recyclerView.smoothScrollBy(0, -photoChooserImageFragment.personsPadding);
                    }
                }
                // The list is submitted even when the row's state did not change or the list is
                // empty.
                photoChooserImageFragment.personsAdapter.diffSetter.submit(list);
                if (photoChooserImageFragment.selectedPerson != null && list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        Person person = (Person) it.next();
                        // Only the first person matching the selected one by areItemTheSame has
                        // its media shown; if none matches, the media on screen stay as they are.
                        if (person.areItemTheSame(photoChooserImageFragment.selectedPerson)) {
                            photoChooserImageFragment.showMedia(person.getList(), true);
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                MediaIds mediaIds3 = (MediaIds) obj;
                photoChooserImageFragment.getClass();
                long[] array = MediaIds.getArray(mediaIds3);
                photoChooserImageFragment.selectedAdapter.diffSetter.submit(array);
                // A null or zero-length array counts as no selection and hides the selection
                // header; one id or more shows it.
                if (array == null || array.length <= 0) {
                    z2 = true;
                }
                photoChooserImageFragment.selectionHeaderAdapter.setVisible(!z2);
                return;
        }
    }
}
