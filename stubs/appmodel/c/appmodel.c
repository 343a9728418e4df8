/*
 * Stand-in bridge for the vendor's closed native core libAppModel. JNI_OnLoad binds every static native of the
 * SWIG classes com.velrebex.core.jni.*ModuleJNI (listed by appmodel.Bridge) with RegisterNatives to libffi closures
 * that call the static method of the same name and descriptor on the Java stand-in appmodel.<SimpleName>.
 */
#include <jni.h>
#include <ffi.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	jclass cls;        /* global ref to the stand-in class, NULL when it has no such method */
	jmethodID mid;
	char ret;          /* return type: V Z B C S I J F D, L for objects and arrays */
	char *args;        /* one type letter per argument, as ret */
	char *what;        /* "<jni class>.<name><descriptor>: ..." for the error */
	ffi_cif cif;
	ffi_type **types;
} Native;

static void handler(ffi_cif *cif, void *ret, void **args, void *data) {
	Native *n = data;
	JNIEnv *env = *(JNIEnv **)args[0];
	size_t i, count = strlen(n->args);
	jvalue v[count ? count : 1];
	(void)cif;
	for (i = 0; i < count; i++) {
		void *a = args[i + 2];
		switch (n->args[i]) {
		case 'Z': v[i].z = *(jboolean *)a; break;
		case 'B': v[i].b = *(jbyte *)a; break;
		case 'C': v[i].c = *(jchar *)a; break;
		case 'S': v[i].s = *(jshort *)a; break;
		case 'I': v[i].i = *(jint *)a; break;
		case 'J': v[i].j = *(jlong *)a; break;
		case 'F': v[i].f = *(jfloat *)a; break;
		case 'D': v[i].d = *(jdouble *)a; break;
		default: v[i].l = *(jobject *)a;
		}
	}
	if (!n->mid) {
		jclass ule = (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError");
		if (ule)
			(*env)->ThrowNew(env, ule, n->what);
		if (n->ret == 'F')
			*(jfloat *)ret = 0;
		else if (n->ret == 'J' || n->ret == 'D')
			*(jlong *)ret = 0;
		else if (n->ret != 'V')
			*(ffi_arg *)ret = 0; /* also a null object */
		return;
	}
	switch (n->ret) {
	case 'V': (*env)->CallStaticVoidMethodA(env, n->cls, n->mid, v); break;
	case 'Z': *(ffi_arg *)ret = (*env)->CallStaticBooleanMethodA(env, n->cls, n->mid, v); break;
	case 'B': *(ffi_sarg *)ret = (*env)->CallStaticByteMethodA(env, n->cls, n->mid, v); break;
	case 'C': *(ffi_arg *)ret = (*env)->CallStaticCharMethodA(env, n->cls, n->mid, v); break;
	case 'S': *(ffi_sarg *)ret = (*env)->CallStaticShortMethodA(env, n->cls, n->mid, v); break;
	case 'I': *(ffi_sarg *)ret = (*env)->CallStaticIntMethodA(env, n->cls, n->mid, v); break;
	case 'J': *(jlong *)ret = (*env)->CallStaticLongMethodA(env, n->cls, n->mid, v); break;
	case 'F': *(jfloat *)ret = (*env)->CallStaticFloatMethodA(env, n->cls, n->mid, v); break;
	case 'D': *(jdouble *)ret = (*env)->CallStaticDoubleMethodA(env, n->cls, n->mid, v); break;
	default: *(jobject *)ret = (*env)->CallStaticObjectMethodA(env, n->cls, n->mid, v);
	}
}

/* Clears the pending exception and returns 1 if it is an instance of cls (a class that may be absent). */
static int absent(JNIEnv *env, const char *cls) {
	jthrowable e = (*env)->ExceptionOccurred(env);
	jclass c;
	int is;
	if (!e)
		return 0;
	(*env)->ExceptionClear(env);
	c = (*env)->FindClass(env, cls);
	if (!(is = (*env)->IsInstanceOf(env, e, c)))
		(*env)->Throw(env, e);
	(*env)->DeleteLocalRef(env, c);
	(*env)->DeleteLocalRef(env, e);
	return is;
}

static ffi_type *ffi_of(char t) {
	switch (t) {
	case 'V': return &ffi_type_void;
	case 'Z': return &ffi_type_uint8;
	case 'B': return &ffi_type_sint8;
	case 'C': return &ffi_type_uint16;
	case 'S': return &ffi_type_sint16;
	case 'I': return &ffi_type_sint32;
	case 'J': return &ffi_type_sint64;
	case 'F': return &ffi_type_float;
	case 'D': return &ffi_type_double;
	default: return &ffi_type_pointer;
	}
}

/* Reads one type at *p, moves past it and returns its letter (L for objects and arrays). */
static char type_at(const char **p) {
	char t = **p;
	while (**p == '[')
		(*p)++;
	if (**p == 'L')
		*p = strchr(*p, ';');
	(*p)++;
	return t == '[' ? 'L' : t;
}

/* Builds the closure for one native; returns its code address, or NULL on failure (out of memory, stand-in class
 * failing to initialise). */
static void *closure(JNIEnv *env, jclass stand, const char *jni, const char *name, const char *desc) {
	const char *p = desc + 1;
	size_t i, count = 0;
	void *code;
	ffi_closure *c;
	Native *n = calloc(1, sizeof(Native));
	if (!n || !(n->args = calloc(strlen(desc), 1)) || !(n->what = malloc(strlen(jni) + strlen(name) + strlen(desc) + 32)))
		return NULL;
	while (*p != ')')
		n->args[count++] = type_at(&p);
	p++;
	n->ret = type_at(&p);
	sprintf(n->what, "%s.%s%s: no stand-in method", jni, name, desc);
	if (!(n->types = malloc((count + 2) * sizeof(ffi_type *))))
		return NULL;
	n->types[0] = n->types[1] = &ffi_type_pointer;
	for (i = 0; i < count; i++)
		n->types[i + 2] = ffi_of(n->args[i]);
	/* GetStaticMethodID initialises the stand-in class, here inside JNI_OnLoad. */
	if (stand && (n->mid = (*env)->GetStaticMethodID(env, stand, name, desc)))
		n->cls = stand;
	else if (stand && !absent(env, "java/lang/NoSuchMethodError"))
		return NULL;
	if (ffi_prep_cif(&n->cif, FFI_DEFAULT_ABI, (unsigned)count + 2, ffi_of(n->ret), n->types) != FFI_OK
			|| !(c = ffi_closure_alloc(sizeof(ffi_closure), &code))
			|| ffi_prep_closure_loc(c, &n->cif, handler, n, code) != FFI_OK)
		return NULL;
	return code;
}

/* Turns the pending exception, if any, into the cause of an UnsatisfiedLinkError, which loadLibrary's callers catch. */
static jint fail(JNIEnv *env, const char *what) {
	jthrowable cause = (*env)->ExceptionOccurred(env);
	jclass ule;
	jobject e;
	char msg[512];
	(*env)->ExceptionClear(env);
	snprintf(msg, sizeof msg, "AppModel bridge: cannot bind %s", what);
	ule = (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError");
	e = (*env)->NewObject(env, ule, (*env)->GetMethodID(env, ule, "<init>", "(Ljava/lang/String;)V"),
			(*env)->NewStringUTF(env, msg));
	if (e && cause) {
		(*env)->CallObjectMethod(env, e, (*env)->GetMethodID(env, ule, "initCause",
				"(Ljava/lang/Throwable;)Ljava/lang/Throwable;"), cause);
		(*env)->ExceptionClear(env);
	}
	if (e)
		(*env)->Throw(env, e);
	return JNI_ERR;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	jclass bridge, klass;
	jmethodID forName;
	jobject loader;
	jobjectArray mods;
	jsize m, i, count;
	(void)reserved;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	/* FindClass here uses the loader of the class that called loadLibrary; Bridge has no natives, so initialising
	 * it is harmless, whereas initialising a jni class would run swig_module_init before it is bound. */
	if (!(bridge = (*env)->FindClass(env, "appmodel/Bridge")))
		return fail(env, "appmodel.Bridge");
	klass = (*env)->FindClass(env, "java/lang/Class");
	forName = (*env)->GetStaticMethodID(env, klass, "forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");
	loader = (*env)->CallObjectMethod(env, bridge, (*env)->GetMethodID(env, klass, "getClassLoader", "()Ljava/lang/ClassLoader;"));
	if ((*env)->ExceptionCheck(env)
			|| !(mods = (*env)->CallStaticObjectMethod(env, bridge, (*env)->GetStaticMethodID(env, bridge, "modules", "()[Ljava/lang/String;")))
			|| (*env)->ExceptionCheck(env))
		return fail(env, "appmodel.Bridge.modules()");
	for (m = 0; m < (*env)->GetArrayLength(env, mods); m++) {
		jstring jname, sname;
		jclass jni, stand;
		jobjectArray natives;
		JNINativeMethod *methods;
		const char *name;
		char *simple;
		if ((*env)->PushLocalFrame(env, 16) != JNI_OK)
			return fail(env, "out of memory");
		jname = (*env)->GetObjectArrayElement(env, mods, m);
		name = (*env)->GetStringUTFChars(env, jname, NULL);
		jni = (*env)->CallStaticObjectMethod(env, klass, forName, jname, JNI_FALSE, loader);
		if ((*env)->ExceptionCheck(env))
			return fail(env, name);
		simple = malloc(strlen(name) + 10);
		sprintf(simple, "appmodel.%s", strrchr(name, '.') + 1);
		sname = (*env)->NewStringUTF(env, simple);
		free(simple);
		stand = (*env)->CallStaticObjectMethod(env, klass, forName, sname, JNI_FALSE, loader);
		if ((*env)->ExceptionCheck(env) && !absent(env, "java/lang/ClassNotFoundException")) /* absent: every native of it throws */
			return fail(env, name);
		if (stand)
			stand = (*env)->NewGlobalRef(env, stand);
		natives = (*env)->CallStaticObjectMethod(env, bridge, (*env)->GetStaticMethodID(env, bridge, "natives",
				"(Ljava/lang/Class;)[Ljava/lang/String;"), jni);
		if ((*env)->ExceptionCheck(env))
			return fail(env, name);
		count = (*env)->GetArrayLength(env, natives) / 2;
		methods = calloc(count ? count : 1, sizeof(JNINativeMethod));
		for (i = 0; i < count; i++) {
			jstring jn = (*env)->GetObjectArrayElement(env, natives, 2 * i);
			jstring jd = (*env)->GetObjectArrayElement(env, natives, 2 * i + 1);
			const char *n = (*env)->GetStringUTFChars(env, jn, NULL), *d = (*env)->GetStringUTFChars(env, jd, NULL);
			methods[i].name = strdup(n);
			methods[i].signature = strdup(d);
			methods[i].fnPtr = closure(env, stand, name, n, d);
			(*env)->ReleaseStringUTFChars(env, jn, n);
			(*env)->ReleaseStringUTFChars(env, jd, d);
			(*env)->DeleteLocalRef(env, jn);
			(*env)->DeleteLocalRef(env, jd);
			if (!methods[i].fnPtr) {
				char what[256];
				snprintf(what, sizeof what, "%s.%s", name, methods[i].name);
				return fail(env, what);
			}
		}
		if (count && (*env)->RegisterNatives(env, jni, methods, count) != JNI_OK)
			return fail(env, name);
		for (i = 0; i < count; i++) {
			free((void *)methods[i].name);
			free((void *)methods[i].signature);
		}
		free(methods);
		(*env)->ReleaseStringUTFChars(env, jname, name);
		(*env)->PopLocalFrame(env, NULL);
	}
	return JNI_VERSION_1_6;
}
