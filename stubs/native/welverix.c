/* Stand-in for the native library "welverix" (not in the project): every native of ru.welverix
 * forwards to the static method of the same name in nativestub.<Class>Native (stubs/nativestub);
 * an instance native passes its object first. One line per native declaration. */
#include <jni.h>

/* The static method name (signature sig) of class cls in *c, or NULL */
static jmethodID Find(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *c)
{
	*c = (*env)->FindClass(env, cls);
	return *c == NULL ? NULL : (*env)->GetStaticMethodID(env, *c, name, sig);
}

/* R: return type, Z: the value returned when the method is missing, K: CallStatic<K>Method,
 * C and N: class and method, S: signature, P: parameters, A: arguments of the call */
#define FWD(R, Z, K, C, N, S, P, A) \
	JNIEXPORT R JNICALL Java_ru_welverix_##C##_##N P \
	{ \
		jclass c; \
		jmethodID m = Find(env, "nativestub/" #C "Native", #N, S, &c); \
		return m == NULL ? Z : (R)(*env)->CallStatic##K##Method A; \
	}

#define FWDV(C, N, S, P, A) \
	JNIEXPORT void JNICALL Java_ru_welverix_##C##_##N P \
	{ \
		jclass c; \
		jmethodID m = Find(env, "nativestub/" #C "Native", #N, S, &c); \
		if (m != NULL) \
			(*env)->CallStaticVoidMethod A; \
	}

FWD(jint, 0, Int, App, CPUType, "()I", (JNIEnv *env, jclass cls), (env, c, m))
FWDV(App, NativeStartup, "(Lru/welverix/App;Ljava/lang/String;II)V", (JNIEnv *env, jobject self, jstring a0, jint a1, jint a2), (env, c, m, self, a0, a1, a2))
FWDV(App, SetPrefs, "(IIZZIIZ)V", (JNIEnv *env, jclass cls, jint a0, jint a1, jboolean a2, jboolean a3, jint a4, jint a5, jboolean a6), (env, c, m, a0, a1, a2, a3, a4, a5, a6))
FWDV(App, SetGlobalCrashState, "(Ljava/lang/String;)V", (JNIEnv *env, jclass cls, jstring a0), (env, c, m, a0))
FWD(jstring, NULL, Object, App, GetGlobalCrashState, "()Ljava/lang/String;", (JNIEnv *env, jclass cls), (env, c, m))
FWD(jboolean, 0, Boolean, App, NoteSection, "(ILjava/lang/String;Ljava/lang/String;)Z", (JNIEnv *env, jclass cls, jint a0, jstring a1, jstring a2), (env, c, m, a0, a1, a2))
FWDV(App, NativeCrash, "()V", (JNIEnv *env, jclass cls), (env, c, m))
FWD(jlong, 0, Long, App, SetDeviceTag, "([B)J", (JNIEnv *env, jclass cls, jbyteArray a0), (env, c, m, a0))
FWD(jstring, NULL, Object, Compounds, LoadOne, "(I)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jobject, NULL, Object, Compounds, RenderTangoSet, "([ILru/welverix/util/SearchResults;)Lru/welverix/util/SearchResults;", (JNIEnv *env, jclass cls, jintArray a0, jobject a1), (env, c, m, a0, a1))
FWD(jstring, NULL, Object, Compounds, RenderOne, "(JZ)Ljava/lang/String;", (JNIEnv *env, jclass cls, jlong a0, jboolean a1), (env, c, m, a0, a1))
FWD(jstring, NULL, Object, Compounds, RenderTOffset, "(IZ)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0, jboolean a1), (env, c, m, a0, a1))
FWD(jobject, NULL, Object, Compounds, SearchByKanji, "([SIZILru/welverix/util/SearchResults;)Lru/welverix/util/SearchResults;", (JNIEnv *env, jclass cls, jshortArray a0, jint a1, jboolean a2, jint a3, jobject a4), (env, c, m, a0, a1, a2, a3, a4))
FWD(jobject, NULL, Object, Compounds, SearchByText, "(Ljava/lang/String;[BLru/welverix/util/SearchResults;)Lru/welverix/util/SearchResults;", (JNIEnv *env, jclass cls, jstring a0, jbyteArray a1, jobject a2), (env, c, m, a0, a1, a2))
FWD(jobject, NULL, Object, Compounds, Rerender, "(Lru/welverix/util/SearchResults;)Lru/welverix/util/SearchResults;", (JNIEnv *env, jclass cls, jobject a0), (env, c, m, a0))
FWD(jstring, NULL, Object, Compounds, RenderCompoundForTTS, "(II)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0, jint a1), (env, c, m, a0, a1))
FWD(jintArray, NULL, Object, Compounds, GetTangoSet, "()[I", (JNIEnv *env, jclass cls), (env, c, m))
FWD(jlong, 0, Long, Compounds, GetHash, "(I)J", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jstring, NULL, Object, Compounds, RenderHashes, "([J)Ljava/lang/String;", (JNIEnv *env, jclass cls, jlongArray a0), (env, c, m, a0))
FWD(jint, 0, Int, Compounds, KanjiPreview, "(ZSSSS[I)I", (JNIEnv *env, jclass cls, jboolean a0, jshort a1, jshort a2, jshort a3, jshort a4, jintArray a5), (env, c, m, a0, a1, a2, a3, a4, a5))
FWD(jint, 0, Int, Compounds, TextPreview, "(Ljava/lang/String;[B[I)I", (JNIEnv *env, jclass cls, jstring a0, jbyteArray a1, jintArray a2), (env, c, m, a0, a1, a2))
FWD(jboolean, 0, Boolean, DB, CheckTHash, "(J)Z", (JNIEnv *env, jclass cls, jlong a0), (env, c, m, a0))
FWD(jshortArray, NULL, Object, DB, AstralRadicals, "()[S", (JNIEnv *env, jclass cls), (env, c, m))
FWD(jint, 0, Int, DB, GetKanjiDataMask, "(I)I", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jstring, NULL, Object, DB, RenderRadical, "(I)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jobjectArray, NULL, Object, DB, GetDecompositions, "(I)[Lru/welverix/RadDecomp;", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jobjectArray, NULL, Object, DB, GetRadicalDecomposition, "(I)[Lru/welverix/RadDecomp;", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jshortArray, NULL, Object, DB, GetUnfolds, "(I)[S", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jstring, NULL, Object, DB, GetNick, "(I)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jstring, NULL, Object, DB, TangoJText, "(I)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jint, 0, Int, DB, GetRadicalDecompDepth, "(I)I", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWDV(DB, CheckNomer, "(I)V", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jint, 0, Int, DB, GetRandomKanji, "()I", (JNIEnv *env, jclass cls), (env, c, m))
FWD(jboolean, 0, Boolean, DB, HasSODs, "(I)Z", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jstring, NULL, Object, DB, GetKanjiForDrill, "(II)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0, jint a1), (env, c, m, a0, a1))
FWD(jboolean, 0, Boolean, DB, OpenDB, "(Ljava/nio/ByteBuffer;)Z", (JNIEnv *env, jclass cls, jobject a0), (env, c, m, a0))
FWD(jintArray, NULL, Object, DB, NomerUniMap, "()[I", (JNIEnv *env, jclass cls), (env, c, m))
FWD(jint, 0, Int, DB, GetRadicalGlyphEx, "(I)I", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jstring, NULL, Object, DB, FetchRadicalName, "(I)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jstring, NULL, Object, DB, FetchRadicalShortName, "(I)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWDV(DB, GetSODInfo, "(ILjava/lang/Object;)V", (JNIEnv *env, jclass cls, jint a0, jobject a1), (env, c, m, a0, a1))
FWDV(DB, GetMiscKanjiInfo, "(ILjava/lang/Object;)V", (JNIEnv *env, jclass cls, jint a0, jobject a1), (env, c, m, a0, a1))
FWD(jboolean, 0, Boolean, Decomp, IsBushu, "(II)Z", (JNIEnv *env, jclass cls, jint a0, jint a1), (env, c, m, a0, a1))
FWD(jboolean, 0, Boolean, Decomp, IsPhonetic, "(II)Z", (JNIEnv *env, jclass cls, jint a0, jint a1), (env, c, m, a0, a1))
FWD(jstring, NULL, Object, Drill, RenderTango, "(JZ)Ljava/lang/String;", (JNIEnv *env, jclass cls, jlong a0, jboolean a1), (env, c, m, a0, a1))
FWD(jstring, NULL, Object, Drill, RenderTangoJText, "(J)Ljava/lang/String;", (JNIEnv *env, jclass cls, jlong a0), (env, c, m, a0))
FWD(jstring, NULL, Object, Entry, RenderCompound, "(I)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jstring, NULL, Object, Entry, CompoundJText, "(I)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jstring, NULL, Object, Entry, FetchRender, "(ILjava/lang/String;)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0, jstring a1), (env, c, m, a0, a1))
FWD(jstring, NULL, Object, Entry, RenderKunForTTS, "(III)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0, jint a1, jint a2), (env, c, m, a0, a1, a2))
FWD(jstring, NULL, Object, Entry, RenderCompoundForTTS, "(II)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0, jint a1), (env, c, m, a0, a1))
FWD(jstring, NULL, Object, Entry, RenderCompoundEntryForTTS, "(II)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0, jint a1), (env, c, m, a0, a1))
FWD(jlong, 0, Long, Entry, THash, "(I)J", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jint, 0, Int, Entry, TOffset, "(I)I", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jint, 0, Int, Entry, ResolveTOffset, "(I)I", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jstring, NULL, Object, EntryLightDlg, RenderTango, "(J)Ljava/lang/String;", (JNIEnv *env, jclass cls, jlong a0), (env, c, m, a0))
FWD(jstring, NULL, Object, EntryLightDlg, RenderEntry, "(ILjava/lang/String;)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0, jstring a1), (env, c, m, a0, a1))
FWD(jstring, NULL, Object, EntryLightDlg, RerenderTango, "()Ljava/lang/String;", (JNIEnv *env, jclass cls), (env, c, m))
FWD(jstring, NULL, Object, EntryLightDlg, RerenderEntry, "(ILjava/lang/String;)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0, jstring a1), (env, c, m, a0, a1))
FWD(jstring, NULL, Object, EntryLightDlg, RenderCompoundForTTS, "(II)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0, jint a1), (env, c, m, a0, a1))
FWD(jstring, NULL, Object, EntryLightDlg, RenderKanjiCompoundForTTS, "(II)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0, jint a1), (env, c, m, a0, a1))
FWD(jstring, NULL, Object, EntryLightDlg, RenderKunForTTS, "(III)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0, jint a1, jint a2), (env, c, m, a0, a1, a2))
FWD(jstring, NULL, Object, FlashCardsDlg, Render, "(IJILjava/lang/Object;)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0, jlong a1, jint a2, jobject a3), (env, c, m, a0, a1, a2, a3))
FWD(jobjectArray, NULL, Object, Groups, RenderTango, "(JI)[Ljava/lang/String;", (JNIEnv *env, jclass cls, jlong a0, jint a1), (env, c, m, a0, a1))
FWDV(InAppLicenseInitiate, Ac, "(Ljava/lang/String;)V", (JNIEnv *env, jclass cls, jstring a0), (env, c, m, a0))
FWD(jstring, NULL, Object, InAppLicenseInitiate, PL, "()Ljava/lang/String;", (JNIEnv *env, jclass cls), (env, c, m))
FWDV(InAppNeedEmail, E, "(Ljava/lang/String;)V", (JNIEnv *env, jclass cls, jstring a0), (env, c, m, a0))
FWD(jstring, NULL, Object, InAppNeedEmail, PL, "()Ljava/lang/String;", (JNIEnv *env, jclass cls), (env, c, m))
FWD(jstring, NULL, Object, LearnKanjiProv, RenderTango, "(JZ)Ljava/lang/String;", (JNIEnv *env, jclass cls, jlong a0, jboolean a1), (env, c, m, a0, a1))
FWD(jstring, NULL, Object, LearnKanjiProv, RenderTangoJText, "(J)Ljava/lang/String;", (JNIEnv *env, jclass cls, jlong a0), (env, c, m, a0))
FWD(jobject, NULL, Object, Lookup, Search, "(Ljava/lang/String;Lru/welverix/util/SearchResults;)Lru/welverix/util/SearchResults;", (JNIEnv *env, jclass cls, jstring a0, jobject a1), (env, c, m, a0, a1))
FWD(jobjectArray, NULL, Object, Lookup, RenderKanji, "(I)[Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jlong, 0, Long, Lookup, THash, "(I)J", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWDV(Main, SetConcise, "(Z)V", (JNIEnv *env, jclass cls, jboolean a0), (env, c, m, a0))
FWDV(Main, SetLogger, "(Z)V", (JNIEnv *env, jclass cls, jboolean a0), (env, c, m, a0))
FWDV(MenuView, GetMenuIDs, "([[S[S[Ljava/lang/Object;[I)V", (JNIEnv *env, jclass cls, jobjectArray a0, jshortArray a1, jobjectArray a2, jintArray a3), (env, c, m, a0, a1, a2, a3))
FWDV(PadThread, SetBreak, "(Z)V", (JNIEnv *env, jclass cls, jboolean a0), (env, c, m, a0))
FWDV(PadThread, PadRestore, "([I[I)V", (JNIEnv *env, jclass cls, jintArray a0, jintArray a1), (env, c, m, a0, a1))
FWDV(PadThread, PadReset, "(IIZ)V", (JNIEnv *env, jclass cls, jint a0, jint a1, jboolean a2), (env, c, m, a0, a1, a2))
FWD(jstring, NULL, Object, PadThread, PadSaveWorksheet, "()Ljava/lang/String;", (JNIEnv *env, jclass cls), (env, c, m))
FWD(jstring, NULL, Object, PadThread, GetWksm, "()Ljava/lang/String;", (JNIEnv *env, jclass cls), (env, c, m))
FWDV(PadThread, AddStroke, "([ILru/welverix/PadThread$Results;Z)V", (JNIEnv *env, jclass cls, jintArray a0, jobject a1, jboolean a2), (env, c, m, a0, a1, a2))
FWDV(PadThread, ClearLast, "(Lru/welverix/PadThread$Results;)V", (JNIEnv *env, jclass cls, jobject a0), (env, c, m, a0))
FWDV(PadThread, Erase, "([ILru/welverix/PadThread$Results;)V", (JNIEnv *env, jclass cls, jintArray a0, jobject a1), (env, c, m, a0, a1))
FWDV(PadThread, Init, "(III)V", (JNIEnv *env, jclass cls, jint a0, jint a1, jint a2), (env, c, m, a0, a1, a2))
FWDV(PadThread, Debug, "()V", (JNIEnv *env, jclass cls), (env, c, m))
FWD(jobjectArray, NULL, Object, Results, RenderCompound, "(I)[Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jintArray, NULL, Object, Results, Offsets, "()[I", (JNIEnv *env, jclass cls), (env, c, m))
FWDV(Results, RestoreOffsets, "([I)V", (JNIEnv *env, jclass cls, jintArray a0), (env, c, m, a0))
FWDV(Search, NativeDebug, "()V", (JNIEnv *env, jclass cls), (env, c, m))
FWD(jintArray, NULL, Object, Search, KanjiSearch, "(Ljava/lang/String;[B[IIZZZIZZ)[I", (JNIEnv *env, jclass cls, jstring a0, jbyteArray a1, jintArray a2, jint a3, jboolean a4, jboolean a5, jboolean a6, jint a7, jboolean a8, jboolean a9), (env, c, m, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9))
FWD(jint, 0, Int, Search, KanjiSearchPreview, "(Ljava/lang/String;[B[IIZZZIZZ[I)I", (JNIEnv *env, jclass cls, jstring a0, jbyteArray a1, jintArray a2, jint a3, jboolean a4, jboolean a5, jboolean a6, jint a7, jboolean a8, jboolean a9, jintArray a10), (env, c, m, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10))
FWD(jintArray, NULL, Object, Search, KanjiSearchMeaningFallback, "(Ljava/lang/String;)[I", (JNIEnv *env, jclass cls, jstring a0), (env, c, m, a0))
FWD(jintArray, NULL, Object, Search, TangoSearch, "(Ljava/lang/String;[B[I)[I", (JNIEnv *env, jclass cls, jstring a0, jbyteArray a1, jintArray a2), (env, c, m, a0, a1, a2))
FWD(jintArray, NULL, Object, Search, SearchWithKanji, "(Ljava/lang/String;)[I", (JNIEnv *env, jclass cls, jstring a0), (env, c, m, a0))
FWD(jshortArray, NULL, Object, Search, GetRadicalCollapseSet, "(S)[S", (JNIEnv *env, jclass cls, jshort a0), (env, c, m, a0))
FWD(jstring, NULL, Object, Search, DecodeKanaPartDesc, "(I)Ljava/lang/String;", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FWD(jstring, NULL, Object, Search, DecodeAlmostKana, "(C)Ljava/lang/String;", (JNIEnv *env, jclass cls, jchar a0), (env, c, m, a0))
