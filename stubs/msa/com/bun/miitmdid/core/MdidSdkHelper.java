// Stand-in for the MSA identifier SDK: the device's identifier service is played by the
// system property "oaid"; when it is set, support is reported with that OAID, else no support.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    public static int InitSdk(Context ctx, boolean isLogOn, IIdentifierListener listener) {
        final String oaid = System.getProperty("oaid");
        IdSupplier supplier = oaid == null ? null : new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }
        };
        listener.OnSupport(supplier != null, supplier);
        return 0;
    }
}
