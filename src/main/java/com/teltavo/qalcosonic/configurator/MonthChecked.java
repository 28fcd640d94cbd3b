/*
 * Pairs a month number with a checked flag. The number is fixed at construction, while
 * setMonthChecked can change the flag.
 */
package com.teltavo.qalcosonic.configurator;

class MonthChecked
{
    private boolean isChecked;
    private int monthNumber;

    MonthChecked(boolean isChecked, int monthNumber)
    {
        this.isChecked = isChecked;
        this.monthNumber = monthNumber;
    }

    boolean isMonthChecked()
    {
        return isChecked;
    }

    int getMonthNumber()
    {
        return monthNumber;
    }

    void setMonthChecked(boolean newState)
    {
        isChecked = newState;
    }
}
