"""Kiosk check-in pages of the Sabre stand-in (see sabre_stub.py): /SSW2010/[XXXn/]kioskBoot.html...

It keeps, per JSESSIONID cookie, the form fields posted in that session as they came (tokens). A post is answered
with a redirect to the next page of the flow; a page load is answered with a page that shows the passengers of the
session: those of the booked PNR in sabre_pnrs.PNRS when the session posted its locator, else the names the session
posted. The names sit in the markup and JSON the proxy reads (name spans, "lastName", boarding pass, bar code).
"""
import html
import json
import uuid
from http.cookies import SimpleCookie
from urllib.parse import parse_qsl, urlsplit

import sabre_pnrs

KIOSK_SESSIONS = {}  # JSESSIONID -> {"fields": {name: value}, "step": n}


def handle(request):
    if not request["uri"].startswith("/SSW2010/"):
        return None
    headers = {k.lower(): v for k, v in request["headers"].items()}
    cookie = SimpleCookie(headers.get("cookie", ""))
    session_id = cookie["JSESSIONID"].value if "JSESSIONID" in cookie else None
    answer_headers = {}
    with sabre_pnrs.LOCK:
        if session_id not in KIOSK_SESSIONS:
            session_id = uuid.uuid4().hex.upper()
            KIOSK_SESSIONS[session_id] = {"fields": {}, "step": 0}
            answer_headers["Set-Cookie"] = "JSESSIONID=%s; Path=/SSW2010" % session_id
        session = KIOSK_SESSIONS[session_id]
        session["step"] += 1
        path = urlsplit(request["uri"]).path
        if request["method"] == "POST":
            session["fields"].update(parse_qsl(request["body"], keep_blank_values=True))
            answer_headers["Location"] = "%s?execution=e1s%d" % (path, session["step"])
            return 302, answer_headers, ""
        fields = dict(session["fields"])
        booked = sabre_pnrs.PNRS.get(fields.get("pnr", ""))
        passengers = [(p.get("firstName", ""), p.get("lastName", "")) for p in booked["passengers"]] if booked else []
    if not passengers:
        first, last = posted(fields, "firstName"), posted(fields, "lastName")
        passengers = [(first, last)] if first or last else []
    answer_headers["Content-Type"] = "text/html;charset=UTF-8"
    return 200, answer_headers, page(path, fields.get("pnr", ""), passengers)


def posted(fields, name):
    """The value of the field named so, or of the last one whose name ends so (document forms)."""
    if fields.get(name):
        return fields[name]
    values = [v for k, v in fields.items() if k.endswith("." + name) and v]
    return values[-1] if values else ""


def page(path, pnr, passengers):
    rows, data, boarding_passes = [], [], []
    for index, (first, last) in enumerate(passengers, 1):
        name = "%s/%s" % (last, first)
        rows.append('<span class="first-name-seatmap truncate">%s</span><span class="last-name-seatmap truncate">%s</span>'
                    % (html.escape(first), html.escape(last)))
        data.append({"firstName": first, "lastName": last, "barCode": "M1%-20.20sE%-7.7s" % (name, pnr)})
        if first and last:  # the pages that show a full name
            full = "%s %s" % (first, last)
            rows.append('<div id="pax-name-1-%d" class="itinerary-pax-name truncate">%s</div>' % (index, html.escape(full)))
            rows.append('<span class="passenger-name">%s</span>' % html.escape(full))
            rows.append('<span id="passportname-title" class="translate wasTranslated" '
                        'data-wl-translate="label.sscikioskdocs.passportNamePage.title|%s">Enter passport information for '
                        '<strong>%s</strong></span>' % (html.escape(full), html.escape(full)))
            data[-1].update({"fullName": full, "passengerName": full})
            boarding_passes.append("BOARDING TIME^%02d%s^%02d%s" % (len(name), name, len(pnr), pnr))
    script = json.dumps({"passengers": data, "boardingPass": boarding_passes})
    return ('<!DOCTYPE html>\n<html><head><title>Check-in</title></head><body>\n'
            '<form method="post" action="%s">\n<input type="hidden" name="componentState" value="PASSPORT">\n%s\n</form>\n'
            "<script>var flow = {'LookupPnr' : '%s'};\nvar kiosk = %s;</script>\n</body></html>\n"
            % (html.escape(path), "\n".join(rows), html.escape(pnr), script))
