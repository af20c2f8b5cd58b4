/*
 * Stand-in for Fabric's Kit (not served here): a library that Fabric starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
