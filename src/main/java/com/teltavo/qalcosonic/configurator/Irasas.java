/*
 * Holds six byte fields, each set through its own setter, together with a long Data value and day,
 * month, year, hour and minute integers; it has no logic of its own.
 */
package com.teltavo.qalcosonic.configurator;

class Irasas {
    byte DIF, DIFE, DIFE2, DIFE3, VIF, VIFE;

    long Data;
    int day, month, year, hour, min;

    void setDif(byte f){
        DIF = f;
    }

    void setDIFE(byte f){
        DIFE = f;
    }

    void setDife2(byte f){
        DIFE2 = f;
    }

    void setDife3(byte f){
        DIFE3 = f;
    }

    void setVif(byte f){
        VIF = f;
    }

    void setVife(byte f){
        VIFE = f;
    }

}
