/*
 * Stand-in for the native routing library valhalla_mobile_jni (a vendor engine that can't be had
 * here): the geometry the stand-in computes its routes with, on a sphere (distances, bearings,
 * straight lines between points) and the encoded polyline format.
 */
#ifndef VMJ_GEO_H
#define VMJ_GEO_H

#include "json.h"

#define EARTH_RADIUS_M 6371008.8

typedef struct {
    double lat;
    double lon;
} ll;

/* A growing list of points. */
typedef struct {
    ll *p;
    int n;
    int cap;
} llist;

void ll_push(llist *l, ll point);
void ll_free(llist *l);

double haversine(ll a, ll b);
/* Initial bearing from a to b, degrees clockwise from north in [0, 360). */
double bearing(ll a, ll b);
/* Point at fraction f of the great circle from a to b. */
ll interpolate(ll a, ll b, double f);
/* Appends the line a-b with a point every spacing_m (a included, b included). */
void densify(llist *out, ll a, ll b, double spacing_m);
double line_length(const llist *l);
/* Point reached from a going distance_m along the initial bearing bearing_deg. */
ll destination(ll a, double bearing_deg, double distance_m);
/* Distance from p to the segment a-b on a local flat projection. */
double point_segment_distance(ll p, ll a, ll b);

/* Encoded polyline of the points at 10^precision. */
void polyline_encode(sb *out, const ll *points, int n, int precision);
/* Decodes an encoded polyline at 10^precision into out; 0 on malformed text. */
int polyline_decode(const char *text, int precision, llist *out);

#endif
