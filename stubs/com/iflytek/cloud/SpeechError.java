/*
 * Stand-in for the iFlytek recogniser's error.
 */
package com.iflytek.cloud;

public class SpeechError {

    private final String description;

    public SpeechError(String description) {
        this.description = description;
    }

    /**
     * The withCode argument is ignored in this stub, which always returns the bare description;
     * iFlytek's version appends the error code when it is true.
     */
    public String getPlainDescription(boolean withCode) {
        return description;
    }
}
