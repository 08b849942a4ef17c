/*
 * native-qk: the ICMP echo ("ping") calls of com.tencent.qnet.core.IcmpServer.
 *
 * icmpSocket opens an echo socket: an unprivileged ping socket (SOCK_DGRAM, IPPROTO_ICMP) where the
 * system allows it (Android), else a raw ICMP socket (needs CAP_NET_RAW). icmpPing sends one echo
 * request without waiting; icmpTryGetPing / icmpTryGetPingCount read whatever replies have arrived on
 * the last opened socket without blocking and answer from a per-address table. IPs are ints with the
 * first octet in the high byte (127.0.0.1 -> 0x7F000001). A round trip is reported in whole ms,
 * rounded up, so any reply gives at least 1 and 0 keeps meaning "no reply yet".
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <fcntl.h>
#include <sys/socket.h>
#include <sys/uio.h>
#include <netinet/in.h>
#include <netinet/ip_icmp.h>

#ifndef ICMP_FILTER
#define ICMP_FILTER 1   /* linux/icmp.h: raw socket option, a bit mask of ICMP types to drop */
#endif

#define MAX_SOCKETS 8
#define MAX_TARGETS 64
#define MAX_PENDING 64  /* echo requests remembered for matching, by sequence number */
#define PAYLOAD 56

typedef struct { int fd; int raw; uint16_t id; } sock_info;
typedef struct { int used; uint32_t ip; int ping; int count; } target_info;
typedef struct { int used; uint32_t ip; uint16_t seq; uint16_t id; struct timespec sent; } pending_info;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static sock_info g_socks[MAX_SOCKETS];
static int g_socks_init = 0;
static int g_cur = -1;          /* index in g_socks of the socket replies are read from */
static target_info g_targets[MAX_TARGETS];
static int g_next_target = 0;
static pending_info g_pending[MAX_PENDING];
static uint16_t g_seq = 0;

static void init_socks(void)
{
    if (g_socks_init)
        return;
    for (int i = 0; i < MAX_SOCKETS; i++)
        g_socks[i].fd = -1;
    g_socks_init = 1;
}

/* Only descriptors this library opened and has not closed are used, so a stale or 0 value
 * never touches another descriptor of the process. */
static int find_sock(int fd)
{
    init_socks();
    if (fd <= 0)
        return -1;
    for (int i = 0; i < MAX_SOCKETS; i++)
        if (g_socks[i].fd == fd)
            return i;
    return -1;
}

static uint16_t checksum(const void *data, size_t len)
{
    const uint8_t *p = data;
    uint32_t sum = 0;
    for (; len > 1; p += 2, len -= 2)
        sum += (uint32_t)p[0] << 8 | p[1];
    if (len)
        sum += (uint32_t)p[0] << 8;
    while (sum >> 16)
        sum = (sum & 0xffff) + (sum >> 16);
    return htons((uint16_t)~sum);
}

static target_info *find_target(uint32_t ip, int create)
{
    for (int i = 0; i < MAX_TARGETS; i++)
        if (g_targets[i].used && g_targets[i].ip == ip)
            return &g_targets[i];
    if (!create)
        return NULL;
    target_info *t = &g_targets[g_next_target];
    g_next_target = (g_next_target + 1) % MAX_TARGETS;
    memset(t, 0, sizeof(*t));
    t->used = 1;
    t->ip = ip;
    return t;
}

/* Reads every reply waiting on the current socket and records the matched ones. */
static void drain(void)
{
    if (g_cur < 0)
        return;
    sock_info *s = &g_socks[g_cur];
    uint8_t buf[2048];
    union { struct cmsghdr align; uint8_t b[CMSG_SPACE(sizeof(struct timespec))]; } ctl;
    for (;;) {
        struct sockaddr_in from;
        struct iovec iov = { buf, sizeof(buf) };
        struct msghdr msg;
        memset(&msg, 0, sizeof(msg));
        msg.msg_name = &from;
        msg.msg_namelen = sizeof(from);
        msg.msg_iov = &iov;
        msg.msg_iovlen = 1;
        msg.msg_control = ctl.b;
        msg.msg_controllen = sizeof(ctl.b);
        ssize_t n = recvmsg(s->fd, &msg, MSG_DONTWAIT);
        if (n < 0) {
            if (errno == EINTR)
                continue;
            return;
        }
        /* Arrival time stamped by the kernel, so a reply read late still gives its real RTT. */
        struct timespec now;
        int stamped = 0;
        for (struct cmsghdr *c = CMSG_FIRSTHDR(&msg); c; c = CMSG_NXTHDR(&msg, c)) {
            if (c->cmsg_level == SOL_SOCKET && c->cmsg_type == SCM_TIMESTAMPNS) {
                memcpy(&now, CMSG_DATA(c), sizeof(now));
                stamped = 1;
            }
        }
        if (!stamped)
            clock_gettime(CLOCK_REALTIME, &now);

        const uint8_t *p = buf;
        size_t len = (size_t)n;
        if (s->raw) {   /* raw replies start with the IP header */
            size_t ihl = len ? (size_t)(p[0] & 0x0f) * 4 : 0;
            if (ihl < 20 || len < ihl)
                continue;
            p += ihl;
            len -= ihl;
        }
        if (len < sizeof(struct icmphdr))
            continue;
        struct icmphdr h;
        memcpy(&h, p, sizeof(h));
        if (h.type != ICMP_ECHOREPLY)
            continue;
        uint16_t seq = ntohs(h.un.echo.sequence);
        uint16_t id = ntohs(h.un.echo.id);
        uint32_t src = ntohl(from.sin_addr.s_addr);
        pending_info *q = &g_pending[seq % MAX_PENDING];
        /* A ping socket's replies are already ours (the kernel sets and checks the id);
         * a raw socket sees every echo reply of the host. */
        if (!q->used || q->seq != seq || q->ip != src || (s->raw && q->id != id))
            continue;
        q->used = 0;
        int64_t ns = (int64_t)(now.tv_sec - q->sent.tv_sec) * 1000000000LL + (now.tv_nsec - q->sent.tv_nsec);
        int64_t ms = (ns + 999999) / 1000000;
        if (ms < 1)
            ms = 1;
        if (ms > 0x7fffffff)
            ms = 0x7fffffff;
        target_info *t = find_target(src, 1);
        t->ping = (int)ms;
        t->count++;
    }
}

JNIEXPORT jint JNICALL Java_com_tencent_qnet_core_IcmpServer_icmpSocket(JNIEnv *env, jclass cls)
{
    int raw = 0;
    int fd = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, IPPROTO_ICMP);
    if (fd < 0) {
        fd = socket(AF_INET, SOCK_RAW | SOCK_CLOEXEC, IPPROTO_ICMP);
        raw = 1;
    }
    if (fd < 0)
        return -1;
    if (fd == 0) {  /* 0 reads as failure to the caller */
        int moved = fcntl(fd, F_DUPFD_CLOEXEC, 1);
        close(fd);
        if (moved < 0)
            return -1;
        fd = moved;
    }
    if (raw) {
        uint32_t drop = ~(1u << ICMP_ECHOREPLY);
        setsockopt(fd, SOL_RAW, ICMP_FILTER, &drop, sizeof(drop));
    }
    int on = 1;
    setsockopt(fd, SOL_SOCKET, SO_TIMESTAMPNS, &on, sizeof(on));

    pthread_mutex_lock(&g_lock);
    init_socks();
    int slot = -1;
    for (int i = 0; i < MAX_SOCKETS && slot < 0; i++)
        if (g_socks[i].fd < 0)
            slot = i;
    if (slot < 0) {
        pthread_mutex_unlock(&g_lock);
        close(fd);
        return -1;
    }
    g_socks[slot].fd = fd;
    g_socks[slot].raw = raw;
    g_socks[slot].id = (uint16_t)(getpid() ^ (fd << 8));
    g_cur = slot;
    /* a new socket starts a new measurement */
    memset(g_targets, 0, sizeof(g_targets));
    memset(g_pending, 0, sizeof(g_pending));
    g_next_target = 0;
    pthread_mutex_unlock(&g_lock);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_tencent_qnet_core_IcmpServer_icmpPing(JNIEnv *env, jclass cls, jint socket, jint ip)
{
    pthread_mutex_lock(&g_lock);
    int i = find_sock(socket);
    if (i < 0) {
        pthread_mutex_unlock(&g_lock);
        return -1;
    }
    uint8_t pkt[sizeof(struct icmphdr) + PAYLOAD];
    struct icmphdr h;
    memset(&h, 0, sizeof(h));
    h.type = ICMP_ECHO;
    h.un.echo.id = htons(g_socks[i].id);
    h.un.echo.sequence = htons(++g_seq);
    memcpy(pkt, &h, sizeof(h));
    for (int k = 0; k < PAYLOAD; k++)
        pkt[sizeof(h) + k] = (uint8_t)(0x10 + k);
    h.checksum = checksum(pkt, sizeof(pkt));
    memcpy(pkt, &h, sizeof(h));

    pending_info *q = &g_pending[g_seq % MAX_PENDING];
    q->used = 1;
    q->ip = (uint32_t)ip;
    q->seq = g_seq;
    q->id = g_socks[i].id;
    clock_gettime(CLOCK_REALTIME, &q->sent);

    struct sockaddr_in to;
    memset(&to, 0, sizeof(to));
    to.sin_family = AF_INET;
    to.sin_addr.s_addr = htonl((uint32_t)ip);
    ssize_t n = sendto(socket, pkt, sizeof(pkt), MSG_DONTWAIT, (struct sockaddr *)&to, sizeof(to));
    if (n < 0)
        q->used = 0;
    pthread_mutex_unlock(&g_lock);
    return n < 0 ? -1 : (jint)n;
}

JNIEXPORT jint JNICALL Java_com_tencent_qnet_core_IcmpServer_icmpTryGetPing(JNIEnv *env, jclass cls, jint ip)
{
    pthread_mutex_lock(&g_lock);
    drain();
    target_info *t = find_target((uint32_t)ip, 0);
    int ping = t ? t->ping : 0;
    pthread_mutex_unlock(&g_lock);
    return ping;
}

JNIEXPORT jint JNICALL Java_com_tencent_qnet_core_IcmpServer_icmpTryGetPingCount(JNIEnv *env, jclass cls, jint ip)
{
    pthread_mutex_lock(&g_lock);
    drain();
    target_info *t = find_target((uint32_t)ip, 0);
    int count = t ? t->count : 0;
    pthread_mutex_unlock(&g_lock);
    return count;
}

JNIEXPORT void JNICALL Java_com_tencent_qnet_core_IcmpServer_icmpClose(JNIEnv *env, jclass cls, jint socket)
{
    pthread_mutex_lock(&g_lock);
    int i = find_sock(socket);
    if (i >= 0) {
        close(g_socks[i].fd);
        g_socks[i].fd = -1;
        if (g_cur == i)
            g_cur = -1;
    }
    pthread_mutex_unlock(&g_lock);
}
