/*
 * Stand-in for libxhs_light, the native library that XhsLightRuntime loads: on the device it wraps an
 * inference engine and a trained cell model, neither of which can be had here. This stand-in recognises
 * nothing. For each cell it samples the given pixels to the model's 64x48 input, measures the ink against
 * the cell's own background, and answers in the result layout XhsLightRuntime reads: an 8-value header,
 * then 24 values per cell (8 timesteps of blank token and its probability, the sequence score, the
 * accepted, visual-conflict, ink and background flags, and the variance, edge and ink ratios). Its
 * parameters come from model.ms ("xhs-light-stand-in 1" and key value lines). prepareNative runs the same
 * on golden-input.bin and compares with golden-output.bin.
 *
 * Built by the Maven build (gcc, the JDK's JNI headers) into target/native/libxhs_light.so. Built with
 * -DXHS_LIGHT_GOLDEN it is a program that writes the golden files of a packaged model:
 *   gcc -DXHS_LIGHT_GOLDEN -o /tmp/golden stubs/native/xhs_light.c -lm
 *   /tmp/golden model.ms golden-input.bin golden-output.bin
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define W 64
#define H 48
#define STEPS 8
#define PER 24

typedef struct { double delta, min_ink, slope, max_variance, max_edge; } Params;

static int parse_params(const char *text, size_t length, Params *p) {
    char buffer[1024], key[64];
    double value;
    if (length >= sizeof buffer) return 0;
    memcpy(buffer, text, length);
    buffer[length] = 0;
    if (strncmp(buffer, "xhs-light-stand-in 1\n", 21) != 0) return 0;
    p->delta = 48; p->min_ink = 0.01; p->slope = 4; p->max_variance = 64; p->max_edge = 0.01;
    for (char *line = strtok(buffer + 21, "\n"); line; line = strtok(NULL, "\n")) {
        if (sscanf(line, "%63s %lf", key, &value) != 2) return 0;
        if (!strcmp(key, "delta")) p->delta = value;
        else if (!strcmp(key, "min_ink")) p->min_ink = value;
        else if (!strcmp(key, "slope")) p->slope = value;
        else if (!strcmp(key, "max_variance")) p->max_variance = value;
        else if (!strcmp(key, "max_edge")) p->max_edge = value;
        else return 0;
    }
    return 1;
}

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

/* Fills out[8 + count * 24]; offsets are left, top, right, bottom per cell. Returns 0 on a bad rect. */
static int infer(const Params *p, const int *pixels, int width, int height, const int *offsets, int count, double *out) {
    double luma[W * H], started = now_ms(), preprocess = 0;
    memset(out, 0, sizeof(double) * (8 + count * PER));
    out[0] = 2; out[1] = count; out[2] = STEPS; out[3] = 37;
    for (int c = 0; c < count; c++) {
        int left = offsets[c * 4], top = offsets[c * 4 + 1], right = offsets[c * 4 + 2], bottom = offsets[c * 4 + 3];
        if (left < 0 || top < 0 || right > width || bottom > height || right <= left || bottom <= top) return 0;
        double t0 = now_ms(), mean = 0, border = 0, variance = 0;
        int borderCount = 0, ink = 0, edges = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int px = pixels[(top + (int) ((y + 0.5) * (bottom - top) / H)) * width + left + (int) ((x + 0.5) * (right - left) / W)];
                double v = 0.299 * ((px >> 16) & 255) + 0.587 * ((px >> 8) & 255) + 0.114 * (px & 255);
                luma[y * W + x] = v;
                mean += v;
                if (x < 2 || y < 2 || x >= W - 2 || y >= H - 2) { border += v; borderCount++; }
            }
        }
        preprocess += now_ms() - t0;
        mean /= W * H;
        border /= borderCount;
        for (int i = 0; i < W * H; i++) {
            variance += (luma[i] - mean) * (luma[i] - mean);
            if (fabs(luma[i] - border) > p->delta) ink++;
            if (i % W != W - 1 && fabs(luma[i] - luma[i + 1]) > p->delta) edges++;
        }
        variance /= W * H;
        double inkRatio = ink / (double) (W * H), edgeRatio = edges / (double) ((W - 1) * H);
        double prob = fmax(0, fmin(1, 1 - inkRatio * p->slope)), score = pow(prob, STEPS);
        int inked = inkRatio > p->min_ink;
        double *cell = out + 8 + c * PER;
        for (int s = 0; s < STEPS; s++) { cell[s * 2] = 0; cell[s * 2 + 1] = prob; }
        cell[16] = score;
        cell[17] = 0;
        cell[18] = inked;
        cell[19] = inked;
        cell[20] = !inked && variance <= p->max_variance && edgeRatio <= p->max_edge;
        cell[21] = variance;
        cell[22] = edgeRatio;
        cell[23] = inkRatio;
    }
    out[4] = preprocess;
    out[5] = now_ms() - started - preprocess;
    return 1;
}

/* golden-input.bin: int32 width, height, count, count * 4 offsets, width * height ARGB pixels. */
static int run_golden(const Params *p, const unsigned char *input, size_t inputLength, double **result, int *values) {
    int header[3];
    if (inputLength < sizeof header) return 0;
    memcpy(header, input, sizeof header);
    int width = header[0], height = header[1], count = header[2];
    if (width < 1 || height < 1 || count < 1 || count > 128
        || inputLength != sizeof header + sizeof(int) * (4 * (size_t) count + (size_t) width * height)) return 0;
    const int *offsets = (const int *) (input + sizeof header), *pixels = offsets + 4 * count;
    *values = 8 + count * PER;
    *result = malloc(sizeof(double) * *values);
    if (!infer(p, pixels, width, height, offsets, count, *result)) { free(*result); return 0; }
    return 1;
}

#ifdef XHS_LIGHT_GOLDEN
static unsigned char *slurp(const char *name, size_t *length) {
    FILE *f = fopen(name, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *length = ftell(f);
    rewind(f);
    unsigned char *data = malloc(*length + 1);
    *length = fread(data, 1, *length, f);
    fclose(f);
    return data;
}

/* Writes a 128x64 golden input (a blank white cell, a cell with a black square) and its output. */
int main(int argc, char **argv) {
    size_t length;
    Params p;
    unsigned char *model = argc == 4 ? slurp(argv[1], &length) : NULL;
    if (!model || !parse_params((char *) model, length, &p)) { fprintf(stderr, "usage: golden model.ms input output\n"); return 1; }
    int width = 128, height = 64, count = 2;
    size_t size = sizeof(int) * (3 + 4 * count + width * height);
    int *input = malloc(size), *pixels = input + 3 + 4 * count;
    int header[] = {width, height, count, 0, 0, 64, 64, 64, 0, 128, 64};
    memcpy(input, header, sizeof header);
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
            pixels[y * width + x] = x >= 80 && x < 112 && y >= 16 && y < 48 ? (int) 0xff000000 : (int) 0xffffffff;
    double *out;
    int values;
    run_golden(&p, (unsigned char *) input, size, &out, &values);
    out[4] = out[5] = 0;
    FILE *f = fopen(argv[2], "wb");
    fwrite(input, 1, size, f);
    fclose(f);
    f = fopen(argv[3], "wb");
    fwrite(out, sizeof(double), values, f);
    fclose(f);
    return 0;
}
#else
#include <jni.h>

static Params loaded;
static char loadedSha[65];

static void throw_io(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

JNIEXPORT jboolean JNICALL Java_com_cocos_game_utils_XhsLightRuntime_nativeAvailable(JNIEnv *env, jclass type) {
    return JNI_TRUE;
}

/* Loads the parameters, runs the golden input and compares every value but the two timings. */
JNIEXPORT jdouble JNICALL Java_com_cocos_game_utils_XhsLightRuntime_prepareNative(JNIEnv *env, jclass type,
        jstring sha, jbyteArray model, jbyteArray input, jbyteArray output, jboolean modelOnly) {
    Params p;
    jsize modelLength = (*env)->GetArrayLength(env, model), inputLength = (*env)->GetArrayLength(env, input);
    jsize outputLength = (*env)->GetArrayLength(env, output);
    jbyte *modelBytes = (*env)->GetByteArrayElements(env, model, NULL);
    int ok = parse_params((const char *) modelBytes, modelLength, &p);
    (*env)->ReleaseByteArrayElements(env, model, modelBytes, JNI_ABORT);
    if (!ok) { throw_io(env, "MODEL_FORMAT"); return -1; }
    jbyte *inputBytes = (*env)->GetByteArrayElements(env, input, NULL);
    double *result;
    int values;
    ok = run_golden(&p, (const unsigned char *) inputBytes, inputLength, &result, &values);
    (*env)->ReleaseByteArrayElements(env, input, inputBytes, JNI_ABORT);
    if (!ok) { throw_io(env, "MODEL_GOLDEN_INPUT"); return -1; }
    double difference = -1;
    if (outputLength == (jsize) (values * sizeof(double))) {
        double *expected = malloc(outputLength);
        (*env)->GetByteArrayRegion(env, output, 0, outputLength, (jbyte *) expected);
        difference = 0;
        for (int i = 0; i < values; i++)
            if (i != 4 && i != 5) difference = fmax(difference, fabs(expected[i] - result[i]));
        free(expected);
    }
    free(result);
    if (difference < 0 || difference > 1e-9) { throw_io(env, "MODEL_GOLDEN"); return -1; }
    if (!modelOnly) {
        const char *text = (*env)->GetStringUTFChars(env, sha, NULL);
        snprintf(loadedSha, sizeof loadedSha, "%s", text);
        (*env)->ReleaseStringUTFChars(env, sha, text);
        loaded = p;
    }
    return difference;
}

JNIEXPORT jdoubleArray JNICALL Java_com_cocos_game_utils_XhsLightRuntime_inferNative(JNIEnv *env, jclass type,
        jstring sha, jintArray pixels, jint width, jint height, jintArray offsets) {
    const char *text = (*env)->GetStringUTFChars(env, sha, NULL);
    int prepared = loadedSha[0] && !strcmp(text, loadedSha);
    (*env)->ReleaseStringUTFChars(env, sha, text);
    jsize count = (*env)->GetArrayLength(env, offsets) / 4;
    if (!prepared || count < 1 || (*env)->GetArrayLength(env, pixels) != width * height) {
        throw_io(env, prepared ? "MODEL_INPUT" : "MODEL_NOT_PREPARED");
        return NULL;
    }
    jint *pixelData = (*env)->GetIntArrayElements(env, pixels, NULL);
    jint *offsetData = (*env)->GetIntArrayElements(env, offsets, NULL);
    double *out = malloc(sizeof(double) * (8 + count * PER));
    int ok = infer(&loaded, pixelData, width, height, offsetData, count, out);
    (*env)->ReleaseIntArrayElements(env, pixels, pixelData, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, offsets, offsetData, JNI_ABORT);
    jdoubleArray result = NULL;
    if (ok) {
        result = (*env)->NewDoubleArray(env, 8 + count * PER);
        (*env)->SetDoubleArrayRegion(env, result, 0, 8 + count * PER, out);
    } else throw_io(env, "MODEL_INPUT");
    free(out);
    return result;
}
#endif
