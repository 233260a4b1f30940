// Stand-in for the "vtkLorratec" native library (the maker's VTK extension, which ships nowhere):
// the native methods of vtk.vtkImageImportLorratec (a slice buffer imported into a vtkImageImport)
// and vtk.vtkGetScalarPointer (the scalars of a vtkImageData as a Java array), on Debian's VTK 9.
// Built by stubs/native/build-vtkLorratec.sh into target/native/libvtkLorratec.so.
#include <jni.h>
#include <cstdlib>
#include <cstring>
#include <map>
#include <mutex>
#include <string>
#include "vtkDataArray.h"
#include "vtkImageData.h"
#include "vtkImageImport.h"
#include "vtkPointData.h"
#include "vtkJavaUtil.h"

namespace
{
struct SliceBuffer
{
  char* data = nullptr;
  size_t sliceBytes = 0;
  int slices = 0;
  int voxelSize = 0;
};

std::mutex buffersLock;
std::map<vtkImageImport*, SliceBuffer> buffers;

vtkImageImport* importOf(JNIEnv* env, jobject obj)
{
  return static_cast<vtkImageImport*>(vtkJavaGetPointerFromObject(env, obj));
}

SliceBuffer* bufferOf(JNIEnv* env, jobject obj)
{
  std::lock_guard<std::mutex> guard(buffersLock);
  auto found = buffers.find(importOf(env, obj));
  return found == buffers.end() ? nullptr : &found->second;
}

char* sliceAt(SliceBuffer* buffer, int slice)
{
  if (buffer == nullptr || buffer->data == nullptr || slice < 0 || slice >= buffer->slices)
  {
    return nullptr;
  }
  return buffer->data + static_cast<size_t>(slice) * buffer->sliceBytes;
}

jint addSlice(JNIEnv* env, jobject obj, jint slice, jarray pixels, size_t elementSize)
{
  char* target = sliceAt(bufferOf(env, obj), slice);
  if (target == nullptr || pixels == nullptr)
  {
    return -1;
  }
  SliceBuffer* buffer = bufferOf(env, obj);
  size_t bytes = static_cast<size_t>(env->GetArrayLength(pixels)) * elementSize;
  if (bytes > buffer->sliceBytes)
  {
    bytes = buffer->sliceBytes;
  }
  void* source = env->GetPrimitiveArrayCritical(pixels, nullptr);
  memcpy(target, source, bytes);
  env->ReleasePrimitiveArrayCritical(pixels, source, JNI_ABORT);
  return 0;
}

// A Java array of the scalar type holding count values copied from data.
jobject javaArray(JNIEnv* env, int vtkType, const void* data, jsize count)
{
  switch (vtkType)
  {
    case VTK_CHAR:
    case VTK_SIGNED_CHAR:
    case VTK_UNSIGNED_CHAR:
    {
      jbyteArray a = env->NewByteArray(count);
      env->SetByteArrayRegion(a, 0, count, static_cast<const jbyte*>(data));
      return a;
    }
    case VTK_SHORT:
    case VTK_UNSIGNED_SHORT:
    {
      jshortArray a = env->NewShortArray(count);
      env->SetShortArrayRegion(a, 0, count, static_cast<const jshort*>(data));
      return a;
    }
    case VTK_INT:
    case VTK_UNSIGNED_INT:
    {
      jintArray a = env->NewIntArray(count);
      env->SetIntArrayRegion(a, 0, count, static_cast<const jint*>(data));
      return a;
    }
    case VTK_FLOAT:
    {
      jfloatArray a = env->NewFloatArray(count);
      env->SetFloatArrayRegion(a, 0, count, static_cast<const jfloat*>(data));
      return a;
    }
    case VTK_DOUBLE:
    {
      jdoubleArray a = env->NewDoubleArray(count);
      env->SetDoubleArrayRegion(a, 0, count, static_cast<const jdouble*>(data));
      return a;
    }
    default:
      return nullptr;
  }
}
}

extern "C"
{
JNIEXPORT jlong JNICALL Java_vtk_vtkImageImportLorratec_VTKInit(JNIEnv*, jobject)
{
  return reinterpret_cast<jlong>(vtkImageImport::New());
}

JNIEXPORT jstring JNICALL Java_vtk_vtkImageImportLorratec_GetClassName_10(JNIEnv* env, jobject)
{
  return env->NewStringUTF("vtkImageImportLorratec");
}

JNIEXPORT jint JNICALL Java_vtk_vtkImageImportLorratec_IsA_11(JNIEnv* env, jobject obj, jstring name)
{
  const char* text = env->GetStringUTFChars(name, nullptr);
  int result = (strcmp(text, "vtkImageImportLorratec") == 0) ? 1 : importOf(env, obj)->IsA(text);
  env->ReleaseStringUTFChars(name, text);
  return result;
}

// Allocates nbZ slices of nbX x nbY voxels of librarySize bytes; -1 when the memory is missing.
JNIEXPORT jint JNICALL Java_vtk_vtkImageImportLorratec_prepareImportBuffer_11234(
  JNIEnv* env, jobject obj, jint nbX, jint nbY, jint nbZ, jint librarySize)
{
  std::lock_guard<std::mutex> guard(buffersLock);
  SliceBuffer& buffer = buffers[importOf(env, obj)];
  free(buffer.data);
  buffer.sliceBytes = static_cast<size_t>(nbX) * nbY * librarySize;
  buffer.slices = nbZ;
  buffer.voxelSize = librarySize;
  buffer.data = static_cast<char*>(calloc(static_cast<size_t>(nbZ), buffer.sliceBytes));
  if (buffer.data == nullptr)
  {
    buffer.slices = 0;
    return -1;
  }
  return 0;
}

JNIEXPORT jint JNICALL Java_vtk_vtkImageImportLorratec_addShortSlice_11234(JNIEnv* env, jobject obj, jint slice, jshortArray pixels)
{
  return addSlice(env, obj, slice, pixels, sizeof(jshort));
}

JNIEXPORT jint JNICALL Java_vtk_vtkImageImportLorratec_addByteSlice_11234(JNIEnv* env, jobject obj, jint slice, jbyteArray pixels)
{
  return addSlice(env, obj, slice, pixels, sizeof(jbyte));
}

JNIEXPORT jint JNICALL Java_vtk_vtkImageImportLorratec_addIntSlice_11234(JNIEnv* env, jobject obj, jint slice, jintArray pixels)
{
  return addSlice(env, obj, slice, pixels, sizeof(jint));
}

// The slice as a Java array of the voxel size (byte, short or int).
JNIEXPORT jobject JNICALL Java_vtk_vtkImageImportLorratec_getSlice(JNIEnv* env, jobject obj, jint slice)
{
  SliceBuffer* buffer = bufferOf(env, obj);
  char* source = sliceAt(buffer, slice);
  if (source == nullptr)
  {
    return nullptr;
  }
  int type = buffer->voxelSize == 1 ? VTK_UNSIGNED_CHAR : (buffer->voxelSize == 2 ? VTK_SHORT : VTK_INT);
  return javaArray(env, type, source, static_cast<jsize>(buffer->sliceBytes / buffer->voxelSize));
}

JNIEXPORT void JNICALL Java_vtk_vtkImageImportLorratec_swapImages_11234(JNIEnv* env, jobject obj, jint slice1, jint slice2)
{
  SliceBuffer* buffer = bufferOf(env, obj);
  char* a = sliceAt(buffer, slice1);
  char* b = sliceAt(buffer, slice2);
  if (a == nullptr || b == nullptr || a == b)
  {
    return;
  }
  for (size_t i = 0; i < buffer->sliceBytes; i++)
  {
    char c = a[i];
    a[i] = b[i];
    b[i] = c;
  }
}

JNIEXPORT void JNICALL Java_vtk_vtkImageImportLorratec_copyImage_11234(JNIEnv* env, jobject obj, jint sliceSource, jint sliceDest)
{
  SliceBuffer* buffer = bufferOf(env, obj);
  char* a = sliceAt(buffer, sliceSource);
  char* b = sliceAt(buffer, sliceDest);
  if (a != nullptr && b != nullptr && a != b)
  {
    memcpy(b, a, buffer->sliceBytes);
  }
}

// Hands the slice buffer to the import (the buffer stays owned here, until cleanMemory).
JNIEXPORT jint JNICALL Java_vtk_vtkImageImportLorratec_importAllSlices_11234(JNIEnv* env, jobject obj, jint)
{
  SliceBuffer* buffer = bufferOf(env, obj);
  if (buffer == nullptr || buffer->data == nullptr)
  {
    return -1;
  }
  importOf(env, obj)->SetImportVoidPointer(buffer->data, 1);
  return 0;
}

JNIEXPORT jint JNICALL Java_vtk_vtkImageImportLorratec_cleanMemory_11234(JNIEnv* env, jobject obj)
{
  vtkImageImport* import = importOf(env, obj);
  std::lock_guard<std::mutex> guard(buffersLock);
  auto found = buffers.find(import);
  if (found == buffers.end())
  {
    return 0;
  }
  import->SetImportVoidPointer(nullptr);
  free(found->second.data);
  buffers.erase(found);
  return 0;
}

// The scalars of the image data as a Java array of their type.
JNIEXPORT jobject JNICALL Java_vtk_vtkGetScalarPointer_getScalarData(JNIEnv* env, jobject, jobject imageData)
{
  if (imageData == nullptr)
  {
    return nullptr;
  }
  vtkImageData* image = static_cast<vtkImageData*>(vtkJavaGetPointerFromObject(env, imageData));
  vtkDataArray* scalars = image->GetPointData()->GetScalars();
  if (scalars == nullptr)
  {
    return nullptr;
  }
  jsize count = static_cast<jsize>(scalars->GetNumberOfTuples() * scalars->GetNumberOfComponents());
  return javaArray(env, scalars->GetDataType(), scalars->GetVoidPointer(0), count);
}
}
