// Stand-in for Fabric's kit type (io.fabric.sdk.android.Kit); Fabric is shut down and not served by
// a registry.
package io.fabric.sdk.android;

public abstract class Kit {
}
