// Stand-in for the OAID device-id plugin, which can't be had here.
// A small replacement that only keeps the attached context; not the real library.
package com.brplug.oaid;

import android.content.Context;

public class BROAID {
    private static final BROAID INSTANCE = new BROAID();
    private Context context;

    public static BROAID getInstance() {
        return INSTANCE;
    }

    public void onAttach(Context base) {
        this.context = base;
    }
}
