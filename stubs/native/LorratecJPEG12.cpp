/*
 * Stand-in for the maker's native 12-bit JPEG library (LorratecJPEG12.dll) that lorratec.em.image.codecJPEG12 loads
 * from localJPEG12Library: lossy 12-bit JPEG coding of grey images of 9 to 15 bits stored with Debian's dcmtk (libdcmtk-dev).
 * internalCompress codes the field image (short[], width x height) at the field quality into compressedStream, each
 * value shifted right by rightShift, set to the shift that brings the largest value into 12 bits; a negative value is
 * refused. internalDecompress decodes compressedStream into a new image, shifted back left by rightShift.
 * On failure errorMessage tells why.
 * Build: g++ -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux LorratecJPEG12.cpp -ldcmjpeg -lijg12 -ldcmimgle -ldcmdata -loflog -lofstd -o libLorratecJPEG12.so
 */
#include <jni.h>
#include <dcmtk/config/osconfig.h>
#include <dcmtk/dcmjpeg/djcparam.h>
#include <dcmtk/dcmjpeg/djeijg12.h>
#include <dcmtk/dcmjpeg/djdijg12.h>

static void setError(JNIEnv *env, jobject self, const char *message)
{
	jclass c = env->GetObjectClass(self);
	env->SetObjectField(self, env->GetFieldID(c, "errorMessage", "Ljava/lang/String;"), env->NewStringUTF(message));
}

static jint getInt(JNIEnv *env, jobject self, const char *name)
{
	return env->GetIntField(self, env->GetFieldID(env->GetObjectClass(self), name, "I"));
}

static DJCodecParameter parameters()
{
	return DJCodecParameter(ECC_lossyYCbCr, EDC_photometricInterpretation, EUC_default, EPC_default);
}

extern "C" JNIEXPORT jboolean JNICALL Java_lorratec_em_image_codecJPEG12_internalCompress(JNIEnv *env, jobject self)
{
	jclass c = env->GetObjectClass(self);
	jshortArray image = (jshortArray)env->GetObjectField(self, env->GetFieldID(c, "image", "[S"));
	jint width = getInt(env, self, "width"), height = getInt(env, self, "height"), quality = getInt(env, self, "quality");
	if (image == NULL || width <= 0 || height <= 0 || width > 65535 || height > 65535 || env->GetArrayLength(image) < width * height) {
		setError(env, self, "no image of the given size to compress");
		return JNI_FALSE;
	}
	jint size = width * height, max = 0, shift = 0;
	Uint16 *pixels = new Uint16[size];
	env->GetShortArrayRegion(image, 0, size, (jshort *)pixels);
	for (jint i = 0; i < size; i++) {
		if ((jshort)pixels[i] < 0) {
			delete[] pixels;
			setError(env, self, "negative values cannot be coded in 12-bit JPEG");
			return JNI_FALSE;
		}
		if (pixels[i] > max)
			max = pixels[i];
	}
	while ((max >> shift) > 4095)
		shift++;
	for (jint i = 0; i < size; i++)
		pixels[i] >>= shift;
	Uint8 *out = NULL;
	Uint32 length = 0;
	OFCondition result = DJCompressIJG12Bit(parameters(), EJM_sequential, (Uint8)quality).encode((Uint16)width, (Uint16)height, EPI_Monochrome2, 1, pixels, out, length);
	delete[] pixels;
	if (result.bad()) {
		delete[] out;
		setError(env, self, result.text());
		return JNI_FALSE;
	}
	jbyteArray stream = env->NewByteArray(length);
	env->SetByteArrayRegion(stream, 0, length, (jbyte *)out);
	delete[] out;
	env->SetObjectField(self, env->GetFieldID(c, "compressedStream", "[B"), stream);
	env->SetIntField(self, env->GetFieldID(c, "rightShift", "I"), shift);
	return JNI_TRUE;
}

extern "C" JNIEXPORT jboolean JNICALL Java_lorratec_em_image_codecJPEG12_internalDecompress(JNIEnv *env, jobject self)
{
	jclass c = env->GetObjectClass(self);
	jbyteArray stream = (jbyteArray)env->GetObjectField(self, env->GetFieldID(c, "compressedStream", "[B"));
	jint width = getInt(env, self, "width"), height = getInt(env, self, "height"), shift = getInt(env, self, "rightShift");
	if (width <= 0 || height <= 0) {
		setError(env, self, "no image size to decompress into");
		return JNI_FALSE;
	}
	jsize length = env->GetArrayLength(stream);
	Uint8 *in = new Uint8[length];
	env->GetByteArrayRegion(stream, 0, length, (jbyte *)in);
	jint size = width * height;
	Uint16 *pixels = new Uint16[size];
	DJDecompressIJG12Bit decoder(parameters(), OFFalse);
	OFCondition result = decoder.init();
	if (result.good())
		result = decoder.decode(in, length, (Uint8 *)pixels, size * sizeof(Uint16), OFFalse);
	delete[] in;
	if (result.bad()) {
		delete[] pixels;
		setError(env, self, result.text());
		return JNI_FALSE;
	}
	if (shift > 0)
		for (jint i = 0; i < size; i++)
			pixels[i] <<= shift;
	jshortArray image = env->NewShortArray(size);
	env->SetShortArrayRegion(image, 0, size, (jshort *)pixels);
	delete[] pixels;
	env->SetObjectField(self, env->GetFieldID(c, "image", "[S"), image);
	return JNI_TRUE;
}
