// Stand-in for Fabric Answers (com.crashlytics.android.answers.Answers); Fabric is shut down and
// not served by a registry. It logs the events it is given.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String logName = "Answers";
    private static final Answers instance = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i(logName, event.toString());
    }

    public void logPurchase(PurchaseEvent event) {
        Log.i(logName, event.toString());
    }
}
