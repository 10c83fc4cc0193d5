package com.alnolix.jllt.ui.common;

/**
 * The message icons taken from the workbench shared images (ERROR_MESSAGE, INFO_MESSAGE,
 * WARN_MESSAGE): those of {@link IconProvider}. They belong to the workbench and must not be
 * disposed.
 */
public class SharedIconProvider extends IconProvider {
}
