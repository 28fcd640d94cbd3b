/*
 * Estimates radio airtime, average current and battery lifetime for a metering device from packet
 * size, send period and radio settings. Most count and calculate methods depend only on their
 * arguments; countPeriod reads period, daysCount and hoursCount, calculatePacketDurationInSecs
 * adds the headerSize and peambleSize fields, and the getters hand out fixed constants such as the
 * rx current, active current and yearly discharge. The calculate methods line up by units: a
 * packet duration from calculatePacketDurationInSecs (LoRa, via countBitrateForLora) or
 * calculatePacketDurationT1InSecs feeds calculateActiveTimePerHour, whose seconds per hour feed
 * calculateAvgCurrentPerHour, then calculateConsumptionPerYear, then calculateLifeTime or
 * calculateLifeTimeWithDischarge. No method checks its input, so zero periods or rates give
 * Infinity or NaN in double paths and ArithmeticException in int paths.
 */
package com.teltavo.qalcosonic.configurator;

public class BateryTime {
    int packetLength = 0;
    int period = 0;
    /**
     * Default capacity returned by getBatteryCapacity until setBateryCapacity replaces it;
     * calculateLifeTime and calculateLifeTimeWithDischarge take the capacity as an argument
     * instead of reading this field.
     */
    double batteryCapacity = 3.9000000000000004;   //mA*h
    double txCurrent = 0.12;
    int bitrate = 0;
    double byteDuration = 0;
    double packetDuration = 0;
    double minPeriod = 0;
    double averageCurrent = 0;      //mA (1 A = 1000 mA)
    double batteryLifetime = 0;     //years

    /**
     * Read through getCurentConsumption; calculateAvgCurrentPerHour turns 0.12 into 0.12 / 3600 *
     * 1000 = 0.0333 mA for each active second in an hour.
     */
    double curentConsumption = 0.120;   //average current during activity in Ampers
    double rxCurentConsumption = 0.015;  // rx current in Ampers
    /**
     * Added with headerSize to every payload in calculatePacketDurationInSecs, so each LoRa packet
     * carries 18 extra bytes.
     */
    double peambleSize = 5;  // B
    double headerSize = 13;  // B
    /**
     * Fraction taken off the remaining capacity each simulated year when passed to
     * calculateLifeTimeWithDischarge; 0.1 keeps 90 % per year.
     */
    double discharge = 0.1;   //share of discharge per year
    double calculatorConsumption = 0;   //average consumption by MCU when calculating

    int averagePeriod = 0;
    int radioMode = 0;
    int weeksCount = 52;
    /**
     * Stays 0 unless code in the package assigns it, and countPeriod divides by daysCount *
     * hoursCount, so calling countPeriod before that throws ArithmeticException.
     */
    int daysCount = 0;
    int hoursCount = 24;

    // receive window duration indexed by spreading factor
    double[] timeRx = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1, 0.18, 0.31, 0.59, 1.0, 2.0};

    public BateryTime(){}

    public double getBatteryCapacity(){ return batteryCapacity;}

    /**
     * Valid sf runs 0 to 12, the array having 13 entries; sf 0 to 6 give 0.0 and any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    public double getRxTime(int sf){
            return timeRx[sf];
    }

    public double getRxCurentConsumption(){ return  rxCurentConsumption;}

    public double getCurentConsumption(){ return  curentConsumption;}


    public double getDischarge(){ return discharge;}

    public double getCalculatorConsumption(){ return calculatorConsumption;}


    public void setRadioMode(int mode){
        radioMode = mode;
    }

    public void setPacketLength(int packetLength) {
        this.packetLength = packetLength;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setBateryCapacity(double bateryCapacity) {
        this.batteryCapacity = bateryCapacity;
    }

    public void setTxCurrent(double txCurrent) {
        this.txCurrent = txCurrent;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setByteDuration(double byteDuration) {
        this.byteDuration = byteDuration;
    }

    public void setPacketDuration(double packetDuration) {
        this.packetDuration = packetDuration;
    }

    public void setMinPeriod(double minperiod) {
        this.minPeriod = minperiod;
    }

    public void setAverageCurrent(double averageCurrent) {
        this.averageCurrent = averageCurrent;
    }

    public void setBatteryLifetime(double batteryLifetime) {
        this.batteryLifetime = batteryLifetime;
    }

    // count this in seconds !!!
    public double countPacketDuration(int bitrate, int packetLength){
        // Adds 14 bytes to the payload and charges 8 / bitrate seconds per byte, e.g. 26 bytes at
        // 1000 bps give 40 * 0.008 = 0.32 s; bitrate 0 yields Infinity because 1.0 / 0 is a double
        // division.
        return (packetLength + 14.0) * (1.0/bitrate * 8);
    }

    // count this in seconds !!!
    public double countMinPeriod(double packetDuration){
        // Simplifies to packetDuration * 1000, the period at which one packet takes 0.1 % of the
        // time; 0.32 s gives 320 s.
        return (1/(0.001 /packetDuration * 3600))*3600;
    }

    public int countAveragePeriod(int days, int hoursPerDay, int period){
        // Integer arithmetic: 8760 hours per year times period, divided by the working hours; 260
        // days of 24 hours with period 60 give 525600 / 6240 = 84 after truncation. Zero days or
        // hours throw ArithmeticException, and a period above 245146 overflows the int product.
        return (365*24)*period/(days*hoursPerDay);
    }

    public double countAverageCurrent(double packetDuration, int period, double txCurrent){
        // Duty cycle times transmit current; 0.32 s every 320 s at 0.12 gives 0.00012. The int
        // period is promoted to double, so 0 gives Infinity or NaN rather than an exception.
        return (packetDuration/period)*txCurrent;
    }

    public double countBatteryLifetime(double batteryCapacity, double averageCurrent){
        // Capacity over current gives hours, then / 24 / 365 gives years; 3.9 over 0.001 is 3900
        // h, about 0.445 years.
        return batteryCapacity / averageCurrent / 24 / 365;
    }
    /**
     * For sf 13 and above 4200 / (1 << sf) truncates to 0, so calculatePacketDurationInSecs then
     * returns Infinity.
     */
    public int countBitrateForLora(int sf){

        // Divides by 2 to the power sf, so each step of sf halves the bitrate: sf 7 gives
        // 4200 / 128 = 32 and sf 12 gives 4200 / 4096 = 1.
        return 4200 / (1 << sf);   // bits per second
    }

    /**
     * Adjusts a running payload length when parameter is added (add true) or removed: in radioMode
     * 0 each listed parameter costs getBytesCount() + 2 bytes, in radioMode 2 just
     * getBytesCount(), so a 4-byte parameter moves the length by 6 or 4. Any other radioMode, or a
     * constant not listed, returns payloadLength unchanged, and a null parameter throws
     * NullPointerException from the enum switch. Removing is not clamped, so the result can go
     * negative.
     */
    public int countPacketLength(int radioMode, T1Parameters parameter, int payloadLength, boolean add){
        if(radioMode == 0) {
            switch (parameter){
                case VOLUME:
                    if(add) payloadLength += (parameter.getBytesCount() + 2);
                    else payloadLength -= (parameter.getBytesCount() + 2);
                    break;
                case VOLUME_F:
                    if(add) payloadLength += (parameter.getBytesCount() + 2);
                    else payloadLength -= (parameter.getBytesCount() + 2);
                    break;
                case VOLUME_R:
                    if(add) payloadLength += (parameter.getBytesCount() + 2);
                    else payloadLength -= (parameter.getBytesCount() + 2);
                    break;
                case CUT_VOLUME:
                    if(add) payloadLength += (parameter.getBytesCount() + 2);
                    else payloadLength -= (parameter.getBytesCount() + 2);
                    break;
                case CUT_VOLUME_F:
                    if(add) payloadLength += (parameter.getBytesCount() + 2);
                    else payloadLength -= (parameter.getBytesCount() + 2);
                    break;
                case CUT_VOLUME_R:
                    if(add) payloadLength += (parameter.getBytesCount() + 2);
                    else payloadLength -= (parameter.getBytesCount() + 2);
                    break;
                case DATE:
                    if(add) payloadLength += (parameter.getBytesCount() + 2);
                    else payloadLength -= (parameter.getBytesCount() + 2);
                    break;
                case CUT_DATE:
                    if(add) payloadLength += (parameter.getBytesCount() + 2);
                    else payloadLength -= (parameter.getBytesCount() + 2);
                    break;
                case TEMPERATURE:
                    if(add) payloadLength += (parameter.getBytesCount() + 2);
                    else payloadLength -= (parameter.getBytesCount() + 2);
                    break;
                case FLOW:
                    if(add) payloadLength += (parameter.getBytesCount() + 2);
                    else payloadLength -= (parameter.getBytesCount() + 2);
                    break;
                case ON_TIME:
                    if(add) payloadLength += (parameter.getBytesCount() + 2);
                    else payloadLength -= (parameter.getBytesCount() + 2);
                    break;
                case ERROR:
                    if(add) payloadLength += (parameter.getBytesCount() + 2);
                    else payloadLength -= (parameter.getBytesCount() + 2);
                    break;
                case ERROR_FREE_TIME:
                    if(add) payloadLength += (parameter.getBytesCount() + 2);
                    else payloadLength -= (parameter.getBytesCount() + 2);
                    break;
            }
        } else if (radioMode == 2) {
            // Same constants as the mode 0 switch, but without the 2 extra bytes per parameter.
            switch (parameter){
                case VOLUME:
                    if(add) payloadLength += (parameter.getBytesCount());
                    else payloadLength -= (parameter.getBytesCount());
                    break;
                case VOLUME_F:
                    if(add) payloadLength += (parameter.getBytesCount());
                    else payloadLength -= (parameter.getBytesCount());
                    break;
                case VOLUME_R:
                    if(add) payloadLength += (parameter.getBytesCount());
                    else payloadLength -= (parameter.getBytesCount());
                    break;
                case CUT_VOLUME:
                    if(add) payloadLength += (parameter.getBytesCount());
                    else payloadLength -= (parameter.getBytesCount());
                    break;
                case CUT_VOLUME_F:
                    if(add) payloadLength += (parameter.getBytesCount());
                    else payloadLength -= (parameter.getBytesCount());
                    break;
                case CUT_VOLUME_R:
                    if(add) payloadLength += (parameter.getBytesCount());
                    else payloadLength -= (parameter.getBytesCount());
                    break;
                case DATE:
                    if(add) payloadLength += (parameter.getBytesCount());
                    else payloadLength -= (parameter.getBytesCount());
                    break;
                case CUT_DATE:
                    if(add) payloadLength += (parameter.getBytesCount());
                    else payloadLength -= (parameter.getBytesCount());
                    break;
                case TEMPERATURE:
                    if(add) payloadLength += (parameter.getBytesCount());
                    else payloadLength -= (parameter.getBytesCount());
                    break;
                case FLOW:
                    if(add) payloadLength += (parameter.getBytesCount());
                    else payloadLength -= (parameter.getBytesCount());
                    break;
                case ON_TIME:
                    if(add) payloadLength += (parameter.getBytesCount());
                    else payloadLength -= (parameter.getBytesCount());
                    break;
                case ERROR:
                    if(add) payloadLength += (parameter.getBytesCount());
                    else payloadLength -= (parameter.getBytesCount());
                    break;
                case ERROR_FREE_TIME:
                    if(add) payloadLength += (parameter.getBytesCount());
                    else payloadLength -= (parameter.getBytesCount());
                    break;
            }
        }
        return payloadLength;
    }

    public int countPeriod(){
        // Same formula as countAveragePeriod using the period, daysCount and hoursCount fields;
        // with daysCount 365 and hoursCount 24 it returns period unchanged.
        return (365*24)*period/(daysCount*hoursCount);
    }

    /**
     * sf must be 0 to 12 for a nonzero bitrate; at sf 13 or more the int divisor is 0 and the
     * double division returns Infinity.
     */
    public double calculatePacketDurationInSecs(int packetLen, int sf){
        // Adds the header and preamble bytes. Example: 20 bytes at sf 7 gives 38 * 8 / 32 = 9.5 s.
        double packetDur = (packetLen + headerSize + peambleSize)*8d / countBitrateForLora(sf);

        return packetDur;     //in seconds
    }

    public double calculatePacketDurationT1InSecs(int packetLen){
        // Fixed 100000 bit/s rate times a 1.5 factor, with no added header; 50 bytes give 400 /
        // 100000 * 1.5 = 0.006 s.
        double packetDur = packetLen * 8d / 100000.0 * 1.5;

        return packetDur;     //in seconds
    }

    public double calculateActiveTimePerHour(double packetDur, int  period){
        // Seconds on air per hour for one packet every period seconds; 9.5 s every 900 s gives 38
        // s. Period 0 gives Infinity since 3600d makes the division double.
        double activeTime = 3600d * packetDur / period;
        return activeTime;     //in seconds
    }

    public double calculateActiveRxTimePerHour(double packetRxDur, int  loraPeriod){
        // Same scaling for the receive window, e.g. getRxTime(7) = 0.1 s every 900 s gives 0.4 s
        // per hour.
        double activeTime = 3600d * packetRxDur / loraPeriod;
        return activeTime;     //in seconds
    }

    public double calculateAvgCurrentPerHour(double currentConsumption, double activeTimePerHour, double calculationConsumption){
        // Turns a current in A into its mean over an hour in mA, then adds the calculation
        // consumption; 0.12 A for 38 s gives 0.12 / 3600 * 38 * 1000 = 1.267.
        double avgCurrent = currentConsumption / 3600 * activeTimePerHour * 1000d + calculationConsumption;
        return avgCurrent;
    }

    public double calculateConsumptionPerYear(double avgCurrentPerHour, int workingHoursPerYear){
        // Multiplies by working hours rather than 8760, so a part-time schedule lowers the yearly
        // total; 8760 h at 1.267 gives about 11096.
        double yearConsampt = workingHoursPerYear * (avgCurrentPerHour ) ;
        return yearConsampt;
    }

    public double calculateLifeTime(double battery, double yearsConsumption){
        // Scales the yearly figure down by 1000 before dividing; 3.9 over 11096 / 1000 = 11.096
        // gives about 0.35 years, and 0 consumption gives Infinity.
        double lifeTime = battery / (yearsConsumption/1000d);
        return lifeTime;     //in years
    }

    /**
     * Counts the years until cumulative use overtakes a battery that shrinks by the discharge
     * share each year, so use that overtakes it in the first year gives 1. The result is capped at
     * 16. If yearsConsumption is 0 and discharge is 0, the loop never ends.
     */
    public int calculateLifeTimeWithDischarge(double yearsConsumption, double battery, double discharge){
        double energyConsumend = 0;
        double actBatt = battery;
        int n = 0;
        // Each pass raises the consumed total to (n + 1) years of use, then shrinks the battery,
        // and the next test compares them; with consumption 1000, battery 3.9 and discharge 0.1
        // the tests are 3.51 vs 1, 3.159 vs 2, 2.843 vs 3, giving 3. A battery of 0 or less skips
        // the loop and returns 0.
        while(actBatt > energyConsumend){
            energyConsumend = (yearsConsumption/1000d)*(n + 1);
            actBatt = actBatt * (1 - discharge);
            n++;
        }
        // The cap applies after the loop, so long lifetimes still run every iteration before being
        // cut to 16.
        if(n > 16) n = 16;
        return n;     //in years
    }
}
