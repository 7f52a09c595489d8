#!/usr/bin/env python3
"""Stand-in for the publisher's feed server, on loopback only.

Usage: serve.py PORT [EXTRA_DIR ...]
Serves the files of site/ (and of each EXTRA_DIR) with {base} in the .json feeds replaced by this
server's address, and each folder of issues/ zipped as /<folder>.zip. Python's http.server serves.
"""
import functools
import http.server
import os
import shutil
import signal
import sys
import tempfile

here = os.path.dirname(os.path.abspath(__file__))
port = int(sys.argv[1])
base = "http://127.0.0.1:%d" % port
workdir = tempfile.TemporaryDirectory()
root = workdir.name
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))  # so that the served copies are removed
for site in [os.path.join(here, "site")] + sys.argv[2:]:
    shutil.copytree(site, root, dirs_exist_ok=True)
for folder, _, files in os.walk(root):
    for name in files:
        if name.endswith(".json"):
            path = os.path.join(folder, name)
            with open(path) as f:
                text = f.read()
            with open(path, "w") as f:
                f.write(text.replace("{base}", base))
issues = os.path.join(here, "issues")
for name in os.listdir(issues):
    shutil.make_archive(os.path.join(root, name), "zip", os.path.join(issues, name))

handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=root)
with workdir:
    http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
