package com.privito.sdk.network;

/**
 * Both fields are boxed and default to null.
 */
public class VisitorLocation {
    public Double first;
    public Double second;
}
