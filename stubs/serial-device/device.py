#!/usr/bin/env python3
"""STAND-IN for a field device on a serial port, for the client's local device configuration
(clientapp.DeviceConfig). The "start" script beside this file joins its stdin/stdout to a
pseudo-terminal with socat. It speaks the prompts DeviceConfig sends, nothing more:
AREYOUMODEM? -> IAMMODEM!, the password -> OK (or ERROR), getimei -> the IMEI, getconfig -> the
stored configuration ("key=value%%%..." or "no file"), setconfig + parameters -> stores them,
changepass + new password -> stores it. Password and configuration are kept in STATEDIR.
Usage: device.py IMEI STATEDIR
"""
import os
import select
import sys

imei, state = sys.argv[1], sys.argv[2]
os.makedirs(state, exist_ok=True)


def load(name, default):
    path = os.path.join(state, name)
    if not os.path.exists(path):
        return default
    with open(path, encoding="utf-8") as f:
        return f.read()


def store(name, value):
    with open(os.path.join(state, name), "w", encoding="utf-8") as f:
        f.write(value)


def say(text):
    sys.stdout.buffer.write(text.encode("utf-8"))
    sys.stdout.buffer.flush()


fd = sys.stdin.fileno()
buf = b""
mode = "idle"   # idle, auth (password expected), ready, config (parameters follow), newpass
last = None
while True:
    ready, _, _ = select.select([fd], [], [], 0.3)
    if ready:
        data = os.read(fd, 4096)
        if not data:
            break
        buf += data
    if mode == "config" and (not ready or b"\r" in buf[buf.rfind(b"%%%") + 3:]):
        # every parameter ends with %%%; the parameters end when the client stops sending or
        # goes on with its next command
        end = buf.rfind(b"%%%") + 3
        store("config", buf[:end].decode("utf-8"))
        buf, mode = buf[end:], "ready"
    while mode != "config" and b"\r" in buf:
        raw, buf = buf.split(b"\r", 1)
        line = raw.decode("utf-8", "replace").strip()
        if line == "AREYOUMODEM?":
            say("IAMMODEM!\r\n")
            mode, last = "auth", None
        elif line == "getimei":
            if last != "getimei":
                say(imei)
        elif mode == "newpass":
            store("password", line)
            mode = "ready"
        elif mode in ("auth", "ready") and line == load("password", "5492"):
            say("OK\r\n")
            mode = "ready"
        elif mode == "auth":
            say("ERROR\r\n")
        elif line == "getconfig":
            say(load("config", "no file"))
        elif line == "setconfig":
            mode = "config"
        elif line == "changepass":
            mode = "newpass"
        last = line
