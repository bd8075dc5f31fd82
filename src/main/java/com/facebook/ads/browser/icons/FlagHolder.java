/*
 * A single mutable static boolean, false until some code sets it.
 */
package com.facebook.ads.browser.icons;

public class FlagHolder {

    public static boolean enabled = false;

}
