/*
 * Native half of NativeExec: gathers one argument list, chunk by chunk, and replaces the
 * process with it through execv. Return codes are the ones NativeExec.nativeErrorMessage reads.
 */
#include <errno.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>

static char **arguments;
static size_t argument_count;
static char *current;
static size_t current_length;

static int valid_utf8(const unsigned char *bytes, size_t length) {
    static const uint32_t least[] = {0, 0x80, 0x800, 0x10000};
    size_t index = 0;
    while (index < length) {
        unsigned lead = bytes[index++];
        unsigned following = lead < 0x80 ? 0 : lead < 0xc2 ? 4 : lead < 0xe0 ? 1 : lead < 0xf0 ? 2 : lead < 0xf5 ? 3 : 4;
        if (following > 3 || following > length - index) {
            return 0;
        }
        uint32_t code_point = lead & (0x7f >> following);
        for (unsigned offset = 0; offset < following; offset++, index++) {
            if ((bytes[index] & 0xc0) != 0x80) {
                return 0;
            }
            code_point = code_point << 6 | (bytes[index] & 0x3f);
        }
        if (code_point < least[following] || code_point > 0x10ffff || (code_point >= 0xd800 && code_point <= 0xdfff)) {
            return 0;
        }
    }
    return 1;
}

int jar_wrapper_exec_reset(void) {
    for (size_t index = 0; index < argument_count; index++) {
        free(arguments[index]);
    }
    free(arguments);
    free(current);
    arguments = NULL;
    argument_count = 0;
    current = NULL;
    current_length = 0;
    return 0;
}

int jar_wrapper_exec_append(int64_t chunk, int32_t count) {
    if (count < 1 || count > 8) {
        return -1;
    }
    char *grown = realloc(current, current_length + count + 1);
    if (grown == NULL) {
        return -5;
    }
    current = grown;
    for (int32_t index = 0; index < count; index++) {
        if ((current[current_length + index] = (char) ((uint64_t) chunk >> (8 * index))) == 0) {
            return -1;
        }
    }
    current_length += count;
    return 0;
}

int jar_wrapper_exec_end_argument(void) {
    if (!valid_utf8((const unsigned char *) current, current_length)) {
        return -2;
    }
    char **grown = realloc(arguments, (argument_count + 2) * sizeof *arguments);
    if (grown == NULL) {
        return -5;
    }
    arguments = grown;
    if (current == NULL && (current = malloc(1)) == NULL) {
        return -5;
    }
    current[current_length] = '\0';
    arguments[argument_count++] = current;
    arguments[argument_count] = NULL;
    current = NULL;
    current_length = 0;
    return 0;
}

int jar_wrapper_exec_run(void) {
    if (current_length > 0) {
        return -4;
    }
    if (argument_count == 0) {
        return -3;
    }
    execv(arguments[0], arguments);
    return errno;
}
