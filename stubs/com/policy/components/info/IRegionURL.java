// Stands in for the maker's privacy-policy component: a URL for each policy region.
package com.policy.components.info;

public interface IRegionURL {
    String getEEA();
    String getOther();
    String getUS();
}
