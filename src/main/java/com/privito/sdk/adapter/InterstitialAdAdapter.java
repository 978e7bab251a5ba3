/*
 * Shows a server-supplied HTML interstitial by handing the work to an MRAID interstitial adapter.
 * The createMediationAdapter override passes the show command to createAdapter, which builds that
 * adapter from the command's HTML and tracking callbacks and the stored activity. showAd then
 * forwards to that adapter, and does nothing while none exists.
 */
package com.privito.sdk.adapter;

import android.app.Activity;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.network.GetAdLoader;

public class InterstitialAdAdapter  extends AbstractMediationAdapter implements InterstitialMediationAdapter {

    @NonNull
    private final Activity activity;

    @Override
    protected MediationAdapter createMediationAdapter(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
        return createAdapter(showAdCommand);
    }

    public InterstitialAdAdapter(@NonNull Activity activity,
                                 @NonNull ServerAdCommand serverCommand,
                                 @NonNull GetAdLoader loader,
                                 @NonNull InterstitialMediationListener listener) {
        super(activity, serverCommand, loader, listener);

        this.activity = activity;
    }

    @CallSuper
    @UiThread
    @Override
    public void showAd() {
        // adapter is the inherited field. The cast matches the type createAdapter returns.
        if (adapter != null) {
            ((MraidInterstitialAdapter) adapter).showAd();
        }
    }

    /**
     * Because it is protected, a subclass can override it. The listener cast matches the
     * InterstitialMediationListener type that the constructor takes.
     */
    protected MraidInterstitialAdapter createAdapter(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
        return new MraidInterstitialAdapter(activity,
                showAdCommand.getHtml(),
                showAdCommand.getCallbacks(),
                (InterstitialMediationListener) mediationListener);
    }
}
