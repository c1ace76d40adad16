// Stands in for the trust metadata of the maker's libraries, which the app hands on to its
// clients (activation, A/B test, data points, push) as it reads it from its account config.
package com.nip.p;

public class TrustMeta {
}
