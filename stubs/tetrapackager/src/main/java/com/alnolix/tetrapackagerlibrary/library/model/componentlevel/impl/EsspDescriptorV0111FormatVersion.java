// Stands in for the maker's tetrapackagerlibrary, which can't be had; values come from a
// stand-in file (format: TetraPackager).
package com.alnolix.tetrapackagerlibrary.library.model.componentlevel.impl;

import com.alnolix.tetrapackagerlibrary.library.model.componentlevel.IEsspDescriptor;

/**
 * ESSP descriptor whose minor version (from the section header) is 11 or more.
 */
public class EsspDescriptorV0111FormatVersion extends EsspDescriptor implements IEsspDescriptor {
}
