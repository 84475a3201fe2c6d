package com.beldaza.reader.core.view.epubr.target;

/**
 * Base class of the navigation targets.
 *
 */
public abstract class Target {
}
