package com.ansca.corona;

/**
 * Stand-in for Corona's CoronaRuntime (Corona is not served): only a type for the listener calls.
 */
public class CoronaRuntime {
}
