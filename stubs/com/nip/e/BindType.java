// Stands in for the push types of the maker's libraries: why a push token is bound to the
// device's user (a new user, or the regular renewal).
package com.nip.e;

public enum BindType {
    CREATE,
    TIMELY
}
