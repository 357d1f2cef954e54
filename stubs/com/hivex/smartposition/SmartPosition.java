// Stand-in for Hivex's SmartPosition (not served by any registry).
package com.hivex.smartposition;

public class SmartPosition {
    public enum Mode { PASSIVE }
}
