/*
 * Stand-in settings shared by the stand-in native libraries (libngipcom-64.so, libEnumDevices64.so):
 * the settings folder ($JLLT_STUB_HOME, default $HOME/.jllt-stub), Java properties files and the
 * devices/ folder where each running stand-in terminal keeps one entry.
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void stub_home(char *buf, size_t n)
{
	const char *home = getenv("JLLT_STUB_HOME");
	if (home && *home)
		snprintf(buf, n, "%s", home);
	else
		snprintf(buf, n, "%s/.jllt-stub", getenv("HOME") ? getenv("HOME") : ".");
}

/* Copies s into out, dropping the backslash of escapes (\: \= \\ \t ...). */
static void prop_unescape(const char *s, char *out, size_t n)
{
	size_t i = 0;
	for (; *s && *s != '\n' && *s != '\r' && i + 1 < n; s++) {
		if (*s == '\\' && s[1]) {
			s++;
			out[i++] = *s == 't' ? '\t' : *s == 'n' ? '\n' : *s == 'r' ? '\r' : *s;
		} else
			out[i++] = *s;
	}
	out[i] = 0;
}

/* Reads key from a Java properties file; returns 1 if found. */
static int prop_get(const char *file, const char *key, char *out, size_t n)
{
	char line[1024];
	size_t klen = strlen(key);
	int found = 0;
	FILE *f = fopen(file, "r");
	if (!f)
		return 0;
	while (!found && fgets(line, sizeof line, f)) {
		char *p = line;
		while (*p == ' ' || *p == '\t')
			p++;
		if (strncmp(p, key, klen) || !strchr("=: \t", p[klen]))
			continue;
		p += klen;
		while (*p == ' ' || *p == '\t')
			p++;
		if (*p == '=' || *p == ':')
			p++;
		while (*p == ' ' || *p == '\t')
			p++;
		prop_unescape(p, out, n);
		found = 1;
	}
	fclose(f);
	return found;
}

/*
 * Calls fn(file, name, arg) for each devices/ entry; stops and returns 1 when fn returns non-zero.
 */
static int devices_each(int (*fn)(const char *, const char *, void *), void *arg)
{
	char dir[768], file[1024], name[256];
	struct dirent *e;
	DIR *d;
	int stop = 0;
	stub_home(dir, sizeof dir);
	strncat(dir, "/devices", sizeof dir - strlen(dir) - 1);
	if (!(d = opendir(dir)))
		return 0;
	while (!stop && (e = readdir(d))) {
		size_t l = strlen(e->d_name);
		if (l < 12 || strcmp(e->d_name + l - 11, ".properties"))
			continue;
		snprintf(file, sizeof file, "%s/%s", dir, e->d_name);
		if (prop_get(file, "name", name, sizeof name))
			stop = fn(file, name, arg);
	}
	closedir(d);
	return stop;
}
