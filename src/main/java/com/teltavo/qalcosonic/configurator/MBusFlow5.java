/*
 * Mutable record of one meter reading. Its numeric fields start at -1 (temp at -100) and its Date
 * fields hold the construction time until a setter replaces them. Each setter only assigns its
 * field. temp and energy have no setter and are written directly.
 */
package com.teltavo.qalcosonic.configurator;

import java.util.Date;

class MBusFlow5 {
    Date dateTime = new Date();
    int sendOnTime = -1;
    int error = -1;
    int volume = -1;
    int volumef = -1;
    int volumeb = -1;
    int volumeT1 = -1;
    int volumeT2 = -1;
    short flowMax=-1;
    Date flowMaxTimeStamp = new Date();
    short flowMin=-1;
    Date flowMinTimeStamp = new Date();
    short flowAverage = -1;
    short tempMax=-1;
    Date tempMaxTimeStamp = new Date();
    short tempMin=-1;
    Date tempMinTimeStamp = new Date();
    short tempAverage=-1;
    int temp = -100;
    int energy = -1;

    void setDateTime(Date x)
    {
        dateTime=x;
    }

    void setSendOnTime(int x)
    {
        sendOnTime=x;
    }

    void setError(int x)
    {
        error=x;
    }
    void setVolume(int x)
    {
        volume=x;
    }
    void setVolumef(int x)
    {
        volumef=x;
    }
    void setVolumeb(int x)
    {
        volumeb=x;
    }
    void setVolumeT1(int x)
    {
        volumeT1=x;
    }
    void setVolumeT2(int x)
    {
        volumeT2=x;
    }
    void setFlowMax(short x)
    {
        flowMax=x;
    }
    void setFlowMaxTimeStamp(Date x)
    {
       flowMaxTimeStamp =x;
    }

    void setFlowMin(short x)
    {
        flowMin=x;
    }

    void setFlowMinTimeStamp(Date x)
    {
        flowMinTimeStamp =x;
    }

    void setFlowAverage(short x)
    {
        flowAverage=x;
    }

    void setTempMax(short x)
    {
        tempMax=x;
    }

    void setTempMaxTimeStamp(Date x)
    {
        tempMaxTimeStamp =x;
    }

    /**
     * Takes a byte, widened to short on assignment, so values outside -128 to 127 cannot be passed
     * here, unlike setTempMax.
     */
    void setTempMin(byte x)
    {
        tempMin=x;
    }
    void setTempMinTimeStamp(Date x)
    {
        tempMinTimeStamp =x;
    }
    void setTempAverage(short x)
    {
        tempAverage=x;
    }

}
