// Stand-in for the old AdMob SDK (not served by any registry): what an ad is, for AdListener's callbacks.
package com.google.ads;

public interface Ad {
}
