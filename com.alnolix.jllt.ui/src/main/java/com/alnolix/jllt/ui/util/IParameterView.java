package com.alnolix.jllt.ui.util;

/**
 * {@link IParameterView} is the interface implemented by views
 * that handle the transmission of a parameter.
 *
 */
public interface IParameterView {
    /**
     * Inject the desired object as parameter.
     *
     * @param param the parameter
     */
    void injectParameter(Object param);
}
