package pl.mc.hazam.multiworldmanager.configuration;

/** A configuration file or edit that cannot be used; the message says where and why. */
public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
