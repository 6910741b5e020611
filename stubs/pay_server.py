#!/usr/bin/env python3
"""Stand-in for the merchant's payment server (not the real one): the JSON API under /api/app
that the app calls, Python 3 standard library only. It keeps merchants, their payments, device
sessions, QR login tokens, pushed SMS and alerts in one JSON data file and computes every answer
from them: password and QR login with bearer tokens (401 once logged out or unknown), dashboard
stats and week from its own payments, status filter, search and paging, manual approve of a
pending payment, SMS push that matches TrxID and amount to a pending payment, the SMS log, alerts
for unmatched SMS, and the payment-mode switch, allowed only while the plan is subscribed.

  python3 stubs/pay_server.py --port 8765 --data /tmp/pay.json --seed   # sample merchants
  python3 stubs/pay_server.py --data /tmp/pay.json --qr merchant@example.com --url http://HOST:8765
"""
import argparse, datetime as dt, json, re, secrets, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE = 20
lock = threading.Lock()


class Fail(Exception):
    def __init__(self, status, message, code=None):
        super().__init__(message)
        self.status, self.message, self.code = status, message, code


class Store:
    def __init__(self, path):
        self.path = path
        with open(path, encoding="utf-8") as f:
            self.d = json.load(f)
        for k in ("sessions", "qr"):
            self.d.setdefault(k, {})
        for k in ("transactions", "sms", "alerts"):
            self.d.setdefault(k, [])

    def save(self):
        with open(self.path, "w", encoding="utf-8") as f:
            json.dump(self.d, f, ensure_ascii=False, indent=1)

    def merchant(self, email):
        return next(m for m in self.d["merchants"] if m["email"] == email)

    def txns(self, email):
        return sorted((t for t in self.d["transactions"] if t["merchant"] == email),
                      key=lambda t: t["created_at"], reverse=True)


def today():
    return dt.date.today()


def merchant_json(m, host):
    exp = dt.date.fromisoformat(m["expires_at"]) if m.get("expires_at") else None
    subscribed = exp is not None and exp >= today()
    return {"business_name": m["business_name"], "owner_name": m["owner_name"], "owner_email": m["email"],
            "plan": m.get("plan", ""), "expires_at": m.get("expires_at"), "subscribed": subscribed,
            "days_left": (exp - today()).days if exp else -1, "can_accept": subscribed,
            "payment_mode": m.get("payment_mode", "manual"), "dashboard_url": f"http://{host}/user/surokkha-pay"}


def txn_json(t):
    review = t["status"] == "pending" and bool(t.get("trx_id"))
    return {k: t.get(k) for k in ("id", "name", "invoice_id", "method", "method_key", "trx_id", "created_at",
                                  "amount", "status")} | {"needs_review": review}


def device_json(s, store):
    count = sum(1 for x in store.d["sms"] if x["device"] == s["device_id"])
    return {"name": s["device"], "sms_count": count, "login": s["login"]}


def parse_sms(text):
    trx = re.search(r"(?:TrxID|TxnID|Trx ID|Txn ID)\s*[:.]?\s*([A-Za-z0-9]{6,})", text, re.I)
    amount = re.search(r"Tk\.?\s*:?\s*([0-9][0-9,]*(?:\.[0-9]+)?)", text, re.I)
    return (trx.group(1).upper() if trx else None,
            float(amount.group(1).replace(",", "")) if amount else None)


def provider(sender, text):
    s = (sender + " " + text).lower()
    return next((p for p in ("bkash", "nagad", "rocket") if p in s), "other")


def new_session(store, email, device, login):
    token = secrets.token_hex(24)
    store.d["sessions"][token] = {"email": email, "device": device or "Phone", "login": login,
                                  "device_id": secrets.token_hex(6)}
    return token


def login_answer(store, token, host):
    s = store.d["sessions"][token]
    return {"token": token, "merchant": merchant_json(store.merchant(s["email"]), host),
            "device": device_json(s, store)}


def route(store, method, path, query, body, auth, host):
    if method == "POST" and path == "/login":
        m = next((m for m in store.d["merchants"] if m["email"] == body.get("email", "").strip().lower()
                  and m["password"] == body.get("password")), None)
        if m is None:
            raise Fail(401, "ইমেইল বা পাসওয়ার্ড ভুল।", "bad_credentials")
        return login_answer(store, new_session(store, m["email"], body.get("device"), "password"), host)
    if method == "POST" and path == "/qr-login":
        email = store.d["qr"].pop(body.get("token", ""), None)
        if email is None:
            raise Fail(401, "QR কোডটি আর বৈধ নয় — ড্যাশবোর্ড থেকে নতুন QR নিন।", "bad_qr")
        return login_answer(store, new_session(store, email, body.get("device"), "qr"), host)

    token = auth[7:] if auth.startswith("Bearer ") else ""
    s = store.d["sessions"].get(token)
    if s is None:
        raise Fail(401, "সেশন শেষ হয়েছে — আবার লগইন করুন।", "unauthenticated")
    m = store.merchant(s["email"])
    mine = store.txns(m["email"])

    if method == "POST" and path == "/logout":
        del store.d["sessions"][token]
        return {}
    if method == "GET" and path == "/me":
        return {"merchant": merchant_json(m, host), "device": device_json(s, store)}
    if method == "GET" and path == "/dashboard":
        done = [t for t in mine if t["status"] == "completed"]
        day = lambda t: t["created_at"][:10]
        tday = today().isoformat()
        week = []
        for i in range(6, -1, -1):
            d = today() - dt.timedelta(days=i)
            week.append({"label": d.strftime("%a"), "amount": sum(t["amount"] for t in done if day(t) == d.isoformat())})
        sms = [x for x in store.d["sms"] if x["merchant"] == m["email"]]
        return {"merchant": merchant_json(m, host), "week": week, "recent": [txn_json(t) for t in mine[:5]],
                "stats": {"today": sum(t["amount"] for t in done if day(t) == tday),
                          "today_count": sum(1 for t in done if day(t) == tday),
                          "total": sum(t["amount"] for t in done), "completed": len(done),
                          "review": sum(1 for t in mine if txn_json(t)["needs_review"]),
                          "month": sum(t["amount"] for t in done if day(t)[:7] == tday[:7]),
                          "sms_matched": sum(1 for x in sms if x["status"] == "matched"), "sms_total": len(sms)}}
    if method == "GET" and path == "/transactions":
        status = query.get("status", "all")
        q = query.get("q", "").lower()
        page = max(1, int(query.get("page", "1") or 1))
        rows = [txn_json(t) for t in mine]
        if status == "review":
            rows = [t for t in rows if t["needs_review"]]
        elif status != "all":
            rows = [t for t in rows if t["status"] == status]
        if q:
            rows = [t for t in rows if any(q in str(t.get(k) or "").lower() for k in ("name", "invoice_id", "trx_id"))]
        return {"items": rows[(page - 1) * PAGE:page * PAGE], "page": page,
                "has_more": page * PAGE < len(rows), "total": len(rows)}
    found = re.fullmatch(r"/transactions/(\d+)(/approve)?", path)
    if found:
        t = next((t for t in mine if t["id"] == int(found.group(1))), None)
        if t is None:
            raise Fail(404, "পেমেন্টটি পাওয়া যায়নি।", "not_found")
        if method == "GET" and not found.group(2):
            return {"transaction": txn_json(t)}
        if method == "POST" and found.group(2):
            if t["status"] != "pending":
                raise Fail(409, "শুধু Pending পেমেন্ট approve করা যায়।", "not_pending")
            t["status"] = "completed"
            return {"transaction": txn_json(t), "message": "পেমেন্ট Paid করা হয়েছে।"}
    if method == "POST" and path == "/mode":
        mode = body.get("payment_mode")
        if mode not in ("sms", "manual"):
            raise Fail(422, "অজানা মোড।", "bad_mode")
        if not merchant_json(m, host)["subscribed"]:
            raise Fail(402, "সাবস্ক্রিপশন সক্রিয় নয় — মোড বদলানো যাবে না।", "not_subscribed")
        m["payment_mode"] = mode
        return {"merchant": merchant_json(m, host),
                "message": "অটো-ভেরিফাই চালু হয়েছে।" if mode == "sms" else "অটো-ভেরিফাই বন্ধ হয়েছে।"}
    if method == "GET" and path == "/sms":
        rows = [x for x in store.d["sms"] if x["merchant"] == m["email"]][::-1]
        return {"items": [{k: x[k] for k in ("from", "message", "received_at", "status", "amount", "trx_id", "provider")}
                          for x in rows]}
    if method == "POST" and path == "/sms":
        if not merchant_json(m, host)["can_accept"]:
            raise Fail(403, "সাবস্ক্রিপশন সক্রিয় নয় — SMS নেওয়া বন্ধ।", "inactive")
        text, sender = body.get("message", ""), body.get("from", "")
        trx, amount = parse_sms(text)
        at = dt.datetime.fromtimestamp(int(body.get("received_at", 0)) / 1000).strftime("%Y-%m-%d %H:%M")
        match = next((t for t in mine if trx and t["status"] == "pending" and (t.get("trx_id") or "").upper() == trx
                      and amount is not None and abs(t["amount"] - amount) < 0.005), None)
        matched = match is not None and m.get("payment_mode") == "sms"
        if matched:
            match["status"] = "completed"
            message = f"{match['invoice_id']} Paid হয়েছে।"
        elif match is not None:
            message = "মিলেছে, তবে ম্যানুয়াল মোডে approve করতে হবে।"
        else:
            message = "কোনো Pending পেমেন্টের সাথে মেলেনি।"
            store.d["alerts"].append({"id": len(store.d["alerts"]) + 1, "merchant": m["email"],
                                      "title": "SMS মেলেনি", "message": f"TrxID {trx or '-'} · ৳{amount or 0:g}"})
        store.d["sms"].append({"merchant": m["email"], "device": s["device_id"], "from": sender, "message": text,
                               "received_at": at, "status": "matched" if matched else "sent", "amount": amount or 0,
                               "trx_id": trx or f"RAW-{len(store.d['sms']) + 1}", "provider": provider(sender, text)})
        return {"matched": matched, "message": message}
    if method == "GET" and path == "/alerts":
        since = int(query.get("since", "0") or 0)
        items = [{k: a[k] for k in ("id", "title", "message")} for a in store.d["alerts"]
                 if a["merchant"] == m["email"] and a["id"] > since]
        return {"items": items, "last": max([since] + [a["id"] for a in items])}
    raise Fail(404, "অজানা ঠিকানা।", "not_found")


def handler(store):
    class H(BaseHTTPRequestHandler):
        def serve(self, method):
            url = urlparse(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            try:
                if not url.path.startswith("/api/app/"):
                    raise Fail(404, "অজানা ঠিকানা।", "not_found")
                n = int(self.headers.get("Content-Length") or 0)
                body = json.loads(self.rfile.read(n) or b"{}") if n else {}
                with lock:
                    out = route(store, method, url.path[len("/api/app"):], query, body,
                                self.headers.get("Authorization", ""), self.headers.get("Host", "localhost"))
                    if method == "POST":
                        store.save()
                status = 200
            except Fail as f:
                status, out = f.status, {"message": f.message, "code": f.code}
            except (ValueError, KeyError):
                status, out = 400, {"message": "অনুরোধটি সঠিক নয়।", "code": "bad_request"}
            data = json.dumps(out, ensure_ascii=False).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.serve("GET")

        def do_POST(self):
            self.serve("POST")

        def log_message(self, *a):
            pass
    return H


def seed(path):
    now = dt.datetime.now()
    txns, names = [], ["Rahim", "Karim", "Salma", "Nusrat", "Jamal", "Fatema", "Hasan", "Rina"]
    methods = [("bKash", "bkash"), ("Nagad", "nagad"), ("Rocket", "rocket")]
    for i in range(24):
        status = ["completed", "completed", "pending", "failed", "cancelled", "completed"][i % 6]
        mname, key = methods[i % 3]
        txns.append({"id": i + 1, "merchant": "merchant@example.com", "name": names[i % 8], "invoice_id": f"INV-{1001 + i}",
                     "method": mname, "method_key": key, "amount": float(250 + 150 * i),
                     "trx_id": f"TRX{7000 + i}AB" if status != "cancelled" else None, "status": status,
                     "created_at": (now - dt.timedelta(hours=7 * i)).strftime("%Y-%m-%d %H:%M")})
    data = {"merchants": [
        {"email": "merchant@example.com", "password": "secret123", "business_name": "Rahim Store", "owner_name": "Rahim",
         "plan": "Pro", "expires_at": (today() + dt.timedelta(days=30)).isoformat(), "payment_mode": "sms"},
        {"email": "expired@example.com", "password": "secret123", "business_name": "Old Shop", "owner_name": "Karim",
         "plan": "Basic", "expires_at": (today() - dt.timedelta(days=3)).isoformat(), "payment_mode": "manual"}],
        "transactions": txns}
    with open(path, "w", encoding="utf-8") as f:
        json.dump(data, f, ensure_ascii=False, indent=1)


def main():
    ap = argparse.ArgumentParser(description="Stand-in payment server for Surokkha Pay")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", required=True, help="JSON data file")
    ap.add_argument("--seed", action="store_true", help="write sample merchants and payments to --data first")
    ap.add_argument("--qr", metavar="EMAIL", help="print a one-time QR login payload for EMAIL and exit")
    ap.add_argument("--url", default=None, help="server address put in the QR payload")
    a = ap.parse_args()
    if a.seed:
        seed(a.data)
    store = Store(a.data)
    if a.qr:
        store.merchant(a.qr)
        token = secrets.token_urlsafe(18)
        store.d["qr"][token] = a.qr
        store.save()
        print(json.dumps({"t": token, "u": a.url or f"http://127.0.0.1:{a.port}", "app": "spay"}))
        return
    print(f"pay_server: listening on 127.0.0.1:{a.port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", a.port), handler(store)).serve_forever()


if __name__ == "__main__":
    main()
