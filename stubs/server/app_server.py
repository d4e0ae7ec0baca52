#!/usr/bin/env python3
"""Stand-in for the DriveRight app server (the `cmt_endpoint` base URL of the app).

The real app server cannot be had. This one serves, on 127.0.0.1, every endpoint the app and its
SDK call (/mobile/v3/*, /api/v1/*, the upload proxy /upload and the device-log sink /VTrack/log),
with state kept by the server: users, sessions, profiles, devices, vehicles and tags, friends,
family groups, profile fields, trips, labels, rewards, crash alerts and uploaded files. Every answer
is computed from what the app sent before. Trip results come from trip_scoring.py; the data the
server holds (UI config, marketing materials, tips, badges, leaderboard categories, rewards
catalogue, streaks, SDK config, account defaults) are the JSON files in data/.

Sign-in: login_step1 prints one line `PIN <identifier> <pin>` to stdout (flushed), where the
identifier is the email (lower-cased) or the mobile number without spaces,
dashes, dots and brackets; login_step2 accepts that PIN only.

The policy back office: POST /backoffice/accounts {mobile, profile, vehicles, policy, ui_config,
dashboard_note} sets up an account (tag user, fleet schedule, the vehicles on the policy, the policy's group
of drivers, the account's own mobile UI settings, an HTML note for the driver's dashboard) before its first
sign-in; a driver on a policy may be set up by name alone, without a mobile number. GET
/backoffice/accounts?mobile= shows what the server holds for it.

The app store's page of the app: GET /store/details?id=<package> lists the version of data/store.json
in an element with itemprop=softwareVersion, or the one the back office published last with POST
/backoffice/store {id, version}.

Start: python3 stubs/server/app_server.py [--port 18080] [--host 127.0.0.1] [--state-dir DIR]
Time: the server's clock (X-Cmt-Timestamp, dates it hands out) is real time until a test host tells it
with a line `ADVANCE <ms>` on stdin that it has moved the device's clock on; from then on it moves only
by what the host tells, as the device's clock does.

With --state-dir the state is kept in DIR/state.json and uploads under DIR/uploads; without it,
everything lives in memory (uploads in a temporary folder) for the life of the process.
"""

import argparse
import base64
import datetime
import hashlib
import html
import json
import os
import random
import re
import secrets
import struct
import sys
import tempfile
import threading
import time
import traceback
import urllib.parse
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
sys.dont_write_bytecode = True  # keep stubs/server free of __pycache__
import trip_scoring as ts  # noqa: E402

DATA_DIR = os.path.join(HERE, "data")

# AppServerErrorCode values.
ERROR_CODES = {
    "ALREADY_REGISTERED": 1, "TOO_MANY_REQUESTS": 2, "ACCOUNT_NOT_FOUND": 3, "AUTH_CODE_EXPIRED": 4,
    "WRONG_AUTH_CODE": 5, "UNIQUENESS_FAILURE": 7, "BAD_REQUEST": 8, "UNIMPLEMENTED": 9,
    "NOT_AUTHORIZED": 10, "NOT_SUPPORTED": 11, "INTERNAL_ERROR": 12, "IMPACT_NOT_FOUND": 23,
    "NOT_YOUR_TAG": 28, "UNKNOWN_TAG": 29, "INSUFFICIENT_BALANCE": 70,
}
HANDLES = {"OVERALL": "overall", "ACCELERATION": "accel", "BRAKING": "brake", "CORNERING": "turn",
           "DISTRACTION": "distraction", "SPEEDING": "speeding", "TIME_OF_DAY": "timeofday",
           "DISTANCE": "distance", "SMOOTHNESS": "smoothness", "COVERAGE": "coverage",
           "ROADS": "roads", "NIGHT": "night"}
STOP_METHODS = {"AUTOMATIC", "MANUAL", "TAG", "FORCED", "INVALID_LOCATION", "LOW_BATTERY", "STANDBY",
                "USER_LABEL"}
PAGE_SIZE = 20


class ApiError(Exception):
    """An error answer. For /mobile/v3 the body is {error_code, error_message, error_details,
    error_info}; /api/v1 validation errors carry no error_code (see error_body); the group API's
    carry the GroupErrorCode name the app reads as "code"."""

    def __init__(self, status, code, message, details=None, conflict_fields=None, group_code=None):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message
        self.details, self.conflict_fields, self.group_code = details, conflict_fields, group_code


HOST_CLOCK_MS = [None]


def now_ms():
    return HOST_CLOCK_MS[0] if HOST_CLOCK_MS[0] is not None else int(time.time() * 1000)


def follow_host_clock(stream):
    """The test host runs the device's clock on its own, not with real time; each line `ADVANCE <ms>`
    it writes here moves this server's clock on by the same amount and no other, so the X-Cmt-Timestamp
    the app syncs its Clock with stays in step with the device's time however slowly the host runs."""
    for line in stream:
        parts = line.split()
        if len(parts) == 2 and parts[0] == "ADVANCE":
            HOST_CLOCK_MS[0] = now_ms() + int(parts[1])


def iso(ms):
    return ts.iso(ms)


def parse_date_ms(value):
    """Epoch millis of an ISO date / date-time string (or a number), else None."""
    if value is None or value == "":
        return None
    if isinstance(value, (int, float)):
        return int(value * 1000) if value < 1e11 else int(value)
    try:
        d = datetime.datetime.fromisoformat(str(value).strip().replace("Z", "+00:00"))
    except ValueError:
        return None
    if d.tzinfo is None:
        d = d.replace(tzinfo=datetime.timezone.utc)
    return int(d.timestamp() * 1000)


def load_data(name):
    with open(os.path.join(DATA_DIR, name), encoding="utf-8") as f:
        return strip_about(json.load(f))


def strip_about(obj):
    if isinstance(obj, dict):
        return {k: strip_about(v) for k, v in obj.items() if not k.startswith("_about")}
    if isinstance(obj, list):
        return [strip_about(v) for v in obj]
    return obj


def fill(obj, mapping):
    """Replaces {server}-style placeholders in every string of a data structure."""
    if isinstance(obj, str):
        for k, v in mapping.items():
            obj = obj.replace("{%s}" % k, v)
        return obj
    if isinstance(obj, dict):
        return {k: fill(v, mapping) for k, v in obj.items()}
    if isinstance(obj, list):
        return [fill(v, mapping) for v in obj]
    return obj


def first_value(body, *keys):
    """The first present value among keys, else the single non-null scalar of the body."""
    if not isinstance(body, dict):
        return body if isinstance(body, (str, int)) else None
    for k in keys:
        if body.get(k) not in (None, ""):
            return body[k]
    scalars = [v for v in body.values() if isinstance(v, (str, int)) and not isinstance(v, bool)]
    return scalars[0] if len(scalars) == 1 else None


def png(name, size=48):
    """A small solid-colour PNG (badge icons, brand images) whose colour follows the name."""
    r, g, b = hashlib.md5(name.encode()).digest()[:3]
    raw = b"".join(b"\x00" + bytes((r, g, b)) * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Store:
    """The server's state: one JSON-able dict guarded by one lock, saved after each change when a
    state dir is given."""

    def __init__(self, state_dir):
        self.lock = threading.RLock()
        self.state_dir = state_dir
        self.upload_dir = os.path.join(state_dir, "uploads") if state_dir else tempfile.mkdtemp(prefix="appserver-uploads-")
        os.makedirs(self.upload_dir, exist_ok=True)
        self.s = {"next": {}, "users": {}, "sessions": {}, "pins": {}, "devices": {}, "vehicles": {},
                  "tags": {}, "friend_invites": {}, "groups": {}, "usergroups": {}, "profilefields": {},
                  "trips": {}, "labels": {}, "claims": [], "impacts": {}, "uploads": {}, "locations": {},
                  "support": [], "seq": {"processing": 0, "labels": 0}}
        if state_dir and os.path.exists(self.path()):
            with open(self.path(), encoding="utf-8") as f:
                self.s.update(json.load(f))

    def path(self):
        return os.path.join(self.state_dir, "state.json")

    def save(self):
        if not self.state_dir:
            return
        tmp = self.path() + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.s, f)
        os.replace(tmp, self.path())

    def next_id(self, kind):
        n = self.s["next"].get(kind, 0) + 1
        self.s["next"][kind] = n
        return n

    def bump(self, kind):
        self.s["seq"][kind] += 1
        return self.s["seq"][kind]


class Server:
    """Endpoint handlers. Each takes a Request and returns (status, body) or raises ApiError."""

    def __init__(self, store):
        self.store = store
        self.s = store.s
        self.data = {name[:-5]: load_data(name) for name in os.listdir(DATA_DIR) if name.endswith(".json")}

    # ------------------------------------------------------------ users and sessions

    def user(self, uid):
        return self.s["users"].get(str(uid))

    def find_user(self, email=None, mobile=None, username=None):
        for u in self.s["users"].values():
            if email and (u.get("email") or "").lower() == email.lower():
                return u
            if mobile and norm_mobile(mobile) and norm_mobile(u.get("mobile")) == norm_mobile(mobile):
                return u
            if username and (u.get("username") or "").lower() == username.lower():
                return u
        return None

    def create_user(self, email=None, mobile=None, profile=None):
        defaults = self.data["account_defaults"]
        uid = self.store.next_id("user")
        profile = dict(profile or {})
        for k in ("short_user_id", "registration_date", "expiration_date"):
            profile.pop(k, None)
        username = profile.get("username") or (email.split("@")[0] if email else "driver%d" % uid)
        base, n = re.sub(r"[^A-Za-z0-9_.]", "", username) or "driver", 1
        username = base
        while self.find_user(username=username):
            n += 1
            username = "%s%d" % (base, n)
        created = now_ms()
        u = {"id": uid, "secret": uuid.uuid4().hex, "email": email, "mobile": mobile, "username": username,
             "created": created, "profile": profile, "friends": [], "photo_url": None,
             "customer_mode": defaults.get("customer_mode"), "competition_mode": defaults.get("competition_mode", False),
             "tag_user": bool(profile.get("tag_user", defaults.get("tag_user", False))), "has_facebook": False}
        if defaults.get("trial_days"):
            u["expiration"] = created + int(defaults["trial_days"]) * 86400000
        self.s["users"][str(uid)] = u
        return u

    def new_session(self, u, device_id):
        sid = secrets.token_hex(16)
        self.s["sessions"][sid] = {"user_id": u["id"], "device_id": device_id, "created": now_ms()}
        u.setdefault("first_sign_in", now_ms())  # the account is "connected" from its first sign-in on
        self.touch_device(u, device_id)
        return sid

    def touch_device(self, u, device_id, **extra):
        if not device_id:
            return None
        d = self.s["devices"].setdefault(device_id, {"device_id": device_id, "authorized_date": now_ms()})
        if d.get("user_id") != u["id"]:
            d.update(user_id=u["id"], authorized_date=now_ms())
        d["last_request_date"] = now_ms()
        d.update(extra)
        return d

    def profile_of(self, u):
        p = dict(u["profile"])
        p.update({"short_user_id": u["id"], "email": u.get("email"), "mobile": u.get("mobile"),
                  "username": u["username"], "registration_date": iso(u["created"]),
                  "customer_mode": u.get("customer_mode"),
                  "tag_user": u.get("tag_user", False), "has_facebook": u.get("has_facebook", False),
                  "allow_tag_linking_skip": self.data["account_defaults"].get("allow_tag_linking_skip", True)})
        if u.get("photo_url"):
            p["photo_url"] = u["photo_url"]
        if u.get("expiration"):
            p["expiration_date"] = iso(u["expiration"])
        return {k: v for k, v in p.items() if v is not None}

    def login_answer(self, u, sid):
        """AuthPinResponse / RegisterResponse: LoginRegisterResponse's userID (the user secret, as
        user_id), sessionId and profile."""
        profile = self.profile_of(u)
        return {"user_id": u["secret"], "session_id": sid, "profile": profile,
                "customer_mode": u.get("customer_mode"), "competition_mode": u.get("competition_mode"),
                "tag_user": u.get("tag_user", False), "has_facebook": u.get("has_facebook", False),
                "sharing_with_fb_auto_friends": bool(u["profile"].get("sharing_with_fb_auto_friends", False))}

    # ------------------------------------------------------------ sign-in

    def login_step1(self, req):
        b = req.body if isinstance(req.body, dict) else {}
        email, mobile = b.get("email"), b.get("mobile")
        if not email and not mobile:
            raise ApiError(400, "BAD_REQUEST", "email or mobile required")
        ident = pin_identifier(email, mobile)
        pin = "%04d" % random.SystemRandom().randint(0, 9999)  # LoginAuthPinFragment takes four digits
        self.s["pins"][ident] = {"pin": pin, "created": now_ms()}
        print("PIN %s %s\n" % (ident, pin), end="", flush=True)  # one write: handler threads log at once
        return 200, {}

    def check_pin(self, ident, code):
        entry = self.s["pins"].get(ident)
        if entry is None or str(code).strip() != entry["pin"]:
            raise ApiError(400, "WRONG_AUTH_CODE", "Wrong authentication code")
        minutes = self.data["account_defaults"].get("pin_valid_minutes", 15)
        if now_ms() - entry["created"] > minutes * 60000:
            del self.s["pins"][ident]
            raise ApiError(400, "AUTH_CODE_EXPIRED", "Authentication code expired")
        del self.s["pins"][ident]

    def login_step2(self, req):
        b = req.body if isinstance(req.body, dict) else {}
        email, mobile = b.get("email"), b.get("mobile")
        if not email and not mobile:
            raise ApiError(400, "BAD_REQUEST", "email or mobile required")
        ident = pin_identifier(email, mobile)
        self.check_pin(ident, b.get("auth_code", ""))
        u = self.find_user(email=email) if email else self.find_user(mobile=mobile)
        if u is None:  # accounts are provisioned on first sign-in
            u = self.create_user(email=email.strip().lower() if email else None, mobile=mobile)
        if b.get("facebook_token"):
            u["has_facebook"] = True
        return 200, self.login_answer(u, self.new_session(u, req.device_id))

    def register(self, req):
        b = dict(req.body or {})
        email, mobile = (b.get("email") or "").strip().lower() or None, b.get("mobile")
        if not email and not mobile:
            raise ApiError(400, "BAD_REQUEST", "email or mobile required")
        if (email and self.find_user(email=email)) or (mobile and self.find_user(mobile=mobile)):
            raise ApiError(400, "ALREADY_REGISTERED", "Already registered",
                           conflict_fields=["email"] if email else ["mobile"])
        b.pop("email", None)
        b.pop("mobile", None)
        u = self.create_user(email=email, mobile=mobile, profile=b)
        return 200, self.login_answer(u, self.new_session(u, req.device_id))

    def preregister(self, req):
        b = dict(req.body or {})
        email, mobile = (b.get("email") or "").strip().lower() or None, b.get("mobile")
        if email and self.find_user(email=email):
            raise ApiError(400, "ALREADY_REGISTERED", "Already registered", conflict_fields=["email"])
        if mobile and self.find_user(mobile=mobile):
            raise ApiError(400, "ALREADY_REGISTERED", "Already registered", conflict_fields=["mobile"])
        # handle_suffix names the terms the new account accepts: marketing material TERMS_<suffix>
        return 200, {"profile": b, "handle_suffix": self.data["account_defaults"].get("terms_handle_suffix")}

    def refresh_session(self, req):
        code = first_value(req.body, "auth_code")
        for ident, entry in list(self.s["pins"].items()):
            if entry["pin"] == str(code):
                u = self.find_user(email=ident) or self.find_user(mobile=ident)
                if u:
                    self.check_pin(ident, code)
                    return 200, {"session_id": self.new_session(u, req.device_id)}
        raise ApiError(400, "WRONG_AUTH_CODE", "Wrong authentication code")

    def deauthorize_device(self, req):
        device_id = first_value(req.body, "device_id", "device_i_d") or req.device_id
        for sid, sess in list(self.s["sessions"].items()):
            if sess["user_id"] == req.user["id"] and (sess.get("device_id") == device_id or sid == req.session_id):
                del self.s["sessions"][sid]
        d = self.s["devices"].get(device_id)
        if d:
            d["deauthorized_date"] = now_ms()
            d["user_id"] = None
        return 200, {"device_id": device_id}

    # ------------------------------------------------------------ profile and device

    def get_profile(self, req):
        return 200, self.profile_of(req.user)

    def update_profile(self, req):
        u, b = req.user, dict(req.body or {})
        if "initial_location" in b:
            loc = b.pop("initial_location") or {}
            self.s["locations"][str(u["id"])] = {"lat": loc.get("lat"), "lon": loc.get("lon"), "acc": None,
                                                 "ts": now_ms(), "updated": now_ms()}
        if "photo" in b:
            photo = b.pop("photo")
            if photo:
                try:
                    data = base64.b64decode(photo)
                except ValueError:
                    raise ApiError(400, "BAD_REQUEST", "photo is not Base64")
                if data[:8] != b"\x89PNG\r\n\x1a\n" or data[12:16] != b"IHDR":  # served back as image/png
                    raise ApiError(400, "BAD_REQUEST", "photo is not a PNG image")
                name = "photo_%d_%d.png" % (u["id"], now_ms())
                with open(os.path.join(self.store.upload_dir, name), "wb") as f:
                    f.write(data)
                u["photo_url"] = "%s/files/%s" % (req.base_url, name)
                print("PHOTO %d %dx%d %s\n" % ((u["id"],) + struct.unpack(">II", data[16:24]) + (u["photo_url"],)),
                      end="", flush=True)
            else:
                u["photo_url"] = None
        if b.get("facebook_token"):
            u["has_facebook"] = True
        if "tag_user" in b and b["tag_user"] is not None:
            u["tag_user"] = bool(b.pop("tag_user"))
        email = b.pop("email", None)
        if email and email.lower() != (u.get("email") or "").lower():
            other = self.find_user(email=email)
            if other and other is not u:
                raise ApiError(400, "UNIQUENESS_FAILURE", "Email in use", conflict_fields=["email"])
            u["email"] = email.strip().lower()
        mobile = b.pop("mobile", None)
        if mobile:
            u["mobile"] = mobile
        if b.get("username") and b["username"] != u["username"]:
            if self.find_user(username=b["username"]):
                raise ApiError(400, "UNIQUENESS_FAILURE", "Username in use", conflict_fields=["username"])
            u["username"] = b["username"]
        for k in ("short_user_id", "registration_date", "expiration_date", "username", "customer_mode"):
            b.pop(k, None)
        u["profile"].update({k: v for k, v in b.items() if v is not None})
        profile = self.profile_of(u)
        return 200, dict(profile, profile=profile)

    def update_device_settings(self, req):
        b = req.body or {}
        d = self.touch_device(req.user, req.device_id, settings=b, has_push_token=bool(b.get("push_token")),
                              device_nickname=b.get("device_nickname"))
        print("DEVICE %s %s\n" % (req.device_id, json.dumps({k: v for k, v in sorted(b.items()) if not isinstance(
            v, (dict, list))}, separators=(",", ":"))), end="", flush=True)

        def shape(dev):
            return {"device_id": dev["device_id"], "device_nickname": dev.get("device_nickname"),
                    "authorized_date": iso(dev.get("authorized_date")),
                    "last_request_date": iso(dev.get("last_request_date")),
                    "last_upload_date": iso(dev.get("last_upload_date")),
                    "has_push_token": dev.get("has_push_token", False)}
        mine = [shape(x) for x in self.s["devices"].values() if x.get("user_id") == req.user["id"]]
        return 200, dict(shape(d) if d else {}, devices=mine)

    def get_drive_recording_schedule(self, req):
        p = req.user["profile"]
        sched = p.get("drive_recording_schedule") or {}
        return 200, {"standby_time": sched.get("standby_time", []),
                     "start": sched.get("start") or p.get("start_recording_date"),
                     "end": sched.get("end") or (iso(req.user["expiration"]) if req.user.get("expiration") else None)}

    # ------------------------------------------------------------ configuration and content

    def fill_map(self, req):
        return {"server": req.base_url, "username": req.user["username"] if req.user else ""}

    def get_config(self, req):
        return 200, {k: str(v) for k, v in fill(self.data["sdk_config"], self.fill_map(req)).items()}

    def get_mobile_ui_config(self, req):
        config = dict(self.data["ui_config"], **(req.user or {}).get("ui_config", {}))
        return 200, fill(config, self.fill_map(req))

    def get_marketing_materials(self, req):
        return 200, fill(self.data["marketing_materials"], self.fill_map(req))

    def get_target_view_contents(self, req):
        return 200, fill({k: v for k, v in self.data["target_views"].items() if k.startswith("TARGET_VIEW_")},
                         self.fill_map(req))

    def get_time(self, req):
        return 200, {"time": now_ms()}

    def email_support(self, req):
        b = req.body or {}
        ticket = {"id": len(self.s["support"]) + 1, "user_id": req.user["id"] if req.user else None,
                  "email": b.get("email") or (req.user or {}).get("email"), "message": b.get("message"),
                  "ts": now_ms()}
        self.s["support"].append(ticket)
        print("SUPPORT %d %s %s\n" % (ticket["id"], ticket["email"], json.dumps(ticket["message"])), end="", flush=True)
        return 200, {"ticket_id": ticket["id"]}

    # ------------------------------------------------------------ uploads and trips

    def get_aws_tokens(self, req):
        # Uploads go through this server's proxy (upload_via_proxy_only); these only satisfy callers
        # that still ask.
        return 200, {"access_key": "ASIA" + secrets.token_hex(8).upper(), "secret_key": secrets.token_urlsafe(30),
                     "session_token": secrets.token_urlsafe(60), "expiration": iso(now_ms() + 12 * 3600000)}

    def upload(self, req):
        """Upload proxy: POST /upload?filename=<f>&token=<aws_token>, body = the tick file."""
        name = os.path.basename(req.query.get("filename", ""))
        if not name or not req.query.get("token"):
            raise ApiError(400, "BAD_REQUEST", "filename and token required")
        u = req.user
        key = "%d/%s" % (u["id"], name)
        if key in self.s["uploads"]:
            raise ApiError(409, "UNIQUENESS_FAILURE", "Already uploaded")
        folder = os.path.join(self.store.upload_dir, str(u["id"]))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, name), "wb") as f:
            f.write(req.raw)
        data = ts.decompress(req.raw, req.headers.get("Content-Encoding"), name)
        dataset = name.split(".")[0]
        drives = self.ingest(u, req.device_id, dataset, data)
        self.s["uploads"][key] = {"user_id": u["id"], "device_id": req.device_id, "filename": name,
                                  "size": len(req.raw), "ts": now_ms(), "drives": drives}
        self.touch_device(u, req.device_id, last_upload_date=now_ms())
        return 200, {"filename": name, "drives": drives}

    def ingest(self, u, device_id, dataset, data):
        locations, start_stops, calls = ts.parse_upload(data)
        drives = ts.split_into_drives(locations, start_stops, calls, ts.fallback_drive_id(u["id"], dataset))
        changed = []
        for drive_id, part in drives.items():
            if self.add_drive(u, device_id, drive_id, dataset, part["points"], part["calls"], part["stop"]):
                changed.append(drive_id)
        return changed

    def add_drive(self, u, device_id, drive_id, dataset, points, calls, stop):
        """Adds a drive's points to its trip and (re)makes the trip's result; False if not the user's."""
        trip = self.s["trips"].get(drive_id)
        if trip is None:
            if not points:
                return False
            trip = {"drive_id": drive_id, "user_id": u["id"], "device_id": device_id, "dataset_id": int(dataset)
                    if dataset and dataset.isdigit() else None, "points": [], "calls": [], "stop": None, "hide": False,
                    "version": 0, "created": now_ms()}
            self.s["trips"][drive_id] = trip
        elif trip["user_id"] != u["id"]:
            return False
        trip["points"] += points
        trip["calls"] += calls
        trip["stop"] = stop or trip["stop"]
        trip["result"] = ts.compute_trip(trip["points"], trip["calls"], trip["stop"])
        trip["vehicle_id"] = self.vehicle_for_trip(u)
        trip["version"] += 1
        trip["processing_sequence"] = self.store.bump("processing")
        return True

    def vehicle_for_trip(self, u):
        mine = self.user_vehicles(u)
        primary = [v for v in mine if v.get("primary_driver_short_user_id") == u["id"]]
        return (primary or mine or [{}])[0].get("short_vehicle_id")

    def notify_data_upload(self, req):
        mine = [x for x in self.s["uploads"].values() if x["user_id"] == req.user["id"]]
        return 200, {"datasets": len(mine)}

    def trips_of(self, uid, include_hidden=False):
        out = [dict(t, label=self.s["labels"].get(t["drive_id"], {})) for t in self.s["trips"].values()
               if t["user_id"] == uid and t.get("result")]
        return out if include_hidden else [t for t in out if not t.get("hide")]

    def scored(self, uid, since_ms=None):
        trips = ts.scored(self.trips_of(uid))
        if since_ms:
            trips = [t for t in trips if t["result"]["start"]["ts"] >= since_ms]
        return trips

    def mode_of(self, t):
        return self.s["labels"].get(t["drive_id"], {}).get("user_transportation_mode") or t["result"]["classification_label"]

    def trip_summary(self, t):
        """ProcessedTripSummary (get_drive_list)."""
        r, star = t["result"], t["result"]["star"]
        out = {"drive_id": t["drive_id"], "processing_sequence": t["processing_sequence"], "hide": t.get("hide", False),
               "tz": "UTC", "start": pos(r["start"]), "end": pos(r["end"]),
               "distance_mapmatched_km": r["distance_km"], "trip_state": "COMPLETE",
               "star_rating": r["star_rating"], "passenger_star_rating": r["star_rating"],
               "score": r["score"], "passenger_score": r["score"], "night": r["night"],
               "primary_driver": True, "tag_only": False, "tag_mac_address": t.get("tag_mac_address"),
               "classification_label": self.mode_of(t)}
        for k in ("accel", "brake", "turn", "speeding", "phone_motion", "night", "smoothness", "awareness", "roads"):
            out["star_rating_" + k] = star[k]
        if r.get("stop_reason") in STOP_METHODS:
            out["stop_reason"] = r["stop_reason"]
        v = self.s["vehicles"].get(str(t.get("vehicle_id")))
        if v:
            out["vehicle"] = self.vehicle_json(v)
        return {k: v for k, v in out.items() if v is not None}

    def get_drive_list(self, req):
        since = int(req.query.get("processing_sequence") or 0)
        trips = [t for t in self.trips_of(req.user["id"], True) if t["processing_sequence"] > since]
        trips.sort(key=lambda t: t["processing_sequence"])
        top = max([since] + [t["processing_sequence"] for t in trips])
        return 200, {"processing_sequence": top, "drives": [self.trip_summary(t) for t in trips]}

    def get_drive_labels(self, req):
        since = int(req.query.get("label_sequence") or 0)
        labels = [dict(l) for l in self.s["labels"].values() if l["user_id"] == req.user["id"] and l["seq"] > since]
        for l in labels:
            l.pop("user_id")
        top = max([since] + [l.pop("seq") for l in labels])
        return 200, {"label_sequence": top, "drive_labels": labels}

    def set_drive_labels(self, req):
        b = req.body or {}
        stored = []
        for item in b.get("drive_labels") or b.get("labels") or []:
            trip = self.s["trips"].get(item.get("drive_id"))
            if trip is None or trip["user_id"] != req.user["id"]:
                continue
            label = {k: v for k, v in item.items() if v is not None}
            label.update(user_id=req.user["id"], seq=self.store.bump("labels"))
            self.s["labels"][item["drive_id"]] = label
            trip["version"] += 1
            stored.append({k: v for k, v in label.items() if k not in ("user_id", "seq")})
        return 200, {"label_sequence": self.s["seq"]["labels"], "drive_labels": stored}

    # ------------------------------------------------------------ scores

    def score_card(self, uid):
        return ts.score_card(self.scored(uid), uid)

    def get_score_history(self, req):
        history = ts.score_history(self.scored(req.user["id"]), req.user["id"])
        scores = [{"handle": h, "data": [{"date": c["date"], "score": c[k]} for c in history if c[k] is not None]}
                  for h, k in HANDLES.items()]
        return 200, {"scores": scores}

    def get_streaks(self, req):
        st = ts.streaks(self.scored(req.user["id"]))
        return 200, {"streaks": [st[k] for k in self.data["streaks"]["order"] if k in st]}

    def get_badges(self, req):
        return 200, {"badges": ts.badge_progress(self.scored(req.user["id"]), self.data["badges"]["badges"])}

    def get_tips(self, req):
        card = self.score_card(req.user["id"])
        weakness = lambda tip: card.get(tip.get("category")) if card.get(tip.get("category")) is not None else 101
        tips = sorted(self.data["tips"]["tips"], key=weakness)
        return 200, {"tips": [{"tip_text": t["tip_text"], "tip_type": t["tip_type"], "pos": i}
                              for i, t in enumerate(tips)]}

    def get_personal_insights_data(self, req):
        trips = self.scored(req.user["id"], now_ms() - 30 * 86400000)
        drives = [{"drive_id": t["drive_id"], "start_ts": iso(t["result"]["start"]["ts"]),
                   "end_ts": iso(t["result"]["end"]["ts"]), "distance_km": t["result"]["distance_km"],
                   "duration_sec": t["result"]["duration_sec"], "score": t["result"]["score"],
                   "star_rating": t["result"]["star_rating"]} for t in trips]
        events = [{"drive_id": t["drive_id"], "event_type": e["event_type"], "ts": iso(e["ts"]), "lat": e["lat"],
                   "lon": e["lon"], "value": e.get("value")} for t in trips for e in t["result"]["events"]]
        return 200, {"drives": drives, "events": events}

    def metric(self, uid, metric, days):
        trips = self.scored(uid, now_ms() - days * 86400000 if days else None)
        if not trips:
            return None, 0.0
        km = sum(t["result"]["distance_km"] for t in trips)
        if metric == "distance_km":
            return round(km, 1), km
        if metric == "trips":
            return float(len(trips)), km
        card = ts.score_card(trips, uid)
        return card["overall" if metric == "score" else metric], km

    def circle(self, u):
        """The user, their friends and their family group."""
        ids = {u["id"]} | set(u["friends"])
        for g in self.groups_of(u["id"]):
            ids |= {r["user_id"] for r in self.s["usergroups"].values()
                    if r["group_id"] == g and r["membership_status"] in ("ADMIN", "MEMBER")}
        return ids

    def get_leaderboard(self, req):
        conf = self.data["leaderboard"]
        cats = []
        for c in conf["categories"]:
            ids = self.circle(req.user) if c.get("scope") == "friends" else [int(i) for i in self.s["users"]]
            ranked, unranked = [], []
            for uid in ids:
                value, km = self.metric(uid, c["metric"], c.get("days"))
                if value is not None:
                    ranked.append((value, km, uid))
                elif c.get("scope") == "friends":  # friends without a score are listed unranked
                    unranked.append(uid)
            ranked.sort(key=lambda x: (-x[0], x[2]))
            top = [{"rank": i + 1, "name": self.user(uid)["username"], "score": value, "distance": round(km, 1),
                    "description": c.get("description"), "photo_url": self.user(uid).get("photo_url"),
                    "badges": []}
                   for i, (value, km, uid) in enumerate(ranked[:conf.get("top_count", 10)])]
            top += [{"name": self.user(uid)["username"], "description": c.get("description"),
                     "photo_url": self.user(uid).get("photo_url"), "badges": []}
                    for uid in sorted(unranked)][:max(0, conf.get("top_count", 10) - len(top))]
            for row, uid in zip(top, [uid for _, _, uid in ranked[:len(top)]] + sorted(unranked)):
                if uid == req.user["id"]:
                    row["is_you"] = True  # the app marks the row that carries is_you at all

            mine = [(i + 1, value, km) for i, (value, km, uid) in enumerate(ranked) if uid == req.user["id"]]
            rank, value, km = mine[0] if mine else (0, None, 0.0)
            cats.append({"title": c["title"], "count": len(ranked), "display_count": True, "top_users": top,
                         "user_rank": {"rank": rank, "name": req.user["username"], "score": value,
                                       "distance": round(km, 1), "description": c.get("description")}})
        return 200, {"categories": cats}

    def user_summary(self, u):
        trips = self.scored(u["id"])
        all_trips = self.trips_of(u["id"])
        card = ts.score_card(trips, u["id"])
        metrics = {"total_trips": len(all_trips), "carfree_trips": len(all_trips) - len(trips),
                   "user_score_km": card["km"], "user_score_trips": len(trips)}
        team = None
        groups = self.groups_of(u["id"])
        if groups:
            members = [r["user_id"] for r in self.s["usergroups"].values()
                       if r["group_id"] == groups[0] and r["membership_status"] in ("ADMIN", "MEMBER")]
            team_trips = [t for m in members for t in self.scored(m)]
            tc = ts.score_card(team_trips, None)
            team = {"score": tc["overall"], "trip_metrics": {"total_trips": len(team_trips), "carfree_trips": 0,
                                                            "user_score_km": tc["km"], "user_score_trips": len(team_trips)}}
        badges = [b for b in ts.badge_progress(trips, self.data["badges"]["badges"]) if b["date"]]
        out = {"score": card["overall"], "tickets": self.rewards(u)["earning_trips"], "team": team,
               "trip_metrics": metrics, "latest_badge": max(badges, key=lambda b: b["date"]) if badges else None,
               "competition_mode": u.get("competition_mode", False), "customer_mode": u.get("customer_mode"),
               "tag_user": u.get("tag_user", False), "profile": self.profile_of(u),
               "dashboard_note": {"contents": u["dashboard_note"]} if u.get("dashboard_note") else None,
               "vehicles": [self.vehicle_json(v) for v in self.user_vehicles(u)]}
        return {k: v for k, v in out.items() if v is not None}

    def get_user_summary(self, req):
        return 200, self.user_summary(req.user)

    # ------------------------------------------------------------ rewards

    def rewards(self, u):
        rs = self.data["ui_config"].get("mobileui:rewards_settings") or {}
        begin, end = parse_date_ms(rs.get("program_start_date_time")), parse_date_ms(rs.get("program_end_date_time"))
        levels = sorted(rs.get("reward_levels", []), key=lambda l: l["score_threshold"])
        earned, earning = 0.0, 0
        for t in self.scored(u["id"]):
            r = t["result"]
            if (begin and r["start"]["ts"] < begin) or (end and r["start"]["ts"] > end):
                continue
            if r["distance_km"] < rs.get("minimum_distance_km", 0):
                continue
            amount = max([l["reward_amount"] for l in levels if r["score"] >= l["score_threshold"]] or [0.0])
            if amount > 0:
                earned += amount
                earning += 1
        claims = [c for c in self.s["claims"] if c["user_id"] == u["id"]]
        balance = round(earned - sum(c["value"] for c in claims), 2)
        return {"balance": balance, "ever_eligible": earning > 0, "num_rewards_claimed": len(claims),
                "earning_trips": earning}

    def get_rewards_balance(self, req):
        r = self.rewards(req.user)
        return 200, {k: r[k] for k in ("balance", "ever_eligible", "num_rewards_claimed")}

    def get_rewards_spec_v2(self, req):
        return 200, fill(self.data["rewards_spec"], self.fill_map(req))

    def claim_reward(self, req):
        b = req.body or {}
        name = b.get("reward_name")
        try:
            value = float(b.get("value"))
        except (TypeError, ValueError):
            raise ApiError(400, "BAD_REQUEST", "value required")
        # RewardsFragment sends the item's utid as reward_name
        items = [i for br in self.data["rewards_spec"]["brands"] for i in br["items"] if name in (i["rewardName"], i.get("utid"))]
        if not items:
            raise ApiError(400, "BAD_REQUEST", "Unknown reward %s" % name)
        item = items[0]
        if item.get("valueType") == "FIXED_VALUE":
            ok = abs(value - item["faceValue"]) < 0.005
        else:
            ok = item.get("minValue", 0) <= value <= item.get("maxValue", value)
        if not ok or value <= 0:
            raise ApiError(400, "BAD_REQUEST", "Value not allowed for %s" % name)
        balance = self.rewards(req.user)["balance"]
        if value > balance + 1e-9:
            raise ApiError(400, "INSUFFICIENT_BALANCE", "Balance %.2f is below %.2f" % (balance, value))
        self.s["claims"].append({"user_id": req.user["id"], "reward_name": name, "value": value, "ts": now_ms(),
                                 "utid": item.get("utid")})
        return 200, {"balance": round(balance - value, 2)}

    # ------------------------------------------------------------ friends

    def app_friend(self, uid, rank=0):
        f = self.user(uid)
        card = self.score_card(uid)
        email = f.get("email") or ""
        return {"friend_id": uid, "name": f["username"], "email": f.get("email"), "score": card["overall"] or 0.0,
                "rank": rank, "gender": f["profile"].get("gender"), "photo_url": f.get("photo_url"),
                "ehash": hashlib.md5(email.strip().lower().encode()).hexdigest(), "badges": []}

    def friends_list(self, u):
        ids = [u["id"]] + list(u["friends"])
        ranked = sorted(ids, key=lambda i: (-(self.score_card(i)["overall"] or 0.0), i))
        return [self.app_friend(i, ranked.index(i) + 1) for i in u["friends"]]

    def get_friend_leaderboard(self, req):
        friends = self.friends_list(req.user)
        return 200, {"friends": friends, "emails": [f["email"] for f in friends if f["email"]]}

    def invites_for(self, u, incoming=True):
        out = []
        for inv in self.s["friend_invites"].values():
            if inv["status"] != "PENDING":
                continue
            if incoming and (inv.get("to_user") == u["id"] or (
                    inv.get("to_email") and inv["to_email"] == (u.get("email") or "").lower()) or (
                    inv.get("to_mobile") and norm_mobile(inv["to_mobile"]) == norm_mobile(u.get("mobile")))):
                out.append(inv)
            if not incoming and inv["from_user"] == u["id"]:
                out.append(inv)
        return out

    def get_friend_requests_received(self, req):
        # invite_id is the inviter's user id: accept/ignore send it back as friend_id
        got = [{"invite_id": inv["from_user"], "friend_id": inv["from_user"], "from_name": self.user(inv["from_user"])["username"]}
               for inv in self.invites_for(req.user)]
        return 200, {"requests_received": got, "friends": self.friends_list(req.user)}

    def get_friend_requests_sent(self, req):
        sent = [{"invite_id": inv["id"], "to_name": inv.get("to_name") or inv.get("to_email") or inv.get("to_mobile"),
                 "email": inv.get("to_email"), "mobile": inv.get("to_mobile")} for inv in self.invites_for(req.user, False)]
        return 200, {"requests_sent": sent}

    def search_username(self, req):
        q = str(first_value(req.body, "username", "search", "query", "name") or "").strip().lower()
        names = sorted((x["username"] for x in self.s["users"].values()
                        if q and x["id"] != req.user["id"] and x["username"].lower().startswith(q)),
                       key=lambda n: (n.lower() != q, n.lower()))  # exact matches first: the app keeps only those
        return 200, {"usernames": names, "friends": self.friends_list(req.user)}

    def invite_friends(self, req):
        u, b = req.user, req.body or {}
        materials = self.data["marketing_materials"]["materials"]
        sms = materials.get("INVITATION_SMS_TEXT", {}).get("text", "")
        link = "%s/pages/invite.html?from=%s" % (req.base_url, urllib.parse.quote(u["username"]))
        usernames, mobile_texts = [], []
        for who in b.get("to") or []:
            target = (self.find_user(username=who.get("username")) if who.get("username") else None) or \
                     (self.find_user(email=who.get("email")) if who.get("email") else None) or \
                     (self.find_user(mobile=who.get("mobile")) if who.get("mobile") else None)
            if target is not None and (target["id"] == u["id"] or target["id"] in u["friends"]):
                continue
            iid = self.store.next_id("friend_invite")
            self.s["friend_invites"][str(iid)] = {
                "id": iid, "from_user": u["id"], "to_user": target["id"] if target else None,
                "to_email": (who.get("email") or "").lower() or None, "to_mobile": who.get("mobile"),
                "to_name": who.get("name") or who.get("username"), "status": "PENDING", "ts": now_ms()}
            if target:
                usernames.append(target["username"])
            if who.get("mobile"):
                mobile_texts.append({"mobile": who["mobile"], "text": "%s %s" % (sms, link)})
        facebook = [{"text": materials.get("FACEBOOK_INVITE_BODY", {}).get("text", sms), "link": link,
                     "picture": "%s/static/share.png" % req.base_url}]
        return 200, {"friends": self.friends_list(u), "usernames": usernames, "mobile_texts": mobile_texts,
                     "facebook_texts": facebook}

    def pick_invites(self, u, b):
        ids = set()
        for k in ("invite_id", "invite_ids", "friend_id", "friend_ids", "id", "ids", "friends"):
            for v in (b.get(k) if isinstance(b.get(k), list) else [b.get(k)]):
                if isinstance(v, dict):
                    v = v.get("friend_id") or v.get("invite_id")
                if v is not None:
                    ids.add(str(v))
        text = first_value(b, "email", "username", "invitation_code")
        out = []
        for inv in self.invites_for(u):
            sender = self.user(inv["from_user"])
            if str(inv["from_user"]) in ids or (isinstance(text, str) and text.lower() in (
                    (sender.get("email") or "").lower(), sender["username"].lower())):
                out.append(inv)
        if not out and isinstance(text, str):  # accept link of someone who invited by SMS / share
            sender = self.find_user(email=text) or self.find_user(username=text)
            if sender and sender["id"] != u["id"]:
                iid = self.store.next_id("friend_invite")
                inv = {"id": iid, "from_user": sender["id"], "to_user": u["id"], "status": "PENDING", "ts": now_ms()}
                self.s["friend_invites"][str(iid)] = inv
                out.append(inv)
        return out

    def accept_friend_invites(self, req):
        u = req.user
        for inv in self.pick_invites(u, req.body or {}):
            inv["status"] = "ACCEPTED"
            other = self.user(inv["from_user"])
            if other["id"] not in u["friends"]:
                u["friends"].append(other["id"])
            if u["id"] not in other["friends"]:
                other["friends"].append(u["id"])
        return 200, {"friends": self.friends_list(u)}

    def ignore_friend_invites(self, req):
        for inv in self.pick_invites(req.user, req.body or {}):
            inv["status"] = "IGNORED"
        return 200, {"friends": self.friends_list(req.user)}

    def cancel_friend_invites(self, req):
        b = req.body or {}
        wanted = {str(v) for k in ("invite_id", "invite_ids", "id") for v in
                  (b.get(k) if isinstance(b.get(k), list) else [b.get(k)]) if v is not None}
        for inv in self.invites_for(req.user, False):
            if not wanted or str(inv["id"]) in wanted:
                inv["status"] = "CANCELLED"
        return 200, {}

    def delete_friends(self, req):
        b, u = req.body or {}, req.user
        gone = {int(f.get("friend_id")) for f in b.get("friends") or [] if f.get("friend_id") is not None}
        if b.get("friend_id"):
            gone.add(int(b["friend_id"]))
        for fid in gone:
            if fid in u["friends"]:
                u["friends"].remove(fid)
                other = self.user(fid)
                if other and u["id"] in other["friends"]:
                    other["friends"].remove(u["id"])
        return 200, {"friends": self.friends_list(u)}

    # ------------------------------------------------------------ vehicles and tags

    def user_vehicles(self, u):
        groups = set(self.groups_of(u["id"]))
        return sorted((v for v in self.s["vehicles"].values() if v["owner_id"] == u["id"]
                       or (v.get("group_id") and int(v["group_id"]) in groups and v.get("allow_all_drivers"))),
                      key=lambda v: v["short_vehicle_id"])

    def vehicle_json(self, v):
        return {k: v for k, v in v.items() if k != "owner_id" and v is not None}

    def vehicles_answer(self, u, query=None):
        out = self.user_vehicles(u)
        for k, want in (query or {}).items():
            out = [v for v in out if str(v.get(k, "")).lower() == want.lower()]
        return 200, {"vehicles": [self.vehicle_json(v) for v in out]}

    def get_vehicles_v2(self, req):
        return self.vehicles_answer(req.user, req.query)

    def put_vehicle(self, req):
        b = dict(req.body or {})
        vid = int(b.get("short_vehicle_id") or 0)
        if vid:
            v = self.s["vehicles"].get(str(vid))
            if v is None or v not in self.user_vehicles(req.user):
                raise ApiError(400, "BAD_REQUEST", "Unknown vehicle %s" % vid)
        else:
            vid = self.store.next_id("vehicle")
            v = {"short_vehicle_id": vid, "vehicle_id": uuid.uuid4().hex, "owner_id": req.user["id"],
                 "vehicle_type": "CAR", "primary_driver_short_user_id": req.user["id"], "tag_is_active": False}
            self.s["vehicles"][str(vid)] = v
        for k in ("short_vehicle_id", "vehicle_id", "tag_mac_address", "tag_link_date", "tag_is_active"):
            b.pop(k, None)
        v.update({k: val for k, val in b.items() if val is not None})
        return self.vehicles_answer(req.user)

    def tag_of(self, mac):
        mac = (mac or "").upper()
        return self.s["tags"].setdefault(mac, {
            "tag_mac_address": mac, "battery_level": 100, "connections": 0,
            "primary_session_key": base64.b64encode(os.urandom(16)).decode(),
            "secondary_session_key": base64.b64encode(os.urandom(16)).decode()}) if mac else None

    def vehicle_by_tag(self, mac):
        for v in self.s["vehicles"].values():
            if (v.get("tag_mac_address") or "").upper() == (mac or "").upper():
                return v
        return None

    def set_vehicle_tag(self, req):
        b = req.body or {}
        mac = next((b[k] for k in b if "mac" in k and b[k]), None)
        vid = next((b[k] for k in b if "vehicle" in k and b[k] is not None), None)
        v = self.s["vehicles"].get(str(vid)) or next((x for x in self.s["vehicles"].values() if x["vehicle_id"] == vid), None)
        if v is None or v not in self.user_vehicles(req.user):
            raise ApiError(400, "BAD_REQUEST", "Unknown vehicle %s" % vid)
        other = self.vehicle_by_tag(mac)
        if mac and other and other is not v and other["owner_id"] != req.user["id"]:
            raise ApiError(400, "NOT_YOUR_TAG", "Tag is linked to another vehicle")
        if other and other is not v:
            other.update(tag_mac_address=None, tag_is_active=False)
        tag = self.tag_of(mac)
        v.update(tag_mac_address=tag["tag_mac_address"] if tag else None, tag_link_date=iso(now_ms()) if tag else None,
                 tag_is_active=bool(tag))
        # A new tag sends its challenge: the answer carries the instruction that activates it. The
        # stand-in's format (byte 0x20, then the challenge) is shared with the tag's stand-in
        # (stubs/device/.../testing/TagStandIn.java); the real tag's instructions are not known here.
        instructions = []
        if tag and b.get("challenge"):
            try:
                challenge = base64.b64decode(b["challenge"])
            except ValueError:
                raise ApiError(400, "BAD_REQUEST", "challenge is not Base64")
            instructions.append({"characteristic": "EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C",
                                 "data": base64.b64encode(b"\x20" + challenge).decode()})
        return 200, {"tag_mac_address": v["tag_mac_address"], "instructions": instructions}

    def get_tags_link_state(self, req):
        b = req.body or {}
        macs = []
        for k, m in b.items():
            if "mac" in k or k == "tags":
                macs += [x if isinstance(x, str) else (x or {}).get("tag_mac_address") for x in (m if isinstance(m, list) else [m])]
        tags = []
        for mac in filter(None, macs):
            v = self.vehicle_by_tag(mac)
            tags.append({"tag_mac_address": mac.upper(), "mac": mac.upper(), "is_linked": v is not None,
                         "can_link": v is None or v["owner_id"] == req.user["id"], "supports_blink": True, "supports_beep": False,
                         "vehicle_id": v["vehicle_id"] if v else None})
        return 200, {"tags": tags}

    def upsert_vehicle_v1(self, req):
        b = req.body or {}
        mac = next((b[k] for k in b if "mac" in k and b[k]), None)
        v = self.vehicle_by_tag(mac)
        if v is not None and v["owner_id"] != req.user["id"]:
            raise ApiError(400, "NOT_YOUR_TAG", "Tag is linked to another vehicle")
        if v is None:
            vid = self.store.next_id("vehicle")
            v = {"short_vehicle_id": vid, "vehicle_id": uuid.uuid4().hex, "owner_id": req.user["id"],
                 "vehicle_type": "CAR", "primary_driver_short_user_id": req.user["id"]}
            self.s["vehicles"][str(vid)] = v
        tag = self.tag_of(mac)
        v.update(tag_mac_address=tag["tag_mac_address"] if tag else None, tag_is_active=bool(tag),
                 tag_link_date=v.get("tag_link_date") or iso(now_ms()))
        for k in ("nickname", "vin", "registration", "make", "model"):
            if b.get(k) is not None:
                v[k] = b[k]
        mine = self.user_vehicles(req.user)
        v1 = [{"tag_mac_address": x.get("tag_mac_address"), "registration": x.get("registration"), "make": x.get("make"),
               "model": x.get("model"), "nickname": x.get("nickname"), "vin": x.get("vin"),
               "vehicle_type": x.get("vehicle_type"), "vehicle_id": x["short_vehicle_id"],
               "battery_level": (self.s["tags"].get((x.get("tag_mac_address") or "").upper()) or {}).get("battery_level", 0)}
              for x in mine]
        return 200, {"vehicles": v1, "tags": [x["tag_mac_address"] for x in v1 if x["tag_mac_address"]]}

    def get_vehicles_tags(self, req):
        out = []
        for v in self.user_vehicles(req.user):
            tag = self.s["tags"].get((v.get("tag_mac_address") or "").upper())
            if tag:
                out.append({"vehicle_id": v["vehicle_id"], "tag_mac_address": tag["tag_mac_address"],
                            "battery_level": tag["battery_level"],
                            "primary_session_key": tag["primary_session_key"],
                            "primary_session_key_hash": sha(tag["primary_session_key"]),
                            "secondary_session_key": tag["secondary_session_key"],
                            "secondary_session_key_hash": sha(tag["secondary_session_key"])})
        return 200, {"vehicles": out}

    def register_tag_connection(self, req):
        b = req.body or {}
        mac = next((b[k] for k in b if "mac" in k and isinstance(b[k], str)), None) or \
            (b.get("tag_status") or {}).get("tag_mac_address")
        v = self.vehicle_by_tag(mac)
        if v is None:
            raise ApiError(400, "UNKNOWN_TAG", "Tag %s is not linked" % mac)
        if v not in self.user_vehicles(req.user):
            raise ApiError(400, "NOT_YOUR_TAG", "Tag belongs to another user")
        tag = self.tag_of(mac)
        tag["connections"] += 1
        tag["last_status"] = b.get("tag_status")
        tag["last_connection"] = now_ms()
        return 200, {"session_key": tag["primary_session_key"], "session_key_hash": sha(tag["primary_session_key"]),
                     "missing_log_chunks": [], "instructions": [], "fw_component_versions": {}}

    def authorize_tag(self, req):
        b = req.body or {}
        mac = next((b[k] for k in b if "mac" in k and isinstance(b[k], str)), None)
        v = self.vehicle_by_tag(mac)
        if v is None or v not in self.user_vehicles(req.user):
            raise ApiError(400, "NOT_YOUR_TAG", "Tag not authorised")
        return 200, {"instructions": []}

    def get_tag_company_id(self, req):
        v = self.vehicle_by_tag(req.query.get("tag_mac_address"))
        if v is None:
            raise ApiError(400, "UNKNOWN_TAG", "Unknown tag")
        return 200, {"tag_company_id": 1, "missing_log_chunks": []}

    def post_location(self, req, tag):
        b = req.body or {}
        loc = b.get("location") or {}
        rec = {"lat": loc.get("lat"), "lon": loc.get("lon"), "acc": loc.get("acc"), "alt": loc.get("alt"),
               "sp": loc.get("sp"), "b": loc.get("b"), "ts": parse_date_ms(loc.get("epoch")) or now_ms(),
               "updated": now_ms(), "drive_id": b.get("drive_id"), "in_driving": b.get("in_driving")}
        self.s["locations"][str(req.user["id"])] = rec
        if tag and b.get("tag_mac_address"):
            t = self.tag_of(b["tag_mac_address"])
            t["location"] = {k: loc.get(k) for k in ("lat", "lon", "alt", "acc", "sp", "b", "epoch")}
            t["connected"] = bool(b.get("connected"))
        return 200, {}

    def post_driver_location(self, req):
        return self.post_location(req, False)

    def post_tag_location(self, req):
        return self.post_location(req, True)

    def get_tag_locations(self, req):
        out = []
        for v in self.user_vehicles(req.user):
            t = self.s["tags"].get((v.get("tag_mac_address") or "").upper())
            if t and t.get("location"):
                out.append({"tag_mac_address": t["tag_mac_address"], "connected": t.get("connected", False),
                            "location": t["location"]})
        return 200, {"tags": out}

    def stolen_vehicle_alert(self, req):
        self.s.setdefault("svr_alerts", []).append({"user_id": req.user["id"], "alert": req.body, "ts": now_ms()})
        return 200, {}

    def event_block(self, req):
        self.s.setdefault("event_blocks", []).append({"user_id": req.user["id"], "size": len(req.raw), "ts": now_ms()})
        return 200, {}

    def back_office_account(self, req):
        """The policy back office (not an app endpoint): sets up the account of a mobile number
        before its first sign-in, as the insurer does: profile state (tag_user, fleet schedule ...),
        the vehicles on the policy, the policy's group of drivers, the account's mobile UI settings,
        which get_mobile_ui_config lays over the program's, and a note (HTML) that get_user_summary
        hands to the dashboard. Body {mobile, profile:{...}, vehicles:[{...}], policy,
        ui_config:{...}, dashboard_note:"..."}."""
        b = req.body or {}
        mobile = b.get("mobile")
        if not mobile and not b.get("policy"):
            raise ApiError(400, "BAD_REQUEST", "mobile required")
        u = (self.find_user(mobile=mobile) if mobile else None) or self.create_user(mobile=mobile)
        if b.get("policy"):  # the drivers of one insurance policy share a group
            g = next((g for g in self.s["groups"].values()
                      if g["group_type"] == "POLICY" and g["group_name"] == b["policy"]), None)
            if g is None:
                gid = self.store.next_id("group")
                g = {"id": gid, "create_user_id": u["id"], "group_name": b["policy"], "group_type": "POLICY",
                     "created": now_ms(), "modified": now_ms()}
                self.s["groups"][str(gid)] = g
            if not any(r["user_id"] == u["id"] and r["group_id"] == g["id"] for r in self.s["usergroups"].values()):
                self.new_rel(u["id"], g["id"], "MEMBER")
        profile = dict(b.get("profile") or {})
        if "tag_user" in profile:
            u["tag_user"] = bool(profile.pop("tag_user"))
        u["profile"].update(profile)
        if b.get("ui_config"):
            u["ui_config"] = dict(b["ui_config"])
        if b.get("dashboard_note"):
            u["dashboard_note"] = b["dashboard_note"]
        for fields in b.get("vehicles") or []:
            vid = self.store.next_id("vehicle")
            v = {"short_vehicle_id": vid, "vehicle_id": uuid.uuid4().hex, "owner_id": u["id"],
                 "vehicle_type": "CAR", "primary_driver_short_user_id": u["id"], "tag_is_active": False}
            v.update({k: val for k, val in fields.items() if k not in ("short_vehicle_id", "vehicle_id", "owner_id")})
            if v.get("tag_mac_address"):
                v["tag_mac_address"] = self.tag_of(v["tag_mac_address"])["tag_mac_address"]
                v.setdefault("tag_link_date", iso(now_ms()))
                v["tag_is_active"] = True
            self.s["vehicles"][str(vid)] = v
        return 200, {"short_user_id": u["id"], "vehicles": [self.vehicle_json(v) for v in self.user_vehicles(u)]}

    def back_office_view(self, req):
        """The back office's view of an account (GET /backoffice/accounts?mobile=): its profile,
        vehicles, the settings its devices last reported and its stolen-vehicle alerts."""
        u = self.find_user(mobile=req.query.get("mobile"))
        if u is None:
            raise ApiError(404, "ACCOUNT_NOT_FOUND", "No account for %s" % req.query.get("mobile"))
        return 200, {"profile": self.profile_of(u), "vehicles": [self.vehicle_json(v) for v in self.user_vehicles(u)],
                     "devices": [d.get("settings") for d in self.s["devices"].values() if d.get("user_id") == u["id"]],
                     "svr_alerts": [a["alert"] for a in self.s.get("svr_alerts", []) if a["user_id"] == u["id"]]}

    def store_version(self, package):
        return self.s.get("store", {}).get(package) or self.data["store"]["versions"].get(package)

    def back_office_store(self, req):
        """The store listing (not an app endpoint): publishes a version of an app, which its store
        page then lists. Body {id, version}."""
        b = req.body or {}
        if not b.get("id") or not b.get("version"):
            raise ApiError(400, "BAD_REQUEST", "id and version required")
        self.s.setdefault("store", {})[b["id"]] = str(b["version"])
        return 200, {"id": b["id"], "version": self.store_version(b["id"])}

    # ------------------------------------------------------------ crash alerts

    def impact_alert(self, req):
        b = req.body
        if not isinstance(b, dict):  # a raw "ticks" value may have been appended to the JSON
            text = req.raw.decode("utf-8", "replace")
            cut = text.rfind(', "ticks"')
            try:
                b = json.loads(text[:cut] + "}") if cut > 0 else {}
            except ValueError:
                raise ApiError(400, "BAD_REQUEST", "Malformed impact alert")
        mag = float(b.get("planar_magnitude") or 0.0)
        locs = sorted(b.get("locations") or [], key=lambda l: l.get("ts", 0))
        loc = locs[-1] if locs else {}
        when = parse_date_ms(b.get("phone_ts")) or now_ms()
        key = "%s/%s" % (req.user["id"], b.get("phone_impact_id") or b.get("tag_impact_id"))
        existing = next((i for i in self.s["impacts"].values() if i["key"] == key), None)
        if existing is None:
            iid = self.store.next_id("impact")
            existing = {"id": iid, "key": key, "user_id": req.user["id"], "device_id": req.device_id,
                        "intensity": 3 if mag >= 8 else 2 if mag >= 5 else 1, "crash_datetime": iso(when),
                        "crash_location": {"datetime": iso(parse_date_ms(loc.get("ts")) or when), "lat": loc.get("lat", 0.0),
                                           "lon": loc.get("lon", 0.0), "alt": 0.0, "accy": loc.get("acc", 0.0), "hdg": 0.0},
                        "cmt_verified": mag >= 4.0, "cmt_verified_datetime": iso(now_ms()), "drive_id": b.get("drive_id"),
                        "alert": {k: v for k, v in b.items() if k != "ticks"}}
            self.s["impacts"][str(iid)] = existing
        return 200, impact_json(existing)

    def patch_crash_alert(self, req, iid):
        imp = self.s["impacts"].get(iid)
        if imp is None or imp["user_id"] != req.user["id"]:
            raise ApiError(404, None, "Not found.")
        b = req.body or {}
        imp["user_verified"] = bool(b.get("user_verified"))
        imp["user_verified_datetime"] = b.get("user_verified_datetime")
        return 200, dict(impact_json(imp), user_verified=imp["user_verified"],
                         user_verified_datetime=imp["user_verified_datetime"])

    # ------------------------------------------------------------ /api/v1 resources

    def groups_of(self, uid):
        return [r["group_id"] for r in self.s["usergroups"].values()
                if r["user_id"] == uid and r["membership_status"] in ("ADMIN", "MEMBER")]

    def is_admin(self, uid, gid):
        return any(r["user_id"] == uid and r["group_id"] == gid and r["membership_status"] == "ADMIN"
                   for r in self.s["usergroups"].values())

    def can_see(self, me, other_id):
        return other_id == me["id"] or other_id in self.circle(me)

    def invited_by(self, me, other_id):
        """Whether other_id belongs to a group that invited me: the invitation shows them."""
        pending = {r["group_id"] for r in self.s["usergroups"].values()
                   if r["user_id"] == me["id"] and r["membership_status"] == "INVITE_PENDING"}
        return any(r["user_id"] == other_id and r["group_id"] in pending and r["membership_status"] in ("ADMIN", "MEMBER")
                   for r in self.s["usergroups"].values())

    def member_json(self, u):
        p = "/api/v1/appusers/%d/" % u["id"]
        return {"id": u["id"], "username": u["username"], "_links": {
            "detail": p, "self": p, "usergroups": "/api/v1/usergroups/?user_id=%d" % u["id"],
            "current_score": p + "score/current/", "score_history": p + "score/history/",
            "drives": "/api/v1/drives/?user_id=%d" % u["id"],
            "profile_fields": "/api/v1/profilefields/?user_id=%d" % u["id"]}}

    def group_json(self, g):
        p = "/api/v1/groups/%d/" % g["id"]
        return {"id": g["id"], "create_user_id": g["create_user_id"], "group_name": g["group_name"],
                "group_type": g["group_type"], "created_date": iso(g["created"]), "last_modified_date": iso(g["modified"]),
                "make_invitation_code": False, "invitation_code": g.get("invitation_code"),
                "invitation_code_expiration_date": iso(g.get("code_expires")),
                "invitation_code_usage_count_left": g.get("code_uses_left"),
                "_links": {"detail": p, "self": p, "create_user": "/api/v1/appusers/%d/" % g["create_user_id"],
                           "memberships": "/api/v1/usergroups/?group_id=%d" % g["id"]}}

    def rel_json(self, r):
        p = "/api/v1/usergroups/%d/" % r["id"]
        return {"id": r["id"], "user_id": r["user_id"], "group_id": r["group_id"],
                "membership_status": r["membership_status"], "created_date": iso(r["created"]),
                "last_modified_date": iso(r["modified"]), "invitation_code": r.get("invitation_code"),
                "_links": {"detail": p, "self": p, "group": "/api/v1/groups/%d/" % r["group_id"],
                           "user": "/api/v1/appusers/%d/" % r["user_id"]}}

    def field_json(self, f):
        p = "/api/v1/profilefields/%d/" % f["id"]
        return {"id": f["id"], "user_id": f["user_id"], "field_name": f["field_name"], "field_value": f["field_value"],
                "access_type": f.get("access_type"), "_links": {"self": p, "detail": p}}

    def drive_link(self, t):
        link = "/api/v1/drives/%s/?version=%d" % (t["drive_id"], t["version"])
        return link

    def drive_json(self, t):
        """DriveV1 / groups Drive (plain Gson: annotated names, Date as ISO)."""
        r = t["result"]
        out = {"id": t["drive_id"], "version": t["version"], "dataset_id": t.get("dataset_id"), "user_id": t["user_id"],
               "vehicle_id": str(t["vehicle_id"]) if t.get("vehicle_id") else None, "hide": t.get("hide", False),
               "utc_offset": "+00:00", "start": pos(r["start"]), "end": pos(r["end"]),
               "distance_mapmatched_km": r["distance_km"], "score": r["score"], "passenger_score": r["score"],
               "star_rating": r["star_rating"], "passenger_star_rating": r["star_rating"],
               "night": "true" if r["night"] else "false", "tag_mac_address": t.get("tag_mac_address"),
               "stop_reason": r.get("stop_reason"), "classification_label": self.mode_of(t),
               "transportation_mode": self.mode_of(t), "nightdriving_sec": r["nightdriving_sec"],
               "speeding_sec": r["speeding_sec"], "phone_motion_sec": r["phone_motion_sec"], "idle_sec": r["idle_sec"],
               "tag_only": False,
               "waypoints": [dict(w, id="%s-%d" % (t["drive_id"], w["order_index"]), ts=iso(w["ts"])) for w in r["waypoints"]],
               "events": [dict(e, ts=iso(e["ts"]), id="%s-%d" % (t["drive_id"], i)) for i, e in enumerate(r["events"])],
               "_links": {"self": self.drive_link(t), "detail": self.drive_link(t)}}
        for k in ("accel", "brake", "turn", "speeding", "phone_motion", "night", "smoothness", "awareness", "roads"):
            out["star_rating_" + k] = r["star"][k]
        return {k: v for k, v in out.items() if v is not None}

    def api_v1(self, req):
        """Routes /api/v1/*; answers GET 200, POST 201, PUT/PATCH 200, DELETE 204."""
        parts = [p for p in req.path.split("/") if p][2:]
        if not parts:
            raise ApiError(404, None, "Not found.")
        kind, rest, m, q, me = parts[0], parts[1:], req.method, req.query, req.user
        if kind == "appusers":
            if not rest:
                users = [x for x in self.s["users"].values()
                         if not q.get("username") or x["username"].lower() == q["username"].lower()]
                return 200, self.page([self.member_json(x) for x in users], req)
            target = me if rest[0] == "me" else self.user(rest[0])
            if target is None:
                raise ApiError(404, None, "Not found.")
            if len(rest) == 1:
                return 200, self.member_json(target)
            if not self.can_see(me, target["id"]):
                raise ApiError(403, None, "You do not have permission to perform this action.")
            sub = "/".join(rest[1:])
            if sub == "streaks":
                st = ts.streaks(self.scored(target["id"]))
                p = "/api/v1/appusers/%d/" % target["id"]
                return 200, {"user_id": target["id"], "_links": {"self": p + "streaks/", "user": p},
                             "streaks": {k: {"best": v["best"], "current": v["current"]} for k, v in st.items()}}
            if sub == "score/current":
                card = self.score_card(target["id"])
                return 200, dict(card, registration_date=iso(target["created"]), premium_score=card["overall"],
                                 date=card["date"] or iso(now_ms()))
            if sub == "score/history":
                return 200, self.page(ts.score_history(self.scored(target["id"]), target["id"]), req)
            if sub == "location":
                loc = self.s["locations"].get(str(target["id"]))
                trips = self.scored(target["id"])
                if trips and (loc is None or trips[-1]["result"]["end"]["ts"] > loc["ts"]):
                    end = trips[-1]["result"]["end"]
                    loc = {"lat": end["lat"], "lon": end["lon"], "acc": None, "ts": end["ts"], "updated": end["ts"]}
                if loc is None:
                    raise ApiError(404, None, "Not found.")
                return 200, {"user_id": target["id"], "ts": iso(loc["ts"]), "last_update_ts": iso(loc["updated"]),
                             "lat": loc["lat"], "lon": loc["lon"], "acc": loc.get("acc")}
        elif kind == "usergroups":
            return self.usergroups(req, rest)
        elif kind == "groups":
            return self.groups(req, rest)
        elif kind == "drives":
            if not rest:
                uid = int(q.get("user_id") or me["id"])
                if not self.can_see(me, uid):
                    raise ApiError(403, None, "You do not have permission to perform this action.")
                trips = self.trips_of(uid, include_hidden=q.get("hide") not in ("false", "False"))
                lb = parse_date_ms(q.get("trip_start_lb"))
                trips = [t for t in trips if not lb or t["result"]["start"]["ts"] >= lb]
                trips.sort(key=lambda t: t["result"]["start"]["ts"], reverse=q.get("ordering", "-drive_start").startswith("-"))
                return 200, self.page([{"id": t["drive_id"], "_links": {"detail": self.drive_link(t), "self": self.drive_link(t)}}
                                       for t in trips], req)
            t = self.s["trips"].get(rest[0])
            if t is None or not t.get("result") or not self.can_see(me, t["user_id"]):
                raise ApiError(404, None, "Not found.")
            return 200, self.drive_json(t)
        elif kind == "profilefields":
            return self.profilefields(req, rest)
        elif kind == "usertripmetrics" and rest:
            uid = int(rest[0])
            if not self.can_see(me, uid):
                raise ApiError(403, None, "You do not have permission to perform this action.")
            return 200, ts.trip_metrics(self.scored(uid))
        elif kind == "discounts":
            uid = int(q.get("user_id") or me["id"])
            if not self.can_see(me, uid):
                raise ApiError(403, None, "You do not have permission to perform this action.")
            card = self.score_card(uid)
            results = []
            if card["overall"] is not None:
                all_trips = self.trips_of(uid)
                results.append({"id": uid, "user_id": uid, "created_date": card["date"], "last_modified_date": card["date"],
                                "custom_discount_key": "SAFE_DRIVING", "score": card["overall"],
                                "score_secondary": card["smoothness"],
                                "tracking_ratio": round(len(self.scored(uid)) / float(len(all_trips)), 2),
                                "discount": round(max(0.0, min(30.0, (card["overall"] - 60.0) * 0.75)), 1)})
            return 200, {"count": len(results), "results": results}
        elif kind == "vehicle_driving_plans":
            return 200, self.page(self.driving_plans(me, q), req)
        elif kind == "crash_alerts" and rest and m == "PATCH":
            return self.patch_crash_alert(req, rest[0])
        raise ApiError(404, None, "Not found.")

    def page(self, items, req):
        """ResultSegment {count, next, previous, results, _links:{self}} with relative links."""
        n = max(1, int(req.query.get("page") or 1))
        chunk = items[(n - 1) * PAGE_SIZE:n * PAGE_SIZE]

        def link(k):
            q = {key: v for key, v in req.query.items() if key != "page"}
            if k > 1:
                q["page"] = str(k)
            base = req.path if req.path.endswith("/") else req.path + "/"
            return base + ("?" + "&".join("%s=%s" % kv for kv in q.items()) if q else "")
        return {"count": len(items), "next": link(n + 1) if n * PAGE_SIZE < len(items) else None,
                "previous": link(n - 1) if n > 1 else None, "results": chunk, "_links": {"self": link(n)}}

    def usergroups(self, req, rest):
        me, m, b = req.user, req.method, req.body or {}
        rels = self.s["usergroups"]
        if not rest and m == "GET":
            mine = set(self.groups_of(me["id"]))
            visible = [r for r in rels.values() if r["user_id"] == me["id"] or r["group_id"] in mine]
            for key in ("group_id", "user_id"):
                if req.query.get(key):
                    visible = [r for r in visible if r[key] == int(req.query[key])]
            return 200, self.page([self.rel_json(r) for r in sorted(visible, key=lambda r: r["id"])], req)
        if not rest and m == "POST":
            uid = int(b.get("user_id") or me["id"])
            if b.get("invitation_code"):
                g = next((g for g in self.s["groups"].values() if g.get("invitation_code") == b["invitation_code"]), None)
                if g is None:
                    raise ApiError(400, None, "Invalid invitation code.", group_code="INVALID_INVITATION_CODE")
                if (g.get("code_expires") or 0) < now_ms():
                    raise ApiError(400, None, "The invitation code has expired.", group_code="INVITATION_EXPIRED")
                if g.get("code_uses_left", 0) <= 0:
                    raise ApiError(400, None, "The invitation code has been used up.", group_code="INVITATION_LIMIT_EXCEEDED")
                if uid != me["id"]:
                    raise ApiError(403, None, "You do not have permission to perform this action.")
                status, gid = "MEMBER", g["id"]
                g["code_uses_left"] -= 1
            else:
                gid = int(b.get("group_id") or 0)
                if gid not in [int(x) for x in self.s["groups"]] or not self.is_admin(me["id"], gid):
                    raise ApiError(403, None, "You do not have permission to perform this action.")
                if self.user(uid) is None:
                    raise ApiError(400, None, "Unknown user.", group_code="USER_NOT_FOUND")
                status = b.get("membership_status") or "INVITE_PENDING"
            if any(r["user_id"] == uid and r["group_id"] == gid for r in rels.values()):  # a member elsewhere may be invited
                raise ApiError(400, None, "The user already has a membership.",
                               group_code="ALREADY_INVITED" if status == "INVITE_PENDING" else "ALREADY_MEMBER")
            for r in [r for r in rels.values() if r["user_id"] == uid and r["membership_status"] == "INVITE_PENDING"
                      and status == "MEMBER"]:
                del rels[str(r["id"])]
            r = self.new_rel(uid, gid, status, b.get("invitation_code"))
            return 201, self.rel_json(r)
        r = rels.get(rest[0]) if rest else None
        if r is None:
            raise ApiError(404, None, "Not found.")
        admin = self.is_admin(me["id"], r["group_id"])
        if m == "GET":
            if r["user_id"] != me["id"] and r["group_id"] not in self.groups_of(me["id"]):
                raise ApiError(404, None, "Not found.")
            return 200, self.rel_json(r)
        if m in ("PUT", "PATCH"):
            new = b.get("membership_status") or r["membership_status"]
            allowed = (r["user_id"] == me["id"] and r["membership_status"] == "INVITE_PENDING" and new == "MEMBER") or \
                      (admin and new in ("ADMIN", "MEMBER")) or new == r["membership_status"]
            if not allowed:
                raise ApiError(403, None, "You do not have permission to perform this action.")
            if new == "MEMBER" and r["user_id"] == me["id"]:
                for other in [x for x in rels.values() if x["user_id"] == me["id"] and x is not r]:
                    del rels[str(other["id"])]
            r.update(membership_status=new, modified=now_ms())
            return 200, self.rel_json(r)
        if m == "DELETE":
            if r["user_id"] != me["id"] and not admin:
                raise ApiError(403, None, "You do not have permission to perform this action.")
            del rels[str(r["id"])]
            return 204, None
        raise ApiError(405, None, "Method not allowed.")

    def new_rel(self, uid, gid, status, code=None):
        rid = self.store.next_id("usergroup")
        r = {"id": rid, "user_id": uid, "group_id": gid, "membership_status": status, "created": now_ms(),
             "modified": now_ms(), "invitation_code": code}
        self.s["usergroups"][str(rid)] = r
        return r

    def groups(self, req, rest):
        me, m, b = req.user, req.method, req.body or {}
        if not rest and m == "GET":
            mine = self.groups_of(me["id"])
            return 200, self.page([self.group_json(self.s["groups"][str(g)]) for g in mine], req)
        if not rest and m == "POST":
            if self.groups_of(me["id"]):
                raise ApiError(400, None, "The user already belongs to a group.", group_code="GROUP_LIMIT_EXCEEDED")
            gid = self.store.next_id("group")
            g = {"id": gid, "create_user_id": me["id"], "group_name": b.get("group_name") or "%s family" % me["username"],
                 "group_type": b.get("group_type") or "FAMILY", "created": now_ms(), "modified": now_ms()}
            self.s["groups"][str(gid)] = g
            for r in [r for r in self.s["usergroups"].values() if r["user_id"] == me["id"]]:
                del self.s["usergroups"][str(r["id"])]
            self.new_rel(me["id"], gid, "ADMIN")
            return 201, self.group_json(g)
        g = self.s["groups"].get(rest[0]) if rest else None
        if g is None:
            raise ApiError(404, None, "Not found.")
        if m == "GET":
            return 200, self.group_json(g)
        if not self.is_admin(me["id"], g["id"]):
            raise ApiError(403, None, "You do not have permission to perform this action.")
        if m in ("PUT", "PATCH"):
            if b.get("group_name"):
                g["group_name"] = b["group_name"]
            if b.get("make_invitation_code"):
                g.update(invitation_code="".join(random.SystemRandom().choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789")
                                                 for _ in range(8)),
                         code_expires=now_ms() + 7 * 86400000, code_uses_left=10)
            g["modified"] = now_ms()
            return 200, self.group_json(g)
        if m == "DELETE":
            del self.s["groups"][str(g["id"])]
            for r in [r for r in self.s["usergroups"].values() if r["group_id"] == g["id"]]:
                del self.s["usergroups"][str(r["id"])]
            return 204, None
        raise ApiError(405, None, "Method not allowed.")

    def profilefields(self, req, rest):
        me, m, b = req.user, req.method, req.body or {}
        fields = self.s["profilefields"]
        if not rest and m == "GET":
            uid = int(req.query.get("user_id") or me["id"])
            if not self.can_see(me, uid) and not self.invited_by(me, uid):
                raise ApiError(403, None, "You do not have permission to perform this action.")
            self.account_fields(self.user(uid))
            return 200, self.page([self.field_json(f) for f in fields.values() if f["user_id"] == uid], req)
        if not rest and m == "POST":
            uid = int(b.get("user_id") or me["id"])
            if not self.can_see(me, uid):
                raise ApiError(403, None, "You do not have permission to perform this action.")
            self.account_fields(self.user(uid))
            self.check_field(uid, b.get("field_name"), b.get("field_value"))
            if any(f["user_id"] == uid and f["field_name"] == b.get("field_name") for f in fields.values()):
                raise ApiError(400, None, "This field already exists for the user.")
            fid = self.store.next_id("profilefield")
            f = {"id": fid, "user_id": uid, "field_name": b.get("field_name"), "field_value": b.get("field_value"),
                 "access_type": b.get("access_type") or "PRIVATE"}
            fields[str(fid)] = f
            self.field_written(f)
            return 201, self.field_json(f)
        f = fields.get(rest[0]) if rest else None
        if f is None or not (self.can_see(me, f["user_id"]) or (m == "GET" and self.invited_by(me, f["user_id"]))):
            raise ApiError(404, None, "Not found.")
        if m == "GET":
            return 200, self.field_json(f)
        if m in ("PUT", "PATCH"):
            self.check_field(f["user_id"], f["field_name"], b.get("field_value", f["field_value"]), f)
            f["field_value"] = b.get("field_value", f["field_value"])
            f["access_type"] = b.get("access_type") or f.get("access_type")
            f.pop("from_account", None)
            self.field_written(f)
            return 200, self.field_json(f)
        if m == "DELETE":
            del fields[str(f["id"])]
            return 204, None
        raise ApiError(405, None, "Method not allowed.")

    def check_field(self, uid, name, value, current=None):
        if not name:
            raise ApiError(400, None, "field_name is required.")
        if name == "mobile" and value:
            for f in self.s["profilefields"].values():
                if f is not current and f["field_name"] == "mobile" and f["user_id"] != uid and \
                        norm_mobile(f["field_value"]) == norm_mobile(value):
                    raise ApiError(400, None, "This mobile number is already in use.")
            if any(x["id"] != uid and norm_mobile(x.get("mobile")) == norm_mobile(value) for x in self.s["users"].values()):
                raise ApiError(400, None, "This mobile number is already in use.")

    def account_fields(self, u):
        """The account's own data as profile fields (kept in the store, so they have ids the app can
        update): username, email, mobile, first and last name, and registration_date once the
        account has signed in. A field the app wrote stays as the app wrote it."""
        if u is None:
            return
        first = u.get("first_sign_in")
        values = {"username": u["username"], "email": u.get("email"), "mobile": u.get("mobile"),
                  "first_name": u["profile"].get("first_name"), "last_name": u["profile"].get("last_name"),
                  "registration_date": datetime.datetime.fromtimestamp(first / 1000.0, datetime.timezone.utc)
                  .strftime("%Y-%m-%d %H:%M:%S.%f")[:-3] if first else None}
        mine = {f["field_name"]: f for f in self.s["profilefields"].values() if f["user_id"] == u["id"]}
        for name, value in values.items():
            f = mine.get(name)
            if value in (None, "") or (f is not None and not f.get("from_account")):
                continue
            if f is None:
                fid = self.store.next_id("profilefield")
                f = {"id": fid, "user_id": u["id"], "field_name": name, "access_type": "FAMILY", "from_account": True}
                self.s["profilefields"][str(fid)] = f
            f["field_value"] = value

    def field_written(self, f):
        """A mobile number given for a driver who has not signed in yet is the one they sign in with."""
        u = self.user(f["user_id"])
        if f["field_name"] == "mobile" and u is not None and not u.get("first_sign_in"):
            u["mobile"] = f["field_value"]

    def driving_plans(self, me, q):
        vid = q.get("short_vehicle_id")
        v = self.s["vehicles"].get(str(vid))
        if v is None or v not in self.user_vehicles(me):
            return []
        months = int(re.sub(r"\D", "", q.get("max_age", "P12M")) or 12)
        trips = [t for uid in {me["id"], v["owner_id"]} for t in self.scored(uid) if t.get("vehicle_id") == v["short_vehicle_id"]]
        today = datetime.date.today().replace(day=1)
        plans = []
        for i in range(months):
            y, mo = divmod(today.year * 12 + today.month - 1 - i, 12)
            first = datetime.date(y, mo + 1, 1)
            nxt = datetime.date(y + (mo + 1) // 12, (mo + 1) % 12 + 1, 1)
            inside = [t for t in trips if first <= ts.day(t["result"]["start"]["ts"]) < nxt]
            km = round(sum(t["result"]["distance_km"] for t in inside), 2)
            ms = lambda d: int(datetime.datetime(d.year, d.month, d.day, tzinfo=datetime.timezone.utc).timestamp() * 1000)
            plans.append({"id": v["short_vehicle_id"] * 1000 + i, "short_vehicle_id": v["short_vehicle_id"],
                          "start_date": iso(ms(first)), "end_date": iso(ms(nxt) - 1000), "created_date": iso(ms(first)),
                          "last_modified_date": iso(now_ms()), "distance_km_used_period": km, "distance_km_used": km,
                          "distance_km_used_youth": 0.0, "credit_period": 0.0, "final_flag": i > 0,
                          "distance_km_purchased": 0.0, "distance_km_last_purchased": 0.0,
                          "trip_count_youth_period": 0, "trip_count_total_period": len(inside)})
        return plans


# ---------------------------------------------------------------- helpers used by handlers

def pin_identifier(email, mobile):
    """The key a PIN is issued for and logged under: lower-cased email, or the mobile number
    without spaces, dashes, dots and brackets."""
    return email.strip().lower() if email else re.sub(r"[\s().-]", "", str(mobile))


def norm_mobile(m):
    return re.sub(r"\D", "", str(m or ""))[-10:]


def sha(text):
    return base64.b64encode(hashlib.sha256(text.encode()).digest()).decode()


def pos(p):
    return {"ts": iso(p["ts"]), "lat": p["lat"], "lon": p["lon"]}


def impact_json(i):
    return {k: i[k] for k in ("id", "user_id", "intensity", "crash_datetime", "crash_location", "cmt_verified",
                              "cmt_verified_datetime", "device_id")}


# ---------------------------------------------------------------- routing and HTTP

MOBILE = {  # path -> (handler name, needs a session)
    "login_step1": ("login_step1", False), "login_step2": ("login_step2", False), "register": ("register", False),
    "preregister": ("preregister", False), "refresh_session": ("refresh_session", False),
    "get_config": ("get_config", False), "get_mobile_ui_config": ("get_mobile_ui_config", False),
    "get_marketing_materials": ("get_marketing_materials", False), "get_time": ("get_time", False),
    "email_support": ("email_support", False),
    "get_target_view_contents": ("get_target_view_contents", True),
    "deauthorize_device": ("deauthorize_device", True), "get_profile": ("get_profile", True),
    "update_profile": ("update_profile", True), "update_device_settings": ("update_device_settings", True),
    "get_drive_recording_schedule": ("get_drive_recording_schedule", True),
    "get_aws_tokens": ("get_aws_tokens", True), "notify_data_upload": ("notify_data_upload", True),
    "get_drive_list": ("get_drive_list", True), "get_drive_labels": ("get_drive_labels", True),
    "set_drive_labels": ("set_drive_labels", True), "get_user_summary": ("get_user_summary", True),
    "get_score_history": ("get_score_history", True), "get_streaks": ("get_streaks", True),
    "get_badges": ("get_badges", True), "get_tips": ("get_tips", True),
    "get_personal_insights_data": ("get_personal_insights_data", True), "get_leaderboard": ("get_leaderboard", True),
    "get_rewards_balance_v2": ("get_rewards_balance", True), "get_rewards_balance": ("get_rewards_balance", True),
    "get_rewards_spec_v2": ("get_rewards_spec_v2", True), "claim_reward_v2": ("claim_reward", True),
    "claim_reward": ("claim_reward", True),
    "get_friend_leaderboard": ("get_friend_leaderboard", True),
    "get_friend_requests_received": ("get_friend_requests_received", True),
    "get_friend_requests_sent": ("get_friend_requests_sent", True), "search_username": ("search_username", True),
    "invite_friends": ("invite_friends", True), "accept_friend_invites": ("accept_friend_invites", True),
    "ignore_friend_invites": ("ignore_friend_invites", True), "cancel_friend_invites": ("cancel_friend_invites", True),
    "delete_friends": ("delete_friends", True),
    "get_vehicles_v2": ("get_vehicles_v2", True), "add_vehicle_v2": ("put_vehicle", True),
    "update_vehicle_v2": ("put_vehicle", True), "get_vehicles": ("get_vehicles_tags", True),
    "set_vehicle_tag_v2": ("set_vehicle_tag", True), "get_tags_link_state": ("get_tags_link_state", True),
    "add_vehicle": ("upsert_vehicle_v1", True), "update_vehicle": ("upsert_vehicle_v1", True),
    "get_tag_locations": ("get_tag_locations", True), "register_tag_connection": ("register_tag_connection", True),
    "authorize_tag": ("authorize_tag", True), "get_tag_company_id": ("get_tag_company_id", True),
    "post_driver_location": ("post_driver_location", True), "post_tag_location": ("post_tag_location", True),
    "impact_alert": ("impact_alert", True), "stolen_vehicle_alert": ("stolen_vehicle_alert", True),
    "foobar": ("event_block", True),
}


class Request:
    def __init__(self, handler, base_url):
        url = urllib.parse.urlsplit(handler.path)
        self.method = handler.command
        self.path = re.sub(r"/{2,}", "/", url.path)
        self.query = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        self.headers = handler.headers
        self.device_id = handler.headers.get("X-Cmt-Deviceid")
        self.session_id = handler.headers.get("X-Cmt-Session-id")
        self.base_url = base_url
        self.raw = b""
        self.body = None
        self.user = None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "AppServerStandIn/1.0"
    app = None  # Server

    def do_GET(self):
        self.handle_any()

    do_POST = do_PUT = do_PATCH = do_DELETE = do_GET

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().strip().split(b";")[0] or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def handle_any(self):
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        req = Request(self, "http://" + host)
        api = req.path.startswith("/api/v1")
        try:
            req.raw = self.read_body()
            if req.path.startswith("/upload") or req.path.startswith("/VTrack/log"):
                raw = req.raw
            else:
                raw = ts.decompress(req.raw, self.headers.get("Content-Encoding")) if req.raw else b""
                if raw:
                    try:
                        req.body = json.loads(raw.decode("utf-8"))
                    except ValueError:
                        req.body = None
                req.raw = raw
            status, body = self.dispatch(req)
        except ApiError as e:
            status, body = e.status, error_body(e, api)
        except Exception as e:  # a bug in the stand-in: answer 500 with the error body
            traceback.print_exc()
            status, body = 500, error_body(ApiError(500, "INTERNAL_ERROR", repr(e)), False)
        self.reply(req, status, body)

    def dispatch(self, req):
        app = self.app
        with app.store.lock:
            sess = app.s["sessions"].get(req.session_id or "")
            req.user = app.user(sess["user_id"]) if sess else None
            if req.user and req.device_id:
                app.touch_device(req.user, req.device_id)
            path = req.path
            if path.startswith("/mobile/v3/"):
                name = path[len("/mobile/v3/"):].strip("/")
                if name not in MOBILE:
                    raise ApiError(404, "UNIMPLEMENTED", "Unknown endpoint %s" % name)
                handler, auth = MOBILE[name]
                if auth and req.user is None:  # 400: AppServerAsyncTask signs out on a 400 NOT_AUTHORIZED only
                    raise ApiError(400, "NOT_AUTHORIZED", "Unknown or missing session")
                result = getattr(app, handler)(req)
            elif path.startswith("/api/v1/"):
                if req.user is None:
                    raise ApiError(401, "NOT_AUTHORIZED", "Unknown or missing session")
                result = app.api_v1(req)
            elif path.startswith("/upload"):
                if req.user is None:
                    raise ApiError(401, "NOT_AUTHORIZED", "Unknown or missing session")
                result = app.upload(req)
            elif path == "/backoffice/accounts" and req.method == "POST":
                result = app.back_office_account(req)
            elif path == "/backoffice/accounts" and req.method == "GET":
                result = app.back_office_view(req)
            elif path == "/backoffice/store" and req.method == "POST":
                result = app.back_office_store(req)
            elif req.method == "GET" and path == "/store/details":
                return 200, (store_page(app, req), "text/html; charset=utf-8")
            elif path.startswith("/VTrack/log"):
                name = "clog_%s_%s_%s.txt" % (req.device_id or "unknown", re.sub(r"\W", "", req.query.get("prefix", "log")),
                                             re.sub(r"\W", "", req.query.get("timestamp", str(now_ms()))))
                with open(os.path.join(app.store.upload_dir, name), "wb") as f:
                    f.write(req.raw)
                result = (200, {"file": name})
            elif req.method == "GET" and path.startswith("/files/"):
                f = os.path.join(app.store.upload_dir, os.path.basename(path))
                if not os.path.isfile(f):
                    raise ApiError(404, None, "Not found.")
                with open(f, "rb") as fh:
                    return 200, (fh.read(), "image/png")
            elif req.method == "GET" and path.startswith("/static/"):
                return 200, (png(os.path.basename(path)), "image/png")
            elif req.method == "GET" and path.startswith("/pages/"):
                return 200, (page_html(app, req), "text/html; charset=utf-8")
            else:
                raise ApiError(404, "UNIMPLEMENTED", "Unknown path %s" % path)
            if req.method != "GET" or path.startswith("/upload"):
                app.store.save()
            return result

    def reply(self, req, status, body):
        ctype = "application/json; charset=utf-8"
        if isinstance(body, tuple):
            data, ctype = body
        elif body is None:
            data = b""
        else:
            data = json.dumps(body, separators=(",", ":")).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("X-Cmt-Timestamp", str(now_ms()))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)
        code = " error_code=%s" % body["error_code"] if isinstance(body, dict) and body.get("error_code") else ""
        print("%s %s %d%s\n" % (req.method, self.path.split("?token=")[0].split("&token=")[0], status, code), end="", flush=True)

    def log_message(self, fmt, *args):
        pass


def error_body(e, api):
    """/mobile/v3 (and auth failures anywhere): AppServerResponseException's {error_code,
    error_message, error_details, error_info}. /api/v1 validation answers (400/403/404) carry no
    error_code, so the app's PassThruRequester hands the status code back to the caller."""
    if api and e.code is None:
        return dict({"detail": e.message, "error_message": e.message}, **({"code": e.group_code} if e.group_code else {}))
    return {"error_code": ERROR_CODES.get(e.code, 12), "error_message": e.message,
            "error_details": e.details or e.code, "error_info": {"conflict_fields": e.conflict_fields or []}}


def page_html(app, req):
    name = os.path.splitext(os.path.basename(req.path))[0]
    mats = app.data["marketing_materials"]["materials"]
    rows = [v.get("text") or v.get("html") for k, v in sorted(mats.items())
            if k.startswith(name.upper() + "_") and (v.get("text") or v.get("html"))]
    body = "".join("<p>%s</p>" % r for r in rows) or "<p>%s</p>" % name
    return ("<html><head><title>%s</title></head><body><h2>%s</h2>%s</body></html>"
            % (name, name.replace("_", " ").title(), body)).encode("utf-8")


def store_page(app, req):
    """The app's page in the store: the version it lists is in the element with
    itemprop=softwareVersion."""
    package = req.query.get("id", "")
    version = app.store_version(package)
    if version is None:
        raise ApiError(404, None, "Not found.")
    return ("<html><head><title>%s</title></head><body><h1>%s</h1><div>Current Version</div>"
            "<div><span itemprop=\"softwareVersion\"> %s </span></div></body></html>"
            % (html.escape(package), html.escape(package), html.escape(version))).encode("utf-8")


def main(argv=None):
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--port", type=int, default=18080)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--state-dir", "--data-dir", dest="state_dir", default=None,
                    help="keep the state (state.json) and uploads in this folder")
    args = ap.parse_args(argv)
    if args.state_dir:
        os.makedirs(args.state_dir, exist_ok=True)
    Handler.app = Server(Store(args.state_dir))
    threading.Thread(target=follow_host_clock, args=(sys.stdin,), daemon=True).start()
    httpd = ThreadingHTTPServer((args.host, args.port), Handler)
    httpd.daemon_threads = True
    print("LISTENING http://%s:%d" % (args.host, httpd.server_address[1]), flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
