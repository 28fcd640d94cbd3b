/*
 * Implements the NFC tag-removed listener with a callback that takes no action.
 */
package com.teltavo.qalcosonic.configurator;

import android.nfc.NfcAdapter;

public class TagRemoved implements NfcAdapter.OnTagRemovedListener {
    public TagRemoved(){
    }

    @Override
    public void onTagRemoved() {

    }
}
