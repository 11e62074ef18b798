package com.c2.comm.model;

/**
 * A set of devices sharing one Thread network (a tank, or a list of devices found on one).
 */
public interface CommGroup {
    java.util.List<? extends CommDevice> getCommDevices();

    short getPanId();
}
