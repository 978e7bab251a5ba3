/*
 * Shows a server-supplied HTML banner inside a given view group by handing the work to an MRAID
 * banner adapter. The createMediationAdapter override passes the show command to createAdapter,
 * which builds that adapter from the command's HTML and tracking callbacks plus the stored
 * activity and container. Impression registration is then forwarded to that adapter.
 */
package com.privito.sdk.adapter;

import android.app.Activity;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.ViewGroup;

import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.network.GetAdLoader;

public class BannerAdAdapter extends AbstractMediationAdapter implements BannerMediationAdapter {

    @NonNull
    private final Activity activity;
    @NonNull
    private final ViewGroup viewGroup;

    @Override
    protected MediationAdapter createMediationAdapter(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
        return createAdapter(showAdCommand);
    }

    public BannerAdAdapter(@NonNull Activity activity,
                           @NonNull ViewGroup viewGroup,
                           @NonNull ServerAdCommand serverCommand,
                           @NonNull GetAdLoader loader,
                           @NonNull BannerMediationListener listener) {
        super(activity, serverCommand, loader, listener);

        this.activity = activity;
        this.viewGroup = viewGroup;
    }

    @CallSuper
    @UiThread
    @Override
    public void registerImpression() {
        // adapter is the inherited field. The cast matches the type createAdapter returns, and
        // nothing is registered while the field is null.
        if (adapter != null) {
            ((MraidBannerAdapter) adapter).registerImpression();
        }
    }

    /**
     * Because it is protected, a subclass can override it to return another adapter. The cast of
     * the inherited mediationListener matches the BannerMediationListener type that this class's
     * constructor accepts.
     */
    protected MraidBannerAdapter createAdapter(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
        return new MraidBannerAdapter(activity, viewGroup,
                showAdCommand.getHtml(),
                showAdCommand.getCallbacks(),
                (BannerMediationListener) mediationListener);
    }
}
