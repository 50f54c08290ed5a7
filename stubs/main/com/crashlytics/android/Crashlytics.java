// Stand-in for the Crashlytics crash reporter kit (com.crashlytics.android.Crashlytics); Fabric is
// shut down and not served by a registry. It reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
