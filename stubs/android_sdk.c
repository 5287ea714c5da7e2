/*
 * Stand-in for the SDK's native fusion engine (libandroid_sdk.so), which can't be had here.
 * It computes from its input but fuses nothing: its state is the last GNSS position
 * (two big-endian doubles, latitude and longitude in degrees; empty at first).
 * Wire format: big-endian; a list is an int32 count, then its items; a top-level string is its
 * UTF-8 bytes. Buffers handed in are freed here; buffers returned are freed by the caller through
 * ffi_android_sdk_655f_rustbuffer_free.
 */
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

typedef struct {
    int32_t capacity;
    int32_t len;
    uint8_t *data;
} RustBuffer;

typedef struct {
    int32_t code; /* 0 success, 1 error, 2 panic */
    RustBuffer error_buf;
} RustCallStatus;

RustBuffer ffi_android_sdk_655f_rustbuffer_alloc(int32_t size, RustCallStatus *status) {
    RustBuffer buf = {size, 0, malloc(size > 0 ? size : 1)};
    (void) status;
    return buf;
}

RustBuffer ffi_android_sdk_655f_rustbuffer_reserve(RustBuffer buf, int32_t additional, RustCallStatus *status) {
    (void) status;
    if (buf.len + additional > buf.capacity) {
        buf.capacity = 2 * (buf.len + additional);
        buf.data = realloc(buf.data, buf.capacity);
    }
    return buf;
}

void ffi_android_sdk_655f_rustbuffer_free(RustBuffer buf, RustCallStatus *status) {
    (void) status;
    free(buf.data);
}

static void put_u32(uint8_t *p, uint32_t v) {
    for (int i = 0; i < 4; i++) p[i] = v >> (24 - 8 * i);
}

static uint32_t get_u32(const uint8_t *p) {
    return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
}

static void put_f64(uint8_t *p, double d) {
    uint64_t v;
    memcpy(&v, &d, 8);
    for (int i = 0; i < 8; i++) p[i] = v >> (56 - 8 * i);
}

static double get_f64(const uint8_t *p) {
    uint64_t v = 0;
    double d;
    for (int i = 0; i < 8; i++) v = v << 8 | p[i];
    memcpy(&d, &v, 8);
    return d;
}

static RustBuffer new_buffer(int32_t len) {
    RustBuffer buf = ffi_android_sdk_655f_rustbuffer_alloc(len, NULL);
    buf.len = len;
    return buf;
}

static void fail(RustCallStatus *status, const char *message) {
    status->code = 1;
    status->error_buf = new_buffer(strlen(message));
    memcpy(status->error_buf.data, message, strlen(message));
}

/* The state list as handed in: 0 bytes (no position) or 16 (latitude, longitude). */
static int read_state(RustBuffer state, double position[2], RustCallStatus *status) {
    uint32_t count = state.len >= 4 ? get_u32(state.data) : UINT32_MAX;
    if (count == 16 && state.len == 20) {
        position[0] = get_f64(state.data + 4);
        position[1] = get_f64(state.data + 12);
        return 1;
    }
    if (count != 0 || state.len != 4) fail(status, "invalid engine state");
    return 0;
}

RustBuffer android_sdk_655f_android_default_state(RustCallStatus *status) {
    RustBuffer buf = new_buffer(4);
    (void) status;
    put_u32(buf.data, 0);
    return buf;
}

RustBuffer android_sdk_655f_publish_positions(RustBuffer state, RustCallStatus *status) {
    double position[2];
    int known = read_state(state, position, status);
    RustBuffer out = {0, 0, NULL};
    free(state.data);
    if (status->code != 0) return out;
    out = new_buffer(4 + 8 * 8);
    put_u32(out.data, 8);
    for (int i = 0; i < 8; i++) put_f64(out.data + 4 + 8 * i, known && i < 2 ? position[i] : NAN);
    return out;
}

/* ddmm.mmmm (or dddmm.mmmm) to degrees, signed. */
static double to_degrees(double value, double sign) {
    double degrees = floor(value / 100.0);
    return sign * (degrees + (value - 100.0 * degrees) / 60.0);
}

/* The last row of six values (RMC, GGA, GNS) with a position becomes the new state. */
RustBuffer android_sdk_655f_sync_data_buffer(RustBuffer state, RustBuffer rows, RustCallStatus *status) {
    double position[2];
    int known = read_state(state, position, status);
    uint32_t count = get_u32(rows.data), offset = 4;
    for (uint32_t r = 0; r < count; r++) {
        uint32_t values = get_u32(rows.data + offset);
        const uint8_t *row = rows.data + offset + 4;
        if (values == 6 && !isnan(get_f64(row + 8)) && !isnan(get_f64(row + 16))
            && !isnan(get_f64(row + 24)) && !isnan(get_f64(row + 32))) {
            position[0] = to_degrees(get_f64(row + 8), get_f64(row + 16));
            position[1] = to_degrees(get_f64(row + 24), get_f64(row + 32));
            known = 1;
        }
        offset += 4 + 8 * values;
    }
    free(rows.data);
    if (status->code == 0 && !known) return state;
    free(state.data);
    RustBuffer out = {0, 0, NULL};
    if (status->code != 0) return out;
    out = new_buffer(20);
    put_u32(out.data, 16);
    put_f64(out.data + 4, position[0]);
    put_f64(out.data + 12, position[1]);
    return out;
}

/* The position of an RMC, GGA or GNS sentence, in degrees. */
static int sentence_position(const char *nmea, double position[2]) {
    char fields[20][32] = {{0}};
    int n = 0, k = 0;
    for (const char *c = nmea; *c && n < 20; c++) {
        if (*c == ',') { n++; k = 0; }
        else if (k < 31) fields[n][k++] = *c;
    }
    if (strlen(fields[0]) != 6) return 0;
    int first = strcmp(fields[0] + 3, "RMC") == 0 ? 3
              : strcmp(fields[0] + 3, "GGA") == 0 || strcmp(fields[0] + 3, "GNS") == 0 ? 2 : 0;
    if (!first || n < first + 3 || !fields[first][0] || !fields[first + 2][0]) return 0;
    position[0] = to_degrees(atof(fields[first]), fields[first + 1][0] == 'S' ? -1 : 1);
    position[1] = to_degrees(atof(fields[first + 2]), fields[first + 3][0] == 'W' ? -1 : 1);
    return 1;
}

int8_t android_sdk_655f_check_dist(RustBuffer nmea, double lat, double lon, RustCallStatus *status) {
    char *text = calloc(nmea.len + 1, 1);
    double position[2];
    (void) status;
    memcpy(text, nmea.data, nmea.len);
    free(nmea.data);
    int found = sentence_position(text, position);
    free(text);
    if (!found) return 0;
    double rad = M_PI / 180.0;
    double dlat = (position[0] - lat) * rad, dlon = (position[1] - lon) * rad;
    double a = sin(dlat / 2) * sin(dlat / 2) + cos(lat * rad) * cos(position[0] * rad) * sin(dlon / 2) * sin(dlon / 2);
    return 2 * 6371000.0 * asin(sqrt(a)) <= 100.0;
}

RustBuffer android_sdk_655f_checksum(RustBuffer bytes, RustCallStatus *status) {
    uint32_t count = get_u32(bytes.data);
    RustBuffer out = new_buffer(9);
    (void) status;
    snprintf((char *) out.data, 9, "%08lx", crc32(0L, bytes.data + 4, count));
    out.len = 8;
    free(bytes.data);
    return out;
}
