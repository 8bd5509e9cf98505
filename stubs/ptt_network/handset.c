/*
 * handset: a command-line stand-in for a second push-to-talk handset, which these machines lack.
 * It uses the packet and codec code of the libptt_network stand-in (ptt_core.c).
 *
 *   handset listen -a ADDR [-p PEER] [-s SERIAL]
 *       prints each header received (opcode, channel, caller name, serial, codec, timestamp) and,
 *       for audio, the RMS level of the decoded frame.
 *   handset talk -a ADDR [-p PEER] -c CHANNEL [-n NAME] [-s SERIAL] [-k 0|253] FILE
 *       ALERT x3 (30 ms apart), one audio packet every 20 ms from FILE, EOT x12 (30 ms apart).
 *       FILE is a WAV file (16-bit mono PCM, 8000 or 48000 Hz) or raw 16-bit little-endian mono
 *       PCM at 48 kHz (the app's debug-file format).
 *
 * ADDR is the app's multicast_address setting. A multicast group is joined and sent to. A unicast
 * (loopback) address is bound by this program, so the app's packets to it arrive here, and PEER, a
 * different loopback address, is where it sends: the app's socket (bound to every address)
 * receives it there. Example, with the app's setting at 127.0.0.1:
 *   handset listen -a 127.0.0.1 -p 127.0.0.2
 */
#include "ptt_core.h"

#include <arpa/inet.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/socket.h>

static int usage(void)
{
    fprintf(stderr, "usage: handset listen -a ADDR [-p PEER] [-s SERIAL]\n"
                    "       handset talk -a ADDR [-p PEER] -c CHANNEL [-n NAME] [-s SERIAL] [-k 0|253] FILE\n");
    return 2;
}

static const char *op_name(int op)
{
    return op == PTT_OP_ALERT ? "ALERT" : op == PTT_OP_AUDIO ? "AUDIO" : op == PTT_OP_EOT ? "EOT" : "?";
}

static void tick(struct timespec *t, int ms)       /* sleeps until t + ms and advances t */
{
    t->tv_nsec += ms * 1000000L;
    if (t->tv_nsec >= 1000000000L) { t->tv_sec++; t->tv_nsec -= 1000000000L; }
    clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, t, NULL);
}

/* Skips a WAV header, if any; returns the sample rate (48000 for raw data) or -1. */
static int open_audio(FILE *f)
{
    uint8_t h[12], c[8], fmt[16];
    int rate = -1;
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) {
        rewind(f);
        return 48000;
    }
    while (fread(c, 1, 8, f) == 8) {
        uint32_t len = c[4] | c[5] << 8 | c[6] << 16 | (uint32_t) c[7] << 24;
        if (!memcmp(c, "data", 4)) return rate;
        if (!memcmp(c, "fmt ", 4) && len >= 16 && fread(fmt, 1, 16, f) == 16) {
            int ch = fmt[2] | fmt[3] << 8, bits = fmt[14] | fmt[15] << 8;
            rate = fmt[4] | fmt[5] << 8 | fmt[6] << 16;
            if (fmt[0] != 1 || ch != 1 || bits != 16 || (rate != 8000 && rate != 48000)) return -1;
            len -= 16;
        }
        fseek(f, len + (len & 1), SEEK_CUR);
    }
    return -1;
}

static int read_frame(FILE *f, int16_t *pcm, int n)   /* 16-bit LE; pads a short last frame */
{
    uint8_t b[2 * PTT_FRAME_48K];
    int got = fread(b, 2, n, f);
    for (int i = 0; i < n; i++) pcm[i] = i < got ? (int16_t) (b[2 * i] | b[2 * i + 1] << 8) : 0;
    return got;
}

int main(int argc, char **argv)
{
    const char *addr = NULL, *peer = NULL, *name = "Handset";
    uint32_t serial = 0x48534554;
    int chan = 0, codec = PTT_CODEC_ULAW, o;
    if (argc < 2) return usage();
    int talk = !strcmp(argv[1], "talk");
    if (!talk && strcmp(argv[1], "listen")) return usage();
    optind = 2;
    while ((o = getopt(argc, argv, "a:p:c:n:s:k:")) != -1) {
        switch (o) {
        case 'a': addr = optarg; break;
        case 'p': peer = optarg; break;
        case 'c': chan = atoi(optarg); break;
        case 'n': name = optarg; break;
        case 's': serial = strtoul(optarg, NULL, 0); break;
        case 'k': codec = atoi(optarg); break;
        default: return usage();
        }
    }
    struct sockaddr_in dst;
    int fd = ptt_open(addr, 1, 0, &dst);
    if (fd < 0) { fprintf(stderr, "handset: cannot open %s port %d\n", addr ? addr : "(no -a)", PTT_PORT); return 1; }
    if (!IN_MULTICAST(ntohl(dst.sin_addr.s_addr)) && (!peer || inet_pton(AF_INET, peer, &dst.sin_addr) != 1)) {
        fprintf(stderr, "handset: a unicast -a needs -p PEER, another loopback address\n");
        return 2;
    }
    ptt_codec cs = { 0 };
    ptt_codec_reset(&cs);
    uint8_t buf[1500];
    ptt_hdr h = { 0 };

    if (!talk) {
        uint32_t last = 0;
        int16_t pcm[PTT_FRAME_8K];
        setvbuf(stdout, NULL, _IOLBF, 0);
        for (;;) {
            int n = recv(fd, buf, sizeof buf, 0);
            if (n < 0 || ptt_parse(buf, n, &h) < 0 || h.serial == serial) continue;
            printf("%-5s chan=%d name=\"%s\" serial=%08x codec=%d ts=%u", op_name(h.opcode), h.chan,
                   h.name, h.serial, h.codec, h.ts);
            if (h.opcode == PTT_OP_AUDIO) {
                if (h.serial != last) ptt_codec_reset(&cs);
                last = h.serial;
                int k = ptt_decode(&cs, h.codec, buf + PTT_HDR_LEN, n - PTT_HDR_LEN, pcm);
                double sum = 0;
                for (int i = 0; i < k; i++) sum += (double) pcm[i] * pcm[i];
                printf(k > 0 ? " rms=%.0f" : " undecodable", k > 0 ? sqrt(sum / k) : 0);
            }
            printf("\n");
        }
    }

    if (chan < 1 || chan > 25 || optind != argc - 1 || (codec != PTT_CODEC_ULAW && codec != PTT_CODEC_G726)) return usage();
    FILE *f = fopen(argv[optind], "rb");
    int rate = f ? open_audio(f) : -1;
    if (rate < 0) { fprintf(stderr, "handset: cannot read %s (WAV 16-bit mono 8/48 kHz or raw 48 kHz)\n", argv[optind]); return 1; }
    h.chan = chan; h.codec = codec; h.serial = serial;
    ptt_set_name(h.name, name);
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    h.opcode = PTT_OP_ALERT;
    for (int i = 0; i < 3; i++, tick(&t, 30)) sendto(fd, buf, ptt_pack(buf, &h), 0, (struct sockaddr *) &dst, sizeof dst);
    int16_t in[PTT_FRAME_48K], pcm8[PTT_FRAME_8K];
    int frames = 0, step = rate == 48000 ? PTT_FRAME_48K : PTT_FRAME_8K;
    h.opcode = PTT_OP_AUDIO;
    h.ts = (uint32_t) time(NULL) * 8000;
    while (read_frame(f, rate == 48000 ? in : pcm8, step) > 0) {
        if (rate == 48000) ptt_down6(&cs, in, pcm8);
        int len = ptt_encode(&cs, codec, pcm8, buf + PTT_HDR_LEN);
        ptt_pack(buf, &h);
        sendto(fd, buf, PTT_HDR_LEN + len, 0, (struct sockaddr *) &dst, sizeof dst);
        h.ts += PTT_FRAME_8K;
        frames++;
        tick(&t, PTT_FRAME_MS);
    }
    h.opcode = PTT_OP_EOT;
    for (int i = 0; i < 12; i++, tick(&t, 30)) sendto(fd, buf, ptt_pack(buf, &h), 0, (struct sockaddr *) &dst, sizeof dst);
    printf("talked on channel %d as \"%s\" serial %08x: %d frames, codec %d\n", chan, h.name, serial, frames, codec);
    return 0;
}
