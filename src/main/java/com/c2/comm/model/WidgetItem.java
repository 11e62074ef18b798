package com.c2.comm.model;

import com.c2.comm.utilities.List;

/**
 * A dashboard widget of a tank, showing the devices with these serial numbers.
 */
public class WidgetItem {
    public List<String> serials = new List<>();
}
