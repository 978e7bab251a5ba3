/*
 * Checks how the SDK's stream adapters place native ads among twelve app items in a ListView and a
 * RecyclerView of the example activity. It also checks that the ad source passes over an expired
 * ad. setUp builds a fresh activity and item list for each test. The rows helper maps positions
 * from 0 up to a count to "ad" or to the item's text, so the laid-out order can be compared to a
 * fixed list. adRow reads the view at adapter position 1, where the first ad goes.
 */
package com.privito.sdk.nativead;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.privito.example.ExampleActivity;
import com.privito.example.Run;
import com.privito.sdk.ServerRule;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.privito.sdk.ServerRule.until;

/**
 * A7: ads placed in a ListView and a RecyclerView at the handshake's IN_FEED positions (starts 1
 * and 5, none between them, then every 3), the app's items keeping their order.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamAdTest {

    @Rule
    public final ServerRule server = new ServerRule("native");
    private ExampleActivity activity;
    /**
     * Filled with "Item 0" to "Item 11" before each test; the tests hand this list object to the
     * activity, and one test shrinks it in place.
     */
    private final List<String> items = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        for (int i = 0; i < 12; i++) {
            items.add("Item " + i);
        }
    }

    @Test
    public void listViewShowsAdsAtInFeedPositionsBetweenTheItemsInOrder() {
        activity.showNativeList("native-stream", items);

        // Ads start at 1 and 5, then every 3 after that: 5 + 3 = 8. This gives nine rows with ads
        // at 1, 5 and 8, and items 0 to 5 keep their order around them.
        List<Object> expected = Arrays.asList("Item 0", "ad", "Item 1", "Item 2", "Item 3", "ad", "Item 4", "Item 5", "ad");
        // The count check comes first so that all nine positions read exist; the ad row must also
        // be laid out as a ListNativeAdView before its title is read.
        assertTrue(until(() -> activity.streamList.getCount() >= expected.size() && expected.equals(rows(expected.size(),
                position -> activity.streamList.getItem(position) instanceof NativeAd ? "ad" : activity.streamList.getItem(position)))
                && adRow() instanceof ListNativeAdView));
        assertEquals("Green Tea", ((ListNativeAdView) adRow()).getTitleView().getText().toString());
    }

    @Test
    public void recyclerViewShowsAdsAtInFeedPositionsBetweenTheItemsInOrder() {
        activity.showNativeRecycler("native-stream-rv", items);

        RecyclerView list = activity.recyclerView;
        // Only the first six positions are compared, with ads at 1 and 5; a holder not yet laid
        // out yields null, which keeps the wait going.
        assertTrue(until(() -> Arrays.asList("Item 0", "ad", "Item 1", "Item 2", "Item 3", "ad").equals(rows(6, position -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null
                    : holder.itemView instanceof NativeAdView ? "ad" : ((TextView) holder.itemView).getText().toString();
        }))));
    }

    @Test
    public void rowsTheAppDroppedBeforeTellingTheListGetABlankViewEach() {
        activity.showNativeList("native-stream", items);
        // More than six children means the ad row and the items around it are laid out before the
        // list shrinks.
        assertTrue(until(() -> activity.listView.getChildCount() > 6 && adRow() instanceof ListNativeAdView));

        // The app empties the end of its list, and the list lays out again before it hears of it.
        items.subList(4, items.size()).clear();
        activity.listView.invalidateViews();
        // Lets 100 ms of looper time run so the relayout happens.
        Run.forMs(100);

        Set<View> rows = new HashSet<>();
        for (int i = 0; i < activity.listView.getChildCount(); i++) {
            rows.add(activity.listView.getChildAt(i));
        }
        // A set of the child views has as many members as there are children only if no single
        // view object was handed to two rows.
        assertEquals(activity.listView.getChildCount(), rows.size());
    }

    @Test
    public void poolPassesOverAnExpiredAdToAFreshOneAndLetsTheExpiredOneGo() {
        // The source is built directly on an empty deque and default Settings, so the test fills
        // its entries itself.
        StreamAdSource source = new StreamAdSource("native-stream", new StreamAdSource.Settings.SettingsBuilder().build(),
                new ArrayDeque<NativeAdImpl>(), new Handler());
        NativeAdImpl expired = new NativeAdImpl(activity, "native-stream", null, new StandaloneVisibilityChecker(), null, false);
        NativeAdImpl fresh = new NativeAdImpl(activity, "native-stream", null, new StandaloneVisibilityChecker(), null, false);
        // The entry holding the ad flagged destroyPending goes in first with 0; the fresh one
        // follows with 60000.
        expired.destroyPending = true;
        source.entries.add(new StreamAdSource.Entry(expired, 0));
        source.entries.add(new StreamAdSource.Entry(fresh, 60000));

        assertSame(fresh, source.dequeueAd());
        // Passing over the expired ad clears its flag.
        assertFalse(expired.destroyPending);
    }

    private View adRow() {
        // Child indexes count from the first visible row, so adapter position 1 is child 1 minus
        // the first visible position; with the list at the top, that is child 1.
        return activity.listView.getChildAt(1 - activity.listView.getFirstVisiblePosition());
    }

    /**
     * Applies row to 0 through count - 1 in order; a count of 0 gives an empty list.
     */
    private static List<Object> rows(int count, java.util.function.IntFunction<Object> row) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(row.apply(i));
        }
        return rows;
    }
}
