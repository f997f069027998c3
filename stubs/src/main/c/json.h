/*
 * Stand-in for the native routing library valhalla_mobile_jni (a vendor engine that can't be had
 * here): a small JSON reader and writer for the stand-in's requests and answers.
 */
#ifndef VMJ_JSON_H
#define VMJ_JSON_H

#include <stddef.h>

typedef enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ } jtype;

/* One parsed JSON value; arrays keep items, objects keep items with their keys. */
typedef struct jv {
    jtype t;
    int b;
    double n;
    char *s;
    struct jv **items;
    char **keys;
    int len;
    int cap;
} jv;

/* Parses text; NULL when it is not one JSON value. */
jv *jparse(const char *text);
void jfree(jv *v);

/* Member of an object (NULL when missing or not an object) and array item (NULL out of range). */
jv *jget(const jv *obj, const char *key);
jv *jat(const jv *arr, int index);
int jlen(const jv *arr);

double jnum(const jv *v, double fallback);
const char *jstr(const jv *v, const char *fallback);
int jbool(const jv *v, int fallback);

/* Growing text buffer the answers are written into. */
typedef struct {
    char *buf;
    size_t len;
    size_t cap;
} sb;

void sb_init(sb *b);
void sb_free(sb *b);
void sb_add(sb *b, const char *text);
void sb_printf(sb *b, const char *fmt, ...);
/* A JSON string literal, quoted and escaped. */
void sb_str(sb *b, const char *text);
/* A JSON number; non-finite values are written as 0. */
void sb_num(sb *b, double value);
/* Writes v back as JSON text. */
void sb_json(sb *b, const jv *v);

#endif
