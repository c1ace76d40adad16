// Stands in for the push types of the maker's libraries: the channel that a push token belongs to.
package com.nip.e;

public enum Channel {
    FCM
}
