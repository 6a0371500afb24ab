// Stand-in for the app runtime that loads this plug-in: base class of a JS-facing module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    /** Set by the runtime to the page instance the module is bound to. */
    public UniSDKInstance mUniSDKInstance;

    /** Forwarded by the runtime from the page's Activity. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
