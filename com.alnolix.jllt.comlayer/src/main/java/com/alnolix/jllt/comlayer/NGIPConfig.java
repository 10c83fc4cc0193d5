/*
 * Holds buffer and table sizes, with defaults, that NGIPCom.init passes to the native stack.
 */
package com.alnolix.jllt.comlayer;

public class NGIPConfig
{
	public int netBufInpqMax = 16;
	public int netBufPoolSize = 256000;
	public int ipSockMax = 32;
	public int ipMultiMax = 64;
	public int ipDestMax = 64;
	public int ipRouteMax = 8;
	public int rslvQueryMax = 16;
	public int rslvCacheMax = 64;
	public int pppOutqMax = 16;
}
