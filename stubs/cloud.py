#!/usr/bin/env python3
"""Stand-in for the cloud: the Firestore REST document store and its token services
(identitytoolkit accounts:signInWithPassword, securetoken token refresh) over HTTPS on
127.0.0.1:443 with the stand-in certificate. State in memory; documents in Firestore typed-value
JSON. User: args email password (default admin@tower.test / cloud-pass)."""
import hashlib, json, os, secrets, ssl, sys, time, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

EMAIL = sys.argv[1] if len(sys.argv) > 1 else os.environ.get("CLOUD_EMAIL", "admin@tower.test")
PASSWORD = sys.argv[2] if len(sys.argv) > 2 else os.environ.get("CLOUD_PASSWORD", "cloud-pass")
UID = "uid-admin"
ID_TOKENS = {}       # idToken -> expiry
REFRESH = set()
DOCS = {}            # "projects/p/databases/(default)/documents/coll/id" -> doc
LOCK = threading.Lock()

def now_ts():
    return time.strftime("%Y-%m-%dT%H:%M:%S.000000Z", time.gmtime())

# The view of ali.hassan (phone 07701234567) published with this activation code sends req-reboot-4;
# req-reboot-5 comes from a view that was never published. Both are new at the stand-in's start.
ALI_VIEW = hashlib.sha256(b"07701234567:RBQTWXYZ23456789ABCD").hexdigest()

def seed():
    base = "projects/YOUR_PROJECT_ID/databases/(default)/documents/serviceRequests/"
    rows = [("req-activate-1", "activation", "تفعيل خط جديد", "new"),
            ("req-maint-2", "maintenance", "الإشارة ضعيفة", "new"),
            ("req-reboot-3", "reboot", "الصحن لا يستجيب", "done"),
            ("req-reboot-4", "reboot", "الصحن لا يستجيب", "new"),
            ("req-reboot-5", "reboot", "النت مقطوع", "new")]
    for i, (rid, typ, det, st) in enumerate(rows):
        DOCS[base + rid] = {"name": base + rid, "fields": {
            "viewId": {"stringValue": ALI_VIEW if i == 3 else "%064x" % (i + 1)}, "type": {"stringValue": typ},
            "details": {"stringValue": det}, "status": {"stringValue": st},
            "createdAtMillis": {"integerValue": str(int(time.time() * 1000) if i > 2 else 1766500000000 + i * 60000)}},
            "createTime": now_ts(), "updateTime": now_ts()}

def issue():
    tok, ref = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
    ID_TOKENS[tok] = time.time() + 3600
    REFRESH.add(ref)
    return tok, ref

class H(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def err(self, code, status, message):
        self.send(code, {"error": {"code": code, "message": message, "status": status}})

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n).decode() if n else ""

    def authed(self):
        h = self.headers.get("Authorization", "")
        tok = h[7:] if h.startswith("Bearer ") else ""
        if ID_TOKENS.get(tok, 0) < time.time():
            self.err(401, "UNAUTHENTICATED", "Request had invalid authentication credentials.")
            return False
        return True

    def route(self, method):
        u = urlsplit(self.path)
        q = parse_qs(u.query)
        host = (self.headers.get("Host") or "").split(":")[0]
        body = self.body()
        with LOCK:
            if u.path == "/v1/accounts:signInWithPassword":
                if not q.get("key", [""])[0]:
                    return self.err(400, "INVALID_ARGUMENT", "API key not valid.")
                try:
                    r = json.loads(body or "{}")
                except ValueError:
                    return self.err(400, "INVALID_ARGUMENT", "INVALID_JSON")
                if r.get("email") != EMAIL or r.get("password") != PASSWORD:
                    return self.err(400, "INVALID_ARGUMENT", "INVALID_LOGIN_CREDENTIALS")
                tok, ref = issue()
                return self.send(200, {"kind": "identitytoolkit#VerifyPasswordResponse",
                                       "localId": UID, "email": EMAIL, "idToken": tok,
                                       "refreshToken": ref, "expiresIn": "3600", "registered": True})
            if u.path == "/v1/token":
                f = parse_qs(body)
                ref = f.get("refresh_token", [""])[0]
                if f.get("grant_type", [""])[0] != "refresh_token" or ref not in REFRESH:
                    return self.err(400, "INVALID_ARGUMENT", "INVALID_REFRESH_TOKEN")
                tok = issue()[0]  # a new ID token; the refresh token stays valid, as the token service's does
                return self.send(200, {"id_token": tok, "refresh_token": ref, "expires_in": "3600",
                                       "token_type": "Bearer", "user_id": UID})
            if not u.path.startswith("/v1/projects/"):
                return self.err(404, "NOT_FOUND", "no such path")
            if not self.authed():
                return
            name = unquote(u.path[len("/v1/"):])
            parts = name.split("/")
            # projects/P/databases/D/documents/coll[/id]
            if len(parts) == 6 and method == "GET":
                size = int(q.get("pageSize", ["20"])[0] or 20)
                start = int(q.get("pageToken", ["0"])[0] or 0)
                names = sorted(k for k in DOCS if k.rsplit("/", 1)[0] == name)
                out = {"documents": [DOCS[k] for k in names[start:start + size]]}
                if start + size < len(names):
                    out["nextPageToken"] = str(start + size)
                return self.send(200, out)
            if len(parts) != 7:
                return self.err(400, "INVALID_ARGUMENT", "bad document path")
            doc = DOCS.get(name)
            if method == "GET":
                return self.send(200, doc) if doc else self.err(404, "NOT_FOUND", "Document not found: " + name)
            if method == "DELETE":
                DOCS.pop(name, None)
                return self.send(200, {})
            if method == "PATCH":
                try:
                    fields = json.loads(body or "{}").get("fields", {})
                except ValueError:
                    return self.err(400, "INVALID_ARGUMENT", "Invalid JSON payload received.")
                mask = q.get("updateMask.fieldPaths")
                if mask is None:
                    new = dict(fields)
                else:
                    new = dict(doc["fields"]) if doc else {}
                    for p in mask:
                        if p in fields:
                            new[p] = fields[p]
                        else:
                            new.pop(p, None)
                d = {"name": name, "fields": new,
                     "createTime": doc["createTime"] if doc else now_ts(), "updateTime": now_ts()}
                DOCS[name] = d
                return self.send(200, d)
            return self.err(405, "INVALID_ARGUMENT", "method")

    def do_GET(self): self.route("GET")
    def do_PATCH(self): self.route("PATCH")
    def do_DELETE(self): self.route("DELETE")
    def do_POST(self): self.route(self.headers.get("X-HTTP-Method-Override", "POST").upper())
    def log_message(self, fmt, *a): sys.stderr.write("%s %s\n" % (self.command, self.path))

if __name__ == "__main__":
    seed()
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "target", "stubs")
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(root, "stub.crt"), os.path.join(root, "stub.key"))
    srv = ThreadingHTTPServer(("127.0.0.1", 443), H)
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
    srv.serve_forever()
