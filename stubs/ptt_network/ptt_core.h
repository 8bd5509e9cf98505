/*
 * Stand-in for the outside native push-to-talk network library (libptt_network), which is not
 * available: packet header, UDP socket, 48 kHz <-> 8 kHz resampling and the G.711 mu-law / G.726
 * codecs (through libspandsp). Shared by the JNI library (ptt_jni.c) and the second-handset
 * stand-in (handset.c).
 *
 * Packet: a 26-byte header, then the encoded 20 ms audio frame (AUDIO only):
 *   [0] opcode (0x0F ALERT, 0x10 AUDIO, 0xFF EOT)  [1] channel 1..25  [2] codec (0 mu-law, 253 G.726)
 *   [3] magic 'P'  [4..7] sender serial (big-endian)  [8..11] timestamp (8 kHz samples, big-endian)
 *   [12..25] sender name, at most 13 UTF-8 bytes, NUL-padded
 */
#ifndef PTT_CORE_H
#define PTT_CORE_H

#include <stdint.h>
#include <netinet/in.h>
#include <spandsp.h>

#define PTT_PORT 47000          /* the one port; the address comes from the multicast_address setting */
#define PTT_HDR_LEN 26
#define PTT_MAGIC 'P'
#define PTT_OP_ALERT 0x0F
#define PTT_OP_AUDIO 0x10
#define PTT_OP_EOT 0xFF
#define PTT_CODEC_ULAW 0
#define PTT_CODEC_G726 253      /* G.726 32 kbit/s, 4 bits a sample */
#define PTT_FRAME_MS 20
#define PTT_FRAME_8K 160        /* samples in a frame at 8 kHz */
#define PTT_FRAME_48K 960
#define PTT_MAX_PKT (PTT_HDR_LEN + PTT_FRAME_8K)
#define PTT_TAPS 72             /* low-pass FIR for the 6:1 rate change */

typedef struct {
    int opcode, chan, codec;
    uint32_t serial, ts;
    char name[14];
} ptt_hdr;

/* Codec and resampler state of one direction (one per sender or per receiver). */
typedef struct {
    g726_state_t *g726;
    int16_t hist[PTT_TAPS];
} ptt_codec;

void ptt_set_name(char name[14], const char *src);                 /* at most 13 UTF-8 bytes */
int ptt_pack(uint8_t *buf, const ptt_hdr *h);                       /* returns PTT_HDR_LEN */
int ptt_parse(const uint8_t *buf, int len, ptt_hdr *h);             /* 0 = ok, -1 = not ours */
/* Opens a UDP socket on PTT_PORT for addr: a multicast group is joined; a unicast address is
 * bound when bind_own is set (the handset), else the socket binds the wildcard. *dst = addr:port.
 * Returns the fd or -1. */
int ptt_open(const char *addr, int bind_own, int ttl, struct sockaddr_in *dst);
void ptt_codec_reset(ptt_codec *c);
void ptt_codec_free(ptt_codec *c);
int ptt_encode(ptt_codec *c, int codec, const int16_t *pcm8k, uint8_t *out);   /* bytes or -1 */
int ptt_decode(ptt_codec *c, int codec, const uint8_t *in, int len, int16_t *pcm8k); /* samples or -1 */
void ptt_down6(ptt_codec *c, const int16_t *in48, int16_t *out8);   /* one frame 960 -> 160 */
void ptt_up6(ptt_codec *c, const int16_t *in8, int16_t *out48);     /* one frame 160 -> 960 */

#endif
