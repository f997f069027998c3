/*
 * Stand-in for the native routing library valhalla_mobile_jni (a vendor engine that can't be had
 * here): the plain HTTP GET the stand-in fetches region catalogs, details and tiles with.
 */
#ifndef VMJ_HTTP_H
#define VMJ_HTTP_H

#include <stddef.h>

/*
 * GETs an http:// URL. Returns the HTTP status (body in *body, *body_len; free it) or -1 when the
 * URL is not http:// or the server can't be reached (error text in err).
 */
int http_get(const char *url, char **body, size_t *body_len, char *err, size_t err_len);

#endif
