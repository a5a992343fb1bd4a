/*****
 * The native methods of dallezo.Main that need no card: the process id of this JVM and whether a
 * process is alive. The card calls are in the PCI driver, linked into the same library.
 ******/

#include <jni.h>
#include <errno.h>
#include <signal.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_dallezo_Main_getPID(JNIEnv *env, jobject obj){
  return (jint)getpid();
}//end getPID

/* A process exists when a null signal can be sent to it, or when only the permission is lacking. */
JNIEXPORT jboolean JNICALL Java_dallezo_Main_isPIDActive(JNIEnv *env, jclass cls, jint pid){
  return kill((pid_t)pid, 0) == 0 || errno == EPERM;
}//end isPIDActive
