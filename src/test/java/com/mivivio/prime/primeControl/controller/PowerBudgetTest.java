package com.mivivio.prime.primeControl.controller;

import static org.junit.Assert.assertEquals;

import com.c2.comm.utilities.List;
import com.mivivio.comm.Prime;
import com.mivivio.prime.primeControl.model.Product;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.TreeMap;

/** The power budget the manual sliders and easy setup keep: hyperdrive watts within a light's maximum. */
@RunWith(RobolectricTestRunner.class)
public class PowerBudgetTest {

    /** A light of royal and blue, 8 W each at full and 12 W each in hyperdrive, allowed 20 W. */
    private static List<Product> light() throws Exception {
        List<Product> products = new List<>();
        products.add(new Product(new JSONObject("{\"type\":\"Prime\",\"max_power\":20,"
                + "\"hd\":{\"royal\":12,\"blue\":12},\"normal\":{\"royal\":8,\"blue\":8}}")));
        return products;
    }

    private static TreeMap<Prime.Color, Double> channels(double royal, double blue) {
        TreeMap<Prime.Color, Double> channels = new TreeMap<>();
        channels.put(Prime.Color.ROYAL, royal);
        channels.put(Prime.Color.BLUE, blue);
        return channels;
    }

    @Test
    public void aChannelPushedIntoHyperdriveTakesWattsFromTheOthersHyperdriveOnly() throws Exception {
        List<Product> light = light();
        TreeMap<Prime.Color, Double> channels = channels(2000, 2000);
        PowerSlidersFragment.adjustIntensities(Prime.Color.ROYAL, channels, light);
        // Royal keeps its 12 W; blue drops to the 8 W left, which is full without hyperdrive.
        assertEquals(2000, channels.get(Prime.Color.ROYAL), 0);
        assertEquals(1000, channels.get(Prime.Color.BLUE), 0);
        assertEquals(20, PowerSlidersFragment.getWattUsage(channels, light).get(light.get(0).getId()), 1e-9);

        // Below full, nothing is lowered.
        channels = channels(2000, 600);
        PowerSlidersFragment.adjustIntensities(Prime.Color.ROYAL, channels, light);
        assertEquals(600, channels.get(Prime.Color.BLUE), 0);
    }

    @Test
    public void eachChannelMayClimbOnlyAsFarAsTheWattsLeft() throws Exception {
        List<Product> light = light();
        // 10 W + 8 W used: royal may add the 2 W left (1500), blue may add 2 W to its 8 W (1500).
        HashMap<Prime.Color, Double> available = PowerSlidersFragment.getAvailableMax(channels(1500, 1000), light);
        assertEquals(2000, available.get(Prime.Color.ROYAL), 1e-9);
        assertEquals(1500, available.get(Prime.Color.BLUE), 1e-9);
        // With both low, both may reach full hyperdrive.
        available = PowerSlidersFragment.getAvailableMax(channels(0, 0), light);
        assertEquals(2000, available.get(Prime.Color.BLUE), 1e-9);
        // Hyperdrive shows as 150 % at 2000, half way as 125 %.
        assertEquals("125", PowerSlidersFragment.getPercentString(1500, 2000, 150, "%d"));
    }
}
