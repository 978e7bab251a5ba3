/*
 * Native form of the two-stage getAd load. Once the response arrives, createAdapter builds a
 * NativeAdAdapter from the show command's native data and callbacks, passing on videoAllowed, the
 * phased listener and the logger. The native, phased, latency and dump methods forward to that
 * inner adapter when it implements the matching interface. Until it does, they do nothing or
 * return 0, false or null. The constructor takes a NativeMediationListener, which the base class
 * stores as a plain MediationListener and createAdapter casts back.
 */
package com.privito.sdk.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.Printer;

import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.mediation.Dumpable;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.Latent;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.PhasedLoadable;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.network.GetAdLoader;

/**
 * Native adapter for a server ad command: fetches the ad with a getAd request, then loads and
 * renders it through a NativeAdAdapter built from the answer's show command.
 */
public class GetAdNativeAdapter extends AbstractMediationAdapter
        implements NativeMediationAdapter, PhasedLoadable, Latent, Dumpable {

    /**
     * Kept here so isVideoAllowed can answer before the inner adapter exists.
     */
    private final boolean videoAllowed;
    @Nullable
    private final PhasedLoadable.Listener phasedListener;
    @NonNull
    private final MediationLogger mediationLogger;

    public GetAdNativeAdapter(@NonNull Context context,
                              @NonNull ServerAdCommand command,
                              boolean videoAllowed,
                              @NonNull GetAdLoader loader,
                              @Nullable PhasedLoadable.Listener phasedListener,
                              @NonNull NativeMediationListener listener,
                              @NonNull MediationLogger mediationLogger) {
        super(context, command, loader, listener);
        this.videoAllowed = videoAllowed;
        this.phasedListener = phasedListener;
        this.mediationLogger = mediationLogger;
    }

    @NonNull
    @Override
    protected MediationAdapter createAdapter(@NonNull ShowAdCommand command) throws InvalidConfigurationException {
        // The cast holds because the constructor only accepts a NativeMediationListener for this
        // field.
        return new NativeAdAdapter(context, command.getNativeData(), command.getCallbacks(), videoAllowed,
                phasedListener, (NativeMediationListener) mediationListener, mediationLogger);
    }

    @Override
    public int getUniqueId() {
        // 0 means no id yet. The field is assigned before the inner adapter's loadAd runs, so the
        // id can come from an adapter that is still loading.
        return adapter instanceof NativeMediationAdapter ? ((NativeMediationAdapter) adapter).getUniqueId() : 0;
    }

    @UiThread
    @Override
    public void renderAdView(@NonNull NativeAdView nativeAdView,
                             @NonNull VisibilityChecker visibilityChecker,
                             @NonNull ImpressionOptions impressionOptions) {
        // A render call that arrives before the getAd answer is dropped, not queued.
        if (adapter instanceof NativeMediationAdapter) {
            ((NativeMediationAdapter) adapter).renderAdView(nativeAdView, visibilityChecker, impressionOptions);
        }
    }

    @Override
    public void clear() {
        if (adapter instanceof NativeMediationAdapter) {
            ((NativeMediationAdapter) adapter).clear();
        }
    }

    @Override
    public void checkVideoAvailable(@NonNull PhasedLoadable.Listener listener) {
        // Before the inner adapter exists, the listener passed here is never called.
        if (adapter instanceof PhasedLoadable) {
            ((PhasedLoadable) adapter).checkVideoAvailable(listener);
        }
    }

    @Override
    public boolean isVideoAvailable() {
        // false until the inner adapter exists and reports an available video.
        return adapter instanceof PhasedLoadable && ((PhasedLoadable) adapter).isVideoAvailable();
    }

    @Override
    public void setVideoAvailable(boolean available) {
        if (adapter instanceof PhasedLoadable) {
            ((PhasedLoadable) adapter).setVideoAvailable(available);
        }
    }

    @Override
    public boolean isVideoAllowed() {
        return videoAllowed;
    }

    @Override
    public void loadAdResources(@NonNull PhasedLoadable.Listener listener) {
        // As with checkVideoAvailable, the listener is dropped when no inner adapter exists yet.
        if (adapter instanceof PhasedLoadable) {
            ((PhasedLoadable) adapter).loadAdResources(listener);
        }
    }

    @Override
    public void completeLoading() {
        if (adapter instanceof PhasedLoadable) {
            ((PhasedLoadable) adapter).completeLoading();
        }
    }

    @Nullable
    @Override
    public Latency getLatency() {
        // Also null when the inner adapter does not implement Latent.
        return adapter instanceof Latent ? ((Latent) adapter).getLatency() : null;
    }

    @Override
    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        // The hex identity hash tells instances apart in the dump. The inner adapter is printed
        // with two more spaces of indent, so a prefix of two spaces becomes four.
        pw.println(prefix + "GetAdNativeAdapter {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        if (adapter instanceof Dumpable) {
            ((Dumpable) adapter).dump(pw, prefix + "  ");
        }
    }
}
