package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime: the JS callback handed to a module method.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
