package com.facebook.ads;

/** Stand-in for Audience Network's Ad: not the real SDK; what its listeners are called back with. */
public interface Ad {
}
