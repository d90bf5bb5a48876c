package com.solrelio.fsm.stateprocessor;

/**
 * Timeouts in milliseconds for the enter, processing and exit phases; zero or less means none.
 */
public class ProcessingTimeout {

    long enterTimeout;
    long processTimeout;
    long exitTimeout;

    public ProcessingTimeout(long enterTimeout, long processTimeout, long exitTimeout) {
        this.enterTimeout = enterTimeout;
        this.processTimeout = processTimeout;
        this.exitTimeout = exitTimeout;
    }
}
