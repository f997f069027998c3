/*
 * Stand-in for the native routing library valhalla_mobile_jni (a vendor routing engine that can't
 * be had here). It implements every JNI function of
 * ai.garvevel.navigation.core.offline.NativeBridge and answers in the JSON shapes the SDK's
 * parsers read, computing each answer from the request:
 *  - routes are direct great-circle lines through the requested locations (there is no road
 *    network), with one straight step and an arrive step per leg; the guidance envelope turns the
 *    route into the directions wire format;
 *  - a reroute goes straight from the current position to the prepared rejoin point F, then
 *    follows the original route's corridor geometry from F to D, with the rejoin metadata and
 *    the continuity proof of that path;
 *  - regions come from the regions server named by regions_api_base (GET {base}/regions and
 *    {base}/regions/{id}) and tiles from tiles_api_base (GET {base}/{level}/{tile_id}); the
 *    catalog, details, tiles and download states are kept under the data root, and downloads
 *    report progress tile by tile and can be paused and cancelled.
 * Errors are thrown as NativeException(code, errorJson) with the SDK's error codes.
 */
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#include "geo.h"
#include "http.h"
#include "json.h"

#define STANDIN_VERSION "stand-in-1.0"
#define PKG "ai/garvevel/navigation/core/offline/"

/* Error codes of the SDK's NavigationException family. */
#define E_INVALID_CONFIG 1
#define E_NOT_INITIALIZED 2
#define E_DATA_NOT_READY 3
#define E_UNSUPPORTED_ACTION 5
#define E_INVALID_REQUEST 6
#define E_EXECUTION_FAILED 7
#define E_INTERRUPTED 9
#define E_REGION_NOT_FOUND 12
#define E_REGION_ALREADY_ACTIVE 13
#define E_REGION_NOT_DOWNLOADING 14
#define E_REGION_INVALID_STATE 18
#define E_REGION_DETAIL_FAILED 19

/* Route phases (RoutePhase ordinals) and reroute phases (ReroutePhase ordinals). */
#define ROUTE_REQUEST_ACCEPTED 8
#define NATIVE_ROUTE_STARTED 9
#define ROUTE_NATIVE_COMPLETED 10
#define REROUTE_NATIVE_PARSE_REQUEST 3
#define REROUTE_NATIVE_ROUTE_ATTEMPT 7
#define REROUTE_NATIVE_BAMBOO 9
#define REROUTE_NATIVE_RESPONSE_BUILD 10

/* Spacing of the points of a straight piece, so a simulation has points to follow. */
#define DENSIFY_SPACING_M 50.0
/* Time one tile takes to arrive; a download advances tile by tile at this pace. */
#define TILE_DELAY_MS 25
/* Grid of the corridor check's tiles, in degrees. */
#define CORRIDOR_TILE_DEG 0.25
/* A tile cache above this many bytes counts as bloated. */
#define BLOATED_BYTES (256LL * 1024 * 1024)

typedef struct download {
    long long region_id;
    volatile int pause;
    volatile int cancel;
    struct download *next;
} download;

typedef struct engine {
    char data_root[PATH_MAX];
    long long list_sync_ttl_sec;
    pthread_mutex_t lock;
    volatile int routing_cancel;
    volatile int county_cancel;
    long long request_count;
    long long tile_cache_hits;
    time_t started;
    download *downloads;
} engine;

#define MAX_ENGINES 64
static engine *engines[MAX_ENGINES];
static pthread_mutex_t engines_lock = PTHREAD_MUTEX_INITIALIZER;

/* ---------------------------------------------------------------- small helpers */

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void sleep_ms(int ms) {
    struct timespec ts = {ms / 1000, (long) (ms % 1000) * 1000000L};
    nanosleep(&ts, NULL);
}

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars ? chars : "");
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static jstring to_jstring(JNIEnv *env, sb *b) {
    jstring out = (*env)->NewStringUTF(env, b->buf ? b->buf : "");
    sb_free(b);
    return out;
}

/* Throws NativeException(code, {"error":{"message":...}}). */
static void throw_native(JNIEnv *env, int code, const char *message) {
    if ((*env)->ExceptionCheck(env)) return;
    sb json;
    sb_init(&json);
    sb_add(&json, "{\"error\":{\"message\":");
    sb_str(&json, message);
    sb_printf(&json, ",\"details\":{\"code\":%d}}}", code);
    jclass cls = (*env)->FindClass(env, PKG "NativeException");
    if (!cls) {
        sb_free(&json);
        return;
    }
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, json.buf);
    jobject ex = (*env)->NewObject(env, cls, ctor, (jint) code, text);
    sb_free(&json);
    if (ex) (*env)->Throw(env, (jthrowable) ex);
}

static int mkdirs(const char *path) {
    char buf[PATH_MAX];
    snprintf(buf, sizeof(buf), "%s", path);
    for (char *p = buf + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(buf, 0755);
            *p = '/';
        }
    }
    return mkdir(buf, 0755) == 0 || errno == EEXIST;
}

static char *read_file(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *data = malloc((size_t) size + 1);
    size_t n = fread(data, 1, (size_t) size, f);
    fclose(f);
    data[n] = 0;
    return data;
}

/* Writes through a .part file and a rename, so a reader never sees half a file. */
static int write_file(const char *path, const char *data, size_t len) {
    char tmp[PATH_MAX];
    snprintf(tmp, sizeof(tmp), "%s.part", path);
    FILE *f = fopen(tmp, "wb");
    if (!f) return 0;
    size_t n = fwrite(data, 1, len, f);
    fclose(f);
    if (n != len) {
        unlink(tmp);
        return 0;
    }
    return rename(tmp, path) == 0;
}

static long long file_size(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 ? (long long) st.st_size : -1;
}

/* Removes a directory tree; returns how many regular files went. */
static int remove_tree(const char *path) {
    int removed = 0;
    DIR *dir = opendir(path);
    if (!dir) {
        if (unlink(path) == 0) removed++;
        return removed;
    }
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL) {
        if (!strcmp(entry->d_name, ".") || !strcmp(entry->d_name, "..")) continue;
        char child[PATH_MAX];
        snprintf(child, sizeof(child), "%s/%s", path, entry->d_name);
        struct stat st;
        if (lstat(child, &st) == 0 && S_ISDIR(st.st_mode)) {
            removed += remove_tree(child);
        } else if (unlink(child) == 0) {
            removed++;
        }
    }
    closedir(dir);
    rmdir(path);
    return removed;
}

static engine *engine_of(JNIEnv *env, jlong handle) {
    engine *e = (engine *) (intptr_t) handle;
    pthread_mutex_lock(&engines_lock);
    int live = 0;
    for (int i = 0; e && i < MAX_ENGINES; i++) {
        if (engines[i] == e) live = 1;
    }
    pthread_mutex_unlock(&engines_lock);
    if (!live) {
        throw_native(env, E_NOT_INITIALIZED, "offline engine is not initialized (invalid handle)");
        return NULL;
    }
    __sync_fetch_and_add(&e->request_count, 1);
    return e;
}

static double costing_speed(const char *costing) {
    if (!costing) return 13.9;
    if (!strcmp(costing, "pedestrian")) return 1.4;
    if (!strcmp(costing, "bicycle")) return 4.2;
    if (!strcmp(costing, "truck") || !strcmp(costing, "bus")) return 11.1;
    if (!strcmp(costing, "motor_scooter")) return 8.3;
    return 13.9;
}

static int read_ll(const jv *obj, ll *out) {
    const jv *lat = jget(obj, "lat");
    const jv *lon = jget(obj, "lon");
    if (!lat || !lon) return 0;
    out->lat = jnum(lat, NAN);
    out->lon = jnum(lon, NAN);
    return isfinite(out->lat) && isfinite(out->lon) && fabs(out->lat) <= 90 && fabs(out->lon) <= 180;
}

static void sb_ll(sb *b, ll p) {
    sb_add(b, "{\"lat\":");
    sb_num(b, p.lat);
    sb_add(b, ",\"lon\":");
    sb_num(b, p.lon);
    sb_add(b, "}");
}

static void report_route_progress(JNIEnv *env, jobject listener, int operation, int phase, long long started_ms,
                                  int sequence, int attempt) {
    if (!listener) return;
    jclass cls = (*env)->FindClass(env, PKG "NativeRoutingProgress");
    if (!cls) return;
    jmethodID factory = (*env)->GetStaticMethodID(env, cls, "fromNative", "(IIJII)L" PKG "NativeRoutingProgress;");
    jobject progress = (*env)->CallStaticObjectMethod(env, cls, factory, (jint) operation, (jint) phase,
                                                      (jlong) (now_ms() - started_ms), (jint) sequence, (jint) attempt);
    if ((*env)->ExceptionCheck(env)) return;
    jclass lcls = (*env)->GetObjectClass(env, listener);
    jmethodID call = (*env)->GetMethodID(env, lcls, "onNativeRoutingProgress", "(L" PKG "NativeRoutingProgress;)V");
    (*env)->CallVoidMethod(env, listener, call, progress);
    /* A listener failure must not break the routing call. */
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* ---------------------------------------------------------------- directions wire format */

static const char *modifier_of(double change) {
    double turn = fmod(fmod(change, 360.0) + 540.0, 360.0) - 180.0;
    double size = fabs(turn);
    if (size < 15) return "straight";
    if (size < 60) return turn > 0 ? "slight right" : "slight left";
    if (size < 120) return turn > 0 ? "right" : "left";
    if (size < 165) return turn > 0 ? "sharp right" : "sharp left";
    return "uturn";
}

static void turn_instruction(char *out, size_t len, const char *modifier) {
    if (!strcmp(modifier, "straight")) snprintf(out, len, "Continue straight");
    else if (!strcmp(modifier, "uturn")) snprintf(out, len, "Make a U-turn");
    else if (!strcmp(modifier, "left") || !strcmp(modifier, "right")) snprintf(out, len, "Turn %s", modifier);
    else snprintf(out, len, "Make a %s", modifier);
}

static const char *compass(double bearing_deg) {
    static const char *names[] = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
    return names[(int) lround(bearing_deg / 45.0) % 8];
}

/* Bearing of travel on arriving at b from a. */
static double final_bearing(ll a, ll b) {
    return fmod(bearing(b, a) + 180.0, 360.0);
}

static void value_object(sb *b, double value) {
    sb_add(b, "{\"value\":");
    sb_num(b, value);
    sb_add(b, "}");
}

/* One step of a leg in the directions wire format (geometry at precision 6). */
static void write_step(sb *b, const llist *points, double distance, double speed, ll at, double bearing_before,
                       double bearing_after, const char *type, const char *modifier, const char *instruction) {
    sb_add(b, "{\"distance\":");
    value_object(b, distance);
    sb_add(b, ",\"duration\":");
    value_object(b, distance / speed);
    sb_add(b, ",\"geometry\":");
    sb geometry;
    sb_init(&geometry);
    polyline_encode(&geometry, points->p, points->n, 6);
    sb_str(b, geometry.buf);
    sb_free(&geometry);
    sb_add(b, ",\"name\":\"\",\"mode\":\"driving\",\"maneuver\":{\"coordinate\":{\"latitude\":");
    sb_num(b, at.lat);
    sb_add(b, ",\"longitude\":");
    sb_num(b, at.lon);
    sb_printf(b, "},\"bearing_before\":%ld,\"bearing_after\":%ld,\"instruction\":",
              lround(bearing_before) % 360, lround(bearing_after) % 360);
    sb_str(b, instruction);
    sb_add(b, ",\"maneuver_type\":");
    sb_str(b, type);
    sb_add(b, ",\"modifier\":");
    sb_str(b, modifier);
    sb_add(b, "},\"driving_side\":\"right\",\"weight\":");
    sb_num(b, distance / speed);
    /* One intersection at the maneuver point, leaving along bearing_after. */
    sb_add(b, ",\"intersections\":[{\"location\":{\"latitude\":");
    sb_num(b, at.lat);
    sb_add(b, ",\"longitude\":");
    sb_num(b, at.lon);
    sb_printf(b, "},\"bearings\":[%ld],\"entry\":[true],\"intersection_out\":0}]}", lround(bearing_after) % 360);
}

/* A zero-length arrive step at p. */
static void write_arrive(sb *b, ll p, double incoming, double speed, const char *text) {
    llist still = {0};
    ll_push(&still, p);
    ll_push(&still, p);
    write_step(b, &still, 0, speed, p, incoming, 0, "arrive", "straight", text);
    ll_free(&still);
}

/*
 * {"status":"Ok","routes":[...]}: one route straight through all stops, one leg per pair of
 * consecutive stops, each leg a straight step and an arrive step.
 */
static void write_directions(sb *b, const ll *stops, int n, double speed) {
    sb legs;
    sb_init(&legs);
    llist route_points = {0};
    double route_distance = 0;
    double incoming = NAN;
    for (int leg = 0; leg + 1 < n; leg++) {
        ll from = stops[leg], to = stops[leg + 1];
        llist points = {0};
        densify(&points, from, to, DENSIFY_SPACING_M);
        double distance = line_length(&points);
        int moves = distance > 0;
        double after = moves ? bearing(from, to) : (isnan(incoming) ? 0 : incoming);
        char instruction[64];
        const char *type;
        const char *modifier;
        double before;
        if (isnan(incoming)) {
            type = "depart";
            modifier = "straight";
            before = 0;
            snprintf(instruction, sizeof(instruction), "Head %s", compass(after));
        } else {
            before = incoming;
            modifier = modifier_of(after - before);
            type = strcmp(modifier, "straight") ? "turn" : "continue";
            turn_instruction(instruction, sizeof(instruction), modifier);
        }
        if (leg) sb_add(&legs, ",");
        sb_add(&legs, "{\"distance\":");
        value_object(&legs, distance);
        sb_add(&legs, ",\"duration\":");
        value_object(&legs, distance / speed);
        sb_add(&legs, ",\"summary\":\"\",\"steps\":[");
        write_step(&legs, &points, distance, speed, from, before, after, type, modifier, instruction);
        if (moves) incoming = final_bearing(from, to);
        else if (isnan(incoming)) incoming = after;
        char arrival[64];
        if (leg + 2 == n) snprintf(arrival, sizeof(arrival), "You have arrived at your destination");
        else snprintf(arrival, sizeof(arrival), "You have arrived at waypoint %d", leg + 1);
        sb_add(&legs, ",");
        write_arrive(&legs, to, incoming, speed, arrival);
        sb_add(&legs, "]}");
        for (int i = route_points.n ? 1 : 0; i < points.n; i++) ll_push(&route_points, points.p[i]);
        route_distance += distance;
        ll_free(&points);
    }
    sb_add(b, "{\"status\":\"Ok\",\"routes\":[{\"distance\":");
    sb_num(b, route_distance);
    sb_add(b, ",\"duration\":");
    sb_num(b, route_distance / speed);
    sb_add(b, ",\"weight\":");
    sb_num(b, route_distance / speed);
    sb_add(b, ",\"weight_name\":\"duration\",\"geometry\":");
    sb geometry;
    sb_init(&geometry);
    polyline_encode(&geometry, route_points.p, route_points.n, 6);
    sb_str(b, geometry.buf);
    sb_free(&geometry);
    sb_add(b, ",\"legs\":[");
    sb_add(b, legs.buf ? legs.buf : "");
    sb_add(b, "]}]}");
    sb_free(&legs);
    ll_free(&route_points);
}

/* ---------------------------------------------------------------- lifecycle */

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeBuildConfig(
    JNIEnv *env, jobject self, jstring tile_extract, jstring tile_dir) {
    (void) self;
    char *extract = dup_jstring(env, tile_extract);
    char *dir = dup_jstring(env, tile_dir);
    sb b;
    sb_init(&b);
    sb_add(&b, "{\"mjolnir\":{\"tile_extract\":");
    sb_str(&b, extract);
    sb_add(&b, ",\"tile_dir\":");
    sb_str(&b, dir);
    sb_add(&b, "},\"loki\":{\"actions\":[\"locate\",\"route\",\"sources_to_targets\",\"isochrone\"]},\"offline\":{}}");
    free(extract);
    free(dir);
    return to_jstring(env, &b);
}

JNIEXPORT jlong JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeInit(
    JNIEnv *env, jobject self, jstring config_json) {
    (void) self;
    char *text = dup_jstring(env, config_json);
    jv *config = jparse(text);
    free(text);
    if (!config || config->t != J_OBJ) {
        jfree(config);
        throw_native(env, E_INVALID_CONFIG, "config is not a JSON object");
        return 0;
    }
    jv *offline = jget(config, "offline");
    const char *root = jstr(jget(offline, "data_root"), "");
    if (!*root) {
        jfree(config);
        throw_native(env, E_INVALID_CONFIG, "offline.data_root is missing");
        return 0;
    }
    engine *e = calloc(1, sizeof(engine));
    snprintf(e->data_root, sizeof(e->data_root), "%s", root);
    e->list_sync_ttl_sec = (long long) jnum(jget(jget(offline, "regions"), "list_sync_ttl_sec"), 86400);
    jfree(config);
    char regions[PATH_MAX];
    snprintf(regions, sizeof(regions), "%s/regions", e->data_root);
    if (!mkdirs(regions)) {
        free(e);
        throw_native(env, E_INVALID_CONFIG, "data root is not writable");
        return 0;
    }
    pthread_mutex_init(&e->lock, NULL);
    e->started = time(NULL);
    pthread_mutex_lock(&engines_lock);
    int slot = -1;
    for (int i = 0; i < MAX_ENGINES && slot < 0; i++) {
        if (!engines[i]) slot = i;
    }
    if (slot >= 0) engines[slot] = e;
    pthread_mutex_unlock(&engines_lock);
    if (slot < 0) {
        free(e);
        throw_native(env, E_EXECUTION_FAILED, "too many offline engines");
        return 0;
    }
    return (jlong) (intptr_t) e;
}

static int count_installed(engine *e);
static char *catalog_version(engine *e);

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeHealthCheck(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    char *version = catalog_version(e);
    sb b;
    sb_init(&b);
    sb_add(&b, "{\"state\":\"data_loaded\",\"sdk_version\":\"" STANDIN_VERSION "\",\"native_build_id\":\""
               STANDIN_VERSION "\",\"engine_version\":\"" STANDIN_VERSION "\",\"data_root\":");
    sb_str(&b, e->data_root);
    sb_add(&b, ",\"dataset_version\":");
    sb_str(&b, version ? version : "");
    sb_printf(&b, ",\"schema_version\":\"1\",\"request_count\":%lld,\"uptime_seconds\":%lld,"
                  "\"tile_source_mode\":\"sqlite\",\"data_mode\":\"regions\",\"loaded_tile_count\":%d}",
              e->request_count, (long long) (time(NULL) - e->started), count_installed(e));
    free(version);
    return to_jstring(env, &b);
}

JNIEXPORT void JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeShutdown(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return;
    pthread_mutex_lock(&engines_lock);
    for (int i = 0; i < MAX_ENGINES; i++) {
        if (engines[i] == e) engines[i] = NULL;
    }
    pthread_mutex_unlock(&engines_lock);
    /* Downloads still running are paused and given time to stop before the engine goes. */
    for (int waited = 0; waited < 200; waited++) {
        pthread_mutex_lock(&e->lock);
        download *d = e->downloads;
        for (download *x = d; x; x = x->next) x->pause = 1;
        pthread_mutex_unlock(&e->lock);
        if (!d) break;
        sleep_ms(25);
    }
    pthread_mutex_destroy(&e->lock);
    free(e);
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeSdkVersion(JNIEnv *env, jobject self) {
    (void) self;
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeEngineVersion(JNIEnv *env, jobject self) {
    (void) self;
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeNativeBuildVersion(JNIEnv *env, jobject self) {
    (void) self;
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jdouble JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeEarthRadiusMeters(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    return EARTH_RADIUS_M;
}

/* ---------------------------------------------------------------- requests */

static int read_locations(const jv *array, llist *out) {
    for (int i = 0; i < jlen(array); i++) {
        ll p;
        if (!read_ll(jat(array, i), &p)) return 0;
        ll_push(out, p);
    }
    return 1;
}

/* The route envelope: the stops, the straight line through them and one leg per pair. */
static void route_action(JNIEnv *env, engine *e, const jv *request, jobject listener, sb *out) {
    long long started = now_ms();
    llist stops = {0};
    if (!read_locations(jget(request, "locations"), &stops) || stops.n < 2) {
        ll_free(&stops);
        throw_native(env, E_INVALID_REQUEST, "route needs at least two valid locations");
        return;
    }
    report_route_progress(env, listener, 0, ROUTE_REQUEST_ACCEPTED, started, 1, 0);
    if (e->routing_cancel) {
        ll_free(&stops);
        throw_native(env, E_INTERRUPTED, "route cancelled");
        return;
    }
    report_route_progress(env, listener, 0, NATIVE_ROUTE_STARTED, started, 2, 0);
    const char *costing = jstr(jget(request, "costing"), "auto");
    double speed = costing_speed(costing);
    llist line = {0};
    double distance = 0;
    sb legs;
    sb_init(&legs);
    for (int i = 0; i + 1 < stops.n; i++) {
        llist piece = {0};
        densify(&piece, stops.p[i], stops.p[i + 1], DENSIFY_SPACING_M);
        double d = line_length(&piece);
        distance += d;
        for (int k = line.n ? 1 : 0; k < piece.n; k++) ll_push(&line, piece.p[k]);
        ll_free(&piece);
        if (i) sb_add(&legs, ",");
        sb_add(&legs, "{\"distance\":");
        sb_num(&legs, d);
        sb_add(&legs, ",\"duration\":");
        sb_num(&legs, d / speed);
        sb_add(&legs, ",\"summary\":\"\",\"steps\":[]}");
    }
    sb_add(out, "{\"code\":\"Ok\",\"costing\":");
    sb_str(out, costing);
    sb_add(out, ",\"waypoints\":[");
    for (int i = 0; i < stops.n; i++) {
        if (i) sb_add(out, ",");
        sb_add(out, "{\"location\":[");
        sb_num(out, stops.p[i].lon);
        sb_add(out, ",");
        sb_num(out, stops.p[i].lat);
        sb_add(out, "],\"name\":\"\"}");
    }
    sb_add(out, "],\"routes\":[{\"distance\":");
    sb_num(out, distance);
    sb_add(out, ",\"duration\":");
    sb_num(out, distance / speed);
    sb_add(out, ",\"geometry\":");
    sb geometry;
    sb_init(&geometry);
    polyline_encode(&geometry, line.p, line.n, 6);
    sb_str(out, geometry.buf);
    sb_free(&geometry);
    sb_add(out, ",\"legs\":[");
    sb_add(out, legs.buf ? legs.buf : "");
    sb_printf(out, "]}],\"nb_phase_timeline\":{\"phases\":[%d,%d,%d]}}", ROUTE_REQUEST_ACCEPTED,
              NATIVE_ROUTE_STARTED, ROUTE_NATIVE_COMPLETED);
    sb_free(&legs);
    ll_free(&line);
    ll_free(&stops);
    report_route_progress(env, listener, 0, ROUTE_NATIVE_COMPLETED, started, 3, 0);
}

/* Distances (in the requested units) and times of every source to every target. */
static void matrix_action(JNIEnv *env, const jv *request, sb *out) {
    llist sources = {0}, targets = {0};
    if (!read_locations(jget(request, "sources"), &sources) || !read_locations(jget(request, "targets"), &targets)
        || !sources.n || !targets.n) {
        ll_free(&sources);
        ll_free(&targets);
        throw_native(env, E_INVALID_REQUEST, "matrix needs sources and targets");
        return;
    }
    const char *units = jstr(jget(request, "units"), "kilometers");
    double per_unit = (!strcmp(units, "miles") || !strcmp(units, "mi")) ? 1609.344 : 1000.0;
    double speed = costing_speed(jstr(jget(request, "costing"), "auto"));
    sb durations, distances;
    sb_init(&durations);
    sb_init(&distances);
    for (int s = 0; s < sources.n; s++) {
        sb_add(&durations, s ? ",[" : "[");
        sb_add(&distances, s ? ",[" : "[");
        for (int t = 0; t < targets.n; t++) {
            double d = haversine(sources.p[s], targets.p[t]);
            if (t) {
                sb_add(&durations, ",");
                sb_add(&distances, ",");
            }
            sb_num(&durations, round(d / speed));
            sb_num(&distances, round(d / per_unit * 1000.0) / 1000.0);
        }
        sb_add(&durations, "]");
        sb_add(&distances, "]");
    }
    sb_add(out, "{\"units\":");
    sb_str(out, per_unit == 1000.0 ? "kilometers" : "miles");
    sb_printf(out, ",\"sources_to_targets\":{\"durations\":[%s],\"distances\":[%s]}}", durations.buf, distances.buf);
    sb_free(&durations);
    sb_free(&distances);
    ll_free(&sources);
    ll_free(&targets);
}

/* One circle polygon per contour around the first location (time in minutes, distance in km). */
static void isochrone_action(JNIEnv *env, const jv *request, sb *out) {
    llist centers = {0};
    const jv *contours = jget(request, "contours");
    if (!read_locations(jget(request, "locations"), &centers) || !centers.n || !jlen(contours)) {
        ll_free(&centers);
        throw_native(env, E_INVALID_REQUEST, "isochrone needs a location and contours");
        return;
    }
    double speed = costing_speed(jstr(jget(request, "costing"), "auto"));
    int polygons = jbool(jget(request, "polygons"), 0);
    sb_add(out, "{\"type\":\"FeatureCollection\",\"features\":[");
    for (int i = 0; i < jlen(contours); i++) {
        const jv *contour = jat(contours, i);
        const jv *time_v = jget(contour, "time");
        double value = time_v ? jnum(time_v, 0) : jnum(jget(contour, "distance"), 0);
        double radius = time_v ? value * 60.0 * speed : value * 1000.0;
        if (i) sb_add(out, ",");
        sb_printf(out, "{\"type\":\"Feature\",\"properties\":{\"contour\":");
        sb_num(out, value);
        sb_printf(out, ",\"metric\":\"%s\"", time_v ? "time" : "distance");
        const char *color = jstr(jget(contour, "color"), NULL);
        if (color) {
            sb_add(out, ",\"color\":");
            sb_str(out, color);
        }
        sb_printf(out, "},\"geometry\":{\"type\":\"%s\",\"coordinates\":%s", polygons ? "Polygon" : "LineString",
                  polygons ? "[[" : "[");
        for (int k = 0; k <= 36; k++) {
            ll p = destination(centers.p[0], (k % 36) * 10.0, radius);
            if (k) sb_add(out, ",");
            sb_add(out, "[");
            sb_num(out, p.lon);
            sb_add(out, ",");
            sb_num(out, p.lat);
            sb_add(out, "]");
        }
        sb_add(out, polygons ? "]]}}" : "]}}");
    }
    sb_add(out, "]}");
    ll_free(&centers);
}

/* Every location lies on the stand-in's network, so each correlates to itself. */
static void locate_action(JNIEnv *env, const jv *request, sb *out) {
    llist points = {0};
    if (!read_locations(jget(request, "locations"), &points) || !points.n) {
        ll_free(&points);
        throw_native(env, E_INVALID_REQUEST, "locate needs locations");
        return;
    }
    sb_add(out, "[");
    for (int i = 0; i < points.n; i++) {
        if (i) sb_add(out, ",");
        sb_add(out, "{\"input_lat\":");
        sb_num(out, points.p[i].lat);
        sb_add(out, ",\"input_lon\":");
        sb_num(out, points.p[i].lon);
        sb_add(out, ",\"nodes\":null,\"edges\":[{\"correlated_lat\":");
        sb_num(out, points.p[i].lat);
        sb_add(out, ",\"correlated_lon\":");
        sb_num(out, points.p[i].lon);
        sb_add(out, ",\"side_of_street\":\"neither\",\"percent_along\":0,\"distance\":0}]}");
    }
    sb_add(out, "]");
    ll_free(&points);
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeRequest(
    JNIEnv *env, jobject self, jlong handle, jstring action, jstring request_json, jobject listener) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    char *name = dup_jstring(env, action);
    char *text = dup_jstring(env, request_json);
    jv *request = jparse(text);
    free(text);
    sb out;
    sb_init(&out);
    if (!request || request->t != J_OBJ) {
        throw_native(env, E_INVALID_REQUEST, "request is not a JSON object");
    } else if (!strcmp(name, "route")) {
        route_action(env, e, request, listener, &out);
    } else if (!strcmp(name, "sources_to_targets")) {
        matrix_action(env, request, &out);
    } else if (!strcmp(name, "isochrone")) {
        isochrone_action(env, request, &out);
    } else if (!strcmp(name, "locate")) {
        locate_action(env, request, &out);
    } else {
        char message[128];
        snprintf(message, sizeof(message), "action %s is not supported", name);
        throw_native(env, E_UNSUPPORTED_ACTION, message);
    }
    jfree(request);
    free(name);
    if ((*env)->ExceptionCheck(env)) {
        sb_free(&out);
        return NULL;
    }
    return to_jstring(env, &out);
}

/* Turns the route envelope into the directions wire format the SDK parses. */
JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeProcessBambooEnvelope(
    JNIEnv *env, jobject self, jlong handle, jstring route_json, jstring guidance_config_json, jstring resources_dir) {
    (void) self;
    (void) guidance_config_json;
    (void) resources_dir;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    char *text = dup_jstring(env, route_json);
    jv *envelope = jparse(text);
    free(text);
    const jv *waypoints = jget(envelope, "waypoints");
    const jv *route = jat(jget(envelope, "routes"), 0);
    llist stops = {0};
    for (int i = 0; i < jlen(waypoints); i++) {
        const jv *location = jget(jat(waypoints, i), "location");
        ll p = {jnum(jat(location, 1), NAN), jnum(jat(location, 0), NAN)};
        if (isfinite(p.lat) && isfinite(p.lon)) ll_push(&stops, p);
    }
    if (!route || stops.n < 2) {
        ll_free(&stops);
        jfree(envelope);
        throw_native(env, E_INVALID_REQUEST, "route envelope has no route or waypoints");
        return NULL;
    }
    double distance = jnum(jget(route, "distance"), 0);
    double duration = jnum(jget(route, "duration"), 0);
    double speed = (distance > 0 && duration > 0) ? distance / duration : costing_speed(jstr(jget(envelope, "costing"), NULL));
    sb out;
    sb_init(&out);
    write_directions(&out, stops.p, stops.n, speed);
    ll_free(&stops);
    jfree(envelope);
    return to_jstring(env, &out);
}

JNIEXPORT void JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeRerouteCancel(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (e) e->routing_cancel = 1;
}

JNIEXPORT void JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeRerouteClearCancel(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (e) e->routing_cancel = 0;
}

/* ---------------------------------------------------------------- reroute */

/* 64-bit FNV-1a over the guidance config's fields joined with '|', as the SDK computes it. */
static void guidance_fingerprint(const jv *config, char out[17]) {
    static const char *keys[] = {"language", "unit", "country_code", "geometry_output", "merge_turn_distance_m",
                                 "merge_uturn_distance_m", "merge_arrive_distance_m", "voice_advance_distance_m",
                                 "voice_advance_distance_ft", "fork_bearing_lower_bound", "flexible_mode",
                                 "enable_voice_instruction"};
    static const char *defaults[] = {"en", "metric", "", "polyline6", "100", "250", "250", "200", "650", "10", "0", "1"};
    sb payload;
    sb_init(&payload);
    for (int i = 0; i < 12; i++) {
        if (i) sb_add(&payload, "|");
        const jv *v = jget(config, keys[i]);
        if (!v) sb_add(&payload, defaults[i]);
        else if (v->t == J_STR) sb_add(&payload, v->s);
        else if (v->t == J_BOOL) sb_add(&payload, v->b ? "1" : "0");
        else if (v->t == J_NUM) sb_printf(&payload, "%lld", (long long) v->n);
        else sb_add(&payload, defaults[i]);
    }
    unsigned long long hash = 0xcbf29ce484222325ULL;
    for (const unsigned char *p = (const unsigned char *) payload.buf; p && *p; p++) {
        hash ^= *p;
        hash *= 1099511628211ULL;
    }
    snprintf(out, 17, "%016llx", hash);
    sb_free(&payload);
}

static void write_indices(sb *b, const jv *array) {
    sb_add(b, "[");
    for (int i = 0; i < jlen(array); i++) {
        if (i) sb_add(b, ",");
        sb_num(b, jnum(jat(array, i), 0));
    }
    sb_add(b, "]");
}

/* Appends a prefix step along points, announced at points[0]. */
static void prefix_step(sb *steps, int *count, const llist *points, double speed, double incoming, int first) {
    double distance = line_length(points);
    double after = points->n > 1 && distance > 0 ? bearing(points->p[0], points->p[1]) : (isnan(incoming) ? 0 : incoming);
    char instruction[64];
    const char *type;
    const char *modifier;
    if (first) {
        type = "depart";
        modifier = "straight";
        snprintf(instruction, sizeof(instruction), "Head %s", compass(after));
    } else {
        modifier = modifier_of(after - incoming);
        type = strcmp(modifier, "straight") ? "turn" : "continue";
        turn_instruction(instruction, sizeof(instruction), modifier);
    }
    if ((*count)++) sb_add(steps, ",");
    write_step(steps, points, distance, speed, points->p[0], first ? 0 : incoming, after, type, modifier, instruction);
}

/*
 * The prefix leg from the current position: straight to F, then along the original route's
 * corridor geometry from F to D, then an arrive at D. Returns its length; writes the steps.
 */
static double build_prefix(sb *leg, ll current, ll f, const llist *corridor, ll d, double speed) {
    sb steps;
    sb_init(&steps);
    int count = 0;
    double total = 0;
    double incoming = NAN;
    llist approach = {0};
    densify(&approach, current, f, DENSIFY_SPACING_M);
    double approach_m = line_length(&approach);
    if (approach_m >= 1.0) {
        prefix_step(&steps, &count, &approach, speed, incoming, 1);
        total += approach_m;
        incoming = final_bearing(current, f);
    }
    ll_free(&approach);
    llist along = {0};
    if (corridor && corridor->n >= 2) {
        for (int i = 0; i < corridor->n; i++) ll_push(&along, corridor->p[i]);
    } else {
        densify(&along, f, d, DENSIFY_SPACING_M);
    }
    double along_m = line_length(&along);
    if (along_m > 0 || count == 0) {
        prefix_step(&steps, &count, &along, speed, incoming, count == 0);
        total += along_m;
        if (along.n >= 2 && along_m > 0) incoming = final_bearing(along.p[along.n - 2], along.p[along.n - 1]);
    }
    ll_free(&along);
    sb_add(&steps, ",");
    write_arrive(&steps, d, isnan(incoming) ? 0 : incoming, speed, "You have arrived at the route");
    sb_add(leg, "{\"distance\":");
    value_object(leg, total);
    sb_add(leg, ",\"duration\":");
    value_object(leg, total / speed);
    sb_add(leg, ",\"summary\":\"\",\"steps\":[");
    sb_add(leg, steps.buf);
    sb_add(leg, "]}");
    sb_free(&steps);
    return total;
}

static const char *selection_mode_for(const char *d_selection_mode) {
    if (!strcmp(d_selection_mode, "leg_end")) return "leg_end_short_circuit";
    if (!strcmp(d_selection_mode, "in_step_boundary")) return "mid_segment";
    if (!strcmp(d_selection_mode, "complete_boundary")) return "maneuver_boundary";
    return "anchor";
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeRerouteToOriginalRoute(
    JNIEnv *env, jobject self, jlong handle, jstring request_json, jobject listener) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    long long started = now_ms();
    char *text = dup_jstring(env, request_json);
    jv *root = jparse(text);
    free(text);
    const jv *request = jget(root, "request");
    const jv *context = jget(request, "original_route_context");
    ll current;
    if (!request || !context || !read_ll(jget(request, "current_position"), &current)) {
        jfree(root);
        throw_native(env, E_INVALID_REQUEST, "reroute request needs current_position and original_route_context");
        return NULL;
    }
    report_route_progress(env, listener, 1, REROUTE_NATIVE_PARSE_REQUEST, started, 1, 0);
    if (e->routing_cancel) {
        jfree(root);
        throw_native(env, E_INTERRUPTED, "reroute cancelled");
        return NULL;
    }
    char fingerprint[17];
    guidance_fingerprint(jget(request, "guidance_config"), fingerprint);
    double speed = costing_speed(jstr(jget(request, "costing"), "auto"));
    int active_leg = (int) jnum(jget(context, "active_leg_index"), jnum(jget(request, "active_leg_index"), 0));
    const jv *passthrough = jget(context, "passthrough_leg_indices");
    int fallback_only = !strcmp(jstr(jget(request, "reroute_mode"), ""), "leg_end_fallback_only");

    report_route_progress(env, listener, 1, REROUTE_NATIVE_ROUTE_ATTEMPT, started, 2, 0);
    sb out;
    sb_init(&out);
    sb_printf(&out, "{\"reroute_contract_version\":1,\"guidance_config_fingerprint\":\"%s\",\"reroute_prefix_leg\":", fingerprint);
    if (fallback_only) {
        ll leg_end;
        if (!read_ll(jget(context, "leg_end"), &leg_end)) {
            sb_free(&out);
            jfree(root);
            throw_native(env, E_INVALID_REQUEST, "leg-end fallback needs original_route_context.leg_end");
            return NULL;
        }
        build_prefix(&out, current, leg_end, NULL, leg_end, speed);
        sb_printf(&out, ",\"rejoin_meta\":{\"active_leg_index\":%d,\"selection_mode\":\"leg_end_fallback\","
                        "\"passthrough_leg_indices\":", active_leg);
        write_indices(&out, passthrough);
        sb_add(&out, ",\"leg_end_fallback_trigger\":");
        sb_str(&out, jstr(jget(request, "fallback_trigger"), "prepare_no_d"));
        sb_add(&out, ",\"c_attempt_count\":0,\"bamboo_invocation_count\":1}}");
    } else {
        const jv *window = jget(context, "corridor_window");
        const jv *requirement = jget(context, "corridor_continuity_requirement");
        ll d, f;
        if (!read_ll(jget(context, "d_coordinate"), &d) && !read_ll(jget(requirement, "d_coordinate"), &d)
            && !read_ll(jget(context, "leg_end"), &d)) {
            sb_free(&out);
            jfree(root);
            throw_native(env, E_INVALID_REQUEST, "reroute request has no rejoin point D");
            return NULL;
        }
        llist corridor = {0};
        if (!read_ll(jget(requirement, "f_coordinate"), &f)) {
            f = d;
        } else if (!polyline_decode(jstr(jget(requirement, "reference_geometry"), ""), 6, &corridor)) {
            ll_free(&corridor);
        }
        double corridor_m = line_length(&corridor);
        build_prefix(&out, current, f, &corridor, d, speed);
        const char *d_mode = jstr(jget(context, "d_selection_mode"), "complete_boundary");
        sb_printf(&out, ",\"rejoin_meta\":{\"active_leg_index\":%d,\"selection_mode\":\"%s\",\"k_C\":%d,\"k_F\":%d,"
                        "\"k_D\":%d,\"passthrough_leg_indices\":",
                  active_leg, selection_mode_for(d_mode), (int) jnum(jget(window, "k_win_start"), 0),
                  (int) jnum(jget(window, "k_candidate_band_end"), 0), (int) jnum(jget(window, "k_win_end"), 0));
        write_indices(&out, passthrough);
        const jv *version = jget(context, "d_contract_version");
        if (version) {
            sb_printf(&out, ",\"d_contract_version\":%d,\"d_selection_kind\":", (int) jnum(version, 1));
            sb_str(&out, jstr(jget(context, "d_selection_kind"), ""));
            sb_add(&out, ",\"d_identity\":");
            sb_str(&out, jstr(jget(context, "d_identity"), ""));
        }
        if (requirement) {
            double from = jnum(jget(requirement, "reference_start_along_m"), 0);
            double to = jnum(jget(requirement, "reference_end_along_m"), 0);
            double ratio = (to - from) > 0 && corridor_m > 0 ? corridor_m / (to - from) : 1.0;
            sb_add(&out, ",\"corridor_continuity_proof\":{\"proof_source\":\"corridor_geometry\",\"matched_from_along_m\":");
            sb_num(&out, from);
            sb_add(&out, ",\"matched_to_along_m\":");
            sb_num(&out, to);
            sb_add(&out, ",\"prefix_start_coordinate\":");
            sb_ll(&out, f);
            sb_add(&out, ",\"prefix_terminal_coordinate\":");
            sb_ll(&out, d);
            sb_add(&out, ",\"base_f_coordinate\":");
            sb_ll(&out, f);
            sb_add(&out, ",\"base_d_coordinate\":");
            sb_ll(&out, d);
            sb_add(&out, ",\"branch_free\":true,\"monotonic\":true,\"incoming_heading_delta_deg\":0,"
                         "\"max_lateral_deviation_m\":0,\"length_ratio\":");
            sb_num(&out, ratio);
            sb_add(&out, ",\"max_backtrack_m\":0,\"edge_sequence_match\":false}");
        }
        sb_add(&out, ",\"c_attempt_count\":1,\"bamboo_invocation_count\":1}}");
        ll_free(&corridor);
    }
    jfree(root);
    report_route_progress(env, listener, 1, REROUTE_NATIVE_BAMBOO, started, 3, 0);
    report_route_progress(env, listener, 1, REROUTE_NATIVE_RESPONSE_BUILD, started, 4, 0);
    return to_jstring(env, &out);
}

/* Every trace point lies on the stand-in's network, so each snaps to itself. */
JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeSnapToRoute(
    JNIEnv *env, jobject self, jlong handle, jstring request_json, jlong token) {
    (void) self;
    (void) token;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    char *text = dup_jstring(env, request_json);
    jv *request = jparse(text);
    free(text);
    llist points = {0};
    if (!read_locations(jget(request, "points"), &points) || points.n < 2) {
        ll_free(&points);
        jfree(request);
        throw_native(env, E_INVALID_REQUEST, "snap to route needs at least two points");
        return NULL;
    }
    sb out;
    sb_init(&out);
    sb_add(&out, "{\"status\":\"Ok\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[");
    for (int i = 0; i < points.n; i++) {
        if (i) sb_add(&out, ",");
        sb_add(&out, "[");
        sb_num(&out, points.p[i].lon);
        sb_add(&out, ",");
        sb_num(&out, points.p[i].lat);
        sb_add(&out, "]");
    }
    sb_add(&out, "]}}");
    ll_free(&points);
    jfree(request);
    return to_jstring(env, &out);
}

JNIEXPORT void JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeCancelSnapToRoute(
    JNIEnv *env, jobject self, jlong handle, jlong token) {
    (void) self;
    (void) token;
    engine_of(env, handle);
}

/* ---------------------------------------------------------------- regions: files and state */

static void region_path(engine *e, long long id, const char *leaf, char *out, size_t len) {
    if (leaf) snprintf(out, len, "%s/regions/%lld/%s", e->data_root, id, leaf);
    else snprintf(out, len, "%s/regions/%lld", e->data_root, id);
}

static jv *load_json_file(const char *path) {
    char *text = read_file(path);
    jv *v = jparse(text);
    free(text);
    return v;
}

static jv *load_catalog(engine *e) {
    char path[PATH_MAX];
    snprintf(path, sizeof(path), "%s/regions/catalog.json", e->data_root);
    return load_json_file(path);
}

static jv *load_catalog_meta(engine *e) {
    char path[PATH_MAX];
    snprintf(path, sizeof(path), "%s/regions/catalog_meta.json", e->data_root);
    return load_json_file(path);
}

static char *catalog_version(engine *e) {
    jv *catalog = load_catalog(e);
    const char *v = jstr(jget(catalog, "version"), NULL);
    char *out = v ? strdup(v) : NULL;
    jfree(catalog);
    return out;
}

static const jv *catalog_region(const jv *catalog, long long id) {
    const jv *regions = jget(catalog, "regions");
    for (int i = 0; i < jlen(regions); i++) {
        if ((long long) jnum(jget(jat(regions, i), "region_id"), -1) == id) return jat(regions, i);
    }
    return NULL;
}

static jv *load_detail(engine *e, long long id) {
    char path[PATH_MAX];
    region_path(e, id, "detail.json", path, sizeof(path));
    return load_json_file(path);
}

static void tile_path(engine *e, long long id, const jv *tile, char *out, size_t len) {
    snprintf(out, len, "%s/regions/%lld/tiles/%d_%lld.gph", e->data_root, id, (int) jnum(jget(tile, "level"), 0),
             (long long) jnum(jget(tile, "tile_id"), 0));
}

static download *find_download(engine *e, long long id) {
    for (download *d = e->downloads; d; d = d->next) {
        if (d->region_id == id) return d;
    }
    return NULL;
}

/* Counts the region's tiles and those on disk; returns the download status of the region. */
static const char *region_state(engine *e, long long id, long long *tiles_total, long long *tiles_done,
                                long long *bytes_done) {
    *tiles_total = 0;
    *tiles_done = 0;
    if (bytes_done) *bytes_done = 0;
    jv *detail = load_detail(e, id);
    const jv *tiles = jget(detail, "tiles");
    for (int i = 0; i < jlen(tiles); i++) {
        char path[PATH_MAX];
        tile_path(e, id, jat(tiles, i), path, sizeof(path));
        long long size = file_size(path);
        (*tiles_total)++;
        if (size > 0) {
            (*tiles_done)++;
            if (bytes_done) *bytes_done += size;
        }
    }
    jfree(detail);
    pthread_mutex_lock(&e->lock);
    int active = find_download(e, id) != NULL;
    pthread_mutex_unlock(&e->lock);
    if (active) return "downloading";
    char status_path[PATH_MAX];
    region_path(e, id, "status", status_path, sizeof(status_path));
    char *status = read_file(status_path);
    static const char *known[] = {"paused", "failed", "partial"};
    for (int i = 0; status && i < 3; i++) {
        if (!strncmp(status, known[i], strlen(known[i]))) {
            free(status);
            return known[i];
        }
    }
    free(status);
    if (*tiles_total > 0 && *tiles_done == *tiles_total) return "complete";
    if (*tiles_done > 0) return "partial";
    return "idle";
}

static void write_status(engine *e, long long id, const char *status) {
    char path[PATH_MAX];
    region_path(e, id, "status", path, sizeof(path));
    if (status) write_file(path, status, strlen(status));
    else unlink(path);
}

static int count_installed(engine *e) {
    jv *catalog = load_catalog(e);
    const jv *regions = jget(catalog, "regions");
    int count = 0;
    for (int i = 0; i < jlen(regions); i++) {
        long long total, done;
        long long id = (long long) jnum(jget(jat(regions, i), "region_id"), 0);
        if (!strcmp(region_state(e, id, &total, &done, NULL), "complete")) count++;
    }
    jfree(catalog);
    return count;
}

static int read_bbox(const jv *region, double box[4]) {
    const jv *bbox = jget(region, "bbox");
    if (jlen(bbox) != 4) return 0;
    for (int i = 0; i < 4; i++) box[i] = jnum(jat(bbox, i), NAN);
    return isfinite(box[0]) && isfinite(box[1]) && isfinite(box[2]) && isfinite(box[3]);
}

/* GETs url and parses it as JSON; NULL with err set on failure. */
static jv *fetch_json(const char *url, char *err, size_t err_len) {
    char *body = NULL;
    size_t len = 0;
    int status = http_get(url, &body, &len, err, err_len);
    if (status < 0) return NULL;
    if (status != 200) {
        snprintf(err, err_len, "GET %s answered HTTP %d", url, status);
        free(body);
        return NULL;
    }
    jv *v = jparse(body);
    free(body);
    if (!v) snprintf(err, err_len, "GET %s answered no JSON", url);
    return v;
}

static void join_url(char *out, size_t len, const char *base, const char *rest) {
    size_t n = strlen(base);
    while (n > 0 && base[n - 1] == '/') n--;
    snprintf(out, len, "%.*s%s", (int) n, base, rest);
}

/* ---------------------------------------------------------------- regions: catalog */

static jv *sync_catalog(engine *e, const char *base, int force, sb *result, char *err, size_t err_len) {
    jv *meta = load_catalog_meta(e);
    jv *old = load_catalog(e);
    long long synced_at = (long long) jnum(jget(meta, "synced_at_ms"), 0);
    int fresh = old && synced_at > 0 && now_ms() - synced_at < e->list_sync_ttl_sec * 1000;
    if (!force && fresh) {
        if (result) {
            sb_printf(result, "{\"list_sync_status\":\"fresh\",\"list_synced_at_ms\":%lld,\"list_total\":%d,"
                              "\"regions_upserted\":0,\"regions_removed\":0,\"tiles_gc_deleted\":0,"
                              "\"details_marked_stale\":0}",
                      synced_at, jlen(jget(old, "regions")));
        }
        jfree(meta);
        return old;
    }
    jfree(meta);
    char url[PATH_MAX];
    join_url(url, sizeof(url), base, "/regions");
    jv *catalog = fetch_json(url, err, err_len);
    if (!catalog || !jget(catalog, "regions")) {
        jfree(catalog);
        jfree(old);
        if (!*err) snprintf(err, err_len, "region catalog from %s has no regions", url);
        return NULL;
    }
    const jv *regions = jget(catalog, "regions");
    int upserted = 0, removed = 0, stale = 0;
    for (int i = 0; i < jlen(regions); i++) {
        const jv *region = jat(regions, i);
        long long id = (long long) jnum(jget(region, "region_id"), 0);
        const jv *before = catalog_region(old, id);
        const char *version = jstr(jget(region, "version"), "");
        if (!before || strcmp(jstr(jget(before, "version"), ""), version)) upserted++;
        jv *detail = load_detail(e, id);
        if (detail && strcmp(jstr(jget(detail, "version"), ""), version)) stale++;
        jfree(detail);
    }
    for (int i = 0; i < jlen(jget(old, "regions")); i++) {
        long long id = (long long) jnum(jget(jat(jget(old, "regions"), i), "region_id"), 0);
        if (!catalog_region(catalog, id)) removed++;
    }
    jfree(old);
    sb text;
    sb_init(&text);
    sb_json(&text, catalog);
    char path[PATH_MAX];
    snprintf(path, sizeof(path), "%s/regions/catalog.json", e->data_root);
    write_file(path, text.buf, text.len);
    sb_free(&text);
    long long at = now_ms();
    char meta_text[128];
    snprintf(meta_text, sizeof(meta_text), "{\"synced_at_ms\":%lld}", at);
    snprintf(path, sizeof(path), "%s/regions/catalog_meta.json", e->data_root);
    write_file(path, meta_text, strlen(meta_text));
    if (result) {
        sb_printf(result, "{\"list_sync_status\":\"ok\",\"list_synced_at_ms\":%lld,\"list_total\":%d,"
                          "\"regions_upserted\":%d,\"regions_removed\":%d,\"tiles_gc_deleted\":0,"
                          "\"details_marked_stale\":%d}",
                  at, jlen(regions), upserted, removed, stale);
    }
    return catalog;
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeSyncRegionList(
    JNIEnv *env, jobject self, jlong handle, jstring regions_api_base, jstring sync_mode) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    char *base = dup_jstring(env, regions_api_base);
    char *mode = dup_jstring(env, sync_mode);
    sb out;
    sb_init(&out);
    char err[512] = "";
    jv *catalog = sync_catalog(e, base, !strcmp(mode, "force"), &out, err, sizeof(err));
    free(base);
    free(mode);
    if (!catalog) {
        sb_free(&out);
        throw_native(env, E_EXECUTION_FAILED, err);
        return NULL;
    }
    jfree(catalog);
    return to_jstring(env, &out);
}

/* Catalog meta shared by the list answers: status, sync time, total and cached count. */
static void catalog_meta(engine *e, const jv *catalog, const char **status, long long *synced_at, long long *total) {
    jv *meta = load_catalog_meta(e);
    *synced_at = (long long) jnum(jget(meta, "synced_at_ms"), 0);
    jfree(meta);
    *total = jlen(jget(catalog, "regions"));
    *status = catalog ? "ok" : "empty";
}

static int compare_text(const char *a, const char *b) {
    return strcmp(a ? a : "", b ? b : "");
}

static int compare_regions(const void *pa, const void *pb) {
    const jv *a = *(const jv *const *) pa;
    const jv *b = *(const jv *const *) pb;
    static const char *keys[] = {"country", "admin_l1", "admin_l2", "admin_l3"};
    for (int i = 0; i < 4; i++) {
        int c = compare_text(jstr(jget(a, keys[i]), ""), jstr(jget(b, keys[i]), ""));
        if (c) return c;
    }
    double ia = jnum(jget(a, "region_id"), 0), ib = jnum(jget(b, "region_id"), 0);
    return ia < ib ? -1 : ia > ib;
}

JNIEXPORT jobject JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeListRegionCountries(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    jv *catalog = load_catalog(e);
    const jv *regions = jget(catalog, "regions");
    int n = jlen(regions);
    const jv **sorted = calloc((size_t) (n ? n : 1), sizeof(jv *));
    for (int i = 0; i < n; i++) sorted[i] = jat(regions, i);
    qsort(sorted, (size_t) n, sizeof(jv *), compare_regions);
    /* One summary per run of equal countries in the sorted list. */
    int groups = 0;
    for (int i = 0; i < n; i++) {
        if (i == 0 || compare_text(jstr(jget(sorted[i], "country"), ""), jstr(jget(sorted[i - 1], "country"), ""))) groups++;
    }
    jclass string_cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray names = (*env)->NewObjectArray(env, groups, string_cls, NULL);
    jint *counts = calloc((size_t) groups + 1, sizeof(jint));
    jlong *sizes = calloc((size_t) groups + 1, sizeof(jlong));
    jlong *totals = calloc((size_t) groups + 1, sizeof(jlong));
    jlong *dones = calloc((size_t) groups + 1, sizeof(jlong));
    jint *downloaded = calloc((size_t) groups + 1, sizeof(jint));
    jint *partial = calloc((size_t) groups + 1, sizeof(jint));
    int g = -1;
    for (int i = 0; i < n; i++) {
        const char *country = jstr(jget(sorted[i], "country"), "");
        if (i == 0 || compare_text(country, jstr(jget(sorted[i - 1], "country"), ""))) {
            g++;
            (*env)->SetObjectArrayElement(env, names, g, (*env)->NewStringUTF(env, country));
        }
        long long id = (long long) jnum(jget(sorted[i], "region_id"), 0);
        long long total, done;
        const char *state = region_state(e, id, &total, &done, NULL);
        counts[g]++;
        sizes[g] += (jlong) jnum(jget(sorted[i], "total_size"), 0);
        totals[g] += total ? total : (jlong) jnum(jget(sorted[i], "tile_count"), 0);
        dones[g] += done;
        if (!strcmp(state, "complete")) downloaded[g]++;
        else if (done > 0) partial[g]++;
    }
    jintArray j_counts = (*env)->NewIntArray(env, groups);
    jlongArray j_sizes = (*env)->NewLongArray(env, groups);
    jlongArray j_totals = (*env)->NewLongArray(env, groups);
    jlongArray j_dones = (*env)->NewLongArray(env, groups);
    jintArray j_downloaded = (*env)->NewIntArray(env, groups);
    jintArray j_partial = (*env)->NewIntArray(env, groups);
    (*env)->SetIntArrayRegion(env, j_counts, 0, groups, counts);
    (*env)->SetLongArrayRegion(env, j_sizes, 0, groups, sizes);
    (*env)->SetLongArrayRegion(env, j_totals, 0, groups, totals);
    (*env)->SetLongArrayRegion(env, j_dones, 0, groups, dones);
    (*env)->SetIntArrayRegion(env, j_downloaded, 0, groups, downloaded);
    (*env)->SetIntArrayRegion(env, j_partial, 0, groups, partial);
    free(counts);
    free(sizes);
    free(totals);
    free(dones);
    free(downloaded);
    free(partial);
    free(sorted);
    const char *status;
    long long synced_at, total;
    catalog_meta(e, catalog, &status, &synced_at, &total);
    jfree(catalog);
    jclass cls = (*env)->FindClass(env, PKG "region/OfflineRegionCountriesResult");
    jmethodID factory = (*env)->GetStaticMethodID(env, cls, "fromNative",
        "(Ljava/lang/String;JJJ[Ljava/lang/String;[I[J[J[J[I[I)L" PKG "region/OfflineRegionCountriesResult;");
    return (*env)->CallStaticObjectMethod(env, cls, factory, (*env)->NewStringUTF(env, status), (jlong) synced_at,
                                          (jlong) total, (jlong) total, names, j_counts, j_sizes, j_totals, j_dones,
                                          j_downloaded, j_partial);
}

static jobject new_leaf(JNIEnv *env, engine *e, const jv *region) {
    jclass cls = (*env)->FindClass(env, PKG "region/OfflineRegionLeaf");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>",
        "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJ"
        "Ljava/lang/String;JJLjava/lang/String;ZZZDDDDZDDDD)V");
    long long id = (long long) jnum(jget(region, "region_id"), 0);
    long long total, done;
    const char *state = region_state(e, id, &total, &done, NULL);
    jv *detail = load_detail(e, id);
    const char *version = jstr(jget(region, "version"), "");
    int update = detail && strcmp(jstr(jget(detail, "version"), ""), version) != 0;
    const char *detail_status = detail ? (update ? "stale" : "ok") : "missing";
    double box[4] = {NAN, NAN, NAN, NAN};
    int has_box = read_bbox(region, box);
    double dbox[4] = {NAN, NAN, NAN, NAN};
    int has_boundary = detail && read_bbox(detail, dbox);
    jfree(detail);
    if (!total) total = (long long) jnum(jget(region, "tile_count"), 0);
    return (*env)->NewObject(env, cls, ctor, (jlong) id,
                             (*env)->NewStringUTF(env, jstr(jget(region, "country"), "")),
                             (*env)->NewStringUTF(env, jstr(jget(region, "admin_l1"), "")),
                             (*env)->NewStringUTF(env, jstr(jget(region, "admin_l2"), "")),
                             (*env)->NewStringUTF(env, jstr(jget(region, "admin_l3"), "")),
                             (*env)->NewStringUTF(env, version),
                             (jlong) jnum(jget(region, "timestamp_sec"), 0), (jlong) jnum(jget(region, "total_size"), 0),
                             (*env)->NewStringUTF(env, state), (jlong) total, (jlong) done,
                             (*env)->NewStringUTF(env, detail_status), JNI_FALSE, update ? JNI_TRUE : JNI_FALSE,
                             has_boundary ? JNI_TRUE : JNI_FALSE, dbox[0], dbox[1], dbox[2], dbox[3],
                             has_box ? JNI_TRUE : JNI_FALSE, box[0], box[1], box[2], box[3]);
}

JNIEXPORT jobject JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeListRegions(
    JNIEnv *env, jobject self, jlong handle, jobjectArray countries) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    int filters = countries ? (*env)->GetArrayLength(env, countries) : 0;
    char **wanted = calloc((size_t) filters + 1, sizeof(char *));
    for (int i = 0; i < filters; i++) {
        wanted[i] = dup_jstring(env, (jstring) (*env)->GetObjectArrayElement(env, countries, i));
    }
    jv *catalog = load_catalog(e);
    const jv *regions = jget(catalog, "regions");
    int n = jlen(regions);
    const jv **kept = calloc((size_t) (n ? n : 1), sizeof(jv *));
    int count = 0;
    for (int i = 0; i < n; i++) {
        const char *country = jstr(jget(jat(regions, i), "country"), "");
        int match = filters == 0;
        for (int k = 0; k < filters && !match; k++) match = strcasecmp(wanted[k], country) == 0;
        if (match) kept[count++] = jat(regions, i);
    }
    qsort(kept, (size_t) count, sizeof(jv *), compare_regions);
    jclass leaf_cls = (*env)->FindClass(env, PKG "region/OfflineRegionLeaf");
    jobjectArray leaves = (*env)->NewObjectArray(env, count, leaf_cls, NULL);
    for (int i = 0; i < count; i++) {
        jobject leaf = new_leaf(env, e, kept[i]);
        if ((*env)->ExceptionCheck(env)) break;
        (*env)->SetObjectArrayElement(env, leaves, i, leaf);
        (*env)->DeleteLocalRef(env, leaf);
    }
    free(kept);
    const char *status;
    long long synced_at, total;
    catalog_meta(e, catalog, &status, &synced_at, &total);
    jfree(catalog);
    for (int i = 0; i < filters; i++) free(wanted[i]);
    free(wanted);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass cls = (*env)->FindClass(env, PKG "region/OfflineRegionCatalog");
    jmethodID factory = (*env)->GetStaticMethodID(env, cls, "buildFromNative",
        "(Ljava/lang/String;JJJ[L" PKG "region/OfflineRegionLeaf;[Ljava/lang/String;)L" PKG "region/OfflineRegionCatalog;");
    return (*env)->CallStaticObjectMethod(env, cls, factory, (*env)->NewStringUTF(env, status), (jlong) synced_at,
                                          (jlong) total, (jlong) total, leaves, countries);
}

/* ---------------------------------------------------------------- regions: detail and boundary */

/* Fetches the region's detail (tile list, bbox, boundary) and keeps it under the data root. */
static jv *fetch_detail(engine *e, long long id, const char *base, char *err, size_t err_len) {
    char url[PATH_MAX];
    char rest[64];
    snprintf(rest, sizeof(rest), "/regions/%lld", id);
    join_url(url, sizeof(url), base, rest);
    jv *detail = fetch_json(url, err, err_len);
    if (!detail) return NULL;
    char dir[PATH_MAX];
    region_path(e, id, "tiles", dir, sizeof(dir));
    mkdirs(dir);
    sb text;
    sb_init(&text);
    sb_json(&text, detail);
    char path[PATH_MAX];
    region_path(e, id, "detail.json", path, sizeof(path));
    write_file(path, text.buf, text.len);
    sb_free(&text);
    return detail;
}

static void detail_summary(sb *out, const jv *detail, long long id) {
    sb_printf(out, "{\"region_id\":%lld,\"version\":", id);
    sb_str(out, jstr(jget(detail, "version"), ""));
    static const char *keys[] = {"country", "admin_l1", "admin_l2", "admin_l3"};
    for (int i = 0; i < 4; i++) {
        sb_printf(out, ",\"%s\":", keys[i]);
        sb_str(out, jstr(jget(detail, keys[i]), ""));
    }
    int tiles = jlen(jget(detail, "tiles"));
    sb_printf(out, ",\"timestamp_sec\":%lld,\"total_size\":%lld,\"tile_count\":%d,\"tiles_skipped_count\":0,"
                   "\"tile_list_raw_count\":%d,\"tile_skip_warnings\":[],\"detail_sync_status\":\"ok\"}",
              (long long) jnum(jget(detail, "timestamp_sec"), 0), (long long) jnum(jget(detail, "total_size"), 0),
              tiles, tiles);
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeFetchRegionDetail(
    JNIEnv *env, jobject self, jlong handle, jlong region_id, jstring regions_api_base) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    char *base = dup_jstring(env, regions_api_base);
    char err[512] = "";
    jv *detail = fetch_detail(e, region_id, base, err, sizeof(err));
    free(base);
    if (!detail) {
        throw_native(env, E_REGION_DETAIL_FAILED, err);
        return NULL;
    }
    sb out;
    sb_init(&out);
    detail_summary(&out, detail, region_id);
    jfree(detail);
    return to_jstring(env, &out);
}

/* The region's boundary as a GeoJSON Feature; empty when its detail is not on the device. */
static void boundary_feature(sb *out, engine *e, long long id) {
    jv *detail = load_detail(e, id);
    const jv *boundary = jget(detail, "boundary");
    if (boundary) {
        sb_printf(out, "{\"type\":\"Feature\",\"properties\":{\"region_id\":%lld,\"name\":", id);
        sb_str(out, jstr(jget(detail, "admin_l3"), ""));
        sb_add(out, "},\"geometry\":");
        sb_json(out, boundary);
        sb_add(out, "}");
    }
    jfree(detail);
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeGetRegionBoundary(
    JNIEnv *env, jobject self, jlong handle, jlong region_id) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    sb out;
    sb_init(&out);
    sb_add(&out, "");
    boundary_feature(&out, e, region_id);
    return to_jstring(env, &out);
}

/* Calls fn for every fully downloaded region of the catalog. */
static void for_installed(engine *e, void (*fn)(sb *, engine *, long long, int), sb *out) {
    jv *catalog = load_catalog(e);
    const jv *regions = jget(catalog, "regions");
    int written = 0;
    for (int i = 0; i < jlen(regions); i++) {
        long long id = (long long) jnum(jget(jat(regions, i), "region_id"), 0);
        long long total, done;
        if (!strcmp(region_state(e, id, &total, &done, NULL), "complete")) fn(out, e, id, written++);
    }
    jfree(catalog);
}

static void installed_entry(sb *out, engine *e, long long id, int index) {
    sb_printf(out, "%s{\"region_id\":%lld,\"geo_json\":", index ? "," : "", id);
    size_t before = out->len;
    boundary_feature(out, e, id);
    if (out->len == before) sb_add(out, "null");
    sb_add(out, "}");
}

static void installed_feature(sb *out, engine *e, long long id, int index) {
    if (index) sb_add(out, ",");
    size_t before = out->len;
    boundary_feature(out, e, id);
    if (out->len == before && index) out->len--, out->buf[out->len] = 0;
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeGetInstalledRegionBoundaries(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    sb out;
    sb_init(&out);
    sb_add(&out, "[");
    for_installed(e, installed_entry, &out);
    sb_add(&out, "]");
    return to_jstring(env, &out);
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeGetInstalledRegionBoundaryFeatureCollection(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    sb out;
    sb_init(&out);
    sb_add(&out, "{\"type\":\"FeatureCollection\",\"features\":[");
    for_installed(e, installed_feature, &out);
    sb_add(&out, "]}");
    return to_jstring(env, &out);
}

/* ---------------------------------------------------------------- regions: downloads */

static void report_download(JNIEnv *env, jobject listener, long long id, int code, long long done, long long total) {
    if (!listener) return;
    jclass cls = (*env)->FindClass(env, PKG "region/RegionDownloadProgress");
    jmethodID factory = (*env)->GetStaticMethodID(env, cls, "fromNative", "(JIIII)L" PKG "region/RegionDownloadProgress;");
    int percent = total > 0 ? (int) (done * 100 / total) : 0;
    jobject progress = (*env)->CallStaticObjectMethod(env, cls, factory, (jlong) id, (jint) code, (jint) done,
                                                      (jint) total, (jint) percent);
    if ((*env)->ExceptionCheck(env)) return;
    jclass lcls = (*env)->GetObjectClass(env, listener);
    jmethodID call = (*env)->GetMethodID(env, lcls, "onProgress", "(L" PKG "region/RegionDownloadProgress;)V");
    (*env)->CallVoidMethod(env, listener, call, progress);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, progress);
}

static void download_result(sb *out, long long id, long long timestamp, long long plan, long long success,
                            long long failed, long long total, long long done, const char *status,
                            const char *interrupt, int error_code, long long skipped) {
    sb_printf(out, "{\"region_id\":%lld,\"timestamp_sec\":%lld,\"plan_tile_count\":%lld,\"download_success_count\":%lld,"
                   "\"download_failed_count\":%lld,\"tiles_total\":%lld,\"tiles_done\":%lld,\"download_status\":\"%s\","
                   "\"interrupted\":%s,",
              id, timestamp, plan, success, failed, total, done, status, interrupt ? "true" : "false");
    if (interrupt) sb_printf(out, "\"interrupt_reason\":\"%s\",", interrupt);
    sb_printf(out, "\"error_code\":%d,\"tiles_skipped_count\":0,\"tile_list_raw_count\":%lld,\"manifest_skipped_count\":0,"
                   "\"download_skipped_count\":%lld,\"tile_skip_warnings\":[]}",
              error_code, plan, skipped);
}

/*
 * Downloads the region's tiles one by one (fetching its detail first when missing), skipping the
 * tiles already on the device, until done, paused or cancelled. A cancel removes the tiles.
 */
JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativePrefetchRegionTiles(
    JNIEnv *env, jobject self, jlong handle, jlong region_id, jstring regions_api_base, jstring tiles_api_base,
    jlong request_timestamp_ms, jobject listener) {
    (void) self;
    (void) request_timestamp_ms;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    sb out;
    sb_init(&out);
    download *d = calloc(1, sizeof(download));
    d->region_id = region_id;
    pthread_mutex_lock(&e->lock);
    int busy = find_download(e, region_id) != NULL;
    if (!busy) {
        d->next = e->downloads;
        e->downloads = d;
    }
    pthread_mutex_unlock(&e->lock);
    if (busy) {
        free(d);
        download_result(&out, region_id, 0, 0, 0, 0, 0, 0, "downloading", NULL, E_REGION_ALREADY_ACTIVE, 0);
        return to_jstring(env, &out);
    }
    char *regions_base = dup_jstring(env, regions_api_base);
    char *tiles_base = dup_jstring(env, tiles_api_base);
    char err[512] = "";
    report_download(env, listener, region_id, 0, 0, 0);
    jv *detail = load_detail(e, region_id);
    if (!detail) detail = fetch_detail(e, region_id, regions_base, err, sizeof(err));
    const jv *tiles = jget(detail, "tiles");
    long long total = jlen(tiles), done = 0, success = 0, failed = 0, skipped = 0;
    const char *interrupt = NULL;
    if (detail) {
        write_status(e, region_id, NULL);
        for (int i = 0; i < total; i++) {
            if (d->cancel) {
                interrupt = "cancel";
                break;
            }
            if (d->pause) {
                interrupt = "pause";
                break;
            }
            const jv *tile = jat(tiles, i);
            char path[PATH_MAX];
            tile_path(e, region_id, tile, path, sizeof(path));
            if (file_size(path) > 0) {
                done++;
                skipped++;
                continue;
            }
            char url[PATH_MAX];
            char rest[96];
            snprintf(rest, sizeof(rest), "/%d/%lld", (int) jnum(jget(tile, "level"), 0),
                     (long long) jnum(jget(tile, "tile_id"), 0));
            join_url(url, sizeof(url), tiles_base, rest);
            char *body = NULL;
            size_t len = 0;
            char tile_err[256];
            int status = http_get(url, &body, &len, tile_err, sizeof(tile_err));
            sleep_ms(TILE_DELAY_MS);
            if (status == 200 && len > 0 && write_file(path, body, len)) {
                done++;
                success++;
            } else {
                failed++;
            }
            free(body);
            report_download(env, listener, region_id, 1, done, total);
        }
    }
    free(regions_base);
    free(tiles_base);
    pthread_mutex_lock(&e->lock);
    for (download **p = &e->downloads; *p; p = &(*p)->next) {
        if (*p == d) {
            *p = d->next;
            break;
        }
    }
    pthread_mutex_unlock(&e->lock);
    int cancelled = d->cancel;
    free(d);
    if (!detail) {
        throw_native(env, E_REGION_DETAIL_FAILED, err);
        sb_free(&out);
        return NULL;
    }
    long long timestamp = (long long) jnum(jget(detail, "timestamp_sec"), 0);
    jfree(detail);
    const char *status;
    int error_code = 0;
    if (interrupt && cancelled) {
        char dir[PATH_MAX];
        region_path(e, region_id, "tiles", dir, sizeof(dir));
        remove_tree(dir);
        write_status(e, region_id, NULL);
        done = 0;
        status = "idle";
    } else if (interrupt) {
        write_status(e, region_id, "paused");
        status = "paused";
    } else if (failed > 0) {
        /* The SDK's auto-retrier runs the pass again and sets the final error code. */
        write_status(e, region_id, "failed");
        status = done > 0 ? "partial" : "failed";
    } else {
        status = "complete";
    }
    download_result(&out, region_id, timestamp, total, success, failed, total, done, status, interrupt, error_code, skipped);
    return to_jstring(env, &out);
}

static jstring control_result(JNIEnv *env, long long id, long long gc, int error_code, int with_gc) {
    sb out;
    sb_init(&out);
    if (with_gc) sb_printf(&out, "{\"region_id\":%lld,\"tiles_gc_deleted\":%lld,\"error_code\":%d}", id, gc, error_code);
    else sb_printf(&out, "{\"region_id\":%lld,\"error_code\":%d}", id, error_code);
    return to_jstring(env, &out);
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativePauseRegionDownload(
    JNIEnv *env, jobject self, jlong handle, jlong region_id) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    pthread_mutex_lock(&e->lock);
    download *d = find_download(e, region_id);
    if (d) d->pause = 1;
    pthread_mutex_unlock(&e->lock);
    return control_result(env, region_id, 0, d ? 0 : E_REGION_NOT_DOWNLOADING, 0);
}

/* Stops a running download (its tiles go when it stops) or drops the tiles of an unfinished one. */
JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeCancelRegionDownload(
    JNIEnv *env, jobject self, jlong handle, jlong region_id) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    pthread_mutex_lock(&e->lock);
    download *d = find_download(e, region_id);
    if (d) d->cancel = 1;
    pthread_mutex_unlock(&e->lock);
    long long gc = 0;
    if (!d) {
        long long total, done;
        if (strcmp(region_state(e, region_id, &total, &done, NULL), "complete")) {
            char dir[PATH_MAX];
            region_path(e, region_id, "tiles", dir, sizeof(dir));
            gc = remove_tree(dir);
            write_status(e, region_id, NULL);
        }
    }
    return control_result(env, region_id, gc, 0, 1);
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeDeleteRegionData(
    JNIEnv *env, jobject self, jlong handle, jlong region_id) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    pthread_mutex_lock(&e->lock);
    int active = find_download(e, region_id) != NULL;
    pthread_mutex_unlock(&e->lock);
    if (active) return control_result(env, region_id, 0, E_REGION_INVALID_STATE, 1);
    char dir[PATH_MAX];
    region_path(e, region_id, NULL, dir, sizeof(dir));
    long long gc = 0;
    char tiles[PATH_MAX];
    region_path(e, region_id, "tiles", tiles, sizeof(tiles));
    gc = remove_tree(tiles);
    remove_tree(dir);
    return control_result(env, region_id, gc, 0, 1);
}

/* ---------------------------------------------------------------- county queries */

/* Distance from p to the nearest point of the box (0 inside). */
static double box_distance(ll p, const double box[4]) {
    ll nearest = {fmin(fmax(p.lat, box[1]), box[3]), fmin(fmax(p.lon, box[0]), box[2])};
    return haversine(p, nearest);
}

static int box_contains(const double box[4], ll p) {
    return p.lon >= box[0] && p.lon <= box[2] && p.lat >= box[1] && p.lat <= box[3];
}

/*
 * The catalog regions a circle or a route touches: a circle touches a region when its centre lies
 * within the radius of the region's box, a route when a point of it (every 100 m) lies in the box.
 */
JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeQueryCounties(
    JNIEnv *env, jobject self, jlong handle, jstring regions_api_base, jstring request_json) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    long long started = now_ms();
    e->county_cancel = 0;
    char *text = dup_jstring(env, request_json);
    jv *request = jparse(text);
    free(text);
    const char *query = jstr(jget(request, "query"), "");
    ll center = {0, 0};
    double radius = jnum(jget(request, "radius_m"), 0);
    llist route = {0};
    if (!strcmp(query, "radius")) {
        if (!read_ll(jget(request, "center"), &center) || !(radius > 0)) query = "";
    } else if (!strcmp(query, "route")) {
        const jv *coordinates = jget(request, "coordinates");
        for (int i = 0; i < jlen(coordinates); i++) {
            ll p = {jnum(jat(jat(coordinates, i), 1), NAN), jnum(jat(jat(coordinates, i), 0), NAN)};
            if (!isfinite(p.lat) || !isfinite(p.lon)) continue;
            if (route.n) {
                llist piece = {0};
                densify(&piece, route.p[route.n - 1], p, 100.0);
                for (int k = 1; k < piece.n; k++) ll_push(&route, piece.p[k]);
                ll_free(&piece);
            } else {
                ll_push(&route, p);
            }
        }
        if (route.n < 2) query = "";
    }
    if (!*query) {
        ll_free(&route);
        jfree(request);
        throw_native(env, E_INVALID_REQUEST, "county query needs a center and radius_m, or route coordinates");
        return NULL;
    }
    jv *catalog = load_catalog(e);
    if (!catalog) {
        char *base = dup_jstring(env, regions_api_base);
        char err[512] = "";
        catalog = sync_catalog(e, base, 0, NULL, err, sizeof(err));
        free(base);
        if (!catalog) {
            ll_free(&route);
            jfree(request);
            throw_native(env, E_DATA_NOT_READY, err);
            return NULL;
        }
    }
    const jv *supported = jget(request, "supported_countries");
    const jv *regions = jget(catalog, "regions");
    long long eligible = 0, filtered = 0, matched = 0;
    sb counties;
    sb_init(&counties);
    sb_add(&counties, "");
    for (int i = 0; i < jlen(regions); i++) {
        if (e->county_cancel) {
            sb_free(&counties);
            ll_free(&route);
            jfree(catalog);
            jfree(request);
            throw_native(env, E_INTERRUPTED, "county query cancelled");
            return NULL;
        }
        const jv *region = jat(regions, i);
        const char *country = jstr(jget(region, "country"), "");
        int allowed = jlen(supported) == 0;
        for (int k = 0; k < jlen(supported) && !allowed; k++) allowed = strcasecmp(jstr(jat(supported, k), ""), country) == 0;
        if (!allowed) {
            filtered++;
            continue;
        }
        eligible++;
        double box[4];
        if (!read_bbox(region, box)) continue;
        int hit = 0;
        if (!strcmp(query, "radius")) {
            hit = box_distance(center, box) <= radius;
        } else {
            for (int k = 0; k < route.n && !hit; k++) hit = box_contains(box, route.p[k]);
        }
        if (!hit) continue;
        sb_printf(&counties, "%s{\"regionId\":%lld,\"country\":", matched++ ? "," : "",
                  (long long) jnum(jget(region, "region_id"), 0));
        sb_str(&counties, country);
        sb_add(&counties, ",\"adminL1\":");
        sb_str(&counties, jstr(jget(region, "admin_l1"), ""));
        sb_add(&counties, ",\"adminL2\":");
        sb_str(&counties, jstr(jget(region, "admin_l2"), ""));
        sb_add(&counties, ",\"adminL3\":");
        sb_str(&counties, jstr(jget(region, "admin_l3"), ""));
        sb_add(&counties, ",\"version\":");
        sb_str(&counties, jstr(jget(region, "version"), ""));
        sb_printf(&counties, ",\"timestampSec\":%lld,\"totalSizeBytes\":%lld,\"catalogBbox\":{\"minLon\":",
                  (long long) jnum(jget(region, "timestamp_sec"), 0), (long long) jnum(jget(region, "total_size"), 0));
        sb_num(&counties, box[0]);
        sb_add(&counties, ",\"minLat\":");
        sb_num(&counties, box[1]);
        sb_add(&counties, ",\"maxLon\":");
        sb_num(&counties, box[2]);
        sb_add(&counties, ",\"maxLat\":");
        sb_num(&counties, box[3]);
        sb_add(&counties, "}}");
    }
    sb out;
    sb_init(&out);
    sb_printf(&out, "{\"counties\":[%s],\"failures\":[],\"statistics\":{\"catalogCountyCount\":%d,"
                    "\"countryEligibleCount\":%lld,\"countryFilteredCount\":%lld,\"bboxCandidateCount\":%lld,"
                    "\"detailCacheHitCount\":0,\"detailDownloadedCount\":0,\"preciseMatchCount\":%lld,"
                    "\"failedCandidateCount\":0,\"bboxScanDurationMs\":%lld},\"isComplete\":true}",
              counties.buf, jlen(regions), eligible, filtered, matched, matched, now_ms() - started);
    sb_free(&counties);
    ll_free(&route);
    jfree(catalog);
    jfree(request);
    return to_jstring(env, &out);
}

JNIEXPORT void JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeCancelCountyQuery(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (e) e->county_cancel = 1;
}

/* ---------------------------------------------------------------- corridor check and tile cache */

/* True when the grid cell at (row, col) lies inside a fully downloaded region. */
static int cell_installed(engine *e, const jv *catalog, long row, long col) {
    ll center = {(row + 0.5) * CORRIDOR_TILE_DEG - 90.0, (col + 0.5) * CORRIDOR_TILE_DEG - 180.0};
    const jv *regions = jget(catalog, "regions");
    for (int i = 0; i < jlen(regions); i++) {
        double box[4];
        if (!read_bbox(jat(regions, i), box) || !box_contains(box, center)) continue;
        long long total, done;
        long long id = (long long) jnum(jget(jat(regions, i), "region_id"), 0);
        if (!strcmp(region_state(e, id, &total, &done, NULL), "complete")) return 1;
    }
    return 0;
}

static long cell_id(ll p) {
    long row = (long) floor((p.lat + 90.0) / CORRIDOR_TILE_DEG);
    long col = (long) floor((p.lon + 180.0) / CORRIDOR_TILE_DEG);
    return row * (long) (360.0 / CORRIDOR_TILE_DEG) + col;
}

/*
 * Checks which grid cells the direct line origin-destination needs (the cells within buffer_deg
 * of it) and how many of them are covered by downloaded regions.
 */
JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeVerifyRouteCorridor(
    JNIEnv *env, jobject self, jlong handle, jdouble origin_lat, jdouble origin_lon, jdouble dest_lat, jdouble dest_lon,
    jdouble buffer_deg) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (!e) return NULL;
    ll o = {origin_lat, origin_lon}, d = {dest_lat, dest_lon};
    jv *catalog = load_catalog(e);
    double min_lat = fmin(o.lat, d.lat) - buffer_deg, max_lat = fmax(o.lat, d.lat) + buffer_deg;
    double min_lon = fmin(o.lon, d.lon) - buffer_deg, max_lon = fmax(o.lon, d.lon) + buffer_deg;
    long row0 = (long) floor((min_lat + 90.0) / CORRIDOR_TILE_DEG), row1 = (long) floor((max_lat + 90.0) / CORRIDOR_TILE_DEG);
    long col0 = (long) floor((min_lon + 180.0) / CORRIDOR_TILE_DEG), col1 = (long) floor((max_lon + 180.0) / CORRIDOR_TILE_DEG);
    long corridor = 0, present = 0, bbox_cells = 0, path = 0, path_present = 0;
    double buffer_m = buffer_deg * 111320.0;
    double half_cell_m = CORRIDOR_TILE_DEG * 111320.0 * 0.7072;
    sb missing;
    sb_init(&missing);
    sb_add(&missing, "");
    int missing_count = 0;
    llist line = {0};
    densify(&line, o, d, 500.0);
    for (long row = row0; row <= row1; row++) {
        for (long col = col0; col <= col1; col++) {
            bbox_cells++;
            ll center = {(row + 0.5) * CORRIDOR_TILE_DEG - 90.0, (col + 0.5) * CORRIDOR_TILE_DEG - 180.0};
            double gap = point_segment_distance(center, o, d);
            if (gap > buffer_m + half_cell_m) continue;
            corridor++;
            int installed = cell_installed(e, catalog, row, col);
            if (installed) present++;
            else sb_printf(&missing, "%s%ld", missing_count++ ? "," : "", row * (long) (360.0 / CORRIDOR_TILE_DEG) + col);
            int on_path = 0;
            for (int k = 0; k < line.n && !on_path; k++) on_path = cell_id(line.p[k]) == row * (long) (360.0 / CORRIDOR_TILE_DEG) + col;
            if (on_path) {
                path++;
                if (installed) path_present++;
            }
        }
    }
    ll_free(&line);
    jfree(catalog);
    sb out;
    sb_init(&out);
    sb_printf(&out, "{\"corridor_tile_count\":%ld,\"sqlite_present_count\":%ld,\"sqlite_missing_count\":%ld,"
                    "\"corridor_tiles_complete\":%s,\"sqlite_total_rows\":%ld,\"missing_graphid_values\":[%s],"
                    "\"buffer_deg\":",
              corridor, present, corridor - present, corridor == present ? "true" : "false", present, missing.buf);
    sb_num(&out, buffer_deg);
    sb_printf(&out, ",\"path_tile_count\":%ld,\"path_sqlite_present_count\":%ld,\"path_tiles_complete\":%s,"
                    "\"bbox_tile_count\":%ld,\"probe_route_ok\":true,\"probe_route_error\":\"\",\"od_distance_m\":",
              path, path_present, path == path_present ? "true" : "false", bbox_cells);
    sb_num(&out, haversine(o, d));
    sb_printf(&out, ",\"origin_l2_tile_id\":%ld,\"dest_l2_tile_id\":%ld,\"same_l2_tile_id\":%s}", cell_id(o), cell_id(d),
              cell_id(o) == cell_id(d) ? "true" : "false");
    sb_free(&missing);
    return to_jstring(env, &out);
}

JNIEXPORT void JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeClearTileCache(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (e) e->tile_cache_hits = 0;
}

JNIEXPORT void JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeInvalidateRoutingData(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    engine *e = engine_of(env, handle);
    if (e) e->tile_cache_hits = 0;
}

/* Sums the bytes of the tiles under the data root; with remove_parts, deletes leftover .part files. */
static long long tile_bytes(const char *dir_path, int remove_parts, long long *removed_bytes) {
    long long total = 0;
    DIR *dir = opendir(dir_path);
    if (!dir) return 0;
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL) {
        if (!strcmp(entry->d_name, ".") || !strcmp(entry->d_name, "..")) continue;
        char child[PATH_MAX];
        snprintf(child, sizeof(child), "%s/%s", dir_path, entry->d_name);
        struct stat st;
        if (lstat(child, &st) != 0) continue;
        if (S_ISDIR(st.st_mode)) {
            total += tile_bytes(child, remove_parts, removed_bytes);
        } else {
            size_t n = strlen(entry->d_name);
            int part = n > 5 && !strcmp(entry->d_name + n - 5, ".part");
            if (part && remove_parts && unlink(child) == 0) {
                *removed_bytes += st.st_size;
            } else {
                total += st.st_size;
            }
        }
    }
    closedir(dir);
    return total;
}

static jstring reclaim(JNIEnv *env, engine *e, int only_if_bloated) {
    char dir[PATH_MAX];
    snprintf(dir, sizeof(dir), "%s/regions", e->data_root);
    long long removed = 0;
    long long before = tile_bytes(dir, 0, &removed);
    sb out;
    sb_init(&out);
    if (only_if_bloated && before < BLOATED_BYTES) {
        sb_printf(&out, "{\"reclaimed\":false,\"skipped\":true,\"skip_reason\":\"below_threshold\","
                        "\"file_bytes_before\":%lld,\"file_bytes_after\":%lld,\"blob_bytes\":%lld}",
                  before, before, before);
    } else {
        long long after = tile_bytes(dir, 1, &removed);
        sb_printf(&out, "{\"reclaimed\":%s,\"skipped\":false,\"skip_reason\":\"\",\"file_bytes_before\":%lld,"
                        "\"file_bytes_after\":%lld,\"blob_bytes\":%lld}",
                  removed > 0 ? "true" : "false", before + removed, after, after);
    }
    return to_jstring(env, &out);
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeReclaimTileDiskIfBloated(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    engine *e = engine_of(env, handle);
    return e ? reclaim(env, e, 1) : NULL;
}

JNIEXPORT jstring JNICALL Java_ai_garvevel_navigation_core_offline_NativeBridge_nativeReclaimTileDiskSpace(
    JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    engine *e = engine_of(env, handle);
    return e ? reclaim(env, e, 0) : NULL;
}
