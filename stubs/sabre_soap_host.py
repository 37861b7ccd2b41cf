"""Host entries, remarks and passenger changes for the Sabre stand-in (sabre_stub.py), beside sabre_soap.

SabreCommandLLSRQ answers the screens of the session's PNR (*A, *PI, *TR, PFX) and the flight lists GOB and GTR
(today's flights), drawn from the PNRs in sabre_pnrs, which hold tokens. Host entries that change the PNR change its
memory: a name (-LAST/FIRST), an SSR (3CODE/TEXT-1.1), a remark (5TEXT, 5H-TEXT); *LOCATOR makes a filed PNR the
session's. ModifyRemarkLLSRQ changes the remark of its Number (Type Historical shows as H-) and echoes Sabre's host
entry (5N¤H-TEXT) in SystemSpecificResults/HostCommand. TravelItineraryModifyInfoRQ adds, changes or deletes (Action
ADD, EDIT, DELETE) a frequent-flyer number (CustLoyalty: NameNumber or RPH, MembershipID, ProgramID) and changes or
deletes an infant (Infant: Action, NameNumber, Name LAST,FIRST, DateOfBirth), kept as the adult's SSR INFT.
PNR dict items added here: "frequentFlyers": [{"nameNumber": "1.1", "number": ..., "airline": "SU"}], remarks'
"type" Historical; SSR INFT "text" is FLIGHT/LAST/FIRST/DOB (ddMMMyy).
"""
import datetime
import re

import sabre_soap
from sabre_pnrs import PNRS, SESSIONS
from sabre_soap import SABRE_NS, STL_NS, ddmmm, find_all, number_of, passenger, screen_date, text

HOST_NS = "http://webservices.sabre.com/sabreXML/2003/07"


def name_line(pnr):
    return " ".join(f"{int(number_of(p['nameNumber']).split('.')[0]):2d}.{number_of(p['nameNumber']).split('.')[1]}"
                    f"{p['lastName']}/{p['firstName']}" for p in pnr["passengers"])


def segment_lines(pnr):
    return [f"{i:2d} {s.get('airline') or 'SU'} {s.get('flightNumber') or '':>4}{s.get('bookingClass') or 'Y'} "
            f"{ddmmm(s.get('departure'))} {s['origin']}{s['destination']} HK{len(pnr['passengers'])} "
            f"{(screen_date(s.get('departure')) or datetime.datetime.min).strftime('%H%M')}"
            for i, s in enumerate(pnr["segments"], 1)]


def docs_line(doc):
    fields = [doc.get("issueCountry", ""), doc.get("number", ""), doc.get("nationality", ""),
              ddmmm(doc.get("dateOfBirth"), "%y"), doc.get("gender", ""), ddmmm(doc.get("expiration"), "%y"),
              doc.get("surname", ""), doc.get("forename", "")]
    return f"SSR DOCS {doc.get('airline') or 'SU'} HK1/{doc.get('type', 'P')}/" + "/".join(fields)


def facts(pnr):
    lines = [f"SSR {s['code']} {s.get('airline') or 'SU'} {s.get('status', 'HK')}1/{s.get('text', '').lstrip('/')}"
             if s["code"] != "OSI" else f"OSI {s.get('airline') or 'SU'} {s.get('text', '')}" for s in pnr.get("ssrs", [])]
    return lines + [docs_line(d) for d in pnr.get("documents", [])]


def section(header, lines):
    return [header] + [f"{i:3d}.{line}" for i, line in enumerate(lines, 1)] if lines else []


def display(pnr, *parts):
    lines = [name_line(pnr)] + segment_lines(pnr)
    if "tickets" in parts:
        tickets = [f"TE {t['number']} {t['name']} SU 0001/{datetime.date.today():%d%b}".upper() for t in pnr.get("tickets", [])]
        lines += ["TKT/TIME LIMIT", f"  1.TAW{datetime.date.today():%d%b}/".upper()] + \
            [f"{i:3d}.{line}" for i, line in enumerate(tickets, 2)]
    if "phones" in parts:
        lines += section("PHONES", [f"MOW{p['number']}-{p.get('type') or 'H'}" for p in pnr["phones"]])
    if "facts" in parts:
        lines += section("SU FACTS", facts(pnr))
    if "frequentFlyers" in parts:
        lines += section("FREQUENT TRAVELER", [
            f"{f.get('airline') or 'SU'} {f['number']}  {number_of(f['nameNumber'])} {p['lastName']}/{p['firstName']}"
            for f in pnr.get("frequentFlyers", []) for p in [passenger(pnr, f["nameNumber"])] if p])
    if "remarks" in parts:
        lines += section("REMARKS", [("H-" if r.get("type", "").upper() == "HISTORICAL" else "") + r["text"]
                                     for r in pnr.get("remarks", [])])
    return "\n".join(lines + [f"RECEIVED FROM - SWS", pnr.get("locator") or ""])


def pfx(pnr):
    blocks = []
    for p in pnr["passengers"]:
        blocks.append(f"01{p['lastName']}/{p['firstName']}..{number_of(p['nameNumber'])}{p.get('type') or 'ADT'}")
        blocks += [f"   {s['code']} {s.get('airline') or 'SU'} {s.get('status', 'HK')}1/{s.get('text', '').lstrip('/')}"
                   for s in pnr.get("ssrs", []) if number_of(s.get("nameNumber")) == number_of(p["nameNumber"])]
        blocks += ["   " + docs_line(d)[4:] for d in pnr.get("documents", [])
                   if number_of(d.get("nameNumber")) == number_of(p["nameNumber"])]
    return "\n".join(["PFX"] + blocks + ["END"])


def flights(flight_number):
    today = datetime.date.today().isoformat()
    for pnr in PNRS.values():
        for segment in pnr["segments"]:
            if segment.get("flightNumber") == flight_number and (segment.get("departure") or "").startswith(today):
                yield pnr, segment


def gob(flight_number, last_name):
    lines = [f"SU {flight_number} {s['origin']}{s['destination']} {ddmmm(s.get('departure'))} "
             f"{number_of(p['nameNumber'])}{p['lastName']}/{p['firstName']} {pnr['locator']} HK"
             for pnr, s in flights(flight_number) for p in pnr["passengers"] if p["lastName"] == last_name]
    return "\n".join(lines) or "NO NAMES"


def gtr(flight_number, locator):
    lines = [f"  {i:<3d}{p['lastName'][:10]:<10} {p['firstName'][:5]:<5}  Y {p.get('type') or 'ADT'} {s['origin']}{s['destination']}"
             for pnr, s in flights(flight_number) if pnr.get("locator") == locator
             for i, p in enumerate(pnr["passengers"], 1)]
    return "\n".join(lines) or "NO NAMES"


def host_entry(command, token):
    pnr = SESSIONS.get(token)
    if re.fullmatch(r"\*[A-Z]{6}", command) and command[1:] in PNRS:
        pnr = SESSIONS[token] = PNRS[command[1:]]
        command = "*A"
    match = re.fullmatch(r"GOB(\d+)-(\w+)/\d+\.\d+", command)
    if match:
        return gob(*match.groups())
    match = re.fullmatch(r"GTR\d{1,3}¤(\d{1,4})/(?:[A-Z0-9-]{5})?([A-Z]{6})", command)
    if match:
        return gtr(*match.groups())
    if pnr is None:
        return "NO DATA"
    screens = {"*A": ("tickets", "phones", "facts", "frequentFlyers", "remarks"), "*PI": ("phones", "facts", "frequentFlyers"),
               "*TR": ("tickets",)}
    if command in screens:
        return display(pnr, *screens[command])
    if command == "PFX":
        return pfx(pnr)
    changed = False
    for entry in command.split("§"):
        changed |= change(pnr, entry)
    return "*" if changed else "FORMAT"


def change(pnr, entry):
    match = re.fullmatch(r"-(\w+)/(\w+)", entry)
    if match:
        pnr["passengers"].append({"nameNumber": f"{len(pnr['passengers']) + 1}.1", "lastName": match.group(1),
                                  "firstName": match.group(2), "type": "ADT"})
        return True
    match = re.fullmatch(r"3([A-Z]{4})/(.*?)-(\d+\.\d+)", entry)
    if match and passenger(pnr, match.group(3)):
        pnr.setdefault("ssrs", []).append({"code": match.group(1), "text": match.group(2), "nameNumber": match.group(3),
                                           "airline": "SU", "status": "HK"})
        return True
    match = re.fullmatch(r"5(H-)?(.+)", entry)
    if match:
        pnr.setdefault("remarks", []).append({"type": "Historical" if match.group(1) else "General", "text": match.group(2)})
        return True
    return False


def sabre_command(rq, token):
    command = text(rq, "HostCommand")
    return (f'<SabreCommandLLSRS xmlns="{HOST_NS}" Version="1.8.1"><Response><![CDATA[{host_entry(command, token)}]]>'
            '</Response></SabreCommandLLSRS>')


def modify_remark(rq, token):
    pnr = SESSIONS.get(token)
    remarks = pnr.setdefault("remarks", []) if pnr else []
    echo, error = [], None if pnr else "NO PNR IN AAA"
    for remark in find_all(rq, "Remark") if pnr else []:
        number = int(remark.get("Number") or 0)
        if not 0 < number <= len(remarks):
            error = "INVALID REMARK NUMBER"
            break
        historical = (remark.get("Type") or "").upper() == "HISTORICAL"
        remarks[number - 1] = {"type": "Historical" if historical else remark.get("Type") or "General", "text": text(remark, "Text")}
        echo.append(f"5{number}¤{'H-' if historical else ''}{remarks[number - 1]['text']}")
    return (f'<ModifyRemarkRS xmlns="{SABRE_NS}" xmlns:stl="{STL_NS}" Version="2.1.0">'
            f'{sabre_soap.results(error, echo)}</ModifyRemarkRS>')


def travel_itinerary_modify_info(rq, token):
    pnr = SESSIONS.get(token)
    for loyalty in find_all(rq, "CustLoyalty") if pnr else []:
        flyers = pnr.setdefault("frequentFlyers", [])
        rph = int(loyalty.get("RPH") or 0)
        by_rph = flyers[rph - 1]["nameNumber"] if 0 < rph <= len(flyers) else None
        action, name_number = (loyalty.get("Action") or "ADD").upper(), number_of(loyalty.get("NameNumber") or by_rph)
        flyers[:] = [f for f in flyers if action == "ADD" or number_of(f["nameNumber"]) != name_number]
        if action != "DELETE":
            flyers.append({"nameNumber": name_number, "number": loyalty.get("MembershipID"),
                           "airline": loyalty.get("ProgramID") or "SU"})
    for infant in find_all(rq, "Infant") if pnr else []:
        action, name_number = (infant.get("Action") or "EDIT").upper(), number_of(infant.get("NameNumber"))
        ssrs = pnr.setdefault("ssrs", [])
        ssrs[:] = [s for s in ssrs if s["code"] != "INFT" or number_of(s.get("nameNumber")) != name_number]
        if action != "DELETE":
            dob = text(infant, "DateOfBirth")
            dob = ddmmm(dob, "%y") or dob
            s = pnr["segments"][0] if pnr["segments"] else {"origin": "", "destination": ""}
            flight = f"{s['origin']}{s['destination']}{s.get('flightNumber') or '':0>4}{s.get('bookingClass') or ''}{ddmmm(s.get('departure'))}"
            ssrs.append({"code": "INFT", "nameNumber": name_number, "airline": "SU", "status": "HK",
                         "text": f"{flight}/{text(infant, 'Name').replace(',', '/')}/{dob}"})
    return (f'<TravelItineraryModifyInfoRS xmlns="{SABRE_NS}" xmlns:stl="{STL_NS}" Version="2.0.1">'
            f'{sabre_soap.results(None if pnr else "NO PNR IN AAA")}</TravelItineraryModifyInfoRS>')


sabre_soap.HANDLERS.update({
    "SabreCommandLLSRQ": sabre_command,
    "ModifyRemarkLLSRQ": modify_remark,
    "TravelItineraryModifyInfoRQ": travel_itinerary_modify_info,
})
