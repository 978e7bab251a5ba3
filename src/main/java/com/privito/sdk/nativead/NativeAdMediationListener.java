/*
 * Marker listener type for native mediation; it adds no methods.
 */
package com.privito.sdk.nativead;

import com.privito.sdk.mediation.MediationListener;

interface NativeAdMediationListener extends MediationListener {

}
