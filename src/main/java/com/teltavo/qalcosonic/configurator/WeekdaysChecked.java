/*
 * Pairs a day number, fixed at construction, with a checked flag that can be changed later; the
 * number's range is not checked.
 */
package com.teltavo.qalcosonic.configurator;

class WeekdaysChecked {
    private boolean isChecked;
    private int dayNumber;

    WeekdaysChecked(boolean _isChecked, int _dayNumber){
        isChecked = _isChecked;
        dayNumber = _dayNumber;
    }

    boolean isWeekdayChecked(){
        return isChecked;
    }

    int getWeekday(){ return dayNumber; }

    void setWeekdayChecked(boolean _isChecked){
        isChecked = _isChecked;
    }
}
