/*
 * Holds fixed integer identifiers grouped by kind into nested classes: ids, one layout, dimensions
 * and drawables.
 */
package eu.janmuller.android.simplecropimage;

/**
 * Declares no members of its own and serves only as a namespace for the nested constant classes.
 */
public final class R2 {

    public static final class Id {
        /**
         * These static final ints are compile-time constants, so classes that use them copy the
         * values in, and changing one requires recompiling those classes.
         */
        public static final int idOne = 2131230730;
        public static final int idTwo = 2131230731;
        public static final int idThree = 2131230733;
        public static final int idFour = 2131230729;
        public static final int idFive = 2131230728;
    }

    public static final class Layout {
        public static final int layoutPrimary = 2130903122;
    }

    public static final class Dimen {
        public static final int dimenOne = 2131165456;
        public static final int dimenTwo = 2131165370;
        public static final int dimenThree = 2131165457;

    }

    public static final class Drawable2 {
        public static final int drawableOne = 2130837647;
        public static final int drawableTwo = 2130837648;
        public static final int drawableThree = 2130838022;
    }

}
