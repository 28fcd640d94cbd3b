package com.teltavo.qalcosonic.configurator;

import android.nfc.tech.NfcV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/**
 * Stand-in for the phone's NFC-V radio under Robolectric: what the app sends to a tag goes to the
 * simulated meter that was last held to the phone, and its answer comes back.
 */
@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {
    static SimulatedMeter meter;

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        return meter.transceive(data);
    }
}
