package com.renrilia.xscript;

/**
 * Stand-in for the host framework: watches a script run. The stand-in calls nothing on it.
 */
public interface ExecuteWatcher {
}
