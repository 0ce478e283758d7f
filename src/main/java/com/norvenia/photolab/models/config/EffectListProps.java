package com.norvenia.photolab.models.config;

/**
 * What a postprocessing tab's effect list holds: how many of its effects are new, split by the
 * face detection they need (none, version 3 or older, version 4 or later), and whether every
 * effect is pro.
 */
public class EffectListProps {

    public static final EffectListProps EMPTY = new EffectListProps();

    public int newNoFacesCount;
    public int newV3FacesCount;
    public int newV4FacesCount;
    public boolean proOnly;

    public EffectListProps() {
    }
}
