/*
 * Stand-in for the statistics SDK's upload option (com.cs.statistic.beans.OptionBean): an option
 * code and its value, as the project passes them.
 */
package com.cs.statistic.beans;

public class OptionBean {
    private final int code;
    private final Object value;

    public OptionBean(int code, Object value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public String toString() {
        return code + ":" + value;
    }
}
