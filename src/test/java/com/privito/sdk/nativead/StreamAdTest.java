package com.privito.sdk.nativead;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.privito.example.ExampleActivity;
import com.privito.example.Run;
import com.privito.sdk.banner.EndpointMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A7: ads placed in a ListView and a RecyclerView at the handshake's IN_FEED positions (start 1,
 * then every 3), the app's items keeping their order.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamAdTest {

    private AdServer server;
    private ExampleActivity activity;
    private final List<String> items = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new AdServer(Paths.get("src/test/resources/inventory/native")).start();
        EndpointMap.setHandshakeUrl(server.baseUrl());
        ExampleActivity.events.clear();
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        for (int i = 0; i < 12; i++) {
            items.add("Item " + i);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listViewShowsAdsAtInFeedPositionsBetweenTheItemsInOrder() {
        activity.showNativeList("native-stream", items);

        assertTrue(Run.until(() -> activity.listView.getCount() > items.size() + 1, 10000));
        Run.forMs(200);
        assertEquals(Arrays.asList("Item 0", "ad", "Item 1", "Item 2", "ad", "Item 3", "Item 4", "ad"),
                rows(activity.listView.getCount(), position -> activity.streamList.getItem(position) instanceof NativeAd
                        ? "ad" : activity.streamList.getItem(position)).subList(0, 8));
        View adRow = activity.listView.getChildAt(1 - activity.listView.getFirstVisiblePosition());
        assertTrue(adRow instanceof ListNativeAdView);
        assertEquals("Green Tea", ((ListNativeAdView) adRow).getTitleView().getText().toString());
    }

    @Test
    public void recyclerViewShowsAdsAtInFeedPositionsBetweenTheItemsInOrder() {
        activity.showNativeRecycler("native-stream-rv", items);

        assertTrue(Run.until(() -> activity.streamRecycler.getItemCount() > items.size() + 1, 10000));
        Run.forMs(200);
        RecyclerView list = activity.recyclerView;
        assertEquals(Arrays.asList("Item 0", "ad", "Item 1", "Item 2", "ad", "Item 3"),
                rows(6, position -> {
                    View row = list.findViewHolderForAdapterPosition(position).itemView;
                    return row instanceof NativeAdView ? "ad" : ((TextView) row).getText().toString();
                }));
    }

    private static List<Object> rows(int count, java.util.function.IntFunction<Object> row) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(row.apply(i));
        }
        return rows;
    }
}
