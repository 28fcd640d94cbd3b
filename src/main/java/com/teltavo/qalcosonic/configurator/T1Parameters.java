/*
 * Lists parameter kinds, each tagged with the number of bytes its value takes: FLOW and
 * TEMPERATURE take 2, and every other constant takes 4.
 */
package com.teltavo.qalcosonic.configurator;

public enum T1Parameters {
    DATE(4),
    VOLUME(4),
    VOLUME_F(4),
    VOLUME_R(4),
    FLOW(2),
    ON_TIME(4),
    CUT_DATE(4),
    CUT_VOLUME(4),
    CUT_VOLUME_F(4),
    CUT_VOLUME_R(4),
    ERROR(4),
    ERROR_FREE_TIME(4),
    TEMPERATURE(2),
    BATTERY(4),
    RADIO_RES3(4),
    RADIO_RES4(4),
    RADIO_RES5(4),
    RADIO_RES6(4),
    RADIO_COOL_ENERGY(4),
    RADIO_PULSE_INPUT(4),
    RADIO_POWER(4),
    RADIO_CUT_ENERGY(4),
    RADIO_YEARLY_DATA(4);

    private final int bytesCount;

    T1Parameters(int _byteCount){
        this.bytesCount = _byteCount;
    }

    /**
     * Fixed per constant; for example, TEMPERATURE.getBytesCount() returns 2.
     */
    int getBytesCount(){return this.bytesCount;}
}
