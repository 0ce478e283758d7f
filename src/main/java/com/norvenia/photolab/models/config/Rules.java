package com.norvenia.photolab.models.config;

/**
 * The config's own header. version names the config; DbImpl keeps only its part after the version
 * separator.
 */
public class Rules {
    public String version;
}
