package com.alnolix.jllt.ui.common;

/**
 * View which can receive initial information from another view.<br>
 * The {@link #injectParameter(Object)} method is called by the sender view to pass the information.
 * <p>
 */
public interface IParameterView {

  /**
   * Method to be used from another view.
   * 
   * @param parameter
   *        the object to send on the current view
   */
  void injectParameter(Object parameter);

}
