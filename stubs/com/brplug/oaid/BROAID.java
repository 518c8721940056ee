// Stand-in for the OAID device-id plugin, which can't be had here.
// A small replacement that takes the attached context and keeps nothing; not the real library.
package com.brplug.oaid;

import android.content.Context;

public class BROAID {
    private static final BROAID INSTANCE = new BROAID();

    public static BROAID getInstance() {
        return INSTANCE;
    }

    public void onAttach(Context base) {
    }
}
