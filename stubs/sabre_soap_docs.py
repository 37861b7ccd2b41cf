"""Documents, tickets, queues, price quotes and boarding passes, for the Sabre stand-in (sabre_stub.py) beside sabre_soap.

UpdateReservationRQ adds (op C), changes (U) or deletes (D) a passenger's passport DOCS, given as the free text of a
DOCS ServiceRequest with the passenger's NameRefNumber. AirTicketLLSRQ issues an e-ticket of random digits to each
passenger of the session's PNR who has none, and answers the range as Sabre's host does; VCR_DisplayLLSRQ and
TKT_AsrServicesRQ (GetTicketingDocumentRQ) show a ticket by its number. QueuePlaceLLSRQ puts a PNR on a queue,
QueueAccessLLSRQ lists a queue (List) or shows its first PNR. TravelItineraryReadRQ answers a PNR with its price quote
and ticket lines, ACS_ReprintBPRQ a boarding pass with its bar code. Each answer is filled from what was received,
which is tokens: nothing is made up but ticket numbers (and texts without personal data, such as the endorsement's
NONREF/NONEND). Loaded by sabre_soap, whose HANDLERS it extends.
"""
import datetime
import random

from xml.sax.saxutils import escape, quoteattr

import sabre_soap
from sabre_pnrs import PNRS, SESSIONS
from sabre_soap import SABRE_NS, STL_NS, ddmmm, find, find_all, number_of, passenger, text, results

PNR_NS = "http://webservices.sabre.com/pnrbuilder/v1_19"
TKT_NS = "http://www.sabre.com/ns/Ticketing/DC"
ACS_NS = "http://services.sabre.com/ACS/BSO/reprintBP/v3"


def iso_date(host):
    try:
        return datetime.datetime.strptime(host, "%d%b%Y").date().isoformat()
    except ValueError:
        return host


def session_pnr(rq, token):
    unique_id = find(rq, "UniqueID")
    locator = text(rq, "Locator") or text(rq, "PNRLocator") or (unique_id.get("ID") if unique_id is not None else "")
    return PNRS.get(locator) if locator else SESSIONS.get(token)


def ordered(passengers):
    return sorted(passengers, key=lambda p: tuple(int(n) for n in p["nameNumber"].split(".")))


def ticket_holder(number):
    for pnr in PNRS.values():
        for ticket in pnr.get("tickets", []):
            if ticket["number"] == number:
                return pnr, ticket, passenger(pnr, ticket["nameNumber"])
    return None, None, None


def docs(free_text, number, airline):
    parts = free_text.strip().lstrip("/").split("/")
    if len(parts) != 9:
        return None
    kind, issue, doc, nationality, birth, gender, expiration, surname, forename = parts
    return {"nameNumber": number, "type": kind, "issueCountry": issue, "number": doc, "nationality": nationality,
            "dateOfBirth": iso_date(birth), "gender": gender, "expiration": iso_date(expiration), "surname": surname,
            "forename": forename.split("-")[0], "airline": airline}


def update_reservation(rq, token):
    head = f'<stl19:UpdateReservationRS xmlns:stl19="{PNR_NS}" Version="1.19.0"'
    pnr = session_pnr(rq, token)
    if pnr is None:
        return (f'{head} status="NotProcessed"><stl19:Errors><stl19:Error code="700102" severity="High" type="Application">'
                'PNR NOT FOUND</stl19:Error></stl19:Errors></stl19:UpdateReservationRS>')
    for update in find_all(rq, "ServiceRequestUpdate"):
        request = find(update, "ServiceRequest")
        if request is None or request.get("code") != "DOCS":
            continue
        number = number_of(text(request, "NameRefNumber"))
        documents = pnr.setdefault("documents", [])
        if update.get("op") in ("U", "D"):
            documents[:] = [d for d in documents if d["nameNumber"] != number]
        document = docs(text(request, "FreeText"), number, request.get("airlineCode"))
        if update.get("op") != "D" and document:
            documents.append(document)
    return f'{head} status="Success"><stl19:Success/></stl19:UpdateReservationRS>'


def air_ticket(rq, token):
    head = f'<AirTicketRS xmlns="{SABRE_NS}" xmlns:stl="{STL_NS}" Version={quoteattr(rq.get("Version", ""))}>'
    pnr = SESSIONS.get(token)
    issued = {t["nameNumber"] for t in pnr.get("tickets", [])} if pnr else set()
    unticketed = [p for p in ordered(pnr["passengers"]) if p["nameNumber"] not in issued] if pnr and pnr.get("locator") else []
    if not unticketed:
        return f'{head}{results("NO PNR OR NOTHING TO TICKET")}</AirTicketRS>'
    start, middle, end = random.randint(10, 99), random.randint(0, 9999), random.randint(0, 10000 - len(unticketed))
    airline = pnr["segments"][0].get("airline") if pnr["segments"] else "SU"
    for i, p in enumerate(unticketed):
        pnr.setdefault("tickets", []).append({
            "nameNumber": p["nameNumber"], "number": f"555{start}{middle:04d}{end + i:04d}", "airline": airline,
            "name": f'{p["lastName"][:5]}/{p["firstName"][:1]}', "endorsement": f'P{p["firstName"][:6]} NONREF/NONEND'})
    span = f"-{end + len(unticketed) - 1:04d}" if len(unticketed) > 1 else ""
    return (f'{head}{results()}<Text>OK ETR {random.randint(1, 999)} / {start} {middle:04d} {end:04d}{span} '
            f'{len(unticketed)}</Text></AirTicketRS>')


def coupons(pnr):
    return "".join(f'<ServiceCoupon Number="{i}" Airline={quoteattr(s.get("airline") or "")} '
                   f'Flight={quoteattr(s.get("flightNumber") or "")} Origin={quoteattr(s["origin"])} '
                   f'Destination={quoteattr(s["destination"])} Status="OPEN"/>'
                   for i, s in enumerate(pnr["segments"], 1))


def vcr_display(rq, token):
    head = f'<VCR_DisplayRS xmlns="{SABRE_NS}" xmlns:stl="{STL_NS}" Version={quoteattr(rq.get("Version", ""))}>'
    ticketing = find(rq, "Ticketing")
    pnr, ticket, holder = ticket_holder(ticketing.get("eTicketNumber") if ticketing is not None else "")
    if holder is None:
        return f'{head}{results("TICKET NUMBER NOT FOUND")}</VCR_DisplayRS>'
    return (f'{head}{results()}<TicketingInfos><TicketingInfo><Ticketing eTicketNumber="{ticket["number"]}" '
            f'PNR={quoteattr(pnr["locator"])}/><CustomerInfo><PersonName NameNumber="{sabre_soap.name_id(holder["nameNumber"])}">'
            f'{escape(holder["lastName"])}/{escape(holder["firstName"])}</PersonName></CustomerInfo>'
            f'<Endorsements><Text>{escape(ticket["endorsement"])}</Text></Endorsements>{coupons(pnr)}'
            '</TicketingInfo></TicketingInfos></VCR_DisplayRS>')


def ticketing_document(rq, token):
    head = (f'<TT:GetTicketingDocumentRS xmlns:TT="{TKT_NS}" xmlns:STL="http://services.sabre.com/STL/v02" '
            f'Version={quoteattr(rq.get("Version", ""))}><STL:STL_Header.RS timeStamp="{sabre_soap.now()}"><STL:Results>')
    pnr, ticket, holder = ticket_holder(text(rq, "DocumentNumber"))
    if holder is None:
        return (f'{head}<STL:Error type="BusinessLogic"><STL:System>T2</STL:System><STL:Message>DOCUMENT NOT FOUND'
                '</STL:Message></STL:Error></STL:Results></STL:STL_Header.RS></TT:GetTicketingDocumentRS>')
    return (f'{head}<STL:Success><STL:System>T2</STL:System></STL:Success></STL:Results></STL:STL_Header.RS><TT:Details>'
            f'<TT:Reservation><TT:Sabre>{pnr["locator"]}</TT:Sabre></TT:Reservation>'
            f'<TT:Ticket number="{ticket["number"]}" type="ETKT"><TT:Customer><TT:Traveler>'
            f'<TT:FirstName>{escape(holder["firstName"])}</TT:FirstName><TT:LastName>{escape(holder["lastName"])}</TT:LastName>'
            '</TT:Traveler></TT:Customer>'
            + "".join(f'<TT:ServiceCoupon coupon="{i}"><TT:MarketingProvider>{escape(s.get("airline") or "")}</TT:MarketingProvider>'
                      f'<TT:StartLocation>{s["origin"]}</TT:StartLocation><TT:EndLocation>{s["destination"]}</TT:EndLocation>'
                      '</TT:ServiceCoupon>' for i, s in enumerate(pnr["segments"], 1))
            + '</TT:Ticket></TT:Details></TT:GetTicketingDocumentRS>')


def queue_place(rq, token):
    head = f'<QueuePlaceRS xmlns="{SABRE_NS}" xmlns:stl="{STL_NS}" Version={quoteattr(rq.get("Version", ""))}>'
    pnr, queue = session_pnr(rq, token), find(rq, "QueueIdentifier")
    if pnr is None or queue is None or not pnr.get("locator"):
        return f'{head}{results("PNR NOT FOUND")}</QueuePlaceRS>'
    pnr.setdefault("queues", []).append(queue.get("Number"))
    return f'{head}{results()}<Text>OK {datetime.datetime.now():%H%M} {pnr["locator"]}</Text></QueuePlaceRS>'


def screen(pnr):
    names = " ".join(f' {p["nameNumber"]}{p["lastName"]}/{p["firstName"]}' for p in ordered(pnr["passengers"]))
    flights = [f' {i} {s.get("airline") or ""} {s.get("flightNumber") or ""}{s.get("bookingClass") or "Y"} '
               f'{ddmmm(s.get("departure"))} {s["origin"]}{s["destination"]} HK{len(pnr["passengers"])}'
               for i, s in enumerate(pnr["segments"], 1)]
    return [names, *flights]


def queue_access(rq, token):
    head = f'<QueueAccessRS xmlns="{SABRE_NS}" xmlns:stl="{STL_NS}" Version={quoteattr(rq.get("Version", ""))}>'
    queue = find(rq, "QueueIdentifier")
    number = queue.get("Number") if queue is not None else None
    queued = [p for p in PNRS.values() if number in p.get("queues", [])]
    if not queued:
        return f'{head}{results("QUEUE EMPTY")}</QueueAccessRS>'
    if find(rq, "List") is not None:
        lines = "".join(f'<Line Number="{i}"><UniqueID ID="{p["locator"]}"/><Text>{escape(first["lastName"])}/'
                        f'{escape(first["firstName"])}</Text></Line>'
                        for i, p in enumerate(queued, 1) for first in ordered(p["passengers"])[:1])
        return f'{head}{results()}{lines}</QueueAccessRS>'
    SESSIONS[token] = queued[0]
    paragraph = "".join(f"<Text>{escape(line)}</Text>" for line in screen(queued[0]))
    return (f'{head}{results()}<Line Number="1"><UniqueID ID="{queued[0]["locator"]}"/></Line>'
            f'<Paragraph>{paragraph}</Paragraph></QueueAccessRS>')


def travel_itinerary_read(rq, token):
    head = f'<TravelItineraryReadRS xmlns="{SABRE_NS}" xmlns:stl="{STL_NS}" Version={quoteattr(rq.get("Version", ""))}>'
    pnr = session_pnr(rq, token)
    if pnr is None:
        return f'{head}{results("NO RECORD LOCATOR")}</TravelItineraryReadRS>'
    SESSIONS[token] = pnr
    passengers = ordered(pnr["passengers"])
    names = "".join(f'<PersonName NameNumber="{p["nameNumber"]}" PassengerType={quoteattr(p.get("type") or "ADT")}>'
                    f'<GivenName>{escape(p["firstName"])}</GivenName><Surname>{escape(p["lastName"])}</Surname></PersonName>'
                    for p in passengers)
    quote = "".join(f'<PassengerInfo PassengerType={quoteattr(p.get("type") or "ADT")}><PassengerData NameNumber="'
                    f'{sabre_soap.name_id(p["nameNumber"])}">{"I/1" if p.get("type") == "INF" else ""}{escape(p["lastName"])}'
                    '</PassengerData></PassengerInfo>' for p in passengers)
    tickets = "".join(f'<Ticketing RPH="{i:02d}" eTicketNumber={quoteattr(ticket_line(t, i))}/>'
                      for i, t in enumerate(pnr.get("tickets", []), 1))
    return (f'{head}{results()}<TravelItinerary><CustomerInfo>{sabre_soap.contacts(pnr)}{names}'
            '</CustomerInfo><ItineraryInfo><ItineraryPricing>'
            f'<PriceQuote RPH="1"><PriceQuotePlus DomesticIntlInd="D" PricingStatus="S">{quote}</PriceQuotePlus></PriceQuote>'
            f'</ItineraryPricing>{tickets}</ItineraryInfo><ItineraryRef ID="{pnr["locator"]}"/></TravelItinerary>'
            '</TravelItineraryReadRS>')


def ticket_line(ticket, index):
    return f'TE {ticket["number"]}-AT {ticket["name"]} {ticket["airline"] or ""} {index}/{datetime.date.today():%d%b}*'.upper()


def reprint_boarding_pass(rq, token):
    head = f'<ACS_ReprintBPRS xmlns="{ACS_NS}">'
    pnr = session_pnr(rq, token)
    last = text(rq, "LastName")
    holders = [p for p in ordered(pnr["passengers"]) if p["lastName"] == last] if pnr else []
    if not holders or not pnr["segments"]:
        return (f'{head}<ItineraryPassengerList/><Result messageId="1" status="NotProcessed"><SystemSpecificResults>'
                '<ErrorMessage>PASSENGER NOT FOUND</ErrorMessage></SystemSpecificResults></Result></ACS_ReprintBPRS>')
    segment = pnr["segments"][0]
    passes = "".join(
        f'<BoardingPassData><PassengerInfo><PNRLocator>{pnr["locator"]}</PNRLocator><LastName>{escape(p["lastName"])}</LastName>'
        f'<FirstName>{escape(p["firstName"])}</FirstName></PassengerInfo><BarCode><![CDATA[M1{p["lastName"]}/{p["firstName"]} '
        f'E{pnr["locator"]} {segment["origin"]}{segment["destination"]}{segment.get("airline") or ""} '
        f'{(segment.get("flightNumber") or "").zfill(4)} {ddmmm(segment.get("departure"))}Y{i:03d}]]></BarCode></BoardingPassData>'
        for i, p in enumerate(holders, 1))
    return f'{head}<BoardingPassDataList>{passes}</BoardingPassDataList><Result status="Success"/></ACS_ReprintBPRS>'


sabre_soap.HANDLERS.update({
    "UpdateReservationRQ": update_reservation,
    "AirTicketLLSRQ": air_ticket,
    "VCR_DisplayLLSRQ": vcr_display,
    "TKT_AsrServicesRQ": ticketing_document,
    "QueuePlaceLLSRQ": queue_place,
    "QueueAccessLLSRQ": queue_access,
    "TravelItineraryReadRQ": travel_itinerary_read,
    "ACS_ReprintBPRQ": reprint_boarding_pass,
})
