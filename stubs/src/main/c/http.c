/*
 * Stand-in for the native routing library valhalla_mobile_jni (a vendor engine that can't be had
 * here): the plain HTTP GET the stand-in fetches region catalogs, details and tiles with.
 */
#include "http.h"
#include "json.h"

#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define TIMEOUT_S 15

static int connect_to(const char *host, const char *port, char *err, size_t err_len) {
    struct addrinfo hints;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    struct addrinfo *found = NULL;
    int rc = getaddrinfo(host, port, &hints, &found);
    if (rc != 0) {
        snprintf(err, err_len, "cannot resolve %s: %s", host, gai_strerror(rc));
        return -1;
    }
    int fd = -1;
    for (struct addrinfo *a = found; a; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0) continue;
        struct timeval tv = {TIMEOUT_S, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
        if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(found);
    if (fd < 0) snprintf(err, err_len, "cannot connect to %s:%s", host, port);
    return fd;
}

/* Undoes chunked transfer coding in place; returns the decoded length. */
static size_t dechunk(char *data, size_t len) {
    size_t in = 0, out = 0;
    while (in < len) {
        char *end = NULL;
        unsigned long size = strtoul(data + in, &end, 16);
        char *line_end = strstr(data + in, "\r\n");
        if (!line_end || size == 0) break;
        in = (size_t) (line_end - data) + 2;
        if (in + size > len) size = len - in;
        memmove(data + out, data + in, size);
        out += size;
        in += size + 2;
    }
    return out;
}

int http_get(const char *url, char **body, size_t *body_len, char *err, size_t err_len) {
    *body = NULL;
    *body_len = 0;
    if (strncmp(url, "http://", 7) != 0) {
        snprintf(err, err_len, "unsupported URL (http only): %s", url);
        return -1;
    }
    const char *host_start = url + 7;
    const char *path = strchr(host_start, '/');
    size_t host_len = path ? (size_t) (path - host_start) : strlen(host_start);
    char hostport[256];
    if (host_len >= sizeof(hostport)) {
        snprintf(err, err_len, "host too long in %s", url);
        return -1;
    }
    memcpy(hostport, host_start, host_len);
    hostport[host_len] = 0;
    char *colon = strrchr(hostport, ':');
    const char *port = "80";
    if (colon) {
        *colon = 0;
        port = colon + 1;
    }
    int fd = connect_to(hostport, port, err, err_len);
    if (fd < 0) return -1;

    sb request;
    sb_init(&request);
    sb_printf(&request, "GET %s HTTP/1.1\r\nHost: %.*s\r\nAccept: */*\r\nConnection: close\r\n\r\n",
              path ? path : "/", (int) host_len, host_start);
    size_t sent = 0;
    while (sent < request.len) {
        ssize_t n = send(fd, request.buf + sent, request.len - sent, 0);
        if (n <= 0) {
            snprintf(err, err_len, "send failed to %s", url);
            sb_free(&request);
            close(fd);
            return -1;
        }
        sent += (size_t) n;
    }
    sb_free(&request);

    size_t cap = 65536, len = 0;
    char *data = malloc(cap + 1);
    for (;;) {
        if (len == cap) {
            cap *= 2;
            data = realloc(data, cap + 1);
        }
        ssize_t n = recv(fd, data + len, cap - len, 0);
        if (n < 0) {
            snprintf(err, err_len, "receive failed from %s", url);
            free(data);
            close(fd);
            return -1;
        }
        if (n == 0) break;
        len += (size_t) n;
    }
    close(fd);
    data[len] = 0;

    char *header_end = strstr(data, "\r\n\r\n");
    if (!header_end || strncmp(data, "HTTP/", 5) != 0) {
        snprintf(err, err_len, "malformed HTTP answer from %s", url);
        free(data);
        return -1;
    }
    int status = atoi(strchr(data, ' ') ? strchr(data, ' ') + 1 : "0");
    *header_end = 0;
    int chunked = 0;
    long content_length = -1;
    for (char *line = strstr(data, "\r\n"); line && *line; line = strstr(line + 2, "\r\n")) {
        char *h = line + 2;
        if (strncasecmp(h, "Transfer-Encoding:", 18) == 0 && strstr(h, "chunked")) chunked = 1;
        if (strncasecmp(h, "Content-Length:", 15) == 0) content_length = atol(h + 15);
    }
    char *payload = header_end + 4;
    size_t payload_len = len - (size_t) (payload - data);
    if (chunked) {
        payload_len = dechunk(payload, payload_len);
    } else if (content_length >= 0 && (size_t) content_length < payload_len) {
        payload_len = (size_t) content_length;
    }
    char *out = malloc(payload_len + 1);
    memcpy(out, payload, payload_len);
    out[payload_len] = 0;
    free(data);
    *body = out;
    *body_len = payload_len;
    return status;
}
