/*
 * ahplayer stand-in: a small C replacement for the native player library (libahplayer.so), for
 * running the app under Robolectric on the machine's own CPU. It is not a player: it decodes and
 * draws nothing. It keeps the state of one fake stream (24 minutes, 1280x720, two dubs, two
 * subtitle tracks) and answers NativePlayer's JNI entry points the way the app's own callers read
 * them (BridgeHost.handle/onPageEvent, MainActivity.playerEvent and its snapshot readers,
 * PlayerOverlay, TrackSheet.parse). Everything it reports is computed from the arguments and its
 * state; the position moves with the phone's clock (android.os.SystemClock.uptimeMillis, which
 * Robolectric moves) while playing and not paused.
 *
 * Messages reach the app as JSON bytes through listener.onNativeMessage, on the calling thread.
 * Frames for the page carry "to":"page" ({"signal":"reply"|"playerEvent","args":[...]});
 * the others carry "type" (active, episode, firstframe, pause, restart, skip, autoNext, status).
 */
#ifndef _GNU_SOURCE
#define _GNU_SOURCE   /* PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP */
#endif
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DURATION 1440.0   /* seconds of the fake stream */
#define VIDEO_W 1280
#define VIDEO_H 720
#define CACHE_AHEAD 30.0  /* the cache range reaches this far past the position */
#define UNDO_WINDOW 5.0   /* seconds after a skipped segment during which "undo" is offered */
#define STATUS_EVERY 2.0  /* seconds between "status" messages */
#define SW_DROPS 3.0      /* frames dropped per second of play when decoding in software */
#define MAX_SEG 8

static const char *DUBS[] = {"Japanese", "English"};
static const struct { int id; const char *label; } SUBS[] = {{1, "English"}, {2, "Russian"}};
static const char *CALLS[] = {"play", "stop", "availability", "setSkipSegments"};
#define NDUBS 2
#define NSUBS 2
#define NCALLS 4

typedef struct { char type[32]; double start, end; } Segment;

static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static struct {
  jobject listener; jmethodID on_msg;                     /* global ref + onNativeMessage([B)V */
  int auto_next_sec; char hwdec[32];                      /* from the config */
  int net_allowed, metered, constrained, telemetry, volume, background, video;
  jobject surface; int surface_w, surface_h;
  int active; long anime; int episode; char title_q[600]; /* title kept as a quoted JSON string */
  double pos, dur, cache_from, clock, played, opened_at, last_status, auto_next_at;
  int paused, eof, dub, sid, auto_skip;
  Segment seg[MAX_SEG]; int nseg; long seg_anime; int seg_episode;
  int offer, offer_undo, undo_seg; unsigned declined; double undo_from;
} S;

/* A fresh player: nothing playing, default settings. Keeps the listener and the surface. */
static void reset(void) {
  jobject listener = S.listener, surface = S.surface;
  int w = S.surface_w, h = S.surface_h;
  memset(&S, 0, sizeof S);
  S.listener = listener; S.surface = surface; S.surface_w = w; S.surface_h = h;
  S.auto_next_sec = 5; strcpy(S.hwdec, "mediacodec"); S.net_allowed = 1; S.volume = 100; S.video = 1;
  S.offer = S.undo_seg = -1; strcpy(S.title_q, "\"\"");
}

__attribute__((constructor)) static void defaults(void) { reset(); }

/* The phone's clock: SystemClock (global ref) and its uptimeMillis, looked up in nativeInit. */
static jclass clock_class;
static jmethodID uptime;

static double now(JNIEnv *env) {
  return clock_class ? (*env)->CallStaticLongMethod(env, clock_class, uptime) / 1e3 : 0;
}

/* ---- a tiny JSON reader: values are pointers into the text ---- */

static const char *ws(const char *p) { while (p && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')) p++; return p; }

static const char *skip(const char *p) {             /* just past the value at p */
  p = ws(p);
  if (*p == '"') {
    for (p++; *p && *p != '"'; p++) if (*p == '\\' && p[1]) p++;
    return *p ? p + 1 : p;
  }
  if (*p == '{' || *p == '[') {
    int depth = 0;
    do {
      if (*p == '"') { p = skip(p); continue; }
      if (*p == '{' || *p == '[') depth++; else if (*p == '}' || *p == ']') depth--;
      p++;
    } while (*p && depth > 0);
    return p;
  }
  while (*p && !strchr(",}] \t\r\n", *p)) p++;
  return p;
}

static const char *field(const char *o, const char *key) {   /* value of key in object o */
  size_t kl = strlen(key);
  if (!o || *(o = ws(o)) != '{') return NULL;
  for (const char *p = ws(o + 1); *p == '"'; ) {
    const char *k = p + 1, *e = skip(p);
    int hit = (size_t)(e - k - 1) == kl && !strncmp(k, key, kl);
    p = ws(e);
    if (*p != ':') return NULL;
    p = ws(p + 1);
    if (hit) return p;
    p = ws(skip(p));
    if (*p != ',') return NULL;
    p = ws(p + 1);
  }
  return NULL;
}

static const char *item(const char *a, int i) {       /* i-th element of array a */
  if (!a || *(a = ws(a)) != '[') return NULL;
  const char *p = ws(a + 1);
  if (*p == ']') return NULL;
  while (i-- > 0) {
    p = ws(skip(p));
    if (*p != ',') return NULL;
    p = ws(p + 1);
  }
  return p;
}

static int count(const char *a) { int n = 0; while (item(a, n)) n++; return n; }

static double num(const char *v, double def) {
  char *end;
  if (!v) return def;
  double d = strtod(v, &end);
  return end == v ? def : d;
}

static int boolean(const char *v, int def) {
  if (v && !strncmp(v, "true", 4)) return 1;
  if (v && !strncmp(v, "false", 5)) return 0;
  return def;
}

static char *put_utf8(char *q, unsigned c) {
  if (c < 0x80) *q++ = c;
  else if (c < 0x800) { *q++ = 0xC0 | c >> 6; *q++ = 0x80 | (c & 0x3F); }
  else if (c < 0x10000) { *q++ = 0xE0 | c >> 12; *q++ = 0x80 | (c >> 6 & 0x3F); *q++ = 0x80 | (c & 0x3F); }
  else { *q++ = 0xF0 | c >> 18; *q++ = 0x80 | (c >> 12 & 0x3F); *q++ = 0x80 | (c >> 6 & 0x3F); *q++ = 0x80 | (c & 0x3F); }
  return q;
}

static long hex4(const char *p) {
  long c = 0;
  for (int i = 0; i < 4; i++) {
    char h = p[i];
    int d = h >= '0' && h <= '9' ? h - '0' : h >= 'a' && h <= 'f' ? h - 'a' + 10 : h >= 'A' && h <= 'F' ? h - 'A' + 10 : -1;
    if (d < 0) return -1;
    c = c * 16 + d;
  }
  return c;
}

static void str(const char *v, char *buf, size_t n) { /* the string at v, unescaped, as UTF-8 */
  size_t k = 0;
  if (v && *v == '"') for (v++; *v && *v != '"'; v++) {
    char tmp[4], *end = tmp + 1;
    tmp[0] = *v;
    if (*v == '\\' && v[1]) {
      v++; tmp[0] = *v;
      if (*v == 'n') tmp[0] = '\n'; else if (*v == 't') tmp[0] = '\t'; else if (*v == 'r') tmp[0] = '\r';
      else if (*v == 'b') tmp[0] = '\b'; else if (*v == 'f') tmp[0] = '\f';
      else if (*v == 'u' && hex4(v + 1) >= 0) {
        long c = hex4(v + 1), d;
        v += 4;
        if (c >= 0xD800 && c < 0xDC00 && v[1] == '\\' && v[2] == 'u' && (d = hex4(v + 3)) >= 0xDC00 && d < 0xE000) {
          c = 0x10000 + ((c - 0xD800) << 10) + (d - 0xDC00); v += 6;
        }
        end = put_utf8(tmp, c);
      }
    }
    if (k + (end - tmp) >= n) break;
    memcpy(buf + k, tmp, end - tmp); k += end - tmp;
  }
  buf[k] = 0;
}

static void quote(const char *s, char *out, size_t n) {  /* s as a quoted JSON string */
  size_t k = 0;
  out[k++] = '"';
  for (; *s && k + 8 < n; s++) {
    unsigned char c = *s;
    if (c == '"' || c == '\\') { out[k++] = '\\'; out[k++] = c; }
    else if (c < 0x20) k += sprintf(out + k, "\\u%04x", c);
    else out[k++] = c;
  }
  out[k++] = '"'; out[k] = 0;
}

static char *utf8(JNIEnv *env, jstring s) {           /* Java string -> malloc'd UTF-8 */
  jsize n = s ? (*env)->GetStringLength(env, s) : 0;
  jchar *u = malloc((n + 1) * sizeof(jchar));
  char *o = malloc(n * 3 + 1), *q = o;
  if (n) (*env)->GetStringRegion(env, s, 0, n, u);
  for (jsize i = 0; i < n; i++) {
    unsigned c = u[i];
    if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
      c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
    q = put_utf8(q, c);
  }
  *q = 0; free(u);
  return o;
}

/* ---- messages ---- */

static void emit(JNIEnv *env, const char *fmt, ...) {
  char buf[8192];
  va_list ap; va_start(ap, fmt);
  int n = vsnprintf(buf, sizeof buf, fmt, ap);
  va_end(ap);
  if (n < 0 || n >= (int)sizeof buf || !S.listener || (*env)->ExceptionCheck(env)) return;
  jbyteArray a = (*env)->NewByteArray(env, n);
  if (!a) return;
  (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)buf);
  (*env)->CallVoidMethod(env, S.listener, S.on_msg, a);
  (*env)->DeleteLocalRef(env, a);
}

#define PAGE_EVENT(env, fmt, ...) emit(env, "{\"to\":\"page\",\"signal\":\"playerEvent\",\"args\":[" fmt "]}", __VA_ARGS__)
#define REPLY(env, id, fmt, ...) do { if (*(id)) emit(env, "{\"to\":\"page\",\"signal\":\"reply\",\"args\":[%s," fmt "]}", id, __VA_ARGS__); } while (0)

static const char *tf(int b) { return b ? "true" : "false"; }

static void tracks_json(char *o, size_t n) {
  size_t k = snprintf(o, n, "\"dubs\":[");
  for (int i = 0; i < NDUBS; i++)
    k += snprintf(o + k, n - k, "%s{\"label\":\"%s\",\"active\":%s}", i ? "," : "", DUBS[i], tf(i == S.dub));
  k += snprintf(o + k, n - k, "],\"subtitles\":[");
  for (int i = 0; i < NSUBS; i++)
    k += snprintf(o + k, n - k, "%s{\"id\":%d,\"label\":\"%s\",\"active\":%s}", i ? "," : "", SUBS[i].id, SUBS[i].label, tf(SUBS[i].id == S.sid));
  snprintf(o + k, n - k, "]");
}

static void send_tracks(JNIEnv *env) {
  char t[512]; tracks_json(t, sizeof t);
  PAGE_EVENT(env, "{\"type\":\"tracks\",\"animeId\":%ld,\"episode\":%d,%s}", S.anime, S.episode, t);
}

/* ---- playback state ---- */

static void advance(JNIEnv *env) {                    /* move the position with the clock */
  double t = now(env);
  if (S.active && !S.paused && !S.eof) {
    S.pos += t - S.clock; S.played += t - S.clock;
    if (S.pos > S.dur) S.pos = S.dur;
  }
  S.clock = t;
}

static void move_to(JNIEnv *env, double t) { advance(env); S.pos = S.cache_from = t; }

static void restart(JNIEnv *env, const char *why) {
  emit(env, "{\"type\":\"restart\",\"position\":%.3f,\"reason\":\"%s\"}", S.pos, why);
}

static void cancel_auto_next(JNIEnv *env) {
  if (S.auto_next_at <= 0) return;
  S.auto_next_at = 0;
  emit(env, "{\"type\":\"autoNext\",\"cancelled\":true}");   /* no "seconds": the pill hides */
}

/* New episode: resets the clock and the per-episode state, reports "episode" (and "pause" when it
   was paused, at the end of the last one, say: a new episode plays). */
static void open_episode(JNIEnv *env, long anime, int episode, double from) {
  int was_paused = S.paused;
  S.anime = anime; S.episode = episode; S.dur = DURATION;
  S.pos = S.cache_from = from; S.clock = S.opened_at = now(env); S.played = 0; S.last_status = S.clock;
  S.paused = S.eof = 0; S.auto_next_at = 0;
  S.offer = -1; S.offer_undo = 0; S.undo_seg = -1; S.declined = 0;
  emit(env, "{\"type\":\"episode\",\"animeId\":%ld,\"episode\":%d,\"title\":%s}", S.anime, S.episode, S.title_q);
  if (was_paused) emit(env, "{\"type\":\"pause\",\"paused\":false,\"position\":%.3f}", S.pos);
}

/* After "episode" (and the page's reply): the page's started and tracks, then the first frame. */
static void announce(JNIEnv *env, double from) {
  PAGE_EVENT(env, "{\"type\":\"started\",\"animeId\":%ld,\"episode\":%d,\"duration\":%.3f,\"position\":%.3f}",
             S.anime, S.episode, S.dur, S.pos);
  send_tracks(env);
  char resumed[64] = "";
  if (from > 0) snprintf(resumed, sizeof resumed, ",\"resumedFrom\":%.3f", from);
  emit(env, "{\"type\":\"firstframe\",\"animeId\":%ld,\"episode\":%d,\"width\":%d,\"height\":%d,\"duration\":%.3f,"
       "\"seconds\":%.3f,\"fromPrefetch\":false,\"codec\":\"h264\",\"quality\":\"%dp\"%s}",
       S.anime, S.episode, VIDEO_W, VIDEO_H, S.dur, now(env) - S.opened_at, VIDEO_H, resumed);
}

static void next_episode(JNIEnv *env, const char *why) {
  if (!S.active) return;
  open_episode(env, S.anime, S.episode + 1, 0);
  PAGE_EVENT(env, "{\"type\":\"episode\",\"animeId\":%ld,\"episode\":%d,\"reason\":\"%s\"}", S.anime, S.episode, why);
  announce(env, 0);
}

static void close_playback(JNIEnv *env, const char *reason) {
  char r[300];
  if (!S.active) return;
  advance(env);
  S.active = 0; S.auto_next_at = 0;
  quote(reason, r, sizeof r);
  emit(env, "{\"type\":\"active\",\"on\":false,\"reason\":%s,\"animeId\":%ld,\"episode\":%d}", r, S.anime, S.episode);
  PAGE_EVENT(env, "{\"type\":\"closed\",\"animeId\":%ld,\"episode\":%d,\"position\":%.3f,\"duration\":%.3f,\"reason\":%s}",
             S.anime, S.episode, S.pos, S.dur, r);
}

/* The skip pill: offers "skip" inside a segment, "undo" just after a skip; reports changes only. */
static void skip_update(JNIEnv *env) {
  int want = -1, undo = 0;
  if (S.active && !S.eof && S.seg_anime == S.anime && S.seg_episode == S.episode) {
    if (S.undo_seg >= 0 && S.pos >= S.seg[S.undo_seg].end && S.pos < S.seg[S.undo_seg].end + UNDO_WINDOW) {
      want = S.undo_seg; undo = 1;
    } else {
      S.undo_seg = -1;
      for (int i = 0; i < S.nseg && want < 0; i++)
        if (S.pos >= S.seg[i].start && S.pos < S.seg[i].end) want = i;
      if (want >= 0 && S.auto_skip && !(S.declined & 1u << want)) {
        S.undo_from = S.pos; move_to(env, S.seg[want].end); S.undo_seg = want; undo = 1;
        restart(env, "skip");
      }
    }
  }
  if (want == S.offer && undo == S.offer_undo) return;
  S.offer = want; S.offer_undo = undo;
  if (want < 0) { emit(env, "{\"type\":\"skip\",\"animeId\":%ld,\"episode\":%d}", S.anime, S.episode); return; }
  char t[80]; quote(S.seg[want].type, t, sizeof t);
  emit(env, "{\"type\":\"skip\",\"action\":\"%s\",\"segment\":%s,\"start\":%.3f,\"end\":%.3f,\"animeId\":%ld,\"episode\":%d}",
       undo ? "undo" : "skip", t, S.seg[want].start, S.seg[want].end, S.anime, S.episode);
}

/* Called on every snapshot and control: end of stream, auto-next, skip pill, status. */
static void tick(JNIEnv *env) {
  advance(env);
  if (!S.active) return;
  if (!S.eof && S.pos >= S.dur) {
    S.pos = S.dur; S.eof = 1; S.paused = 1;
    emit(env, "{\"type\":\"pause\",\"paused\":true,\"reason\":\"eof\",\"position\":%.3f}", S.pos);
    PAGE_EVENT(env, "{\"type\":\"ended\",\"animeId\":%ld,\"episode\":%d,\"position\":%.3f}", S.anime, S.episode, S.pos);
    if (S.auto_next_sec > 0) {
      S.auto_next_at = S.clock + S.auto_next_sec;
      emit(env, "{\"type\":\"autoNext\",\"seconds\":%d,\"animeId\":%ld,\"episode\":%d}", S.auto_next_sec, S.anime, S.episode + 1);
    }
  }
  if (S.eof && S.auto_next_at > 0 && S.clock >= S.auto_next_at) { S.auto_next_at = 0; next_episode(env, "auto"); }
  skip_update(env);
  if (S.clock - S.last_status >= STATUS_EVERY) {
    S.last_status = S.clock;
    int sw = !strcmp(S.hwdec, "no");
    emit(env, "{\"type\":\"status\",\"position\":%.3f,\"duration\":%.3f,\"pause\":%s,\"hwdec\":\"%s\",\"droppedFrames\":%ld,"
         "\"decoderDrops\":0,\"width\":%d,\"height\":%d,\"volume\":%d,\"surface\":%s}", S.pos, S.dur, tf(S.paused),
         S.hwdec, sw ? (long)(S.played * SW_DROPS) : 0L, VIDEO_W, VIDEO_H, S.volume, tf(S.surface != NULL));
  }
}

/* ---- page calls ---- */

static void page_play(JNIEnv *env, const char *o, const char *id) {
  long anime = (long)num(field(o, "animeId"), 0);
  int episode = (int)num(field(o, "episode"), 0);
  if (anime <= 0 || episode <= 0) { REPLY(env, id, "{\"ok\":false,\"reason\":\"%s\"}", "bad-arguments"); return; }
  double from = num(field(o, "startAt"), 0);
  from = from < 0 ? 0 : from > DURATION - 1 ? DURATION - 1 : from;
  char title[400], dub[64];
  str(field(o, "title"), title, sizeof title);
  str(field(o, "dub"), dub, sizeof dub);
  for (int i = 0; i < NDUBS; i++) if (!strcmp(dub, DUBS[i])) S.dub = i;
  S.auto_skip = boolean(field(o, "autoSkip"), 0);
  quote(title, S.title_q, sizeof S.title_q);
  if (!S.active) {
    S.active = 1;
    emit(env, "{\"type\":\"active\",\"on\":true,\"animeId\":%ld,\"episode\":%d,\"title\":%s}", anime, episode, S.title_q);
  }
  open_episode(env, anime, episode, from);
  REPLY(env, id, "{\"ok\":true,\"animeId\":%ld,\"episode\":%d,\"position\":%.3f}", anime, episode, from);
  announce(env, from);
}

static void page_segments(JNIEnv *env, const char *o, const char *id) {
  const char *segs = field(o, "segments");
  if (!segs || *segs != '[') { REPLY(env, id, "{\"ok\":false,\"reason\":\"%s\"}", "bad-arguments"); return; }
  S.seg_anime = (long)num(field(o, "animeId"), S.anime);
  S.seg_episode = (int)num(field(o, "episode"), S.episode);
  S.nseg = 0; S.undo_seg = -1; S.declined = 0;
  int total = count(segs);
  for (int i = 0; i < total && S.nseg < MAX_SEG; i++) {
    const char *s = item(segs, i);
    Segment g = { "", num(field(s, "start"), -1), num(field(s, "end"), -1) };
    str(field(s, "type"), g.type, sizeof g.type);
    if (g.start >= 0 && g.end > g.start && g.type[0]) S.seg[S.nseg++] = g;
  }
  REPLY(env, id, "{\"ok\":true,\"animeId\":%ld,\"episode\":%d,\"count\":%d,\"ignored\":%d}",
        S.seg_anime, S.seg_episode, S.nseg, total - S.nseg);
  tick(env);
}

JNIEXPORT void JNICALL Java_club_calvavel_android_NativePlayer_nativePageCall(JNIEnv *env, jclass c,
    jstring jmethod, jstring jargs, jstring jorigin) {
  (void)c; (void)jorigin;   /* BridgeHost has already checked the origin */
  char *method = utf8(env, jmethod), *args = utf8(env, jargs), id[256] = "";
  int n = count(args);
  const char *last = n ? item(args, n - 1) : NULL, *first = item(args, 0);
  if (last && skip(last) - last < (long)sizeof id) snprintf(id, sizeof id, "%.*s", (int)(skip(last) - last), last);
  pthread_mutex_lock(&lock);
  tick(env);
  if (!strcmp(method, "play")) page_play(env, first, id);
  else if (!strcmp(method, "setSkipSegments")) page_segments(env, first, id);
  else if (!strcmp(method, "stop")) {
    int was = S.active;
    close_playback(env, "page-stop");
    REPLY(env, id, "{\"ok\":true,\"wasActive\":%s}", tf(was));
  } else if (!strcmp(method, "availability")) {
    long anime = (long)num(first && *first == '{' ? field(first, "animeId") : first, 0);
    int episode = (int)num(first && *first == '{' ? field(first, "episode") : item(args, 1), 0);
    REPLY(env, id, "{\"ok\":true,\"animeId\":%ld,\"episode\":%d,\"available\":%s,\"dubs\":[\"%s\",\"%s\"],\"subtitles\":%d}",
          anime, episode, tf(anime > 0 && episode > 0), DUBS[0], DUBS[1], NSUBS);
  } else {
    char m[300]; quote(method, m, sizeof m);
    REPLY(env, id, "{\"ok\":false,\"reason\":\"unknown-method\",\"method\":%s}", m);
  }
  pthread_mutex_unlock(&lock);
  free(method); free(args);
}

/* ---- app controls ---- */

JNIEXPORT void JNICALL Java_club_calvavel_android_NativePlayer_nativeControl(JNIEnv *env, jclass c, jstring jcmd, jstring jjson) {
  (void)c;
  char *cmd = utf8(env, jcmd), *j = utf8(env, jjson), text[300];
  pthread_mutex_lock(&lock);
  tick(env);
  if (!strcmp(cmd, "pause") && S.active) {
    int p = boolean(field(j, "paused"), !S.paused);
    if (!p && S.eof) { move_to(env, 0); S.eof = 0; cancel_auto_next(env); restart(env, "replay"); }
    advance(env); S.paused = p;
    emit(env, "{\"type\":\"pause\",\"paused\":%s,\"position\":%.3f}", tf(p), S.pos);
  } else if (!strcmp(cmd, "seek") && S.active) {
    double t = num(field(j, "to"), S.pos);
    move_to(env, t < 0 ? 0 : t > S.dur ? S.dur : t);
    S.undo_seg = -1;
    if (S.eof && S.pos < S.dur) { S.eof = 0; cancel_auto_next(env); }
    restart(env, "seek");
  } else if (!strcmp(cmd, "close")) {
    str(field(j, "reason"), text, sizeof text);
    close_playback(env, text[0] ? text : "app");
  } else if (!strcmp(cmd, "next")) {
    cancel_auto_next(env);
    next_episode(env, "next");
  } else if (!strcmp(cmd, "dub") && S.active) {
    str(field(j, "label"), text, sizeof text);
    for (int i = 0; i < NDUBS; i++) if (!strcmp(text, DUBS[i]) && i != S.dub) { S.dub = i; send_tracks(env); }
  } else if (!strcmp(cmd, "sid") && S.active) {
    int id = (int)num(field(j, "id"), -1), ok = id == 0;   /* 0: subtitles off */
    for (int i = 0; i < NSUBS; i++) ok |= SUBS[i].id == id;
    if (ok && id != S.sid) { S.sid = id; send_tracks(env); }
  } else if (!strcmp(cmd, "skip") && S.active && S.offer >= 0) {
    if (!S.offer_undo) { S.undo_from = S.pos; move_to(env, S.seg[S.offer].end); S.undo_seg = S.offer; restart(env, "skip"); }
    else { move_to(env, S.undo_from); S.undo_seg = -1; S.declined |= 1u << S.offer; restart(env, "undo"); }
  } else if (!strcmp(cmd, "cancelAutoNext")) cancel_auto_next(env);
  else if (!strcmp(cmd, "volume")) {
    int v = (int)num(field(j, "percent"), S.volume);
    S.volume = v < 0 ? 0 : v > 100 ? 100 : v;
  } else if (!strcmp(cmd, "video")) {
    S.video = boolean(field(j, "on"), S.video);
    if (S.video && S.active) restart(env, "video");        /* the picture is back */
  } else if (!strcmp(cmd, "background")) S.background = boolean(field(j, "on"), S.background);
  else if (!strcmp(cmd, "telemetry")) S.telemetry = boolean(field(j, "on"), S.telemetry);
  else if (!strcmp(cmd, "network")) {
    S.net_allowed = boolean(field(j, "allowed"), S.net_allowed);
    S.metered = boolean(field(j, "metered"), S.metered);
    S.constrained = boolean(field(j, "constrained"), S.constrained);
  }
  tick(env);
  pthread_mutex_unlock(&lock);
  free(cmd); free(j);
}

/* [position, duration, cache start, cache end, paused, buffering, seeking, end] */
JNIEXPORT jdoubleArray JNICALL Java_club_calvavel_android_NativePlayer_nativeSnapshot(JNIEnv *env, jclass c) {
  (void)c;
  double s[8] = {0};
  pthread_mutex_lock(&lock);
  tick(env);
  if (S.active) {
    s[0] = S.pos; s[1] = S.dur; s[2] = S.cache_from;
    s[3] = S.pos + CACHE_AHEAD < S.dur ? S.pos + CACHE_AHEAD : S.dur;
    s[4] = S.paused; s[5] = 0; s[6] = 0; s[7] = S.eof;   /* seeks land at once: never buffering or seeking */
  }
  pthread_mutex_unlock(&lock);
  jdoubleArray a = (*env)->NewDoubleArray(env, 8);
  if (a) (*env)->SetDoubleArrayRegion(env, a, 0, 8, s);
  return a;
}

/* ---- setup, surface, versions ---- */

JNIEXPORT jboolean JNICALL Java_club_calvavel_android_NativePlayer_nativeInit(JNIEnv *env, jclass c, jstring jcfg, jobject listener) {
  (void)c;
  if (!listener) return JNI_FALSE;
  jclass k = (*env)->GetObjectClass(env, listener);
  jmethodID m = (*env)->GetMethodID(env, k, "onNativeMessage", "([B)V");
  if (!m) { (*env)->ExceptionClear(env); return JNI_FALSE; }
  /* Found through NativePlayer's class loader (the sandbox's), so it is the SystemClock Robolectric moves. */
  jclass sc = (*env)->FindClass(env, "android/os/SystemClock");
  jmethodID up = sc ? (*env)->GetStaticMethodID(env, sc, "uptimeMillis", "()J") : NULL;
  if (!up) { (*env)->ExceptionClear(env); return JNI_FALSE; }
  char *cfg = utf8(env, jcfg);
  pthread_mutex_lock(&lock);
  if (clock_class) (*env)->DeleteGlobalRef(env, clock_class);
  clock_class = (*env)->NewGlobalRef(env, sc);
  uptime = up;
  /* Each init is a new session of the app (a new BridgeHost that knows of no playback): state and
     settings start afresh, so nothing carries over from an earlier activity or test. */
  if (S.listener) (*env)->DeleteGlobalRef(env, S.listener);
  S.listener = NULL;
  reset();
  S.listener = (*env)->NewGlobalRef(env, listener);
  S.on_msg = m;
  S.auto_next_sec = (int)num(field(cfg, "autoNextSec"), S.auto_next_sec);
  if (field(cfg, "hwdec")) str(field(cfg, "hwdec"), S.hwdec, sizeof S.hwdec);
  S.net_allowed = boolean(field(cfg, "transferAllowed"), S.net_allowed);
  S.metered = boolean(field(cfg, "metered"), S.metered);
  S.constrained = boolean(field(cfg, "constrained"), S.constrained);
  S.telemetry = boolean(field(cfg, "telemetry"), S.telemetry);
  pthread_mutex_unlock(&lock);
  free(cfg);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_club_calvavel_android_NativePlayer_nativeSurfaceSize(JNIEnv *env, jclass c, jint w, jint h) {
  (void)env; (void)c;
  pthread_mutex_lock(&lock); S.surface_w = w; S.surface_h = h; pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_club_calvavel_android_NativePlayer_nativeAttachSurface(JNIEnv *env, jclass c, jobject surface) {
  (void)c;
  pthread_mutex_lock(&lock);
  if (S.surface) (*env)->DeleteGlobalRef(env, S.surface);
  S.surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_club_calvavel_android_NativePlayer_nativeDetachSurface(JNIEnv *env, jclass c) {
  (void)c;
  pthread_mutex_lock(&lock);
  if (S.surface) (*env)->DeleteGlobalRef(env, S.surface);
  S.surface = NULL; S.surface_w = S.surface_h = 0;
  pthread_mutex_unlock(&lock);
}

static void calls_json(char *o, size_t n) {
  size_t k = snprintf(o, n, "[");
  for (int i = 0; i < NCALLS; i++) k += snprintf(o + k, n - k, "%s\"%s\"", i ? "," : "", CALLS[i]);
  snprintf(o + k, n - k, "]");
}

JNIEXPORT jstring JNICALL Java_club_calvavel_android_NativePlayer_nativeVersions(JNIEnv *env, jclass c) {
  (void)c;
  char calls[256], o[512];
  calls_json(calls, sizeof calls);
  snprintf(o, sizeof o, "{\"ahplayer\":\"stand-in (stubs/native/ahplayer.c, gcc %s)\",\"calls\":%s}", __VERSION__, calls);
  return (*env)->NewStringUTF(env, o);
}

JNIEXPORT jstring JNICALL Java_club_calvavel_android_NativePlayer_nativeCapabilities(JNIEnv *env, jclass c) {
  (void)c;
  char calls[256];
  calls_json(calls, sizeof calls);
  return (*env)->NewStringUTF(env, calls);
}
