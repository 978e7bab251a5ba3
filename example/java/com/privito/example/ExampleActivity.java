package com.privito.example;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privito.sdk.listeners.VideoAdCallback;
import com.privito.sdk.listeners.NativeAssetsAdCallback;
import com.privito.sdk.listeners.StreamNativeAdCallback;
import com.privito.sdk.nativead.ListNativeAdView;
import com.privito.sdk.nativead.NativeAd;
import com.privito.sdk.nativead.NativeAdConfig;
import com.privito.sdk.nativead.NativeAdPool;
import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.nativead.NativeAssetsAd;
import com.privito.sdk.nativead.NativeAssetsAdPool;
import com.privito.sdk.nativead.StreamAdBaseAdapter;
import com.privito.sdk.nativead.model.NativeAssets;
import com.privito.sdk.nativead.recyclerview.StreamAdRecyclerAdapter;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.video.VideoAd;
import com.privito.sdk.video.VideoAdPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's example app: one screen with a container, using the SDK's public API and logging every callback.
 */
public class ExampleActivity extends Activity {

    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
    }

    // region Video (A4)
    public VideoAd video;

    private final VideoAdCallback videoCallback = new VideoAdCallback() {
        @Override
        public void onAdLoaded(@NonNull VideoAd videoAd) {
            log("Video onAdLoaded");
        }

        @Override
        public void onAdFailed(@NonNull VideoAd videoAd, @NonNull ResponseStatus responseStatus) {
            log("Video onAdFailed " + responseStatus);
        }

        @Override
        public void onAdClicked(@NonNull VideoAd videoAd) {
            log("Video onAdClicked");
        }

        @Override
        public void onAdOpened(@NonNull VideoAd videoAd) {
            log("Video onAdOpened");
        }

        @Override
        public void onAdClosed(@NonNull VideoAd videoAd) {
            log("Video onAdClosed");
        }

        @Override
        public void onAdCompleted(@NonNull VideoAd videoAd) {
            log("Video onAdCompleted");
        }
    };

    /** Loads a video ad with a close button; showVideo plays it once it is ready. */
    public void loadVideo(String adUnitId) {
        video = VideoAdPool.load(this, adUnitId, true, videoCallback);
    }

    public void loadAndShowVideo(String adUnitId) {
        video = VideoAdPool.loadAndShow(this, adUnitId, true, videoCallback);
    }

    public void showVideo() {
        log("Video isReady " + video.isReady());
        if (video.isReady()) {
            video.showAd();
        }
    }
    // endregion

    // region Native (A5, A6, A7)
    public NativeAd nativeAd;
    public NativeAssetsAd nativeAssetsAd;
    public TextView assetsTitle;
    public ImageView assetsAdChoice;
    public StreamAdBaseAdapter streamList;
    public StreamAdRecyclerAdapter streamRecycler;
    public ListView listView;
    public RecyclerView recyclerView;

    private final StreamNativeAdCallback nativeCallback = new StreamNativeAdCallback() {
        @Override
        public void onAdLoaded(@NonNull NativeAd ad) {
            log("Native onAdLoaded");
        }

        @Override
        public void onAdFailed(@NonNull NativeAd ad, @NonNull ResponseStatus responseStatus) {
            log("Native onAdFailed " + responseStatus);
        }

        @Override
        public void onAdClicked(@NonNull NativeAd ad) {
            log("Native onAdClicked");
        }

        @Override
        public void onAdOpened(@NonNull NativeAd ad) {
            log("Native onAdOpened");
        }

        @Override
        public void onAdClosed(@NonNull NativeAd ad) {
            log("Native onAdClosed");
        }

        @Override
        public void onAdCompleted(@NonNull NativeAd ad) {
            log("Native onAdCompleted");
        }

        @Override
        public void onStreamAdLoadFailed() {
            log("Native onStreamAdLoadFailed");
        }
    };

    private final NativeAssetsAdCallback nativeAssetsCallback = new NativeAssetsAdCallback() {
        @Override
        public void onAdLoaded(@NonNull NativeAssetsAd ad, @NonNull NativeAssets assets) {
            log("NativeAssets onAdLoaded " + assets.getTitle());
            showNativeAssets(assets);
        }

        @Override
        public void onAdFailed(@NonNull NativeAssetsAd ad, @NonNull ResponseStatus responseStatus) {
            log("NativeAssets onAdFailed " + responseStatus);
        }

        @Override
        public void onAdClicked(@NonNull NativeAssetsAd ad) {
            log("NativeAssets onAdClicked");
        }

        @Override
        public void onAdOpened(@NonNull NativeAssetsAd ad) {
            log("NativeAssets onAdOpened");
        }
    };

    /** Loads a native ad into a view of the builder's kind (FeedNativeAdView.BUILDER, ...). */
    public void loadNative(String adUnitId, NativeAdView.Builder builder) {
        nativeAd = NativeAdPool.load(this, adUnitId, new NativeAdConfig.Builder().setAdViewBuilder(builder), nativeCallback);
    }

    /** Renders the loaded ad into its view and shows it; the ad must hear onActivityResumed first. */
    public void showNative() {
        nativeAd.onActivityResumed();
        NativeAdView view = nativeAd.renderAdView();
        container.removeAllViews();
        if (view != null) {
            container.addView(view);
        }
    }

    public void loadNativeAssets(String adUnitId) {
        nativeAssetsAd = NativeAssetsAdPool.load(this, adUnitId, nativeAssetsCallback);
    }

    /** Shows the assets in the app's own views and registers them for impression and click. */
    private void showNativeAssets(NativeAssets assets) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        assetsTitle = new TextView(this);
        assetsTitle.setText(assets.getTitle());
        ImageView image = new ImageView(this);
        image.setImageDrawable(assets.getImage() != null ? assets.getImage().getDrawable() : null);
        assetsAdChoice = new ImageView(this);
        assetsAdChoice.setImageDrawable(assets.getAdChoice() != null ? assets.getAdChoice().getIcon().getDrawable() : null);
        layout.addView(assetsTitle);
        layout.addView(image);
        layout.addView(assetsAdChoice);
        container.removeAllViews();
        container.addView(layout);
        nativeAssetsAd.registerViewForImpression(layout);
        nativeAssetsAd.registerViewsForClick(Arrays.<View>asList(assetsTitle, image));
        nativeAssetsAd.registerAdChoiceViewForClick(assetsAdChoice);
    }

    /** A ListView of the items with ads placed by the ad unit's IN_FEED settings. */
    public void showNativeList(String adUnitId, List<String> items) {
        streamList = new StreamAdBaseAdapter.Builder()
                .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items))
                .setAdUnitId(adUnitId)
                .setViewBuilder(ListNativeAdView.BUILDER)
                .setNativeAdCallback(nativeCallback)
                .build(this);
        listView = new ListView(this);
        listView.setAdapter(streamList);
        container.removeAllViews();
        container.addView(listView);
        streamList.loadAd();
    }

    /** A RecyclerView of the items with ads placed by the ad unit's IN_FEED settings. */
    public void showNativeRecycler(String adUnitId, final List<String> items) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> itemAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items.get(position));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        streamRecycler = new StreamAdRecyclerAdapter.Builder()
                .setAdapter(itemAdapter)
                .setAdUnitId(adUnitId)
                .setViewBuilder(ListNativeAdView.BUILDER)
                .setEventCallback(nativeCallback)
                .build(this);
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(streamRecycler);
        container.removeAllViews();
        container.addView(recyclerView);
        streamRecycler.loadAd();
    }
    // endregion

    public static void log(String event) {
        System.out.println("[app] " + event);
        events.add(event);
    }
}
