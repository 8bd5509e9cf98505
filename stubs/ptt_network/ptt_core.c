/*
 * Stand-in for the outside native push-to-talk network library: packet, socket, resampling and
 * codec code shared by libptt_network (ptt_jni.c) and the handset stand-in. See ptt_core.h.
 */
#include "ptt_core.h"

#include <math.h>
#include <pthread.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

static float fir[PTT_TAPS];

static void put32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static uint32_t get32(const uint8_t *p) { return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

int ptt_pack(uint8_t *buf, const ptt_hdr *h)
{
    buf[0] = h->opcode; buf[1] = h->chan; buf[2] = h->codec; buf[3] = PTT_MAGIC;
    put32(buf + 4, h->serial);
    put32(buf + 8, h->ts);
    memset(buf + 12, 0, 14);
    memcpy(buf + 12, h->name, 13);
    return PTT_HDR_LEN;
}

void ptt_set_name(char name[14], const char *src)
{
    int n = src ? strnlen(src, 13) : 0;
    while (n > 0 && (src[n] & 0xC0) == 0x80) n--;       /* cut before a UTF-8 continuation byte */
    memset(name, 0, 14);
    if (n) memcpy(name, src, n);
}

int ptt_parse(const uint8_t *buf, int len, ptt_hdr *h)
{
    if (len < PTT_HDR_LEN || buf[3] != PTT_MAGIC) return -1;
    h->opcode = buf[0]; h->chan = buf[1]; h->codec = buf[2];
    h->serial = get32(buf + 4);
    h->ts = get32(buf + 8);
    memcpy(h->name, buf + 12, 13);
    h->name[13] = 0;
    return 0;
}

int ptt_open(const char *addr, int bind_own, int ttl, struct sockaddr_in *dst)
{
    struct sockaddr_in local = { .sin_family = AF_INET, .sin_port = htons(PTT_PORT) };
    int one = 1, fd;
    memset(dst, 0, sizeof *dst);
    dst->sin_family = AF_INET;
    dst->sin_port = htons(PTT_PORT);
    if (addr == NULL || inet_pton(AF_INET, addr, &dst->sin_addr) != 1) return -1;
    int mcast = IN_MULTICAST(ntohl(dst->sin_addr.s_addr));
    local.sin_addr.s_addr = bind_own && !mcast ? dst->sin_addr.s_addr : htonl(INADDR_ANY);
    if ((fd = socket(AF_INET, SOCK_DGRAM, 0)) < 0) return -1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(fd, (struct sockaddr *) &local, sizeof local) < 0) goto fail;
    if (mcast) {
        struct ip_mreq mreq = { .imr_multiaddr = dst->sin_addr, .imr_interface.s_addr = htonl(INADDR_ANY) };
        if (setsockopt(fd, IPPROTO_IP, IP_ADD_MEMBERSHIP, &mreq, sizeof mreq) < 0) goto fail;
        setsockopt(fd, IPPROTO_IP, IP_MULTICAST_LOOP, &one, sizeof one);
        if (ttl > 0) setsockopt(fd, IPPROTO_IP, IP_MULTICAST_TTL, &ttl, sizeof ttl);
    } else if (ttl > 0) {
        setsockopt(fd, IPPROTO_IP, IP_TTL, &ttl, sizeof ttl);
    }
    return fd;
fail:
    close(fd);
    return -1;
}

static void fir_init(void)      /* windowed-sinc low-pass, 3.6 kHz at 48 kHz, unit gain */
{
    float sum = 0;
    for (int k = 0; k < PTT_TAPS; k++) {
        double x = k - (PTT_TAPS - 1) / 2.0, w = 2 * 3600.0 / 48000;
        fir[k] = (x == 0 ? 1 : sin(M_PI * w * x) / (M_PI * w * x)) * (0.54 - 0.46 * cos(2 * M_PI * k / (PTT_TAPS - 1)));
        sum += fir[k];
    }
    for (int k = 0; k < PTT_TAPS; k++) fir[k] /= sum;
}

void ptt_codec_reset(ptt_codec *c)
{
    static pthread_once_t once = PTHREAD_ONCE_INIT;
    pthread_once(&once, fir_init);
    memset(c->hist, 0, sizeof c->hist);
    c->g726 = g726_init(c->g726, 32000, G726_ENCODING_LINEAR, G726_PACKING_RIGHT);
}

void ptt_codec_free(ptt_codec *c)
{
    if (c->g726) g726_free(c->g726);
    c->g726 = NULL;
}

int ptt_encode(ptt_codec *c, int codec, const int16_t *pcm8k, uint8_t *out)
{
    if (codec == PTT_CODEC_G726) return g726_encode(c->g726, out, pcm8k, PTT_FRAME_8K);
    if (codec != PTT_CODEC_ULAW) return -1;
    for (int i = 0; i < PTT_FRAME_8K; i++) out[i] = linear_to_ulaw(pcm8k[i]);
    return PTT_FRAME_8K;
}

int ptt_decode(ptt_codec *c, int codec, const uint8_t *in, int len, int16_t *pcm8k)
{
    if (codec == PTT_CODEC_G726 && len == PTT_FRAME_8K / 2) return g726_decode(c->g726, pcm8k, in, len);
    if (codec != PTT_CODEC_ULAW || len != PTT_FRAME_8K) return -1;
    for (int i = 0; i < len; i++) pcm8k[i] = ulaw_to_linear(in[i]);
    return len;
}

static int16_t sat(float v) { return v > 32767 ? 32767 : v < -32768 ? -32768 : (int16_t) lrintf(v); }

void ptt_down6(ptt_codec *c, const int16_t *in48, int16_t *out8)
{
    int16_t buf[PTT_TAPS + PTT_FRAME_48K];
    memcpy(buf, c->hist, sizeof c->hist);
    memcpy(buf + PTT_TAPS, in48, PTT_FRAME_48K * 2);
    for (int i = 0; i < PTT_FRAME_8K; i++) {
        float acc = 0;
        const int16_t *x = buf + PTT_TAPS + 6 * i + 5;
        for (int k = 0; k < PTT_TAPS; k++) acc += fir[k] * x[-k];
        out8[i] = sat(acc);
    }
    memcpy(c->hist, buf + PTT_FRAME_48K, sizeof c->hist);
}

void ptt_up6(ptt_codec *c, const int16_t *in8, int16_t *out48)
{
    enum { H = PTT_TAPS / 6 };
    int16_t buf[H + PTT_FRAME_8K];
    memcpy(buf, c->hist, H * 2);
    memcpy(buf + H, in8, PTT_FRAME_8K * 2);
    for (int n = 0; n < PTT_FRAME_48K; n++) {
        int m = 6 * H + n;
        float acc = 0;
        for (int k = m % 6; k < PTT_TAPS; k += 6) acc += fir[k] * buf[(m - k) / 6];
        out48[n] = sat(6 * acc);
    }
    memcpy(c->hist, buf + PTT_FRAME_8K, H * 2);
}
