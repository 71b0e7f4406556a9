package com.renrirel.knownuggetssdk.views;

/**
 * Base of the views' presenter and model contracts: destroy() lets go of what the part holds
 * (its view, its model, its listeners) when the screen goes away.
 */
public interface IBase {
    void destroy();
}
