package com.privito.sdk.mediation;

/**
 * Loadable to notify about available video before ad fully loaded
 */
public interface PhasedLoadable {

    /**
     * check asynchronously is video available
     */
    void checkVideoAvailable(final Listener listener);

    /**
     * check is video available
     *
     * @return true if video can be played in the ad
     */
    boolean isVideoAvailable();

    /**
     * set video available
     *
     * @param available - whether video is available
     */
    void setVideoAvailable(final boolean available);

    /**
     * check is video loading allowed
     *
     * @return true if video can be played in the ad
     */
    boolean isVideoAllowed();

    /**
     * Load ad resources
     *
     * @param listener - notified when the resources are loaded
     */
    void loadAdResources(final Listener listener);

    /**
     * Complete loading
     */
    void completeLoading();

    interface Listener {
        void onVideoChecked(final boolean isVideoAvailable, final PhasedLoadable phasedLoadable);

        void onResourcesLoaded(final PhasedLoadable phasedLoadable);
    }
}
