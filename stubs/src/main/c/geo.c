/*
 * Stand-in for the native routing library valhalla_mobile_jni (a vendor engine that can't be had
 * here): the geometry the stand-in computes its routes with, on a sphere (distances, bearings,
 * straight lines between points) and the encoded polyline format.
 */
#include "geo.h"

#include <math.h>
#include <stdlib.h>

#define RAD(d) ((d) * M_PI / 180.0)
#define DEG(r) ((r) * 180.0 / M_PI)

void ll_push(llist *l, ll point) {
    if (l->n == l->cap) {
        l->cap = l->cap ? l->cap * 2 : 16;
        l->p = realloc(l->p, sizeof(ll) * l->cap);
    }
    l->p[l->n++] = point;
}

void ll_free(llist *l) {
    free(l->p);
    l->p = NULL;
    l->n = 0;
    l->cap = 0;
}

double haversine(ll a, ll b) {
    double lat1 = RAD(a.lat);
    double lat2 = RAD(b.lat);
    double dlat = lat2 - lat1;
    double dlon = RAD(b.lon - a.lon);
    double h = sin(dlat / 2) * sin(dlat / 2) + cos(lat1) * cos(lat2) * sin(dlon / 2) * sin(dlon / 2);
    return 2 * EARTH_RADIUS_M * atan2(sqrt(h), sqrt(1 - h));
}

double bearing(ll a, ll b) {
    double lat1 = RAD(a.lat);
    double lat2 = RAD(b.lat);
    double dlon = RAD(b.lon - a.lon);
    double y = sin(dlon) * cos(lat2);
    double x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dlon);
    return fmod(DEG(atan2(y, x)) + 360.0, 360.0);
}

ll interpolate(ll a, ll b, double f) {
    double delta = haversine(a, b) / EARTH_RADIUS_M;
    if (delta < 1e-12) return a;
    double lat1 = RAD(a.lat), lon1 = RAD(a.lon), lat2 = RAD(b.lat), lon2 = RAD(b.lon);
    double wa = sin((1 - f) * delta) / sin(delta);
    double wb = sin(f * delta) / sin(delta);
    double x = wa * cos(lat1) * cos(lon1) + wb * cos(lat2) * cos(lon2);
    double y = wa * cos(lat1) * sin(lon1) + wb * cos(lat2) * sin(lon2);
    double z = wa * sin(lat1) + wb * sin(lat2);
    ll out = {DEG(atan2(z, sqrt(x * x + y * y))), DEG(atan2(y, x))};
    return out;
}

void densify(llist *out, ll a, ll b, double spacing_m) {
    double d = haversine(a, b);
    int pieces = (int) ceil(d / spacing_m);
    if (pieces < 1) pieces = 1;
    ll_push(out, a);
    for (int i = 1; i < pieces; i++) {
        ll_push(out, interpolate(a, b, (double) i / pieces));
    }
    ll_push(out, b);
}

double line_length(const llist *l) {
    double total = 0;
    for (int i = 1; i < l->n; i++) total += haversine(l->p[i - 1], l->p[i]);
    return total;
}

ll destination(ll a, double bearing_deg, double distance_m) {
    double delta = distance_m / EARTH_RADIUS_M;
    double theta = RAD(bearing_deg);
    double lat1 = RAD(a.lat), lon1 = RAD(a.lon);
    double lat2 = asin(sin(lat1) * cos(delta) + cos(lat1) * sin(delta) * cos(theta));
    double lon2 = lon1 + atan2(sin(theta) * sin(delta) * cos(lat1), cos(delta) - sin(lat1) * sin(lat2));
    ll out = {DEG(lat2), fmod(DEG(lon2) + 540.0, 360.0) - 180.0};
    return out;
}

double point_segment_distance(ll p, ll a, ll b) {
    double cos_lat = cos(RAD(a.lat));
    double bx = (b.lon - a.lon) * cos_lat, by = b.lat - a.lat;
    double px = (p.lon - a.lon) * cos_lat, py = p.lat - a.lat;
    double len2 = bx * bx + by * by;
    double t = len2 > 0 ? (px * bx + py * by) / len2 : 0;
    if (t < 0) t = 0;
    if (t > 1) t = 1;
    ll nearest = {a.lat + t * by, a.lon + t * (b.lon - a.lon)};
    return haversine(p, nearest);
}

static void encode_value(sb *out, long long value) {
    unsigned long long v = value < 0 ? ~((unsigned long long) value << 1) : ((unsigned long long) value << 1);
    char chunk[2] = {0, 0};
    while (v >= 0x20) {
        chunk[0] = (char) ((0x20 | (v & 0x1f)) + 63);
        sb_add(out, chunk);
        v >>= 5;
    }
    chunk[0] = (char) (v + 63);
    sb_add(out, chunk);
}

void polyline_encode(sb *out, const ll *points, int n, int precision) {
    double factor = pow(10, precision);
    long long last_lat = 0, last_lon = 0;
    if (!out->buf) sb_add(out, "");
    for (int i = 0; i < n; i++) {
        long long lat = llround(points[i].lat * factor);
        long long lon = llround(points[i].lon * factor);
        encode_value(out, lat - last_lat);
        encode_value(out, lon - last_lon);
        last_lat = lat;
        last_lon = lon;
    }
}

static int decode_value(const char **p, long long *value) {
    long long result = 0;
    int shift = 0;
    int b;
    do {
        if (!**p) return 0;
        b = **p - 63;
        (*p)++;
        if (b < 0 || shift > 60) return 0;
        result |= (long long) (b & 0x1f) << shift;
        shift += 5;
    } while (b >= 0x20);
    *value = (result & 1) ? ~(result >> 1) : (result >> 1);
    return 1;
}

int polyline_decode(const char *text, int precision, llist *out) {
    double factor = pow(10, precision);
    long long lat = 0, lon = 0;
    const char *p = text ? text : "";
    while (*p) {
        long long dlat, dlon;
        if (!decode_value(&p, &dlat) || !decode_value(&p, &dlon)) return 0;
        lat += dlat;
        lon += dlon;
        ll point = {lat / factor, lon / factor};
        ll_push(out, point);
    }
    return 1;
}
