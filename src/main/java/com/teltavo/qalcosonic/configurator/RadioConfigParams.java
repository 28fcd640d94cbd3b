/*
 * Holds one set of radio and LoRa configuration values as plain mutable fields, with no range
 * checks. The no-argument constructor leaves every number at 0 and each key array zero-filled at
 * its declared size. The long constructor sets a subset of the fields and copies the five key
 * arrays passed to it. Fields that constructor does not take keep their defaults until code in the
 * package assigns them directly.
 */
package com.teltavo.qalcosonic.configurator;

import java.util.Arrays;

class RadioConfigParams {
    public int mode;
    public int freqCorr;
    public int paramMask;
    public int activeMonthMask;
    public int activeWeekDayMask;
    public int startHour;
    public int stopHour;
    public int sendInterval;
    public int mainBoardId;
    public int tdcBoardId;
    byte defaultBoudrate;
    byte tempFake;
    byte loraOverAirActivation;
    byte loraAppTXDutyCycleRND;
    byte loraDefaultDatarate;
    byte    loraActiveRegion;
    byte loraConfirmedMSGON;
    int loraAPPPORTUplink;
    int loraAPPPORTDownlink;
    byte loraAdrON;
    byte loradutycycleON;
    byte loraRX2DR;
    int loraAppTXDutyCycle;
    int loraNetworkID;
    int loraNextPacket;
    int loraArchivePeriod;
    byte lora_Archive_Count;
    byte loraAlarm;
    byte loraIsJoined;
    byte isRadioActive;
    int aesEnable;
    int loraAPPPORTAlarm;
    int loraAPPPORTVifDif;
    int moduleActivated;
    byte loraErrorMask;
    /**
     * Key and identifier buffers start at fixed sizes: 16 bytes for keys, 8 for the EUIs and 4 for
     * devAdr. The long constructor replaces five of them with copies sized by its arguments, so
     * their lengths follow the caller, not these declarations.
     */
    public byte[] loraNwkSKey=new byte[16];
    byte[] loraAPPSKey=new byte[16];
    byte[] loraDevEui=new byte[8];
    byte[] loraAppEui=new byte[8];
    byte[] loraAppKey=new byte[16];
    byte[] aesKey=new byte[16];
    byte[] devAdr =new byte [4];
    byte loraStatus;

    RadioConfigParams(){};

    /**
     * Many neighbouring parameters share a type, so swapped arguments still compile; keep the
     * order exact. This constructor does not set aesKey, devAdr, aesEnable, moduleActivated or the
     * join, status, alarm, archive, error and extra-port fields.
     */
    RadioConfigParams(int _mode, int _freqCorr, int _paramMask, int _activeMonthMask, int _activeWeekDayMask, int _startHour, int _stopHour, int _sendInterval, int _mainBoardId, int _tdcBoardId, byte _defaultBoudrate, byte _tempFake,
                      byte[] _loraNwkSKey,
                      byte[] _loraAPPSKey,
                      byte[] _loraDevEui,
                      byte[] _loraAppEui,
                      byte[] _loraAppKey,
                      byte _loraOverAirActivation,
                      byte _loraAppTXDutyCycleRND,
                      byte _loraDefaultDatarate,
                      byte _loraActiveRegion,
                      byte _loraConfirmedMSGON,
                      byte _loraAPPPORTUplink,
                      byte _loraAPPPORTDownlink,
                      byte _loraAdrON,
                      byte _loradutycycleON,
                      byte _loraRX2DR,
                      int _loraAppTXDutyCycle,
                      int _loraNetworkID){
        mode = _mode;
        freqCorr = _freqCorr;
        paramMask = _paramMask;
        activeMonthMask = _activeMonthMask;
        activeWeekDayMask = _activeWeekDayMask;
        startHour = _startHour;
        stopHour = _stopHour;
        sendInterval = _sendInterval;
        mainBoardId = _mainBoardId;
        tdcBoardId = _tdcBoardId;
        defaultBoudrate = _defaultBoudrate;
        tempFake = _tempFake;

        // Each array becomes a copy of its source. None of the five source arrays may be null.
        loraNwkSKey=Arrays.copyOf(_loraNwkSKey,_loraNwkSKey.length);
        loraAPPSKey=Arrays.copyOf(_loraAPPSKey,_loraAPPSKey.length);
        loraDevEui=Arrays.copyOf(_loraDevEui,_loraDevEui.length);
        loraAppEui=Arrays.copyOf(_loraAppEui,_loraAppEui.length);
        loraAppKey=Arrays.copyOf(_loraAppKey,_loraAppKey.length);
        loraOverAirActivation = _loraOverAirActivation;
        loraAppTXDutyCycleRND = _loraAppTXDutyCycleRND;
        loraDefaultDatarate = _loraDefaultDatarate;
        loraActiveRegion = _loraActiveRegion;
        loraConfirmedMSGON = _loraConfirmedMSGON;
        // The port arguments are bytes widened to int with sign extension, so a byte of 0xC8 is
        // stored as -56, not 200.
        loraAPPPORTUplink = _loraAPPPORTUplink;
        loraAPPPORTDownlink = _loraAPPPORTDownlink;
        loraAdrON = _loraAdrON;
        loradutycycleON = _loradutycycleON;
        loraRX2DR = _loraRX2DR;
        loraAppTXDutyCycle = _loraAppTXDutyCycle;
        loraNetworkID = _loraNetworkID;
    }
}
