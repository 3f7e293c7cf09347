#!/usr/bin/env python3
"""Stand-in for the shop's server, used by the README's run and the host runner.

Standard library only. Listens on 127.0.0.1 and keeps everything in memory: accounts and
tokens, devices (ECDSA P-256 challenge check), SMS templates, deposit patterns, bank accounts
and their sources, pending orders, payment signals with their verdicts, the monitoring log,
whitelist candidates, payment stats and a small HTML panel. Orders and accounts come from the
command line or the /admin/* calls, never from the app.

    python3 server.py --account shop@example.com:secret --order A-1001:250000:Sara --port 8000
"""
import argparse, base64, hashlib, html, json, re, secrets, threading, uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def now():
    return datetime.now(timezone.utc).isoformat(timespec="seconds").replace("+00:00", "Z")


def new_id():
    return str(uuid.uuid4())


class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


BAD_INPUT = "داده‌های ارسالی نامعتبر است"
BAD_SIGNATURE = "امضای دستگاه نامعتبر است"


def need(body, *keys):
    """Raises 422 unless each key is present and not null; returns their values."""
    if not isinstance(body, dict) or any(body.get(k) is None for k in keys):
        raise ApiError(422, BAD_INPUT)
    return [body[k] for k in keys]


def pick(body, **defaults):
    """The given fields of body, each falling back to its default."""
    return {k: body.get(k, d) for k, d in defaults.items()}


# ---- ECDSA P-256 / SHA-256 verification (pure Python) ----
P = 0xFFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF
A = P - 3
B = 0x5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B
N = 0xFFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551
G = (0x6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296,
     0x4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5)
EC_PUBLIC_KEY = bytes.fromhex("2a8648ce3d0201")    # OID 1.2.840.10045.2.1
PRIME256V1 = bytes.fromhex("2a8648ce3d030107")      # OID 1.2.840.10045.3.1.7


def ec_add(p1, p2):
    if p1 is None or p2 is None:
        return p1 or p2
    (x1, y1), (x2, y2) = p1, p2
    if x1 == x2 and (y1 + y2) % P == 0:
        return None
    if p1 == p2:
        lam = (3 * x1 * x1 + A) * pow(2 * y1, -1, P) % P
    else:
        lam = (y2 - y1) * pow(x2 - x1, -1, P) % P
    x3 = (lam * lam - x1 - x2) % P
    return x3, (lam * (x1 - x3) - y1) % P


def ec_mul(k, point):
    result = None
    while k:
        if k & 1:
            result = ec_add(result, point)
        point, k = ec_add(point, point), k >> 1
    return result


def der_read(data, pos=0):
    """Reads one DER TLV at pos; returns (tag, value, next position)."""
    tag, length = data[pos], data[pos + 1]
    pos += 2
    if length & 0x80:
        n = length & 0x7F
        length, pos = int.from_bytes(data[pos:pos + n], "big"), pos + n
    if pos + length > len(data):
        raise ValueError("short DER")
    return tag, data[pos:pos + length], pos + length


def der_items(data):
    items, pos = [], 0
    while pos < len(data):
        tag, value, pos = der_read(data, pos)
        items.append((tag, value))
    return items


def parse_public_key(pem):
    """PEM (or bare base64) X.509 SubjectPublicKeyInfo of a P-256 key -> point (x, y)."""
    body = "".join(l for l in pem.strip().splitlines() if not l.startswith("-----"))
    tag, spki, _ = der_read(base64.b64decode(body))
    (t1, alg), (t2, bits) = der_items(spki)[:2]
    oids = [v for t, v in der_items(alg) if t == 0x06]
    if tag != 0x30 or t1 != 0x30 or t2 != 0x03 or oids != [EC_PUBLIC_KEY, PRIME256V1]:
        raise ValueError("not a P-256 key")
    if len(bits) != 66 or bits[:2] != b"\x00\x04":
        raise ValueError("not an uncompressed point")
    x, y = int.from_bytes(bits[2:34], "big"), int.from_bytes(bits[34:], "big")
    if (y * y - x * x * x - A * x - B) % P:
        raise ValueError("point not on curve")
    return x, y


def ecdsa_verify(point, message, der_signature):
    try:
        tag, seq, _ = der_read(der_signature)
        (t1, r), (t2, s) = der_items(seq)
        if tag != 0x30 or t1 != 0x02 or t2 != 0x02:
            return False
        r, s = int.from_bytes(r, "big"), int.from_bytes(s, "big")
    except (ValueError, IndexError):
        return False
    if not (0 < r < N and 0 < s < N):
        return False
    e = int.from_bytes(hashlib.sha256(message).digest(), "big")
    w = pow(s, -1, N)
    xy = ec_add(ec_mul(e * w % N, G), ec_mul(r * w % N, point))
    return xy is not None and xy[0] % N == r


# ---- In-memory state ----
class Shop:
    def __init__(self, name, slug):
        self.id, self.name, self.slug = new_id(), name, slug
        self.templates, self.patterns, self.bank_accounts, self.orders = [], [], [], []
        self.log = []            # MonitoringLogItem dicts, oldest first
        self.seen_events = set()
        self.decisions = {}      # signal_id -> True (approved) / False (rejected)
        self.candidates = {}     # source_identity -> {source_type, hits, last_seen}


LOCK = threading.RLock()
SHOPS, ACCOUNTS, TOKENS, DEVICES, SIGNALS = [], {}, {}, {}, {}


def first_shop(email=""):
    """The shop; the first account's email (or the first order) names it."""
    if not SHOPS:
        slug = re.sub(r"[^a-z0-9]+", "-", email.split("@")[0].lower()).strip("-") or "shop"
        SHOPS.append(Shop("فروشگاه " + slug, slug))
    return SHOPS[0]


def add_account(email, password):
    if email in ACCOUNTS:
        raise ApiError(409, "این حساب از قبل ثبت شده است")
    ACCOUNTS[email] = {"password": password, "user_id": new_id(), "shop": first_shop(email)}


def add_order(number, amount, customer=None, payable=None):
    shop = first_shop()
    if any(o["order_number"] == number for o in shop.orders):
        raise ApiError(409, "این شماره سفارش از قبل ثبت شده است")
    order = {"order_id": new_id(), "order_number": str(number),
             "payable_amount": float(amount if payable is None else payable),
             "total_amount": float(amount), "status": "pending", "customer_name": customer,
             "created_at": now(), "reservation_expires_in_sec": None}
    shop.orders.append(order)
    return order


def issue_token(email):
    acc = ACCOUNTS[email]
    token = secrets.token_urlsafe(32)
    TOKENS[token] = email
    return {"access_token": token, "token_type": "bearer", "user_id": acc["user_id"],
            "shop_id": acc["shop"].id, "shop_slug": acc["shop"].slug}


# ---- Handlers: (shop, body, *path groups) -> (status, json) ----
def login(shop, body):
    email, password = need(body, "email", "password")
    acc = ACCOUNTS.get(email)
    if acc is None or acc["password"] != password:
        raise ApiError(401, "ایمیل یا رمز عبور اشتباه است")
    return 200, issue_token(email)


def google(shop, body):
    (id_token,) = need(body, "id_token")
    try:  # the sign-in stand-in's token: header.payload.signature; the signature is not checked
        part = id_token.split(".")[1]
        claims = json.loads(base64.urlsafe_b64decode(part + "=" * (-len(part) % 4)))
        issuer_ok = claims["iss"] == "stub-google"
    except Exception:
        issuer_ok = False
    if not issuer_ok:
        raise ApiError(401, "توکن گوگل نامعتبر است")
    email = str(claims.get("email"))
    if email not in ACCOUNTS:
        raise ApiError(401, "حسابی با این ایمیل گوگل ثبت نشده است")
    return 200, issue_token(email)


def register_device(shop, body):
    name, pem, version = need(body, "device_name", "public_key_pem", "app_version")
    try:
        point = parse_public_key(pem)
    except (ValueError, IndexError, TypeError):
        raise ApiError(422, "کلید عمومی دستگاه نامعتبر است")
    answer = {"device_id": new_id(), "challenge": base64.b64encode(secrets.token_bytes(32)).decode()}
    DEVICES[answer["device_id"]] = {**answer, "shop": shop, "name": name, "point": point,
                                    "app_version": version, "confirmed": False}
    return 200, answer


def confirm_device(shop, body):
    device_id, challenge, signed = need(body, "device_id", "challenge", "signed_challenge")
    device = DEVICES.get(device_id)
    if device is None or device["shop"] is not shop:
        raise ApiError(404, "دستگاه پیدا نشد")
    try:
        signature = base64.b64decode(signed, validate=True)
    except ValueError:
        raise ApiError(400, BAD_SIGNATURE)
    if challenge != device["challenge"] or not ecdsa_verify(device["point"], challenge.encode(), signature):
        raise ApiError(400, BAD_SIGNATURE)
    device["confirmed"] = True
    return 200, {"status": "confirmed", "signing_secret": secrets.token_hex(32)}


def find(items, item_id, what):
    for item in items:
        if item["id"] == item_id:
            return item
    raise ApiError(404, what + " پیدا نشد")


def add_template(shop, body):
    title, text, amount = need(body, "title", "example_text", "example_amount")
    if any(t["title"] == title for t in shop.templates):
        raise ApiError(409, "این الگو از قبل ثبت شده است")
    t = {"id": new_id(), "title": title, "sender_number": body.get("sender_number"), "example_text": text,
         "example_amount": amount, **pick(body, static_words=[], amount_tokens=[], is_enabled=True),
         "created_at": now()}
    shop.templates.append(t)
    return 201, t


def delete_template(shop, body, tid):
    shop.templates.remove(find(shop.templates, tid, "الگو"))
    return 204, None


def add_pattern(shop, body):
    (bank,) = need(body, "bank_name")
    p = {"id": new_id(), "bank_name": bank, **pick(body, sender_number=None, amount=None, is_enabled=True),
         "created_at": now()}
    key = lambda x: (x["bank_name"], x["sender_number"], x["amount"])
    if any(key(x) == key(p) for x in shop.patterns):
        raise ApiError(409, "این الگوی واریز از قبل ثبت شده است")
    shop.patterns.append(p)
    return 201, p


def delete_pattern(shop, body, pid):
    shop.patterns.remove(find(shop.patterns, pid, "الگوی واریز"))
    return 204, None


def add_bank_account(shop, body):
    (bank,) = need(body, "bank_name")
    acc = {"id": new_id(), "shop_id": shop.id, "bank_name": bank,
           **pick(body, label=None, card_last4=None, is_active=True, sms_monitoring_enabled=True,
                  notification_monitoring_enabled=True), "sources": []}
    shop.bank_accounts.append(acc)
    return 201, acc


def add_bank_source(shop, body, aid):
    acc = find(shop.bank_accounts, aid, "حساب بانکی")
    (kind,) = need(body, "source_type")
    field = {"sms_sender": "sender_number", "notification_package": "package_name"}.get(kind)
    if field is None or not body.get(field):
        raise ApiError(422, BAD_INPUT)
    if any(s["source_type"] == kind and s[field] == body[field] for s in acc["sources"]):
        raise ApiError(409, "این منبع از قبل برای این حساب ثبت شده است")
    src = {"id": new_id(), "merchant_bank_account_id": acc["id"], "source_type": kind, "sender_name": None,
           **pick(body, sender_number=None, package_name=None), "app_name": None,
           "notification_channel": None, "notification_title": None, "is_enabled": True}
    acc["sources"].append(src)
    return 201, src


def remove_bank_source(shop, body, aid, sid):
    acc = find(shop.bank_accounts, aid, "حساب بانکی")
    acc["sources"].remove(find(acc["sources"], sid, "منبع"))
    return 204, None


def judge(shop, sig):
    """Verdict of one new signal: (accepted, verdict, reason, order)."""
    if sig.get("transaction_type") != "CREDIT":
        return False, "rejected", "تراکنش واریز نیست و بررسی نمی‌شود", None
    try:
        amount = round(float(sig.get("amount")))
    except (TypeError, ValueError):
        return True, "NEEDS_REVIEW", "مبلغ تراکنش مشخص نیست", None
    pending = [o for o in shop.orders if o["status"] == "pending"]
    by_payable = [o for o in pending if round(o["payable_amount"]) == amount]
    if len(by_payable) == 1:
        return True, "AUTO_APPROVED", None, by_payable[0]
    by_total = [o for o in pending if round(o["total_amount"]) == amount]
    if by_payable or len(by_total) > 1:
        return True, "NEEDS_REVIEW", "چند سفارش در انتظار با این مبلغ هست", None
    if by_total:
        return True, "NEEDS_REVIEW", "مبلغ فقط با جمع کل یک سفارش برابر است", by_total[0]
    return True, "NEEDS_REVIEW", "سفارش در انتظاری با این مبلغ پیدا نشد", None


def post_signals(shop, body):
    signals = body.get("signals") if isinstance(body, dict) else None
    if not isinstance(signals, list) or not all(isinstance(s, dict) for s in signals):
        raise ApiError(422, BAD_INPUT)
    results = []
    for sig in signals:
        event_id = sig.get("client_event_id")
        if event_id is not None and event_id in shop.seen_events:
            accepted, verdict, reason, order = True, "duplicate", "این رویداد قبلاً دریافت شده است", None
        else:
            if event_id is not None:
                shop.seen_events.add(event_id)
            accepted, verdict, reason, order = judge(shop, sig)
            if verdict == "AUTO_APPROVED":
                order["status"] = "paid"
            identity, kind = sig.get("source_identity"), sig.get("source_type")
            if identity and kind in ("sms", "notification"):
                c = shop.candidates.setdefault(identity, {"source_type": kind, "hits": 0})
                c["hits"] += 1
                c["last_seen"] = now()
        item = {"signal_id": new_id(), "client_event_id": event_id,
                **pick(sig, source_type=None, source_identity=None, transaction_type=None, amount=None, currency=None),
                "accepted": accepted, "verdict": verdict, "reason": reason,
                "order_number": order["order_number"] if order else None, "created_at": now()}
        shop.log.append(item)
        SIGNALS[item["signal_id"]] = (shop, item)
        results.append(item)
    return 200, {"results": results}


def stats(shop, body):
    paid = [o for o in shop.orders if o["status"] == "paid"]
    decided = list(shop.decisions.values())
    return 200, {
        "sales": {"revenue": sum(o["total_amount"] for o in paid),
                  "totalOrders": len(shop.orders), "paidOrders": len(paid)},
        "autoConfirm": {
            "autonomousApproved": sum(1 for i in shop.log if i["verdict"] == "AUTO_APPROVED"),
            "manualApproved": decided.count(True), "manualRejected": decided.count(False),
            "needsReviewOpen": sum(1 for i in shop.log if i["verdict"] == "NEEDS_REVIEW"
                                   and i["signal_id"] not in shop.decisions)}}


def candidates(shop, body):
    listed = {s[k] for a in shop.bank_accounts for s in a["sources"] for k in ("sender_number", "package_name")}
    return 200, [{"source_identity": k, "source_type": c["source_type"], "hits": c["hits"],
                  "last_seen": c["last_seen"], "already_whitelisted": k in listed}
                 for k, c in sorted(shop.candidates.items(), key=lambda kv: -kv[1]["hits"])]


def admin_order(shop, body):
    number, amount = need(body, "order_number", "amount")
    try:
        payable = body.get("payable_amount")
        return 201, add_order(number, float(amount), body.get("customer_name"),
                              None if payable is None else float(payable))
    except ValueError:
        raise ApiError(422, BAD_INPUT)


def admin_account(shop, body):
    email, password = need(body, "email", "password")
    add_account(email, password)
    return 201, {"email": email, "shop_id": first_shop().id}


def admin_review(shop, body):
    signal_id, approve = need(body, "signal_id", "approve")
    if signal_id not in SIGNALS:
        raise ApiError(404, "سیگنال پیدا نشد")
    shop, item = SIGNALS[signal_id]
    if item["verdict"] != "NEEDS_REVIEW" or signal_id in shop.decisions:
        raise ApiError(409, "این سیگنال نیاز به بررسی ندارد")
    shop.decisions[signal_id] = bool(approve)
    order = next((o for o in shop.orders if o["order_number"] == item["order_number"]), None)
    if approve and order is not None:
        order["status"] = "paid"
    return 200, {"signal_id": signal_id, "approved": bool(approve),
                 "order_number": order["order_number"] if order and approve else None}


ROUTES = [  # method, path pattern (after /api/v1/), handler
    ("POST", "auth/login", login),
    ("POST", "auth/google", google),
    ("GET", "health", lambda shop, body: (200, {"status": "ok"})),
    ("POST", "devices/register", register_device),
    ("POST", "devices/confirm", confirm_device),
    ("GET", "sms-templates", lambda shop, body: (200, shop.templates)),
    ("POST", "sms-templates", add_template),
    ("DELETE", "sms-templates/([^/]+)", delete_template),
    ("GET", "deposit-patterns", lambda shop, body: (200, shop.patterns)),
    ("POST", "deposit-patterns", add_pattern),
    ("DELETE", "deposit-patterns/([^/]+)", delete_pattern),
    ("GET", "bank-accounts", lambda shop, body: (200, shop.bank_accounts)),
    ("POST", "bank-accounts", add_bank_account),
    ("POST", "bank-accounts/([^/]+)/sources", add_bank_source),
    ("DELETE", "bank-accounts/([^/]+)/sources/([^/]+)", remove_bank_source),
    ("POST", "payments/signals", post_signals),
    ("GET", "payments/pending", lambda shop, body: (200, [o for o in shop.orders if o["status"] == "pending"])),
    ("GET", "payments/monitoring-log", lambda shop, body: (200, shop.log[::-1])),
    ("GET", "payments/stats", stats),
    ("GET", "whitelist/candidates", candidates),
    ("POST", "/admin/orders", admin_order),
    ("POST", "/admin/accounts", admin_account),
    ("POST", "/admin/review", admin_review),
]
OPEN = ("auth/login", "auth/google", "health", "/admin/")  # paths needing no token


def panel_html():
    shop = first_shop()
    esc = lambda v: html.escape("" if v is None else str(v))

    def table(title, heads, rows):
        head = "".join(f"<th>{h}</th>" for h in heads)
        body = "".join("<tr>" + "".join(f"<td>{esc(c)}</td>" for c in r) + "</tr>" for r in rows)
        return f"<h2>{title}</h2><table><tr>{head}</tr>{body or '<tr><td>—</td></tr>'}</table>"

    money = lambda v: f"{v:,.0f}" if isinstance(v, (int, float)) else v
    order_row = lambda o: (o["order_number"], money(o["total_amount"]), o["customer_name"], o["created_at"])
    return f"""<!DOCTYPE html><html lang="fa" dir="rtl"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1"><title>{esc(shop.name)}</title>
<style>body{{font-family:sans-serif;margin:12px}}table{{border-collapse:collapse;width:100%}}
td,th{{border:1px solid #ccc;padding:4px;font-size:14px}}th{{background:#eee}}</style></head><body>
<h1>{esc(shop.name)}</h1>
{table("سفارش‌های در انتظار پرداخت", ["شماره", "مبلغ (ریال)", "مشتری", "زمان"],
       [order_row(o) for o in shop.orders if o["status"] == "pending"])}
{table("سفارش‌های پرداخت‌شده", ["شماره", "مبلغ (ریال)", "مشتری", "زمان"],
       [order_row(o) for o in shop.orders if o["status"] == "paid"])}
{table("آخرین سیگنال‌ها", ["زمان", "منبع", "مبلغ", "نتیجه", "سفارش", "توضیح"],
       [(i["created_at"], i["source_identity"], money(i["amount"]), i["verdict"], i["order_number"], i["reason"])
        for i in shop.log[::-1][:30]])}
</body></html>"""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):  # one line per request is printed by handle_any instead
        pass

    def send(self, status, payload, ctype="application/json; charset=utf-8"):
        data = b"" if payload is None else (payload.encode() if isinstance(payload, str)
                                             else json.dumps(payload, ensure_ascii=False).encode())
        self.send_response(status)
        if status != 204:
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        path, note = self.path.split("?")[0].rstrip("/") or "/", ""
        if self.command == "GET" and path == "/panel":
            with LOCK:
                page = panel_html()
            self.send(200, page, "text/html; charset=utf-8")
            return print(f"{self.command} {path} 200", flush=True)
        try:
            api_path = path.removeprefix("/api/v1/")
            for method, pattern, fn in ROUTES:
                m = re.fullmatch(pattern, api_path)
                if m and method == self.command:
                    break
            else:
                raise ApiError(404, "مسیر پیدا نشد")
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, "بدنه درخواست JSON معتبر نیست")
            with LOCK:
                shop = None
                if not api_path.startswith(OPEN):
                    header = self.headers.get("Authorization") or ""
                    email = TOKENS.get(header[7:].strip()) if header.lower().startswith("bearer ") else None
                    if email is None:
                        raise ApiError(401, "ابتدا وارد حساب شوید")
                    shop = ACCOUNTS[email]["shop"]
                status, payload = fn(shop, body, *m.groups())
            if fn is post_signals:
                note = " " + ", ".join(f'{r["verdict"]}' + (f' {r["order_number"]}' if r["order_number"] else "")
                                       for r in payload["results"])
        except ApiError as e:
            status, payload, note = e.status, {"detail": e.detail}, f" ({e.detail})"
        except Exception as e:  # a fault of the stand-in itself
            status, payload, note = 500, {"detail": "خطای داخلی سرور"}, f" ({e!r})"
        self.send(status, payload)
        print(f"{self.command} {path} {status}{note}", flush=True)

    do_GET = do_POST = do_DELETE = handle_any


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the shop's server (in memory, 127.0.0.1).")
    ap.add_argument("--port", type=int, default=8000)
    ap.add_argument("--account", action="append", default=[], metavar="EMAIL:PASSWORD",
                    help="an account of the shop (repeatable; the first creates the shop)")
    ap.add_argument("--order", action="append", default=[], metavar="NUMBER:AMOUNT[:CUSTOMER]",
                    help="a pending order of AMOUNT rials (repeatable)")
    args = ap.parse_args()
    for spec in args.account:
        email, _, password = spec.partition(":")
        add_account(email, password)
    for spec in args.order:
        number, amount, *customer = spec.split(":", 2)
        add_order(number, float(amount), customer[0] if customer else None)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"shop server stand-in on http://127.0.0.1:{args.port} "
          f"({len(ACCOUNTS)} accounts, {sum(len(s.orders) for s in SHOPS)} orders)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
