/*
 * Stands in for the NGIP user-space PPP/TCP stack library (libngipcom-64.so), natives of NGIPCom and
 * NGIPSocketImpl. PPP "opens" for a running stand-in terminal device (devices/ entry whose name is
 * the serial port), records that device in <settings>/active, and closes with error DISCONNECT
 * when the device goes away, dropping the NGIP sockets then open as the stack does with its link.
 * NGIP sockets are ordinary sockets, bound and connected on 127.0.0.1
 * only, with ports mapped by "portmap" in <settings>/ngip.properties (default 6000:16000,21:2121).
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include "stubsettings.h"

#define PPP_CLOSED 0
#define PPP_OPEN 2
#define PPP_ERROR_OK 0
#define PPP_ERROR_DISCONNECT 4
#define PPP_ERROR_STOP 5

static pthread_mutex_t mtx = PTHREAD_MUTEX_INITIALIZER;
static int ppp_state = PPP_CLOSED, ppp_error = PPP_ERROR_OK, debug_level;
static char ppp_device[256], ppp_remote[64] = "127.0.0.1";
static JavaVM *jvm;
static jobject com_obj, dbg_writer;
static int watcher_started;
/* The NGIP sockets open, by descriptor */
static char ngip_socket[1024];

static void throw_(JNIEnv *env, const char *cls, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

static void throw_errno(JNIEnv *env, const char *what)
{
	char msg[256];
	snprintf(msg, sizeof msg, "%s: %s", what, strerror(errno));
	throw_(env, errno == ECONNREFUSED ? "java/net/ConnectException"
		: errno == EAGAIN || errno == EINPROGRESS ? "java/net/SocketTimeoutException"
		: errno == EADDRINUSE ? "java/net/BindException" : "java/net/SocketException", msg);
}

static jobject inet_address(JNIEnv *env, struct in_addr a)
{
	jclass cls = (*env)->FindClass(env, "java/net/InetAddress");
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "getByAddress", "([B)Ljava/net/InetAddress;");
	jbyteArray b = (*env)->NewByteArray(env, 4);
	(*env)->SetByteArrayRegion(env, b, 0, 4, (jbyte *)&a.s_addr);
	return (*env)->CallStaticObjectMethod(env, cls, m, b);
}

static void settings_file(char *buf, size_t n, const char *name)
{
	stub_home(buf, n);
	strncat(buf, name, n - strlen(buf) - 1);
}

/* Maps a port through the portmap setting, read on each call. */
static int map_port(int port)
{
	char file[1024], map[512] = "6000:16000,21:2121", *p;
	settings_file(file, sizeof file, "/ngip.properties");
	prop_get(file, "portmap", map, sizeof map);
	for (p = strtok(map, ", "); p; p = strtok(NULL, ", ")) {
		int from, to;
		if (sscanf(p, "%d:%d", &from, &to) == 2 && from == port)
			return to;
	}
	return port;
}

static void debug(JNIEnv *env, const char *msg)
{
	if (dbg_writer && debug_level > 0) {
		jclass cls = (*env)->GetObjectClass(env, dbg_writer);
		jmethodID m = (*env)->GetMethodID(env, cls, "write", "(Ljava/lang/String;)V");
		(*env)->CallVoidMethod(env, dbg_writer, m, (*env)->NewStringUTF(env, msg));
	}
}

static void notify_java(JNIEnv *env)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, com_obj), "notifyPPPCallback", "()V");
	(*env)->CallVoidMethod(env, com_obj, m);
}

static int same_name(const char *file, const char *name, void *arg)
{
	if (strcmp(name, arg))
		return 0;
	strcpy(ppp_remote, "127.0.0.1");
	prop_get(file, "remoteAddress", ppp_remote, sizeof ppp_remote);
	return 1;
}

static int device_plugged(const char *name)
{
	return devices_each(same_name, (void *)name);
}

static void remove_active(void)
{
	char file[1024];
	settings_file(file, sizeof file, "/active");
	unlink(file);
}

static void track(int fd, int open)
{
	if (fd >= 0 && fd < (int)sizeof ngip_socket)
		ngip_socket[fd] = open;
}

/* Drops the sockets open on the lost link: each is shut down (waking a blocked call) and its
 * descriptor given an unbound socket, so later calls fail, close still works and the port is free. */
static void drop_sockets(void)
{
	int fd, s;
	for (fd = 0; fd < (int)sizeof ngip_socket; fd++) {
		if (ngip_socket[fd] && (s = socket(AF_INET, SOCK_STREAM, 0)) >= 0) {
			shutdown(fd, SHUT_RDWR);
			dup2(s, fd);
			close(s);
		}
	}
}

/* Closes the link with error DISCONNECT when the open device's stand-in terminal stops (unplug). */
static void *watcher(void *arg)
{
	JNIEnv *env;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
	for (;;) {
		int unplugged;
		usleep(200000);
		pthread_mutex_lock(&mtx);
		unplugged = ppp_state == PPP_OPEN && !device_plugged(ppp_device);
		if (unplugged) {
			ppp_state = PPP_CLOSED;
			ppp_error = PPP_ERROR_DISCONNECT;
			remove_active();
			drop_sockets();
		}
		pthread_mutex_unlock(&mtx);
		if (unplugged)
			notify_java(env);
	}
	return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_alnolix_jllt_comlayer_NGIPCom_ngResolvByName(JNIEnv *env, jobject obj, jstring host)
{
	const char *h = (*env)->GetStringUTFChars(env, host, NULL);
	int local = !strcmp(h, "localhost") || !strcmp(h, "127.0.0.1");
	jobjectArray res = NULL;
	(*env)->ReleaseStringUTFChars(env, host, h);
	if (!local) {
		throw_(env, "java/net/UnknownHostException", "Only the loopback host is known to the stand-in stack");
		return NULL;
	}
	res = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/net/InetAddress"), NULL);
	(*env)->SetObjectArrayElement(env, res, 0, inet_address(env, (struct in_addr){htonl(INADDR_LOOPBACK)}));
	return res;
}

JNIEXPORT void JNICALL Java_com_alnolix_jllt_comlayer_NGIPCom_ngInit(JNIEnv *env, jobject obj, jobject cfg)
{
	(*env)->GetJavaVM(env, &jvm);
}

JNIEXPORT void JNICALL Java_com_alnolix_jllt_comlayer_NGIPCom_ngSetDebugOutput(JNIEnv *env, jobject obj, jobject writer)
{
	if (dbg_writer)
		(*env)->DeleteGlobalRef(env, dbg_writer);
	dbg_writer = writer ? (*env)->NewGlobalRef(env, writer) : NULL;
}

JNIEXPORT void JNICALL Java_com_alnolix_jllt_comlayer_NGIPCom_ngSetDebugLevel(JNIEnv *env, jobject obj, jstring module, jint level)
{
	debug_level = level;
}

JNIEXPORT void JNICALL Java_com_alnolix_jllt_comlayer_NGIPCom_ngSetPPPConfig(JNIEnv *env, jobject obj, jobject cfg)
{
}

JNIEXPORT void JNICALL Java_com_alnolix_jllt_comlayer_NGIPCom_ngStartPPP(JNIEnv *env, jobject obj, jstring serial, jstring user, jstring pass)
{
	char file[1024], msg[400];
	const char *s = (*env)->GetStringUTFChars(env, serial, NULL);
	FILE *f;
	pthread_t t;
	pthread_mutex_lock(&mtx);
	if (!device_plugged(s)) {
		pthread_mutex_unlock(&mtx);
		snprintf(msg, sizeof msg, "No stand-in terminal on %s", s);
		(*env)->ReleaseStringUTFChars(env, serial, s);
		throw_(env, "java/lang/Exception", msg);
		return;
	}
	snprintf(ppp_device, sizeof ppp_device, "%s", s);
	(*env)->ReleaseStringUTFChars(env, serial, s);
	settings_file(file, sizeof file, "/active");
	if ((f = fopen(file, "w"))) {
		fprintf(f, "%s\n", ppp_device);
		fclose(f);
	}
	ppp_state = PPP_OPEN;
	ppp_error = PPP_ERROR_OK;
	if (!com_obj)
		com_obj = (*env)->NewGlobalRef(env, obj);
	if (!watcher_started && !pthread_create(&t, NULL, watcher, NULL))
		watcher_started = 1;
	pthread_mutex_unlock(&mtx);
	snprintf(msg, sizeof msg, "PPP open on %s, remote %s\n", ppp_device, ppp_remote);
	debug(env, msg);
}

JNIEXPORT void JNICALL Java_com_alnolix_jllt_comlayer_NGIPCom_ngStopPPP(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&mtx);
	remove_active();
	ppp_state = PPP_CLOSED;
	ppp_error = PPP_ERROR_STOP;
	pthread_mutex_unlock(&mtx);
	debug(env, "PPP stopped\n");
	notify_java(env);
}

JNIEXPORT void JNICALL Java_com_alnolix_jllt_comlayer_NGIPCom_ngCheckPPPClose(JNIEnv *env, jobject obj)
{
}

JNIEXPORT jint JNICALL Java_com_alnolix_jllt_comlayer_NGIPCom_ngGetPPPState(JNIEnv *env, jobject obj)
{
	return ppp_state;
}

JNIEXPORT jint JNICALL Java_com_alnolix_jllt_comlayer_NGIPCom_ngGetPPPError(JNIEnv *env, jobject obj)
{
	return ppp_error;
}

JNIEXPORT jobject JNICALL Java_com_alnolix_jllt_comlayer_NGIPCom_ngGetPPPLocalAddress(JNIEnv *env, jobject obj)
{
	return inet_address(env, (struct in_addr){htonl(INADDR_LOOPBACK)});
}

JNIEXPORT jobject JNICALL Java_com_alnolix_jllt_comlayer_NGIPCom_ngGetPPPRemoteAddress(JNIEnv *env, jobject obj)
{
	struct in_addr a;
	if (inet_pton(AF_INET, ppp_remote, &a) != 1)
		a.s_addr = htonl(INADDR_LOOPBACK);
	return inet_address(env, a);
}

/* NGIPSocketImpl: a handle is the file descriptor + 1 (0 means none). */
#define FD(h) ((int)(h) - 1)

static struct sockaddr_in loopback(int port)
{
	struct sockaddr_in sa;
	memset(&sa, 0, sizeof sa);
	sa.sin_family = AF_INET;
	sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	sa.sin_port = htons(map_port(port));
	return sa;
}

JNIEXPORT jlong JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFSocket(JNIEnv *env, jclass cls, jboolean stream)
{
	int fd = socket(AF_INET, stream ? SOCK_STREAM : SOCK_DGRAM, 0);
	if (fd < 0)
		throw_errno(env, "socket");
	pthread_mutex_lock(&mtx);
	track(fd, 1);
	pthread_mutex_unlock(&mtx);
	return fd + 1;
}

JNIEXPORT void JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFClose(JNIEnv *env, jclass cls, jlong h)
{
	int r, e;
	if (h <= 0)
		return;
	pthread_mutex_lock(&mtx);
	track(FD(h), 0);
	r = close(FD(h));
	e = errno;
	pthread_mutex_unlock(&mtx);
	errno = e;
	if (r < 0)
		throw_errno(env, "close");
}

JNIEXPORT void JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFBind(JNIEnv *env, jclass cls, jlong h, jobject addr, jint port)
{
	struct sockaddr_in sa = loopback(port);
	int on = 1;
	/* the control port is bound again for each connection while the last one may be in TIME_WAIT */
	setsockopt(FD(h), SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
	if (bind(FD(h), (struct sockaddr *)&sa, sizeof sa) < 0)
		throw_errno(env, "bind");
}

JNIEXPORT void JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFConnect(JNIEnv *env, jclass cls, jlong h, jobject addr, jint port, jint flags, jint timeout)
{
	struct sockaddr_in sa = loopback(port);
	struct timeval tv = {timeout / 1000, (timeout % 1000) * 1000};
	setsockopt(FD(h), SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
	if (connect(FD(h), (struct sockaddr *)&sa, sizeof sa) < 0)
		throw_errno(env, "connect");
	tv.tv_sec = tv.tv_usec = 0;
	setsockopt(FD(h), SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
}

JNIEXPORT void JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFListen(JNIEnv *env, jclass cls, jlong h, jint backlog)
{
	if (listen(FD(h), backlog) < 0)
		throw_errno(env, "listen");
}

JNIEXPORT jlong JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFAccept(JNIEnv *env, jclass cls, jlong h, jint flags)
{
	int fd = accept(FD(h), NULL, NULL);
	if (fd < 0) {
		throw_errno(env, "accept");
		return 0;
	}
	pthread_mutex_lock(&mtx);
	track(fd, 1);
	pthread_mutex_unlock(&mtx);
	return fd + 1;
}

JNIEXPORT jint JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFRead(JNIEnv *env, jclass cls, jlong h, jbyteArray b, jint pos, jint sz, jint flags)
{
	char buf[65536];
	ssize_t n = recv(FD(h), buf, sz < (jint)sizeof buf ? sz : (jint)sizeof buf, 0);
	if (n < 0) {
		throw_errno(env, "recv");
		return -1;
	}
	if (n == 0)
		return sz == 0 ? 0 : -1;
	(*env)->SetByteArrayRegion(env, b, pos, n, (jbyte *)buf);
	return n;
}

JNIEXPORT jint JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFWrite(JNIEnv *env, jclass cls, jlong h, jbyteArray b, jint pos, jint sz, jint flags)
{
	char buf[65536];
	ssize_t n;
	if (sz > (jint)sizeof buf)
		sz = sizeof buf;
	(*env)->GetByteArrayRegion(env, b, pos, sz, (jbyte *)buf);
	n = send(FD(h), buf, sz, MSG_NOSIGNAL | (flags & 4 ? MSG_OOB : 0));
	if (n < 0)
		throw_errno(env, "send");
	return n;
}

JNIEXPORT void JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFShutdown(JNIEnv *env, jclass cls, jlong h, jint how)
{
	/* on a listening socket this wakes a blocked accept; ENOTCONN is not an error here */
	if (shutdown(FD(h), how) < 0 && errno != ENOTCONN)
		throw_errno(env, "shutdown");
}

/* Maps an NG option to a Linux one; kind: 0 int, 1 timeout in ms, 2 linger, 3 bytes to read. */
static int sockopt(JNIEnv *env, jint level, jint opt, int *lvl, int *name, int *kind)
{
	*kind = 0;
	if (level == 0xffff) {
		*lvl = SOL_SOCKET;
		switch (opt) {
		case 0x0004: *name = SO_REUSEADDR; return 1;
		case 0x0008: *name = SO_KEEPALIVE; return 1;
		case 0x0020: *name = SO_BROADCAST; return 1;
		case 0x0040: *name = SO_LINGER; *kind = 2; return 1;
		case 0x0080: *name = SO_OOBINLINE; return 1;
		case 0x1001: *name = SO_SNDBUF; return 1;
		case 0x1002: *name = SO_RCVBUF; return 1;
		case 0x1006: *name = SO_RCVTIMEO; *kind = 1; return 1;
		case 0x1009: *kind = 3; return 1;
		}
	} else if (level == 0x06 && opt == 0x0001) {
		*lvl = IPPROTO_TCP;
		*name = TCP_NODELAY;
		return 1;
	} else if (level == 0x04 && opt == 0x1002) {
		*lvl = IPPROTO_IP;
		*name = IP_TOS;
		return 1;
	}
	throw_(env, "java/net/SocketException", "Socket option not supported by the stand-in stack");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFGetSockOptInt(JNIEnv *env, jclass cls, jlong h, jint level, jint opt)
{
	int lvl, name, kind, v = 0;
	struct timeval tv;
	struct linger lg;
	socklen_t len;
	if (!sockopt(env, level, opt, &lvl, &name, &kind))
		return 0;
	if (kind == 3) {
		if (ioctl(FD(h), FIONREAD, &v) < 0)
			throw_errno(env, "ioctl");
		return v;
	}
	if (kind == 1) {
		len = sizeof tv;
		if (getsockopt(FD(h), lvl, name, &tv, &len) < 0)
			throw_errno(env, "getsockopt");
		return tv.tv_sec * 1000 + tv.tv_usec / 1000;
	}
	if (kind == 2) {
		len = sizeof lg;
		if (getsockopt(FD(h), lvl, name, &lg, &len) < 0)
			throw_errno(env, "getsockopt");
		return lg.l_onoff ? lg.l_linger : -1;
	}
	len = sizeof v;
	if (getsockopt(FD(h), lvl, name, &v, &len) < 0)
		throw_errno(env, "getsockopt");
	return v;
}

JNIEXPORT void JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFSetSockOptInt(JNIEnv *env, jclass cls, jlong h, jint level, jint opt, jint v)
{
	int lvl, name, kind, r;
	struct timeval tv = {v / 1000, (v % 1000) * 1000};
	struct linger lg = {v >= 0, v >= 0 ? v : 0};
	if (!sockopt(env, level, opt, &lvl, &name, &kind))
		return;
	if (kind == 3) {
		throw_(env, "java/net/SocketException", "Option is read only");
		return;
	}
	r = kind == 1 ? setsockopt(FD(h), lvl, name, &tv, sizeof tv)
		: kind == 2 ? setsockopt(FD(h), lvl, name, &lg, sizeof lg)
		: setsockopt(FD(h), lvl, name, &v, sizeof v);
	if (r < 0)
		throw_errno(env, "setsockopt");
}

static int sock_name(jlong h, int peer, struct sockaddr_in *sa)
{
	socklen_t len = sizeof *sa;
	return peer ? getpeername(FD(h), (struct sockaddr *)sa, &len) : getsockname(FD(h), (struct sockaddr *)sa, &len);
}

JNIEXPORT jobject JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFGetSockLocalAddress(JNIEnv *env, jclass cls, jlong h)
{
	struct sockaddr_in sa;
	return sock_name(h, 0, &sa) < 0 ? NULL : inet_address(env, sa.sin_addr);
}

JNIEXPORT jint JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFGetSockLocalPort(JNIEnv *env, jclass cls, jlong h)
{
	struct sockaddr_in sa;
	return sock_name(h, 0, &sa) < 0 ? -1 : ntohs(sa.sin_port);
}

JNIEXPORT jobject JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFGetSockRemoteAddress(JNIEnv *env, jclass cls, jlong h)
{
	struct sockaddr_in sa;
	return sock_name(h, 1, &sa) < 0 ? NULL : inet_address(env, sa.sin_addr);
}

JNIEXPORT jint JNICALL Java_com_alnolix_jllt_comlayer_NGIPSocketImpl_ngFGetSockRemotePort(JNIEnv *env, jclass cls, jlong h)
{
	struct sockaddr_in sa;
	return sock_name(h, 1, &sa) < 0 ? -1 : ntohs(sa.sin_port);
}
