/*
 * Pairs a command's display name with its integer code, both public and mutable.
 */
package com.teltavo.qalcosonic.configurator;

class CommandToSend {
    public String name;
    public int commandCode;

    CommandToSend(String name, int commandCode){
        this.name = name;
        this.commandCode = commandCode;
    }
}
