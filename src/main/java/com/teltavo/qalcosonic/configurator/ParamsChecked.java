/*
 * Pairs a T1Parameters value, fixed at construction, with a checked flag that can be changed
 * later.
 */
package com.teltavo.qalcosonic.configurator;

class ParamsChecked {
    private boolean isChecked;
    private T1Parameters parameter;

    ParamsChecked(boolean _isChecked, T1Parameters parameter){
        isChecked = _isChecked;
        this.parameter = parameter;
    }

    boolean isParamChecked(){
        return isChecked;
    }

    T1Parameters getParam(){ return parameter; }

    void setParamChecked(boolean _isChecked){
        isChecked = _isChecked;
    }
}
