package com.solrelio.srmanager.grammar;

/** How often a grammar item's phrase repeats. */
public enum ESGRepeatType {
    /** Exactly once. */
    RT_One
}
