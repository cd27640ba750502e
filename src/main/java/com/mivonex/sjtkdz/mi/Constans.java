/*
 * One constant: the key sent to the switch server as the form field k.
 */
package com.mivonex.sjtkdz.mi;

public class Constans {
    // the key by which the switch server knows this game
    public static final String Switch_ID = "sjtkdz_mi";
}
