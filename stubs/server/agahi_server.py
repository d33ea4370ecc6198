#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had here.

It replaces http://classifieds.example/and/index.php (every ac= job), the same service on
http://ads-sync.example/and/index.php (the background sync), the pictures under
http://classifieds.example/pics/<name>, and the payment page classifieds.example/and?ac=pay
(a billing stand-in that always answers unpaid: it leads to a page whose URL carries
ac=paydoneNOTOK). It keeps members, ads with their pictures, messages and categories in memory,
loaded from the JSON data file given on the command line, and computes every reply from them.

The app reaches it as an HTTP proxy (http.proxyHost/http.proxyPort), so requests arrive with
absolute URLs (POST http://classifieds.example/and/index.php); relative paths work as well.

Usage: python3 agahi_server.py DATA.json [PORT] [--watch-stdin]
Binds 127.0.0.1 (port 0 = a free one) and prints the port on its first stdout line.
--watch-stdin: exit when stdin closes (the test helper uses it so nothing is left running).
"""
import base64, hashlib, json, os, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit, quote

APP_HOSTS = ("classifieds.example", "www.classifieds.example", "ads-sync.example", "127.0.0.1", "localhost")
LOCK = threading.Lock()
S = {}  # the state: members, ads, messages, cats, subcats, locations, pics, version, update, sq


def md5(s):
    return hashlib.md5(s.encode("utf-8")).hexdigest()


def tiny_png(seed):
    """A 4x4 one-colour PNG, its colour taken from the name, for pictures the data names without bytes."""
    c = hashlib.md5(seed.encode("utf-8")).digest()[:3]
    raw = b"".join(b"\x00" + c * 4 for _ in range(4))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 4, 4, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


AD_DEFAULTS = {"idd": 0, "member_id": 0, "ti": "", "sb": "", "bo": "", "pr": "", "te": "", "lo": 0, "ad": "",
               "st": 1, "va": 30, "su": 0, "na": "", "ra": 0, "so": "", "ma": "", "he": "", "fi": "", "ak": "",
               "kw": "", "op": "", "oi": "", "dai": "", "cv": 0, "ur": "", "da": "", "ts": 0, "de": 0}
MSG_DEFAULTS = {"ai": 0, "mi": 0, "ti": "", "em": "", "te": "", "bo": "", "ip": "", "de": "", "ts": 0, "del": 0}


def load(path):
    with open(path, encoding="utf-8") as f:
        d = json.load(f)
    S["version"] = str(d.get("version", "1"))
    S["update"] = d.get("update", {})
    S["sq"] = [c if isinstance(c, dict) else {"command": c} for c in d.get("sq", [])]
    S["page"] = int(d.get("page_size", 10))
    S["cats"] = {int(c["id"]): c for c in d.get("cats", [])}
    S["subcats"] = {int(c["id"]): c for c in d.get("subcats", [])}
    S["locations"] = {int(c["id"]): c for c in d.get("locations", [])}
    S["members"] = {}
    for m in d.get("members", []):
        m = dict(m)
        m["pa"] = m.pop("password_md5", None) or md5(m.pop("password", ""))
        S["members"][int(m["id"])] = m
    S["ads"] = {int(a["id"]): dict(AD_DEFAULTS, **a) for a in d.get("ads", [])}
    S["messages"] = {int(m["id"]): dict(MSG_DEFAULTS, **m) for m in d.get("messages", [])}
    S["pics"] = {n: base64.b64decode(b) for n, b in d.get("pictures", {}).items()}
    for a in S["ads"].values():
        a["im"] = [n for n in a.get("im", []) if n][:5]
        for n in a["im"]:
            S["pics"].setdefault(n, tiny_png(n))


# ---------------------------------------------------------------- helpers over the state
def now():
    return int(time.time())


def member_by_login(f):
    em, pa = f.get("em", "").strip().lower(), f.get("pa", "").strip().lower()
    for m in S["members"].values():
        if m["email"].lower() == em and m["pa"].lower() == pa and em:
            return m
    return None


def ims(a):
    l = a["im"] + [""] * 5
    return {"im": l[0], "im1": l[1], "im2": l[2], "im3": l[3], "im4": l[4]}


def sb(a):
    return a["sb"] or a["bo"].replace("<BR>", " ")[:60]


def ad_full(a):
    """Every field DBController.syncAgahis reads, as getString-compatible values."""
    r = {k: a[k] for k in AD_DEFAULTS}
    r.update(ims(a), id=a["id"], sb=sb(a), me=a["member_id"])
    return r


def up_and_sq(f):
    r = {"up": [], "sq": S["sq"]}
    try:
        older = float(f.get("ve", "")) < float(S["version"])
    except ValueError:
        older = False
    if older and S["update"]:
        u = S["update"]
        r["up"] = [{k: str(u.get(k, "")) for k in ("title", "body", "yes", "no", "url")} | {"mand": int(u.get("mand", 0))}]
    return r


def sync_reply(m, f, since):
    """Login / sync / after delete: the member's ads and messages since ts, notes, up and sq."""
    ags = [ad_full(a) for a in sorted(S["ads"].values(), key=lambda a: a["id"])
           if a["member_id"] == m["id"] and a["ts"] >= since]
    mes = [dict(x) for x in sorted(S["messages"].values(), key=lambda x: x["id"])
           if x["mi"] == m["id"] and x["ts"] >= since]
    changed = sum(1 for a in ags if a["ts"] >= since)
    new_mes = sum(1 for x in mes if not x["del"])
    notes = [{"title": "وضعیت %d آگهی شما تغییر کرده است" % changed if changed else ""},
             {"title": "%d پیغام جدید دارید" % new_mes if new_mes else ""}]
    r = {"status": 1, "member_id": m["id"], "name": m.get("name", ""), "ts": now(),
         "ags": ags, "mes": mes, "not": notes}
    r.update(up_and_sq(f))
    return r


def cat_of(a):
    sc = S["subcats"].get(int(a["su"]), {})
    return S["cats"].get(int(sc.get("catid", 0)), {}), sc


# ---------------------------------------------------------------- the ac= jobs
def ac_list(f):
    cid, sid, loid = int(f.get("cid") or 0), int(f.get("sid") or 0), int(f.get("loid") or 0)
    q = f.get("q", "").strip().lower()
    fav = {int(x) for x in f.get("fav", "").split(",") if x.strip().isdigit()}
    sel = []
    for a in S["ads"].values():
        if a["st"] != 1 or a["de"]:
            continue
        if cid == 300 and a["id"] not in fav:
            continue
        if cid not in (0, 300) and int(cat_of(a)[1].get("catid", -1)) != cid:
            continue
        if (sid and int(a["su"]) != sid) or (loid and int(a["lo"]) != loid):
            continue
        if q and q not in a["ti"].lower() and q not in a["bo"].lower():
            continue
        sel.append(a)
    ranked = sorted((a for a in sel if a["ra"] > 0), key=lambda a: (-a["ra"], -a["ts"], -a["id"]))
    free = sorted((a for a in sel if a["ra"] <= 0), key=lambda a: (-a["ts"], -a["id"]))
    n, lr, lf = S["page"], int(f.get("lr") or 0), int(f.get("lf") or 0)
    page = ranked[lr:lr + n]
    page += free[lf:lf + n - len(page)]
    r = {"status": 1, "ags": [{"id": a["id"], "ti": a["ti"], "sb": sb(a), "im": ims(a)["im"], "ra": a["ra"],
                               "cv": a["cv"], "da": a["da"]} for a in page]}
    r.update(up_and_sq(f))
    return r


def ac_login(f):
    m = member_by_login(f)
    if not m:
        return {"status": 0, "msg": "ایمیل یا رمز عبور اشتباه است"}
    return sync_reply(m, f, 0)


def ac_register(f):
    g = {k: f.get(k, "").strip() for k in ("email", "mobile", "thename", "password1", "password2")}
    if not all(g.values()):
        return {"status": 0, "msg": "لطفا همه فیلدها را پر کنید"}
    if g["password1"] != g["password2"]:
        return {"status": 0, "msg": "رمز عبور و تکرار آن یکسان نیستند"}
    if any(m["email"].lower() == g["email"].lower() for m in S["members"].values()):
        return {"status": 0, "msg": "این ایمیل قبلا ثبت شده است"}
    mid = max(S["members"], default=0) + 1
    S["members"][mid] = {"id": mid, "name": g["thename"], "email": g["email"], "mobile": g["mobile"],
                         "pa": md5(g["password1"])}
    return {"status": 1, "member_id": mid}


def ac_sync(f, m):
    return sync_reply(m, f, int(f.get("ts") or 0))


def ac_addorupdate(f, m):
    aid = int(f.get("id") or 0)
    if aid:
        a = S["ads"].get(aid)
        if not a or a["member_id"] != m["id"]:
            return {"status": 0, "msg": "آگهی پیدا نشد"}
    else:
        aid = max(S["ads"], default=0) + 1
        a = S["ads"][aid] = dict(AD_DEFAULTS, id=aid, member_id=m["id"], da=time.strftime("%Y/%m/%d"), im=[])
    for k in ("ti", "bo", "na", "pr", "te", "ad", "ur", "kw"):
        a[k] = f.get(k, "")
    a.update(su=int(f.get("ca") or 0), lo=int(f.get("lo") or 0), va=int(f.get("va") or 0),
             idd=int(f.get("idd") or 0), st=0, ts=now())
    a["im"] = [f["im%d" % i] for i in range(5) if f.get("im%d" % i)]
    if f.get("rank", "").strip():
        a["ra"] = int(f["rank"])  # the vijeh (featured) rank bought in VijehActivity
    return {"status": 1, "temp_id": aid}


def ac_delete(f, m):
    a = S["ads"].get(int(f.get("id") or 0))
    if a and a["member_id"] != m["id"]:
        return {"status": 0, "msg": "آگهی پیدا نشد"}
    if a:
        del S["ads"][a["id"]]
    return sync_reply(m, f, int(f.get("ts") or 0))


def ac_deletemessage(f, m):
    x = S["messages"].get(int(f.get("id") or 0))
    if x and x["mi"] != m["id"]:
        return {"status": 0, "msg": "پیغام پیدا نشد"}
    if x:
        x.update({"del": 1, "ts": now()})
    return sync_reply(m, f, int(f.get("ts") or 0))


def ac_agahi(f):
    a = S["ads"].get(int(f.get("id") or 0))
    if not a or a["de"]:
        return {"status": 0, "msg": "آگهی پیدا نشد"}
    cat, sc = cat_of(a)
    poster = S["members"].get(a["member_id"], {})
    ag = ad_full(a)
    ag.update(lo=S["locations"].get(int(a["lo"]), {}).get("title", ""), loid=a["lo"],
              ca=" / ".join(t for t in (cat.get("title", ""), sc.get("title", "")) if t),
              cae=cat.get("cae", ""), mi=a["member_id"], em=poster.get("email", ""),
              mo=poster.get("mobile", ""), te=a["te"] or poster.get("mobile", ""))
    return {"status": 1, "ag": ag}


PUBLIC = {"list": ac_list, "login": ac_login, "register": ac_register, "agahi": ac_agahi}
MEMBER = {"sync": ac_sync, "addorupdate": ac_addorupdate, "delete": ac_delete, "deletemessage": ac_deletemessage}


def index(f):
    ac = f.get("ac", "")
    if ac in PUBLIC:
        return PUBLIC[ac](f)
    if ac in MEMBER:
        m = member_by_login(f)
        return MEMBER[ac](f, m) if m else {"status": 0, "msg": "ایمیل یا رمز عبور اشتباه است"}
    return {"status": 0, "msg": "unknown ac: " + ac}


def upload(f, parts):
    """util.requestWebServiceUpload: the picture files of ad temp_id."""
    a = S["ads"].get(int(f.get("temp_id") or 0))
    if not a:
        return {"status": 0, "msg": "آگهی پیدا نشد"}
    names = []
    for name, filename, data in parts:
        if not filename:
            continue
        filename = os.path.basename(filename)
        S["pics"][filename] = data
        names.append(filename)
        base = filename[1:] if filename[:1] in ("s", "t") and filename[1:] in a["im"] else filename
        if base not in a["im"] and len(a["im"]) < 5:
            a["im"].append(base)
    a["ts"] = now()
    return {"status": 1, "temp_id": a["id"], "files": names}


def multipart(body, ctype):
    boundary = ctype.split("boundary=", 1)[1].split(";")[0].strip().strip('"').encode()
    parts = []
    for chunk in body.split(b"--" + boundary)[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk.lstrip(b"\r\n").partition(b"\r\n\r\n")
        disp = {}
        for line in head.decode("utf-8", "replace").split("\r\n"):
            if line.lower().startswith("content-disposition:"):
                for item in line.split(";")[1:]:
                    k, _, v = item.strip().partition("=")
                    disp[k.lower()] = v.strip('"')
        parts.append((disp.get("name", ""), disp.get("filename", ""), data[:-2] if data.endswith(b"\r\n") else data))
    return parts


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            sys.stderr.write("agahi_server: " + fmt % args + "\n")

    def send(self, code, body, ctype="application/json; charset=utf-8", headers=()):
        if isinstance(body, dict):
            body = json.dumps(body, ensure_ascii=False)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def route(self):
        u = urlsplit(self.path)
        host = (u.hostname or self.headers.get("Host", "").split(":")[0]).lower()
        path = u.path or "/"
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n) if n else b""
        ctype = self.headers.get("Content-Type", "")
        f = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        parts = []
        if ctype.startswith("multipart/form-data"):
            parts = multipart(body, ctype)
            f.update({k: d.decode("utf-8", "replace") for k, fn, d in parts if not fn})
        elif body:
            f.update({k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()})
        if host not in APP_HOSTS:
            return self.send(404, {"status": 0, "msg": "unknown host " + host})
        with LOCK:
            if path in ("/and/index.php", "/and/index.php/"):
                return self.send(200, upload(f, parts) if parts and f.get("temp_id") else index(f))
            if path.startswith("/pics/") and host != "ads-sync.example":
                name = path[len("/pics/"):]
                data = S["pics"].get(name)
                if data is None and name[:1] in ("s", "t"):
                    data = S["pics"].get(name[1:])  # thumbnails: the stand-in serves the picture itself
                if data is None:
                    return self.send(404, b"not found", "text/plain")
                kind = "image/png" if data.startswith(b"\x89PNG") else "image/jpeg"
                return self.send(200, data, kind)
            if path in ("/and", "/and/") and f.get("ac") == "pay":
                # billing stand-in: never paid
                loc = "http://classifieds.example/and?ac=paydoneNOTOK&theid=" + quote(f.get("theid", ""))
                return self.send(302, "<a href='%s'>paydoneNOTOK</a>" % loc, "text/html; charset=utf-8",
                                 [("Location", loc)])
            if path in ("/and", "/and/") and f.get("ac", "").startswith("paydone"):
                return self.send(200, "<html><body><p>پرداخت انجام نشد</p></body></html>", "text/html; charset=utf-8")
        return self.send(404, {"status": 0, "msg": "unknown path " + path})

    def handle_one(self):
        try:
            self.route()
        except Exception as e:  # a broken request gets a reply saying why, not a dropped connection
            import traceback; traceback.print_exc()
            self.send(500, {"status": 0, "msg": "server error: %r" % e})

    do_GET = do_POST = do_HEAD = handle_one


def main():
    args = [a for a in sys.argv[1:] if not a.startswith("--")]
    if not args:
        sys.exit(__doc__)
    load(args[0])
    Handler.verbose = "--verbose" in sys.argv
    srv = ThreadingHTTPServer(("127.0.0.1", int(args[1]) if len(args) > 1 else 0), Handler)
    srv.daemon_threads = True
    print(srv.server_address[1], flush=True)
    if "--watch-stdin" in sys.argv:
        def watch():
            while sys.stdin.buffer.read(1):
                pass
            os._exit(0)
        threading.Thread(target=watch, daemon=True).start()
    srv.serve_forever()


if __name__ == "__main__":
    main()
