package com.k15t.scroll.acrolinx.model.check;

import org.apache.commons.lang3.StringUtils;

/**
 * The quality status of a checked document, as the Acrolinx server reports it.
 */
public enum DocumentStatus {

    RED, YELLOW, GREEN;

    /**
     * Gives null for a blank or unknown value; case is ignored.
     */
    public static DocumentStatus parse(String value) {
        for (DocumentStatus status : values()) {
            if (status.name().equalsIgnoreCase(StringUtils.trim(value))) {
                return status;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
