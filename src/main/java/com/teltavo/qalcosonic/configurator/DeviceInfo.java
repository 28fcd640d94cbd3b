/*
 * Holds a device's header fields as public values, numbers defaulting to 0 and m_deviceId to an
 * empty string.
 */
package com.teltavo.qalcosonic.configurator;

class DeviceInfo {
    public int m_Manuf = 0;
    public byte m_Version = 0;
    public byte m_Medium = 0;
    public byte m_ACC = 0;
    public byte m_Status = 0;

    public int m_Signature = 0;
    public int m_ID = 0;
    public String m_deviceId = "";
}
