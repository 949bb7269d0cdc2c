/*
 * Stand-in for the ad service (not rebuilt): an interstitial "shown" is only counted, and an ad row
 * in a list is a plain labelled placeholder.
 */
package stubs.ads;

public class Ads {
    public int shown;

    public void show() {
        shown++;
    }
}
