// Stand-in for Facebook Audience Network, com.facebook.ads.Ad: not served here.
package com.facebook.ads;

/**
 * Any ad: the object handed back to each listener call.
 */
public interface Ad {
}
