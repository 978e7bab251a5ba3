package com.privito.sdk.network;

import com.privito.example.Run;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.network.http.HttpClient;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: runs ad-server calls the way the ads start them.
 */
public final class CoreCalls {

    private CoreCalls() {
    }

    /**
     * A mediation load on a Loader, as AbstractBanner runs it: the response or the load error.
     */
    public static Object mediate(String adUnitId, AdType adType) {
        final AtomicReference<Object> result = new AtomicReference<>();
        final MediationLoader loader = new MediationLoader(RuntimeEnvironment.getApplication(),
                new MediationCall(adUnitId, false, adType, BannerSize.BANNER_SIZE_320x50,
                        AdUnitStorage.getInstance(adUnitId, adType), new HttpClient()));
        new Loader("core-test").startLoading(loader, new Loader.Callback() {
            @Override
            public void onLoadCompleted(Loader.Loadable loadable) {
                result.set(loader.getResponse());
            }

            @Override
            public void onLoadCanceled(Loader.Loadable loadable) {
            }

            @Override
            public void onLoadError(Loader.Loadable loadable, IOException error) {
                result.set(error);
            }
        });
        assertTrue(Run.until(() -> result.get() != null, 10000));
        return result.get();
    }
}
