/*
 * Checked exception for configuration errors; init(msg) is a static shortcut for the message-only
 * constructor.
 */
package com.bririvo.excetption;

public class ConfigException extends Exception {

    public ConfigException(String msg) {
        super(msg);
    }

    /**
     * The no-argument form leaves the message null.
     */
    public ConfigException() {
    }

    public ConfigException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    public static ConfigException init(String msg){
        return new ConfigException(msg);
    }
}
