/*
 * libptt_network: a stand-in for the outside native push-to-talk network library, which is not
 * available. It implements the 18 static native methods of PttData, PttPacketReceiver,
 * SmProcessor, PttAudioPcmRecord, PttAudioPcmPlayer and NetworkStatistics over one UDP socket on
 * the multicast_address setting (see ptt_core.h for the packet), with a receive (jitter) queue
 * that paces playback at one 20 ms frame per call. One mutex guards all state; the receive wait
 * runs outside it and shutdownSocketJNI wakes it through an eventfd.
 */
#include "ptt_core.h"

#include <errno.h>
#include <jni.h>
#include <poll.h>
#include <stdio.h>
#include <pthread.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/eventfd.h>
#include <sys/socket.h>

#define QMAX 50                 /* 1 s of queued frames; older ones are discarded */
#define PREFILL 3               /* frames queued before playback starts or resumes */
#define POLL_MS 100             /* a receive wait returns -1 after this, so the Java flags are seen */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char local_name[14];
static uint32_t local_serial, far_serial;
static int local_codec, active_chan, tx_flag, rx_flag;

static int sock = -1, wake = -1;
static uint32_t own_serial;
static char group[64];
static struct sockaddr_in dst;
static ptt_codec txc, rxc;

static struct { uint32_t serial; int codec, len; uint8_t data[PTT_FRAME_8K]; } q[QMAX];
static int qhead, qcount, playing, have_last, dec_valid;
static uint32_t last_serial, last_ts, dec_serial;
static int lost, discarded, total_rx;
static int64_t next_ns;
static jfieldID f_caller, f_addr, f_serial, f_chan, f_codec, f_opcode;

#define JNI(cls, name) JNICALL Java_com_welviro_slnkptt_##cls##_##name

static void flush_queue(void)
{
    qcount = playing = have_last = dec_valid = 0;
    next_ns = 0;
}

/* Queues an AUDIO payload from the far talker of the focus channel (under mu). */
static void queue_audio(const ptt_hdr *h, const uint8_t *data, int len)
{
    if (h->chan != active_chan || tx_flag || (far_serial && h->serial != far_serial)) return;
    total_rx++;
    if (have_last && h->serial == last_serial) {
        int32_t d = (int32_t) (h->ts - last_ts);
        if (d <= 0) { discarded++; return; }             /* late or repeated frame */
        d /= PTT_FRAME_8K;
        if (d > 1 && d < QMAX) lost += d - 1;
    }
    have_last = 1; last_serial = h->serial; last_ts = h->ts;
    if (!(h->codec == PTT_CODEC_ULAW && len == PTT_FRAME_8K) && !(h->codec == PTT_CODEC_G726 && len == PTT_FRAME_8K / 2)) {
        discarded++;
        return;
    }
    if (qcount == QMAX) { qhead = (qhead + 1) % QMAX; qcount--; discarded++; }
    int i = (qhead + qcount++) % QMAX;
    q[i].serial = h->serial; q[i].codec = h->codec; q[i].len = len;
    memcpy(q[i].data, data, len);
}

static int send_packet(const ptt_hdr *h, const uint8_t *payload, int len)   /* under mu */
{
    uint8_t buf[PTT_MAX_PKT];
    if (sock < 0) return -1;
    ptt_pack(buf, h);
    memcpy(buf + PTT_HDR_LEN, payload, len);
    int n = sendto(sock, buf, PTT_HDR_LEN + len, 0, (struct sockaddr *) &dst, sizeof dst);
    return n < 0 ? -1 : n;
}

/* ---- PttData ---- */

JNIEXPORT void JNI(PttData, initJNI)(JNIEnv *env, jclass cls, jstring path)
{
    pthread_mutex_lock(&mu);
    if (wake < 0) wake = eventfd(0, EFD_NONBLOCK | EFD_CLOEXEC);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNI(PttData, initDataJNI)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    memset(local_name, 0, sizeof local_name);
    local_serial = far_serial = 0;
    local_codec = active_chan = tx_flag = rx_flag = 0;
    flush_queue();
    lost = discarded = total_rx = 0;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNI(PttData, destroyDataJNI)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    flush_queue();
    ptt_codec_free(&txc);
    ptt_codec_free(&rxc);
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNI(PttData, setChannelDataJNI)(JNIEnv *env, jclass cls, jint active, jint tx, jint rx, jlong far)
{
    pthread_mutex_lock(&mu);
    active_chan = active; tx_flag = tx; rx_flag = rx; far_serial = (uint32_t) far;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNI(PttData, setLocalDataJNI)(JNIEnv *env, jclass cls, jstring name, jlong serial,
                                            jint frame_ms, jint codec, jint aec_ns_mask)
{
    const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    pthread_mutex_lock(&mu);
    ptt_set_name(local_name, s);
    local_serial = (uint32_t) serial;
    local_codec = codec;
    pthread_mutex_unlock(&mu);
    if (s) (*env)->ReleaseStringUTFChars(env, name, s);
    return 0;
}

/* ---- PttPacketReceiver ---- */

JNIEXPORT jint JNI(audio_PttPacketReceiver, registerForHeaderDataJNI)(JNIEnv *env, jclass cls)
{
    f_caller = (*env)->GetStaticFieldID(env, cls, "callerId", "Ljava/lang/String;");
    f_addr = f_caller ? (*env)->GetStaticFieldID(env, cls, "multiAddr", "Ljava/lang/String;") : NULL;
    f_serial = f_addr ? (*env)->GetStaticFieldID(env, cls, "serialNo", "J") : NULL;
    f_chan = f_serial ? (*env)->GetStaticFieldID(env, cls, "chan", "I") : NULL;
    f_codec = f_chan ? (*env)->GetStaticFieldID(env, cls, "codec", "I") : NULL;
    f_opcode = f_codec ? (*env)->GetStaticFieldID(env, cls, "opcode", "I") : NULL;
    if (f_opcode) return 0;
    (*env)->ExceptionClear(env);
    return -1;
}

JNIEXPORT jint JNI(audio_PttPacketReceiver, openPttSocketJNI)(JNIEnv *env, jclass cls, jint ttl, jlong serial,
                                                             jstring caller, jstring group_id)
{
    const char *g = group_id ? (*env)->GetStringUTFChars(env, group_id, NULL) : NULL;
    pthread_mutex_lock(&mu);
    if (wake < 0) wake = eventfd(0, EFD_NONBLOCK | EFD_CLOEXEC);
    if (sock >= 0) close(sock);
    sock = ptt_open(g, 0, ttl, &dst);
    snprintf(group, sizeof group, "%s", g ? g : "");
    own_serial = (uint32_t) serial;
    int rc = sock < 0 ? -1 : 0;
    pthread_mutex_unlock(&mu);
    if (g) (*env)->ReleaseStringUTFChars(env, group_id, g);
    return rc;
}

JNIEXPORT jint JNI(audio_PttPacketReceiver, getRcvdHeaderJNI)(JNIEnv *env, jclass cls, jint flag, jint timeout)
{
    uint8_t buf[1500];
    ptt_hdr h;
    struct timespec t0, t;
    int wait_ms = timeout > 0 ? timeout : POLL_MS;
    if (!f_opcode) return -4;
    clock_gettime(CLOCK_MONOTONIC, &t0);
    for (;;) {
        pthread_mutex_lock(&mu);
        struct pollfd p[2] = { { sock, POLLIN, 0 }, { wake, POLLIN, 0 } };
        pthread_mutex_unlock(&mu);
        if (p[0].fd < 0) return -2;
        clock_gettime(CLOCK_MONOTONIC, &t);
        int left = wait_ms - (int) ((t.tv_sec - t0.tv_sec) * 1000 + (t.tv_nsec - t0.tv_nsec) / 1000000);
        int r = poll(p, 2, left > 0 ? left : 0);
        if (r < 0 && errno != EINTR) return -2;
        if (r == 0) return -1;
        if (p[1].revents) {                              /* shutdownSocketJNI */
            uint64_t v;
            if (read(wake, &v, sizeof v) < 0) { /* already drained */ }
            return -1;
        }
        if (r < 0 || !p[0].revents) continue;
        int n = recv(p[0].fd, buf, sizeof buf, MSG_DONTWAIT);
        if (n < 0) {
            if (errno == EAGAIN || errno == EINTR) continue;
            return -2;
        }
        if (ptt_parse(buf, n, &h) < 0 || h.chan < 1 || h.chan > 25) continue;
        char addr[sizeof group];
        pthread_mutex_lock(&mu);
        int own = h.serial == own_serial;
        if (!own && h.opcode == PTT_OP_AUDIO) queue_audio(&h, buf + PTT_HDR_LEN, n - PTT_HDR_LEN);
        memcpy(addr, group, sizeof addr);
        pthread_mutex_unlock(&mu);
        if (own) continue;                               /* our own packet, looped back */
        (*env)->SetStaticObjectField(env, cls, f_caller, (*env)->NewStringUTF(env, h.name));
        (*env)->SetStaticObjectField(env, cls, f_addr, (*env)->NewStringUTF(env, addr));
        (*env)->SetStaticLongField(env, cls, f_serial, h.serial);
        (*env)->SetStaticIntField(env, cls, f_chan, h.chan);
        (*env)->SetStaticIntField(env, cls, f_codec, h.codec);
        (*env)->SetStaticIntField(env, cls, f_opcode, h.opcode);
        return 0;
    }
}

JNIEXPORT jint JNI(audio_PttPacketReceiver, closePttSocketJNI)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    if (sock >= 0) close(sock);
    sock = -1;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNI(audio_PttPacketReceiver, shutdownSocketJNI)(JNIEnv *env, jclass cls)
{
    uint64_t one = 1;
    pthread_mutex_lock(&mu);
    int rc = wake >= 0 && write(wake, &one, sizeof one) == sizeof one ? 0 : -1;
    pthread_mutex_unlock(&mu);
    return rc;
}

/* ---- transmit ---- */

JNIEXPORT jint JNI(SmProcessor, xmtPttPacketJNI)(JNIEnv *env, jclass cls, jint channel, jint opcode)
{
    pthread_mutex_lock(&mu);
    ptt_hdr h = { opcode, channel, local_codec, local_serial, 0, "" };
    memcpy(h.name, local_name, sizeof h.name);
    int rc = send_packet(&h, NULL, 0);
    pthread_mutex_unlock(&mu);
    return rc;
}

JNIEXPORT jint JNI(audio_PttAudioPcmRecord, sendNextPcmFrameJNI)(JNIEnv *env, jclass cls, jshortArray pcm,
        jint samples, jlong ts, jint sample_no, jint codec, jint channel)
{
    int16_t in[PTT_FRAME_48K], pcm8[PTT_FRAME_8K];
    uint8_t out[PTT_FRAME_8K];
    if (samples != PTT_FRAME_8K || (*env)->GetArrayLength(env, pcm) < PTT_FRAME_48K) return -1;
    (*env)->GetShortArrayRegion(env, pcm, 0, PTT_FRAME_48K, in);
    pthread_mutex_lock(&mu);
    if (sample_no == 0 || !txc.g726) ptt_codec_reset(&txc);   /* a new transmission */
    ptt_down6(&txc, in, pcm8);
    int len = ptt_encode(&txc, codec, pcm8, out), rc = -1;
    if (len > 0) {
        ptt_hdr h = { PTT_OP_AUDIO, channel, codec, local_serial, (uint32_t) ts, "" };
        memcpy(h.name, local_name, sizeof h.name);
        rc = send_packet(&h, out, len);
    }
    pthread_mutex_unlock(&mu);
    return rc;
}

/* ---- receive queue ---- */

JNIEXPORT jint JNI(audio_PttAudioPcmPlayer, flushJitterBuffer)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    flush_queue();
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNI(audio_PttAudioPcmPlayer, killJitterBuffer)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    flush_queue();
    ptt_codec_free(&rxc);
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNI(audio_PttAudioPcmPlayer, getPktInterval)(JNIEnv *env, jclass cls)
{
    return PTT_FRAME_MS;
}

/* Waits for the next 20 ms tick, then hands out the next frame at 48 kHz, or -3 on underrun. */
JNIEXPORT jlong JNI(audio_PttAudioPcmPlayer, getNextPcmJNI)(JNIEnv *env, jclass cls, jshortArray out)
{
    int16_t pcm8[PTT_FRAME_8K], pcm48[PTT_FRAME_48K];
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    int64_t now = t.tv_sec * 1000000000LL + t.tv_nsec;
    pthread_mutex_lock(&mu);
    if (next_ns == 0 || now - next_ns > 5 * PTT_FRAME_MS * 1000000LL) next_ns = now;
    int64_t due = next_ns;
    next_ns += PTT_FRAME_MS * 1000000LL;
    pthread_mutex_unlock(&mu);
    t.tv_sec = due / 1000000000LL; t.tv_nsec = due % 1000000000LL;
    while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &t, NULL) == EINTR) {}

    pthread_mutex_lock(&mu);
    if (!playing && qcount >= PREFILL) playing = 1;
    if (!playing || qcount == 0) {
        playing = 0;
        pthread_mutex_unlock(&mu);
        return -3;
    }
    int i = qhead;
    qhead = (qhead + 1) % QMAX; qcount--;
    if (!dec_valid || dec_serial != q[i].serial || !rxc.g726) ptt_codec_reset(&rxc);   /* a new talker */
    dec_valid = 1; dec_serial = q[i].serial;
    ptt_decode(&rxc, q[i].codec, q[i].data, q[i].len, pcm8);
    ptt_up6(&rxc, pcm8, pcm48);
    pthread_mutex_unlock(&mu);
    jsize n = (*env)->GetArrayLength(env, out);
    if (n > PTT_FRAME_48K) n = PTT_FRAME_48K;
    (*env)->SetShortArrayRegion(env, out, 0, n, pcm48);
    return n;
}

/* ---- NetworkStatistics ---- */

JNIEXPORT jint JNI(utils_NetworkStatistics, initJitterStatJNI)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    lost = discarded = total_rx = 0;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNI(utils_NetworkStatistics, getJitterStatJNI)(JNIEnv *env, jclass cls)
{
    static const char *names[] = { "lostFrames", "discardFrames", "totalRx", "pktInterval" };
    pthread_mutex_lock(&mu);
    int v[] = { lost, discarded, total_rx, PTT_FRAME_MS };
    pthread_mutex_unlock(&mu);
    for (int i = 0; i < 4; i++) {
        jfieldID f = (*env)->GetStaticFieldID(env, cls, names[i], "I");
        if (!f) { (*env)->ExceptionClear(env); return -1; }
        (*env)->SetStaticIntField(env, cls, f, v[i]);
    }
    return 0;
}
