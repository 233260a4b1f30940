/*
 * Stand-in for the maker's native JPEG library (LorratecJPEG.dll) that lorratec.em.image.codecJPEG8 loads from
 * localJPEG8Library: baseline JPEG coding of 8-bit grey images with Debian's libjpeg (libjpeg62-turbo).
 * internalCompress codes the field image (width x height bytes) at the field quality into compressedStream;
 * internalDecompress decodes compressedStream into image. On failure errorMessage tells why.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux LorratecJPEG.c -ljpeg -o libLorratecJPEG.so
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>

static void setError(JNIEnv *env, jobject self, const char *message)
{
	jclass c = (*env)->GetObjectClass(env, self);
	(*env)->SetObjectField(env, self, (*env)->GetFieldID(env, c, "errorMessage", "Ljava/lang/String;"), (*env)->NewStringUTF(env, message));
}

static jint getInt(JNIEnv *env, jobject self, const char *name)
{
	return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I"));
}

JNIEXPORT jboolean JNICALL Java_lorratec_em_image_codecJPEG8_internalCompress(JNIEnv *env, jobject self)
{
	jclass c = (*env)->GetObjectClass(env, self);
	jbyteArray image = (jbyteArray)(*env)->GetObjectField(env, self, (*env)->GetFieldID(env, c, "image", "[B"));
	jint width = getInt(env, self, "width"), height = getInt(env, self, "height"), quality = getInt(env, self, "quality");
	if (image == NULL || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, image) < width * height) {
		setError(env, self, "no image of the given size to compress");
		return JNI_FALSE;
	}
	struct jpeg_compress_struct cinfo;
	struct jpeg_error_mgr jerr;
	unsigned char *out = NULL;
	unsigned long outSize = 0;
	cinfo.err = jpeg_std_error(&jerr);
	jpeg_create_compress(&cinfo);
	jpeg_mem_dest(&cinfo, &out, &outSize);
	cinfo.image_width = width;
	cinfo.image_height = height;
	cinfo.input_components = 1;
	cinfo.in_color_space = JCS_GRAYSCALE;
	jpeg_set_defaults(&cinfo);
	jpeg_set_quality(&cinfo, quality, TRUE);
	jpeg_start_compress(&cinfo, TRUE);
	jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
	while (cinfo.next_scanline < cinfo.image_height) {
		JSAMPROW row = (JSAMPROW)(pixels + cinfo.next_scanline * width);
		jpeg_write_scanlines(&cinfo, &row, 1);
	}
	jpeg_finish_compress(&cinfo);
	(*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
	jbyteArray stream = (*env)->NewByteArray(env, outSize);
	(*env)->SetByteArrayRegion(env, stream, 0, outSize, (jbyte *)out);
	(*env)->SetObjectField(env, self, (*env)->GetFieldID(env, c, "compressedStream", "[B"), stream);
	jpeg_destroy_compress(&cinfo);
	free(out);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_lorratec_em_image_codecJPEG8_internalDecompress(JNIEnv *env, jobject self)
{
	jclass c = (*env)->GetObjectClass(env, self);
	jbyteArray stream = (jbyteArray)(*env)->GetObjectField(env, self, (*env)->GetFieldID(env, c, "compressedStream", "[B"));
	jsize size = (*env)->GetArrayLength(env, stream);
	jbyte *in = (*env)->GetByteArrayElements(env, stream, NULL);
	struct jpeg_decompress_struct dinfo;
	struct jpeg_error_mgr jerr;
	dinfo.err = jpeg_std_error(&jerr);
	jpeg_create_decompress(&dinfo);
	jpeg_mem_src(&dinfo, (unsigned char *)in, size);
	if (jpeg_read_header(&dinfo, TRUE) != JPEG_HEADER_OK) {
		jpeg_destroy_decompress(&dinfo);
		(*env)->ReleaseByteArrayElements(env, stream, in, JNI_ABORT);
		setError(env, self, "not a JPEG stream");
		return JNI_FALSE;
	}
	dinfo.out_color_space = JCS_GRAYSCALE;
	jpeg_start_decompress(&dinfo);
	jint width = dinfo.output_width, height = dinfo.output_height;
	jbyteArray image = (*env)->NewByteArray(env, width * height);
	jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
	while (dinfo.output_scanline < dinfo.output_height) {
		JSAMPROW row = (JSAMPROW)(pixels + dinfo.output_scanline * width);
		jpeg_read_scanlines(&dinfo, &row, 1);
	}
	jpeg_finish_decompress(&dinfo);
	jpeg_destroy_decompress(&dinfo);
	(*env)->ReleaseByteArrayElements(env, image, pixels, 0);
	(*env)->ReleaseByteArrayElements(env, stream, in, JNI_ABORT);
	(*env)->SetObjectField(env, self, (*env)->GetFieldID(env, c, "image", "[B"), image);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "width", "I"), width);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "height", "I"), height);
	return JNI_TRUE;
}
