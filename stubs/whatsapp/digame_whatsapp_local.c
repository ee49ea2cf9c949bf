/*
 * Stand-in for the native library digame_whatsapp_local, which links the phone to WhatsApp. Neither
 * that library nor WhatsApp's servers can be had here, so this one keeps the link in memory and
 * plays the phone that enters the pairing code. It answers the WhatsApp lab screen's one native
 * method, invoke: a UTF-8 JSON command {"dir","action","number","body"} in, a UTF-8 JSON reply
 * {"status":{...},"error":...} out, "error" only when the command failed and {} when the command
 * cannot be read.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <sys/stat.h>

enum state { DISCONNECTED, PAIRING, CODE_SHOWN, LINKED };

struct message { char *chat; char *text; };

/* One session, bound to the store in dir: a command for another store starts a new session. */
static char *session_dir;
static enum state state = DISCONNECTED;
static char number[17];
static char code[10];
static struct message *messages;
static size_t message_count;

struct buffer { char *data; size_t length, size; };

static void append(struct buffer *out, const char *text, size_t length) {
    if (out->length + length + 1 > out->size) {
        out->size = (out->length + length + 1) * 2;
        out->data = realloc(out->data, out->size);
    }
    memcpy(out->data + out->length, text, length);
    out->length += length;
    out->data[out->length] = 0;
}

static void append_text(struct buffer *out, const char *text) { append(out, text, strlen(text)); }

/* A JSON string: quotes and backslashes escaped, control characters as \u00XX, the rest as is. */
static void append_string(struct buffer *out, const char *text) {
    append_text(out, "\"");
    for (const unsigned char *c = (const unsigned char *) text; *c; c++) {
        char escaped[8];
        if (*c == '"' || *c == '\\') snprintf(escaped, sizeof escaped, "\\%c", *c);
        else if (*c < 0x20) snprintf(escaped, sizeof escaped, "\\u%04x", *c);
        else { append(out, (const char *) c, 1); continue; }
        append_text(out, escaped);
    }
    append_text(out, "\"");
}

static void append_utf8(struct buffer *out, unsigned long point) {
    char bytes[4];
    size_t length;
    if (point < 0x80) { bytes[0] = (char) point; length = 1; }
    else if (point < 0x800) { bytes[0] = (char) (0xC0 | point >> 6); length = 2; }
    else if (point < 0x10000) { bytes[0] = (char) (0xE0 | point >> 12); length = 3; }
    else { bytes[0] = (char) (0xF0 | point >> 18); length = 4; }
    for (size_t i = 1; i < length; i++) bytes[i] = (char) (0x80 | ((point >> (6 * (length - 1 - i))) & 0x3F));
    append(out, bytes, length);
}

static const char *skip_space(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

static int read_hex(const char *p, unsigned long *value) {
    char digits[5] = {0};
    strncpy(digits, p, 4);
    *value = strtoul(digits, NULL, 16);
    return strspn(digits, "0123456789abcdefABCDEF") == 4;
}

/* Reads a JSON string at p into out; returns the position after it, or NULL if it is malformed. */
static const char *read_string(const char *p, struct buffer *out) {
    if (*p++ != '"') return NULL;
    append(out, "", 0);
    while (*p != '"') {
        if ((unsigned char) *p < 0x20) return NULL;
        if (*p != '\\') { append(out, p++, 1); continue; }
        char escaped = p[1] == 'b' ? '\b' : p[1] == 'f' ? '\f' : p[1] == 'n' ? '\n' : p[1] == 'r' ? '\r'
            : p[1] == 't' ? '\t' : p[1] == '"' || p[1] == '\\' || p[1] == '/' ? p[1] : 0;
        if (escaped) { append(out, &escaped, 1); p += 2; continue; }
        unsigned long point, low;
        if (p[1] != 'u' || !read_hex(p + 2, &point)) return NULL;
        p += 6;
        if (point >= 0xD800 && point < 0xDC00 && p[0] == '\\' && p[1] == 'u' && read_hex(p + 2, &low)
            && low >= 0xDC00 && low < 0xE000) {
            point = 0x10000 + ((point - 0xD800) << 10) + (low - 0xDC00);
            p += 6;
        }
        append_utf8(out, point);
    }
    return p + 1;
}

/* A flat object of string fields; the four that commands carry are kept. */
static int read_command(const char *p, struct buffer fields[4]) {
    static const char *names[] = {"dir", "action", "number", "body"};
    p = skip_space(p);
    if (*p++ != '{') return 0;
    p = skip_space(p);
    while (*p != '}') {
        struct buffer key = {0}, value = {0};
        p = read_string(p, &key);
        if (p) p = skip_space(p);
        if (p && *p == ':') p = read_string(skip_space(p + 1), &value);
        else p = NULL;
        for (int i = 0; p && i < 4; i++) {
            if (strcmp(key.data, names[i]) == 0) { free(fields[i].data); fields[i] = value; value.data = NULL; }
        }
        free(key.data);
        free(value.data);
        if (!p) return 0;
        p = skip_space(p);
        if (*p == ',') p = skip_space(p + 1);
        else if (*p != '}') return 0;
    }
    return *skip_space(p + 1) == 0;
}

/* A phone number as the lab asks for it: + and 8 to 15 digits. */
static int valid_number(const char *text) {
    size_t digits = strspn(text + 1, "0123456789");
    return text[0] == '+' && digits >= 8 && digits <= 15 && text[1 + digits] == 0;
}

static char *link_path(const char *dir) {
    char *path = malloc(strlen(dir) + 6);
    sprintf(path, "%s/link", dir);
    return path;
}

static void open_connection(const char *dir) {
    char *path = link_path(dir);
    char saved[32] = {0};
    FILE *file = fopen(path, "r");
    state = PAIRING;
    if (file) {
        if (fgets(saved, sizeof saved, file) && valid_number(saved)) { strcpy(number, saved); state = LINKED; }
        fclose(file);
    }
    free(path);
}

static void pair(const char *phone) {
    static const char alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    unsigned char random[8];
    getrandom(random, sizeof random, 0);
    for (int i = 0, at = 0; i < 8; i++) {
        if (i == 4) code[at++] = '-';
        code[at++] = alphabet[random[i] % 36];
    }
    code[9] = 0;
    strcpy(number, phone);
    state = CODE_SHOWN;
}

/* The phone enters the code: the link is saved under dir, which the library creates. */
static void complete_link(const char *dir) {
    char *path = link_path(dir);
    FILE *file;
    mkdir(dir, 0700);
    if ((file = fopen(path, "w"))) { fputs(number, file); fclose(file); }
    free(path);
    code[0] = 0;
    state = LINKED;
}

static const char *run(const char *dir, const char *action, const char *phone, const char *body) {
    if (!session_dir || strcmp(session_dir, dir) != 0) {
        free(session_dir);
        session_dir = strdup(dir);
        state = DISCONNECTED;
        while (message_count) { message_count--; free(messages[message_count].chat); free(messages[message_count].text); }
    }
    if (strcmp(action, "status") == 0) {
        if (state == CODE_SHOWN) complete_link(dir);
    } else if (strcmp(action, "connect") == 0) {
        if (state == DISCONNECTED) open_connection(dir);
    } else if (strcmp(action, "pair") == 0) {
        if (state != PAIRING && state != CODE_SHOWN) return "Pulsa Conectar antes de pedir un código.";
        if (!valid_number(phone)) return "El número debe empezar por + y tener de 8 a 15 cifras.";
        pair(phone);
    } else if (strcmp(action, "send") == 0) {
        if (state != LINKED) return "Vincula WhatsApp antes de enviar mensajes.";
        if (!valid_number(phone)) return "El número del destinatario debe empezar por + y tener de 8 a 15 cifras.";
        if (!*body) return "Escribe un mensaje antes de enviarlo.";
        messages = realloc(messages, (message_count + 1) * sizeof *messages);
        messages[message_count++] = (struct message) {strdup(phone), strdup(body)};
    } else {
        return "Acción desconocida.";
    }
    return NULL;
}

static void status(struct buffer *out) {
    char label[160];
    if (state == DISCONNECTED) snprintf(label, sizeof label, "Sin conexión. Pulsa Conectar para empezar.");
    else if (state == PAIRING) snprintf(label, sizeof label, "Conectado. Escribe tu número para obtener un código.");
    else if (state == CODE_SHOWN) snprintf(label, sizeof label, "Introduce este código en WhatsApp para vincular %s.", number);
    else snprintf(label, sizeof label, "Vinculado con %s.", number);
    append_text(out, "{\"label\":");
    append_string(out, label);
    append_text(out, state == DISCONNECTED ? ",\"canConnect\":true" : ",\"canConnect\":false");
    append_text(out, state == PAIRING || state == CODE_SHOWN ? ",\"canPair\":true" : ",\"canPair\":false");
    append_text(out, ",\"code\":");
    append_string(out, state == CODE_SHOWN ? code : "");
    append_text(out, state == LINKED ? ",\"canSend\":true,\"messages\":[" : ",\"canSend\":false,\"messages\":[");
    for (size_t i = 0; i < message_count; i++) {
        append_text(out, i ? ",{\"sent\":true,\"chat\":" : "{\"sent\":true,\"chat\":");
        append_string(out, messages[i].chat);
        append_text(out, ",\"text\":");
        append_string(out, messages[i].text);
        append_text(out, "}");
    }
    append_text(out, "]}");
}

JNIEXPORT jbyteArray JNICALL Java_eu_solbevio_digame_whatsapplab_MainActivity_invoke(
    JNIEnv *env, jclass type, jbyteArray command) {
    jsize length = (*env)->GetArrayLength(env, command);
    char *text = malloc((size_t) length + 1);
    struct buffer fields[4] = {{0}}, out = {0};
    (*env)->GetByteArrayRegion(env, command, 0, length, (jbyte *) text);
    text[length] = 0;
    if (read_command(text, fields) && fields[0].data && fields[1].data) {
        const char *failure = run(fields[0].data, fields[1].data,
            fields[2].data ? fields[2].data : "", fields[3].data ? fields[3].data : "");
        append_text(&out, "{\"status\":");
        status(&out);
        if (failure) { append_text(&out, ",\"error\":"); append_string(&out, failure); }
        append_text(&out, "}");
    } else {
        append_text(&out, "{}");
    }
    jbyteArray reply = (*env)->NewByteArray(env, (jsize) out.length);
    (*env)->SetByteArrayRegion(env, reply, 0, (jsize) out.length, (const jbyte *) out.data);
    for (int i = 0; i < 4; i++) free(fields[i].data);
    free(out.data);
    free(text);
    return reply;
}
