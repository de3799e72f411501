/* evralix.h: what the stand-ins for tssdk and pciint share (not the maker's code) */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

#define ELX_LEN 4096

static void elx_throw(JNIEnv *env, const char *fmt, ...)
{
	char msg[ELX_LEN];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "com/evralix/nbutilities/EvraLixException"), msg);
}

/* Copies a Java string to buf, "" for null */
static void elx_str(JNIEnv *env, jstring s, char *buf)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(buf, ELX_LEN, "%s", c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static const EVP_CIPHER *elx_cipher(int type)
{
	switch (type) {
	case 0: return EVP_des_ede3_cbc();
	case 4: return EVP_aes_128_cbc();
	case 5: return EVP_aes_192_cbc();
	case 6: return EVP_aes_256_cbc();
	}
	return NULL;
}

/* Opens the config at path, or else at EVRALIX_CONFIG; dir gets its folder */
static FILE *elx_config(JNIEnv *env, const char *path, char *dir)
{
	if (!*path && getenv("EVRALIX_CONFIG"))
		path = getenv("EVRALIX_CONFIG");
	FILE *f = fopen(path, "r");
	const char *slash = strrchr(path, '/');
	snprintf(dir, ELX_LEN, "%.*s", slash ? (int)(slash - path) : 1, slash ? path : ".");
	if (!f)
		elx_throw(env, "Cannot read configuration: %s", path);
	return f;
}

/* Splits the next entry into fields; returns their count, 0 at the end */
static int elx_entry(FILE *f, char *line, char **field)
{
	while (fgets(line, ELX_LEN, f)) {
		int n = 0;
		char *rest;
		for (char *t = strtok_r(line, " \t\r\n", &rest); t && n < 6; t = strtok_r(NULL, " \t\r\n", &rest))
			field[n++] = t;
		if (n && *field[0] != '#')
			return n;
	}
	return 0;
}
