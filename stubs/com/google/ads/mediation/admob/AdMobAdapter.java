// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad network is reached.
package com.google.ads.mediation.admob;

/** Names the adapter whose extras bundle an AdRequest carries. */
public class AdMobAdapter {}
