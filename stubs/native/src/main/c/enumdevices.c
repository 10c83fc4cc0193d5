/*
 * Stands in for the USB device enumeration library (libEnumDevices64.so): lists the stand-in
 * terminals that are running, from the devices/ entries of the stand-in settings folder, re-read on
 * every call. Rows are "name\thardwareId\tdescription", joined by "\n".
 */
#include <jni.h>
#include "stubsettings.h"

static int add_row(const char *file, const char *name, void *arg)
{
	char *rows = arg, hw[256] = "", desc[256] = "";
	prop_get(file, "hardwareId", hw, sizeof hw);
	prop_get(file, "description", desc, sizeof desc);
	if (strlen(rows) + strlen(name) + strlen(hw) + strlen(desc) + 4 < 65536)
		sprintf(rows + strlen(rows), "%s%s\t%s\t%s", *rows ? "\n" : "", name, hw, desc);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_alnolix_jllt_core_device_DeviceEnumerator_getPluggedDevices(JNIEnv *env, jclass cls)
{
	char *rows = calloc(1, 65536);
	jstring s;
	devices_each(add_row, rows);
	s = (*env)->NewStringUTF(env, rows);
	free(rows);
	return s;
}

JNIEXPORT jint JNICALL Java_com_alnolix_jllt_core_device_DeviceEnumerator_getLibVersion(JNIEnv *env, jclass cls)
{
	return 1;
}
