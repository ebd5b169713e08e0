# Stand-in for the app's server (app_url) for local runs and tests: it serves a folder.
# Usage: python3 stubs/server.py <folder> [port]     (port 8765 by default, 127.0.0.1 only)
#   any path           static file <folder>/<path> (GET or POST)
#   POST /upgrade.php  <folder>/<update>.zip when newer than lastime, else 304
#   POST /synchro.php  member data: <folder>/synchro/<member>/<table>.json and .../images/<file>
import base64, hashlib, json, mimetypes, os, re, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

ROOT = "."
lock = threading.Lock()  # one for all members: a table's identities are unique across them


def plain(name):
    """The name if it is a plain file name (no folders, no '..'), else None."""
    ok = name and name not in (".", "..") and not any(c in name for c in "/\\\0")
    return name if ok else None


def basename(path):  # "Pictures/a.jpg" -> "a.jpg"
    return plain((path or "").replace("\\", "/").rsplit("/", 1)[-1])


def parse_urlencoded(body):
    # The app does not url-encode values: split on '&' and the first '=', keep '+' as is.
    fields = {}
    for pair in body.decode("utf-8", "replace").split("&"):
        if pair:
            key, _, value = pair.partition("=")
            fields[unquote(key)] = unquote(value)
    return fields


def parse_multipart(body, boundary):
    """Returns (fields, files); files maps a field name to (filename, bytes)."""
    fields, files = {}, {}
    if not body.startswith(b"\r\n"):
        body = b"\r\n" + body  # the app starts with "\r\n--boundary", others with "--boundary"
    for part in body.split(b"\r\n--" + boundary.encode())[1:]:
        if part.startswith(b"--"):
            break  # closing delimiter
        head, _, data = part[2:].partition(b"\r\n\r\n")
        head = head.decode("utf-8", "replace")
        name = re.search(r'(?:^|;)\s*name="([^"]*)"', head, re.I | re.M)
        filename = re.search(r'filename="([^"]*)"', head, re.I)
        if name and filename:
            files[name.group(1)] = (filename.group(1), data)
        elif name:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, files


def encode_answer(obj):
    text = json.dumps(obj, ensure_ascii=False)
    return base64.b64encode(text.encode("utf-8")).decode("ascii").replace("=", "-").encode("ascii")


class Member:
    def __init__(self, code):
        self.dir = os.path.join(ROOT, "synchro", code)
        self.images = os.path.join(self.dir, "images")

    def load(self, table):
        try:
            with open(os.path.join(self.dir, table + ".json"), encoding="utf-8") as f:
                return json.load(f)
        except FileNotFoundError:
            return []

    def save(self, table, rows):
        os.makedirs(self.dir, exist_ok=True)
        path = os.path.join(self.dir, table + ".json")
        with open(path + ".tmp", "w", encoding="utf-8") as f:
            json.dump(rows, f, ensure_ascii=False, indent=1)
        os.replace(path + ".tmp", path)

    def ids(self, table):  # the ids of a table across all members, as one server table holds them
        base = os.path.dirname(self.dir)
        return [r.get("id") for m in os.listdir(base) for r in Member(m).load(table)] if os.path.isdir(base) else []

    def images_since(self, since):
        paths = [os.path.join(self.images, n) for n in sorted(os.listdir(self.images))] \
            if os.path.isdir(self.images) else []
        return [os.path.basename(p) for p in paths if os.path.isfile(p) and int(os.stat(p).st_mtime) >= since]

    def synchro(self, entries):
        now, result = int(time.time()), []
        for entry in entries:
            table, since = entry.get("table"), entry.get("updated") or 0
            if table == "_image_table_":
                result.append({"table": table, "updated": now, "rows": self.images_since(since)})
                continue
            if plain(table) is None:
                raise ValueError("bad table name %r" % table)
            stored = {row.get("id"): row for row in self.load(table)}
            top = max([0] + [i for i in self.ids(table) if isinstance(i, int)])
            answer, sent = [], set()
            for row in entry.get("rows") or []:
                old = row.get("id")
                if isinstance(old, int) and old > 0:  # known row: replace it
                    key, item = old, {"id": old, "updated": now}
                else:  # new row from the app (negative id): give it an identity
                    top = key = top + 1
                    item = {"id": old, "identity": key}
                    # its child rows (lists) point at the new identity instead of the negative id
                    row = {k: [{c: key if x == old and old else x for c, x in r.items()} for r in v]
                           if isinstance(v, list) else v for k, v in row.items()}
                stored[key] = dict(row, id=key, updated=now)
                answer.append(item)
                sent.add(key)
            answer += [row for key, row in stored.items()
                       if key not in sent and (row.get("updated") or 0) > since]
            self.save(table, list(stored.values()))
            result.append({"table": table, "updated": now, "rows": answer})
        return {"success": True, "errcode": 0, "result": result}

    def upload(self, upload):
        name = basename(upload[0]) if upload else None
        if name is None:
            return {"success": False, "errcode": 3}
        os.makedirs(self.images, exist_ok=True)
        with open(os.path.join(self.images, name), "wb") as f:
            f.write(upload[1])
        return {"success": True, "errcode": 0}

    def download(self, name):
        path = os.path.join(self.images, basename(name) or ".")
        if not os.path.isfile(path):
            return {"success": False, "errcode": 404}
        with open(path, "rb") as f:
            return {"success": True, "errcode": 0, "result": base64.b64encode(f.read()).decode("ascii")}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("%s\n" % (fmt % args))

    def reply(self, code, body=b"", ctype="text/plain"):
        self.send_response(code)
        if body or code == 200:
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(body)  # HTTP/1.0: the connection is closed after each answer

    def do_GET(self):
        self.handle_any(b"")

    def do_POST(self):  # the app always sends Content-Length (no chunked bodies)
        self.handle_any(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def handle_any(self, body):
        try:
            path = unquote(urlsplit(self.path).path)
            if self.command == "POST" and path == "/upgrade.php":
                self.upgrade(parse_urlencoded(body))
            elif self.command == "POST" and path == "/synchro.php":
                self.synchro(body)
            else:
                self.static(path)
        except Exception as e:
            self.log_error("error: %r", e)
            self.reply(500, b"server error\n")

    def send_file(self, path, ctype):
        with open(path, "rb") as f:
            self.reply(200, f.read(), ctype)

    def static(self, path):
        parts = [p for p in path.split("/") if p]
        if ".." in parts or "\0" in path or "\\" in path:
            return self.reply(403, b"forbidden\n")
        full = os.path.join(ROOT, *parts)
        if not os.path.isfile(full):
            return self.reply(404, b"not found\n")
        self.send_file(full, mimetypes.guess_type(full)[0] or "application/octet-stream")

    def upgrade(self, form):
        name = plain(form.get("update"))
        full = name and os.path.join(ROOT, name + ".zip")
        if not full or not os.path.isfile(full):
            return self.reply(404, b"not found\n")
        lastime = form.get("lastime", "").strip()
        if int(os.stat(full).st_mtime) > (int(lastime) if lastime.isdigit() else 0):
            self.send_file(full, "application/zip")
        else:
            self.reply(304)

    def synchro(self, body):
        rid = self.headers.get("Request-Id")
        expect = hashlib.md5(("appsalt-%s-%d" % (rid, len(body))).encode()).hexdigest()
        if rid is None or (self.headers.get("Request-Md5") or "").lower() != expect:
            return self.reply(403, b"forbidden\n")
        ctype = self.headers.get("Content-Type") or ""
        boundary = re.search(r'boundary="?([^";]+)"?', ctype)
        if ctype.lower().startswith("multipart/form-data") and boundary:
            form, files = parse_multipart(body, boundary.group(1))
        else:
            form, files = parse_urlencoded(body), {}
        self.reply(200, encode_answer(self.synchro_answer(form, files)))

    def synchro_answer(self, form, files):
        code, action = plain(form.get("member", "").strip()), form.get("action")
        if code is None:
            return {"success": False, "errcode": 1}
        member = Member(code)
        with lock:
            if action == "member_synchro":
                try:
                    text = base64.b64decode(form.get("json", "").replace("-", "=")).decode("utf-8")
                    return member.synchro(json.loads(text) if text.strip() else [])
                except (ValueError, TypeError, AttributeError) as e:
                    self.log_error("member_synchro: %r", e)
                    return {"success": False, "errcode": 3}
            if action == "member_upload":
                return member.upload(files.get("upload"))
            if action == "member_donwload":  # sic, as the app spells it
                return member.download(form.get("donwload"))
        return {"success": False, "errcode": 2}


def main():
    global ROOT
    if len(sys.argv) < 2 or not os.path.isdir(sys.argv[1]):
        sys.exit("usage: python3 stubs/server.py <folder> [port]")
    ROOT = os.path.abspath(sys.argv[1])
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    sys.stderr.write("serving %s on http://127.0.0.1:%d/\n" % (ROOT, port))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()


if __name__ == "__main__":
    main()
