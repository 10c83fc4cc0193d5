package com.alnolix.jllt.comlayer;

import java.net.InetAddress;

/**
 * Configuration of PPP stack
 */
public class PPPConfig{
    /**
     * Device baud speed (default is 128000).
     */
    public int devSpeed =  128000 ;
    /**
     * Activate hardware flow control.
     */
    public boolean devRtsCts = false;
    /**
     * Use modem signal.
     */
    public boolean devModem = false;

    /**
     * LCP maximum negociation retries  (default is 1).
     */
    public int restartMax = 1;

    /**
     * <tt>true</tt> if echo LCP is activated.   
     */
    public boolean echo = true;
    /**
     * Period of echo in seconds.
     */
    public int echoPeriod = 10;
    /**
     * Echo failed retiries.
     */
    public int echoMax = 3;

    // LCP
  
    /**
     * Activate magic Number  (Default : <b>true</b>). 
     * Magic number is a random generated number used to detect ghost or lloped connections. 
     * In case you desactivate magic number and echo packet, 
     * you must consider that there is a  risk having no PPP protocol errors if ghost connexion are established.  
     */
    public boolean lcpMagic = true;
    /**
     * Activate address compression  (Default : <b>true</b>). 
     */
    public boolean lcpAComp = true;
  
    /**
     * Activate protocol compression  (Default : <b>true</b>). 
     */
    public boolean lcpPComp = true;
  
    /** Activate the async character map. */
    public boolean lcpAsync = true;
    /**
     * Async Character map is a bit mask of character to be transmitted with the ASCII escape sequence as defined in RFC1662
     */
    public long lcpAsyncMap = 0;

     // IPCP
    /**
     * Accept local negociation. 
     * <li>{@link #ipcpLocalAddress} = <tt>null</tt> and 
     *     {@link #ipcpAcceptLocal} = <tt>true</tt> 
     * means to trust the peer(default)
     * <li>{@link #ipcpLocalAddress} <b>not</b> set and 
     * {@link #ipcpAcceptLocal} = <tt>false</tt>  
     * means the peer must propose address
     * <li>{@link #ipcpLocalAddress} set and
     * {@link #ipcpAcceptLocal} = <tt>false</tt>
     * means that the peer must give the exact value.
     */
    public boolean ipcpAcceptLocal = true;
    /**
     * Desired IP addres. 
     * <li>{@link #ipcpLocalAddress} = <tt>null</tt> and 
     *     {@link #ipcpAcceptLocal} = <tt>true</tt> 
     * means to trust the peer(default)
     * <li>{@link #ipcpLocalAddress}  <b>not</b> set and 
     * {@link #ipcpAcceptLocal} = <tt>false</tt>  
     * means the peer must propose address
     * <li>{@link #ipcpLocalAddress} set and
     * {@link #ipcpAcceptLocal} = <tt>false</tt>
     * means that the peer must give the exact value.
     */
    public InetAddress ipcpLocalAddress = null;

  /**
   * Accept remote negociation. 
   * <li>{@link #ipcpRemoteAddress} = <tt>null</tt> and 
   *     {@link #ipcpAcceptRemote} = <tt>true</tt> 
   * means to trust peer gateway
   * <li>{@link #ipcpRemoteAddress}  <b>not</b> set and 
   * {@link #ipcpAcceptRemote} = <tt>false</tt> 
   * means the peer must propose its adress (gateway)
   * <li>{@link #ipcpRemoteAddress} set and
   * {@link #ipcpAcceptRemote} = <tt>false</tt>
   * means that the peer must give the exact gateway address 
   * (thanks to its default gateway option).
   */
  public boolean ipcpAcceptRemote = true;

  /**
   * Desired peer address. 
   * <li>{@link #ipcpRemoteAddress} = <tt>null</tt> and 
   *     {@link #ipcpAcceptRemote} = <tt>true</tt> 
   * (default) means don't care and see what the peer propose 
   * (interesting feature when using NAT)
   * <li>{@link #ipcpRemoteAddress}  <b>not</b> set and 
   * {@link #ipcpAcceptRemote} = <tt>false</tt>  
   * means the peer must propose address
   * <li>{@link #ipcpRemoteAddress} set and
   * {@link #ipcpAcceptRemote} = <tt>false</tt>
   * means that the peer must give the exact gateway address 
   * (thanks to its default gateway)
   */
  public InetAddress ipcpRemoteAddress = null;

  /**
   * Accept primary DNS negociation with the peer.
   * <i>(Default:true)</i>
   * <li>{@link #ipcpDns1Address} = <tt>null</tt>
   * and {@link #ipcpDns1} = <tt>true</tt> ,
   * you don't want to use a specific DNS 
   * and will accept what the peer grant you.
   * <li>{@link #ipcpDns1Address} set and {@link #ipcpDns1} = <tt>false</tt>,
   * you want to grant a specific primary DNS and don't expect different address 
   * from the peer.
   */
  public boolean ipcpDns1 = true;
  /**
   * Expected primary DNS address.
   * <li>{@link #ipcpDns1Address} = <tt>null</tt>
   * and {@link #ipcpDns1} = <tt>true</tt> ,
   * you don't want to use a specific DNS 
   * and will accept what the peer grant you.
   * <li>{@link #ipcpDns1Address} set and {@link #ipcpDns1} = <tt>false</tt>,
   * you want to grant a specific primary DNS and don't expect different address 
   * from the peer.
   */
  public InetAddress ipcpDns1Address = null;

  /**
   * Accept secondary DNS negociation with the peer.
   * <i>(Default:true)</i>
   * <li>{@link #ipcpDns2Address} = <tt>null</tt>
   * and {@link #ipcpDns2} = <tt>true</tt> ,
   * you don't want to use a specific DNS 
   * and will accept what the peer grant you.
   * <li>{@link #ipcpDns2Address} set and {@link #ipcpDns2} = <tt>false</tt>,
   * you want to grant a specific secondary DNS and don't expect different address 
   * from the peer.
   */
  public boolean ipcpDns2 = true;
  /**
   * Expected secondary DNS address.
   * <li>{@link #ipcpDns2Address} = <tt>null</tt>
   * and {@link #ipcpDns2} = <tt>true</tt> 
   * (default value),
   * you don't want to use a specific DNS 
   * and will accept what the peer grant you.
   * <li>{@link #ipcpDns2Address} set and {@link #ipcpDns2} = <tt>false</tt>,
   * you want to grant a specific secondary DNS and don't expect different address 
   * from the peer.
   */
  public InetAddress ipcpDns2Address = null;


  /**
   * VJ (Van Jacobson) header compression (Default : <b>true</b>). 
   */
  public boolean ipcpVJComp = true;

  
}
