package com.ixtenix.ads.adapters;

import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * Grid params of the adapters whose network needs only a placement (ad unit) id.
 */
public class PlacementParams extends BaseAdapter.GridParams implements NonObfuscatable {

    public String placement;

    @Override
    protected String getParams() {
        return "placement=" + placement;
    }
}
