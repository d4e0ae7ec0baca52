"""Stand-in for the app server's trip processing and scoring back end.

The real back end turns the tick files the SDK uploads into trip results with its own (unavailable)
map matching and scoring. This module does a plain version of it: it reads the uploaded file
(bzip2 / gzip / plain, as AppServerUploader labels it with Content-Encoding), takes the JSON
documents the filter engine wrote into it (the tuples TupleWriter pushes: "start_stop" with the
drive id, "location" entries with lat/lon/sp/b/acc/alt/epoch, "call_state"), cuts them into drives
and computes distance, duration, start/end, events, star ratings and a 0-100 score. It also
derives the per-user figures (current score, score history, streaks, trip metrics, badges) from
those trips. Times are handled as UTC epoch milliseconds.
"""

import bz2
import datetime
import gzip
import json
import math
import uuid
import zlib

# Event ids as Utils.getMapEventType reads them.
EV_BRAKE, EV_TURN, EV_ACCEL, EV_SPEEDING, EV_PHONE, EV_CALLING, EV_TAPPING = 2, 3, 4, 5, 6, 7, 8

HARD_ACCEL_MPS2 = 3.0
HARD_BRAKE_MPS2 = -3.5
HARD_TURN_MPS2 = 4.0
SPEED_LIMIT_KMH = 110.0
MAX_GAP_MS = 10000
NIGHT_HOURS = set(range(0, 5)) | {22, 23}
MAX_WAYPOINTS = 200

ISO = "%Y-%m-%dT%H:%M:%SZ"


def iso(ms):
    """Epoch millis -> the ISO-8601 UTC form used on the wire (TimeZoneUtils.ISO_8601_FORMAT)."""
    if ms is None:
        return None
    return datetime.datetime.fromtimestamp(ms / 1000.0, datetime.timezone.utc).strftime(ISO)


def day(ms):
    return datetime.datetime.fromtimestamp(ms / 1000.0, datetime.timezone.utc).date()


# ---------------------------------------------------------------- reading uploads

def decompress(raw, content_encoding=None, filename=""):
    enc = (content_encoding or "").lower()
    if enc == "gzip" or raw[:2] == b"\x1f\x8b" or filename.endswith(".gz"):
        try:
            return gzip.decompress(raw)
        except (OSError, EOFError, zlib.error):
            pass
    if enc == "bzip2" or raw[:3] == b"BZh" or filename.endswith(".bz2"):
        try:
            return bz2.decompress(raw)
        except (OSError, EOFError, ValueError):
            pass
    return raw


def json_documents(text):
    """All JSON values in a text: one document, several concatenated ones (LogCompressor appends
    raw files into one stream) or JSON lines. Text between documents is skipped."""
    dec = json.JSONDecoder()
    pos, n = 0, len(text)
    while pos < n:
        start = min([i for i in (text.find("{", pos), text.find("[", pos)) if i >= 0], default=-1)
        if start < 0:
            return
        try:
            value, end = dec.raw_decode(text, start)
        except ValueError:
            pos = start + 1
            continue
        yield value
        pos = end


def _as_list(v):
    if v is None:
        return []
    return v if isinstance(v, list) else [v]


def _time_ms(d):
    for key in ("epoch", "ts", "time", "timestamp"):
        v = d.get(key)
        if isinstance(v, (int, float)) and v > 0:
            return int(v * 1000) if v < 1e11 else int(v)
        if isinstance(v, str):
            try:
                return int(datetime.datetime.strptime(v[:19], "%Y-%m-%dT%H:%M:%S")
                           .replace(tzinfo=datetime.timezone.utc).timestamp() * 1000)
            except ValueError:
                pass
    return None


def _location(d):
    if not isinstance(d, dict):
        return None
    lat, lon = d.get("lat", d.get("latitude")), d.get("lon", d.get("longitude"))
    t = _time_ms(d)
    if not isinstance(lat, (int, float)) or not isinstance(lon, (int, float)) or t is None:
        return None
    if lat == 0 and lon == 0:
        return None
    sp = d.get("sp", d.get("speed", -1))
    return {"t": t, "lat": float(lat), "lon": float(lon),
            "sp": float(sp) if isinstance(sp, (int, float)) else -1.0,
            "b": float(d.get("b", d.get("bearing", -1)) or -1),
            "acc": float(d.get("acc", d.get("accuracy", 0)) or 0),
            "alt": float(d.get("alt", d.get("altitude", 0)) or 0)}


def parse_upload(data):
    """Pulls locations, start/stop records and phone-call records out of decompressed tick data."""
    text = data.decode("utf-8", "replace")
    locations, start_stops, calls = [], [], []

    def visit(doc):
        if isinstance(doc, list):
            for item in doc:
                visit(item)
            return
        if not isinstance(doc, dict):
            return
        loc = _location(doc)
        if loc is not None and "drive_id" not in doc:
            locations.append(loc)
            return
        for key, value in doc.items():
            name = key.split(":")[0]
            if name in ("location", "locations", "loc", "gps"):
                for item in _as_list(value):
                    loc = _location(item)
                    if loc is not None:
                        locations.append(loc)
            elif name == "start_stop":
                for item in _as_list(value):
                    if isinstance(item, dict):
                        start_stops.append(item)
            elif name == "call_state":
                for item in _as_list(value):
                    if isinstance(item, dict) and _time_ms(item) is not None:
                        calls.append(item)
            elif isinstance(value, (dict, list)) and name not in ("config_block",):
                visit(value)

    for doc in json_documents(text):
        visit(doc)
    return locations, start_stops, calls


def split_into_drives(locations, start_stops, calls, fallback_id):
    """Groups points by drive: each start record (level HIGH or a start method) opens a drive with
    its drive_id, the next stop record closes it. Without any start/stop record the whole file is
    one drive named after the dataset."""
    marks = []
    for ss in start_stops:
        t = _time_ms(ss)
        drive_id = ss.get("drive_id") or ss.get("driveId")
        level = str(ss.get("level", "")).upper()
        is_start = level == "HIGH" or (level == "" and "start" in str(ss.get("trigger", "")).lower())
        marks.append((t if t is not None else 0, is_start, drive_id, ss))
    marks.sort(key=lambda m: m[0])
    intervals = []
    for t, is_start, drive_id, ss in marks:
        if is_start:
            intervals.append({"drive_id": drive_id, "from": t, "to": None, "start": ss, "stop": None})
        elif intervals and intervals[-1]["to"] is None and (
                drive_id is None or intervals[-1]["drive_id"] in (None, drive_id)):
            intervals[-1]["to"], intervals[-1]["stop"] = t, ss
            intervals[-1]["drive_id"] = intervals[-1]["drive_id"] or drive_id
        elif drive_id:
            # a stop whose start was in an earlier file
            intervals.append({"drive_id": drive_id, "from": 0, "to": t, "start": None, "stop": ss})
    drives = {}
    if not intervals:
        if locations:
            drives[fallback_id] = {"points": locations, "calls": calls, "stop": None}
        return drives
    for iv in intervals:
        drive_id = iv["drive_id"] or fallback_id
        lo, hi = iv["from"], iv["to"] if iv["to"] is not None else float("inf")
        d = drives.setdefault(drive_id, {"points": [], "calls": [], "stop": None})
        d["points"] += [p for p in locations if lo <= p["t"] <= hi]
        d["calls"] += [c for c in calls if lo <= _time_ms(c) <= hi]
        d["stop"] = iv["stop"] or d["stop"]
    return drives


def fallback_drive_id(user_id, dataset):
    return str(uuid.uuid5(uuid.NAMESPACE_URL, "drive/%s/%s" % (user_id, dataset)))


# ---------------------------------------------------------------- one trip

def haversine_m(a, b):
    r = 6371000.0
    p1, p2 = math.radians(a["lat"]), math.radians(b["lat"])
    dp, dl = p2 - p1, math.radians(b["lon"] - a["lon"])
    h = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * r * math.asin(min(1.0, math.sqrt(h)))


def bearing(a, b):
    p1, p2 = math.radians(a["lat"]), math.radians(b["lat"])
    dl = math.radians(b["lon"] - a["lon"])
    x = math.sin(dl) * math.cos(p2)
    y = math.cos(p1) * math.sin(p2) - math.sin(p1) * math.cos(p2) * math.cos(dl)
    return (math.degrees(math.atan2(x, y)) + 360) % 360


def _stars(events, km, per_event=0.25):
    return round(max(1.0, min(5.0, 5.0 - per_event * events * 100.0 / max(km, 10.0))), 1)


def compute_trip(points, calls=(), stop_record=None):
    """Result of one drive from its location points (and phone-call records)."""
    pts = sorted({p["t"]: p for p in points}.values(), key=lambda p: p["t"])
    if not pts:
        return None
    dist_m = 0.0
    speeds = []  # (t, m/s, point)
    for i, p in enumerate(pts):
        v = p["sp"]
        if v < 0 and i > 0:
            dt = (p["t"] - pts[i - 1]["t"]) / 1000.0
            v = haversine_m(pts[i - 1], p) / dt if dt > 0 else 0.0
        speeds.append((p["t"], max(v, 0.0), p))
        if i > 0 and p["t"] - pts[i - 1]["t"] <= MAX_GAP_MS * 30:
            dist_m += haversine_m(pts[i - 1], p)
    events, speeding_sec, idle_sec, night_sec = [], 0.0, 0.0, 0.0
    speeding_run = None
    for i in range(1, len(speeds)):
        (t0, v0, p0), (t1, v1, p1) = speeds[i - 1], speeds[i]
        dt = (t1 - t0) / 1000.0
        if dt <= 0 or dt * 1000 > MAX_GAP_MS:
            speeding_run = None
            continue
        if v1 < 1.0:
            idle_sec += dt
        if datetime.datetime.fromtimestamp(t1 / 1000.0, datetime.timezone.utc).hour in NIGHT_HOURS:
            night_sec += dt
        a = (v1 - v0) / dt
        ev = {"ts": t1, "lat": p1["lat"], "lon": p1["lon"], "speed_kmh": round(v1 * 3.6, 1)}
        if a >= HARD_ACCEL_MPS2:
            events.append(dict(ev, event_type=EV_ACCEL, value=round(a, 2),
                               speed_delta_kmh=round((v1 - v0) * 3.6, 1), duration_for_speed_delta_sec=dt))
        elif a <= HARD_BRAKE_MPS2:
            events.append(dict(ev, event_type=EV_BRAKE, value=round(-a, 2),
                               speed_delta_kmh=round((v1 - v0) * 3.6, 1), duration_for_speed_delta_sec=dt))
        if i >= 2 and v1 > 3:
            h0 = bearing(speeds[i - 2][2], p0) if haversine_m(speeds[i - 2][2], p0) > 1 else None
            h1 = bearing(p0, p1) if haversine_m(p0, p1) > 1 else None
            if h0 is not None and h1 is not None:
                dh = abs((h1 - h0 + 180) % 360 - 180)
                dps = dh / dt
                if v1 * math.radians(dps) >= HARD_TURN_MPS2:
                    events.append(dict(ev, event_type=EV_TURN, value=round(v1 * math.radians(dps), 2),
                                       turn_dps=round(dps, 1)))
        if v1 * 3.6 > SPEED_LIMIT_KMH:
            speeding_sec += dt
            if speeding_run is None:
                speeding_run = dict(ev, event_type=EV_SPEEDING, value=round(v1 * 3.6, 1),
                                    speed_limit_kmh=SPEED_LIMIT_KMH, duration_sec=0.0)
                events.append(speeding_run)
            speeding_run["duration_sec"] += dt
        else:
            speeding_run = None
    for c in calls:
        state = str(c.get("state", c.get("call_state", ""))).upper()
        if "OFF" in state or "ACTIVE" in state:
            t = _time_ms(c)
            near = min(pts, key=lambda p: abs(p["t"] - t))
            events.append({"ts": t, "lat": near["lat"], "lon": near["lon"], "event_type": EV_CALLING,
                           "value": 1.0})
    events.sort(key=lambda e: e["ts"])
    for e in events:
        e.setdefault("severe", e["event_type"] in (EV_BRAKE, EV_ACCEL) and e["value"] > 5)
        e.setdefault("minor", False)
    km = dist_m / 1000.0
    duration_s = (pts[-1]["t"] - pts[0]["t"]) / 1000.0
    count = {k: sum(1 for e in events if e["event_type"] == k)
             for k in (EV_BRAKE, EV_TURN, EV_ACCEL, EV_SPEEDING, EV_CALLING)}
    stars = {
        "accel": _stars(count[EV_ACCEL], km),
        "brake": _stars(count[EV_BRAKE], km),
        "turn": _stars(count[EV_TURN], km),
        "speeding": round(max(1.0, 5.0 - 20.0 * speeding_sec / max(duration_s, 1.0)), 1),
        "phone_motion": _stars(count[EV_CALLING], km, 0.5),
        "night": round(max(1.0, 5.0 - 2.0 * night_sec / max(duration_s, 1.0)), 1),
    }
    stars["smoothness"] = round((stars["accel"] + stars["brake"] + stars["turn"]) / 3.0, 1)
    stars["awareness"] = stars["phone_motion"]
    stars["roads"] = 5.0
    score = 20.0 * (0.2 * stars["accel"] + 0.25 * stars["brake"] + 0.15 * stars["turn"]
                    + 0.25 * stars["speeding"] + 0.15 * stars["phone_motion"])
    max_kmh = max(v for _, v, _ in speeds) * 3.6
    moving = [v for _, v, _ in speeds if v >= 1.0]
    step = max(1, int(math.ceil(len(pts) / float(MAX_WAYPOINTS))))
    chosen = pts[::step] + ([pts[-1]] if (len(pts) - 1) % step else [])
    waypoints = []
    for idx, p in enumerate(chosen):
        near = [v for t, v, _ in speeds if abs(t - p["t"]) <= step * 1000]
        waypoints.append({"ts": p["t"], "order_index": idx, "lat": p["lat"], "lon": p["lon"],
                          "avg_moving_speed_kmh": round(3.6 * sum(near) / len(near), 1) if near else 0.0,
                          "max_speed_kmh": round(3.6 * max(near), 1) if near else 0.0,
                          "speed_limit_kmh": SPEED_LIMIT_KMH, "phone_motion": 0, "prepended": False,
                          "display_code": []})
    mode = "DRIVER"
    if max_kmh > 300:
        mode = "PLANE"
    elif moving and max_kmh < 12 and km > 0.2:
        mode = "FOOT"
    stop_method = None
    if stop_record:
        stop_method = stop_record.get("method")
    return {
        "start": {"ts": pts[0]["t"], "lat": pts[0]["lat"], "lon": pts[0]["lon"]},
        "end": {"ts": pts[-1]["t"], "lat": pts[-1]["lat"], "lon": pts[-1]["lon"]},
        "distance_km": round(km, 3), "duration_sec": duration_s, "max_speed_kmh": round(max_kmh, 1),
        "events": events, "waypoints": waypoints, "star": stars,
        "star_rating": round(score / 20.0, 1), "score": round(score, 1),
        "night": night_sec > duration_s / 2.0, "nightdriving_sec": int(night_sec),
        "speeding_sec": int(speeding_sec), "idle_sec": int(idle_sec), "phone_motion_sec": 0,
        "classification_label": mode, "stop_reason": stop_method, "point_count": len(pts),
    }


# ---------------------------------------------------------------- per-user figures

CATEGORY_EVENTS = {"accel": [EV_ACCEL], "brake": [EV_BRAKE], "turn": [EV_TURN],
                   "speeding": [EV_SPEEDING], "distraction": [EV_PHONE, EV_CALLING, EV_TAPPING]}
STREAK_HANDLES = {"accel": "ACCELERATION", "brake": "BRAKING", "turn": "CORNERING",
                  "speeding": "SPEEDING", "distraction": "DISTRACTION"}


def scored(trips):
    """Completed, visible driver trips, oldest first."""
    return sorted((t for t in trips if t.get("result") and not t.get("hide")
                   and t.get("label", {}).get("user_transportation_mode", "DRIVER") == "DRIVER"),
                  key=lambda t: t["result"]["start"]["ts"])


def score_card(trips, user_id, date_ms=None):
    """Distance-weighted score figures (0-100) of the given trips: Score / UserScore fields."""
    total_km = sum(t["result"]["distance_km"] for t in trips)
    w = lambda t: max(t["result"]["distance_km"], 0.01)
    wsum = sum(w(t) for t in trips) or 1.0

    def avg(fn):
        return round(sum(fn(t) * w(t) for t in trips) / wsum, 1) if trips else None
    star = lambda key: avg(lambda t: 20.0 * t["result"]["star"][key])
    card = {
        "user_id": user_id, "overall": avg(lambda t: t["result"]["score"]),
        "accel": star("accel"), "brake": star("brake"), "turn": star("turn"),
        "speeding": star("speeding"), "distraction": star("phone_motion"), "night": star("night"),
        "smoothness": star("smoothness"), "roads": star("roads"),
        "timeofday": star("night"), "coverage": 100.0 if trips else None,
        "distance": round(min(100.0, total_km), 1) if trips else None,
        "trips": float(len(trips)), "km": round(total_km, 2),
        "total_distance_miles": round(total_km / 1.609344, 2),
        "date": iso(date_ms if date_ms is not None else
                    (trips[-1]["result"]["end"]["ts"] if trips else None)),
    }
    card["score"] = card["overall"]
    return card


def score_history(trips, user_id):
    """One Score per day that had trips, each over all trips up to that day (oldest first)."""
    out, seen = [], []
    days = sorted({day(t["result"]["start"]["ts"]) for t in trips})
    for d in days:
        seen = [t for t in trips if day(t["result"]["start"]["ts"]) <= d]
        end_of_day = int(datetime.datetime(d.year, d.month, d.day, 23, 59, 59,
                                           tzinfo=datetime.timezone.utc).timestamp() * 1000)
        out.append(score_card(seen, user_id, end_of_day))
    return out


def streaks(trips):
    """Per category: current run of trips without that category's events, and the best run."""
    result = {}
    for key, kinds in CATEGORY_EVENTS.items():
        best, cur = None, None
        for t in trips:
            r = t["result"]
            clean = not any(e["event_type"] in kinds for e in r["events"])
            if clean:
                if cur is None:
                    cur = {"trip_count": 0, "distance": 0.0, "duration": 0.0,
                           "start_ts": iso(r["start"]["ts"]), "end_ts": None}
                cur["trip_count"] += 1
                cur["distance"] = round(cur["distance"] + r["distance_km"], 3)
                cur["duration"] += r["duration_sec"]
                cur["end_ts"] = iso(r["end"]["ts"])
                if best is None or cur["trip_count"] > best["trip_count"]:
                    best = dict(cur)
            else:
                cur = None
        empty = {"trip_count": 0, "distance": 0.0, "duration": 0.0, "start_ts": None, "end_ts": None}
        current = dict(cur or empty)
        current.pop("end_ts", None)
        result[key] = {"handle": STREAK_HANDLES[key], "best": best or empty, "current": current}
    return result


def _metric_bucket(trips, date):
    m = {"date": date.isoformat(), "total_trips": len(trips), "total_time_sec": 0.0,
         "total_distance_km": 0.0, "total_nightdriving_sec": 0.0, "total_idle_sec": 0.0,
         "count_accel_events": 0, "count_brake_events": 0, "count_turn_events": 0,
         "count_phone_motion_events": 0, "total_speeding_sec": 0.0, "total_phone_motion_sec": 0.0,
         "count_speeding_events": 0, "count_tapping_screen_on_events": 0,
         "count_phonecall_handheld_events": 0, "total_tapping_screen_on_sec": 0.0,
         "total_phonecall_handheld_sec": 0.0}
    for t in trips:
        r = t["result"]
        m["total_time_sec"] += r["duration_sec"]
        m["total_distance_km"] = round(m["total_distance_km"] + r["distance_km"], 3)
        m["total_nightdriving_sec"] += r["nightdriving_sec"]
        m["total_idle_sec"] += r["idle_sec"]
        m["total_speeding_sec"] += r["speeding_sec"]
        for e in r["events"]:
            k = {EV_ACCEL: "count_accel_events", EV_BRAKE: "count_brake_events",
                 EV_TURN: "count_turn_events", EV_SPEEDING: "count_speeding_events",
                 EV_PHONE: "count_phone_motion_events", EV_TAPPING: "count_tapping_screen_on_events",
                 EV_CALLING: "count_phonecall_handheld_events"}.get(e["event_type"])
            if k:
                m[k] += 1
    return m


def trip_metrics(trips):
    """UserTripMetric: daily, weekly (keyed by the Sunday that starts the week, as the app's
    AbstractEventsManager.getEdgeDatesWeek counts weeks) and monthly (keyed by the 1st) sums."""
    groups = {"daily": {}, "weekly": {}, "monthly": {}}
    for t in trips:
        d = day(t["result"]["start"]["ts"])
        for name, key in (("daily", d), ("weekly", d - datetime.timedelta(days=(d.weekday() + 1) % 7)),
                          ("monthly", d.replace(day=1))):
            groups[name].setdefault(key, []).append(t)
    out = {name: {k.isoformat(): _metric_bucket(v, k) for k, v in sorted(g.items())}
           for name, g in groups.items()}
    out["count"] = len(trips)
    return out


def badge_progress(trips, badge_defs):
    """Badges from their definitions: progress 0-100 and the date the target was reached."""
    out = []
    for b in badge_defs:
        metric, target = b["metric"], float(b["target"])
        value, reached = 0.0, None
        for t in trips:
            r = t["result"]
            if metric == "trips":
                value += 1
            elif metric == "distance_km":
                value += r["distance_km"]
            elif metric == "five_star_trips":
                value += 1 if r["star_rating"] >= 4.95 else 0
            elif metric == "event_free_trips":
                value = value + 1 if not r["events"] else 0
            elif metric == "night_free_trips":
                value += 0 if r["night"] else 1
            elif metric == "clean_trips":
                kinds = CATEGORY_EVENTS[b["category"]]
                value += 0 if any(e["event_type"] in kinds for e in r["events"]) else 1
            if reached is None and value >= target:
                reached = r["end"]["ts"]
        out.append({"handle": b["handle"], "progress": int(min(100, 100 * value / target)),
                    "date": iso(reached), "text": b.get("text"), "claim_date": None})
    return out
