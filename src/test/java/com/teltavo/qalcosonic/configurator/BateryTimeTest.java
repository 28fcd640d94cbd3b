/*
 * Unit-checks two BateryTime calculations without Android: the LoRa bitrate and the battery life
 * in whole years.
 */
package com.teltavo.qalcosonic.configurator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BateryTimeTest {
    private final BateryTime batTime = new BateryTime();

    @Test
    public void loraBitrateFallsWithEachSpreadingFactor() {
        // Runs sf from 7 to 11 and compares each with sf + 1, so spreading factors 7 through 12
        // are all covered.
        for (int sf = 7; sf < 12; sf++) {
            assertTrue(batTime.countBitrateForLora(sf) > batTime.countBitrateForLora(sf + 1));
        }
    }

    @Test
    public void useOverTheBatteryInTheFirstYearGivesOneYear() {
        assertEquals(1, batTime.calculateLifeTimeWithDischarge(5000, 3.9, 0));
        assertEquals(4, batTime.calculateLifeTimeWithDischarge(1000, 3.9, 0));
    }
}
