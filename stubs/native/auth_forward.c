/*
 * Stand-in for libauth_forward, the SDK's native library (not in the tree). It carries the
 * native methods the Java side declares (Crypto, MacMd5, SSLHttpRequest, AuthInfo, CustomValue,
 * CryptoFilesManager) and GarsadexNbAuth.nSetSession, through which the engine stand-in hands
 * over the VPN URL and TWFID after login, and GarsadexNbAuth.nGetMacMd5, through which it reads
 * the device-id hash that MacMd5.storeMacMd5 kept.
 *
 * Codec: cipher bytes = 8-byte random nonce || plain XOR keystream. The keystream is xorshift64*
 * seeded with FNV-1a-64 over the key and then the nonce, one high byte per step. nEncode returns
 * the cipher bytes as uppercase hex; nDecode takes that hex (text is UTF-8 on both sides).
 * Downloads (cryptoDownFiles): a file covered by the rules (matches an include glob and no
 * exclude glob) is XORed in place with a keystream from the 16-byte key and a fresh nonce, and a
 * 16-byte trailer (nonce || "AFCRYPT1") is appended; a file that has the trailer is left alone.
 * nSendRequest: HTTP/1.0 POST over a plain socket (http:// only). The JSON goes as
 * application/json, or, with PNG bytes, as multipart/form-data parts "json" and "file"; header
 * TWFID when a session is set. Returns the body of a 200 reply, else null.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <fnmatch.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char mac_md5[64];
static jstring vpn_url, twf_id, auth_user, auth_password, auth_cert; /* global refs */
static char **includes, **excludes;
static int n_includes, n_excludes;
static unsigned char file_key[16];
static int have_file_key;
static char *record_path;
static int recording;

/* ---- helpers ---- */

static uint64_t fnv(uint64_t h, const unsigned char *p, size_t n) {
    for (size_t i = 0; i < n; i++) { h ^= p[i]; h *= 1099511628211ULL; }
    return h;
}

static uint64_t seed(const unsigned char *key, size_t klen, const unsigned char nonce[8]) {
    uint64_t h = fnv(fnv(1469598103934665603ULL, key, klen), nonce, 8);
    return h ? h : 0x9E3779B97F4A7C15ULL;
}

static unsigned char next_byte(uint64_t *s) {
    *s ^= *s >> 12; *s ^= *s << 25; *s ^= *s >> 27;
    return (unsigned char)((*s * 2685821657736338717ULL) >> 56);
}

static void make_nonce(unsigned char nonce[8]) {
    static uint64_t counter;
    FILE *f = fopen("/dev/urandom", "rb");
    if (f == NULL || fread(nonce, 1, 8, f) != 8) {
        struct timeval tv;
        gettimeofday(&tv, NULL);
        uint64_t v = ((uint64_t)tv.tv_sec << 20) ^ (uint64_t)tv.tv_usec ^ (++counter << 40);
        memcpy(nonce, &v, 8);
    }
    if (f) fclose(f);
}

/* UTF-8 bytes of a Java string (malloc'd, NUL-terminated), or NULL for null. */
static char *utf8(JNIEnv *env, jstring s, size_t *len) {
    if (s == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID get = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray arr = (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env) || arr == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, arr);
    char *out = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)out);
    out[n] = 0;
    if (len) *len = n;
    return out;
}

static jstring from_utf8(JNIEnv *env, const char *p, size_t n) {
    jbyteArray arr = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *)p);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, cls, ctor, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

static void set_ref(JNIEnv *env, jstring *slot, jstring value) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

static jstring get_ref(JNIEnv *env, jstring slot) {
    return slot ? (*env)->NewLocalRef(env, slot) : NULL;
}

static int hexval(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return 0;
}

/* ---- Crypto ---- */

JNIEXPORT jstring JNICALL Java_com_garsadex_ssl_vpn_common_Crypto_nEncode(JNIEnv *env, jclass cls, jstring src, jstring key) {
    size_t n, klen;
    char *plain = utf8(env, src, &n), *k = utf8(env, key, &klen);
    jstring out = NULL;
    if (plain && k) {
        unsigned char nonce[8];
        make_nonce(nonce);
        uint64_t s = seed((unsigned char *)k, klen, nonce);
        char *hex = malloc(2 * (n + 8) + 1);
        static const char digits[] = "0123456789ABCDEF";
        for (size_t i = 0; i < n + 8; i++) {
            unsigned char c = i < 8 ? nonce[i] : ((unsigned char)plain[i - 8] ^ next_byte(&s));
            hex[2 * i] = digits[c >> 4];
            hex[2 * i + 1] = digits[c & 15];
        }
        hex[2 * (n + 8)] = 0;
        out = (*env)->NewStringUTF(env, hex);
        free(hex);
    }
    free(plain);
    free(k);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_garsadex_ssl_vpn_common_Crypto_nDecode(JNIEnv *env, jclass cls, jstring src, jstring key) {
    size_t klen;
    char *k = utf8(env, key, &klen);
    if (src == NULL || k == NULL) { free(k); return NULL; }
    const char *hex = (*env)->GetStringUTFChars(env, src, NULL);
    size_t n = strlen(hex) / 2;
    unsigned char *bytes = malloc(n + 1);
    for (size_t i = 0; i < n; i++) bytes[i] = (unsigned char)(hexval(hex[2 * i]) << 4 | hexval(hex[2 * i + 1]));
    (*env)->ReleaseStringUTFChars(env, src, hex);
    jstring out;
    if (n < 8) {
        out = (*env)->NewStringUTF(env, "");
    } else {
        uint64_t s = seed((unsigned char *)k, klen, bytes);
        for (size_t i = 8; i < n; i++) bytes[i] ^= next_byte(&s);
        out = from_utf8(env, (char *)bytes + 8, n - 8);
    }
    free(bytes);
    free(k);
    return out;
}

/* ---- MacMd5 ---- */

JNIEXPORT jint JNICALL Java_com_garsadex_ssl_vpn_common_MacMd5_storeMacMd5(JNIEnv *env, jclass cls, jstring md5) {
    if (md5 == NULL) return -1;
    const char *p = (*env)->GetStringUTFChars(env, md5, NULL);
    pthread_mutex_lock(&lock);
    snprintf(mac_md5, sizeof mac_md5, "%s", p);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, md5, p);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_garsadex_ssl_easyapp_GarsadexNbAuth_nGetMacMd5(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring out = (*env)->NewStringUTF(env, mac_md5);
    pthread_mutex_unlock(&lock);
    return out;
}

/* ---- session (set by the engine stand-in) and SSLHttpRequest ---- */

JNIEXPORT void JNICALL Java_com_garsadex_ssl_easyapp_GarsadexNbAuth_nSetSession(JNIEnv *env, jclass cls, jstring url, jstring twfid) {
    pthread_mutex_lock(&lock);
    set_ref(env, &vpn_url, url);
    set_ref(env, &twf_id, twfid);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_garsadex_ssl_vpn_utils_network_SSLHttpRequest_nGetVpnUrl(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring out = get_ref(env, vpn_url);
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_garsadex_ssl_vpn_utils_network_SSLHttpRequest_nGetTwfId(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring out = get_ref(env, twf_id);
    pthread_mutex_unlock(&lock);
    return out;
}

static int send_all(int fd, const char *p, size_t n) {
    while (n > 0) {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
        if (w <= 0) return -1;
        p += w;
        n -= w;
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_garsadex_ssl_vpn_utils_network_SSLHttpRequest_nSendRequest(JNIEnv *env, jclass cls, jstring jurl, jstring jjson, jbyteArray jfile) {
    char *url = utf8(env, jurl, NULL), *json = utf8(env, jjson, NULL), *twfid = NULL;
    char host[256], port[8] = "80", *head = NULL, *body = NULL, *resp = NULL;
    const char *path = "/";
    size_t body_len = 0, resp_len = 0;
    jstring out = NULL;
    int fd = -1;

    pthread_mutex_lock(&lock);
    jstring t = get_ref(env, twf_id);
    pthread_mutex_unlock(&lock);
    twfid = utf8(env, t, NULL);

    if (url == NULL || strncmp(url, "http://", 7) != 0) goto done;
    const char *h = url + 7, *slash = strchr(h, '/');
    size_t hlen = slash ? (size_t)(slash - h) : strlen(h);
    if (slash) path = slash;
    if (hlen == 0 || hlen >= sizeof host) goto done;
    memcpy(host, h, hlen);
    host[hlen] = 0;
    char *colon = strchr(host, ':');
    if (colon) { *colon = 0; snprintf(port, sizeof port, "%s", colon + 1); }

    const char *type = "application/json; charset=utf-8";
    const char *boundary = "----auth-forward-boundary";
    char ctype[96];
    size_t json_len = json ? strlen(json) : 0;
    if (jfile == NULL) {
        body = malloc(json_len + 1);
        memcpy(body, json ? json : "", json_len);
        body_len = json_len;
    } else {
        jsize flen = (*env)->GetArrayLength(env, jfile);
        char pre[512], mid[512], post[64];
        int a = snprintf(pre, sizeof pre, "--%s\r\nContent-Disposition: form-data; name=\"json\"\r\n"
                         "Content-Type: application/json; charset=utf-8\r\n\r\n", boundary);
        int b = snprintf(mid, sizeof mid, "\r\n--%s\r\nContent-Disposition: form-data; name=\"file\"; "
                         "filename=\"screen.png\"\r\nContent-Type: image/png\r\n\r\n", boundary);
        int c = snprintf(post, sizeof post, "\r\n--%s--\r\n", boundary);
        body = malloc(a + json_len + b + flen + c);
        memcpy(body, pre, a);
        memcpy(body + a, json ? json : "", json_len);
        memcpy(body + a + json_len, mid, b);
        (*env)->GetByteArrayRegion(env, jfile, 0, flen, (jbyte *)body + a + json_len + b);
        memcpy(body + a + json_len + b + flen, post, c);
        body_len = a + json_len + b + flen + c;
        snprintf(ctype, sizeof ctype, "multipart/form-data; boundary=%s", boundary);
        type = ctype;
    }
    head = malloc(1024 + strlen(path) + hlen + (twfid ? strlen(twfid) : 0));
    sprintf(head, "POST %s HTTP/1.0\r\nHost: %.*s\r\nContent-Type: %s\r\nContent-Length: %zu\r\n%s%s%sConnection: close\r\n\r\n",
            path, (int)hlen, h, type, body_len, twfid ? "TWFID: " : "", twfid ? twfid : "", twfid ? "\r\n" : "");

    struct addrinfo hints = {0}, *ai = NULL;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai) != 0) goto done;
    struct timeval tv = {30, 0};
    for (struct addrinfo *p = ai; p; p = p->ai_next) {
        fd = socket(p->ai_family, p->ai_socktype, p->ai_protocol);
        if (fd < 0) continue;
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(fd, p->ai_addr, p->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(ai);
    if (fd < 0 || send_all(fd, head, strlen(head)) || send_all(fd, body, body_len)) goto done;

    size_t cap = 8192;
    resp = malloc(cap);
    for (;;) {
        if (resp_len == cap) resp = realloc(resp, cap *= 2);
        ssize_t r = recv(fd, resp + resp_len, cap - resp_len, 0);
        if (r < 0) goto done;
        if (r == 0) break;
        resp_len += r;
    }
    char *sep = memmem(resp, resp_len, "\r\n\r\n", 4);
    if (sep && resp_len > 12 && strncmp(resp, "HTTP/1.", 7) == 0 && strncmp(resp + 8, " 200", 4) == 0) {
        out = from_utf8(env, sep + 4, resp_len - (sep + 4 - resp));
    }

done:
    if (fd >= 0) close(fd);
    free(url); free(json); free(twfid); free(head); free(body); free(resp);
    return out;
}

/* ---- AuthInfo and CustomValue ---- */

static jobject new_auth_info(JNIEnv *env, jstring user, jstring password) {
    jclass cls = (*env)->FindClass(env, "com/garsadex/sso/AuthInfo");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
    return (*env)->NewObject(env, cls, ctor, user, password);
}

JNIEXPORT jobject JNICALL Java_com_garsadex_sso_AuthInfo_nCreateAuthInfo(JNIEnv *env, jclass cls, jstring user, jstring password, jstring cert) {
    pthread_mutex_lock(&lock);
    set_ref(env, &auth_user, user);
    set_ref(env, &auth_password, password);
    set_ref(env, &auth_cert, cert);
    pthread_mutex_unlock(&lock);
    return new_auth_info(env, user, password);
}

JNIEXPORT jobject JNICALL Java_com_garsadex_sso_AuthInfo_nGetAuthInfo(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring user = get_ref(env, auth_user), password = get_ref(env, auth_password);
    int have = auth_user || auth_password || auth_cert;
    pthread_mutex_unlock(&lock);
    return have ? new_auth_info(env, user, password) : NULL;
}

/* 16 hex digits of FNV-1a-64 over the device hash and the signed-in user: one file per both. */
JNIEXPORT jstring JNICALL Java_com_garsadex_sso_CustomValue_nGetCustomFileName(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring u = get_ref(env, auth_user);
    uint64_t h = fnv(1469598103934665603ULL, (unsigned char *)mac_md5, strlen(mac_md5));
    pthread_mutex_unlock(&lock);
    char *user = utf8(env, u, NULL);
    h = fnv(h, (unsigned char *)"|", 1);
    if (user) h = fnv(h, (unsigned char *)user, strlen(user));
    free(user);
    char name[17];
    snprintf(name, sizeof name, "%016llx", (unsigned long long)h);
    return (*env)->NewStringUTF(env, name);
}

/* ---- CryptoFilesManager ---- */

static void add_rule(JNIEnv *env, jstring rule, char ***list, int *count) {
    char *r = utf8(env, rule, NULL);
    if (r == NULL) return;
    pthread_mutex_lock(&lock);
    *list = realloc(*list, (*count + 1) * sizeof **list);
    (*list)[(*count)++] = r;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_garsadex_ssl_easyapp_CryptoFilesManager_addIncludeRules(JNIEnv *env, jobject self, jstring rule) {
    add_rule(env, rule, &includes, &n_includes);
}

JNIEXPORT void JNICALL Java_com_garsadex_ssl_easyapp_CryptoFilesManager_addExcludeRules(JNIEnv *env, jobject self, jstring rule) {
    add_rule(env, rule, &excludes, &n_excludes);
}

JNIEXPORT void JNICALL Java_com_garsadex_ssl_easyapp_CryptoFilesManager_startLoopRecord(JNIEnv *env, jobject self, jstring path) {
    char *p = utf8(env, path, NULL);
    pthread_mutex_lock(&lock);
    free(record_path);
    record_path = p;
    recording = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_garsadex_ssl_easyapp_CryptoFilesManager_stopLoopRecord(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    recording = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_garsadex_ssl_easyapp_CryptoFilesManager_initCryptoFiles(JNIEnv *env, jobject self, jbyteArray key) {
    if (key == NULL || (*env)->GetArrayLength(env, key) != 16) return;
    pthread_mutex_lock(&lock);
    (*env)->GetByteArrayRegion(env, key, 0, 16, (jbyte *)file_key);
    have_file_key = 1;
    pthread_mutex_unlock(&lock);
}

static int matches(char **list, int count, const char *path) {
    for (int i = 0; i < count; i++)
        if (fnmatch(list[i], path, 0) == 0) return 1;
    return 0;
}

/* 0 encrypted (now or before), 1 not covered by the rules, -1 no key or I/O error. */
JNIEXPORT jint JNICALL Java_com_garsadex_ssl_easyapp_CryptoFilesManager_cryptoDownFiles(JNIEnv *env, jobject self, jstring jpath) {
    static const char magic[8] = "AFCRYPT1";
    unsigned char key[16], nonce[8], trailer[16], buf[8192];
    char *path = utf8(env, jpath, NULL);
    if (path == NULL) return -1;
    pthread_mutex_lock(&lock);
    int have = have_file_key;
    int covered = matches(includes, n_includes, path) && !matches(excludes, n_excludes, path);
    memcpy(key, file_key, 16);
    pthread_mutex_unlock(&lock);
    int ret = -1, fd = -1;
    struct stat st;
    if (!have) goto done;
    if (!covered) { ret = 1; goto done; }
    fd = open(path, O_RDWR);
    if (fd < 0 || fstat(fd, &st) != 0) goto done;
    if (st.st_size >= 16 && pread(fd, trailer, 16, st.st_size - 16) == 16 && memcmp(trailer + 8, magic, 8) == 0) {
        ret = 0;
        goto done;
    }
    make_nonce(nonce);
    uint64_t s = seed(key, 16, nonce);
    for (off_t pos = 0; pos < st.st_size;) {
        ssize_t n = pread(fd, buf, sizeof buf, pos);
        if (n <= 0) goto done;
        for (ssize_t i = 0; i < n; i++) buf[i] ^= next_byte(&s);
        if (pwrite(fd, buf, n, pos) != n) goto done;
        pos += n;
    }
    memcpy(trailer, nonce, 8);
    memcpy(trailer + 8, magic, 8);
    if (pwrite(fd, trailer, 16, st.st_size) == 16 && fsync(fd) == 0) ret = 0;
done:
    if (fd >= 0) close(fd);
    free(path);
    return ret;
}
