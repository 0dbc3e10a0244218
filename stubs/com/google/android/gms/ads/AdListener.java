// Stand-in for Google Mobile Ads' listener: with no ad service here, nothing calls it back.
package com.google.android.gms.ads;

public abstract class AdListener {
}
