/* Stand-in for the native library "welverix" (not in the project): every native of ru.welverix
 * forwards to the static method of the same name in nativestub.<Class>Native (stubs/nativestub).
 * Generated mechanically from the native declarations. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_ru_welverix_App_CPUType(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/AppNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "CPUType", "()I");
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_ru_welverix_App_NativeStartup(JNIEnv *env, jobject self, jstring a0, jint a1, jint a2)
{
	jclass c = (*env)->FindClass(env, "nativestub/AppNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "NativeStartup", "(Lru/welverix/App;Ljava/lang/String;II)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_ru_welverix_App_SetPrefs(JNIEnv *env, jclass cls, jint a0, jint a1, jboolean a2, jboolean a3, jint a4, jint a5, jboolean a6)
{
	jclass c = (*env)->FindClass(env, "nativestub/AppNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "SetPrefs", "(IIZZIIZ)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT void JNICALL Java_ru_welverix_App_SetGlobalCrashState(JNIEnv *env, jclass cls, jstring a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/AppNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "SetGlobalCrashState", "(Ljava/lang/String;)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_App_GetGlobalCrashState(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/AppNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetGlobalCrashState", "()Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT jboolean JNICALL Java_ru_welverix_App_NoteSection(JNIEnv *env, jclass cls, jint a0, jstring a1, jstring a2)
{
	jclass c = (*env)->FindClass(env, "nativestub/AppNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "NoteSection", "(ILjava/lang/String;Ljava/lang/String;)Z");
	if (m == NULL) return 0;
	return (*env)->CallStaticBooleanMethod(env, c, m, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_ru_welverix_App_NativeCrash(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/AppNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "NativeCrash", "()V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT jlong JNICALL Java_ru_welverix_App_SetDeviceTag(JNIEnv *env, jclass cls, jbyteArray a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/AppNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "SetDeviceTag", "([B)J");
	if (m == NULL) return 0;
	return (*env)->CallStaticLongMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_LoadOne(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/CompoundsNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "LoadOne", "(I)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jobject JNICALL Java_ru_welverix_Compounds_RenderTangoSet(JNIEnv *env, jclass cls, jintArray a0, jobject a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/CompoundsNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderTangoSet", "([ILru/welverix/util/SearchResults;)Lru/welverix/util/SearchResults;");
	if (m == NULL) return NULL;
	return (jobject)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_RenderOne(JNIEnv *env, jclass cls, jlong a0, jboolean a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/CompoundsNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderOne", "(JZ)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_RenderTOffset(JNIEnv *env, jclass cls, jint a0, jboolean a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/CompoundsNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderTOffset", "(IZ)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jobject JNICALL Java_ru_welverix_Compounds_SearchByKanji(JNIEnv *env, jclass cls, jshortArray a0, jint a1, jboolean a2, jint a3, jobject a4)
{
	jclass c = (*env)->FindClass(env, "nativestub/CompoundsNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "SearchByKanji", "([SIZILru/welverix/util/SearchResults;)Lru/welverix/util/SearchResults;");
	if (m == NULL) return NULL;
	return (jobject)(*env)->CallStaticObjectMethod(env, c, m, a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_ru_welverix_Compounds_SearchByText(JNIEnv *env, jclass cls, jstring a0, jbyteArray a1, jobject a2)
{
	jclass c = (*env)->FindClass(env, "nativestub/CompoundsNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "SearchByText", "(Ljava/lang/String;[BLru/welverix/util/SearchResults;)Lru/welverix/util/SearchResults;");
	if (m == NULL) return NULL;
	return (jobject)(*env)->CallStaticObjectMethod(env, c, m, a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_ru_welverix_Compounds_Rerender(JNIEnv *env, jclass cls, jobject a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/CompoundsNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "Rerender", "(Lru/welverix/util/SearchResults;)Lru/welverix/util/SearchResults;");
	if (m == NULL) return NULL;
	return (jobject)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_RenderCompoundForTTS(JNIEnv *env, jclass cls, jint a0, jint a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/CompoundsNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderCompoundForTTS", "(II)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jintArray JNICALL Java_ru_welverix_Compounds_GetTangoSet(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/CompoundsNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetTangoSet", "()[I");
	if (m == NULL) return NULL;
	return (jintArray)(*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT jlong JNICALL Java_ru_welverix_Compounds_GetHash(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/CompoundsNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetHash", "(I)J");
	if (m == NULL) return 0;
	return (*env)->CallStaticLongMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Compounds_RenderHashes(JNIEnv *env, jclass cls, jlongArray a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/CompoundsNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderHashes", "([J)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jint JNICALL Java_ru_welverix_Compounds_KanjiPreview(JNIEnv *env, jclass cls, jboolean a0, jshort a1, jshort a2, jshort a3, jshort a4, jintArray a5)
{
	jclass c = (*env)->FindClass(env, "nativestub/CompoundsNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "KanjiPreview", "(ZSSSS[I)I");
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, c, m, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_ru_welverix_Compounds_TextPreview(JNIEnv *env, jclass cls, jstring a0, jbyteArray a1, jintArray a2)
{
	jclass c = (*env)->FindClass(env, "nativestub/CompoundsNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "TextPreview", "(Ljava/lang/String;[B[I)I");
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, c, m, a0, a1, a2);
}

JNIEXPORT jboolean JNICALL Java_ru_welverix_DB_CheckTHash(JNIEnv *env, jclass cls, jlong a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "CheckTHash", "(J)Z");
	if (m == NULL) return 0;
	return (*env)->CallStaticBooleanMethod(env, c, m, a0);
}

JNIEXPORT jshortArray JNICALL Java_ru_welverix_DB_AstralRadicals(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "AstralRadicals", "()[S");
	if (m == NULL) return NULL;
	return (jshortArray)(*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT jint JNICALL Java_ru_welverix_DB_GetKanjiDataMask(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetKanjiDataMask", "(I)I");
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_DB_RenderRadical(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderRadical", "(I)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jobjectArray JNICALL Java_ru_welverix_DB_GetDecompositions(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetDecompositions", "(I)[Lru/welverix/RadDecomp;");
	if (m == NULL) return NULL;
	return (jobjectArray)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jobjectArray JNICALL Java_ru_welverix_DB_GetRadicalDecomposition(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetRadicalDecomposition", "(I)[Lru/welverix/RadDecomp;");
	if (m == NULL) return NULL;
	return (jobjectArray)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jshortArray JNICALL Java_ru_welverix_DB_GetUnfolds(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetUnfolds", "(I)[S");
	if (m == NULL) return NULL;
	return (jshortArray)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_DB_GetNick(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetNick", "(I)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_DB_TangoJText(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "TangoJText", "(I)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jint JNICALL Java_ru_welverix_DB_GetRadicalDecompDepth(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetRadicalDecompDepth", "(I)I");
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, c, m, a0);
}

JNIEXPORT void JNICALL Java_ru_welverix_DB_CheckNomer(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "CheckNomer", "(I)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0);
}

JNIEXPORT jint JNICALL Java_ru_welverix_DB_GetRandomKanji(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetRandomKanji", "()I");
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, c, m);
}

JNIEXPORT jboolean JNICALL Java_ru_welverix_DB_HasSODs(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "HasSODs", "(I)Z");
	if (m == NULL) return 0;
	return (*env)->CallStaticBooleanMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_DB_GetKanjiForDrill(JNIEnv *env, jclass cls, jint a0, jint a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetKanjiForDrill", "(II)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jboolean JNICALL Java_ru_welverix_DB_OpenDB(JNIEnv *env, jclass cls, jobject a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "OpenDB", "(Ljava/nio/ByteBuffer;)Z");
	if (m == NULL) return 0;
	return (*env)->CallStaticBooleanMethod(env, c, m, a0);
}

JNIEXPORT jintArray JNICALL Java_ru_welverix_DB_NomerUniMap(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "NomerUniMap", "()[I");
	if (m == NULL) return NULL;
	return (jintArray)(*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT jint JNICALL Java_ru_welverix_DB_GetRadicalGlyphEx(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetRadicalGlyphEx", "(I)I");
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_DB_FetchRadicalName(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "FetchRadicalName", "(I)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_DB_FetchRadicalShortName(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "FetchRadicalShortName", "(I)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT void JNICALL Java_ru_welverix_DB_GetSODInfo(JNIEnv *env, jclass cls, jint a0, jobject a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetSODInfo", "(ILjava/lang/Object;)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0, a1);
}

JNIEXPORT void JNICALL Java_ru_welverix_DB_GetMiscKanjiInfo(JNIEnv *env, jclass cls, jint a0, jobject a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/DBNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetMiscKanjiInfo", "(ILjava/lang/Object;)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0, a1);
}

JNIEXPORT jboolean JNICALL Java_ru_welverix_Decomp_IsBushu(JNIEnv *env, jclass cls, jint a0, jint a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/DecompNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "IsBushu", "(II)Z");
	if (m == NULL) return 0;
	return (*env)->CallStaticBooleanMethod(env, c, m, a0, a1);
}

JNIEXPORT jboolean JNICALL Java_ru_welverix_Decomp_IsPhonetic(JNIEnv *env, jclass cls, jint a0, jint a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/DecompNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "IsPhonetic", "(II)Z");
	if (m == NULL) return 0;
	return (*env)->CallStaticBooleanMethod(env, c, m, a0, a1);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Drill_RenderTango(JNIEnv *env, jclass cls, jlong a0, jboolean a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/DrillNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderTango", "(JZ)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Drill_RenderTangoJText(JNIEnv *env, jclass cls, jlong a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/DrillNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderTangoJText", "(J)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Entry_RenderCompound(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderCompound", "(I)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Entry_CompoundJText(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "CompoundJText", "(I)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Entry_FetchRender(JNIEnv *env, jclass cls, jint a0, jstring a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "FetchRender", "(ILjava/lang/String;)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Entry_RenderKunForTTS(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderKunForTTS", "(III)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1, a2);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Entry_RenderCompoundForTTS(JNIEnv *env, jclass cls, jint a0, jint a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderCompoundForTTS", "(II)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Entry_RenderCompoundEntryForTTS(JNIEnv *env, jclass cls, jint a0, jint a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderCompoundEntryForTTS", "(II)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jlong JNICALL Java_ru_welverix_Entry_THash(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "THash", "(I)J");
	if (m == NULL) return 0;
	return (*env)->CallStaticLongMethod(env, c, m, a0);
}

JNIEXPORT jint JNICALL Java_ru_welverix_Entry_TOffset(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "TOffset", "(I)I");
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, c, m, a0);
}

JNIEXPORT jint JNICALL Java_ru_welverix_Entry_ResolveTOffset(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "ResolveTOffset", "(I)I");
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_EntryLightDlg_RenderTango(JNIEnv *env, jclass cls, jlong a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryLightDlgNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderTango", "(J)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_EntryLightDlg_RenderEntry(JNIEnv *env, jclass cls, jint a0, jstring a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryLightDlgNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderEntry", "(ILjava/lang/String;)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_EntryLightDlg_RerenderTango(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryLightDlgNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RerenderTango", "()Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_EntryLightDlg_RerenderEntry(JNIEnv *env, jclass cls, jint a0, jstring a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryLightDlgNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RerenderEntry", "(ILjava/lang/String;)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_EntryLightDlg_RenderCompoundForTTS(JNIEnv *env, jclass cls, jint a0, jint a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryLightDlgNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderCompoundForTTS", "(II)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_EntryLightDlg_RenderKanjiCompoundForTTS(JNIEnv *env, jclass cls, jint a0, jint a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryLightDlgNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderKanjiCompoundForTTS", "(II)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_EntryLightDlg_RenderKunForTTS(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2)
{
	jclass c = (*env)->FindClass(env, "nativestub/EntryLightDlgNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderKunForTTS", "(III)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1, a2);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_FlashCardsDlg_Render(JNIEnv *env, jclass cls, jint a0, jlong a1, jint a2, jobject a3)
{
	jclass c = (*env)->FindClass(env, "nativestub/FlashCardsDlgNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "Render", "(IJILjava/lang/Object;)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1, a2, a3);
}

JNIEXPORT jobjectArray JNICALL Java_ru_welverix_Groups_RenderTango(JNIEnv *env, jclass cls, jlong a0, jint a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/GroupsNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderTango", "(JI)[Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jobjectArray)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT void JNICALL Java_ru_welverix_InAppLicenseInitiate_Ac(JNIEnv *env, jclass cls, jstring a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/InAppLicenseInitiateNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "Ac", "(Ljava/lang/String;)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_InAppLicenseInitiate_PL(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/InAppLicenseInitiateNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "PL", "()Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_ru_welverix_InAppNeedEmail_E(JNIEnv *env, jclass cls, jstring a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/InAppNeedEmailNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "E", "(Ljava/lang/String;)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_InAppNeedEmail_PL(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/InAppNeedEmailNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "PL", "()Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_LearnKanjiProv_RenderTango(JNIEnv *env, jclass cls, jlong a0, jboolean a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/LearnKanjiProvNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderTango", "(JZ)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_LearnKanjiProv_RenderTangoJText(JNIEnv *env, jclass cls, jlong a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/LearnKanjiProvNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderTangoJText", "(J)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jobject JNICALL Java_ru_welverix_Lookup_Search(JNIEnv *env, jclass cls, jstring a0, jobject a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/LookupNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "Search", "(Ljava/lang/String;Lru/welverix/util/SearchResults;)Lru/welverix/util/SearchResults;");
	if (m == NULL) return NULL;
	return (jobject)(*env)->CallStaticObjectMethod(env, c, m, a0, a1);
}

JNIEXPORT jobjectArray JNICALL Java_ru_welverix_Lookup_RenderKanji(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/LookupNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderKanji", "(I)[Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jobjectArray)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jlong JNICALL Java_ru_welverix_Lookup_THash(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/LookupNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "THash", "(I)J");
	if (m == NULL) return 0;
	return (*env)->CallStaticLongMethod(env, c, m, a0);
}

JNIEXPORT void JNICALL Java_ru_welverix_Main_SetConcise(JNIEnv *env, jclass cls, jboolean a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/MainNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "SetConcise", "(Z)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0);
}

JNIEXPORT void JNICALL Java_ru_welverix_Main_SetLogger(JNIEnv *env, jclass cls, jboolean a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/MainNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "SetLogger", "(Z)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0);
}

JNIEXPORT void JNICALL Java_ru_welverix_MenuView_GetMenuIDs(JNIEnv *env, jclass cls, jobjectArray a0, jshortArray a1, jobjectArray a2, jintArray a3)
{
	jclass c = (*env)->FindClass(env, "nativestub/MenuViewNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetMenuIDs", "([[S[S[Ljava/lang/Object;[I)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_SetBreak(JNIEnv *env, jclass cls, jboolean a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/PadThreadNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "SetBreak", "(Z)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0);
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_PadRestore(JNIEnv *env, jclass cls, jintArray a0, jintArray a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/PadThreadNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "PadRestore", "([I[I)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0, a1);
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_PadReset(JNIEnv *env, jclass cls, jint a0, jint a1, jboolean a2)
{
	jclass c = (*env)->FindClass(env, "nativestub/PadThreadNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "PadReset", "(IIZ)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0, a1, a2);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_PadThread_PadSaveWorksheet(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/PadThreadNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "PadSaveWorksheet", "()Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_PadThread_GetWksm(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/PadThreadNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetWksm", "()Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_AddStroke(JNIEnv *env, jclass cls, jintArray a0, jobject a1, jboolean a2)
{
	jclass c = (*env)->FindClass(env, "nativestub/PadThreadNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "AddStroke", "([ILru/welverix/PadThread$Results;Z)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_ClearLast(JNIEnv *env, jclass cls, jobject a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/PadThreadNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "ClearLast", "(Lru/welverix/PadThread$Results;)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0);
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_Erase(JNIEnv *env, jclass cls, jintArray a0, jobject a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/PadThreadNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "Erase", "([ILru/welverix/PadThread$Results;)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0, a1);
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_Init(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2)
{
	jclass c = (*env)->FindClass(env, "nativestub/PadThreadNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "Init", "(III)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_ru_welverix_PadThread_Debug(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/PadThreadNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "Debug", "()V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT jobjectArray JNICALL Java_ru_welverix_Results_RenderCompound(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/ResultsNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RenderCompound", "(I)[Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jobjectArray)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jintArray JNICALL Java_ru_welverix_Results_Offsets(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/ResultsNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "Offsets", "()[I");
	if (m == NULL) return NULL;
	return (jintArray)(*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_ru_welverix_Results_RestoreOffsets(JNIEnv *env, jclass cls, jintArray a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/ResultsNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "RestoreOffsets", "([I)V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m, a0);
}

JNIEXPORT void JNICALL Java_ru_welverix_Search_NativeDebug(JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, "nativestub/SearchNative");
	if (c == NULL) return;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "NativeDebug", "()V");
	if (m == NULL) return;
	(*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT jintArray JNICALL Java_ru_welverix_Search_KanjiSearch(JNIEnv *env, jclass cls, jstring a0, jbyteArray a1, jintArray a2, jint a3, jboolean a4, jboolean a5, jboolean a6, jint a7, jboolean a8, jboolean a9)
{
	jclass c = (*env)->FindClass(env, "nativestub/SearchNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "KanjiSearch", "(Ljava/lang/String;[B[IIZZZIZZ)[I");
	if (m == NULL) return NULL;
	return (jintArray)(*env)->CallStaticObjectMethod(env, c, m, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
}

JNIEXPORT jint JNICALL Java_ru_welverix_Search_KanjiSearchPreview(JNIEnv *env, jclass cls, jstring a0, jbyteArray a1, jintArray a2, jint a3, jboolean a4, jboolean a5, jboolean a6, jint a7, jboolean a8, jboolean a9, jintArray a10)
{
	jclass c = (*env)->FindClass(env, "nativestub/SearchNative");
	if (c == NULL) return 0;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "KanjiSearchPreview", "(Ljava/lang/String;[B[IIZZZIZZ[I)I");
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, c, m, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
}

JNIEXPORT jintArray JNICALL Java_ru_welverix_Search_KanjiSearchMeaningFallback(JNIEnv *env, jclass cls, jstring a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/SearchNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "KanjiSearchMeaningFallback", "(Ljava/lang/String;)[I");
	if (m == NULL) return NULL;
	return (jintArray)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jintArray JNICALL Java_ru_welverix_Search_TangoSearch(JNIEnv *env, jclass cls, jstring a0, jbyteArray a1, jintArray a2)
{
	jclass c = (*env)->FindClass(env, "nativestub/SearchNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "TangoSearch", "(Ljava/lang/String;[B[I)[I");
	if (m == NULL) return NULL;
	return (jintArray)(*env)->CallStaticObjectMethod(env, c, m, a0, a1, a2);
}

JNIEXPORT jintArray JNICALL Java_ru_welverix_Search_SearchWithKanji(JNIEnv *env, jclass cls, jstring a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/SearchNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "SearchWithKanji", "(Ljava/lang/String;)[I");
	if (m == NULL) return NULL;
	return (jintArray)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jshortArray JNICALL Java_ru_welverix_Search_GetRadicalCollapseSet(JNIEnv *env, jclass cls, jshort a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/SearchNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetRadicalCollapseSet", "(S)[S");
	if (m == NULL) return NULL;
	return (jshortArray)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Search_DecodeKanaPartDesc(JNIEnv *env, jclass cls, jint a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/SearchNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "DecodeKanaPartDesc", "(I)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_Search_DecodeAlmostKana(JNIEnv *env, jclass cls, jchar a0)
{
	jclass c = (*env)->FindClass(env, "nativestub/SearchNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "DecodeAlmostKana", "(C)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a0);
}

JNIEXPORT jstring JNICALL Java_ru_welverix_StrokesDlg_LoadGIF(JNIEnv *env, jobject self, jstring a0, jboolean a1)
{
	jclass c = (*env)->FindClass(env, "nativestub/StrokesDlgNative");
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "LoadGIF", "(Ljava/lang/Object;Ljava/lang/String;Z)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, c, m, self, a0, a1);
}
