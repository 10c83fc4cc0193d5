/*
 * Adapts a native socket handle from the Com_NG stack to Java's SocketImpl, so that a
 * java.net.Socket can run over that stack. create, accept or the listening constructor hands a
 * handle to setSocket. After that, each operation wraps its native call in retain and release,
 * which count the calls using the handle; close can then shut the connection down while a read or
 * write is still running and leave the final ngFClose to the last release. socketOption turns Java
 * option ids into a level and option number for the native get and set calls. The public accept()
 * builds a Socket around a fresh instance of this class and fills it through implAccept, which
 * reaches private Socket members by reflection.
 */
package com.alnolix.jllt.comlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

  /**
   * NGIPSocketImpl.
   * 
   * A SocketImpl implementation which use corporate Bsd stack.
   * 
   */
  public class NGIPSocketImpl extends SocketImpl {

    /**
     * Only setSocket logs, when it is handed a new handle while the current one was not closed.
     */
    private static final Logger logger = LogManager.getLogger( NGIPSocketImpl.class );

    /** Com_NG IO handle. */
    private long  iohnd     = 0;
    /**
     * Counts the owner's reference set by setSocket plus one for each call currently using iohnd;
     * the handle is closed when the count reaches 0.
     */
    private int   refCount  = 0;
    /**
     * Set by create and copied into the sockets that accept fills, so accepted sockets share the
     * listener's stream type.
     */
    private boolean isStream;
    /**
     * Starts true, so every retain fails until create or accept has supplied a handle.
     */
    private boolean closed = true;
    /**
     * Created once with the object; getInputStream and getOutputStream return these same
     * instances, and both hold this object.
     */
    private final InputStream inputStream = new NGIPSocketInputStream(this);
    private final OutputStream outputStream = new NGIPSocketOutputStream(this);

    // writing/reading Flags.
    private static final int NG_IO_NONBLOCK   = 0x0001;
    private static final int NG_IO_WAITALL    = 0x0002;
    private static final int NG_IO_OOB        = 0x0004;
    private static final int NG_IO_PEEK       = 0x0008;
    private static final int NG_IO_DONTROUTE  = 0x0010;
    private static final int NG_IO_EOR        = 0x0020;
    private static final int NG_IO_TRUNC      = 0x0040;
    private static final int NG_IO_CTRUNC     = 0x0080;
    private static final int NG_IO_BCAST      = 0x0100;
    private static final int NG_IO_MCAST      = 0x0200;

    // sockets shutdown Flags :
    private static final int NG_SHUT_RD          = 0;
    private static final int NG_SHUT_WR          = 1;
    /**
     * close passes this value when calls still hold a reference, to end a read or write in
     * progress before the last release closes the handle.
     */
    private static final int NG_SHUT_RDWR        = 2;

    // ioctlSocket Command codes and Options :
    private static final int NG_IOCTL_SOCKET       = 0xffff;
    /**
     * Levels passed as the level argument of ngFGetSockOptInt and ngFSetSockOptInt; socketOption
     * uses socket level by default, TCP level for TCP_NODELAY and IP level for the IP_ options.
     */
    private static final int NG_IOCTL_IP           = 0x04;
    private static final int NG_IOCTL_TCP          = 0x06;
    private static final int NG_IOCTL_UDP          = 0x11;
    private static final int NG_IOCTL_IPV6         = 0x29;

    /**
     * Option names at socket level, paired with NG_IOCTL_SOCKET in socketOption and available.
     */
    private static final int NG_SO_DEBUG           = 0x0001;
    private static final int NG_SO_ACCEPTCONN      = 0x0002;
    private static final int NG_SO_REUSEADDR       = 0x0004;
    private static final int NG_SO_KEEPALIVE       = 0x0008;
    private static final int NG_SO_DONTROUTE       = 0x0010;
    private static final int NG_SO_BROADCAST       = 0x0020;
    private static final int NG_SO_LINGER          = 0x0040;
    private static final int NG_SO_OOBINLINE       = 0x0080;
    private static final int NG_SO_NBIO            = 0x0100;
    private static final int NG_SO_ATMARK          = 0x0200;
    private static final int NG_SO_RECVPRIORITY    = 0x0400;
    private static final int NG_SO_SNDBUF          = 0x1001;
    private static final int NG_SO_RCVBUF          = 0x1002;
    private static final int NG_SO_SNDLOWAT        = 0x1003;
    private static final int NG_SO_RCVLOWAT        = 0x1004;
    private static final int NG_SO_SNDTIMEO        = 0x1005;
    private static final int NG_SO_RCVTIMEO        = 0x1006;
    private static final int NG_SO_ERROR           = 0x1007;
    private static final int NG_SO_TYPE            = 0x1008;
    private static final int NG_SO_NREAD           = 0x1009;
    private static final int NG_SO_NWRITE          = 0x100a;
    private static final int NG_SO_SOCKNAME        = 0x100b;
    private static final int NG_SO_PEERNAME        = 0x100c;
    private static final int NG_SO_PRIORITY        = 0x100d;

    /**
     * Option names at IP level, paired with NG_IOCTL_IP in socketOption.
     */
    private static final int NG_IP_DONTFRAG              = 0x0001;
    private static final int NG_IP_MULTICAST_LOOP        = 0x0002;
    private static final int NG_IP_NOPMTUDISC            = 0x0004;
    private static final int NG_IP_NOLLADDR              = 0x0008;
    private static final int NG_IP_RECVPKTINFO           = 0x0010;
    private static final int NG_IP_RECVTTL               = 0x0020;
    private static final int NG_IP_RECVTOS               = 0x0040;
    private static final int NG_IP_RECVDONTFRAG          = 0x0080;
    private static final int NG_IP_V6ONLY                = 0x0100;
    private static final int NG_IP_UDP_CKSUM             = 0x0200;
    private static final int NG_IP_V6_ADDR               = 0x0400;
    private static final int NG_IP_TTL                   = 0x1001;
    private static final int NG_IP_TOS                   = 0x1002;
    private static final int NG_IP_MTU                   = 0x1003;
    private static final int NG_IP_MULTICAST_TTL         = 0x1004;
    private static final int NG_IP_MULTICAST_IF          = 0x1005;
    private static final int NG_IP_ADD_MEMBERSHIP        = 0x1006;
    private static final int NG_IP_DROP_MEMBERSHIP       = 0x1007;
    private static final int NG_IP_ADD_SOURCE_MEMBERSHIP = 0x1008;
    private static final int NG_IP_DROP_SOURCE_MEMBERSHIP= 0x1009;
    private static final int NG_IP_REACHCONF             = 0x100a;
    private static final int NG_IP_PKTINFO               = 0x100b;

    private static final int NG_UDP_CHECKSUM             = 0x0001;
    /**
     * Option names at TCP level; socketOption pairs only NG_TCP_NODELAY with NG_IOCTL_TCP.
     */
    private static final int NG_TCP_NODELAY              = 0x0001;
    private static final int NG_TCP_MAXSEG               = 0x0002;
    private static final int NG_TCP_WSCALE               = 0x0003;
    private static final int NG_TCP_TIMESTAMP            = 0x0004;
    private static final int NG_TCP_SACK                 = 0x0005;
    private static final int NG_TCP_KEEP_INIT            = 0x0006;
    private static final int NG_TCP_KEEP_IDLE            = 0x0007;
    private static final int NG_TCP_KEEP_INTVL           = 0x0008;
    private static final int NG_TCP_REXMT_MAXCNT         = 0x0009;
    private static final int NG_TCP_REXMT_MAX            = 0x000a;
    private static final int NG_TCP_SOFTERROR            = 0x000b;
    private static final int NG_TCP_EXCESSREPORT         = 0x000c;

    /**
     * Operations take a reference with retain before passing iohnd to these calls; only the
     * closing paths (setSocket, close, release, finalize) use the handle without one.
     */
    private static native long      ngFSocket(boolean isStream) throws IOException;
    private static native void      ngFClose(long ioh) throws IOException ;
    private static native void      ngFBind(long ioh, InetAddress addr, int portNumber) throws IOException ;
    private static native void      ngFConnect(long ioh, InetAddress addr, int portNumber, int flags, int timeout) throws IOException ;
    private static native void      ngFListen(long ioh, int backlog) throws IOException ;
    private static native long      ngFAccept(long ioh, int flags) throws IOException ;
    private static native int       ngFRead(long ioh, byte b[], int pos, int sz, int flags) throws IOException ;
    private static native int       ngFWrite(long ioh, byte b[], int pos, int sz, int flags) throws IOException ;
    private static native void      ngFShutdown(long ioh, int how) throws IOException ;
    private static native int       ngFGetSockOptInt(long ioh, int level, int optname) throws java.net.SocketException ;
    private static native void      ngFSetSockOptInt(long ioh, int level, int optname, int v) throws java.net.SocketException ;
    private static native InetAddress ngFGetSockLocalAddress(long ioh);
    private static native int         ngFGetSockLocalPort(long ioh);
    private static native InetAddress ngFGetSockRemoteAddress(long ioh);
    private static native int         ngFGetSockRemotePort(long ioh);

    // Com_NG stack access, used for host name resolution
    private static NGIPCom net = NGIPCom.getNGIPCom();

    /**
     * Leaves the object closed with no handle; create or accept must supply one before any other
     * call, or retain throws SocketException.
     */
    public NGIPSocketImpl () {
    }

    /**
     * Opens a stream socket listening on portToListen at the wildcard address, with a backlog of
     * 50.
     */
    public NGIPSocketImpl (int portToListen) throws IOException {
        this();
        create(true);
        InetSocketAddress address = new InetSocketAddress(portToListen);
        bind(address.getAddress(), portToListen);
        listen(50);
    }

    /**
     * Gives this object a fresh native handle with a reference count of 1, which stands for the
     * owner's reference that close() later drops. Reusing an object that was never closed logs a
     * warning and closes the old handle when no call is still using it.
     */
    private synchronized void setSocket (long s, boolean isStream) throws IOException {
        if(!closed || (refCount > 0)) logger.warn("Socket is not closed");
        if(!closed && refCount == 1 && iohnd != 0) {
            try {
                ngFClose(iohnd);
            } catch (IOException e) {
            }
        }
        iohnd = s;
        this.isStream = isStream;
        refCount = 1;
        closed = false;
    }


    /**
     * Create a new NGIPSocketImpl.
     *
     * @param isStream   true to create a stream (TCP) socket
     * @throws IOException
     */
    @Override
    public void create (boolean isStream) throws IOException {
        // ngFSocket runs before setSocket, so if it throws, the object keeps its previous handle
        // and state.
        setSocket(ngFSocket(isStream), isStream);
    }

    @Override
    protected void finalize () throws Throwable {
        // close and the last release set iohnd to 0, so this only closes a handle that is still
        // open when the object is collected.
        if (iohnd != 0) ngFClose(iohnd);
        super.finalize();
    }

    /**
     * Adds a reference for a call about to use iohnd. It fails once close has run, so no new call
     * starts on a closing socket, while calls already holding a reference keep the handle until
     * they release it.
     */
    private synchronized void retain() throws SocketException {
        if(!closed) {
            refCount++;
        }
        else {
            throw new SocketException("Socket is closed") ;
        }
    }

    /**
     * Drops one reference. The call that brings the count to zero closes the handle and clears the
     * endpoint fields inherited from SocketImpl. Close errors are dropped, so only the call's own
     * result or exception reaches its caller.
     */
    private synchronized void release() {
        if(--refCount == 0) {
              // iohnd is zeroed before the native close so that finalize cannot close the same
              // handle a second time.
              long tmp = iohnd ;
              iohnd = 0 ;
              address = null; localport = 0; port = 0;
            try {
              ngFClose(tmp);
            } catch (IOException e) {
            }
              notifyAll();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if(!closed) {
            closed = true;
            refCount--;
            if(refCount > 0) {
                ngFShutdown(iohnd, NG_SHUT_RDWR) ;
            }
            else {
                long tmp = iohnd ;
                iohnd = 0 ;
                address = null; localport = 0; port = 0;
                notifyAll();
                ngFClose(tmp);
            }
        }
    }

    /**
     * Read from the socket.
     *
     * @param b   byte array to read into
     * @param off   offset in b to start writing at
     * @param len   maximum number of bytes to read
     * @exception   IOException
     */
    int read (byte b[], int off, int len) throws IOException {
        // The reference keeps iohnd from being closed during the native read; the value from
        // ngFRead is returned as is, and no flags are set.
        retain();
        try {
            return ngFRead(iohnd, b, off, len, 0x00);
        } finally {
            release();
        }
    }

    /**
     * Write to the socket.
     *
     * @param b   byte array to send from
     * @param off   offset in b to start reading at
     * @param len   maximum number of bytes to send
     * @exception   IOException
     */
    int write (byte b[], int off, int len) throws IOException {
        // Same bracketing as read: the reference keeps iohnd open during ngFWrite, whose count is
        // returned unchanged.
        retain();
        try {
            return ngFWrite(iohnd, b, off, len, 0x00) ;
        } finally {
            release();
        }
    }

    /**
     * Bind the Socket to a Address/port
     *
     * @param addr   IP address to bind to
     * @param portNumber   port to bind to
     * @exception   IOException
     */
    @Override
    public void bind (InetAddress addr, int portNumber) throws IOException {
        retain();
        try {
            ngFBind(iohnd, addr, portNumber);
            // The port is read back from the stack rather than copied from portNumber; it becomes
            // -1 if the socket was closed in between.
            localport = getSockLocalPort();
        } finally {
            release();
        }
    }


    /**
     * Connect to the address/port, then record the local and remote endpoints.
     *
     * @param addr   IP address to connect to
     * @param portNumber   port to connect to
     * @param timeout   connection timeout
     * @exception   IOException
     */
    public void connect (InetAddress addr, int portNumber, int timeout) throws IOException {
        // The endpoint fields are filled from the stack only after ngFConnect returns, so a failed
        // connect changes none of them. Each nested getter takes its own reference, so the count
        // briefly reaches 3: owner, connect and getter.
        retain();
        try {
            ngFConnect(iohnd, addr, portNumber, 0x00, timeout);
            localport = getSockLocalPort();
            port = getSockRemotePort();
            address = getSockRemoteAddress();
        } finally {
            release();
        }
    }

    /**
     * Connect to the address/port without timeout.
     *
     * @param addr   IP address to connect to
     * @param portNumber   port to connect to
     * @exception   IOException
     */
    @Override
    public void connect (InetAddress addr, int portNumber) throws IOException {
        // This form passes a timeout of 0 to ngFConnect.
        connect(addr, portNumber, 0);
    }

    @Override
    public void connect(SocketAddress addr, int timeout) throws IOException {
        // Only InetSocketAddress is accepted; any other SocketAddress type fails the cast with
        // ClassCastException.
        final InetSocketAddress inetAddr = (InetSocketAddress)addr;
        connect(inetAddr.getAddress(), inetAddr.getPort(), timeout);
    }

    @Override
    public void connect(String host, int portNumber) throws IOException {
      // Resolves through the Com_NG stack rather than InetAddress, then connects to the first
      // returned address only, with no timeout.
      InetAddress[] addrs = net.resolvByName(host);
      connect(addrs[0], portNumber, 0);
    }

    /**
     * Listen for connections.
     *
     * @param backlog  queue size
     * @exception   IOException
     */
    @Override
    public void listen (int backlog) throws IOException {
        retain();
        try {
            // backlog goes to the stack unchanged; the listening constructor passes 50.
            ngFListen(iohnd, backlog);
        } finally {
            release();
        }
    }

    /**
     * Accepts connections.
     *
     * @param s   socket which will be connected
     * @exception   IOException
     */
    @Override
    public void accept (SocketImpl s) throws IOException {
        retain();
        try {
            // s must be an NGIPSocketImpl, as this cast requires; other SocketImpl types fail with
            // ClassCastException.
            NGIPSocketImpl ngs = (NGIPSocketImpl)s;
            long sa = ngFAccept(iohnd, 0);
            // A handle of 0 from ngFAccept leaves s untouched.
            if(sa != 0) {
                try {
                    // The accepted handle takes this listener's stream type and starts in s with a
                    // reference count of 1.
                    ngs.setSocket(sa, isStream);
                }
                catch(Exception e) {
                    // If s cannot take the handle, it is closed here so it is not leaked, and the
                    // original exception is rethrown.
                    ngFClose(sa);
                    throw e;
                }
                // The endpoint fields of s are read from the new handle, not from this listener.
                ngs.localport = ngs.getSockLocalPort();
                ngs.port = ngs.getSockRemotePort();
                ngs.address = ngs.getSockRemoteAddress();
            }
        } finally {
            release();
        }
    }

    /**
     * Builds the Socket through its SocketImpl constructor, made accessible by reflection, around
     * a fresh, unconnected NGIPSocketImpl, then lets implAccept fill it. A closed listener fails
     * first with SocketException, and any reflection failure is wrapped in IOException.
     */
    public Socket accept () throws IOException {
        if(isClosed()) throw new SocketException("Socket is closed");
        Socket s = null;
        try {
            Constructor cons = Socket.class.getDeclaredConstructor(SocketImpl.class);
            cons.setAccessible(true);
            s = (Socket)cons.newInstance(new NGIPSocketImpl());
            implAccept(s);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new IOException(e);
        }
        return s;
    }

    protected final void implAccept (Socket s) throws IOException {
        NGIPSocketImpl si = null;
        try {
            Method method;
            // Gets the Socket's current impl: when it has none, setImpl is invoked to give it one;
            // otherwise reset is invoked on the existing impl.
            method = Socket.class.getDeclaredMethod("getImpl");
            method.setAccessible(true);
            si = (NGIPSocketImpl)method.invoke(s);
            if (si == null) {
                method = Socket.class.getDeclaredMethod("setImpl");
                method.setAccessible(true);
                method.invoke(s);
            } else {
                method = SocketImpl.class.getDeclaredMethod("reset");
                method.setAccessible(true);
                method.invoke(si);
            }

            // The impl is read again because setImpl may just have installed it. The Socket's impl
            // field is then set to null until the filled impl is put back below.
            method = Socket.class.getDeclaredMethod("getImpl");
            method.setAccessible(true);
            si = (NGIPSocketImpl)method.invoke(s);
            Field field = Socket.class.getDeclaredField("impl");
            field.setAccessible(true);
            field.set(s, null);
            Constructor constr = InetAddress.class.getDeclaredConstructor();
            constr.setAccessible(true);
            address = (InetAddress)constr.newInstance();
            fd = new FileDescriptor();
            // accept fills si with the new connection. With a SecurityManager installed, the
            // peer's host address and port must pass checkAccept, or the call fails.
            accept(si);
            SecurityManager security = System.getSecurityManager();
            if (security != null) {
                security.checkAccept(si.getInetAddress().getHostAddress(), si.getPort());
            }
        }
        catch(Exception e) {
            // Every failure in this block, including an IOException thrown by accept, is wrapped
            // in a new IOException.
            throw new IOException(e);
        }
        try {
            Field field = Socket.class.getDeclaredField("impl");
            field.setAccessible(true);
            // The filled impl is put back into the Socket, and postAccept is invoked on it.
            field.set(s, si);
            Method method = Socket.class.getDeclaredMethod("postAccept");
            method.setAccessible(true);
            method.invoke(s);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

  /**
   * Shutdown the input side of the socket. 
   * @throws IOException
   */
    @Override
    public void shutdownInput () throws IOException {
        retain();
        try {
            // Shuts only the read side; the handle stays open and usable for writing until close.
            ngFShutdown(iohnd, NG_SHUT_RD);
        } finally {
            release();
        }
    }

    /**
     * Shutdown the output side of the socket.
     * 
     * @throws IOException
     */
    @Override
    public void shutdownOutput () throws IOException {
        retain();
        try {
            // Shuts only the write side; reading continues until close.
            ngFShutdown(iohnd, NG_SHUT_WR);
        } finally {
            release();
        }
    }

    /**
     * Returns null instead of throwing when the socket is closed; the three getters below follow
     * the same pattern and return null or -1, which bind, connect and toString take as they are.
     */
    private InetAddress getSockLocalAddress() {
        try {
            retain();
            try {
                return ngFGetSockLocalAddress(iohnd);
            } finally {
                release();
            }
        } catch(IOException e) {}
        return null;
    }

    private int getSockLocalPort() {
        try {
            retain();
            try {
                return ngFGetSockLocalPort(iohnd);
            } finally {
                release();
            }
        } catch(IOException e) {}
        return -1;
    }

    private InetAddress getSockRemoteAddress() {
        try {
            retain();
            try {
                return ngFGetSockRemoteAddress(iohnd);
            } finally {
                release();
            }
        } catch(IOException e) {}
        return null;
    }

    private int getSockRemotePort() {
        try {
            retain();
            try {
                return ngFGetSockRemotePort(iohnd);
            } finally {
                release();
            }
        } catch(IOException e) {}
        return -1;
    }

    /**
     * Returns the current number of bytes that can be read (or skipped
     * over) from this socket without blocking by the next caller of a
     * method for this socket.
     */
    @Override
    public int available() throws IOException {
        retain();
        try {
            // The byte count comes from the socket-level NG_SO_NREAD option, not from either
            // stream.
            return ngFGetSockOptInt(iohnd, NG_IOCTL_SOCKET, NG_SO_NREAD );
        } finally {
            release();
        }
    }

    @Override
    public InputStream getInputStream () {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream () {
        return outputStream;
    }

    /**
     * Sends one byte of out-of-band data.
     */
    @Override
    public void sendUrgentData (int data) throws IOException {
        // Only the low 8 bits of data are sent, so 0x141 goes out as 0x41. The byte is written
        // with NG_IO_OOB, and any count other than 1 is reported as an IOException.
        retain();
        try {
            byte[] b = new byte[1];
            b[0] = (byte)data;
            if(ngFWrite(iohnd, b , 0, 1, NG_IO_OOB) != 1) throw new IOException();
        } finally {
            release();
        }
    }

    /**
     * These options are Boolean on the Java side; socketOption sends them as 1 or 0 and reads any
     * nonzero native value back as true.
     */
    private static boolean isBoolOption (int optId) {
        switch (optId) {
            case SocketOptions.TCP_NODELAY             :
            case SocketOptions.SO_REUSEADDR            :
            case SocketOptions.SO_KEEPALIVE            :
            case SocketOptions.IP_MULTICAST_LOOP       :
            case SocketOptions.SO_BROADCAST            :
            case SocketOptions.SO_OOBINLINE            : return true;
        }
        return false;
    }

    /**
     * Translates a SocketOptions id into a native level and option name, then sets or gets the
     * option as an int. Example: setOption(TCP_NODELAY, Boolean.TRUE) becomes
     * ngFSetSockOptInt(iohnd, NG_IOCTL_TCP, NG_TCP_NODELAY, 1), and getOption(SO_RCVBUF) returns
     * the native int wrapped in an Integer. Callers must hold a reference, as setOption and
     * getOption do.
     */
    private Object socketOption (int optId, boolean set, Object setValue)
                             throws SocketException {

        int level = NG_IOCTL_SOCKET;
        int optname;

        switch (optId) {
            case SocketOptions.SO_REUSEADDR : optname = NG_SO_REUSEADDR; break;
            case SocketOptions.SO_RCVBUF : optname = NG_SO_RCVBUF; break;
            case SocketOptions.SO_SNDBUF : optname = NG_SO_SNDBUF; break;
            // SO_BINDADDR is answered from the stack's local address and never reaches the native
            // option calls.
            case SocketOptions.SO_BINDADDR : {
                if(!set) {
                    return getSockLocalAddress();
                }
                throw new SocketException("SO_BINDADDR is get only");
            }
            case SocketOptions.SO_KEEPALIVE : optname = NG_SO_KEEPALIVE; break;
            case SocketOptions.SO_OOBINLINE : optname = NG_SO_OOBINLINE; break;
            case SocketOptions.SO_BROADCAST : optname = NG_SO_BROADCAST; break;
            case SocketOptions.TCP_NODELAY : level = NG_IOCTL_TCP; optname = NG_TCP_NODELAY; break;
            case SocketOptions.SO_LINGER : optname = NG_SO_LINGER; break;
            case SocketOptions.SO_TIMEOUT : optname = set ? NG_SO_RCVTIMEO : NG_SO_RCVTIMEO; break;
            case SocketOptions.IP_TOS : optname = NG_IP_TOS; level = NG_IOCTL_IP; break;
            // IP_MULTICAST_IF here and IP_MULTICAST_IF2 below map to the same native option.
            case SocketOptions.IP_MULTICAST_IF : level = NG_IOCTL_IP; optname = NG_IP_MULTICAST_IF; break;
            case SocketOptions.IP_MULTICAST_LOOP : level = NG_IOCTL_IP; optname = NG_IP_MULTICAST_LOOP; break;
            case SocketOptions.IP_MULTICAST_IF2 : level = NG_IOCTL_IP; optname = NG_IP_MULTICAST_IF; break;
            // Unmapped ids fail here, before any native call.
            default : throw new SocketException ("Invalid socket option");
        }

        if(set) {
            // SO_LINGER takes either type: a Boolean is sent as 0 when true and -1 when false, and
            // an Integer is sent unchanged.
            if(optId == SocketOptions.SO_LINGER) {
                if(setValue instanceof Boolean) {
                ngFSetSockOptInt(iohnd, level, optname, ((Boolean)setValue).booleanValue() ? 0 : -1);
                }
                else if(setValue instanceof Integer) {
                    ngFSetSockOptInt(iohnd, level, optname, ((Integer)setValue).intValue());
                }
                else {
                    throw new IllegalArgumentException("Invalid value for SO_LINGER");
                }
            }
            else {
                   // Other options must carry a Boolean when isBoolOption says so, and an Integer
                   // otherwise; a mismatched type fails the cast with ClassCastException before
                   // the native call.
                   ngFSetSockOptInt(iohnd, level, optname, isBoolOption(optId) ? (((Boolean)setValue).booleanValue() ? 1 : 0) : ((Integer)setValue).intValue());
            }
            return null;
        }
        // get
        int ret = ngFGetSockOptInt(iohnd, level, optname);
        // Example: a native value of 2 for SO_KEEPALIVE becomes Boolean.TRUE, while 2 for
        // SO_SNDBUF stays Integer 2.
        return isBoolOption(optId) ? (Object)new Boolean(ret != 0) : (Object)new Integer(ret);
    }

    @Override
    public void setOption(int optId, Object value) throws SocketException {
        // Holding a reference makes a closed socket fail with SocketException before socketOption
        // runs.
        retain();
        try {
            socketOption(optId, true, value);
        } finally {
            release();
        }
    }

    @Override
    public Object getOption(int optId) throws SocketException {
        retain();
        try {
            return socketOption(optId, false, null);
        } finally {
            release();
        }
    }

    /**
     * Reflects only close(): true before create, false once a handle is set, and true again as
     * soon as close has run, even while running calls still hold the handle.
     */
    public boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        // Falls back to Socket[closed] only when this retain fails. Each endpoint getter takes its
        // own reference, so values it cannot read print as null or -1.
        try {
            retain();
            try {
                return new StringBuilder("Socket[").append(getSockLocalAddress()).append(":").append(getSockLocalPort()).append("->").append(getSockRemoteAddress()).append(":").append(getSockRemotePort()).append("]").toString() ;
            } finally {
                release();
            }
        } catch(IOException e) {
            return "Socket[closed]";
        }
    }
}
