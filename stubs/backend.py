#!/usr/bin/env python3
"""Stand-in for the servers the app talks to, which can't be had here.

One process serves, over https on 127.0.0.1:443 (the app's own URLs, reached through the JVM
settings in pom.xml: stubs/hosts maps the names to this machine, state/stub.p12 is the trust store):
  scoreboard.example    /referee/api/recorder/group, /recorder/match, /recorder/live/report
  recorder.example      /referee/api/video/upload (slices), /recorder/live/seg, /video/segment
  match-server.example  /referee/api/time
  updates.example       /apks/luzhi-update.json and the package it names
  upload.example        /referee/api/logs/upload
and over plain http on the port given at its start (default 8090) the on-site host's
/api/record/command.

Replies are computed from state: groups, venues, tournaments, each court's matchup, state and score,
the host's order, the server clock's offset and the update on offer come from STATE/data.json
(copied from stubs/data.json on first start), which may be edited while this runs. What the app
posts is kept in STATE: *.jsonl (one JSON object per request) and the uploaded files.

    python3 stubs/backend.py [host-port] [state-dir]      (state-dir defaults to stubs/state)
"""
import email.parser
import email.policy
import json
import os
import shutil
import ssl
import subprocess
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
NAMES = ["scoreboard.example", "recorder.example", "match-server.example", "updates.example",
         "upload.example"]
LIVE_TTL = 45
STATE = ""
LOCK = threading.Lock()


def data():
    with open(os.path.join(STATE, "data.json"), encoding="utf-8") as f:
        return json.load(f)


def keep(kind, obj):
    obj = dict(obj, received_ms=int(time.time() * 1000))
    with LOCK, open(os.path.join(STATE, kind + ".jsonl"), "a", encoding="utf-8") as f:
        f.write(json.dumps(obj, ensure_ascii=False) + "\n")


def kept(kind):
    p = os.path.join(STATE, kind + ".jsonl")
    if not os.path.exists(p):
        return []
    with LOCK, open(p, encoding="utf-8") as f:
        return [json.loads(line) for line in f if line.strip()]


def find_group(no):
    for g in data().get("groups", []):
        if str(g.get("no")) == str(no).strip():
            return g
    return None


def online_courts(group_no):
    """Courts whose last report from some device is a start/ping within the live TTL."""
    last = {}
    for r in kept("reports"):
        last[r.get("device_id")] = r
    now = time.time() * 1000
    return {int(r.get("court", 0)) for r in last.values()
            if r.get("action") in ("start", "ping") and str(r.get("group_no")) == str(group_no)
            and now - r["received_ms"] < LIVE_TTL * 1000}


def group_json(g):
    v = g.get("venue", {})
    return {"id": g.get("id", ""), "no": g["no"], "name": g.get("name", ""),
            "venue_id": v.get("id", 0), "venue_name": v.get("name", "")}


def rooms(g):
    online = online_courts(g["no"])
    out = []
    for court, c in sorted(g.get("courts", {}).items(), key=lambda kv: int(kv[0])):
        m = c.get("matchup") or {}
        out.append({"court": int(court), "match_no": m.get("match_no", 0), "status": m.get("status", ""),
                    "state": c.get("state", ""), "score_left": m.get("score_left", 0),
                    "score_right": m.get("score_right", 0), "team_a_name": m.get("team_a_name", ""),
                    "team_b_name": m.get("team_b_name", ""),
                    "access_code": g.get("tournament", {}).get("access_code", ""),
                    "tournament_name": g.get("tournament", {}).get("name", ""),
                    "recorder_online": int(court) in online})
    return out


def match(q):
    no = q.get("group_no", "")
    g = find_group(no)
    if g is None:
        return 200, {"ok": False, "code": "no_group", "error": f"组号 {no} 不存在"}
    courts = g.get("courts", {})
    court = q.get("court") or next((k for k, c in courts.items() if c.get("matchup")), "")
    c = courts.get(str(court), {})
    base = {"group": {"no": g["no"], "name": g.get("name", "")}, "venue": g.get("venue", {}),
            "courts": sorted(int(k) for k in courts), "court": int(court or 0)}
    if not c.get("matchup"):
        return 200, dict(base, ok=False, code="no_match", error="没匹配到比赛",
                         reason=c.get("reason", "这片场地暂时没比赛"))
    m = c["matchup"]
    return 200, dict(base, ok=True, tournament=g.get("tournament", {}), matchup=m,
                     game=c.get("game", m.get("match_no", 0)), state=c.get("state", ""),
                     gstate=c.get("gstate", ""))


def report(body):
    if not body.get("device_id"):
        return 400, {"ok": False, "error": "缺少 device_id"}
    if body.get("action") not in ("start", "ping", "stop"):
        return 400, {"ok": False, "error": "action 不对"}
    if body["action"] != "stop" and not body.get("group_no"):
        return 400, {"ok": False, "error": "缺少 group_no"}
    keep("reports", body)
    g = find_group(body.get("group_no", "")) if body.get("group_no") else None
    return 200, {"ok": True, "group_known": g is not None or body["action"] == "stop",
                 "room_count": len(g.get("courts", {})) if g else 0, "live_ttl_sec": LIVE_TTL}


def need(fields, names):
    missing = [n for n in names if not str(fields.get(n, "")).strip()]
    return {"ok": False, "error": "缺少字段 " + ",".join(missing)} if missing else None


def upload_slice(fields, files):
    err = need(fields, ["mode", "date", "court", "session", "seq"]) or \
        need(fields, ["group_no"] if fields.get("mode") == "free" else ["venue_id", "matchup_id", "match_no"])
    if err or "file" not in files:
        return 400, err or {"ok": False, "error": "缺少文件"}
    name, content = files["file"]
    owner = fields["session"] if fields["mode"] == "free" else fields["matchup_id"]
    rel = "/".join(["uploads", fields["mode"], fields["date"], owner, f"{int(fields['seq']):04d}_{name}"])
    save(rel, content)
    keep("uploads", dict(fields, file=name, size=len(content), path="/media/" + rel))
    return 200, {"ok": True, "path": "/media/" + rel}


def save(rel, content):
    p = os.path.join(STATE, rel)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, "wb") as f:
        f.write(content)


def update_manifest():
    u = data().get("update")
    if not u:
        return 404, {"error": "没有更新清单"}
    apk = os.path.join(STATE, u["apk"])
    return 200, {"versionCode": u["versionCode"], "version": u.get("version", ""),
                 "apkUrl": "https://updates.example/apks/" + u["apk"],
                 "size": os.path.getsize(apk) if os.path.exists(apk) else 0,
                 "note": u.get("note", ""), "force": bool(u.get("force", False))}


def logs(fields, files):
    if "file" not in files or not fields.get("category"):
        return 400, {"ok": False, "error": "缺少日志"}
    name, content = files["file"]
    rel = f"logs/{int(time.time() * 1000)}_{fields['category']}_{name}"
    save(rel, content)
    keep("logs", dict(fields, file=rel, size=len(content)))
    return 200, {"ok": True}


def host_command(q):
    keep("host_polls", q)
    cmd = data().get("host_command") or {"action": "idle"}
    return 200, {"code": 0, "action": cmd.get("action", "idle"), "reason": cmd.get("reason", ""),
                 "live": q.get("live") == "1", "session": cmd.get("session", "none"),
                 "game": int(q.get("game") or 0), "matchup": q.get("matchup", ""),
                 "group": q.get("group", ""), "venue": q.get("venue", "")}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host", ""), fmt % args))

    def reply(self, code, body):
        if isinstance(body, bytes):
            raw, ctype = body, "application/vnd.android.package-archive"
        else:
            raw, ctype = json.dumps(body, ensure_ascii=False).encode(), "application/json; charset=utf-8"
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def parts(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else self.read_chunked()
        ctype = self.headers.get("Content-Type", "")
        fields, files = {}, {}
        if ctype.startswith("multipart/"):
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
            for p in msg.iter_parts():
                name = p.get_param("name", header="content-disposition")
                if p.get_filename() is not None:
                    files[name] = (p.get_filename(), p.get_payload(decode=True))
                else:
                    fields[name] = p.get_payload(decode=True).decode("utf-8")
        elif ctype.startswith("application/json"):
            fields = json.loads(raw or b"{}")
        else:
            fields = {k: v[0] for k, v in urllib.parse.parse_qs(raw.decode(), keep_blank_values=True).items()}
        return fields, files

    def read_chunked(self):
        out = b""
        while True:
            size = int(self.rfile.readline().strip() or b"0", 16)
            if size == 0:
                self.rfile.readline()
                return out
            out += self.rfile.read(size)
            self.rfile.readline()

    def route(self, method):
        host = self.headers.get("Host", "").split(":")[0]
        url = urllib.parse.urlsplit(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        key = (method, host, url.path)
        if key == ("GET", "scoreboard.example", "/referee/api/recorder/group"):
            g = find_group(q.get("group_no", ""))
            if g is None:
                return 404, {"ok": False, "error": "没找到这个组号"}
            return 200, {"ok": True, "group": group_json(g), "live_rooms": rooms(g)}
        if key == ("GET", "scoreboard.example", "/referee/api/recorder/match"):
            return match(q)
        if key == ("POST", "scoreboard.example", "/referee/api/recorder/live/report"):
            return report(self.parts()[0])
        if key == ("POST", "recorder.example", "/referee/api/video/upload"):
            return upload_slice(*self.parts())
        if key == ("POST", "recorder.example", "/referee/api/recorder/live/seg"):
            f = self.parts()[0]
            err = need(f, ["device_id", "group_no", "court", "cam", "seq", "url"])
            if err:
                return 400, err
            keep("live_segs", f)
            return 200, {"ok": True}
        if key == ("POST", "recorder.example", "/referee/api/video/segment"):
            f = self.parts()[0]
            err = need(f, ["match_id", "matchup_id", "file_url", "seq", "cam", "round", "is_last"])
            if err:
                return 400, err
            keep("segments", f)
            return 200, {"ok": True}
        if key == ("GET", "match-server.example", "/referee/api/time"):
            return 200, {"server_time_ms": int(time.time() * 1000) + int(data().get("server_time_offset_ms", 0))}
        if key == ("GET", "updates.example", "/apks/luzhi-update.json"):
            return update_manifest()
        if method == "GET" and host == "updates.example" and url.path.startswith("/apks/"):
            p = os.path.join(STATE, os.path.basename(url.path))
            if os.path.isfile(p):
                with open(p, "rb") as f:
                    return 200, f.read()
            return 404, {"error": "没有这个安装包"}
        if key == ("POST", "upload.example", "/referee/api/logs/upload"):
            return logs(*self.parts())
        if method == "GET" and url.path == "/api/record/command" and host not in NAMES:
            return host_command(q)
        return 404, {"error": "no such path"}

    def handle_any(self, method):
        try:
            code, body = self.route(method)
        except Exception as e:  # a bad request body or data file
            code, body = 500, {"ok": False, "error": f"{type(e).__name__}: {e}"}
        self.reply(code, body)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")


def main():
    global STATE
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    STATE = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "state"))
    os.makedirs(STATE, exist_ok=True)
    if not os.path.exists(os.path.join(STATE, "data.json")):
        shutil.copy(os.path.join(HERE, "data.json"), os.path.join(STATE, "data.json"))
    key, crt, p12 = (os.path.join(STATE, n) for n in ("stub.key", "stub.crt", "stub.p12"))
    if not os.path.exists(p12):
        san = ",".join("DNS:" + n for n in NAMES)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=" + NAMES[0], "-addext", "subjectAltName=" + san,
                        "-keyout", key, "-out", crt], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", crt,
                        "-keystore", p12 + ".tmp", "-storetype", "PKCS12", "-storepass", "stubpass"],
                       check=True, capture_output=True)
        os.replace(p12 + ".tmp", p12)
    tls = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(crt, key)
    tls.socket = ctx.wrap_socket(tls.socket, server_side=True)
    plain = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    print(f"backend stand-in: https 127.0.0.1:443, on-site host http 127.0.0.1:{port}, state {STATE}",
          flush=True)
    tls.serve_forever()


if __name__ == "__main__":
    main()
