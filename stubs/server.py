#!/usr/bin/env python3
# Stand-in for the app's outside servers, for builds and tests on this machine: the FishTok API
# (https://angler-hub.example/api/), Messenger (https://messenger.example/api/), the report
# endpoints (https://reelhub.example/api/) and the call/studio pages (https://service.example/).
# One TLS server on 127.0.0.1:443 answers all four names by Host header, keeps its data in memory
# (uploads in a temp dir) and loads stubs/seed.json at start.
# LiveKit's media server is not stood in for: livekit-token.php answers, no media flows.
# A call rings RING_SECONDS at most; a live stream not extended for VIEWER_SECONDS ends.
# Python 3 standard library only.
#
#   python3 stubs/server.py                 run in the foreground (Ctrl-C stops it)
#   python3 stubs/server.py --background    start it detached, wait until it answers, return;
#                                           it stops when the calling process (Maven) ends
import argparse, errno, hashlib, http.client, json, os, re, secrets, shutil, signal, ssl, struct
import subprocess, sys, tempfile, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
API, MESSENGER, REPORTS = "angler-hub.example", "messenger.example", "reelhub.example"
PAGES = "service.example"
RING_SECONDS = 45          # a call still ringing after this is missed
ONLINE_SECONDS = 90        # a heartbeat keeps a user online this long (the app beats every 30 s)
VIEWER_SECONDS = 150       # a live viewer counts while seen within this (the app extends each minute)


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def now_text(t=None):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(time.time() if t is None else t))


def hash_password(password, salt=None):
    salt = salt or secrets.token_bytes(16)
    return salt, hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 60000)


def norm_name(name):
    return str(name or "").strip().lstrip("@").lower()


def as_int(value, default=None):
    try:
        return int(str(value).strip())
    except (TypeError, ValueError):
        return default


def mp4_seconds(data):
    """Whole seconds from the 'mvhd' box of an MP4 (inside 'moov'); 0 when absent."""
    def boxes(buf, start, end):
        pos = start
        while pos + 8 <= end:
            size, kind = struct.unpack(">I4s", buf[pos:pos + 8])
            head = 8
            if size == 1 and pos + 16 <= end:
                size, head = struct.unpack(">Q", buf[pos + 8:pos + 16])[0], 16
            elif size == 0:
                size = end - pos
            if size < head:
                return
            yield kind, pos + head, min(pos + size, end)
            pos += size
    for kind, start, end in boxes(data, 0, len(data)):
        if kind != b"moov":
            continue
        for sub, s, e in boxes(data, start, end):
            if sub == b"mvhd" and e - s >= 20:
                if data[s] == 1 and e - s >= 32:
                    scale, duration = struct.unpack(">IQ", data[s + 20:s + 32])
                else:
                    scale, duration = struct.unpack(">II", data[s + 12:s + 20])
                return round(duration / scale) if scale else 0
    return 0


def parse_multipart(body, content_type):
    fields, files = {}, {}
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    if not m:
        raise ApiError(400, "Malformed multipart body.")
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part[2:].partition(b"\r\n\r\n")
        if data.endswith(b"\r\n"):
            data = data[:-2]
        head = head.decode("utf-8", "replace")
        name = re.search(r'(?<![a-z])name="([^"]*)"', head)
        filename = re.search(r'filename="([^"]*)"', head)
        ctype = re.search(r"(?im)^content-type:\s*([^\s;]+)", head)
        if not name:
            continue
        if filename:
            files[name.group(1)] = {"filename": filename.group(1), "data": data,
                                    "content_type": ctype.group(1).lower() if ctype else ""}
        else:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, files


class Store:
    """Everything the servers know, in memory; one lock guards it all."""

    def __init__(self, data_dir):
        self.lock = threading.RLock()
        self.data_dir = data_dir
        self.ids = {}
        self.users, self.by_token, self.follows, self.last_seen = {}, {}, set(), {}
        self.videos, self.comments, self.streams = {}, [], {}
        self.listings, self.products, self.lakes = {}, {}, []
        self.notifications, self.calls, self.reports = [], {}, []
        self.hits = {}  # requests per (angler id or None, path), which /__standin tells the tests
        self.groups, self.messages, self.last_read, self.voices = {}, [], {}, {}

    def next_id(self, kind, start=1):
        self.ids[kind] = max(self.ids.get(kind, start - 1) + 1, start)
        return self.ids[kind]

    def take_id(self, kind, value):
        self.ids[kind] = max(self.ids.get(kind, 0), value)
        return value

    # ---- seed -------------------------------------------------------------------------------
    def load_seed(self, path):
        with open(path, encoding="utf-8") as f:
            seed = json.load(f)
        names = {}
        for u in seed.get("users", []):
            user = self.add_user(u["username"], u.get("email", ""), u["password"], u.get("display_name", ""))
            user.update({k: u[k] for k in ("bio", "avatar", "cover_image", "verified", "role") if k in u})
            names[norm_name(u["username"])] = user["id"]
        for a, b in seed.get("follows", []):
            self.follows.add((names[norm_name(a)], names[norm_name(b)]))
        for v in seed.get("videos", []):
            self.add_video(names[norm_name(v["username"])], v)
        for item in seed.get("listings", []):
            self.add_listing(self.users[names[norm_name(item["seller"])]], item, self.listings, "listing")
        for lake in seed.get("lakes", []):
            self.lakes.append(dict(lake, id=self.next_id("lake")))

    # ---- users ------------------------------------------------------------------------------
    def add_user(self, username, email, password, display_name):
        salt, digest = hash_password(password)
        uid = self.next_id("user")
        self.users[uid] = {"id": uid, "username": username, "email": email, "display_name": display_name or username,
                           "bio": "", "avatar": "", "cover_image": "", "verified": False, "role": "angler",
                           "salt": salt, "hash": digest, "created_at": now_text()}
        return self.users[uid]

    def find_user(self, name):
        key = norm_name(name)
        return next((u for u in self.users.values() if key and key in (u["username"].lower(), u["email"].lower())), None)

    def user_by_id(self, uid):
        user = self.users.get(as_int(uid))
        if not user:
            raise ApiError(404, "User not found.")
        return user

    def session(self, user):
        token = secrets.token_hex(32)
        self.by_token[token] = user["id"]
        return token

    def followers_of(self, uid):
        return [a for a, b in self.follows if b == uid]

    def following_of(self, uid):
        return [b for a, b in self.follows if a == uid]

    def mutual(self, uid):
        return {b for b in self.following_of(uid) if (b, uid) in self.follows}

    def user_json(self, user, me=None):
        out = {k: user[k] for k in ("id", "username", "display_name", "avatar", "cover_image", "bio", "verified", "role")}
        out["followers"] = len(self.followers_of(user["id"]))
        out["following"] = len(self.following_of(user["id"]))
        if me is not None and me["id"] == user["id"]:
            out["email"] = user["email"]
        return out

    # ---- notifications ----------------------------------------------------------------------
    def notify(self, uid, kind, title, message, related_id=None):
        self.notifications.append({"id": self.next_id("notification"), "user_id": uid, "title": title,
                                   "message": message, "type": kind, "related_id": related_id,
                                   "timestamp": int(time.time() * 1000), "is_read": False})

    # ---- videos -----------------------------------------------------------------------------
    def add_video(self, uid, data, is_live=False):
        tags = data.get("tags") or []
        if isinstance(tags, str):
            tags = [t.strip() for t in tags.split(",") if t.strip()]
        vid = self.next_id("video")
        self.videos[vid] = {"id": vid, "user_id": uid, "title": str(data.get("title") or "").strip(),
                            "description": str(data.get("description") or ""),
                            "fish_type": str(data.get("fish_type") or data.get("fishType") or ""),
                            "location": str(data.get("location") or ""), "tags": [str(t) for t in tags],
                            "video_url": str(data.get("video_url") or data.get("videoUrl") or ""),
                            "thumbnail": str(data.get("thumbnail") or ""), "views": as_int(data.get("views"), 0),
                            "is_live": is_live, "created_at": now_text(), "likes": set(), "saves": set()}
        return self.videos[vid]

    def video(self, vid):
        video = self.videos.get(as_int(vid))
        if not video:
            raise ApiError(404, "Video not found.")
        return video

    def video_json(self, v):
        u = self.users[v["user_id"]]
        return {"id": v["id"], "user_id": u["id"], "username": u["username"], "user_avatar": u["avatar"],
                "user_verified": u["verified"],
                "user": {"id": u["id"], "username": u["username"], "display_name": u["display_name"],
                         "avatar": u["avatar"], "verified": u["verified"]},
                "title": v["title"], "description": v["description"], "fish_type": v["fish_type"],
                "location": v["location"], "tags": v["tags"], "video_url": v["video_url"],
                "thumbnail": v["thumbnail"], "views": v["views"], "likes": len(v["likes"]),
                "comments_count": sum(1 for c in self.comments if c["video_id"] == v["id"]),
                "is_live": v["is_live"], "created_at": v["created_at"]}

    def comment_json(self, c):
        u = self.users[c["user_id"]]
        return {"id": c["id"], "video_id": c["video_id"], "user_id": u["id"], "username": u["username"],
                "user_avatar": u["avatar"], "text": c["text"], "created_at": c["created_at"]}

    # ---- live -------------------------------------------------------------------------------
    def viewers(self, stream):
        cut = time.time() - VIEWER_SECONDS
        return sum(1 for t in stream["viewers"].values() if t >= cut)

    def live_json(self, stream):
        v, u = self.videos[stream["video_id"]], self.users[stream["user_id"]]
        return {"id": v["id"], "user_id": u["id"], "username": u["username"], "user_avatar": u["avatar"],
                "title": v["title"], "location": v["location"], "fish_target": v["fish_type"],
                "viewer_count": self.viewers(stream), "stream_url": "", "thumbnail": v["thumbnail"],
                "started_at": now_text(stream["started"])}

    def live_stream(self, stream_id):
        stream = self.streams.get(as_int(stream_id))
        if not stream or stream["ended"]:
            raise ApiError(404, "This live stream has ended.")
        return stream

    # ---- marketplace ------------------------------------------------------------------------
    def add_listing(self, user, data, table, kind):
        wanted = as_int(data.get("id"), 0)
        lid = self.take_id(kind, wanted) if wanted > 0 and wanted not in table else self.next_id(kind, 100001 if kind == "product" else 1)
        price = data.get("price")
        try:
            price = float(price)
        except (TypeError, ValueError):
            raise ApiError(400, "A price is required.")
        title = str(data.get("title") or "").strip()
        if not title:
            raise ApiError(400, "A title is required.")
        images = data.get("additional_images") or []
        table[lid] = {"id": lid, "user_id": user["id"], "seller": user["username"],
                      "location": str(data.get("location") or "United Kingdom"), "title": title, "price": price,
                      "category": str(data.get("category") or "tackle"), "description": str(data.get("description") or ""),
                      "image": str(data.get("image") or ""), "additional_images": [str(i) for i in images],
                      "buy_now_url": str(data.get("buy_now_url") or ""), "status": str(data.get("status") or "active"),
                      "date": time.strftime("%Y-%m-%d"), "rating": float(data.get("rating") or 5.0)}
        return table[lid]

    # ---- messenger --------------------------------------------------------------------------
    def group(self, gid, me):
        group = self.groups.get(gid)
        if not group:
            raise ApiError(404, "Chat not found.")
        if me["id"] not in group["members"]:
            raise ApiError(403, "You are not a member of this group.")
        return group

    def peer_of(self, m, uid):
        if m["group"]:
            return -m["group"]
        return m["to"] if m["from"] == uid else m["from"]

    def in_chat(self, m, uid, peer):
        if peer < 0:
            return m["group"] == -peer
        return not m["group"] and {m["from"], m["to"]} == {uid, peer}

    def sees(self, m, uid):
        return uid in self.groups[m["group"]]["members"] if m["group"] else uid in (m["from"], m["to"])

    def add_message(self, sender, peer, text, voice_id="", voice_seconds=0, listing_id=None, listing_title=None,
                    notify=True):
        m = {"id": self.next_id("message"), "from": sender["id"], "to": peer if peer > 0 else None,
             "group": -peer if peer < 0 else None, "text": text, "voice_id": voice_id,
             "voice_seconds": voice_seconds, "created_at": now_text(),
             "listing_id": listing_id, "listing_title": listing_title}
        self.messages.append(m)
        self.last_read[(sender["id"], peer)] = m["id"]
        targets = (self.groups[-peer]["members"] - {sender["id"]} if peer < 0 else {peer}) if notify else set()
        where = f" in {self.groups[-peer]['name']}" if peer < 0 else ""
        for uid in targets:
            self.notify(uid, "MESSAGE", f"Message from @{sender['username']}{where}",
                        "Voice note" if voice_id else text, sender["id"])
        return m

    def message_json(self, m, uid):
        return {"id": m["id"], "peer_id": self.peer_of(m, uid), "from_user_id": m["from"],
                "from_username": self.users[m["from"]]["username"], "text": m["text"], "voice_id": m["voice_id"],
                "voice_seconds": m["voice_seconds"], "created_at": m["created_at"]}

    def unread(self, uid, peer):
        seen = self.last_read.get((uid, peer), 0)
        return sum(1 for m in self.messages if m["id"] > seen and m["from"] != uid and self.in_chat(m, uid, peer))

    # ---- calls ------------------------------------------------------------------------------
    def call_json(self, c):
        return {"call_id": c["call_id"], "from_user": self.users[c["from"]]["username"],
                "to_user": self.users[c["to"]]["username"], "is_video": c["is_video"], "status": c["status"],
                "room_url": c["room_url"]}

    def finish_call(self, c, status, detail=None):
        c["status"], c["ended"] = status, time.time()
        if detail:
            caller = self.users[c["from"]]
            self.add_message(caller, c["to"], f"[[MISSED_CALL:{'video' if c['is_video'] else 'voice'}:{detail}]]",
                             notify=False)
            if status != "declined":
                self.notify(c["to"], "CALL", f"Missed {'video' if c['is_video'] else 'voice'} call",
                            f"@{caller['username']} tried to call you", caller["id"])

    def sweep(self):
        for c in self.calls.values():
            if c["status"] == "ringing" and time.time() - c["created"] > RING_SECONDS:
                self.finish_call(c, "missed", "No answer")
        for stream in self.streams.values():
            if not stream["ended"] and time.time() - stream["extended"] > VIEWER_SECONDS:
                end_stream(self, stream)


# ================================================================================================
# FishTok API (angler-hub.example/api/)
# ================================================================================================

def api_config(s, r):
    return {"success": True, "app_name": "FishTok", "server_status": "online", "api_version": "2.0",
            "environment": "stand-in", "base_url": f"https://{API}"}


def api_env(s, r):
    return {"success": True, "environment": "stand-in", "api_base": f"https://{API}/api/",
            "messenger_base": f"https://{MESSENGER}/api/", "users": len(s.users), "videos": len(s.videos)}


def api_auth(s, r):
    action, b = r.q.get("action"), r.body
    if action == "login":
        ident = b.get("username") or b.get("email") or b.get("identifier") or b.get("login")
        user = s.find_user(ident)
        if not user or not secrets.compare_digest(hash_password(str(b.get("password", "")), user["salt"])[1], user["hash"]):
            raise ApiError(401, "Invalid username or password.")
        return {"success": True, "status": "success", "message": "Signed in.", "token": s.session(user),
                "user": s.user_json(user, user)}
    if action == "register":
        username = str(b.get("username") or "").strip().lstrip("@")
        email = str(b.get("email") or "").strip()
        password = str(b.get("password") or "")
        if not username or re.search(r"\s", username) or len(username) > 40:
            raise ApiError(400, "Choose a username without spaces (up to 40 characters).")
        if not password:
            raise ApiError(400, "A password is required.")
        if email and "@" not in email:
            raise ApiError(400, "That email address is not valid.")
        if s.find_user(username):
            raise ApiError(409, "That username is already taken.")
        if email and s.find_user(email):
            raise ApiError(409, "That email is already registered.")
        user = s.add_user(username, email, password, str(b.get("display_name") or "").strip())
        return {"success": True, "status": "success", "message": "Account created.", "token": s.session(user),
                "user": s.user_json(user, user)}
    me = r.me()
    if action == "me":
        return {"success": True, "user": s.user_json(me, me)}
    if action == "update_profile":
        if str(b.get("display_name") or "").strip():
            me["display_name"] = str(b["display_name"]).strip()
        if "bio" in b:
            me["bio"] = str(b.get("bio") or "")
        for key in ("avatar", "cover_image"):
            if str(b.get(key) or "").strip():
                me[key] = str(b[key]).strip()
        return {"success": True, "message": "Profile updated.", "user": s.user_json(me, me)}
    raise ApiError(400, "Unknown action.")


def api_videos(s, r):
    me, action, q = r.me(), r.q.get("action", "list"), r.q
    if action == "list":
        found = sorted(s.videos.values(), key=lambda v: -v["id"])
        if q.get("tag"):
            tag = norm_name(q["tag"]).lstrip("#")
            found = [v for v in found if tag in (t.lower().lstrip("#") for t in v["tags"])]
        if q.get("fish_type"):
            found = [v for v in found if v["fish_type"].lower() == q["fish_type"].strip().lower()]
        if q.get("search"):
            term = q["search"].strip().lower()
            found = [v for v in found if term in " ".join([v["title"], v["description"], v["location"], v["fish_type"],
                                                          s.users[v["user_id"]]["username"]] + v["tags"]).lower()]
        limit = max(as_int(q.get("limit"), 30), 0)
        return {"success": True, "total": len(found), "videos": [s.video_json(v) for v in found[:limit]]}
    if action == "comments":
        video = s.video(q.get("id"))
        return {"success": True, "comments": [s.comment_json(c) for c in s.comments if c["video_id"] == video["id"]]}
    if action in ("saved", "liked"):
        key = "saves" if action == "saved" else "likes"
        return {"success": True, "video_ids": [v["id"] for v in s.videos.values() if me["id"] in v[key]]}
    if action == "categories":
        counts = {}
        for v in s.videos.values():
            if v["fish_type"]:
                counts[v["fish_type"]] = counts.get(v["fish_type"], 0) + 1
        return {"success": True, "categories": [{"name": n, "search": n.lower(), "icon": "fa-fish", "count": c}
                                                for n, c in sorted(counts.items(), key=lambda i: (-i[1], i[0]))]}
    if action == "tags":
        counts = {}
        for v in s.videos.values():
            for t in v["tags"]:
                t = "#" + t.lstrip("#")
                counts[t] = counts.get(t, 0) + 1
        ranked = sorted(counts.items(), key=lambda i: (-i[1], i[0]))[:max(as_int(q.get("limit"), 10), 0)]
        return {"success": True, "tags": [{"tag": t, "count": c} for t, c in ranked]}
    r.post_only()
    if action in ("like", "bookmark"):
        video = s.video(q.get("id"))
        key = "likes" if action == "like" else "saves"
        on = me["id"] not in video[key]
        (video[key].add if on else video[key].discard)(me["id"])
        if action == "like" and on and video["user_id"] != me["id"]:
            s.notify(video["user_id"], "LIKE", f"@{me['username']} liked your video", video["title"], video["id"])
        status = ("liked" if on else "unliked") if action == "like" else ("saved" if on else "unsaved")
        return {"success": True, "status": status, "message": f"Video {status}.", "likes": len(video["likes"])}
    if action == "comment":
        video = s.video(q.get("id"))
        b = r.body
        text = str(b.get("text") or b.get("comment") or b.get("content") or b.get("message") or "").strip()
        if not text:
            raise ApiError(400, "A comment cannot be empty.")
        c = {"id": s.next_id("comment"), "video_id": video["id"], "user_id": me["id"], "text": text, "created_at": now_text()}
        s.comments.append(c)
        if video["user_id"] != me["id"]:
            s.notify(video["user_id"], "COMMENT", f"@{me['username']} commented on your video", text, video["id"])
        return {"success": True, "message": "Comment posted.", "comment": s.comment_json(c)}
    if action == "create":
        if not str(r.body.get("title") or "").strip():
            raise ApiError(400, "A title is required.")
        if not str(r.body.get("video_url") or r.body.get("videoUrl") or "").strip():
            raise ApiError(400, "A video_url is required; upload the file first.")
        video = s.add_video(me["id"], r.body)
        return {"success": True, "message": "Video published.", "video_id": video["id"], "video": s.video_json(video)}
    if action == "delete":
        video = s.video(q.get("id"))
        if video["user_id"] != me["id"]:
            raise ApiError(403, "You can only delete your own videos.")
        del s.videos[video["id"]]
        s.comments = [c for c in s.comments if c["video_id"] != video["id"]]
        return {"success": True, "message": "Video deleted."}
    if action == "upload":
        part = r.files.get("video")
        if not part or not part["data"]:
            raise ApiError(400, "No video file was sent (multipart part 'video').")
        ext = os.path.splitext(part["filename"])[1].lower()
        ext = ext if re.fullmatch(r"\.[a-z0-9]{1,5}", ext) and ext != ".video" else ".mp4"
        name = secrets.token_hex(16) + ext
        with open(os.path.join(s.data_dir, "videos", name), "wb") as f:
            f.write(part["data"])
        return {"success": True, "video_url": f"https://{API}/uploads/videos/{name}"}
    raise ApiError(400, "Unknown action.")


def api_live(s, r):
    me, action = r.me(), r.q.get("action", "list")
    if action == "list":
        live = [st for st in s.streams.values() if not st["ended"]]
        return {"success": True, "streams": [s.live_json(st) for st in sorted(live, key=lambda st: -st["started"])]}
    r.post_only()
    b = r.body
    if action == "start":
        for st in s.streams.values():
            if st["user_id"] == me["id"] and not st["ended"]:
                end_stream(s, st)
        data = {"title": str(b.get("title") or "").strip() or "Live fishing", "description": b.get("description"),
                "fish_type": b.get("fish_type") or b.get("fish_target"), "location": b.get("location"),
                "tags": ["live"]}
        video = s.add_video(me["id"], data, is_live=True)
        s.streams[video["id"]] = {"video_id": video["id"], "user_id": me["id"], "started": time.time(),
                                  "extended": time.time(), "viewers": {}, "peak": 0, "ended": False}
        return {"success": True, "stream_id": video["id"]}
    stream_id = b.get("video_id") or b.get("stream_id")
    if action == "end":
        stream = s.live_stream(stream_id)
        if stream["user_id"] != me["id"]:
            raise ApiError(403, "Only the broadcaster can end this stream.")
        stream["peak"] = max(stream["peak"], as_int(b.get("viewers_peak"), 0))
        end_stream(s, stream)
        return {"success": True, "message": "Live stream ended.", "viewers_peak": stream["peak"]}
    if action == "extend":
        stream = s.live_stream(stream_id)
        if stream["user_id"] != me["id"]:
            raise ApiError(403, "Only the broadcaster can extend this stream.")
        stream["extended"] = time.time()
        return {"success": True, "duration_seconds": int(time.time() - stream["started"]),
                "viewer_count": s.viewers(stream)}
    if action == "viewer-extend":
        stream = s.live_stream(stream_id)
        stream["viewers"][me["id"]] = time.time()
        stream["peak"] = max(stream["peak"], s.viewers(stream))
        return {"success": True, "duration_seconds": int(time.time() - stream["started"]),
                "viewer_count": s.viewers(stream)}
    raise ApiError(400, "Unknown action.")


def end_stream(s, stream):
    stream["ended"] = True
    s.videos.pop(stream["video_id"], None)


def api_livekit(s, r):
    me = r.me()
    r.post_only()
    room = str(r.body.get("room") or "")
    m = re.fullmatch(r"live_(\d+)", room)
    stream = s.live_stream(m.group(1) if m else r.body.get("stream_id"))
    if stream["user_id"] != me["id"]:
        stream["viewers"][me["id"]] = time.time()
        stream["peak"] = max(stream["peak"], s.viewers(stream))
    return {"success": True, "url": f"wss://{API}/livekit", "room": f"live_{stream['video_id']}",
            "token": secrets.token_urlsafe(48)}


def api_calls(s, r):
    me, action, b = r.me(), r.q.get("action"), r.body
    if action == "active":
        mine = [c for c in s.calls.values() if me["id"] in (c["from"], c["to"]) and c["status"] in ("ringing", "accepted")]
        return [s.call_json(c) for c in sorted(mine, key=lambda c: c["created"])]
    call = None
    if action != "initiate":
        call = s.calls.get(str(r.q.get("call_id") or b.get("call_id") or ""))
        if not call:
            raise ApiError(404, "Call not found.")
        if me["id"] not in (call["from"], call["to"]):
            raise ApiError(403, "This call is not yours.")
    if action == "check-status":
        return {"success": True, "status": call["status"]}
    r.post_only()
    if action == "initiate":
        callee = s.find_user(b.get("to_user"))
        if not callee or norm_name(b.get("to_user")) != callee["username"].lower():
            raise ApiError(404, "That angler does not exist.")
        if callee["id"] == me["id"]:
            raise ApiError(400, "You cannot call yourself.")
        is_video = str(b.get("is_video")).lower() in ("1", "true")
        cid = secrets.token_hex(16)
        call = s.calls[cid] = {"call_id": cid, "from": me["id"], "to": callee["id"], "is_video": is_video,
                               "status": "ringing", "created": time.time(), "ended": None,
                               "room_url": f"https://service.example/video-call.html?room={cid}"}
        s.notify(callee["id"], "CALL", f"Incoming {'video' if is_video else 'voice'} call",
                 f"@{me['username']} is calling you", me["id"])
        return dict(success=True, session=s.call_json(call), **{k: call[k] for k in ("call_id", "room_url", "status")})
    if action == "answer":
        if call["to"] != me["id"]:
            raise ApiError(403, "Only the person called can answer.")
        if call["status"] != "ringing":
            raise ApiError(409, f"This call is {call['status']}.")
        call["status"], call["answered"] = "accepted", time.time()
        return dict(success=True, session=s.call_json(call), **{k: call[k] for k in ("call_id", "room_url", "status")})
    if action == "end":
        if call["status"] == "ringing":
            if call["to"] == me["id"]:
                s.finish_call(call, "declined", "Declined")
            else:
                s.finish_call(call, "ended", "Cancelled")
        elif call["status"] == "accepted":
            s.finish_call(call, "ended")
        return {"success": True, "status": call["status"], "message": "Call ended."}
    raise ApiError(400, "Unknown action.")


def direct_message_json(s, m):
    sender, to = s.users[m["from"]], s.users[m["to"]]
    reader = m["to"]
    return {"id": m["id"], "conversation_id": "_".join(str(i) for i in sorted((m["from"], m["to"]))),
            "from_user_id": sender["id"], "from_username": sender["username"], "from_avatar": sender["avatar"],
            "to_user_id": to["id"], "to_username": to["username"], "message": m["text"],
            "created_at": m["created_at"], "is_read": m["id"] <= s.last_read.get((reader, m["from"]), 0),
            "listing_id": m["listing_id"], "listing_title": m["listing_title"]}


def api_messages(s, r):
    me, action = r.me(), r.q.get("action", "inbox")
    if action == "inbox":
        mine = [m for m in s.messages if not m["group"] and me["id"] in (m["from"], m["to"])]
        out = [direct_message_json(s, m) for m in reversed(mine)]
        unread = sum(1 for d in out if d["to_user_id"] == me["id"] and not d["is_read"])
        return {"success": True, "messages": out, "unread_count": unread}
    if action == "send":
        r.post_only()
        b = r.body
        to = s.users.get(as_int(b.get("to_user_id"), 0)) or s.find_user(b.get("to_username"))
        if not to:
            raise ApiError(404, "Recipient not found.")
        if to["id"] == me["id"]:
            raise ApiError(400, "You cannot message yourself.")
        text = str(b.get("message") or b.get("text") or "").strip()
        if not text:
            raise ApiError(400, "A message cannot be empty.")
        listing_id = as_int(b.get("listing_id"), 0) or None
        m = s.add_message(me, to["id"], text[:4000], listing_id=listing_id,
                          listing_title=str(b.get("listing_title") or "") or None)
        return {"success": True, "message": "Message sent.", "id": m["id"]}
    raise ApiError(400, "Unknown action.")


def api_users(s, r):
    me, action, q = r.me(), r.q.get("action", "list"), r.q
    if action in ("list", "top"):
        users = list(s.users.values())
        if action == "top":
            likes = {}
            for v in s.videos.values():
                likes[v["user_id"]] = likes.get(v["user_id"], 0) + len(v["likes"])
            users.sort(key=lambda u: (-len(s.followers_of(u["id"])), -likes.get(u["id"], 0), u["id"]))
        limit = max(as_int(q.get("limit"), 50), 0)
        return {"success": True, "users": [s.user_json(u, me) for u in users[:limit]]}
    if action == "profile":
        if q.get("username"):
            user = s.find_user(q["username"])
            if not user or user["username"].lower() != norm_name(q["username"]):
                raise ApiError(404, "User not found.")
        else:
            user = s.user_by_id(q["id"]) if q.get("id") else me
        videos = sorted((v for v in s.videos.values() if v["user_id"] == user["id"]), key=lambda v: -v["id"])
        return {"success": True, "user": s.user_json(user, me), "videos": [s.video_json(v) for v in videos]}
    if action == "followers":
        return {"success": True, "followers": [s.user_json(s.users[i], me) for i in sorted(s.followers_of(me["id"]))]}
    if action == "following":
        return {"success": True, "following": [s.user_json(s.users[i], me) for i in sorted(s.following_of(me["id"]))]}
    if action == "follow":
        r.post_only()
        target = s.user_by_id(q.get("id"))
        if target["id"] == me["id"]:
            raise ApiError(400, "You cannot follow yourself.")
        pair = (me["id"], target["id"])
        following = pair not in s.follows
        if following:
            s.follows.add(pair)
            s.notify(target["id"], "FOLLOW", f"@{me['username']} started following you",
                     f"{me['display_name']} now follows you", me["id"])
        else:
            s.follows.discard(pair)
        return {"success": True, "following": following,
                "message": f"{'Following' if following else 'Unfollowed'} @{target['username']}."}
    raise ApiError(400, "Unknown action.")


def api_marketplace(s, r, table, key):
    me, action = r.me(), r.q.get("action")
    if action in ("get-listings", "list"):
        category = (r.q.get("category") or "all").strip().lower()
        items = [i for i in table.values() if i["status"] == "active" and category in ("all", i["category"].lower())]
        return {"success": True, key: sorted(items, key=lambda i: -i["id"])}
    if action in ("add-listing", "create"):
        r.post_only()
        item = s.add_listing(me, r.body, table, "listing" if key == "listings" else "product")
        return {"success": True, "message": "Listing added.", "id": item["id"]}
    raise ApiError(400, "Unknown action.")


def api_lakes(s, r):
    r.me()
    if r.q.get("action", "list") != "list":
        raise ApiError(400, "Unknown action.")
    return {"success": True, "lakes": s.lakes}


def api_presence(s, r):
    me, action = r.me(), r.q.get("action")
    if action == "heartbeat":
        r.post_only()
        s.last_seen[me["id"]] = time.time()
        return {"success": True, "status": "online"}
    if action == "online":
        cut = time.time() - ONLINE_SECONDS
        return {"success": True, "online_users": [s.user_json(s.users[i], me) for i, t in sorted(s.last_seen.items()) if t >= cut]}
    raise ApiError(400, "Unknown action.")


def api_notifications(s, r):
    me, action = r.me(), r.q.get("action", "feed")
    mine = [n for n in s.notifications if n["user_id"] == me["id"]]
    if action == "feed":
        limit = max(as_int(r.q.get("limit"), 50), 0)
        return {"success": True, "notifications": [{k: v for k, v in n.items() if k != "user_id"} for n in reversed(mine)][:limit]}
    r.post_only()
    if action == "mark-all-read":
        for n in mine:
            n["is_read"] = True
        return {"success": True, "message": "All notifications read."}
    if action == "clear":
        s.notifications = [n for n in s.notifications if n["user_id"] != me["id"]]
        return {"success": True, "message": "Notifications cleared."}
    if action == "delete":
        nid = as_int(r.q.get("id"))
        if not any(n["id"] == nid for n in mine):
            raise ApiError(404, "Notification not found.")
        s.notifications = [n for n in s.notifications if n["id"] != nid]
        return {"success": True, "message": "Notification deleted."}
    raise ApiError(400, "Unknown action.")


# ================================================================================================
# Reports (reelhub.example/api/)
# ================================================================================================

def report(s, r, kind):
    me = r.me()
    r.post_only()
    b = r.body
    category, reason = str(b.get("category") or "").strip(), str(b.get("reason") or "").strip()
    if not category or not reason:
        raise ApiError(400, "A category and a reason are required.")
    if kind == "video":
        if r.q.get("action") != "report":
            raise ApiError(400, "Unknown action.")
        target = s.video(r.q.get("id"))["id"]
    else:
        target = s.user_by_id(b.get("user_id"))["id"]
    s.reports.append({"id": s.next_id("report"), "kind": kind, "target": target, "by": me["id"],
                      "category": category, "reason": reason[:1000], "created_at": now_text()})
    return {"success": True, "message": "Thanks, our team will review this report."}


# ================================================================================================
# Messenger (messenger.example/api/)
# ================================================================================================

def ms_messenger(s, r):
    me, action, q = r.me(), r.q.get("action"), r.q
    if action == "contacts":
        ids = s.mutual(me["id"]) if q.get("friends_only") == "1" else \
            (set(s.following_of(me["id"])) | set(s.followers_of(me["id"]))) - {me["id"]}
        term = (q.get("q") or "").strip().lower()
        users = [s.users[i] for i in sorted(ids)]
        users = [u for u in users if term in u["username"].lower() or term in u["display_name"].lower()]
        return {"success": True, "contacts": [{"id": u["id"], "username": u["username"],
                                               "display_name": u["display_name"], "avatar": u["avatar"]} for u in users]}
    if action == "messages":
        peer = check_peer(s, me, q.get("peer_id"))
        chat = [m for m in s.messages if s.in_chat(m, me["id"], peer)]
        if chat:
            s.last_read[(me["id"], peer)] = chat[-1]["id"]
        return {"success": True, "messages": [s.message_json(m, me["id"]) for m in chat]}
    if action == "send":
        r.post_only()
        peer = check_peer(s, me, r.body.get("peer_id"))
        text = str(r.body.get("text") or "").strip()
        if not text:
            raise ApiError(400, "A message cannot be empty.")
        if len(text) > 4000:
            raise ApiError(400, "A message can be at most 4000 characters.")
        return {"success": True, "message": s.message_json(s.add_message(me, peer, text), me["id"])}
    if action == "inbox":
        after = as_int(q.get("after_id"), 0)
        return {"success": True, "messages": [s.message_json(m, me["id"]) for m in s.messages
                                              if m["id"] > after and m["from"] != me["id"] and s.sees(m, me["id"])]}
    raise ApiError(400, "Unknown action.")


def check_peer(s, me, value):
    peer = as_int(value)
    if peer is None or peer == 0:
        raise ApiError(400, "A peer_id is required.")
    if peer < 0:
        s.group(-peer, me)
    elif peer == me["id"]:
        raise ApiError(400, "You cannot chat with yourself.")
    else:
        s.user_by_id(peer)
    return peer


def ms_chats(s, r):
    me, action = r.me(), r.q.get("action")
    if action == "list":
        peers = {}
        for m in s.messages:
            if s.sees(m, me["id"]):
                peers[s.peer_of(m, me["id"])] = m
        for g in s.groups.values():
            if me["id"] in g["members"]:
                peers.setdefault(-g["id"], None)
        chats = []
        for peer, last in peers.items():
            if peer < 0:
                g = s.groups[-peer]
                title, username, avatar, at = g["name"], "", "", g["created_at"]
            else:
                u = s.users[peer]
                title, username, avatar, at = u["display_name"] or u["username"], u["username"], u["avatar"], ""
            chats.append({"peer_id": peer, "title": title, "username": username, "avatar": avatar,
                          "last_message": last["text"] if last else "", "last_at": last["created_at"] if last else at,
                          "unread": s.unread(me["id"], peer), "order": last["id"] if last else 0})
        chats.sort(key=lambda c: (-c["order"], c["title"]))
        return {"success": True, "chats": [{k: v for k, v in c.items() if k != "order"} for c in chats]}
    if action == "create-group":
        r.post_only()
        name = str(r.body.get("name") or "").strip()
        members = r.body.get("members")
        if not name or len(name.encode()) > 100:
            raise ApiError(400, "A group needs a name of up to 100 bytes.")
        if not isinstance(members, list) or not 1 <= len(set(members)) <= 19:
            raise ApiError(400, "Choose 1-19 members.")
        ids = {as_int(i) for i in members}
        if not ids <= s.mutual(me["id"]):
            raise ApiError(400, "Groups can only include mutual followers.")
        gid = s.next_id("group")
        s.groups[gid] = {"id": gid, "name": name, "owner": me["id"], "members": ids | {me["id"]}, "created_at": now_text()}
        return {"success": True, "group_id": gid}
    raise ApiError(400, "Unknown action.")


def ms_voice(s, r):
    me = r.me()
    if r.method == "GET":
        vid = str(r.q.get("id") or "")
        voice = s.voices.get(vid) if re.fullmatch(r"[a-f0-9]{32}", vid) else None
        if not voice:
            raise ApiError(404, "Voice note not found.")
        if not s.sees(voice["message"], me["id"]):
            raise ApiError(403, "This voice note is not in your chats.")
        with open(voice["path"], "rb") as f:
            return ("audio/mp4", f.read())
    f, part = r.body, r.files.get("voice")
    client_id = str(f.get("client_id") or "")
    if not re.fullmatch(r"[a-f0-9]{32}", client_id):
        raise ApiError(400, "A 32-hex client_id is required.")
    peer = -as_int(f.get("group_id"), 0) if f.get("group_id") else as_int(f.get("to_user_id"), 0)
    peer = check_peer(s, me, peer)
    for vid, voice in s.voices.items():
        if voice["owner"] == me["id"] and voice["client_id"] == client_id:
            return {"success": True, "id": vid}
    if not part or len(part["data"]) < 12 or part["data"][4:8] != b"ftyp":
        raise ApiError(400, "The voice note must be an MP4 audio file (part 'voice').")
    if len(part["data"]) > 5_000_000:
        raise ApiError(413, "A voice note can be at most 5 MB.")
    vid = secrets.token_hex(16)
    path = os.path.join(s.data_dir, "voice", vid + ".m4a")
    with open(path, "wb") as out:
        out.write(part["data"])
    m = s.add_message(me, peer, "[Voice note]", voice_id=vid, voice_seconds=mp4_seconds(part["data"]))
    s.voices[vid] = {"path": path, "owner": me["id"], "client_id": client_id, "message": m}
    return {"success": True, "id": vid}


# ================================================================================================
# Pages (service.example)
# ================================================================================================

PAGE = """<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>{title}</title></head><body style="font-family:sans-serif;background:#0b1d2a;color:#e6f1f8">
<h1>{title}</h1>{body}
<p id="who"></p><script>
var t = localStorage.getItem('fishtok_token') || (location.hash.match(/token=([^&]+)/) || [])[1];
var u = JSON.parse(localStorage.getItem('fishtok_user') || '{{}}');
document.getElementById('who').textContent = t ? 'Signed in' + (u.username ? ' as @' + u.username : '') : 'Not signed in';
</script></body></html>"""

CALL_BODY = """<p>Room <b id="room"></b></p><p><a href="fishtok://call-ended">Hang up</a></p>
<script>document.getElementById('room').textContent = new URLSearchParams(location.search).get('room') || '-';</script>"""

PAGES_BY_PATH = {
    "/video-call.html": ("FishTok call", CALL_BODY),
    "/video-call": ("FishTok call", CALL_BODY),
    "/upload.html": ("FishTok Video Editor", "<p>Pick a clip in the app's upload dialog to post it to the feed.</p>"),
    "/live.html": ("FishTok Live Studio", "<p>Start a broadcast from the app's Live tab.</p>"),
}

ROUTES = {
    (API, "/api/config.php"): api_config, (API, "/api/config.env.php"): api_env, (API, "/api/auth.php"): api_auth,
    (API, "/api/videos.php"): api_videos, (API, "/api/live.php"): api_live, (API, "/api/livekit-token.php"): api_livekit,
    (API, "/api/calls.php"): api_calls, (API, "/api/messages.php"): api_messages, (API, "/api/users.php"): api_users,
    (API, "/api/marketplace.php"): lambda s, r: api_marketplace(s, r, s.listings, "listings"),
    (API, "/api/products.php"): lambda s, r: api_marketplace(s, r, s.products, "products"),
    (API, "/api/lakes.php"): api_lakes, (API, "/api/presence.php"): api_presence,
    (API, "/api/notifications.php"): api_notifications,
    (REPORTS, "/api/videos.php"): lambda s, r: report(s, r, "video"),
    (REPORTS, "/api/safety_report.php"): lambda s, r: report(s, r, "user"),
    (MESSENGER, "/api/messenger.php"): ms_messenger, (MESSENGER, "/api/chats.php"): ms_chats,
    (MESSENGER, "/api/voice.php"): ms_voice,
}


def bearer_user(store, headers):
    """The id of the angler whose session token the request carries, or None."""
    auth = headers.get("Authorization", "")
    return store.by_token.get(auth[7:].strip() if auth.lower().startswith("bearer ") else "")


class Request:
    def __init__(self, store, method, query, headers, body):
        self.store, self.method, self.headers = store, method, headers
        self.q = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
        self.body, self.files = {}, {}
        ctype = headers.get("Content-Type", "")
        if body and ctype.startswith("multipart/form-data"):
            self.body, self.files = parse_multipart(body, ctype)
        elif body and ctype.startswith("application/x-www-form-urlencoded"):
            self.body = {k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()}
        elif body:
            try:
                self.body = json.loads(body.decode("utf-8"))
            except ValueError:
                raise ApiError(400, "The body is not valid JSON.")
            if not isinstance(self.body, dict):
                raise ApiError(400, "The body must be a JSON object.")

    def me(self):
        user = self.store.users.get(bearer_user(self.store, self.headers))
        if not user:
            raise ApiError(401, "Your session is not valid. Please sign in again.")
        return user

    def post_only(self):
        if self.method != "POST":
            raise ApiError(405, "This action needs POST.")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "FishTokStandIn/1.0"
    timeout = 120

    def setup(self):
        self.request.settimeout(30)
        self.request.do_handshake()
        super().setup()

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def handle_any(self, method):
        store = self.server.store
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        body = self.read_body()
        if url.path == "/__standin":
            # its pid, and how many requests the asking angler's sessions (no token: no session) have made to ?path=
            with store.lock:
                hits = store.hits.get((bearer_user(store, self.headers), parse_qs(url.query).get("path", [""])[0]), 0)
            return self.send(200, "application/json", json.dumps({"standin": "fishtok", "pid": os.getpid(), "hits": hits}).encode())
        if host == PAGES and method == "GET" and url.path in PAGES_BY_PATH:
            title, content = PAGES_BY_PATH[url.path]
            return self.send(200, "text/html; charset=utf-8", PAGE.format(title=title, body=content).encode())
        if host == API and method == "GET" and url.path.startswith("/uploads/videos/"):
            name = url.path.rsplit("/", 1)[1]
            path = os.path.join(store.data_dir, "videos", name)
            if re.fullmatch(r"[a-f0-9]{32}\.[a-z0-9]{1,5}", name) and os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.send(200, "video/mp4" if name.endswith(".mp4") else "application/octet-stream", f.read())
        route = ROUTES.get((host, url.path))
        if not route:
            return self.send_json(404, {"success": False, "error": f"No such endpoint: {host}{url.path}"})
        try:
            with store.lock:
                store.sweep()
                key = (bearer_user(store, self.headers), url.path)
                store.hits[key] = store.hits.get(key, 0) + 1
                result = route(store, Request(store, method, url.query, self.headers, body))
        except ApiError as e:
            return self.send_json(e.status, {"success": False, "error": str(e)})
        except Exception as e:  # a fault of the stand-in itself
            self.log_error("fault: %r", e)
            return self.send_json(500, {"success": False, "error": f"Stand-in fault: {e}"})
        if isinstance(result, tuple):
            return self.send(200, *result)
        self.send_json(200, result)

    def send_json(self, status, obj):
        self.send(status, "application/json; charset=utf-8", json.dumps(obj).encode())

    def send(self, status, ctype, data):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        host = getattr(self, "headers", None) and self.headers.get("Host")
        sys.stderr.write(f"{now_text()} {host or '-'} {fmt % args}\n")


class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 64

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], (ssl.SSLError, ConnectionError, TimeoutError)):
            super().handle_error(request, client_address)


def probe(host, port, timeout=3.0):
    """The pid of a stand-in answering on host:port, or None."""
    try:
        conn = http.client.HTTPSConnection(host, port, timeout=timeout, context=ssl._create_unverified_context())
        conn.request("GET", "/__standin", headers={"Host": "stand-in"})
        answer = json.loads(conn.getresponse().read())
        conn.close()
        return answer.get("pid") if answer.get("standin") == "fishtok" else None
    except (OSError, ValueError, http.client.HTTPException):
        return None


def bind(addr):
    """Binds addr; a stale stand-in from an earlier run that holds the port is stopped first."""
    try:
        return Server(addr, Handler)
    except OSError as e:
        if e.errno != errno.EADDRINUSE:
            raise
    pid = probe(*addr)
    if not pid:
        sys.exit(f"stand-in: {addr[0]}:{addr[1]} is taken by another program")
    print(f"stand-in: stopping the earlier stand-in (pid {pid}) that holds the port", file=sys.stderr)
    os.kill(pid, signal.SIGTERM)
    for _ in range(50):
        time.sleep(0.2)
        try:
            return Server(addr, Handler)
        except OSError as e:
            if e.errno != errno.EADDRINUSE:
                raise
    sys.exit(f"stand-in: the earlier stand-in (pid {pid}) did not release {addr[0]}:{addr[1]}")


def start_background(args):
    """Starts the server detached, watching this script's caller, and waits until it answers."""
    log = open(args.log, "wb")
    cmd = [sys.executable, os.path.abspath(__file__), "--host", args.host, "--port", str(args.port),
           "--certs", args.certs, "--seed", args.seed, "--watch-pid", str(os.getppid())]
    child = subprocess.Popen(cmd, stdin=subprocess.DEVNULL, stdout=log, stderr=log, start_new_session=True)
    deadline = time.time() + args.wait
    while time.time() < deadline:
        if child.poll() is not None:
            sys.exit(f"stand-in: the server exited ({child.returncode}); see {args.log}")
        if probe(args.host, args.port, 1.0) == child.pid:
            print(f"stand-in: serving on https://{args.host}:{args.port} (pid {child.pid}, log {args.log})")
            return
        time.sleep(0.2)
    child.terminate()
    sys.exit(f"stand-in: no answer within {args.wait} s; see {args.log}")


def main():
    p = argparse.ArgumentParser(description="Stand-in for FishTok's servers (see the comment at the top).")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=443)
    p.add_argument("--certs", default=os.path.join(HERE, "certs"), help="folder holding server.pem (make-certs.sh)")
    p.add_argument("--seed", default=os.path.join(HERE, "seed.json"), help="seed data file; '' for none")
    p.add_argument("--background", action="store_true", help="start detached and return once it answers")
    p.add_argument("--log", default=os.path.join(tempfile.gettempdir(), "fishtok-stand-in.log"))
    p.add_argument("--wait", type=float, default=30.0)
    p.add_argument("--watch-pid", type=int, default=0, help="stop when this process ends")
    args = p.parse_args()
    pem = os.path.join(args.certs, "server.pem")
    if not os.path.isfile(pem):
        sys.exit(f"stand-in: {pem} is missing; run stubs/make-certs.sh first")
    if args.background:
        return start_background(args)

    data_dir = tempfile.mkdtemp(prefix="fishtok-stand-in-")
    os.makedirs(os.path.join(data_dir, "videos"))
    os.makedirs(os.path.join(data_dir, "voice"))
    try:
        store = Store(data_dir)
        if args.seed:
            store.load_seed(args.seed)
        httpd = bind((args.host, args.port))
        httpd.store = store
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(pem)
        # the handshake runs in each request's thread, so one stalled client cannot block accept()
        httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
        signal.signal(signal.SIGTERM, lambda *_: threading.Thread(target=httpd.shutdown).start())
        if args.watch_pid:
            def watch():
                while True:
                    time.sleep(1)
                    try:
                        os.kill(args.watch_pid, 0)
                    except ProcessLookupError:
                        return httpd.shutdown()
            threading.Thread(target=watch, daemon=True).start()
        print(f"stand-in: pid {os.getpid()} serving {API}, {MESSENGER}, {REPORTS}, {PAGES} "
              f"on https://{args.host}:{args.port}", file=sys.stderr, flush=True)
        try:
            httpd.serve_forever()
        except KeyboardInterrupt:
            pass
        httpd.server_close()
    finally:
        shutil.rmtree(data_dir, ignore_errors=True)


if __name__ == "__main__":
    main()
