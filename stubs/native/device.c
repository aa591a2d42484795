/*
 * device.c - stand-in for the receiver's native JNI library "device" (libdevice.so).
 *
 * The real library is loaded by System.loadLibrary("device") from
 * com.lanlanix.device.JniImp and com.lanlanix.device.util.AttachmentNative. It cannot be had, so
 * this file implements the same native methods over a small, documented, plain-text protocol so
 * the Kotlin code can be exercised (e.g. under Robolectric on a desktop JVM). It is NOT the real
 * receiver protocol; it is an independent stand-in.
 *
 * Build (x86-64 or Arm, C11, no other dependencies):
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libdevice.so device.c -lm
 *
 * JniImp is a Kotlin `object`, so its natives are instance methods on JniImp.INSTANCE; the same
 * holds for the private natives of the AttachmentNative object.
 *
 * ============================================================================================
 * RECEIVER -> LIBRARY  (bytes given to JniImp.injectData, text given to JniImp.injectNmea)
 * ============================================================================================
 * injectData() is a byte stream: items may be split across calls and one call may carry several
 * items; partial items are buffered until complete. Bytes that start no item are skipped.
 *
 *   RTCM3 frame  0xD3, 6 zero bits + 10-bit length L, L payload bytes, 3-byte CRC-24Q.
 *                Only frames with a correct CRC are accepted -> DeviceListener.onRTCMReceive(frame).
 *   Text line    '$' ... '\n' (a '\r' before the '\n' is optional). Bytes >= 0x80 (UTF-8) are
 *                allowed inside a line; a control byte or a second '$' before the '\n' ends the
 *                broken line without using it. An optional NMEA checksum "*hh" at the end is
 *                checked; a line with a wrong checksum is dropped. Lines longer than 4096 bytes
 *                are dropped.
 * injectNmea(text, length) takes whole sentences: the first `length` chars of text (all of it if
 * length < 0 or too large) are split at '$', CR and LF; each piece starting with '$' is a line.
 *
 * Custom lines (handled here and NOT passed to onNMEAReceive):
 *   $INFO,model,deviceId,nameZH,nameEN,serial,firmware,hardware
 *                -> onDeviceInfoReceive(new DeviceInfo(7 strings)); missing fields are "".
 *   $BAT,percent,charging(0|1)        -> onBatteryInfoReceive(percent, charging != 0)
 *   $LASER,0|1                        -> onLaserStatusReceive(value != 0)
 *   $IMU,f1,...,f13                   -> onIMUReceive(float[max(13, count)]), missing = 0
 *   $IMUF,n,t1..tn,ax1..axn,ay1..ayn,az1..azn,gx1..gxn,gy1..gyn,gz1..gzn
 *                -> onIMUFixedUpdateReceive(int[n], float[n] x 6); lines with too few fields
 *                   are dropped.
 *   $SFR,hex                          -> onSFRReceive(bytes decoded from hex)
 *   $ACCOUNT,ip,port,base64(user:password),mount,mode
 *                -> onAccountReceive(ip, port, base64, mount, mode) (Base64 passed as is).
 *   $NTRIP,text                       -> onNtripResponse(text) (everything after "$NTRIP,")
 *   $PACK[,i,j,...]                   -> PackListener.onPackCallback(int[] {i, j, ...});
 *                                        "$PACK" alone gives an empty array (all packs accepted).
 *
 * Every other '$' line is treated as NMEA and passed to onNMEAReceive(bytes) as "$...\r\n"
 * (always terminated by CR LF). In addition:
 *   xxGGA -> onLocationReceive(new WLocation("gps")) with
 *            latitude/longitude  ddmm.mmmm / dddmm.mmmm -> degrees, S and W negative (0 if empty)
 *            altitude            MSL altitude (field 9), as NmeaHub does for GGA
 *            altitudeCorr        geoid separation (field 11); ellipsoidal h = altitude + altitudeCorr
 *            fixStatus           fix quality (field 6)     nSatsInUse  field 7
 *            refreshHDOP         field 8 (only if present)  diffAge     field 13 (0 if empty)
 *            utc                 "HHMMSS" (first 6 chars of field 1)
 *            time                today's UTC date (system clock) + GGA time of day, ms since 1970
 *            nSatsInView         sum over systems of the GSV "satellites in view" seen since the
 *                                previous GGA (only set when some GSV was seen)
 *            refreshPDOP/VDOP    from the last GSA (only if seen)
 *            A location is sent for every GGA, also without a fix (fixStatus 0, lat/lon 0).
 *            After startBDPA, every GGA with fix quality > 0 is also answered with an RTCM 1005
 *            frame for its position (h = MSL + separation) sent through onDataReceive.
 *   xxGSA -> remembers the PRNs used per system (talker GP/GL/GA/GQ/GB|BD, or GN with NMEA 4.10
 *            system id 1=GPS 2=GLONASS 3=Galileo 4=BDS 5=QZSS) and PDOP/VDOP. Sets are renewed
 *            with each epoch (an epoch starts at a GGA).
 *   xxGSV -> onSatelliteReceive(java.util.ArrayList<int[]>), one list per GSV sentence, one record
 *            per satellite: {system, 1, used, elevation, azimuth, prn, snr, band}
 *            system: GP=0 GL=1 GA=2 GQ=3 GB/BD=4 (other talkers: no list);
 *            used: 1 if the PRN is in the current GSA set of that system, else 0;
 *            band: the NMEA 4.10 signal id (last field) when present and 1..15, else 1
 *            (the NMEA signal ids match the band codes DeviceEventRouter decodes); empty
 *            elevation/azimuth/snr give 0.
 *
 * ============================================================================================
 * LIBRARY -> RECEIVER  (all handed to DeviceListener.onDataReceive(byte[]))
 * ============================================================================================
 * Text fields are sent as UTF-8 with CR and LF removed; every line ends with CR LF.
 *   setCommand(bytes)              the bytes unchanged (nothing for an empty array)
 *   setRate(rate, flag)            $SETRATE,rate
 *   setMXRate(rate)                $SETMXRATE,rate
 *   setSFRRate(rate)               $SETSFR,rate
 *   setIMURate(rate)               $SETIMU,rate
 *   setLaserStatus(open)           $SETLASER,1|0
 *   setRTCMStatus(type, open)      $SETRTCM,type,1|0
 *   setRTCMWhitelist(type, open)   $RTCMWL,type,1|0
 *   setNMEAEnable(type, enable)    $SETNMEA,type,1|0          (type as given, e.g. "**GGA")
 *   setNtripConfig(ip,port,mount,account,mode)  $SETNTRIP,ip,port,mount,account,mode (null = "")
 *   closeDeviceNtrip()             $CLOSENTRIP
 *   sendCheckFW()                  $CHECKFW
 *   refreshDeviceInfo()            $GETINFO
 *   setDeviceId(sn, id)            $SETID,sn,id
 *   injectFixData(bytes)           the correction bytes unchanged (raw RTCM), nothing if empty
 *   injectEphemeris(data, ...)     data unchanged (time/position/id are ignored)
 * Correction framing is "raw bytes unchanged": getFixData(data) returns a copy of data (null for
 * empty/null data); getFixDataList(data, size) returns an ArrayList<byte[]> of consecutive chunks
 * of at most `size` bytes (one chunk if size <= 0; empty list for empty data).
 *
 * ============================================================================================
 * OTHER FUNCTIONS
 * ============================================================================================
 *   getRTCMType(src)          int[] of the message numbers (first 12 payload bits) of every
 *                             CRC-valid RTCM3 frame in src, in order; empty array if none.
 *   parseStationLocation(d)   last CRC-valid 1005/1006 frame in d -> double[]{latitude deg,
 *                             longitude deg, ellipsoidal height m} (WGS84, antenna reference
 *                             point; the 1006 antenna height is not added); null if none.
 *   setLocation(lat, lng, h)  one RTCM 1005 frame (25 bytes: station id 0, ITRF year 0,
 *                             GPS/GLONASS/Galileo bits 1, reference-station bit 0, ECEF from
 *                             WGS84 lat/lng/ellipsoidal h at 0.1 mm); null for non-finite input.
 *   update(path, version)     firmware packs, Object[] of byte[] (never null entries):
 *                               pack 0:     "$UPDATE,version,fileSize,count,crc32hex\r\n"
 *                               pack i>=1:  "$UPD,i,count,len," + len raw file bytes + "\r\n"
 *                             count = number of 1024-byte data packs (last one may be shorter);
 *                             $PACK indices refer to these array indices. An unreadable file
 *                             gives an empty array.
 *   startBDPA(...)            arguments ignored; turns on the GGA -> 1005 answer described above
 *                             (until removeListener).
 *   setDeviceCallback(l)      keeps a global ref to l (any DeviceListener; methods are looked up
 *                             on its class). null behaves like removeListener.
 *   removeListener()          drops the DeviceListener and the BDPA mode.
 *   setPackCallback(l)        keeps a global ref to the PackListener (null drops it).
 *
 * AttachmentNative:
 *   startNative()    marks the monitor running (the receiver-data clock is not reset).
 *   updateNative()   sleeps ~100 ms, then calls onAttachmentStateUpdate(state, score) on the
 *                    AttachmentNative object: (100, 100.0) if injectData/injectNmea received
 *                    data in the last 2 s, else (3, 0.0) = data lost.
 *   stopNative()     marks the monitor stopped.
 *
 * Threads: callbacks run on the thread that called in (no attaching). Listener refs, the BDPA
 * flag, the receive clock and NMEA state are guarded by one pthread mutex that is never held
 * while Java code runs; the injectData reassembly buffer has its own mutex. If a Java callback
 * throws, the remaining items of that call are still delivered and the first exception is
 * rethrown when the native method returns.
 */

#define _POSIX_C_SOURCE 200809L

#include <jni.h>

#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define LOCATION_PROVIDER "gps"
#define MAX_LINE 4096
#define RX_BUF_MAX 65536
#define PACK_SIZE 1024
#define NSYS 5
#define MAX_USED 64
#define DATA_FRESH_MS 2000

/* ------------------------------------------------------------------------------------------ */
/* Shared state                                                                                 */
/* ------------------------------------------------------------------------------------------ */

enum {
    M_INFO, M_LOCATION, M_SATELLITE, M_LASER, M_BATTERY, M_RTCM, M_NMEA, M_SFR, M_IMU, M_IMUF,
    M_DATA, M_ACCOUNT, M_NTRIP, M_COUNT
};

static const struct { const char *name, *sig; } k_dev_methods[M_COUNT] = {
    [M_INFO] = {"onDeviceInfoReceive", "(Lcom/lanlanix/device/bean/DeviceInfo;)V"},
    [M_LOCATION] = {"onLocationReceive", "(Lcom/lanlanix/device/bean/WLocation;)V"},
    [M_SATELLITE] = {"onSatelliteReceive", "(Ljava/util/List;)V"},
    [M_LASER] = {"onLaserStatusReceive", "(Z)V"},
    [M_BATTERY] = {"onBatteryInfoReceive", "(IZ)V"},
    [M_RTCM] = {"onRTCMReceive", "([B)V"},
    [M_NMEA] = {"onNMEAReceive", "([B)V"},
    [M_SFR] = {"onSFRReceive", "([B)V"},
    [M_IMU] = {"onIMUReceive", "([F)V"},
    [M_IMUF] = {"onIMUFixedUpdateReceive", "([I[F[F[F[F[F[F)V"},
    [M_DATA] = {"onDataReceive", "([B)V"},
    [M_ACCOUNT] = {"onAccountReceive",
                   "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;I)V"},
    [M_NTRIP] = {"onNtripResponse", "(Ljava/lang/String;)V"},
};

typedef struct {
    unsigned epoch;                 /* incremented at each GGA */
    unsigned used_epoch[NSYS];      /* epoch in which used[s] was last renewed */
    int used[NSYS][MAX_USED];
    int nused[NSYS];
    int inview[NSYS];               /* max GSV "in view" per system since the last GGA */
    int inview_seen;
    double pdop, vdop;
    int have_pdop, have_vdop;
} NmeaState;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;   /* everything below */
static jobject g_dev;                     /* global ref to the DeviceListener */
static jmethodID g_dev_mid[M_COUNT];
static jobject g_pack;                    /* global ref to the PackListener */
static jmethodID g_pack_mid;
static int g_bdpa;
static int64_t g_last_rx_ms = -1;         /* monotonic time of the last injected data */
static int g_att_running;
static NmeaState g_nmea;

static pthread_mutex_t g_rx_lock = PTHREAD_MUTEX_INITIALIZER; /* injectData buffer */
static uint8_t *g_rx;
static size_t g_rx_len, g_rx_cap;

/* First exception thrown by a Java callback during the current native call (global ref). */
static _Thread_local jthrowable t_exc;

/* ------------------------------------------------------------------------------------------ */
/* Small helpers                                                                                */
/* ------------------------------------------------------------------------------------------ */

static int64_t mono_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int64_t wall_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void mark_rx(void)
{
    pthread_mutex_lock(&g_lock);
    g_last_rx_ms = mono_ms();
    pthread_mutex_unlock(&g_lock);
}

typedef struct {
    char *p;
    size_t n, cap;
    int oom;
} Buf;

static void buf_put(Buf *b, const void *d, size_t n)
{
    if (b->oom) return;
    if (b->n + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 64;
        while (cap < b->n + n + 1) cap *= 2;
        char *p = realloc(b->p, cap);
        if (!p) { b->oom = 1; return; }
        b->p = p;
        b->cap = cap;
    }
    if (n) memcpy(b->p + b->n, d, n);
    b->n += n;
    b->p[b->n] = '\0';
}

static void buf_puts(Buf *b, const char *s) { buf_put(b, s, strlen(s)); }

static void buf_printf(Buf *b, const char *fmt, ...)
{
    char tmp[256];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    if ((size_t)n >= sizeof tmp) n = (int)sizeof tmp - 1;
    buf_put(b, tmp, (size_t)n);
}

/* Appends a text field without CR/LF. */
static void buf_field(Buf *b, const char *s)
{
    if (!s) return;
    for (; *s; s++)
        if (*s != '\r' && *s != '\n') buf_put(b, s, 1);
}

static int hexval(int c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* ------------------------------------------------------------------------------------------ */
/* JNI helpers                                                                                  */
/* ------------------------------------------------------------------------------------------ */

/* Moves a pending exception into t_exc (keeping only the first one). */
static void exc_catch(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env)) return;
    jthrowable e = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    if (e) {
        if (!t_exc) t_exc = (*env)->NewGlobalRef(env, e);
        (*env)->DeleteLocalRef(env, e);
    }
}

/* Clears a pending exception without keeping it (optional lookups). */
static void exc_ignore(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

#define ENTER() jthrowable saved_exc_ = t_exc; t_exc = NULL
#define LEAVE() exc_leave(env, saved_exc_)

static void exc_leave(JNIEnv *env, jthrowable saved)
{
    exc_catch(env);
    jthrowable e = t_exc;
    t_exc = saved;
    if (e) {
        (*env)->Throw(env, e);
        (*env)->DeleteGlobalRef(env, e);
    }
}

/* UTF-8 bytes of a Java string (malloc'd, NUL-terminated), or NULL. */
static char *jstr_utf8(JNIEnv *env, jstring s, size_t *len_out)
{
    if (len_out) *len_out = 0;
    if (!s) return NULL;
    char *out = NULL;
    jclass sc = (*env)->GetObjectClass(env, s);
    jmethodID gb = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray arr = (gb && cs) ? (*env)->CallObjectMethod(env, s, gb, cs) : NULL;
    exc_catch(env);
    if (arr) {
        jsize n = (*env)->GetArrayLength(env, arr);
        out = malloc((size_t)n + 1);
        if (out) {
            (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)out);
            out[n] = '\0';
            if (len_out) *len_out = (size_t)n;
        }
        (*env)->DeleteLocalRef(env, arr);
    }
    if (cs) (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, sc);
    return out;
}

/* new String(bytes, "UTF-8"); invalid UTF-8 becomes replacement characters. */
static jstring new_jstr(JNIEnv *env, const char *s, size_t n)
{
    jstring res = NULL;
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)n);
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    if (arr && sc && cs) {
        if (n) (*env)->SetByteArrayRegion(env, arr, 0, (jsize)n, (const jbyte *)s);
        jmethodID ctor = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
        if (ctor) res = (*env)->NewObject(env, sc, ctor, arr, cs);
    }
    exc_catch(env);
    if (arr) (*env)->DeleteLocalRef(env, arr);
    if (sc) (*env)->DeleteLocalRef(env, sc);
    if (cs) (*env)->DeleteLocalRef(env, cs);
    return res;
}

static jstring new_jstr0(JNIEnv *env, const char *s) { return new_jstr(env, s, strlen(s)); }

static jbyteArray new_bytes(JNIEnv *env, const void *p, size_t n)
{
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)n);
    if (!arr) { exc_catch(env); return NULL; }
    if (n) (*env)->SetByteArrayRegion(env, arr, 0, (jsize)n, (const jbyte *)p);
    return arr;
}

/* Copies a Java byte[] into malloc'd memory (non-NULL even for length 0 unless OOM). */
static uint8_t *get_bytes(JNIEnv *env, jbyteArray a, size_t *n)
{
    *n = 0;
    if (!a) return NULL;
    jsize len = (*env)->GetArrayLength(env, a);
    uint8_t *p = malloc(len ? (size_t)len : 1);
    if (!p) return NULL;
    if (len) (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)p);
    *n = (size_t)len;
    return p;
}

/* Local ref to the DeviceListener if it implements method `which`, else NULL. */
static jobject dev_get(JNIEnv *env, int which, jmethodID *mid)
{
    jobject o = NULL;
    pthread_mutex_lock(&g_lock);
    if (g_dev && g_dev_mid[which]) {
        o = (*env)->NewLocalRef(env, g_dev);
        *mid = g_dev_mid[which];
    }
    pthread_mutex_unlock(&g_lock);
    return o;
}

static int dev_has(int which)
{
    pthread_mutex_lock(&g_lock);
    int r = g_dev && g_dev_mid[which];
    pthread_mutex_unlock(&g_lock);
    return r;
}

static void dev_drop(JNIEnv *env)
{
    pthread_mutex_lock(&g_lock);
    jobject old = g_dev;
    g_dev = NULL;
    memset(g_dev_mid, 0, sizeof g_dev_mid);
    g_bdpa = 0;
    pthread_mutex_unlock(&g_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

/* Calls a byte[] method (onRTCMReceive, onNMEAReceive, onSFRReceive, onDataReceive). */
static void cb_bytes(JNIEnv *env, int which, const void *p, size_t n)
{
    jmethodID mid;
    jobject o = dev_get(env, which, &mid);
    if (!o) return;
    jbyteArray arr = new_bytes(env, p, n);
    if (arr) {
        (*env)->CallVoidMethod(env, o, mid, arr);
        exc_catch(env);
        (*env)->DeleteLocalRef(env, arr);
    }
    (*env)->DeleteLocalRef(env, o);
}

/* Hands bytes to the receiver (DeviceListener.onDataReceive). */
static void send_to_receiver(JNIEnv *env, const void *p, size_t n)
{
    if (n) cb_bytes(env, M_DATA, p, n);
}

static void send_buf_line(JNIEnv *env, Buf *b)
{
    buf_puts(b, "\r\n");
    if (!b->oom) send_to_receiver(env, b->p, b->n);
    free(b->p);
}

static void send_linef(JNIEnv *env, const char *fmt, ...)
{
    char tmp[256];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp - 2, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    if ((size_t)n > sizeof tmp - 3) n = (int)sizeof tmp - 3;
    tmp[n++] = '\r';
    tmp[n++] = '\n';
    send_to_receiver(env, tmp, (size_t)n);
}

/* Optional setter call on an object: a missing method is skipped silently. */
static jmethodID opt_method(JNIEnv *env, jclass c, const char *name, const char *sig)
{
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (!m) exc_ignore(env);
    return m;
}

static void set_d(JNIEnv *env, jobject o, jclass c, const char *name, double v)
{
    jmethodID m = opt_method(env, c, name, "(D)V");
    if (m) { (*env)->CallVoidMethod(env, o, m, (jdouble)v); exc_catch(env); }
}

static void set_f(JNIEnv *env, jobject o, jclass c, const char *name, float v)
{
    jmethodID m = opt_method(env, c, name, "(F)V");
    if (m) { (*env)->CallVoidMethod(env, o, m, (jfloat)v); exc_catch(env); }
}

static void set_i(JNIEnv *env, jobject o, jclass c, const char *name, int v)
{
    jmethodID m = opt_method(env, c, name, "(I)V");
    if (m) { (*env)->CallVoidMethod(env, o, m, (jint)v); exc_catch(env); }
}

static void set_j(JNIEnv *env, jobject o, jclass c, const char *name, int64_t v)
{
    jmethodID m = opt_method(env, c, name, "(J)V");
    if (m) { (*env)->CallVoidMethod(env, o, m, (jlong)v); exc_catch(env); }
}

static void set_s(JNIEnv *env, jobject o, jclass c, const char *name, const char *v)
{
    jmethodID m = opt_method(env, c, name, "(Ljava/lang/String;)V");
    if (!m) return;
    jstring s = new_jstr0(env, v);
    if (s) {
        (*env)->CallVoidMethod(env, o, m, s);
        exc_catch(env);
        (*env)->DeleteLocalRef(env, s);
    }
}

static jobject new_array_list(JNIEnv *env, jmethodID *add)
{
    jclass c = (*env)->FindClass(env, "java/util/ArrayList");
    if (!c) { exc_catch(env); return NULL; }
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "()V");
    *add = (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z");
    jobject list = (ctor && *add) ? (*env)->NewObject(env, c, ctor) : NULL;
    exc_catch(env);
    (*env)->DeleteLocalRef(env, c);
    return list;
}

/* ------------------------------------------------------------------------------------------ */
/* RTCM3: CRC-24Q, bit fields, 1005 encoding/decoding, WGS84                                     */
/* ------------------------------------------------------------------------------------------ */

static uint32_t crc24q(const uint8_t *p, size_t n)
{
    uint32_t crc = 0;
    for (size_t i = 0; i < n; i++) {
        crc ^= (uint32_t)p[i] << 16;
        for (int b = 0; b < 8; b++) {
            crc <<= 1;
            if (crc & 0x1000000u) crc ^= 0x1864CFBu;
        }
    }
    return crc & 0xFFFFFFu;
}

static uint64_t getbits(const uint8_t *p, unsigned pos, unsigned len)
{
    uint64_t v = 0;
    for (unsigned i = pos; i < pos + len; i++)
        v = (v << 1) | ((p[i / 8] >> (7 - i % 8)) & 1u);
    return v;
}

static int64_t getsbits(const uint8_t *p, unsigned pos, unsigned len)
{
    uint64_t v = getbits(p, pos, len);
    if (len < 64 && (v >> (len - 1)) & 1u) v |= ~(uint64_t)0 << len;
    return (int64_t)v;
}

static void setbits(uint8_t *p, unsigned pos, unsigned len, uint64_t v)
{
    for (unsigned i = 0; i < len; i++) {
        unsigned bit = pos + i;
        unsigned val = (unsigned)(v >> (len - 1 - i)) & 1u;
        if (val) p[bit / 8] |= (uint8_t)(0x80u >> (bit % 8));
        else p[bit / 8] &= (uint8_t)~(0x80u >> (bit % 8));
    }
}

/* Length of the CRC-valid RTCM3 frame at p, 0 if there is none, -1 if more bytes are needed. */
static long rtcm_frame_at(const uint8_t *p, size_t n)
{
    if (n < 1 || p[0] != 0xD3) return 0;
    if (n < 3) return -1;
    if (p[1] & 0xFC) return 0;
    size_t len = ((size_t)(p[1] & 0x03) << 8) | p[2];
    size_t total = len + 6;
    if (n < total) return -1;
    uint32_t crc = ((uint32_t)p[3 + len] << 16) | ((uint32_t)p[4 + len] << 8) | p[5 + len];
    return crc24q(p, 3 + len) == crc ? (long)total : 0;
}

#define WGS84_A 6378137.0
#define WGS84_F (1.0 / 298.257223563)
#define WGS84_E2 (WGS84_F * (2.0 - WGS84_F))
#define DEG (3.14159265358979323846 / 180.0)

static void geo_to_ecef(double lat_deg, double lon_deg, double h, double xyz[3])
{
    double lat = lat_deg * DEG, lon = lon_deg * DEG;
    double s = sin(lat), c = cos(lat);
    double nrad = WGS84_A / sqrt(1.0 - WGS84_E2 * s * s);
    xyz[0] = (nrad + h) * c * cos(lon);
    xyz[1] = (nrad + h) * c * sin(lon);
    xyz[2] = (nrad * (1.0 - WGS84_E2) + h) * s;
}

static void ecef_to_geo(const double xyz[3], double out[3])
{
    double x = xyz[0], y = xyz[1], z = xyz[2];
    double p = sqrt(x * x + y * y);
    double lat = atan2(z, p * (1.0 - WGS84_E2));
    double nrad = WGS84_A;
    for (int i = 0; i < 20; i++) {
        double s = sin(lat);
        nrad = WGS84_A / sqrt(1.0 - WGS84_E2 * s * s);
        double next = atan2(z + WGS84_E2 * nrad * s, p);
        if (fabs(next - lat) < 1e-14) { lat = next; break; }
        lat = next;
    }
    double s = sin(lat), c = cos(lat);
    nrad = WGS84_A / sqrt(1.0 - WGS84_E2 * s * s);
    out[0] = lat / DEG;
    out[1] = (p == 0.0 && y == 0.0) ? 0.0 : atan2(y, x) / DEG;
    out[2] = p * c + z * s - WGS84_A * WGS84_A / nrad;
}

#define RTCM1005_LEN 25 /* 3 header + 19 payload + 3 CRC */

/* Builds a 1005 frame; returns 0 if the input is not usable. */
static int build_1005(double lat, double lon, double h, uint8_t out[RTCM1005_LEN])
{
    if (!isfinite(lat) || !isfinite(lon) || !isfinite(h) || fabs(lat) > 90.0) return 0;
    double xyz[3];
    geo_to_ecef(lat, lon, h, xyz);
    const uint64_t mask38 = ((uint64_t)1 << 38) - 1;
    uint8_t *pl = out + 3;
    memset(out, 0, RTCM1005_LEN);
    unsigned pos = 0;
    setbits(pl, pos, 12, 1005); pos += 12;   /* DF002 message number */
    setbits(pl, pos, 12, 0); pos += 12;      /* DF003 reference station id */
    setbits(pl, pos, 6, 0); pos += 6;        /* DF021 ITRF realization year */
    setbits(pl, pos, 1, 1); pos += 1;        /* DF022 GPS */
    setbits(pl, pos, 1, 1); pos += 1;        /* DF023 GLONASS */
    setbits(pl, pos, 1, 1); pos += 1;        /* DF024 Galileo */
    setbits(pl, pos, 1, 0); pos += 1;        /* DF141 reference-station indicator */
    for (int k = 0; k < 3; k++) {
        int64_t v = llround(xyz[k] * 10000.0);
        setbits(pl, pos, 38, (uint64_t)v & mask38); pos += 38;  /* DF025/026/027 */
        if (k == 0) { setbits(pl, pos, 2, 0); pos += 2; }       /* DF142 + reserved */
        else if (k == 1) { setbits(pl, pos, 2, 0); pos += 2; }  /* DF364 quarter cycle */
    }
    /* pos == 152 */
    out[0] = 0xD3;
    out[1] = 0;
    out[2] = 19;
    uint32_t crc = crc24q(out, 3 + 19);
    out[22] = (uint8_t)(crc >> 16);
    out[23] = (uint8_t)(crc >> 8);
    out[24] = (uint8_t)crc;
    return 1;
}

/* Station position from a 1005/1006 frame (payload p of len bytes). */
static int parse_1005(const uint8_t *pl, size_t len, double out[3])
{
    if (len < 19) return 0;
    unsigned type = (unsigned)getbits(pl, 0, 12);
    if (type != 1005 && type != 1006) return 0;
    if (type == 1006 && len < 21) return 0;
    double xyz[3];
    xyz[0] = (double)getsbits(pl, 34, 38) * 0.0001;
    xyz[1] = (double)getsbits(pl, 74, 38) * 0.0001;
    xyz[2] = (double)getsbits(pl, 114, 38) * 0.0001;
    if (xyz[0] == 0.0 && xyz[1] == 0.0 && xyz[2] == 0.0) return 0;
    ecef_to_geo(xyz, out);
    return 1;
}

/* ------------------------------------------------------------------------------------------ */
/* Line handling                                                                                */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    char **f;
    int n;
    char *mem;
} Fields;

/* Splits s[0..n) at commas. */
static int split_fields(const char *s, size_t n, Fields *out)
{
    out->mem = malloc(n + 1);
    int count = 1;
    for (size_t i = 0; i < n; i++) if (s[i] == ',') count++;
    out->f = malloc(sizeof(char *) * (size_t)count);
    if (!out->mem || !out->f) { free(out->mem); free(out->f); return 0; }
    memcpy(out->mem, s, n);
    out->mem[n] = '\0';
    out->n = 0;
    out->f[out->n++] = out->mem;
    for (size_t i = 0; i < n; i++) {
        if (out->mem[i] == ',') {
            out->mem[i] = '\0';
            out->f[out->n++] = out->mem + i + 1;
        }
    }
    return 1;
}

static void free_fields(Fields *f) { free(f->mem); free(f->f); }

static const char *fld(const Fields *f, int i) { return (i >= 0 && i < f->n) ? f->f[i] : ""; }

static int fld_int(const Fields *f, int i, int def)
{
    const char *s = fld(f, i);
    if (!*s) return def;
    char *end;
    long v = strtol(s, &end, 10);
    if (end == s) return def;
    return (int)v;
}

static double fld_dbl(const Fields *f, int i, double def, int *present)
{
    const char *s = fld(f, i);
    if (present) *present = 0;
    if (!*s) return def;
    char *end;
    double v = strtod(s, &end);
    if (end == s || !isfinite(v)) return def;
    if (present) *present = 1;
    return v;
}

static int talker_system(const char *t)
{
    if (!strncmp(t, "GP", 2)) return 0;
    if (!strncmp(t, "GL", 2)) return 1;
    if (!strncmp(t, "GA", 2)) return 2;
    if (!strncmp(t, "GQ", 2)) return 3;
    if (!strncmp(t, "GB", 2) || !strncmp(t, "BD", 2)) return 4;
    return -1;
}

/* ddmm.mmmm + hemisphere -> degrees; returns 0 if empty. */
static int nmea_angle(const char *v, const char *hemi, double *out)
{
    if (!*v) return 0;
    char *end;
    double raw = strtod(v, &end);
    if (end == v || !isfinite(raw)) return 0;
    double deg = floor(fabs(raw) / 100.0);
    double res = deg + (fabs(raw) - deg * 100.0) / 60.0;
    if (raw < 0) res = -res;
    if (*hemi == 'S' || *hemi == 'W') res = -res;
    *out = res;
    return 1;
}

static void handle_info(JNIEnv *env, const Fields *f)
{
    jmethodID mid;
    jobject o = dev_get(env, M_INFO, &mid);
    if (!o) return;
    jclass c = (*env)->FindClass(env, "com/lanlanix/device/bean/DeviceInfo");
    jmethodID ctor = c ? (*env)->GetMethodID(env, c, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
        "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V") : NULL;
    exc_catch(env);
    if (ctor) {
        jstring s[7];
        for (int i = 0; i < 7; i++) s[i] = new_jstr0(env, fld(f, i + 1));
        jobject info = (*env)->NewObject(env, c, ctor, s[0], s[1], s[2], s[3], s[4], s[5], s[6]);
        exc_catch(env);
        if (info) {
            (*env)->CallVoidMethod(env, o, mid, info);
            exc_catch(env);
        }
    }
}

static void handle_imu(JNIEnv *env, const Fields *f)
{
    jmethodID mid;
    jobject o = dev_get(env, M_IMU, &mid);
    if (!o) return;
    int count = f->n - 1;
    int len = count > 13 ? count : 13;
    float *v = calloc((size_t)len, sizeof(float));
    if (!v) return;
    for (int i = 0; i < count; i++) v[i] = (float)fld_dbl(f, i + 1, 0.0, NULL);
    jfloatArray arr = (*env)->NewFloatArray(env, len);
    if (arr) {
        (*env)->SetFloatArrayRegion(env, arr, 0, len, v);
        (*env)->CallVoidMethod(env, o, mid, arr);
    }
    exc_catch(env);
    free(v);
}

static void handle_imuf(JNIEnv *env, const Fields *f)
{
    int n = fld_int(f, 1, 0);
    if (n <= 0 || n > 10000 || f->n < 2 + 7 * n) return;
    jmethodID mid;
    jobject o = dev_get(env, M_IMUF, &mid);
    if (!o) return;
    jint *t = malloc(sizeof(jint) * (size_t)n);
    float *v = malloc(sizeof(float) * (size_t)n);
    jintArray times = (*env)->NewIntArray(env, n);
    jfloatArray arr[6] = {0};
    if (t && v && times) {
        for (int i = 0; i < n; i++) t[i] = fld_int(f, 2 + i, 0);
        (*env)->SetIntArrayRegion(env, times, 0, n, t);
        int ok = 1;
        for (int k = 0; k < 6 && ok; k++) {
            for (int i = 0; i < n; i++) v[i] = (float)fld_dbl(f, 2 + n * (k + 1) + i, 0.0, NULL);
            arr[k] = (*env)->NewFloatArray(env, n);
            if (!arr[k]) ok = 0;
            else (*env)->SetFloatArrayRegion(env, arr[k], 0, n, v);
        }
        if (ok)
            (*env)->CallVoidMethod(env, o, mid, times, arr[0], arr[1], arr[2], arr[3], arr[4],
                                   arr[5]);
    }
    exc_catch(env);
    free(t);
    free(v);
}

static void handle_sfr(JNIEnv *env, const Fields *f)
{
    const char *h = fld(f, 1);
    size_t n = strlen(h);
    if (n == 0 || n % 2) return;
    uint8_t *b = malloc(n / 2);
    if (!b) return;
    for (size_t i = 0; i < n / 2; i++) {
        int hi = hexval(h[2 * i]), lo = hexval(h[2 * i + 1]);
        if (hi < 0 || lo < 0) { free(b); return; }
        b[i] = (uint8_t)(hi << 4 | lo);
    }
    cb_bytes(env, M_SFR, b, n / 2);
    free(b);
}

static void handle_account(JNIEnv *env, const Fields *f)
{
    jmethodID mid;
    jobject o = dev_get(env, M_ACCOUNT, &mid);
    if (!o) return;
    jstring ip = new_jstr0(env, fld(f, 1));
    jstring acc = new_jstr0(env, fld(f, 3));
    jstring mount = new_jstr0(env, fld(f, 4));
    if (ip && acc && mount) {
        (*env)->CallVoidMethod(env, o, mid, ip, (jint)fld_int(f, 2, 0), acc, mount,
                               (jint)fld_int(f, 5, 0));
        exc_catch(env);
    }
}

static void handle_pack(JNIEnv *env, const Fields *f)
{
    jobject o = NULL;
    jmethodID mid = NULL;
    pthread_mutex_lock(&g_lock);
    if (g_pack && g_pack_mid) { o = (*env)->NewLocalRef(env, g_pack); mid = g_pack_mid; }
    pthread_mutex_unlock(&g_lock);
    if (!o) return;
    jint *idx = malloc(sizeof(jint) * (size_t)(f->n + 1));
    if (!idx) return;
    int k = 0;
    for (int i = 1; i < f->n; i++) {
        const char *s = fld(f, i);
        char *end;
        long v = strtol(s, &end, 10);
        if (end != s) idx[k++] = (jint)v;
    }
    jintArray arr = (*env)->NewIntArray(env, k);
    if (arr) {
        if (k) (*env)->SetIntArrayRegion(env, arr, 0, k, idx);
        (*env)->CallVoidMethod(env, o, mid, arr);
    }
    exc_catch(env);
    free(idx);
}

static void handle_gsa(const Fields *f, const char *talker)
{
    int sys = talker_system(talker);
    if (sys < 0 && !strncmp(talker, "GN", 2)) {
        switch (fld_int(f, 18, 0)) {
        case 1: sys = 0; break;
        case 2: sys = 1; break;
        case 3: sys = 2; break;
        case 4: sys = 4; break;
        case 5: sys = 3; break;
        default: sys = -1; break;
        }
    }
    int pp, vp;
    double pdop = fld_dbl(f, 15, 0.0, &pp);
    double vdop = fld_dbl(f, 17, 0.0, &vp);
    pthread_mutex_lock(&g_lock);
    NmeaState *st = &g_nmea;
    if (pp) { st->pdop = pdop; st->have_pdop = 1; }
    if (vp) { st->vdop = vdop; st->have_vdop = 1; }
    if (sys >= 0) {
        /* A new epoch renews the set; further GSAs of the same epoch add to it. Without any GGA
         * (epoch 0) every GSA replaces the set. */
        if (st->used_epoch[sys] != st->epoch || st->epoch == 0) {
            st->nused[sys] = 0;
            st->used_epoch[sys] = st->epoch;
        }
        if (fld_int(f, 2, 1) > 1) {
            for (int i = 3; i <= 14; i++) {
                int prn = fld_int(f, i, 0);
                if (prn > 0 && st->nused[sys] < MAX_USED) st->used[sys][st->nused[sys]++] = prn;
            }
        }
    }
    pthread_mutex_unlock(&g_lock);
}

static void handle_gsv(JNIEnv *env, const Fields *f, const char *talker)
{
    int sys = talker_system(talker);
    if (sys < 0 || f->n < 4) return;
    int inview = fld_int(f, 3, -1);
    int rest = f->n - 4;
    int band = 1;
    if (rest % 4 == 1) {
        const char *s = fld(f, f->n - 1);
        int b = (*s && !s[1]) ? hexval(*s) : -1;
        if (b >= 1 && b <= 15) band = b;
    }
    int groups = rest / 4;

    int used_copy[MAX_USED];
    int nused;
    pthread_mutex_lock(&g_lock);
    if (inview >= 0 && inview > g_nmea.inview[sys]) g_nmea.inview[sys] = inview;
    if (inview >= 0) g_nmea.inview_seen = 1;
    nused = g_nmea.nused[sys];
    memcpy(used_copy, g_nmea.used[sys], sizeof(int) * (size_t)nused);
    pthread_mutex_unlock(&g_lock);

    jmethodID mid;
    jobject o = dev_get(env, M_SATELLITE, &mid);
    if (!o) return;
    jmethodID add;
    jobject list = new_array_list(env, &add);
    if (!list) return;
    for (int g = 0; g < groups; g++) {
        int base = 4 + 4 * g;
        if (!*fld(f, base)) continue;
        int prn = fld_int(f, base, 0);
        int used = 0;
        for (int i = 0; i < nused; i++) if (used_copy[i] == prn) { used = 1; break; }
        jint rec[8] = {sys, 1, used, fld_int(f, base + 1, 0), fld_int(f, base + 2, 0), prn,
                       fld_int(f, base + 3, 0), band};
        jintArray arr = (*env)->NewIntArray(env, 8);
        if (!arr) break;
        (*env)->SetIntArrayRegion(env, arr, 0, 8, rec);
        (*env)->CallBooleanMethod(env, list, add, arr);
        (*env)->DeleteLocalRef(env, arr);
        if ((*env)->ExceptionCheck(env)) break;
    }
    exc_catch(env);
    (*env)->CallVoidMethod(env, o, mid, list);
    exc_catch(env);
}

static void handle_gga(JNIEnv *env, const Fields *f)
{
    double lat = 0.0, lon = 0.0;
    int have_lat = nmea_angle(fld(f, 2), fld(f, 3), &lat);
    int have_lon = nmea_angle(fld(f, 4), fld(f, 5), &lon);
    int quality = fld_int(f, 6, 0);
    int nsats = fld_int(f, 7, 0);
    int have_hdop;
    double hdop = fld_dbl(f, 8, 0.0, &have_hdop);
    double alt = fld_dbl(f, 9, 0.0, NULL);
    double sep = fld_dbl(f, 11, 0.0, NULL);
    double age = fld_dbl(f, 13, 0.0, NULL);
    const char *tfield = fld(f, 1);

    /* Epoch bookkeeping */
    int inview_sum = 0, inview_seen, have_pdop, have_vdop, bdpa;
    double pdop, vdop;
    pthread_mutex_lock(&g_lock);
    g_nmea.epoch++;
    if (g_nmea.epoch == 0) g_nmea.epoch = 1;
    inview_seen = g_nmea.inview_seen;
    for (int s = 0; s < NSYS; s++) { inview_sum += g_nmea.inview[s]; g_nmea.inview[s] = 0; }
    g_nmea.inview_seen = 0;
    have_pdop = g_nmea.have_pdop; pdop = g_nmea.pdop;
    have_vdop = g_nmea.have_vdop; vdop = g_nmea.vdop;
    bdpa = g_bdpa;
    pthread_mutex_unlock(&g_lock);

    /* Time: today's UTC date + GGA time of day, kept within 12 h of the system clock. */
    int64_t now = wall_ms();
    int64_t t = now;
    char utc[7] = {0};
    if (strlen(tfield) >= 6) {
        memcpy(utc, tfield, 6);
        int hh = (utc[0] - '0') * 10 + (utc[1] - '0');
        int mm = (utc[2] - '0') * 10 + (utc[3] - '0');
        double ss = strtod(tfield + 4, NULL);
        if (hh >= 0 && hh < 24 && mm >= 0 && mm < 60 && ss >= 0 && ss < 61) {
            const int64_t day = 86400000;
            t = now - now % day + (int64_t)hh * 3600000 + (int64_t)mm * 60000 +
                (int64_t)llround(ss * 1000.0);
            if (t - now > day / 2) t -= day;
            else if (now - t > day / 2) t += day;
        }
    }

    jmethodID mid;
    jobject o = dev_get(env, M_LOCATION, &mid);
    if (o) {
        jclass c = (*env)->FindClass(env, "com/lanlanix/device/bean/WLocation");
        jmethodID ctor = c ? (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V") : NULL;
        jstring prov = ctor ? new_jstr0(env, LOCATION_PROVIDER) : NULL;
        jobject loc = prov ? (*env)->NewObject(env, c, ctor, prov) : NULL;
        exc_catch(env);
        if (loc) {
            set_d(env, loc, c, "setLatitude", have_lat ? lat : 0.0);
            set_d(env, loc, c, "setLongitude", have_lon ? lon : 0.0);
            set_d(env, loc, c, "setAltitude", alt);
            set_j(env, loc, c, "setTime", t);
            set_i(env, loc, c, "setFixStatus", quality);
            set_i(env, loc, c, "setNSatsInUse", nsats);
            if (inview_seen) set_i(env, loc, c, "setNSatsInView", inview_sum);
            set_f(env, loc, c, "setDiffAge", (float)age);
            set_f(env, loc, c, "setAltitudeCorr", (float)sep);
            if (have_hdop) set_d(env, loc, c, "refreshHDOP", hdop);
            if (have_pdop) set_d(env, loc, c, "refreshPDOP", pdop);
            if (have_vdop) set_d(env, loc, c, "refreshVDOP", vdop);
            if (utc[0]) set_s(env, loc, c, "setUtc", utc);
            (*env)->CallVoidMethod(env, o, mid, loc);
            exc_catch(env);
        }
    }

    if (bdpa && quality > 0 && have_lat && have_lon) {
        uint8_t frame[RTCM1005_LEN];
        if (build_1005(lat, lon, alt + sep, frame)) send_to_receiver(env, frame, sizeof frame);
    }
}

/* One text line: starts with '$', no CR/LF. Called inside a local frame. */
static void handle_line(JNIEnv *env, const char *line, size_t n)
{
    if (n < 2 || line[0] != '$') return;
    size_t end = n;
    if (n >= 4 && line[n - 3] == '*' && hexval(line[n - 2]) >= 0 && hexval(line[n - 1]) >= 0) {
        unsigned cs = 0;
        for (size_t i = 1; i < n - 3; i++) cs ^= (uint8_t)line[i];
        if (cs != (unsigned)(hexval(line[n - 2]) << 4 | hexval(line[n - 1]))) return;
        end = n - 3;
    }
    Fields f;
    if (!split_fields(line + 1, end - 1, &f)) return;
    const char *id = f.f[0];

    if (!strcmp(id, "INFO")) handle_info(env, &f);
    else if (!strcmp(id, "BAT")) {
        jmethodID mid;
        jobject o = dev_get(env, M_BATTERY, &mid);
        if (o) {
            (*env)->CallVoidMethod(env, o, mid, (jint)fld_int(&f, 1, 0),
                                   (jboolean)(fld_int(&f, 2, 0) != 0));
            exc_catch(env);
        }
    } else if (!strcmp(id, "LASER")) {
        jmethodID mid;
        jobject o = dev_get(env, M_LASER, &mid);
        if (o) {
            (*env)->CallVoidMethod(env, o, mid, (jboolean)(fld_int(&f, 1, 0) != 0));
            exc_catch(env);
        }
    } else if (!strcmp(id, "IMU")) handle_imu(env, &f);
    else if (!strcmp(id, "IMUF")) handle_imuf(env, &f);
    else if (!strcmp(id, "SFR")) handle_sfr(env, &f);
    else if (!strcmp(id, "ACCOUNT")) handle_account(env, &f);
    else if (!strcmp(id, "NTRIP")) {
        jmethodID mid;
        jobject o = dev_get(env, M_NTRIP, &mid);
        if (o) {
            size_t skip = strlen("$NTRIP,");
            jstring s = end > skip ? new_jstr(env, line + skip, end - skip) : new_jstr0(env, "");
            if (s) { (*env)->CallVoidMethod(env, o, mid, s); exc_catch(env); }
        }
    } else if (!strcmp(id, "PACK")) handle_pack(env, &f);
    else {
        /* NMEA: forward "$...\r\n" */
        if (dev_has(M_NMEA)) {
            char *out = malloc(n + 2);
            if (out) {
                memcpy(out, line, n);
                out[n] = '\r';
                out[n + 1] = '\n';
                cb_bytes(env, M_NMEA, out, n + 2);
                free(out);
            }
        }
        size_t idlen = strlen(id);
        if (idlen == 5) {
            const char *type = id + 2;
            if (!strcmp(type, "GGA")) handle_gga(env, &f);
            else if (!strcmp(type, "GSA")) handle_gsa(&f, id);
            else if (!strcmp(type, "GSV")) handle_gsv(env, &f, id);
        }
    }
    free_fields(&f);
}

/* ------------------------------------------------------------------------------------------ */
/* Stream reassembly                                                                            */
/* ------------------------------------------------------------------------------------------ */

enum { ITEM_RTCM, ITEM_LINE };

typedef struct {
    int kind;
    size_t off, len;   /* into the item block */
} Item;

typedef struct {
    Item *items;
    size_t n, cap;
    Buf data;
} ItemList;

static void items_add(ItemList *l, int kind, const uint8_t *p, size_t n)
{
    if (l->n == l->cap) {
        size_t cap = l->cap ? l->cap * 2 : 16;
        Item *it = realloc(l->items, cap * sizeof(Item));
        if (!it) return;
        l->items = it;
        l->cap = cap;
    }
    size_t off = l->data.n;
    buf_put(&l->data, p, n);
    if (l->data.oom) return;
    l->items[l->n++] = (Item){kind, off, n};
}

/* Takes complete items out of g_rx (caller holds g_rx_lock). */
static void rx_extract(ItemList *out)
{
    const uint8_t *b = g_rx;
    size_t n = g_rx_len, i = 0;
    while (i < n) {
        if (b[i] == 0xD3) {
            long fl = rtcm_frame_at(b + i, n - i);
            if (fl < 0) break;                       /* wait for the rest */
            if (fl == 0) { i++; continue; }
            items_add(out, ITEM_RTCM, b + i, (size_t)fl);
            i += (size_t)fl;
        } else if (b[i] == '$') {
            size_t j = i + 1;
            int state = 0;                           /* 0 wait, 1 complete, 2 broken */
            for (; j < n; j++) {
                uint8_t c = b[j];
                if (c == '\n') { state = 1; break; }
                if (c == '$' || (c < 0x20 && c != '\r' && c != '\t')) { state = 2; break; }
                if (j - i > MAX_LINE) { state = 2; break; }
            }
            if (state == 0) break;                   /* wait for the '\n' */
            if (state == 2) {
                /* drop the broken line; resync at the breaking byte, or at a 0xD3 just before
                 * a control byte (an RTCM frame that cut the line short) */
                i = (b[j] != '$' && j - 1 > i && b[j - 1] == 0xD3) ? j - 1 : j;
                continue;
            }
            size_t len = j - i;                      /* without '\n' */
            if (len > 0 && b[i + len - 1] == '\r') len--;
            items_add(out, ITEM_LINE, b + i, len);
            i = j + 1;
        } else {
            i++;
        }
    }
    if (i > 0) {
        memmove(g_rx, g_rx + i, n - i);
        g_rx_len = n - i;
    }
}

static void dispatch_items(JNIEnv *env, ItemList *l)
{
    for (size_t k = 0; k < l->n; k++) {
        if ((*env)->PushLocalFrame(env, 64) != 0) { exc_catch(env); break; }
        const char *p = l->data.p + l->items[k].off;
        if (l->items[k].kind == ITEM_RTCM) cb_bytes(env, M_RTCM, p, l->items[k].len);
        else handle_line(env, p, l->items[k].len);
        exc_catch(env);
        (*env)->PopLocalFrame(env, NULL);
    }
    free(l->items);
    free(l->data.p);
}

/* ------------------------------------------------------------------------------------------ */
/* JniImp natives                                                                               */
/* ------------------------------------------------------------------------------------------ */

#define JNI_FN(name) Java_com_lanlanix_device_JniImp_##name

JNIEXPORT void JNICALL JNI_FN(setDeviceCallback)(JNIEnv *env, jobject thiz, jobject listener)
{
    (void)thiz;
    if (!listener) { dev_drop(env); return; }
    jmethodID mids[M_COUNT];
    jclass c = (*env)->GetObjectClass(env, listener);
    for (int i = 0; i < M_COUNT; i++) {
        mids[i] = (*env)->GetMethodID(env, c, k_dev_methods[i].name, k_dev_methods[i].sig);
        if (!mids[i]) exc_ignore(env);
    }
    (*env)->DeleteLocalRef(env, c);
    jobject ref = (*env)->NewGlobalRef(env, listener);
    if (!ref) return;
    pthread_mutex_lock(&g_lock);
    jobject old = g_dev;
    g_dev = ref;
    memcpy(g_dev_mid, mids, sizeof mids);
    pthread_mutex_unlock(&g_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL JNI_FN(removeListener)(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    dev_drop(env);
}

JNIEXPORT void JNICALL JNI_FN(setPackCallback)(JNIEnv *env, jobject thiz, jobject listener)
{
    (void)thiz;
    jobject ref = NULL;
    jmethodID mid = NULL;
    if (listener) {
        jclass c = (*env)->GetObjectClass(env, listener);
        mid = (*env)->GetMethodID(env, c, "onPackCallback", "([I)V");
        if (!mid) exc_ignore(env);
        (*env)->DeleteLocalRef(env, c);
        ref = (*env)->NewGlobalRef(env, listener);
    }
    pthread_mutex_lock(&g_lock);
    jobject old = g_pack;
    g_pack = ref;
    g_pack_mid = mid;
    pthread_mutex_unlock(&g_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL JNI_FN(injectData)(JNIEnv *env, jobject thiz, jbyteArray data)
{
    (void)thiz;
    if (!data) return;
    jsize n = (*env)->GetArrayLength(env, data);
    if (n <= 0) return;
    mark_rx();
    ENTER();
    ItemList items = {0};
    pthread_mutex_lock(&g_rx_lock);
    if (g_rx_len + (size_t)n > RX_BUF_MAX) g_rx_len = 0;   /* hopeless backlog: start over */
    if (g_rx_len + (size_t)n > g_rx_cap) {
        size_t cap = g_rx_cap ? g_rx_cap : 4096;
        while (cap < g_rx_len + (size_t)n) cap *= 2;
        uint8_t *p = realloc(g_rx, cap);
        if (!p) { pthread_mutex_unlock(&g_rx_lock); LEAVE(); return; }
        g_rx = p;
        g_rx_cap = cap;
    }
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)g_rx + g_rx_len);
    g_rx_len += (size_t)n;
    rx_extract(&items);
    pthread_mutex_unlock(&g_rx_lock);
    dispatch_items(env, &items);
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(injectNmea)(JNIEnv *env, jobject thiz, jstring text, jint length)
{
    (void)thiz;
    if (!text) return;
    ENTER();
    jstring use = text;
    jsize slen = (*env)->GetStringLength(env, text);
    if (length >= 0 && length < slen) {
        jclass c = (*env)->GetObjectClass(env, text);
        jmethodID sub = (*env)->GetMethodID(env, c, "substring", "(II)Ljava/lang/String;");
        use = sub ? (*env)->CallObjectMethod(env, text, sub, 0, length) : NULL;
        exc_catch(env);
        (*env)->DeleteLocalRef(env, c);
    }
    size_t n;
    char *s = use ? jstr_utf8(env, use, &n) : NULL;
    if (s) {
        if (n) mark_rx();
        ItemList items = {0};
        size_t i = 0;
        while (i < n) {
            if (s[i] != '$') { i++; continue; }
            size_t j = i + 1;
            while (j < n && s[j] != '$' && s[j] != '\r' && s[j] != '\n') j++;
            items_add(&items, ITEM_LINE, (const uint8_t *)s + i, j - i);
            i = j;
        }
        free(s);
        dispatch_items(env, &items);
    }
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(injectFixData)(JNIEnv *env, jobject thiz, jbyteArray data)
{
    (void)thiz;
    size_t n;
    uint8_t *p = get_bytes(env, data, &n);
    if (!p) return;
    ENTER();
    send_to_receiver(env, p, n);
    free(p);
    LEAVE();
}

JNIEXPORT jbyteArray JNICALL JNI_FN(getFixData)(JNIEnv *env, jobject thiz, jbyteArray data)
{
    (void)thiz;
    size_t n;
    uint8_t *p = get_bytes(env, data, &n);
    jbyteArray res = NULL;
    if (p && n) res = new_bytes(env, p, n);
    free(p);
    return res;
}

JNIEXPORT jobject JNICALL JNI_FN(getFixDataList)(JNIEnv *env, jobject thiz, jbyteArray data,
                                                jint size)
{
    (void)thiz;
    jmethodID add;
    jobject list = new_array_list(env, &add);
    if (!list) return NULL;
    size_t n;
    uint8_t *p = get_bytes(env, data, &n);
    if (!p) return list;
    size_t chunk = size > 0 ? (size_t)size : (n ? n : 1);
    for (size_t off = 0; off < n; off += chunk) {
        size_t len = n - off < chunk ? n - off : chunk;
        jbyteArray a = new_bytes(env, p + off, len);
        if (!a) break;
        (*env)->CallBooleanMethod(env, list, add, a);
        (*env)->DeleteLocalRef(env, a);
        if ((*env)->ExceptionCheck(env)) break;
    }
    free(p);
    return list;
}

JNIEXPORT void JNICALL JNI_FN(setCommand)(JNIEnv *env, jobject thiz, jbyteArray bytes)
{
    (void)thiz;
    size_t n;
    uint8_t *p = get_bytes(env, bytes, &n);
    if (!p) return;
    ENTER();
    send_to_receiver(env, p, n);
    free(p);
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(setRate)(JNIEnv *env, jobject thiz, jint rate, jboolean flag)
{
    (void)thiz; (void)flag;
    ENTER();
    send_linef(env, "$SETRATE,%d", (int)rate);
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(setMXRate)(JNIEnv *env, jobject thiz, jint rate)
{
    (void)thiz;
    ENTER();
    send_linef(env, "$SETMXRATE,%d", (int)rate);
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(setSFRRate)(JNIEnv *env, jobject thiz, jint rate)
{
    (void)thiz;
    ENTER();
    send_linef(env, "$SETSFR,%d", (int)rate);
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(setIMURate)(JNIEnv *env, jobject thiz, jint rate)
{
    (void)thiz;
    ENTER();
    send_linef(env, "$SETIMU,%d", (int)rate);
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(setLaserStatus)(JNIEnv *env, jobject thiz, jboolean open)
{
    (void)thiz;
    ENTER();
    send_linef(env, "$SETLASER,%d", open ? 1 : 0);
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(setRTCMStatus)(JNIEnv *env, jobject thiz, jint type, jboolean open)
{
    (void)thiz;
    ENTER();
    send_linef(env, "$SETRTCM,%d,%d", (int)type, open ? 1 : 0);
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(setRTCMWhitelist)(JNIEnv *env, jobject thiz, jint type,
                                               jboolean open)
{
    (void)thiz;
    ENTER();
    send_linef(env, "$RTCMWL,%d,%d", (int)type, open ? 1 : 0);
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(setNMEAEnable)(JNIEnv *env, jobject thiz, jstring type,
                                            jboolean enable)
{
    (void)thiz;
    ENTER();
    char *t = jstr_utf8(env, type, NULL);
    Buf b = {0};
    buf_puts(&b, "$SETNMEA,");
    buf_field(&b, t);
    buf_printf(&b, ",%d", enable ? 1 : 0);
    send_buf_line(env, &b);
    free(t);
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(setNtripConfig)(JNIEnv *env, jobject thiz, jstring ip, jint port,
                                             jstring mount, jstring account, jint head)
{
    (void)thiz;
    ENTER();
    char *sip = jstr_utf8(env, ip, NULL);
    char *smount = jstr_utf8(env, mount, NULL);
    char *sacc = jstr_utf8(env, account, NULL);
    Buf b = {0};
    buf_puts(&b, "$SETNTRIP,");
    buf_field(&b, sip);
    buf_printf(&b, ",%d,", (int)port);
    buf_field(&b, smount);
    buf_puts(&b, ",");
    buf_field(&b, sacc);
    buf_printf(&b, ",%d", (int)head);
    send_buf_line(env, &b);
    free(sip);
    free(smount);
    free(sacc);
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(closeDeviceNtrip)(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    ENTER();
    send_linef(env, "$CLOSENTRIP");
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(sendCheckFW)(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    ENTER();
    send_linef(env, "$CHECKFW");
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(refreshDeviceInfo)(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    ENTER();
    send_linef(env, "$GETINFO");
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(setDeviceId)(JNIEnv *env, jobject thiz, jstring sn, jstring id)
{
    (void)thiz;
    ENTER();
    char *ssn = jstr_utf8(env, sn, NULL);
    char *sid = jstr_utf8(env, id, NULL);
    Buf b = {0};
    buf_puts(&b, "$SETID,");
    buf_field(&b, ssn);
    buf_puts(&b, ",");
    buf_field(&b, sid);
    send_buf_line(env, &b);
    free(ssn);
    free(sid);
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(injectEphemeris)(JNIEnv *env, jobject thiz, jbyteArray data,
                                              jlong time, jdouble lat, jdouble lng, jdouble alt,
                                              jstring id)
{
    (void)thiz; (void)time; (void)lat; (void)lng; (void)alt; (void)id;
    size_t n;
    uint8_t *p = get_bytes(env, data, &n);
    if (!p) return;
    ENTER();
    send_to_receiver(env, p, n);
    free(p);
    LEAVE();
}

JNIEXPORT void JNICALL JNI_FN(startBDPA)(JNIEnv *env, jobject thiz, jstring appKey,
                                        jstring secret, jstring imei, jstring api,
                                        jstring filesDir, jint level, jstring path,
                                        jstring baseImei, jboolean initPos)
{
    (void)env; (void)thiz; (void)appKey; (void)secret; (void)imei; (void)api; (void)filesDir;
    (void)level; (void)path; (void)baseImei; (void)initPos;
    pthread_mutex_lock(&g_lock);
    g_bdpa = 1;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jintArray JNICALL JNI_FN(getRTCMType)(JNIEnv *env, jobject thiz, jbyteArray src)
{
    (void)thiz;
    size_t n;
    uint8_t *p = get_bytes(env, src, &n);
    jint *types = p ? malloc(sizeof(jint) * (n / 6 + 1)) : NULL;
    jsize k = 0;
    if (types) {
        size_t i = 0;
        while (i < n) {
            long fl = p[i] == 0xD3 ? rtcm_frame_at(p + i, n - i) : 0;
            if (fl <= 0) { i++; continue; }
            if (fl >= 8) types[k++] = (jint)getbits(p + i + 3, 0, 12);
            i += (size_t)fl;
        }
    }
    jintArray res = (*env)->NewIntArray(env, k);
    if (res && k) (*env)->SetIntArrayRegion(env, res, 0, k, types);
    free(types);
    free(p);
    return res;
}

JNIEXPORT jdoubleArray JNICALL JNI_FN(parseStationLocation)(JNIEnv *env, jobject thiz,
                                                           jbyteArray data)
{
    (void)thiz;
    size_t n;
    uint8_t *p = get_bytes(env, data, &n);
    if (!p) return NULL;
    double pos[3];
    int found = 0;
    size_t i = 0;
    while (i < n) {
        long fl = p[i] == 0xD3 ? rtcm_frame_at(p + i, n - i) : 0;
        if (fl <= 0) { i++; continue; }
        double tmp[3];
        if (parse_1005(p + i + 3, (size_t)fl - 6, tmp)) {
            memcpy(pos, tmp, sizeof pos);
            found = 1;
        }
        i += (size_t)fl;
    }
    free(p);
    if (!found) return NULL;
    jdoubleArray res = (*env)->NewDoubleArray(env, 3);
    if (res) (*env)->SetDoubleArrayRegion(env, res, 0, 3, pos);
    return res;
}

JNIEXPORT jbyteArray JNICALL JNI_FN(setLocation)(JNIEnv *env, jobject thiz, jdouble lat,
                                                jdouble lng, jdouble h)
{
    (void)thiz;
    uint8_t frame[RTCM1005_LEN];
    if (!build_1005(lat, lng, h, frame)) return NULL;
    return new_bytes(env, frame, sizeof frame);
}

static uint32_t crc32_ieee(const uint8_t *p, size_t n)
{
    uint32_t crc = 0xFFFFFFFFu;
    for (size_t i = 0; i < n; i++) {
        crc ^= p[i];
        for (int b = 0; b < 8; b++) crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1u)));
    }
    return ~crc;
}

JNIEXPORT jobjectArray JNICALL JNI_FN(update)(JNIEnv *env, jobject thiz, jstring path,
                                             jstring version)
{
    (void)thiz;
    jclass bc = (*env)->FindClass(env, "[B");
    if (!bc) return NULL;
    char *spath = jstr_utf8(env, path, NULL);
    uint8_t *file = NULL;
    size_t fsize = 0;
    int ok = 0;
    FILE *fp = spath ? fopen(spath, "rb") : NULL;
    if (fp) {
        Buf b = {0};
        char chunk[8192];
        size_t r;
        while ((r = fread(chunk, 1, sizeof chunk, fp)) > 0) buf_put(&b, chunk, r);
        ok = !ferror(fp) && !b.oom;
        fclose(fp);
        file = (uint8_t *)b.p;
        fsize = b.n;
        if (!ok) { free(b.p); file = NULL; }
    }
    free(spath);
    if (!ok) return (*env)->NewObjectArray(env, 0, bc, NULL);

    size_t count = (fsize + PACK_SIZE - 1) / PACK_SIZE;
    jobjectArray res = (*env)->NewObjectArray(env, (jsize)(count + 1), bc, NULL);
    if (!res) { free(file); return NULL; }

    char *sver = jstr_utf8(env, version, NULL);
    Buf h = {0};
    buf_puts(&h, "$UPDATE,");
    buf_field(&h, sver);
    buf_printf(&h, ",%zu,%zu,%08X\r\n", fsize, count, (unsigned)crc32_ieee(file, fsize));
    free(sver);
    jbyteArray a = h.oom ? NULL : new_bytes(env, h.p, h.n);
    free(h.p);
    if (!a) { free(file); return NULL; }
    (*env)->SetObjectArrayElement(env, res, 0, a);
    (*env)->DeleteLocalRef(env, a);

    for (size_t i = 0; i < count; i++) {
        size_t off = i * PACK_SIZE;
        size_t len = fsize - off < PACK_SIZE ? fsize - off : PACK_SIZE;
        char head[64];
        int hl = snprintf(head, sizeof head, "$UPD,%zu,%zu,%zu,", i + 1, count, len);
        Buf pb = {0};
        buf_put(&pb, head, (size_t)hl);
        buf_put(&pb, file + off, len);
        buf_put(&pb, "\r\n", 2);
        a = pb.oom ? NULL : new_bytes(env, pb.p, pb.n);
        free(pb.p);
        if (!a) { free(file); return NULL; }
        (*env)->SetObjectArrayElement(env, res, (jsize)(i + 1), a);
        (*env)->DeleteLocalRef(env, a);
    }
    free(file);
    return res;
}

/* ------------------------------------------------------------------------------------------ */
/* AttachmentNative natives                                                                     */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT void JNICALL Java_com_lanlanix_device_util_AttachmentNative_startNative(JNIEnv *env,
                                                                                 jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    g_att_running = 1;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_lanlanix_device_util_AttachmentNative_updateNative(JNIEnv *env,
                                                                                  jobject thiz)
{
    struct timespec ts = {0, 100 * 1000000L};
    while (nanosleep(&ts, &ts) != 0 && errno == EINTR) {
    }
    pthread_mutex_lock(&g_lock);
    int64_t last = g_last_rx_ms;
    pthread_mutex_unlock(&g_lock);
    int fresh = last >= 0 && mono_ms() - last < DATA_FRESH_MS;
    jclass c = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, c, "onAttachmentStateUpdate", "(ID)V");
    (*env)->DeleteLocalRef(env, c);
    if (!m) return; /* NoSuchMethodError stays pending */
    (*env)->CallVoidMethod(env, thiz, m, (jint)(fresh ? 100 : 3), (jdouble)(fresh ? 100.0 : 0.0));
}

JNIEXPORT void JNICALL Java_com_lanlanix_device_util_AttachmentNative_stopNative(JNIEnv *env,
                                                                                jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    g_att_running = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm; (void)reserved;
    return JNI_VERSION_1_6;
}
