package com.renrilia.xscript.dom;

/**
 * Stand-in for the host framework: a document that a script works on.
 */
public interface XsObject {
}
