/*
 * Package-private holder of MAC-layer settings with no behaviour. LoraStatus receives one through
 * setRadioConfigData or command 102 and prints each field as text.
 */
package com.teltavo.qalcosonic.configurator;

class LoraMac {

    int rx1DrOffset;
    int rx2Datarate;
    long rx2Frequency;
    float maxEirp;
    float antennaGain;
    int uplinkDwellTime;
    int downlinkDwellTime;
    int txPower;
    int channelsNbRep;
    int channelsDataRate;
    long systemMaxRxError;
    int minRxSymbols;
    long maxRxWindow;
    long receiveDelay1;
    long receiveDelay2;
    long joinAcceptDelay1;
    long joinAcceptDelay2;

}
