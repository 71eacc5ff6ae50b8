#!/usr/bin/env python3
"""Stands in for the home server (and the servers linked to it) so that the app can be tried here.

Python 3, standard library only. Reads server.json beside this file and serves, on 127.0.0.1:
  - at the port given on the command line, the home server: GET / (a small page standing in for the
    web app), POST /api/auth/login, POST /api/links/offline-kit and GET /media/<file>;
  - at each link's own port, that linked server: POST /api/link/ticket, GET /api/link/enter, GET /.
Usage: python3 stubs/server.py 8096
"""
import json
import os
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "server.json")) as f:
    CONF = json.load(f)
TOKENS = {}   # sign-in token -> user name
TICKETS = {}  # one-use ticket -> link id
LOCK = threading.Lock()

PAGE = """<!doctype html><html><head><meta charset="utf-8"><title>%(name)s</title></head>
<body style="background:#15171F;color:#fff;font-family:sans-serif">
<h1>%(name)s</h1><p>Stand-in for the server's web app.</p>
<button onclick="marqueeDesktop.play({url: location.origin + '/media/clip.dat'})">Play the clip</button>
<button onclick="marqueeDesktop.media({title: 'Song', artist: 'Band', art: location.origin + '/media/cover.png', playing: true})">Now playing</button>
<button onclick="marqueeDesktop.openSettings()">Settings</button>
<button onclick="marqueeDesktop.switchServer()">Switch server</button>
<button onclick="marqueeDesktop.openPlayer('/games/1/play')">Play a game</button>
</body></html>"""


class Handler(BaseHTTPRequestHandler):
    link = None  # the linked server this port stands for; None on the home server's port

    def answer(self, code, body=b"", ctype="application/json", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def json_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return {}

    def bearer(self):
        a = self.headers.get("Authorization", "")
        return a[7:] if a.startswith("Bearer ") else None

    def do_GET(self):
        u = urlparse(self.path)
        name = (self.link or CONF["server"])["name"]
        if u.path == "/":
            return self.answer(200, PAGE % {"name": name}, "text/html; charset=utf-8")
        if u.path.startswith("/media/"):
            p = os.path.join(HERE, "media", os.path.basename(u.path))
            if os.path.isfile(p):
                with open(p, "rb") as f:
                    return self.answer(200, f.read(), "application/octet-stream")
        if self.link and u.path == "/api/link/enter":
            q = parse_qs(u.query)
            with LOCK:
                ok = TICKETS.pop(q.get("ticket", [""])[0], None) == self.link["id"]
            if not ok:
                return self.answer(401, {"error": "bad_ticket"})
            cookie = "session=%s; Path=/; HttpOnly" % secrets.token_hex(16)
            return self.answer(302, headers=[("Location", q.get("to", ["/"])[0]), ("Set-Cookie", cookie)])
        self.answer(404, {"error": "not_found"})

    def do_POST(self):
        path, j = urlparse(self.path).path, self.json_body()
        if self.link:
            if path != "/api/link/ticket":
                return self.answer(404, {"error": "not_found"})
            if self.bearer() != self.link["key"]:
                return self.answer(401, {"error": "bad_key"})
            if self.link.get("blocked"):
                return self.answer(403, {"error": "address_blocked"})
            t = secrets.token_urlsafe(16)
            with LOCK:
                TICKETS[t] = self.link["id"]
            return self.answer(200, {"ticket": t})
        if path == "/api/auth/login":
            user = next((u for u in CONF["users"] if u["name"] == j.get("username")
                         and u["password"] == j.get("password")), None)
            if not user:
                return self.answer(401, {"error": "bad_credentials"})
            t = secrets.token_urlsafe(24)
            with LOCK:
                TOKENS[t] = user["name"]
            s = CONF["server"]
            return self.answer(200, {"token": t, "user": {"name": user["name"]}, "server": {"id": s["id"], "name": s["name"]}})
        if path == "/api/links/offline-kit":
            user = TOKENS.get(self.bearer())
            if not user:
                return self.answer(401, {"error": "signed_out"})
            have = set(j.get("have") or [])
            links = []
            for l in CONF["links"]:
                e = {"id": l["id"], "name": l["name"], "url": "http://127.0.0.1:%d" % l["port"],
                     "libraries": l["libraries"], "librariesKnown": True}
                if l["id"] not in have:
                    e["key"] = l["key"]
                links.append(e)
            s = CONF["server"]
            return self.answer(200, {"server": {"name": s["name"], "libraries": s["libraries"]},
                                     "user": {"name": user}, "links": links})
        self.answer(404, {"error": "not_found"})


def serve(port, link=None):
    handler = type("LinkHandler" if link else "HomeHandler", (Handler,), {"link": link})
    ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8096
    for l in CONF["links"]:
        threading.Thread(target=serve, args=(l["port"], l), daemon=True).start()
    print("home server on http://127.0.0.1:%d, linked servers on %s" % (port, ", ".join(str(l["port"]) for l in CONF["links"])), flush=True)
    serve(port)
