package com.c2.comm.model;

import com.c2.comm.M;

/**
 * Power of each light channel in normal use, laid out as MaxPower.
 */
public class NormalPower extends MaxPower {
    @Override
    protected M.C2Attribute attribute() {
        return M.C2Attribute.NormalPower;
    }
}
