// Stand-in for Fabric's Kit (Fabric is not served here): what Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
