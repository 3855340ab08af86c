/* Stand-in for the native library dsdAAA and its account server, which can't be had: accounts in memory. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define F(name, ...) JNIEXPORT jstring JNICALL Java_com_bradero_AAA_DsdLibAAA_##name(JNIEnv *e, jclass c, ##__VA_ARGS__)
#define S(j) (j ? (*e)->GetStringUTFChars(e, j, NULL) : "")
#define OUT(...) return snprintf(reply, sizeof reply, __VA_ARGS__), (*e)->NewStringUTF(e, reply)
#define FAIL OUT("{\"code\":1,\"msg\":\"refused\"}")
#define OK OUT("{\"code\":0}")
#define ME if (!current) FAIL; Account *u = &users[current - 1]
#define PHONE find(0, S(phone))
#define CODE_OK (code[0] && !strcmp(S(phone), codePhone) && !strcmp(S(vericode), code))
#define OAUTH "\"uid\":\"%s\",\"nickname\":\"%s\",\"avatar\":\"%s\"}", users[i].key, users[i].name, users[i].avatar

/* key: the phone, or the QQ (platform 1) or WeChat (2) uid */
typedef struct { int platform; const char *key, *password, *name, *signature, *avatar; } Account;
static Account users[1000];
static int count, current;
static char token[33], code[8], reply[1 << 20];
static const char *codePhone, *contacts = "[]";

static const char *bytes(JNIEnv *e, jbyteArray array, jint len) {
	return strndup((char *) (*e)->GetByteArrayElements(e, array, NULL), len);
}

static int find(int platform, const char *key) {
	for (int i = 0; i < count; i++)
		if (users[i].platform == platform && !strcmp(users[i].key, key)) return i;
	return -1;
}

static jstring login(JNIEnv *e, int i) {
	current = i + 1;
	for (int k = 0; k < 32; k++) token[k] = "0123456789abcdef"[rand() % 16];
	OUT("{\"code\":0,\"userId\":%d,\"token\":\"%s\"}", current, token);
}

static jstring newCode(JNIEnv *e, jstring phone) {
	codePhone = S(phone);
	sprintf(code, "%06d", rand() % 1000000);
	OUT("{\"code\":0,\"vericode\":\"%s\"}", code);
}

JNIEXPORT jint JNICALL Java_com_bradero_AAA_DsdLibAAA_dsdAAAInit(JNIEnv *e, jclass c, jstring name, jstring id, jstring key) {
	return *S(name) && *S(id) && *S(key) ? 0 : -1;
}

F(dsdAAARegisterPhoneNumber, jstring phone) { if (PHONE >= 0) FAIL; return newCode(e, phone); }

F(dsdAAAVerifyPhoneNumber, jstring phone, jstring vericode) { if (!CODE_OK) FAIL; OK; }

F(dsdAAARegister, jstring phone, jstring vericode, jbyteArray name, jint nameLen, jstring sex, jstring birthday,
		jstring password, jstring email, jstring country, jbyteArray signature, jint signatureLen) {
	if (!CODE_OK || PHONE >= 0) FAIL;
	users[count] = (Account) {0, S(phone), S(password), bytes(e, name, nameLen), bytes(e, signature, signatureLen), ""};
	code[0] = 0;
	return login(e, count++);
}

F(dsdAAALogin, jstring phone, jstring password) {
	int i = PHONE;
	if (i < 0 || strcmp(users[i].password, S(password))) FAIL;
	return login(e, i);
}

F(dsdAAAAutoLogin, jstring phone) {
	int i = PHONE;
	if (i < 0 || i + 1 != current) FAIL;
	return login(e, i);
}

F(dsdAAAGetUser, jstring userId) {
	int i = atoi(S(userId)) - 1;
	if (i < 0 || i >= count) FAIL;
	Account *u = &users[i];
	OUT("{\"code\":0,\"phoneNumber\":\"%s\",\"name\":\"%s\",\"personalSignature\":\"%s\",\"avatar\":\"%s\"}",
			u->key, u->name, u->signature, u->avatar);
}

F(dsdAAASetAvatar, jstring path) { ME; u->avatar = S(path); OK; }

F(dsdAAAGetToken) { OUT("%s", token); }

F(dsdAAARequestVericode, jstring phone) { if (PHONE < 0) FAIL; return newCode(e, phone); }

F(dsdAAAForgetPassword, jstring phone, jstring vericode, jstring password) {
	int i = PHONE;
	if (i < 0 || !CODE_OK) FAIL;
	users[i].password = S(password);
	code[0] = 0;
	OK;
}

F(dsdAAAChangePasswd, jstring currentPassword, jstring newPassword) {
	ME;
	if (strcmp(u->password, S(currentPassword))) FAIL;
	u->password = S(newPassword);
	OK;
}

F(dsdAAAChangeName, jbyteArray name, jint len) { ME; u->name = bytes(e, name, len); OK; }

F(dsdAAAChangeSignature, jbyteArray signature, jint len) { ME; u->signature = bytes(e, signature, len); OK; }

F(dsdAAASyncContact, jstring json) { ME; contacts = S(json); OK; }

F(dsdAAAGetContact, jstring page) { OUT("{\"code\":0,\"page\":%d,\"contacts\":%s}", atoi(S(page)), contacts); }

static jstring oauth(JNIEnv *e, int platform, jstring nickName, jstring avatarUUID, jstring uid) {
	int i = find(platform, S(uid));
	if (i < 0) users[i = count++] = (Account) {platform, S(uid), "", "", "", ""};
	users[i].name = S(nickName);
	users[i].avatar = S(avatarUUID);
	return login(e, i);
}

F(dsdAAAqq, jstring nickName, jstring avatarUUID, jstring uid) { return oauth(e, 1, nickName, avatarUUID, uid); }

F(dsdAAAwechat, jstring nickName, jstring avatarUUID, jstring uid) { return oauth(e, 2, nickName, avatarUUID, uid); }

F(dsdAAAOauthUserInfo, jstring uid, jint platform) {
	int i = find(platform, S(uid));
	if (i < 0) FAIL;
	OUT("{\"code\":0," OAUTH);
}

F(dsdAAAOauthUserInfoList, jstring uid, jint platform, jint page, jint pageSize) {
	static char list[1 << 20];
	int len = 0;
	for (int i = 0, n = 0; i < count && len < sizeof list; i++)
		if (users[i].platform == platform && pageSize > 0 && n++ / pageSize == page - 1)
			len += snprintf(list + len, sizeof list - len, ",{" OAUTH);
	OUT("{\"code\":0,\"page\":%d,\"users\":[%s]}", page, len ? list + 1 : "");
}

F(dsdAAAGetIP) { OUT("%s", getenv("DSDAAA_SERVER") ? getenv("DSDAAA_SERVER") : ""); }
