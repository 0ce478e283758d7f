/*
 * Holds a callback together with a config key and value pair; the Callback interface declares no
 * methods, and the constructor stores a CallbackDispatcher2 as that callback.
 */
package com.norvenia.photolab.utils;

import unnamed.CallbackDispatcher2;

public class ConfigurationChangeListener {

    public final Callback callback;
    public String configKey;
    public String configValue;

    public ConfigurationChangeListener(CallbackDispatcher2 callback) {
        this.callback = callback;
    }

    public interface Callback {
    }
}
