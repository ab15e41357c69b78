package settings;

/** GLOBAL sends all traffic through the proxy; SMART follows the conf's routing rules. */
public enum ProxyMode { GLOBAL, SMART }
