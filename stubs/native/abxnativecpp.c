/*
 * Stands in for libabxnativecpp, the app's native image library, which cannot be had.
 *
 * com.evvonix.crop.AbxNativeCPPWrapper loads it with System.loadLibrary("abxnativecpp"). This
 * library binds the natives the app calls and hands each one on, with the same arguments, to the
 * static method of the same name in abxnativecpp.ImageWork (stubs/java), which does the image work
 * with the JDK's imaging. The class is looked up through the wrapper's own class loader, so it
 * also works inside Robolectric's sandbox.
 *
 * The hidden-string natives (inte, getinte, getU, getP) keep and give nothing.
 *
 * Built by the Maven build (see pom.xml) with gcc and the JDK's include/ and include/linux/ into
 * ${project.build.directory}/native/libabxnativecpp.so.
 */
#include <jni.h>

#define WORK "abxnativecpp/ImageWork"

static jclass work_class(JNIEnv *env, jclass wrapper)
{
	/* FindClass from a native method uses the class loader of the class that declares it */
	(void) wrapper;
	return (*env)->FindClass(env, WORK);
}

static jmethodID work_method(JNIEnv *env, jclass wrapper, jclass *cls, const char *name, const char *sig)
{
	*cls = work_class(env, wrapper);
	if (*cls == NULL)
		return NULL;
	return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define CALL_VOID(name, sig, ...) \
	jclass c; \
	jmethodID m = work_method(env, wrapper, &c, name, sig); \
	if (m != NULL) \
		(*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__)

#define CALL_INT(name, sig, ...) \
	jclass c; \
	jmethodID m = work_method(env, wrapper, &c, name, sig); \
	if (m == NULL) \
		return 0; \
	return (*env)->CallStaticIntMethod(env, c, m, ##__VA_ARGS__)

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_evvonix_crop_AbxNativeCPPWrapper_##name

/* crop: load, detect, warp */

NATIVE(void, abxCropInit)(JNIEnv *env, jclass wrapper, jstring path, jint flags, jintArray out, jint rotation)
{
	CALL_VOID("abxCropInit", "(Ljava/lang/String;I[II)V", path, flags, out, rotation);
}

NATIVE(jint, abxCropImage)(JNIEnv *env, jclass wrapper, jstring path, jint x0, jint y0, jint x1, jint y1,
		jint x2, jint y2, jint x3, jint y3, jint width, jint height)
{
	CALL_INT("abxCropImage", "(Ljava/lang/String;IIIIIIIIII)I", path, x0, y0, x1, y1, x2, y2, x3, y3, width, height);
}

NATIVE(jint, abxCropEnd)(JNIEnv *env, jclass wrapper)
{
	CALL_INT("abxCropEnd", "()I");
}

NATIVE(void, abxFindPaper)(JNIEnv *env, jclass wrapper, jintArray rect)
{
	CALL_VOID("abxFindPaper", "([I)V", rect);
}

NATIVE(void, abxFindPaperV2)(JNIEnv *env, jclass wrapper, jintArray rect, jint flags)
{
	CALL_VOID("abxFindPaperV2", "([II)V", rect, flags);
}

NATIVE(void, abxChangeCounterCWOrientation)(JNIEnv *env, jclass wrapper, jint rotation)
{
	CALL_VOID("abxChangeCounterCWOrientation", "(I)V", rotation);
}

/* camera preview */

NATIVE(void, abxFindPaperOnCameraPreviewAllow)(JNIEnv *env, jclass wrapper)
{
	CALL_VOID("abxFindPaperOnCameraPreviewAllow", "()V");
}

NATIVE(void, abxFindPaperOnCameraPreviewDisallow)(JNIEnv *env, jclass wrapper)
{
	CALL_VOID("abxFindPaperOnCameraPreviewDisallow", "()V");
}

NATIVE(void, abxFindPaperOnCameraPreview)(JNIEnv *env, jclass wrapper, jintArray rect, jint orientation,
		jbyteArray yuv, jint w, jint h, jint previewWidth, jint videoWidth)
{
	CALL_VOID("abxFindPaperOnCameraPreview", "([II[BIIII)V", rect, orientation, yuv, w, h, previewWidth, videoWidth);
}

/* enhancement */

NATIVE(void, createBlurImage)(JNIEnv *env, jclass wrapper)
{
	CALL_VOID("createBlurImage", "()V");
}

NATIVE(void, normalizeBitmap)(JNIEnv *env, jclass wrapper, jobject dst, jintArray levels, jint r, jint g, jint b,
		jint level)
{
	CALL_VOID("normalizeBitmap", "(Landroid/graphics/Bitmap;[IIIII)V", dst, levels, r, g, b, level);
}

NATIVE(void, colorOptimize)(JNIEnv *env, jclass wrapper, jobject src, jobject dst)
{
	CALL_VOID("colorOptimize", "(Landroid/graphics/Bitmap;Landroid/graphics/Bitmap;)V", src, dst);
}

NATIVE(void, colorOptimizeSource)(JNIEnv *env, jclass wrapper)
{
	CALL_VOID("colorOptimizeSource", "()V");
}

NATIVE(void, grayscaleOptimize)(JNIEnv *env, jclass wrapper, jobject src, jobject dst)
{
	CALL_VOID("grayscaleOptimize", "(Landroid/graphics/Bitmap;Landroid/graphics/Bitmap;)V", src, dst);
}

NATIVE(void, grayscaleOptimizeSource)(JNIEnv *env, jclass wrapper)
{
	CALL_VOID("grayscaleOptimizeSource", "()V");
}

NATIVE(void, saveSrcMat2File)(JNIEnv *env, jclass wrapper, jstring path, jint quality, jint resolution)
{
	CALL_VOID("saveSrcMat2File", "(Ljava/lang/String;II)V", path, quality, resolution);
}

NATIVE(void, addWatermark)(JNIEnv *env, jclass wrapper, jstring in, jstring stamp, jstring out, jint quality)
{
	CALL_VOID("addWatermark", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", in, stamp, out, quality);
}

/* eraser */

NATIVE(void, abxOpenBitmap)(JNIEnv *env, jclass wrapper, jstring path)
{
	CALL_VOID("abxOpenBitmap", "(Ljava/lang/String;)V", path);
}

NATIVE(void, abxCloseBitmap)(JNIEnv *env, jclass wrapper, jstring path)
{
	CALL_VOID("abxCloseBitmap", "(Ljava/lang/String;)V", path);
}

NATIVE(void, abxDrawPoly)(JNIEnv *env, jclass wrapper, jintArray pts, jint n, jint r, jint g, jint b)
{
	CALL_VOID("abxDrawPoly", "([IIIII)V", pts, n, r, g, b);
}

/* hidden strings: none is reproduced */

NATIVE(void, inte)(JNIEnv *env, jclass wrapper, jstring apkPath)
{
	(void) env;
	(void) wrapper;
	(void) apkPath;
}

NATIVE(jstring, getinte)(JNIEnv *env, jclass wrapper)
{
	(void) wrapper;
	return (*env)->NewStringUTF(env, "");
}

NATIVE(jstring, getU)(JNIEnv *env, jclass wrapper, jstring user)
{
	(void) wrapper;
	(void) user;
	return (*env)->NewStringUTF(env, "");
}

NATIVE(jstring, getP)(JNIEnv *env, jclass wrapper, jint count, jstring version)
{
	(void) wrapper;
	(void) count;
	(void) version;
	return (*env)->NewStringUTF(env, "");
}
