/* Stand-in for com.google.ads.consent.ConsentStatus (Google's ads consent SDK): the two statuses SoundPop sets. */
package com.google.ads.consent;

public enum ConsentStatus {
    NON_PERSONALIZED,
    PERSONALIZED
}
