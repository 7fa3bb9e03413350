/*
 * Native part of android_serialport_api.SerialPort: opens a device node, puts the line in raw mode
 * at a baud rate, and works on the descriptor held in the Java object's mFd.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>
#include <sys/ioctl.h>

/*
 * Android names FileDescriptor's int field "descriptor", the JVM "fd". Looked up once, since the
 * reader thread polls checkDataAvailable without pause.
 */
static jfieldID fd_field(JNIEnv *env, jclass cls)
{
	static jfieldID id = NULL;
	if (id == NULL)
	{
		id = (*env)->GetFieldID(env, cls, "descriptor", "I");
		if (id == NULL)
		{
			(*env)->ExceptionClear(env);
			id = (*env)->GetFieldID(env, cls, "fd", "I");
		}
	}
	return id;
}

/* SerialPort's mFd, looked up once like fd_field. */
static jobject fd_object(JNIEnv *env, jobject thiz)
{
	static jfieldID id = NULL;
	if (id == NULL)
		id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mFd", "Ljava/io/FileDescriptor;");
	return (*env)->GetObjectField(env, thiz, id);
}

/* The descriptor that mFd holds now; -1 once it is closed. */
static int get_fd(JNIEnv *env, jobject thiz)
{
	jobject fdObj = fd_object(env, thiz);
	if (fdObj == NULL)
		return -1;
	return (*env)->GetIntField(env, fdObj, fd_field(env, (*env)->GetObjectClass(env, fdObj)));
}

static speed_t get_speed(jint baudrate)
{
	switch (baudrate)
	{
	case 50: return B50;
	case 75: return B75;
	case 110: return B110;
	case 134: return B134;
	case 150: return B150;
	case 200: return B200;
	case 300: return B300;
	case 600: return B600;
	case 1200: return B1200;
	case 1800: return B1800;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 500000: return B500000;
	case 576000: return B576000;
	case 921600: return B921600;
	case 1000000: return B1000000;
	case 1152000: return B1152000;
	case 1500000: return B1500000;
	case 2000000: return B2000000;
	case 2500000: return B2500000;
	case 3000000: return B3000000;
	case 3500000: return B3500000;
	case 4000000: return B4000000;
	default: return (speed_t) -1;
	}
}

JNIEXPORT jobject JNICALL Java_android_1serialport_1api_SerialPort_open
	(JNIEnv *env, jclass thiz, jstring path, jint baudrate, jint flags)
{
	speed_t speed = get_speed(baudrate);
	struct termios cfg;
	const char *cpath;
	int fd;
	jclass cls;
	jobject fdObj;

	if (speed == (speed_t) -1)
		return NULL;

	cpath = (*env)->GetStringUTFChars(env, path, NULL);
	fd = open(cpath, O_RDWR | flags);
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (fd < 0)
		return NULL;

	if (tcgetattr(fd, &cfg) != 0)
	{
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	if (tcsetattr(fd, TCSANOW, &cfg) != 0)
	{
		close(fd);
		return NULL;
	}

	cls = (*env)->FindClass(env, "java/io/FileDescriptor");
	fdObj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	(*env)->SetIntField(env, fdObj, fd_field(env, cls), fd);
	return fdObj;
}

JNIEXPORT void JNICALL Java_android_1serialport_1api_SerialPort_close
	(JNIEnv *env, jobject thiz)
{
	jobject fdObj = fd_object(env, thiz);
	jfieldID field;
	int fd;

	if (fdObj == NULL)
		return;
	field = fd_field(env, (*env)->GetObjectClass(env, fdObj));
	fd = (*env)->GetIntField(env, fdObj, field);
	/* Closing the streams may have closed it already; its number may since be reused. */
	if (fd >= 0)
	{
		close(fd);
		(*env)->SetIntField(env, fdObj, field, -1);
	}
}

JNIEXPORT jint JNICALL Java_android_1serialport_1api_SerialPort_checkDataAvailable
	(JNIEnv *env, jobject thiz)
{
	int count = 0;
	int fd = get_fd(env, thiz);

	if (fd < 0 || ioctl(fd, FIONREAD, &count) != 0)
		return -1;
	return count;
}

static jboolean set_line(JNIEnv *env, jobject thiz, int bit, jint on)
{
	int fd = get_fd(env, thiz);

	if (fd < 0)
		return JNI_FALSE;
	return ioctl(fd, on ? TIOCMBIS : TIOCMBIC, &bit) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_android_1serialport_1api_SerialPort_setRTS
	(JNIEnv *env, jobject thiz, jint on)
{
	return set_line(env, thiz, TIOCM_RTS, on);
}

JNIEXPORT jboolean JNICALL Java_android_1serialport_1api_SerialPort_setDTR
	(JNIEnv *env, jobject thiz, jint on)
{
	return set_line(env, thiz, TIOCM_DTR, on);
}
