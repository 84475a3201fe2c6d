package com.beldaza.reader.core.view.epubr.locator;

// Base class of the locators that address a position by pages:
// by percent, by relative page or by step.
public abstract class PageLocator extends Locator{
}
