/*****
 * STAND-IN for the PCI cards (ICSPCI, CW100) and their driver, which these machines lack. It
 * implements the card calls of dallezo.Main on simulated cards listed in the text file named by
 * the environment variable DALLEZO_CARDS, one card a line of whitespace-separated decimal integers:
 *   base-address type-code serial channel0-value channel1-value ...
 * No variable, or no file, means no cards. A command "NAME value" keeps value under NAME on the
 * card, "NAME?" reads it back (PARM? answers "TYPE <type-code> SN <serial>"), and every answer ends
 * with one terminator character, '\n'.
 ******/

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CARDS    16
#define MAX_CHANNELS 64
#define MAX_NAMES    32
#define MAX_HANDLES  1024

typedef struct {
  int base, type, serial, channels, names;
  int channel[MAX_CHANNELS];
  char name[MAX_NAMES][32];
  char value[MAX_NAMES][256];
} Card;

static Card cards[MAX_CARDS];
static int card_count = -1;          /* -1 until the first bus scan */
static int handles = 0;              /* handle numbers given so far; none is reused */
static char handle_open[MAX_HANDLES + 1];

/* A bus scan: reads the cards file afresh, so the values kept under names are lost, like a reset. */
static void scan(void){
  char line[1024], *p, *end;
  const char *path = getenv("DALLEZO_CARDS");
  FILE *f = path ? fopen(path, "r") : NULL;
  int n;
  card_count = 0;
  while(f && card_count < MAX_CARDS && fgets(line, sizeof line, f)){
    Card *c = &cards[card_count];
    memset(c, 0, sizeof *c);
    if(sscanf(line, "%d %d %d%n", &c->base, &c->type, &c->serial, &n) != 3)
      continue;
    for(p = line + n; c->channels < MAX_CHANNELS; p = end){
      long v = strtol(p, &end, 10);
      if(end == p)
        break;
      c->channel[c->channels++] = (int)v;
    }//end for
    card_count++;
  }//end while
  if(f)
    fclose(f);
}//end scan

static void scanned(void){
  if(card_count < 0)
    scan();
}//end scanned

/* The card at addr, when the handle is open and a card sits there; else NULL. */
static Card *card_at(int handle, int addr){
  scanned();
  if(handle < 1 || handle > handles || !handle_open[handle])
    return NULL;
  for(int i = 0; i < card_count; i++)
    if(cards[i].base == addr)
      return &cards[i];
  return NULL;
}//end card_at

static int find_name(Card *c, const char *name, size_t len){
  for(int i = 0; i < c->names; i++)
    if(strlen(c->name[i]) == len && strncmp(c->name[i], name, len) == 0)
      return i;
  return -1;
}//end find_name

static jstring decimal(JNIEnv *env, int value){
  char buf[16];
  snprintf(buf, sizeof buf, "%d", value);
  return (*env)->NewStringUTF(env, buf);
}//end decimal

JNIEXPORT jint JNICALL Java_dallezo_Main_cardCount(JNIEnv *env, jclass cls){
  scan();
  return card_count;
}//end cardCount

JNIEXPORT jstring JNICALL Java_dallezo_Main_findPCIDevices(JNIEnv *env, jobject obj){
  char buf[MAX_CARDS * 12] = "";
  scan();
  if(card_count == 0)
    return NULL;
  for(int i = 0; i < card_count; i++)
    snprintf(buf + strlen(buf), sizeof buf - strlen(buf), i ? ":%d" : "%d", cards[i].base);
  return (*env)->NewStringUTF(env, buf);
}//end findPCIDevices

JNIEXPORT jstring JNICALL Java_dallezo_Main_getPCIBaseAddress(JNIEnv *env, jobject obj){
  scanned();
  return card_count > 0 ? decimal(env, cards[0].base) : NULL;
}//end getPCIBaseAddress

JNIEXPORT jstring JNICALL Java_dallezo_Main_getPCIHandleID(JNIEnv *env, jobject obj){
  scanned();
  if(handles == MAX_HANDLES)
    return NULL;
  handle_open[++handles] = 1;
  return decimal(env, handles);
}//end getPCIHandleID

JNIEXPORT void JNICALL Java_dallezo_Main_closePCIDevice(JNIEnv *env, jobject obj, jint handle){
  scanned();
  if(handle >= 1 && handle <= handles)
    handle_open[handle] = 0;
}//end closePCIDevice

/* "NAME value" keeps value under NAME (split at the first space); "NAME?" only marks the query. */
JNIEXPORT jstring JNICALL Java_dallezo_Main_sendCommand(JNIEnv *env, jobject obj, jstring command, jint handle, jint addr){
  Card *c = card_at(handle, addr);
  if(c == NULL)
    return NULL;
  const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
  size_t len = strlen(cmd), name_len = strcspn(cmd, " ");
  if(len == 0 || cmd[len - 1] != '?'){
    int i = find_name(c, cmd, name_len);
    if(i < 0 && c->names < MAX_NAMES){
      i = c->names++;
      snprintf(c->name[i], sizeof c->name[i], "%.*s", (int)name_len, cmd);
    }
    if(i >= 0)
      snprintf(c->value[i], sizeof c->value[i], "%s", name_len < len ? cmd + name_len + 1 : "");
  }//end if
  (*env)->ReleaseStringUTFChars(env, command, cmd);
  return (*env)->NewStringUTF(env, "OK");
}//end sendCommand

JNIEXPORT jstring JNICALL Java_dallezo_Main_readCommand(JNIEnv *env, jobject obj, jstring command, jint handle, jint addr){
  char reply[300];
  Card *c = card_at(handle, addr);
  if(c == NULL)
    return NULL;
  const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
  size_t name_len = strcspn(cmd, "?");
  int i = find_name(c, cmd, name_len);
  if(name_len == 4 && strncmp(cmd, "PARM", 4) == 0)
    snprintf(reply, sizeof reply, "TYPE %d SN %d\n", c->type, c->serial);
  else
    snprintf(reply, sizeof reply, "%s\n", i < 0 ? "" : c->value[i]);
  (*env)->ReleaseStringUTFChars(env, command, cmd);
  return (*env)->NewStringUTF(env, reply);
}//end readCommand

/* "RDCH a,b" answers the values of channels a.. (channel_number of them) joined with ','; a
 * channel the card's line does not list reads 0. */
JNIEXPORT jstring JNICALL Java_dallezo_Main_sendBulk(JNIEnv *env, jobject obj, jstring command, jint handle, jint addr, jint channel_number){
  int first = 0;
  Card *c = card_at(handle, addr);
  if(c == NULL)
    return NULL;
  const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
  sscanf(cmd, "%*s %d", &first);
  (*env)->ReleaseStringUTFChars(env, command, cmd);
  char *out = malloc(channel_number > 0 ? (size_t)channel_number * 12 + 1 : 1), *p = out;
  *p = '\0';
  for(int i = 0; i < channel_number; i++){
    int ch = first + i;
    p += sprintf(p, i ? ",%d" : "%d", ch >= 0 && ch < c->channels ? c->channel[ch] : 0);
  }//end for
  jstring s = (*env)->NewStringUTF(env, out);
  free(out);
  return s;
}//end sendBulk
