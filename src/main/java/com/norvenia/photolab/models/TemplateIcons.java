/*
 * Declares ten yes-or-no questions about an effect or combo: several detection kinds, sound and
 * sky changing. EMPTY is one shared instance for items that have nothing to show.
 */
package com.norvenia.photolab.models;

/**
 * What an effect or combo needs or offers, shown as small icons on its cell.
 */
public interface TemplateIcons {

    /**
     * No icons.
     */
    TemplateIcons EMPTY = new TemplateIcons() {
        // Every method of EMPTY returns false, so callers can pass it where null would otherwise
        // stand, and no icon is drawn.
        @Override
        public boolean hasFaceDetection() {
            return false;
        }

        @Override
        public boolean hasHairDetection() {
            return false;
        }

        @Override
        public boolean hasFigureDetection() {
            return false;
        }

        @Override
        public boolean hasClothesDetection() {
            return false;
        }

        @Override
        public boolean hasAnimalDetection() {
            return false;
        }

        @Override
        public boolean hasCatDetection() {
            return false;
        }

        @Override
        public boolean hasDogDetection() {
            return false;
        }

        // Here this answers false on its own terms; EMPTY does not derive it from the cat and dog
        // answers.
        @Override
        public boolean hasAnyAnimalDetection() {
            return false;
        }

        @Override
        public boolean hasSound() {
            return false;
        }

        @Override
        public boolean isSkyChanger() {
            return false;
        }
    };

    boolean hasFaceDetection();

    boolean hasHairDetection();

    boolean hasFigureDetection();

    boolean hasClothesDetection();

    boolean hasAnimalDetection();

    boolean hasCatDetection();

    boolean hasDogDetection();

    boolean hasAnyAnimalDetection();

    boolean hasSound();

    boolean isSkyChanger();
}
