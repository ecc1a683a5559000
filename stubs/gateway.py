#!/usr/bin/env python3
"""Messaging (WhatsApp) gateway stand-in: the plain-HTTP JSON API that GatewayClient calls, on
127.0.0.1:8085. Every path but /health needs "Authorization: Bearer <key>" (key from --key or env
GATEWAY_KEY, default gateway-key); others get 401. State in memory: POST /link issues a QR (or a
pairing code); once that QR has been handed out the stand-in treats it as scanned, so the session is
linked to the phone. /send and /test-message keep each message (queued while unlinked, sent once
linked, counted in sentToday); GET /messages lists them. POST /unlink drops the session."""
import argparse, json, os, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ap = argparse.ArgumentParser()
ap.add_argument("--key", default=os.environ.get("GATEWAY_KEY", "gateway-key"))
ap.add_argument("--port", type=int, default=8085)
ARGS = ap.parse_args()
LOCK = threading.Lock()
S = {"state": "disconnected", "phone": "", "qr": "", "qrExpires": 0, "sentToday": 0}
MESSAGES = []
DAILY_CAP = 500


def status():
    queued = sum(1 for m in MESSAGES if m["status"] == "queued")
    phone = S["phone"]
    return {"state": S["state"], "connected": S["state"] == "connected", "linked": S["state"] == "connected",
            "phoneMasked": (phone[:4] + "****" + phone[-3:]) if len(phone) > 7 else phone,
            "queued": queued, "sentToday": S["sentToday"], "dailyCap": DAILY_CAP,
            "remainingToday": max(0, DAILY_CAP - S["sentToday"]), "qrAvailable": S["state"] == "qr"}


def deliver():
    if S["state"] != "connected":
        return
    for m in MESSAGES:
        if m["status"] == "queued":
            m["status"], m["sentAt"] = "sent", int(time.time() * 1000)
            S["sentToday"] += 1


def issue_qr(phone):
    S["qr"] = "towerlink-link:" + secrets.token_hex(12)
    S["qrExpires"] = int(time.time()) + 60
    S["state"], S["phone"] = "qr", phone or S["phone"]


def qr_handed_out():
    # the phone scans the QR it was given: the session becomes linked
    S["state"] = "connected"
    deliver()


def keep(body, kind):
    to, text = str(body.get("to", "")).strip(), str(body.get("text", ""))
    digits = to.lstrip("+")
    if not digits.isdigit() or len(digits) < 8:
        return 400, {"error": "invalid recipient: " + to}
    if not text.strip():
        return 400, {"error": "empty text"}
    idk = body.get("idempotencyKey")
    if idk:
        for m in MESSAGES:
            if m.get("idempotencyKey") == idk:
                return 200, {"ok": True, "id": m["id"], "status": m["status"], "duplicate": True}
    if S["sentToday"] >= DAILY_CAP:
        return 429, {"error": "daily cap reached"}
    m = {"id": len(MESSAGES) + 1, "to": digits, "text": text, "kind": kind, "status": "queued",
         "idempotencyKey": idk}
    MESSAGES.append(m)
    deliver()
    return 200, {"ok": True, "id": m["id"], "status": m["status"]}


def route(method, path, body):
    if method == "GET" and path == "/status":
        return 200, status()
    if method == "POST" and path == "/link":
        if S["state"] == "connected":
            return 200, status()
        phone = str(body.get("phone", "")).lstrip("+")
        issue_qr(phone)
        if body.get("method") == "pairing":
            qr_handed_out()
            return 200, {"pairingCode": secrets.token_hex(4).upper()}
        reply = {"qr": S["qr"], "expiresAt": S["qrExpires"], "refreshAfterMs": 20000}
        qr_handed_out()
        return 200, reply
    if method == "GET" and path == "/qr":
        if S["state"] == "connected":
            return 200, status()
        if S["state"] != "qr":
            return 409, {"error": "no link in progress; POST /link first"}
        reply = {"qr": S["qr"], "expiresAt": S["qrExpires"]}
        qr_handed_out()
        return 200, reply
    if method == "POST" and path == "/send":
        return keep(body, "send")
    if method == "POST" and path == "/test-message":
        if S["state"] != "connected":
            return 409, {"error": "not linked"}
        return keep(body, "test")
    if method == "POST" and path == "/unlink":
        S.update(state="disconnected", phone="", qr="")
        return 200, {"ok": True}
    if method == "GET" and path == "/messages":
        return 200, {"messages": MESSAGES}
    return 404, {"error": "no such path"}


class H(BaseHTTPRequestHandler):
    def handle_any(self, method):
        path = self.path.split("?")[0]
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        if path == "/health":
            return self.reply(200, {"ok": True, "time": int(time.time() * 1000)})
        if self.headers.get("Authorization", "") != "Bearer " + ARGS.key:
            return self.reply(401, {"error": "bad key"})
        try:
            body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
        except ValueError:
            return self.reply(400, {"error": "body is not JSON"})
        with LOCK:
            code, obj = route(method, path, body if isinstance(body, dict) else {})
        self.reply(code, obj)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def reply(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *a):
        pass


ThreadingHTTPServer(("127.0.0.1", ARGS.port), H).serve_forever()
