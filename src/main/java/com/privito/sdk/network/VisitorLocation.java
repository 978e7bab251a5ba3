/*
 * Plain holder of boxed coordinates; either field may be null.
 */
package com.privito.sdk.network;

public class VisitorLocation {
    public Double latitude;
    public Double longitude;
}
