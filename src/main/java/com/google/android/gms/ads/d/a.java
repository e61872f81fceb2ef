/*
 * Holds seven public static final int constants, s1 to s7, in the nested class a_2; each value is
 * one greater than the one before it.
 */
package com.google.android.gms.ads.d;

public final class a {
    public static final class a_2 {
        public static final int s1 = 2131558431;
        public static final int s2 = 2131558432;
        public static final int s3 = 2131558433;
        public static final int s4 = 2131558434;
        public static final int s5 = 2131558435;
        public static final int s6 = 2131558436;
        public static final int s7 = 2131558437;
    }
}
