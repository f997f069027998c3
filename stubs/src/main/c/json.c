/*
 * Stand-in for the native routing library valhalla_mobile_jni (a vendor engine that can't be had
 * here): a small JSON reader and writer for the stand-in's requests and answers.
 */
#include "json.h"

#include <ctype.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    const char *p;
    int failed;
} parser;

static jv *parse_value(parser *ps);

static jv *new_value(jtype t) {
    jv *v = calloc(1, sizeof(jv));
    v->t = t;
    return v;
}

static void push(jv *container, char *key, jv *item) {
    if (container->len == container->cap) {
        container->cap = container->cap ? container->cap * 2 : 8;
        container->items = realloc(container->items, sizeof(jv *) * container->cap);
        if (container->t == J_OBJ) {
            container->keys = realloc(container->keys, sizeof(char *) * container->cap);
        }
    }
    container->items[container->len] = item;
    if (container->t == J_OBJ) {
        container->keys[container->len] = key;
    }
    container->len++;
}

static void skip_ws(parser *ps) {
    while (*ps->p && isspace((unsigned char) *ps->p)) {
        ps->p++;
    }
}

static void put_utf8(sb *out, unsigned code) {
    char bytes[5] = {0};
    if (code < 0x80) {
        bytes[0] = (char) code;
    } else if (code < 0x800) {
        bytes[0] = (char) (0xC0 | (code >> 6));
        bytes[1] = (char) (0x80 | (code & 0x3F));
    } else if (code < 0x10000) {
        bytes[0] = (char) (0xE0 | (code >> 12));
        bytes[1] = (char) (0x80 | ((code >> 6) & 0x3F));
        bytes[2] = (char) (0x80 | (code & 0x3F));
    } else {
        bytes[0] = (char) (0xF0 | (code >> 18));
        bytes[1] = (char) (0x80 | ((code >> 12) & 0x3F));
        bytes[2] = (char) (0x80 | ((code >> 6) & 0x3F));
        bytes[3] = (char) (0x80 | (code & 0x3F));
    }
    sb_add(out, bytes);
}

static unsigned read_hex4(parser *ps) {
    unsigned code = 0;
    for (int i = 0; i < 4; i++) {
        char c = *ps->p;
        if (!isxdigit((unsigned char) c)) {
            ps->failed = 1;
            return 0;
        }
        code = code * 16 + (unsigned) (isdigit((unsigned char) c) ? c - '0' : (tolower((unsigned char) c) - 'a' + 10));
        ps->p++;
    }
    return code;
}

static char *parse_string(parser *ps) {
    if (*ps->p != '"') {
        ps->failed = 1;
        return NULL;
    }
    ps->p++;
    sb out;
    sb_init(&out);
    while (*ps->p && *ps->p != '"') {
        char c = *ps->p++;
        if (c != '\\') {
            char one[2] = {c, 0};
            sb_add(&out, one);
            continue;
        }
        char e = *ps->p++;
        switch (e) {
            case '"': sb_add(&out, "\""); break;
            case '\\': sb_add(&out, "\\"); break;
            case '/': sb_add(&out, "/"); break;
            case 'b': sb_add(&out, "\b"); break;
            case 'f': sb_add(&out, "\f"); break;
            case 'n': sb_add(&out, "\n"); break;
            case 'r': sb_add(&out, "\r"); break;
            case 't': sb_add(&out, "\t"); break;
            case 'u': {
                unsigned code = read_hex4(ps);
                if (code >= 0xD800 && code < 0xDC00 && ps->p[0] == '\\' && ps->p[1] == 'u') {
                    ps->p += 2;
                    unsigned low = read_hex4(ps);
                    code = 0x10000 + ((code - 0xD800) << 10) + (low - 0xDC00);
                }
                put_utf8(&out, code);
                break;
            }
            default:
                ps->failed = 1;
                sb_free(&out);
                return NULL;
        }
    }
    if (*ps->p != '"') {
        ps->failed = 1;
        sb_free(&out);
        return NULL;
    }
    ps->p++;
    if (!out.buf) {
        sb_add(&out, "");
    }
    return out.buf;
}

static jv *parse_value(parser *ps) {
    skip_ws(ps);
    char c = *ps->p;
    if (c == '{') {
        ps->p++;
        jv *obj = new_value(J_OBJ);
        skip_ws(ps);
        if (*ps->p == '}') {
            ps->p++;
            return obj;
        }
        while (!ps->failed) {
            skip_ws(ps);
            char *key = parse_string(ps);
            if (!key) break;
            skip_ws(ps);
            if (*ps->p != ':') {
                free(key);
                ps->failed = 1;
                break;
            }
            ps->p++;
            jv *item = parse_value(ps);
            if (!item) {
                free(key);
                break;
            }
            push(obj, key, item);
            skip_ws(ps);
            if (*ps->p == ',') {
                ps->p++;
            } else if (*ps->p == '}') {
                ps->p++;
                return obj;
            } else {
                ps->failed = 1;
            }
        }
        jfree(obj);
        return NULL;
    }
    if (c == '[') {
        ps->p++;
        jv *arr = new_value(J_ARR);
        skip_ws(ps);
        if (*ps->p == ']') {
            ps->p++;
            return arr;
        }
        while (!ps->failed) {
            jv *item = parse_value(ps);
            if (!item) break;
            push(arr, NULL, item);
            skip_ws(ps);
            if (*ps->p == ',') {
                ps->p++;
            } else if (*ps->p == ']') {
                ps->p++;
                return arr;
            } else {
                ps->failed = 1;
            }
        }
        jfree(arr);
        return NULL;
    }
    if (c == '"') {
        char *s = parse_string(ps);
        if (!s) return NULL;
        jv *v = new_value(J_STR);
        v->s = s;
        return v;
    }
    if (strncmp(ps->p, "true", 4) == 0) {
        ps->p += 4;
        jv *v = new_value(J_BOOL);
        v->b = 1;
        return v;
    }
    if (strncmp(ps->p, "false", 5) == 0) {
        ps->p += 5;
        return new_value(J_BOOL);
    }
    if (strncmp(ps->p, "null", 4) == 0) {
        ps->p += 4;
        return new_value(J_NULL);
    }
    if (c == '-' || isdigit((unsigned char) c)) {
        char *end = NULL;
        double n = strtod(ps->p, &end);
        if (end == ps->p) {
            ps->failed = 1;
            return NULL;
        }
        ps->p = end;
        jv *v = new_value(J_NUM);
        v->n = n;
        return v;
    }
    ps->failed = 1;
    return NULL;
}

jv *jparse(const char *text) {
    if (!text) return NULL;
    parser ps = {text, 0};
    jv *v = parse_value(&ps);
    if (!v) return NULL;
    skip_ws(&ps);
    if (ps.failed || *ps.p) {
        jfree(v);
        return NULL;
    }
    return v;
}

void jfree(jv *v) {
    if (!v) return;
    for (int i = 0; i < v->len; i++) {
        jfree(v->items[i]);
        if (v->keys) free(v->keys[i]);
    }
    free(v->items);
    free(v->keys);
    free(v->s);
    free(v);
}

jv *jget(const jv *obj, const char *key) {
    if (!obj || obj->t != J_OBJ) return NULL;
    for (int i = 0; i < obj->len; i++) {
        if (strcmp(obj->keys[i], key) == 0) return obj->items[i];
    }
    return NULL;
}

jv *jat(const jv *arr, int index) {
    if (!arr || arr->t != J_ARR || index < 0 || index >= arr->len) return NULL;
    return arr->items[index];
}

int jlen(const jv *arr) {
    return (arr && arr->t == J_ARR) ? arr->len : 0;
}

double jnum(const jv *v, double fallback) {
    if (v && v->t == J_NUM) return v->n;
    if (v && v->t == J_STR && v->s && *v->s) {
        char *end = NULL;
        double n = strtod(v->s, &end);
        if (end && *end == 0) return n;
    }
    return fallback;
}

const char *jstr(const jv *v, const char *fallback) {
    return (v && v->t == J_STR) ? v->s : fallback;
}

int jbool(const jv *v, int fallback) {
    return (v && v->t == J_BOOL) ? v->b : fallback;
}

void sb_init(sb *b) {
    b->buf = NULL;
    b->len = 0;
    b->cap = 0;
}

void sb_free(sb *b) {
    free(b->buf);
    sb_init(b);
}

static void sb_reserve(sb *b, size_t extra) {
    if (b->len + extra + 1 <= b->cap) return;
    size_t cap = b->cap ? b->cap : 256;
    while (cap < b->len + extra + 1) cap *= 2;
    b->buf = realloc(b->buf, cap);
    b->cap = cap;
}

void sb_add(sb *b, const char *text) {
    size_t n = strlen(text);
    sb_reserve(b, n);
    memcpy(b->buf + b->len, text, n + 1);
    b->len += n;
}

void sb_printf(sb *b, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    va_list copy;
    va_copy(copy, args);
    int n = vsnprintf(NULL, 0, fmt, copy);
    va_end(copy);
    sb_reserve(b, (size_t) n);
    vsnprintf(b->buf + b->len, (size_t) n + 1, fmt, args);
    b->len += (size_t) n;
    va_end(args);
}

void sb_str(sb *b, const char *text) {
    sb_add(b, "\"");
    for (const unsigned char *p = (const unsigned char *) (text ? text : ""); *p; p++) {
        switch (*p) {
            case '"': sb_add(b, "\\\""); break;
            case '\\': sb_add(b, "\\\\"); break;
            case '\n': sb_add(b, "\\n"); break;
            case '\r': sb_add(b, "\\r"); break;
            case '\t': sb_add(b, "\\t"); break;
            default:
                if (*p < 0x20) {
                    sb_printf(b, "\\u%04x", *p);
                } else {
                    char one[2] = {(char) *p, 0};
                    sb_add(b, one);
                }
        }
    }
    sb_add(b, "\"");
}

void sb_num(sb *b, double value) {
    if (!isfinite(value)) {
        sb_add(b, "0");
    } else if (value == floor(value) && fabs(value) < 1e15) {
        sb_printf(b, "%.0f", value);
    } else {
        /* The shortest of 15 or 17 significant digits that reads back as the same value. */
        char text[32];
        snprintf(text, sizeof(text), "%.15g", value);
        if (strtod(text, NULL) != value) snprintf(text, sizeof(text), "%.17g", value);
        sb_add(b, text);
    }
}

void sb_json(sb *b, const jv *v) {
    if (!v) {
        sb_add(b, "null");
        return;
    }
    switch (v->t) {
        case J_NULL: sb_add(b, "null"); break;
        case J_BOOL: sb_add(b, v->b ? "true" : "false"); break;
        case J_NUM: sb_num(b, v->n); break;
        case J_STR: sb_str(b, v->s); break;
        case J_ARR:
            sb_add(b, "[");
            for (int i = 0; i < v->len; i++) {
                if (i) sb_add(b, ",");
                sb_json(b, v->items[i]);
            }
            sb_add(b, "]");
            break;
        case J_OBJ:
            sb_add(b, "{");
            for (int i = 0; i < v->len; i++) {
                if (i) sb_add(b, ",");
                sb_str(b, v->keys[i]);
                sb_add(b, ":");
                sb_json(b, v->items[i]);
            }
            sb_add(b, "}");
            break;
    }
}
