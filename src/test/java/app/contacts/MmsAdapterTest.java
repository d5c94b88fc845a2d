/*
 * Checks MmsAdapter's selection by creating and binding view holders directly on a themed
 * FrameLayout, with no RecyclerView, and clicking their rowView. The adapter reports the selection
 * to its callback as a map; each report's key set is copied into reported, so reported.get(n) is
 * the selection after the (n+1)th click and key order shows pick order.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.calls.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class MmsAdapterTest {
    @Test
    public void tappedMediaIsSelectedInTheOrderPickedAndATapAgainUnselectsIt() {
        MediaItem photo = new MediaItem(Uri.parse("content://media/external/images/media/1"), 2, "DCIM/", false, "a.jpg", 0, 10);
        MediaItem video = new MediaItem(Uri.parse("content://media/external/video/media/2"), 1, "DCIM/", true, "b.mp4", 125000, 20);
        List<List<MediaItem>> reported = new ArrayList<>();
        MmsAdapter adapter = new MmsAdapter(items -> reported.add(new ArrayList<>(items.keySet())));
        adapter.setItems(new ArrayList<>(List.of(photo, video)));
        // The row layout is inflated with the app theme so its theme attributes resolve.
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        MmsAdapter.MmsViewHolder first = adapter.createViewHolder(parent, 0);
        MmsAdapter.MmsViewHolder second = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(first, 0);
        adapter.bindViewHolder(second, 1);

        second.rowView.performClick();
        first.rowView.performClick();
        // The video was tapped before the photo, so the second report lists it first.
        assertEquals(List.of(video, photo), reported.get(1));
        assertEquals(View.VISIBLE, first.selectedMark.getVisibility());
        first.rowView.performClick();

        assertEquals(List.of(video), reported.get(2));
        // A second tap on the photo drops it from the selection and hides its mark.
        assertEquals(View.INVISIBLE, first.selectedMark.getVisibility());
        // The video's length of 125000, read as milliseconds, is 125 seconds, shown as two minutes
        // and five seconds.
        assertEquals("2:05", ((android.widget.TextView) second.itemView.findViewById(R.id.lengthIfVideo)).getText().toString());
    }

    @Test
    public void aRowScrolledAwayFromAPickedItemShowsItsOwnItemUnpickedAndATapPicksIt() {
        MediaItem photo = new MediaItem(Uri.parse("content://media/external/images/media/1"), 2, "DCIM/", false, "a.jpg", 0, 10);
        MediaItem other = new MediaItem(Uri.parse("content://media/external/images/media/3"), 1, "DCIM/", false, "c.jpg", 0, 30);
        List<List<MediaItem>> reported = new ArrayList<>();
        MmsAdapter adapter = new MmsAdapter(items -> reported.add(new ArrayList<>(items.keySet())));
        adapter.setItems(new ArrayList<>(List.of(photo, other)));
        MmsAdapter.MmsViewHolder row = adapter.createViewHolder(
                new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)), 0);
        adapter.bindViewHolder(row, 0);
        row.rowView.performClick();

        // the row is used again for the other item
        adapter.bindViewHolder(row, 1);
        // The selected mark follows the item now bound, not the holder, so the reused row shows
        // unselected.
        assertEquals(View.INVISIBLE, row.selectedMark.getVisibility());
        row.rowView.performClick();
        // The photo picked before the rebind stays selected, and the tap adds the other item after
        // it.
        assertEquals(List.of(photo, other), reported.get(1));
    }
}
