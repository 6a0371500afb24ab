// Stand-in for the app runtime that loads this plug-in: a JS callback the runtime hands to a module.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
