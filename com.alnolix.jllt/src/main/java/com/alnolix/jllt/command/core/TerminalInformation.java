/*
 * Models terminal information as a tree in which each node has a property name, an optional string
 * value and a set of child nodes. getProperty looks only among direct children for a matching name
 * and, by default, creates and attaches a new child when none matches. findProperty searches the
 * whole subtree and never creates nodes. New children are built by reflection from the caller's
 * runtime class, so a subclass tree stays all of one type and each subclass needs an accessible
 * no-argument constructor.
 */
package com.alnolix.jllt.command.core;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class TerminalInformation {
	/** Property name */
	protected String property;
	/** Property value */
	protected String value;
	/** Sub properties */
	protected Set<TerminalInformation> childs;

	/** Constant for the identification property */
	public static final String IDENTIFICATION = "IDENTIFICATION"; //$NON-NLS-1$
	public static final String PRODUCT_CODE = "PRODUCT_CODE"; //$NON-NLS-1$
	public static final String PROTOCOL_VERSION = "PROTOCOL_VERSION"; //$NON-NLS-1$
	public static final String APPLICATION_LIST = "APPLICATION_LIST"; //$NON-NLS-1$
	public static final String APPLICATION_CRC = "APPLICATION_CRC"; //$NON-NLS-1$

	public TerminalInformation() {
		// equals and hashCode are not overridden, so this set holds nodes by identity;
		// getProperty's lookup-before-create is what keeps one child per name.
		this.childs = new HashSet<TerminalInformation>();
	}

	public TerminalInformation getProperty(final String propertyToGet) {
		return getProperty(propertyToGet, true);
	}

	@SuppressWarnings("unchecked")
	public TerminalInformation getProperty(final String propertyToGet, boolean createIfMissing) {
		for (final Iterator<?> iterator = childs.iterator(); iterator.hasNext();) {
			final TerminalInformation info = (TerminalInformation) iterator.next();
			// A null propertyToGet throws NullPointerException here once at least one child
			// exists.
			if (propertyToGet.equals(info.property)) {
				return info;
			}
		}

		if (createIfMissing) {
			try {
				// On a reflection failure the stack trace is printed and the method falls through
				// to return null.
				final TerminalInformation child = getClass().newInstance();
				child.property = propertyToGet;
				childs.add(child);
				return child;
			}
			catch (final InstantiationException e) {
				e.printStackTrace();
			}
			catch (final IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public TerminalInformation findProperty(final String propertyToFind) {
		// Direct children are checked first, so a direct match wins over a deeper one; among
		// subtrees, the first hit follows HashSet iteration order.
		TerminalInformation result = getProperty(propertyToFind, false);
		if (result == null) {
			for (final Iterator<?> iterator = childs.iterator(); iterator.hasNext();) {
				final TerminalInformation subInfo = (TerminalInformation) iterator.next();
				result = subInfo.findProperty(propertyToFind);
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "TerminalInformation [property=" + property + ", value=" + value + "]"; //$NON-NLS-1$
	}

}
