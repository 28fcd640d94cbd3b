/*
 * Holds a name and an integer; only the integer can be read, through value().
 */
package com.teltavo.qalcosonic.configurator;

class SFArray {
    private String sfname;
    private int sfvalue;

    SFArray(String _sfname, int _sfvalue){
        sfname = _sfname;
        sfvalue = _sfvalue;
    }

    public int value(){
        return sfvalue;
    }
}
