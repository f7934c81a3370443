/*
 * Lists the three probe activity modes: OFF, ON and AUTO.
 */
package com.alvero.api;

public enum ProbeActivityMode {
    OFF,
    ON,
    AUTO
}
