#!/usr/bin/env python3
"""SAS panel stand-in: the admin JSON API that SasClient talks to, over HTTPS on 127.0.0.1:8443
(certificate target/stubs/stub.crt/.key from stubs/tls.sh). Request bodies arrive as
{"payload": base64("Salted__" + salt + AES-256-CBC(json))} with the OpenSSL MD5 key derivation
(SasCrypto); this side decrypts them. In-memory state: one admin, managers, profiles, subscribers
(some expired), online sessions, card series and cards with PINs. Writes change that state.
Admin sign-in: admin / admin-pass."""
import base64, hashlib, json, re, secrets, ssl, sys, threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes

PASSPHRASE = b"abcdefghijuklmno0123456789012345"  # the passphrase SasCrypto encrypts with
API = "/admin/api/index.php/api/"
TZ = timezone(timedelta(hours=3))  # the panel's dates are Baghdad local time
LOCK = threading.Lock()
TOKENS = set()


def fmt(dt):
    return dt.astimezone(TZ).strftime("%Y-%m-%d %H:%M:%S")


def parse(s):
    return datetime.strptime(s, "%Y-%m-%d %H:%M:%S").replace(tzinfo=TZ)


NOW = datetime.now(TZ)
ADMIN = {"username": "admin", "password": "admin-pass"}
PROFILES = {1: {"id": 1, "name": "Basic 10M", "price": 25000, "days": 30},
            2: {"id": 2, "name": "Fiber 20M", "price": 35000, "days": 30}}
MANAGERS = {1: {"id": 1, "username": "admin", "balance": 10000000.0}, 2: {"id": 2, "username": "agent1", "balance": 0.0}}
USERS = {}
for uid, (un, fn, ln, phone, prof, days) in enumerate([
        ("ali.hassan", "Ali", "Hassan", "07701234567", 1, 12), ("omar.k", "عمر", "كريم", "07809876543", 2, -5),
        ("sara", "Sara", "Adel", "07501112222", 1, 25), ("zaid", "زيد", "علي", "07712223333", 1, -40)], start=1):
    USERS[uid] = {"id": uid, "username": un, "password": "pw-" + un, "firstname": fn, "lastname": ln, "phone": phone,
                  "address": "Tower %d" % uid, "profile_id": prof, "parent_id": 1, "enabled": 1,
                  "expiration": fmt(NOW + timedelta(days=days)), "loan_balance": 5000 * (uid % 2),
                  "created_at": fmt(NOW - timedelta(days=300)), "last_online": fmt(NOW - timedelta(hours=uid)),
                  "notes": None, "city": None, "email": None}
ONLINE = {"ali.hassan": {"framedipaddress": "10.231.0.10", "callingstationid": "02:00:0A:E7:00:10",
                         "acctsessiontime": 3725, "acctinputoctets": 123456, "acctoutputoctets": 7654321},
          "sara": {"framedipaddress": "10.231.0.11", "callingstationid": "02:00:0A:E7:00:11",
                   "acctsessiontime": 120, "acctinputoctets": 4567, "acctoutputoctets": 89012}}
SERIES = {"S100": {"type": 0, "value": 25000, "profile_id": 1, "expiration": fmt(NOW + timedelta(days=365)), "suspended": 0},
          "S200": {"type": 0, "value": 35000, "profile_id": 2, "expiration": fmt(NOW + timedelta(days=365)), "suspended": 0},
          "OLD": {"type": 0, "value": 25000, "profile_id": 1, "expiration": fmt(NOW - timedelta(days=10)), "suspended": 1}}
CARDS = []
for name, count, prefix in (("S100", 40, "7001"), ("S200", 20, "7002"), ("OLD", 2, "7009")):
    for n in range(1, count + 1):
        CARDS.append({"id": len(CARDS) + 1, "series": name, "serialnumber": "%s-%04d" % (name, n),
                      "pin": "%s%04d" % (prefix, n), "used_at": None, "user": None})
CARDS[0].update(used_at=fmt(NOW - timedelta(days=5)), user="sara")
JOURNAL = {}  # user id -> the writes the panel took for that subscriber, oldest first


def journal(uid, operation, description):
    JOURNAL.setdefault(uid, []).append({"id": sum(map(len, JOURNAL.values())) + 1, "created_at": fmt(datetime.now(TZ)),
                                        "cr": 0, "dr": 0, "amount": 0, "balance": MANAGERS[1]["balance"],
                                        "operation": operation, "description": description})


def decrypt(payload):
    raw = base64.b64decode(payload)
    if raw[:8] != b"Salted__":
        raise ValueError("not salted")
    salt, ct, d, block = raw[8:16], raw[16:], b"", b""
    while len(d) < 48:
        block = hashlib.md5(block + PASSPHRASE + salt).digest()
        d += block
    dec = Cipher(algorithms.AES(d[:32]), modes.CBC(d[32:48])).decryptor()
    plain = dec.update(ct) + dec.finalize()
    if not 1 <= plain[-1] <= 16:
        raise ValueError("bad padding")
    return json.loads(plain[:-plain[-1]].decode("utf-8"))


def user_row(u):
    p = PROFILES.get(u["profile_id"], {})
    m = MANAGERS.get(u["parent_id"], {})
    return dict(u, parent_username=m.get("username", ""), profile_details={"id": p.get("id"), "name": p.get("name", "")},
                status={"status": bool(int(u.get("enabled") or 0))},
                remaining_days=max(0, (parse(u["expiration"]) - datetime.now(TZ)).days))


def series_row(name, s):
    cards = [c for c in CARDS if c["series"] == name]
    return dict(s, series=name, qty=len(cards), used=sum(1 for c in cards if c["used_at"]),
                series_date=s["expiration"][:10], profile_details={"name": PROFILES[s["profile_id"]]["name"]},
                manager_details={"username": "admin"})


def listing(rows, body, keep=()):
    """One page of rows: search, sort, page/count, then only the asked columns (and keep)."""
    q = str(body.get("search") or "").lower()
    if q:
        rows = [r for r in rows if any(q in str(v).lower() for k, v in r.items() if k != "password")]
    key = body.get("sortBy") or "id"
    rows = sorted(rows, key=lambda r: str(r.get(key) or ""), reverse=body.get("direction") == "desc")
    page, count = max(1, int(body.get("page", 1))), max(1, int(body.get("count", 10)))
    cols = set(body.get("columns") or []) | set(keep)
    data = [{k: v for k, v in r.items() if k in cols} for r in rows[(page - 1) * count:page * count]]
    return 200, {"status": 200, "data": data, "total": len(rows)}


def extend(u, days):
    base = max(parse(u["expiration"]), datetime.now(TZ))
    u["expiration"] = fmt(base + timedelta(days=days))


def fail(message, code=422, errors=None):
    return code, {"status": code, "message": message, **({"errors": errors} if errors else {})}


def activate(b):
    u = USERS.get(int(b.get("user_id") or 0))
    if not u:
        return fail("User not found", 404)
    if b.get("method") == "card":
        card = next((c for c in CARDS if c["pin"] == str(b.get("pin", "")).strip()), None)
        s = SERIES.get(card["series"]) if card else None
        if not card or card["used_at"] or s["suspended"] or parse(s["expiration"]) < datetime.now(TZ):
            return fail("Invalid, used or expired card")
        card.update(used_at=fmt(datetime.now(TZ)), user=u["username"])
        u["profile_id"] = s["profile_id"]
        extend(u, PROFILES[s["profile_id"]]["days"])
        return 200, {"status": 200, "message": "Activated by card " + card["serialnumber"]}
    if b.get("method") != "credit":
        return fail("Unknown activation method")
    units = int(b.get("units") or 0)
    p, m = PROFILES[u["profile_id"]], MANAGERS[1]
    if units < 1:
        return fail("Invalid units")
    if m["balance"] < p["price"] * units:
        return fail("Insufficient balance")
    m["balance"] -= p["price"] * units
    extend(u, p["days"] * units)
    return 200, {"status": 200, "message": "Activated %d unit(s)" % units}


def save_user(b, u=None):
    errors = {}
    name = str(b.get("username") or "").strip()
    if not re.fullmatch(r"[A-Za-z0-9._@-]{3,64}", name):
        errors["username"] = ["The username is invalid."]
    elif any(x["username"].lower() == name.lower() and x is not u for x in USERS.values()):
        errors["username"] = ["The username has already been taken."]
    if u is None and not b.get("password"):
        errors["password"] = ["The password field is required."]
    if b.get("password") != b.get("confirm_password"):
        errors["confirm_password"] = ["The passwords do not match."]
    if b.get("profile_id") not in PROFILES:
        errors["profile_id"] = ["The selected profile is invalid."]
    if b.get("parent_id") not in MANAGERS:
        errors["parent_id"] = ["The selected parent is invalid."]
    if errors:
        return fail(" ".join(v[0] for v in errors.values()), 422, errors)
    if u is None:
        uid = max(USERS) + 1
        u = USERS[uid] = {"id": uid, "expiration": fmt(datetime.now(TZ)), "loan_balance": 0,
                          "created_at": fmt(datetime.now(TZ)), "last_online": None}
    for k in ("username", "password", "firstname", "lastname", "phone", "address", "profile_id", "parent_id",
              "enabled", "notes", "city", "email"):
        if k in b and (k != "password" or b[k]):
            u[k] = b[k]
    return 200, {"status": 200, "message": "Saved", "data": {"id": u["id"]}}


def route(method, path, body, authed):
    if path == "login" and method == "POST":
        if body.get("username") == ADMIN["username"] and body.get("password") == ADMIN["password"]:
            token = secrets.token_hex(24)
            TOKENS.add(token)
            return 200, {"status": 200, "token": token}
        return fail("Invalid username or password", 401)
    if not authed:
        return fail("Unauthenticated.", 401)
    m = re.fullmatch(r"user/(\d+)", path)
    if method == "GET":
        if path == "auth":
            return 200, {"status": 200, "client": {"balance": MANAGERS[1]["balance"], "username": "admin"}}
        if path == "advancedDashboard/finance":
            debts = sum(u["loan_balance"] for u in USERS.values())
            return 200, {"status": 200, "data": {"balance": MANAGERS[1]["balance"], "reward_points": 0, "outstanding_debts": debts}}
        if path == "list/profile/0":
            return 200, {"status": 200, "data": [{"id": p["id"], "name": p["name"]} for p in PROFILES.values()]}
        if path == "index/manager":
            return 200, {"status": 200, "data": [{"id": x["id"], "username": x["username"]} for x in MANAGERS.values()]}
        a = re.fullmatch(r"user/activationData/(\d+)", path)
        if a and int(a.group(1)) in USERS:
            u = USERS[int(a.group(1))]
            p = PROFILES[u["profile_id"]]
            return 200, {"status": 200, "data": {"profile_id": p["id"], "profile_name": p["name"], "price": p["price"],
                                                  "units": 1, "balance": MANAGERS[1]["balance"], "expiration": u["expiration"]}}
        if m and int(m.group(1)) in USERS:  # the record with the password masked, as the panel shows it
            return 200, {"status": 200, "data": dict(USERS[int(m.group(1))], password="********")}
    if method == "POST":
        if path == "index/user":
            return listing([user_row(u) for u in USERS.values()], body, ("profile_details", "status"))
        if path == "index/online":
            rows = [dict(s, username=n, user_profile_name=PROFILES[u["profile_id"]]["name"], expiration=u["expiration"])
                    for n, s in ONLINE.items() for u in USERS.values() if u["username"] == n]
            return listing(rows, body)
        if path == "index/series":
            return listing([series_row(n, s) for n, s in SERIES.items()], body, ("profile_details", "manager_details"))
        c = re.fullmatch(r"index/card/(\w+)", path)
        if c and c.group(1) in SERIES:
            rows = [dict(x, user_details={"username": x["user"]} if x["user"] else None) for x in CARDS if x["series"] == c.group(1)]
            return listing(rows, body, ("user_details",))
        j = re.fullmatch(r"index/UserJournal/(\d+)", path)
        if j and int(j.group(1)) in USERS:
            return listing(JOURNAL.get(int(j.group(1)), []), body, ("id",))
        if path == "user/activate":
            code, out = activate(body)
            if code == 200:
                journal(int(body["user_id"]), "activate", out["message"])
            return code, out
        if path in ("user/enable", "user/disable"):
            ids = [int(i) for i in body.get("user_ids") or []]
            if not ids or any(i not in USERS for i in ids):
                return fail("User not found", 404)
            for i in ids:
                USERS[i]["enabled"] = 1 if path == "user/enable" else 0
            return 200, {"status": 200, "message": "Users %sd" % path[5:]}
        if path == "user/changeProfile":
            u, p = USERS.get(int(body.get("user_id") or 0)), int(body.get("profile_id") or 0)
            if not u or p not in PROFILES or not body.get("change_type"):
                return fail("Invalid user, profile or change type")
            u["profile_id"] = p
            journal(u["id"], "change_profile", "Profile changed to " + PROFILES[p]["name"])
            return 200, {"status": 200, "message": "Profile changed to " + PROFILES[p]["name"]}
        if path == "user/expiration":
            u = USERS.get(int(body.get("id") or 0))
            try:
                when = parse(str(body.get("expiration")))
            except ValueError:
                return fail("Invalid expiration date")
            if not u:
                return fail("User not found", 404)
            u["expiration"] = fmt(when)
            journal(u["id"], "extend", "Expiration set to " + u["expiration"])
            return 200, {"status": 200, "message": "Expiration set to " + u["expiration"]}
        if path == "user":
            return save_user(body)
    if method == "PUT" and m and int(m.group(1)) in USERS:
        return save_user(body, USERS[int(m.group(1))])
    return 404, None


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        path = self.path.split("?")[0]
        body = {}
        n = int(self.headers.get("Content-Length") or 0)
        if n:
            try:
                body = decrypt(json.loads(self.rfile.read(n))["payload"])
            except Exception:
                return self.reply(400, {"status": 400, "message": "Bad payload"})
        if not path.startswith(API):
            return self.reply(404, None)
        auth = self.headers.get("Authorization", "")
        with LOCK:
            code, out = route(self.command, path[len(API):], body, auth[7:] in TOKENS if auth.startswith("Bearer ") else False)
        self.reply(code, out)

    do_GET = do_POST = do_PUT = handle_any

    def reply(self, code, obj):
        data = (json.dumps(obj, ensure_ascii=False) if obj is not None else "Not Found").encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json" if obj is not None else "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain("target/stubs/stub.crt", "target/stubs/stub.key")
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
