#!/usr/bin/env python3
"""Politely close an X11 top-level window: send it WM_DELETE_WINDOW (what a window manager's close button does)."""
import sys
from Xlib import X, display, protocol
title = sys.argv[1]
d = display.Display()
WM_PROTOCOLS = d.intern_atom('WM_PROTOCOLS')
WM_DELETE = d.intern_atom('WM_DELETE_WINDOW')
def walk(w):
    yield w
    try:
        children = w.query_tree().children
    except Exception:  # the window went away meanwhile
        return
    for c in children:
        yield from walk(c)
n = 0
for w in walk(d.screen().root):
    try:
        name = w.get_wm_name()
    except Exception:
        continue
    if name and title in str(name) and WM_DELETE in (w.get_wm_protocols() or []):
        ev = protocol.event.ClientMessage(window=w, client_type=WM_PROTOCOLS, data=(32, [WM_DELETE, X.CurrentTime, 0, 0, 0]))
        w.send_event(ev, event_mask=X.NoEventMask)
        n += 1
d.flush()
print(f"sent WM_DELETE_WINDOW to {n} window(s) named like {title!r}")
