/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad ever loads. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
