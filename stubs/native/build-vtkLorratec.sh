#!/bin/bash
# Builds the stand-in of the "vtkLorratec" native library (stubs/native/vtkLorratec.cpp) into
# target/native/libvtkLorratec.so, against Debian's VTK 9 (libvtk9-java; the headers come from
# libvtk9-dev: apt-get install libvtk9-dev, or VTK_INCLUDE=<folder of the vtk-9.1 headers>).
set -e
cd "$(dirname "$0")/../.."
LIBDIR=$(dirname "$(ldconfig -p | grep -m1 'libvtkCommonCore-9.1.so' | sed 's/.*=> //')")
VTK_INCLUDE=${VTK_INCLUDE:-/usr/include/vtk-9.1}
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p target/native
g++ -O2 -shared -fPIC -std=c++11 -I"$VTK_INCLUDE" -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	stubs/native/vtkLorratec.cpp -o target/native/libvtkLorratec.so \
	"$LIBDIR/libvtkJava-9.1.so.1" "$LIBDIR/libvtkIOImage-9.1.so.1" "$LIBDIR/libvtkCommonDataModel-9.1.so.1" \
	"$LIBDIR/libvtkCommonExecutionModel-9.1.so.1" "$LIBDIR/libvtkCommonCore-9.1.so.1"
echo "target/native/libvtkLorratec.so"
