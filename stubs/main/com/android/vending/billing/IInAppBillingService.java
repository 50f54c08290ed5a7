// Stand-in for the store's billing service interface (com.android.vending.billing.IInAppBillingService,
// an AIDL interface of the store app), which is not served by a registry. The store is not there,
// so every query answers "billing unavailable".
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    class Stub {
        private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

        public static IInAppBillingService asInterface(IBinder service) {
            if (service == null) {
                return null;
            }
            return new IInAppBillingService() {
                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    Bundle answer = new Bundle();
                    answer.putInt("RESPONSE_CODE", RESPONSE_BILLING_UNAVAILABLE);
                    return answer;
                }
            };
        }
    }
}
