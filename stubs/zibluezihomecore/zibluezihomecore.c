/*
 * Stand-in for the app's native home-automation core (libzibluezihomecore.so).
 * Written for this project: it is NOT the real core and commands no other machine.
 * It implements the six native methods of com.zaltenor.zihome.service.c.ZibaseC so the Java
 * code can run: it writes every call as a log line to the app's console log port
 * (127.0.0.1:usedPorts[1]) and keeps integer variables, string variables and device states
 * in memory so that later reads return what was set.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define NVARS 100
#define NDEVICES 256
#define ID_MAX 64

struct device {
	char id[ID_MAX + 1];
	int state;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sock = -1;
static char *core_id;
static char *data_folder;
static int ivars[NVARS];
static char *svars[NVARS];
static struct device devices[NDEVICES];
static int ndevices;

/* Sends one line in a single send() call; the caller holds the lock. Dropped when not connected. */
static void send_line(const char *text)
{
	size_t n = strlen(text);
	char *buf;

	if (sock < 0 || (buf = malloc(n + 2)) == NULL)
		return;
	memcpy(buf, text, n);
	buf[n] = '\n';
	buf[n + 1] = '\0';
	send(sock, buf, n + 1, MSG_NOSIGNAL);
	free(buf);
}

static void log_line(const char *text)
{
	pthread_mutex_lock(&lock);
	send_line(text);
	pthread_mutex_unlock(&lock);
}

/* Java string to standard UTF-8 (malloc'd, NULL on failure). */
static char *jstr_utf8(JNIEnv *env, jstring s)
{
	jsize n, i;
	const jchar *c;
	unsigned char *out, *p;

	if (s == NULL)
		return strdup("");
	n = (*env)->GetStringLength(env, s);
	c = (*env)->GetStringChars(env, s, NULL);
	if (c == NULL)
		return NULL;
	p = out = malloc((size_t)n * 3 + 1);
	for (i = 0; out != NULL && i < n; i++) {
		unsigned long u = c[i];

		if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) {
			u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
		} else if (u >= 0xD800 && u < 0xE000) {
			u = 0xFFFD;
		}
		if (u < 0x80) {
			*p++ = (unsigned char)u;
		} else if (u < 0x800) {
			*p++ = (unsigned char)(0xC0 | (u >> 6));
			*p++ = (unsigned char)(0x80 | (u & 0x3F));
		} else if (u < 0x10000) {
			*p++ = (unsigned char)(0xE0 | (u >> 12));
			*p++ = (unsigned char)(0x80 | ((u >> 6) & 0x3F));
			*p++ = (unsigned char)(0x80 | (u & 0x3F));
		} else {
			*p++ = (unsigned char)(0xF0 | (u >> 18));
			*p++ = (unsigned char)(0x80 | ((u >> 12) & 0x3F));
			*p++ = (unsigned char)(0x80 | ((u >> 6) & 0x3F));
			*p++ = (unsigned char)(0x80 | (u & 0x3F));
		}
	}
	if (out != NULL)
		*p = '\0';
	(*env)->ReleaseStringChars(env, s, c);
	return (char *)out;
}

/* new String(bytes, "UTF-8"): NewStringUTF would need modified UTF-8. */
static jstring utf8_jstr(JNIEnv *env, const char *text, size_t len)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor;
	jbyteArray bytes;
	jstring charset, result = NULL;

	if (cls == NULL)
		return NULL;
	ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	bytes = (*env)->NewByteArray(env, (jsize)len);
	charset = (*env)->NewStringUTF(env, "UTF-8");
	if (ctor != NULL && bytes != NULL && charset != NULL) {
		(*env)->SetByteArrayRegion(env, bytes, 0, (jsize)len, (const jbyte *)text);
		result = (jstring)(*env)->NewObject(env, cls, ctor, bytes, charset);
	}
	(*env)->DeleteLocalRef(env, cls);
	if (bytes != NULL)
		(*env)->DeleteLocalRef(env, bytes);
	if (charset != NULL)
		(*env)->DeleteLocalRef(env, charset);
	return result;
}

static void clear_state(void)
{
	int i;

	free(core_id);
	free(data_folder);
	core_id = data_folder = NULL;
	for (i = 0; i < NVARS; i++) {
		free(svars[i]);
		svars[i] = NULL;
		ivars[i] = 0;
	}
	ndevices = 0;
}

/* Index of the device id (len chars), or -1; add creates it when missing and there is room. */
static int find_device(const char *id, size_t len, int add)
{
	int i;

	if (len == 0 || len > ID_MAX)
		return -1;
	for (i = 0; i < ndevices; i++)
		if (strlen(devices[i].id) == len && memcmp(devices[i].id, id, len) == 0)
			return i;
	if (!add || ndevices >= NDEVICES)
		return -1;
	memcpy(devices[ndevices].id, id, len);
	devices[ndevices].id[len] = '\0';
	devices[ndevices].state = 0;
	return ndevices++;
}

static int field(const char *cmd, const char *key, int *value)
{
	const char *p = strstr(cmd, key);

	if (p == NULL)
		return 0;
	*value = (int)strtol(p + strlen(key), NULL, 10);
	return 1;
}

/* Logs the command and interprets it; the caller holds the lock. */
static void run_command(const char *cmd)
{
	int n, v;

	send_line(cmd);
	if (sscanf(cmd, "VSET %d %d", &n, &v) == 2) {
		if (n >= 0 && n < NVARS)
			ivars[n] = v;
	} else if (strncmp(cmd, "CCWV", 4) == 0) {
		char *end;
		const char *open, *close;

		n = (int)strtol(cmd + 4, &end, 10);
		open = end;
		close = strrchr(cmd, ']');
		if (end == cmd + 4 || *open != '[' || close == NULL || close < open || n < 0 || n >= NVARS)
			return;
		free(svars[n]);
		svars[n] = strndup(open + 1, (size_t)(close - open - 1));
	} else if (strncmp(cmd, "ONOFF:", 6) == 0) {
		const char *id = cmd + 6;
		size_t len = strcspn(id, " ");
		int op, dim = 0, i;

		if (len >= 2 && id[0] == '[' && id[len - 1] == ']') {
			id++;
			len -= 2;
		}
		if (!field(cmd, " OP:", &op) || op < 0 || op > 2)
			return;
		if (op == 2 && !field(cmd, " DIMVAL:", &dim))
			return;
		i = find_device(id, len, 1);
		if (i >= 0)
			devices[i].state = op == 2 ? dim : op;
	}
}

JNIEXPORT void JNICALL Java_com_zaltenor_zihome_service_c_ZibaseC_notifTaille(JNIEnv *env,
	jclass cls, jstring ip, jint type, jint version, jint error, jint size)
{
	char *s = jstr_utf8(env, ip);
	char line[256];

	(void)cls;
	snprintf(line, sizeof(line), "notifTaille %.150s type=%d version=%d error=%d size=%d",
		s ? s : "", (int)type, (int)version, (int)error, (int)size);
	free(s);
	log_line(line);
}

JNIEXPORT void JNICALL Java_com_zaltenor_zihome_service_c_ZibaseC_startZibase(JNIEnv *env,
	jclass cls, jstring id, jstring folder, jstring lang, jintArray ports, jstring sz,
	jint timeout, jint timeoutPlayer, jfloat version, jint program, jint androidLang)
{
	jint port[16];
	jsize nports = 0, i;
	int fd = -1, try;
	char line[1024];
	size_t len;

	(void)cls; (void)lang; (void)sz; (void)timeout; (void)timeoutPlayer;
	(void)version; (void)program; (void)androidLang;
	if (ports != NULL) {
		nports = (*env)->GetArrayLength(env, ports);
		if (nports > 16)
			nports = 16;
		(*env)->GetIntArrayRegion(env, ports, 0, nports, port);
	}

	pthread_mutex_lock(&lock);
	if (sock >= 0)
		close(sock);
	sock = -1;
	clear_state();
	core_id = jstr_utf8(env, id);
	data_folder = jstr_utf8(env, folder);
	pthread_mutex_unlock(&lock);

	/* The Java server may not be listening yet: retry for about 5 seconds. */
	for (try = 0; nports > 1 && try < 50; try++) {
		struct sockaddr_in addr;
		struct timespec pause = { 0, 100000000L };

		memset(&addr, 0, sizeof(addr));
		addr.sin_family = AF_INET;
		addr.sin_port = htons((unsigned short)port[1]);
		addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
		fd = socket(AF_INET, SOCK_STREAM, 0);
		if (fd >= 0 && connect(fd, (struct sockaddr *)&addr, sizeof(addr)) == 0)
			break;
		if (fd >= 0)
			close(fd);
		fd = -1;
		nanosleep(&pause, NULL);
	}

	pthread_mutex_lock(&lock);
	if (sock >= 0)
		close(sock);
	sock = fd;
	snprintf(line, sizeof(line), "core stand-in started: id=%.200s data=%.400s ports=",
		core_id ? core_id : "", data_folder ? data_folder : "");
	for (i = 0; i < nports; i++) {
		len = strlen(line);
		snprintf(line + len, sizeof(line) - len, i ? ",%d" : "%d", (int)port[i]);
	}
	send_line(line);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zaltenor_zihome_service_c_ZibaseC_cmdFromJava(JNIEnv *env,
	jclass cls, jstring cmd)
{
	char *s = jstr_utf8(env, cmd);

	(void)cls;
	if (s == NULL)
		return;
	pthread_mutex_lock(&lock);
	run_command(s);
	pthread_mutex_unlock(&lock);
	free(s);
}

JNIEXPORT void JNICALL Java_com_zaltenor_zihome_service_c_ZibaseC_cmdFromJavaIsoBytes(JNIEnv *env,
	jclass cls, jbyteArray cmd, jint n)
{
	jbyte *bytes;
	unsigned char *s, *p;
	jint i;

	(void)cls;
	if (cmd == NULL)
		return;
	if (n > (*env)->GetArrayLength(env, cmd))
		n = (*env)->GetArrayLength(env, cmd);
	if (n < 0)
		n = 0;
	bytes = (*env)->GetByteArrayElements(env, cmd, NULL);
	if (bytes == NULL)
		return;
	/* ISO-8859-1 to UTF-8, stopping at a NUL byte. */
	p = s = malloc((size_t)n * 2 + 1);
	for (i = 0; s != NULL && i < n && bytes[i] != 0; i++) {
		unsigned char b = (unsigned char)bytes[i];

		if (b < 0x80) {
			*p++ = b;
		} else {
			*p++ = (unsigned char)(0xC0 | (b >> 6));
			*p++ = (unsigned char)(0x80 | (b & 0x3F));
		}
	}
	(*env)->ReleaseByteArrayElements(env, cmd, bytes, JNI_ABORT);
	if (s == NULL)
		return;
	*p = '\0';
	pthread_mutex_lock(&lock);
	run_command((char *)s);
	pthread_mutex_unlock(&lock);
	free(s);
}

static char *read_labels(void)
{
	char *path, *text = NULL;
	FILE *f;
	long size;

	if (data_folder == NULL || (path = malloc(strlen(data_folder) + 20)) == NULL)
		return NULL;
	sprintf(path, "%s%szodialabels.dat", data_folder,
		*data_folder && data_folder[strlen(data_folder) - 1] == '/' ? "" : "/");
	f = fopen(path, "rb");
	free(path);
	if (f == NULL)
		return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
		&& (text = malloc((size_t)size + 1)) != NULL)
		text[fread(text, 1, (size_t)size, f)] = '\0';
	fclose(f);
	return text;
}

JNIEXPORT jstring JNICALL Java_com_zaltenor_zihome_service_c_ZibaseC_cmdFromJavaWithReturnStr(
	JNIEnv *env, jclass cls, jstring cmd)
{
	static const char test_utf[] = "Zihome UTF-8: \xc3\xa9 \xc3\xa8 \xc3\xa0 \xc3\xa7 \xc3\xbc \xe2\x82\xac";
	char *s = jstr_utf8(env, cmd), *result = NULL;
	jstring js = NULL;
	int n;

	(void)cls;
	if (s == NULL)
		return NULL;
	pthread_mutex_lock(&lock);
	send_line(s);
	if (sscanf(s, "STRREAD:%d", &n) == 1) {
		result = strdup(n >= 0 && n < NVARS && svars[n] ? svars[n] : "");
	} else if (strcmp(s, "STRZIBASEID") == 0) {
		result = strdup(core_id ? core_id : "");
	} else if (strcmp(s, "LOADLABELS") == 0) {
		result = read_labels();
	} else if (strcmp(s, "TESTUTF") == 0) {
		result = strdup(test_utf);
	}
	pthread_mutex_unlock(&lock);
	free(s);
	if (result != NULL)
		js = utf8_jstr(env, result, strlen(result));
	free(result);
	return js;
}

JNIEXPORT jint JNICALL Java_com_zaltenor_zihome_service_c_ZibaseC_retrieveValue(JNIEnv *env,
	jclass cls, jstring param)
{
	char *s = jstr_utf8(env, param), *end;
	long n;
	int value = 0, i;

	(void)cls;
	if (s == NULL)
		return 0;
	pthread_mutex_lock(&lock);
	if (strncmp(s, "$V", 2) == 0) {
		n = strtol(s + 2, &end, 10);
		if (end != s + 2 && *end == '\0' && n >= 0 && n < NVARS)
			value = ivars[n];
	} else if (strncmp(s, "$S", 2) == 0 && s[2] >= '0' && s[2] <= '7' && s[3] == '\0') {
		time_t now = time(NULL);
		struct tm tm;

		localtime_r(&now, &tm);
		switch (s[2]) {
		case '0': value = (int)now; break;
		case '1': value = tm.tm_sec; break;
		case '2': value = tm.tm_min; break;
		case '3': value = tm.tm_hour; break;
		case '4': value = tm.tm_mday; break;
		case '5': value = tm.tm_mon + 1; break;
		case '6': value = tm.tm_year + 1900; break;
		case '7': value = tm.tm_wday; break;
		}
	} else if (strncmp(s, "#0", 2) == 0) {
		i = find_device(s + 2, strlen(s + 2), 0);
		if (i >= 0)
			value = devices[i].state;
	}
	pthread_mutex_unlock(&lock);
	free(s);
	return value;
}
