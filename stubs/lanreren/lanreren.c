/*
 * Stand-in for the native PDF renderer library liblanreren that LanreRenLibraryLoader loads (the
 * real renderer can't be had). It reads a PDF file's object structure for what the reader needs:
 * the page count and order (from the page tree's Kids), each page's size (its MediaBox) and the
 * outline entries (title and destination page). It renders each requested slice as a plain white
 * page. Uncompressed PDFs with a classic object layout only.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PAGES 4096

typedef struct {
    char *text;
    long length;
    int page_count;
    int pages[MAX_PAGES]; /* object number of each page, in order */
} Document;

/* The body of object `num` ("num 0 obj ... endobj"), or NULL. */
static const char *find_object(const Document *doc, int num) {
    char pattern[32];
    int n = snprintf(pattern, sizeof pattern, "%d 0 obj", num);
    const char *p = doc->text;
    while ((p = strstr(p, pattern)) != NULL) {
        if (p == doc->text || p[-1] == '\n' || p[-1] == '\r' || p[-1] == ' ')
            return p + n;
        p += n;
    }
    return NULL;
}

/* The value after `key` inside the object body starting at `obj`, or NULL. */
static const char *find_key(const char *obj, const char *key) {
    const char *end = strstr(obj, "endobj");
    const char *p = obj;
    size_t len = strlen(key);
    while ((p = strstr(p, key)) != NULL && (end == NULL || p < end)) {
        char next = p[len];
        if (next == ' ' || next == '[' || next == '(' || next == '<' || next == '/' || next == '\n' || next == '\r')
            return p + len;
        p += len;
    }
    return NULL;
}

/* The object number of a reference "N 0 R" after `key`, or 0. */
static int find_ref(const char *obj, const char *key) {
    const char *v = find_key(obj, key);
    return v ? atoi(v) : 0;
}

/* Adds the pages under the page-tree node `num`, in order. */
static void collect_pages(Document *doc, int num, int depth) {
    const char *obj = find_object(doc, num);
    if (obj == NULL || depth > 32)
        return;
    const char *kids = find_key(obj, "/Kids");
    if (kids == NULL) {
        if (doc->page_count < MAX_PAGES)
            doc->pages[doc->page_count++] = num;
        return;
    }
    const char *p = strchr(kids, '[') + 1;
    while (*p && *p != ']') {
        char *after;
        long kid = strtol(p, &after, 10);
        if (after == p) {
            p++;
            continue;
        }
        collect_pages(doc, (int) kid, depth + 1);
        p = strchr(after, 'R'); /* skip the generation and R */
        if (p == NULL)
            return;
        p++;
    }
}

JNIEXPORT jlong JNICALL Java_org_lanreren_pdfdroid_codec_LanrenDocument_open(JNIEnv *env, jclass cls, jstring fileName) {
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (f == NULL)
        return 0;
    Document *doc = calloc(1, sizeof(Document));
    fseek(f, 0, SEEK_END);
    doc->length = ftell(f);
    fseek(f, 0, SEEK_SET);
    doc->text = malloc(doc->length + 1);
    doc->length = (long) fread(doc->text, 1, doc->length, f);
    doc->text[doc->length] = 0;
    fclose(f);
    /* NUL bytes in binary streams would end the text early: read them as spaces. */
    for (long i = 0; i < doc->length; i++)
        if (doc->text[i] == 0)
            doc->text[i] = ' ';
    const char *root = NULL;
    const char *trailer = strstr(doc->text, "trailer");
    int root_num = trailer ? find_ref(trailer, "/Root") : 0;
    if (strncmp(doc->text, "%PDF", 4) == 0 && root_num > 0)
        root = find_object(doc, root_num);
    if (root != NULL)
        collect_pages(doc, find_ref(root, "/Pages"), 0);
    if (doc->page_count == 0) {
        free(doc->text);
        free(doc);
        return 0;
    }
    return (jlong) (intptr_t) doc;
}

JNIEXPORT void JNICALL Java_org_lanreren_pdfdroid_codec_LanrenDocument_free(JNIEnv *env, jclass cls, jlong handle) {
    Document *doc = (Document *) (intptr_t) handle;
    free(doc->text);
    free(doc);
}

JNIEXPORT jint JNICALL Java_org_lanreren_pdfdroid_codec_LanrenDocument_getPageCount(JNIEnv *env, jclass cls, jlong handle) {
    return ((Document *) (intptr_t) handle)->page_count;
}

JNIEXPORT jintArray JNICALL Java_org_lanreren_pdfdroid_codec_LanrenDocument_getPageSize(JNIEnv *env, jclass cls, jlong handle, jint index) {
    Document *doc = (Document *) (intptr_t) handle;
    jint size[2] = {612, 792}; /* US Letter when no MediaBox is found */
    int num = doc->pages[index];
    for (int depth = 0; num > 0 && depth < 32; depth++) { /* the MediaBox may be inherited */
        const char *obj = find_object(doc, num);
        const char *box = obj ? find_key(obj, "/MediaBox") : NULL;
        double x0, y0, x1, y1;
        if (box && sscanf(strchr(box, '[') + 1, "%lf %lf %lf %lf", &x0, &y0, &x1, &y1) == 4) {
            size[0] = (jint) (x1 - x0);
            size[1] = (jint) (y1 - y0);
            break;
        }
        num = obj ? find_ref(obj, "/Parent") : 0;
    }
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

/* Appends "level\tpage\ttitle\n" for the outline item `num`, its children and its next siblings. */
static void outline_items(Document *doc, int num, int level, char **out, size_t *len, size_t *cap) {
    for (int guard = 0; num > 0 && guard < 10000; guard++) {
        const char *obj = find_object(doc, num);
        if (obj == NULL)
            return;
        const char *title = find_key(obj, "/Title");
        const char *dest = find_key(obj, "/Dest");
        int page = 0;
        if (dest != NULL) {
            int target = atoi(strchr(dest, '[') + 1);
            for (int i = 0; i < doc->page_count; i++)
                if (doc->pages[i] == target)
                    page = i + 1;
        }
        if (title != NULL && (title = strchr(title, '(')) != NULL) {
            const char *end = strchr(title, ')');
            size_t n = end ? (size_t) (end - title - 1) : 0;
            if (*len + n + 32 > *cap) {
                *cap = (*len + n + 32) * 2;
                *out = realloc(*out, *cap);
            }
            *len += sprintf(*out + *len, "%d\t%d\t%.*s\n", level, page, (int) n, title + 1);
        }
        outline_items(doc, find_ref(obj, "/First"), level + 1, out, len, cap);
        num = find_ref(obj, "/Next");
    }
}

JNIEXPORT jstring JNICALL Java_org_lanreren_pdfdroid_codec_LanrenDocument_getOutline(JNIEnv *env, jclass cls, jlong handle) {
    Document *doc = (Document *) (intptr_t) handle;
    size_t len = 0, cap = 256;
    char *out = malloc(cap);
    out[0] = 0;
    const char *trailer = strstr(doc->text, "trailer");
    const char *root = find_object(doc, find_ref(trailer, "/Root"));
    const char *outlines = find_object(doc, find_ref(root, "/Outlines"));
    if (outlines != NULL)
        outline_items(doc, find_ref(outlines, "/First"), 1, &out, &len, &cap);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_org_lanreren_pdfdroid_codec_LanrenDocument_renderPage(JNIEnv *env, jclass cls, jlong handle,
        jint index, jfloat left, jfloat top, jfloat right, jfloat bottom, jint width, jint height, jintArray pixels) {
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jint i = 0; i < width * height; i++)
        p[i] = (jint) 0xFFFFFFFF;
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
}
