// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.IEsspDescriptor;

/**
 * ESSP descriptor whose minor version (from the section header) is below 11.
 */
public class EsspDescriptorV01xxFileVersion extends EsspDescriptor implements IEsspDescriptor {
}
