package com.alnolix.jllt.comlayer;

/**
 * Callback called by NG PPP stack on event.
 */
 public interface PPPCallback {
    /**
     * PPP At least up/down event
     */
    public void pppEvent();
}
