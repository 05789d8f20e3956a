#!/usr/bin/env python3
"""Stand-in for the app's own backend (the real server can't be had here).

A small working replacement that serves the requests the app sends (endpoints E1-E23 of the
app's protocol), computed from each request and from this process's own state:
  - sign-in: send-code makes a 6-digit code per phone and logs it (no SMS); login accepts only
    that code; the current-user call answers for the token's user;
  - billing answers unpaid: nobody is VIP, every device or user has 10 free uses (one spent per
    reply request), the registration gift is offered but its claim refused, orders never paid;
  - replies: no model here, so the reply and vision streams are plain text built from what the
    request carries (context or messages, scene, stage, whether an image came), sent a line at a
    time with a short pause before each;
  - memory tasks complete at once, with a memory result derived from the request (a history with
    nothing from the other side fails); the task list reports a finished task once, then drops it;
  - version, feature guides and payment channels come from the data files beside this script.

Run: python3 stubs/backend.py [PORT]   (PORT 0 or none: a free port). The first line printed is
"listening on http://127.0.0.1:PORT"; the app is pointed at it through its base-URL setting.
The data files are read from $BACKEND_DATA when that is set.
"""
import base64
import json
import os
import random
import sys
import threading
import time
import uuid
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

DATA = Path(os.environ.get("BACKEND_DATA") or Path(__file__).resolve().parent / "data")
FREE_USES = 10
CODE_TTL_S = 300
STREAM_PAUSE_S = 0.1

lock = threading.Lock()
codes = {}          # phone -> (code, expires_at)
tokens = {}         # token -> user id
users = {}          # user id -> phone
used = {}           # account key (user id or device id) -> reply requests spent
sessions = {}       # session id -> number of turns
tasks = {}          # task id -> task
consented = set()   # device ids
feedback = []       # kept feedback requests
events = []         # kept analytics events
orders = {}         # order id -> order


def load(name):
    return json.loads((DATA / name).read_text(encoding="utf-8"))


def log(msg):
    print(msg, flush=True)


def lines_of(text):
    return [l.strip() for l in (text or "").splitlines() if l.strip()]


def speaker_text(line):
    """'other: hi' -> ('other', 'hi'); a line without a speaker belongs to the other side."""
    head, sep, rest = line.partition(":")
    if not sep:
        head, sep, rest = line.partition("：")
    if sep and len(head) <= 12:
        return head.strip().lower(), rest.strip()
    return "other", line


def reply_options(topic, scene, stage):
    topic = (topic or "你的消息")[:30]
    return [
        {"type": "options", "label": "真诚回应", "reply": f"收到，关于「{topic}」我认真想了想，你怎么看？",
         "scenario": scene or "daily", "next_move": "等待对方回应", "tactics": "共情"},
        {"type": "options", "label": "轻松幽默", "reply": f"哈哈，「{topic}」这个我得好好回你一下",
         "scenario": scene or "daily", "next_move": "拉近距离", "tactics": "幽默"},
        {"type": "options", "label": "推进话题", "reply": f"说到「{topic}」，要不我们周末见面聊？",
         "scenario": stage or "opening", "next_move": "约见", "tactics": "推进"},
    ]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        log("%s %s" % (self.command, self.path))

    # ---- plumbing ----
    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return {}

    def send(self, code, obj, headers=None):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, message):
        self.send(code, {"error": message, "message": message})

    def stream(self, items, headers=None):
        """A line stream: one JSON line after another, each after a short pause, as they come."""
        lines = [(json.dumps(i, ensure_ascii=False) + "\n").encode("utf-8") for i in items]
        self.send_response(200)
        self.send_header("Content-Type", "application/x-ndjson; charset=utf-8")
        self.send_header("Content-Length", str(sum(map(len, lines))))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        for line in lines:
            time.sleep(STREAM_PAUSE_S)
            self.wfile.write(line)
            self.wfile.flush()

    def token_user(self):
        """(has_auth_header, user id or None)."""
        auth = self.headers.get("Authorization") or ""
        if not auth.startswith("Bearer "):
            return False, None
        return True, tokens.get(auth[7:].strip())

    def account(self, device_id=None):
        """The key free uses are counted under; None when a sent token is not valid."""
        has_auth, user = self.token_user()
        if has_auth and user is None:
            return None
        return user or device_id or "guest"

    def entitlements(self, key):
        return {"isVip": False, "remaining": max(FREE_USES - used.get(key, 0), 0),
                "totalFreeUses": FREE_USES, "expiresAt": None}

    def spend(self, key):
        """Spends one free use; returns what remains, or None when none was left."""
        with lock:
            spent = used.get(key, 0)
            if spent >= FREE_USES:
                return None
            used[key] = spent + 1
            return FREE_USES - spent - 1

    def query(self):
        return {k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()}

    # ---- routes ----
    def do_GET(self):
        path = urlparse(self.path).path.rstrip("/")
        q = self.query()
        if path == "":
            has_auth, user = self.token_user()
            if not user:
                return self.error(401, "未登录或登录已过期")
            phone = users[user]
            return self.send(200, {"data": {"id": user, "userId": user, "phone": phone,
                                            "displayName": "用户" + phone[-4:], "showVipValuePromo": False,
                                            "canClaimRegistrationGift": True}})
        if path == "/entitlements":
            key = self.account(q.get("deviceId"))
            if key is None:
                return self.error(401, "登录已过期")
            return self.send(200, self.entitlements(key))
        if path == "/version":
            v = load("version.json")
            host = self.headers.get("Host")
            return self.send(200, {k: v[k] for k in ("latestVersionCode", "latestVersionName", "force",
                                                      "minSupportedVersionCode", "changelog")}
                             | {"downloadUrl": f"http://{host}/downloads/{v['file']}"})
        if path.startswith("/downloads/"):
            f = DATA / "downloads" / Path(path).name
            if not f.is_file():
                return self.error(404, "not found")
            data = f.read_bytes()
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            return self.wfile.write(data)
        if path.startswith("/feature-guides"):
            return self.feature_guides(path, q)
        if path == "/payments/external-channels":
            cfg = load("payment_channels.json")
            version = int(q.get("versionCode") or 0)
            cfg["channels"] = [c for c in cfg["channels"] if c.get("enabled", True)
                               and c["platform_type"] == q.get("platform", "android")
                               and c.get("minVersionCode", 0) <= version]
            return self.send(200, cfg)
        if path.startswith("/payments/orders/"):
            order = orders.get(path.rsplit("/", 1)[1])
            if not order:
                return self.error(404, "订单不存在")
            return self.send(200, order)
        if path in ("/v1/memory/tasks", "/memory/tasks"):
            key = self.account()
            if key is None:
                return self.error(401, "登录已过期")
            with lock:
                views = [self.task_view(t) for t in list(tasks.values()) if t["owner"] == key]
                for v in views:  # a finished task is reported once, then dropped
                    if v["status"] in ("completed", "failed"):
                        del tasks[v["taskId"]]
            return self.send(200, {"tasks": views})
        if path.startswith("/v1/memory/tasks/"):
            t = tasks.get(path.rsplit("/", 1)[1])
            if not t:
                return self.error(404, "任务不存在")
            return self.send(200, self.task_view(t))
        self.error(404, "not found")

    def do_POST(self):
        path = urlparse(self.path).path.rstrip("/")
        b = self.body()
        if path == "":
            return self.reply_stream(b)
        if path in ("/v1/app/consent", "/app/consent"):
            device = b.get("deviceId") or ""
            first = device not in consented
            consented.add(device)
            return self.send(200, {"success": True, "canClaimRegistrationGift": first})
        if path == "/auth/sms/send-code":
            phone = str(b.get("phone") or "")
            if not (len(phone) == 11 and phone.isdigit() and phone.startswith("1")):
                return self.error(400, "手机号格式不正确")
            code = "%06d" % random.randint(0, 999999)
            codes[phone] = (code, time.time() + CODE_TTL_S)
            log(f"SMS code for {phone}: {code}")
            return self.send(200, {"success": True})
        if path == "/auth/sms/login":
            phone, code = str(b.get("phone") or ""), str(b.get("code") or "")
            sent = codes.get(phone)
            if not sent or sent[1] < time.time():
                return self.error(400, "验证码已过期，请重新获取")
            if sent[0] != code:
                return self.error(400, "验证码错误")
            del codes[phone]
            user = next((u for u, p in users.items() if p == phone), None) or "u" + uuid.uuid4().hex[:10]
            users[user] = phone
            token = uuid.uuid4().hex
            tokens[token] = user
            return self.send(200, {"accessToken": token, "userId": user, "canClaimRegistrationGift": False})
        if path == "/entitlements":
            key = self.account(b.get("deviceId"))
            if key is None:
                return self.error(401, "登录已过期")
            return self.send(200, self.entitlements(key))
        if path == "/identity":
            key = self.account(b.get("deviceId"))
            if key is None:
                return self.error(401, "登录已过期")
            return self.send(200, self.entitlements(key) | {"licenseKey": None})
        if path in ("/v1/membership/claim-trial", "/membership/claim-trial"):
            if not self.token_user()[1]:
                return self.error(401, "请先登录")
            return self.error(403, "体验会员活动暂不可领取")
        if path == "/feedback":
            missing = [k for k in ("feedback_type", "content", "device_id") if not str(b.get(k) or "").strip()]
            if missing:
                return self.error(400, "缺少字段: " + ", ".join(missing))
            if b["feedback_type"] not in ("bug", "feature", "suggestion", "other"):
                return self.error(400, "不支持的反馈类型")
            feedback.append(b)
            log(f"feedback #{len(feedback)}: {b['feedback_type']} {b['content'][:40]}")
            return self.send(200, {"success": True, "id": len(feedback)})
        if path == "/v1/events":
            events.append(b)
            log(f"event {b.get('source')}/{b.get('event')}")
            return self.send(200, {"success": True})
        if path == "/payments/orders/alipay-app":
            plan = b.get("planId")
            if plan not in ("month", "year"):
                return self.error(400, "未知套餐")
            order_id = "o" + uuid.uuid4().hex[:12]
            amount = "19.90" if plan == "month" else "168.00"
            orders[order_id] = {"orderId": order_id, "outTradeNo": "t" + order_id, "orderStatus": "WAIT_BUYER_PAY",
                                "planId": plan, "amount": amount, "currency": "CNY", "channel": "alipay",
                                "orderExpireAt": int(time.time()) + 900}
            order_string = f"app_id=stand-in&out_trade_no=t{order_id}&total_amount={amount}&subject={plan}"
            return self.send(200, orders[order_id] | {"orderString": order_string})
        if path == "/v2/session":
            return self.session_stream(b)
        if path == "/v1/vision-understanding":
            return self.vision_stream(b)
        if path == "/v1/analyze-screenshot":
            image = self.image_bytes(b.get("imageBase64"))
            return self.send(200, {"is_chat_page": bool(image), "should_use_memory": False, "contact_name": "",
                                   "conversation_summary": f"截图 {len(image)} 字节", "messages": []})
        if path == "/v1/extract-memory":
            return self.extract_memory(b)
        self.error(404, "not found")

    # ---- replies ----
    def charge(self, device_id=None):
        """Spends a free use; answers the error itself and returns None when it can't."""
        key = self.account(device_id)
        if key is None:
            self.error(401, "登录已过期，请重新登录")
            return None
        left = self.spend(key)
        if left is None:
            self.error(402, "免费次数已用完，开通会员继续使用")
            return None
        return str(left)

    def reply_stream(self, b):
        left = self.charge(b.get("deviceId"))
        if left is None:
            return
        last = (lines_of(b.get("messages")) or [""])[-1]
        cfg = b.get("config") or {}
        items = [{"type": "analysis", "situation": f"对方说：{speaker_text(last)[1]}" if last else "暂无聊天内容",
                  "intent": "继续聊天", "strategy": cfg.get("relation") or "朋友", "emotion": "平和",
                  "signal": "?" in last or "？" in last, "summary": speaker_text(last)[1][:20]}]
        items += reply_options(speaker_text(last)[1], cfg.get("relation"), None) + [{"type": "done"}]
        self.stream(items, {"X-Free-Remaining": left})

    def session_stream(self, b):
        left = self.charge()
        if left is None:
            return
        session_id = b.get("sessionId") or "s" + uuid.uuid4().hex[:12]
        sessions[session_id] = sessions.get(session_id, 0) + 1
        log(f"session {session_id} turn {sessions[session_id]}")
        has_image = bool(self.image_bytes(b.get("imageBase64")))
        text = lines_of(b.get("context"))
        topic = speaker_text(text[-1])[1] if text else ("截图中的聊天" if has_image else "")
        items = [{"type": "meta", "id": session_id},
                 {"type": "analysis", "situation": ("根据截图" if has_image else "根据文字") + f"：{topic}",
                  "intent": "保持联系", "strategy": f"{b.get('scene', '')}/{b.get('stage', '')}",
                  "emotion": "平和", "signal": sessions[session_id] > 1, "subtext": "", "taboo": "",
                  "conversation_summary": topic[:20]}]
        items += reply_options(topic, b.get("scene"), b.get("stage")) + [{"type": "done"}]
        self.stream(items, {"X-Free-Remaining": left})

    def vision_stream(self, b):
        has_auth, user = self.token_user()
        if has_auth and not user:
            return self.error(401, "登录已过期，请重新登录")
        image = self.image_bytes(b.get("imageBase64"))
        is_chat = len(image) > 0
        items = [{"type": "thinking", "content": f"收到 {len(image)} 字节的截图"},
                 {"type": "detect", "is_chat_page": is_chat}]
        if is_chat:
            items.append({"type": "conversation", "contact_name": "", "should_use_memory": True,
                          "conversation_summary": "截图中的聊天",
                          "messages": [{"sender": "other", "text": f"[截图 {len(image)} 字节]"}]})
        items.append({"type": "done"})
        self.stream(items)

    @staticmethod
    def image_bytes(value):
        if not value:
            return b""
        try:
            return base64.b64decode(str(value).split(",", 1)[-1], validate=False)
        except ValueError:
            return b""

    # ---- memory ----
    def extract_memory(self, b):
        key = self.account()
        if key is None:
            return self.error(401, "登录已过期")
        if not b.get("contactId"):
            return self.error(400, "缺少 contactId")
        task_id = "t" + uuid.uuid4().hex[:12]
        tasks[task_id] = {"id": task_id, "owner": key, "contactId": b["contactId"], "request": b}
        return self.send(200, {"task_id": task_id})

    @staticmethod
    def task_view(t):
        b = t["request"]
        said = [speaker_text(l) for l in lines_of(b.get("history"))]
        theirs = [text for who, text in said if who not in ("me", "self", "我") and text]
        if not theirs:
            return {"taskId": t["id"], "contactId": t["contactId"], "status": "failed", "error": "没有对方的消息可供提取"}
        memories = list(dict.fromkeys(list(b.get("memories") or []) + theirs[-5:]))
        now = datetime.strptime(b.get("currentTime") or datetime.now().strftime("%Y-%m-%d %H:%M:%S"),
                                "%Y-%m-%d %H:%M:%S")
        hooks = []
        if theirs:
            hooks.append({"content": f"问问对方：{theirs[-1][:30]}",
                          "triggerTime": (now + timedelta(days=1)).strftime("%Y-%m-%d %H:%M:%S"),
                          "suggestedReply": f"上次你说「{theirs[-1][:20]}」，后来怎么样了？"})
        profile = dict(b.get("profile") or {})
        memory = {"profile": profile, "memories": memories,
                  "recentContext": {"summary": theirs[-1][:40] if theirs else "",
                                    "relationshipStatus": (b.get("recentContext") or {}).get("relationshipStatus", "")},
                  "hooks": hooks}
        return {"taskId": t["id"], "contactId": t["contactId"], "status": "completed", "memory": memory}

    # ---- config data ----
    def feature_guides(self, path, q):
        platform, version = q.get("platform", "android"), int(q.get("versionCode") or 0)
        guides = sorted((g for g in load("feature_guides.json")
                         if platform in g.get("targetPlatforms", [])
                         and g.get("minVersionCode", 0) <= version <= g.get("maxVersionCode", 10 ** 9)),
                        key=lambda g: g.get("sortOrder", 0))
        summary = lambda g: {k: v for k, v in g.items() if k != "detail"}
        if path == "/feature-guides/home":
            featured = [g for g in guides if g.get("displayScope") == "featured"]
            recent = [g for g in guides if g.get("displayScope") != "featured"]
            nf, nr = int(q.get("featuredLimit") or 5), int(q.get("recentLimit") or 4)
            return self.send(200, {"featured": [summary(g) for g in featured[:nf]],
                                   "archivedFeatured": summary(featured[nf]) if len(featured) > nf else {},
                                   "recent": [summary(g) for g in recent[:nr]], "hasMore": len(recent) > nr})
        if path == "/feature-guides":
            start, limit = int(q.get("cursor") or 0), int(q.get("limit") or 20)
            page = guides[start:start + limit]
            more = start + limit < len(guides)
            return self.send(200, {"items": [summary(g) for g in page],
                                   "nextCursor": str(start + limit) if more else None, "hasMore": more})
        guide = next((g for g in guides if g["id"] == path.rsplit("/", 1)[1]), None)
        if not guide:
            return self.error(404, "功能介绍不存在")
        return self.send(200, guide | {"playback": {"autoPlay": False, "autoAdvance": False}})


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    log(f"listening on http://127.0.0.1:{server.server_address[1]}")
    server.serve_forever()


if __name__ == "__main__":
    main()
