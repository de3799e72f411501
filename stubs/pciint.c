/* pciint.c: a stand-in for the maker's native library pciint, behind the EvraLix streams */
#include "evralix.h"
#include <iconv.h>
#include <openssl/pem.h>

#define NAME(name) Java_com_evralix_truExchange_dataSecure_JNI_EvraLix##name
#define FN(type, name) JNIEXPORT type JNICALL NAME(name)

enum { IN, OUT, IBUF, OBUF };

typedef struct {
	jobject ref[4];
	EVP_PKEY *key;
	int alg, filter, translate, len;
	unsigned char *data;
	char pass[ELX_LEN], cfg[ELX_LEN];
} Stream;

/* The key of the line "cert ALIAS FILE", or for alias NULL of "private FILE" */
static EVP_PKEY *read_key(JNIEnv *env, const char *cfg, const char *alias, const char *pass)
{
	char dir[ELX_LEN], line[ELX_LEN], path[ELX_LEN] = "", *f[6];
	FILE *cf = elx_config(env, cfg, dir), *p;
	int n, a = alias != NULL;
	EVP_PKEY *k = NULL;
	if (!cf)
		return NULL;
	while ((n = elx_entry(cf, line, f)))
		if (n == 2 + a && !strcmp(f[0], a ? "cert" : "private") && (!a || !strcmp(f[1], alias)))
			snprintf(path, ELX_LEN, "%s/%s", dir, f[1 + a]);
	fclose(cf);
	if (*path && (p = fopen(path, "r"))) {
		k = a ? PEM_read_PUBKEY(p, NULL, NULL, NULL) : PEM_read_PrivateKey(p, NULL, NULL, (void *)pass);
		fclose(p);
	}
	if (!k)
		elx_throw(env, a ? "Unknown certificate alias: %s" : "Invalid password", alias);
	return k;
}

static void translate(unsigned char *b, int n, const char *to, const char *from)
{
	iconv_t cd = iconv_open(to, from);
	char *in = (char *)b, *out = (char *)b;
	size_t il = n, ol = n;
	iconv(cd, &in, &il, &out, &ol);
	iconv_close(cd);
}

static void put(JNIEnv *env, Stream *s, const unsigned char *b, int n)
{
	jmethodID w = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->ref[OUT]), "write", "([BII)V");
	int size = (*env)->GetArrayLength(env, s->ref[OBUF]);
	for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i += size) {
		int m = n - i < size ? n - i : size;
		(*env)->SetByteArrayRegion(env, s->ref[OBUF], 0, m, (const jbyte *)b + i);
		(*env)->CallVoidMethod(env, s->ref[OUT], w, s->ref[OBUF], 0, m);
	}
}

static Stream *stream(JNIEnv *env, jobject in, jobject out, jobject ibuf, jobject obuf, int translate, EVP_PKEY *k, int alg,
	int filter)
{
	jobject refs[] = {in, out, ibuf, obuf};
	Stream *s = calloc(1, sizeof *s);
	for (int i = 0; i < 4; i++)
		s->ref[i] = (*env)->NewGlobalRef(env, refs[i]);
	s->translate = translate;
	s->key = k;
	s->alg = alg;
	s->filter = filter == 1;
	return s;
}

static void release(JNIEnv *env, Stream *s)
{
	for (int i = 0; i < 4; i++)
		(*env)->DeleteGlobalRef(env, s->ref[i]);
	EVP_PKEY_free(s->key);
	free(s->data);
	free(s);
}

FN(jlong, EncryptedStream_JNIEncryptedStream)(JNIEnv *env, jobject o, jstring jalias, jobject out,
	jbyteArray obuf, jstring jcfg, jint alg, jint filter, jint ascii)
{
	char alias[ELX_LEN], cfg[ELX_LEN];
	elx_str(env, jalias, alias);
	elx_str(env, jcfg, cfg);
	EVP_PKEY *k = elx_cipher(alg) ? read_key(env, cfg, alias, NULL) : NULL;
	if (!elx_cipher(alg))
		elx_throw(env, "Unsupported algorithm");
	return k ? (jlong)(intptr_t)stream(env, NULL, out, NULL, obuf, ascii, k, alg, filter) : 0;
}

FN(void, EncryptedStream_JNIEncryptedStreamUpdateWithOffset)(JNIEnv *env, jobject o, jlong h,
	jbyteArray plain, jint off, jint n)
{
	Stream *s = (Stream *)(intptr_t)h;
	s->data = realloc(s->data, s->len + (n > 0 ? n : 0));
	(*env)->GetByteArrayRegion(env, plain, off, n, (jbyte *)s->data + s->len);
	if ((*env)->ExceptionCheck(env))
		return;
	if (s->translate)
		translate(s->data + s->len, n, "ISO-8859-1", "IBM037");
	s->len += n;
}

FN(void, EncryptedStream_JNIEncryptedStreamUpdate)(JNIEnv *env, jobject o, jlong h, jbyteArray plain)
{
	NAME(EncryptedStream_JNIEncryptedStreamUpdateWithOffset)(env, o, h, plain, 0, (*env)->GetArrayLength(env, plain));
}

/* Writes the filter's digit, then algorithm, wrapped key's length, wrapped key, IV and data */
FN(void, EncryptedStream_JNIEncryptedStreamFinal)(JNIEnv *env, jobject o, jlong h)
{
	Stream *s = (Stream *)(intptr_t)h;
	const EVP_CIPHER *c = elx_cipher(s->alg);
	int ekl = EVP_PKEY_get_size(s->key), n = 0, last = 0;
	unsigned char *buf = malloc(3 * (ekl + s->len + 64)), *rec = buf + 1, *ek = rec + 3, *body = ek + ekl + EVP_CIPHER_iv_length(c);
	unsigned char *text = body + s->len + 32;
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	if (EVP_SealInit(ctx, c, &ek, &ekl, ek + ekl, &s->key, 1) && EVP_SealUpdate(ctx, body, &n, s->data, s->len)
		&& EVP_SealFinal(ctx, body + n, &last)) {
		rec[0] = s->alg;
		rec[1] = ekl >> 8;
		rec[2] = ekl;
		n += body - rec + last;
		buf[0] = text[0] = '0' + s->filter;
		put(env, s, s->filter ? text : buf, 1 + (s->filter ? EVP_EncodeBlock(text + 1, rec, n) : n));
	} else
		elx_throw(env, "Encryption failed");
	EVP_CIPHER_CTX_free(ctx);
	free(buf);
	release(env, s);
}

FN(jlong, DecryptedStream_JNIDecryptedStream)(JNIEnv *env, jobject o, jobject in, jobject out,
	jbyteArray ibuf, jbyteArray obuf, jstring jpass, jstring jcfg, jint ebcdic)
{
	Stream *s = stream(env, in, out, ibuf, obuf, ebcdic, NULL, 0, 0);
	elx_str(env, jpass, s->pass);
	elx_str(env, jcfg, s->cfg);
	return (jlong)(intptr_t)s;
}

/* Reads the stream to its end and decrypts it in place, cutting base64's padding */
FN(void, DecryptedStream_JNIDecryptedStreamUpdate)(JNIEnv *env, jobject o, jlong h)
{
	Stream *s = (Stream *)(intptr_t)h;
	jmethodID r = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->ref[IN]), "read", "([B)I");
	int len, n = 0, last = 0;
	while ((len = (*env)->CallIntMethod(env, s->ref[IN], r, s->ref[IBUF])) > 0 && !(*env)->ExceptionCheck(env)) {
		s->data = realloc(s->data, s->len + len);
		(*env)->GetByteArrayRegion(env, s->ref[IBUF], 0, len, (jbyte *)s->data + s->len);
		s->len += len;
	}
	unsigned char *rec = s->data + 1;
	int b64 = s->len && s->data[0] == '1';
	len = b64 ? EVP_DecodeBlock(rec, rec, s->len - 1) : s->len - 1;
	const EVP_CIPHER *c = len > 3 ? elx_cipher(rec[0]) : NULL;
	int ekl = len > 3 ? rec[1] << 8 | rec[2] : 0, ivl = c ? EVP_CIPHER_iv_length(c) : 1, head = 3 + ekl + ivl;
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	if (!(*env)->ExceptionCheck(env))
		s->key = read_key(env, s->cfg, NULL, s->pass);
	if (s->key && (!c || s->data[0] != '0' + b64 || len < head || !EVP_OpenInit(ctx, c, rec + 3, ekl, rec + 3 + ekl, s->key)
		|| !EVP_OpenUpdate(ctx, rec + head, &n, rec + head, (len - head) / ivl * ivl) || !EVP_OpenFinal(ctx, rec + head + n, &last)))
		elx_throw(env, "Damaged input");
	else if (s->key && s->translate)
		translate(rec + head, n + last, "IBM037", "ISO-8859-1");
	if (!(*env)->ExceptionCheck(env))
		put(env, s, rec + head, n + last);
	EVP_CIPHER_CTX_free(ctx);
	release(env, s);
}
