/* tssdk.c: a stand-in for the maker's native library tssdk, behind EvraLixCipher */
#include "evralix.h"
#include <openssl/rand.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_evralix_truExchange_dataSecure_JNI_EvraLixCipher_##name

typedef struct {
	int rel, id, type;
	unsigned char key[32];
} Key;

typedef struct {
	int n;
	Key keys[16];
	char shadow[ELX_LEN];
} Session;

static jbyteArray bytes(JNIEnv *env, const void *b, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, b);
	return a;
}

/* A copy of a Java byte array, with room for an IV or a 0 after it */
static unsigned char *get(JNIEnv *env, jbyteArray a, int *len)
{
	*len = a ? (*env)->GetArrayLength(env, a) : 0;
	unsigned char *b = calloc(*len + 16, 1);
	if (*len)
		(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)b);
	return b;
}

/* The open session, if it has a shadow table where shadow is set */
static Session *session(JNIEnv *env, jlong h, int shadow)
{
	Session *s = (Session *)(intptr_t)h;
	if (!s)
		elx_throw(env, "Session terminated");
	else if (shadow && !*s->shadow)
		elx_throw(env, "Resource has no shadow table");
	return (*env)->ExceptionCheck(env) ? NULL : s;
}

/* A key by id (by 0), by relative id (by 1), or the encrypting one (by -1) */
static Key *key(JNIEnv *env, jlong h, int id, int by)
{
	Session *s = session(env, h, 0);
	for (int i = s ? s->n - 1 : -1; i >= 0; i--)
		if (by < 0 || (by ? s->keys[i].rel : s->keys[i].id) == id)
			return &s->keys[i];
	if (s)
		elx_throw(env, "Unknown key: %d", id);
	return NULL;
}

/* Encrypts or decrypts into a new array, after head bytes of header */
static jbyteArray run(JNIEnv *env, Key *k, const unsigned char *header, int head, const unsigned char *iv,
	const unsigned char *in, int n, int enc)
{
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	unsigned char *out = malloc(head + n + 32);
	int len = 0, last = 0;
	jbyteArray r = NULL;
	memcpy(out, header, head);
	if (EVP_CipherInit_ex(c, elx_cipher(k->type), NULL, k->key, iv, enc) && EVP_CipherUpdate(c, out + head, &len, in, n)
		&& EVP_CipherFinal_ex(c, out + head + len, &last))
		r = bytes(env, out, head + len + last);
	else
		elx_throw(env, "Decryption failed");
	EVP_CIPHER_CTX_free(c);
	free(out);
	return r;
}

FN(jlong, JNIFldInit)(JNIEnv *env, jobject o, jstring juser, jstring jpass, jstring jres, jstring jcfg)
{
	char user[ELX_LEN], pass[ELX_LEN], res[ELX_LEN], cfg[ELX_LEN], dir[ELX_LEN], line[ELX_LEN], *f[6];
	int n, known = !juser;
	elx_str(env, juser, user);
	elx_str(env, jpass, pass);
	elx_str(env, jres, res);
	elx_str(env, jcfg, cfg);
	FILE *cf = elx_config(env, cfg, dir);
	if (!cf)
		return 0;
	Session *s = calloc(1, sizeof *s);
	while ((n = elx_entry(cf, line, f)))
		if (n == 3 && !strcmp(f[0], "user") && !strcmp(f[1], user))
			known = !strcmp(f[2], pass);
		else if (n == 6 && !strcmp(f[0], "key") && !strcmp(f[1], res) && s->n < 16 && elx_cipher(atoi(f[4]))) {
			Key *k = &s->keys[s->n++];
			k->rel = atoi(f[2]);
			k->id = atoi(f[3]);
			k->type = atoi(f[4]);
			OPENSSL_hexstr2buf_ex(k->key, 32, NULL, f[5], 0);
		} else if (n == 3 && !strcmp(f[0], "shadow") && !strcmp(f[1], res))
			snprintf(s->shadow, ELX_LEN, "%s/%s", dir, f[2]);
	fclose(cf);
	if (known && (s->n || *s->shadow))
		return (jlong)(intptr_t)s;
	elx_throw(env, known ? "Unknown resource: %s" : "Invalid user or password", res);
	free(s);
	return 0;
}

FN(void, JNIFldTerm)(JNIEnv *env, jobject o, jlong h)
{
	free((void *)(intptr_t)h);
}

FN(jbyteArray, JNIFldEnc)(JNIEnv *env, jobject o, jlong h, jbyteArray jin)
{
	Key *k = key(env, h, 0, -1);
	if (!k)
		return NULL;
	int len, ivl = EVP_CIPHER_iv_length(elx_cipher(k->type));
	unsigned char header[19], *in = get(env, jin, &len);
	header[0] = k->rel;
	header[1] = (len / ivl + 1) * ivl >> 8;  /* padded to whole blocks, as long as the IV */
	header[2] = (len / ivl + 1) * ivl;
	RAND_bytes(header + 3, ivl);
	jbyteArray r = run(env, k, header, 3 + ivl, header + 3, in, len, 1);
	free(in);
	return r;
}

FN(jbyteArray, JNIFldDec)(JNIEnv *env, jobject o, jlong h, jbyteArray jin)
{
	int len;
	unsigned char *in = get(env, jin, &len);
	Key *k = key(env, h, in[0], 1);
	int ivl = k ? EVP_CIPHER_iv_length(elx_cipher(k->type)) : 0, n = in[1] << 8 | in[2];
	jbyteArray r = NULL;
	if (k && len >= 3 + ivl + n)
		r = run(env, k, NULL, 0, in + 3, in + 3 + ivl, n, 0);
	else if (k)
		elx_throw(env, "Cipher text too short");
	free(in);
	return r;
}

FN(jbyteArray, JNIFldDecRaw)(JNIEnv *env, jobject o, jlong h, jbyteArray jin, jint rel, jbyteArray jiv)
{
	Key *k = key(env, h, rel, 1);
	int len, ivl;
	unsigned char *in = get(env, jin, &len), *iv = get(env, jiv, &ivl);
	jbyteArray r = k ? run(env, k, NULL, 0, iv, in, len, 0) : NULL;
	free(in);
	free(iv);
	return r;
}

static jobject new_key(JNIEnv *env, Key *k)
{
	if (!k)
		return NULL;
	jclass c = (*env)->FindClass(env, "com/evralix/truExchange/dataSecure/JNI/EvraLixKey");
	jbyteArray b = bytes(env, k->key, EVP_CIPHER_key_length(elx_cipher(k->type)));
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(II[B)V"), k->id, k->type, b);
}

FN(jobject, JNIGetKey)(JNIEnv *env, jobject o, jlong h, jint id)
{
	return new_key(env, key(env, h, id, 0));
}

FN(jobject, JNIGetKeyByRelativeId)(JNIEnv *env, jobject o, jlong h, jint id)
{
	return new_key(env, key(env, h, id, 1));
}

FN(jbyteArray, JNIHashData)(JNIEnv *env, jobject o, jstring jalg, jbyteArray jdata)
{
	char alg[ELX_LEN];
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int n = 0;
	int len;
	elx_str(env, jalg, alg);
	const EVP_MD *d = EVP_get_digestbyname(alg);
	unsigned char *data = get(env, jdata, &len);
	if (d)
		EVP_Digest(data, len, md, &n, d, NULL);
	else
		elx_throw(env, "Unknown hash algorithm: %s", alg);
	free(data);
	return d ? bytes(env, md, n) : NULL;
}

/* A value's token (made where make is set), or by col 0 a token's value */
static jbyteArray shadow(JNIEnv *env, jlong h, jbyteArray jin, int col, int make)
{
	Session *s = session(env, h, 1);
	if (!s)
		return NULL;
	int len, n;
	long size = 0;
	unsigned char *in = get(env, jin, &len), random[16], *value = NULL;
	char *what = malloc(2 * len + 1), line[ELX_LEN], token[33], *f[6], *found = NULL;
	FILE *t = fopen(s->shadow, make ? "a+" : "r");
	OPENSSL_buf2hexstr_ex(what, 2 * len + 1, NULL, in, len, 0);
	while (t && !found && (n = elx_entry(t, line, f)))
		if (n == 2 && !strcmp(f[col], col ? what : (char *)in))
			found = f[1 - col];
	if (!found && make && t && RAND_bytes(random, 16)) {
		OPENSSL_buf2hexstr_ex(found = token, 33, NULL, random, 16, 0);
		fprintf(t, "%s %s\n", token, what);
	}
	jbyteArray r = NULL;
	if (found && col)
		r = bytes(env, found, strlen(found));
	else if (found && (value = OPENSSL_hexstr2buf(found, &size)))
		r = bytes(env, value, size);
	else if (make || !col)
		elx_throw(env, col ? "Cannot write shadow table: %s" : "Unknown token", s->shadow);
	if (t)
		fclose(t);
	OPENSSL_free(value);
	free(in);
	free(what);
	return r;
}

FN(jbyteArray, JNIShadEnc)(JNIEnv *env, jobject o, jlong h, jbyteArray jin)
{
	return shadow(env, h, jin, 1, 1);
}

FN(jbyteArray, JNIShadLok)(JNIEnv *env, jobject o, jlong h, jbyteArray jin)
{
	return shadow(env, h, jin, 1, 0);
}

FN(jbyteArray, JNIShadDec)(JNIEnv *env, jobject o, jlong h, jbyteArray jin)
{
	return shadow(env, h, jin, 0, 0);
}
