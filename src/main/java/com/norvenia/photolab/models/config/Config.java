package com.norvenia.photolab.models.config;

import com.norvenia.photolab.client.CompositionAPI;

import java.util.ArrayList;

/**
 * The app's remote config (config.json), read with the config Gson: effects, combos, the
 * categories and tabs that show them, app settings and the config version.
 */
public class Config {
    public Rules rules;
    public Settings settings;
    public ArrayList<Effect> effects;
    public ArrayList<CompositionAPI.Doc> combos;
    public ArrayList<Category> categories;
    public ArrayList<Tab> tabs;
}
