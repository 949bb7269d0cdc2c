/*
 * Stand-in for the analytics service (not rebuilt): it keeps the pages the app reports, so that the
 * app's calls run; nothing leaves the device.
 */
package stubs.ads;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
    public final List<String> pages = new ArrayList<>();

    public void trackPage(String page) {
        pages.add(page);
    }
}
