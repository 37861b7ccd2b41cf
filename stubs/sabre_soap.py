"""SOAP messages of a booking, for the Sabre stand-in (sabre_stub.py): it keeps what it receives in sabre_pnrs.

TravelItineraryAddInfoRQ adds passengers, phones and e-mails to the session's PNR in progress, OTA_AirBookLLSRQ adds
segments, EndTransactionLLSRQ files the PNR under a new random locator, GetReservationRQ answers the whole PNR (by
Locator, else the session's). Each answer is filled from what was received, which is tokens: nothing is made up.
Like Sabre's schema, TravelItineraryAddInfoRQ is refused (NotProcessed) when a ContactNumber lacks its PhoneUseType.
TravelItineraryAddInfoRS echoes, as Sabre does, the host entries of its names, phones and e-mails (-LAST/FIRST§9PHONE-H§PE¥MAIL¥).
Other SOAP actions are left to the stand-in's echo.
"""
import datetime
import random
import string
import uuid
import xml.etree.ElementTree as ET
from xml.sax.saxutils import escape, quoteattr

from sabre_pnrs import LOCK, PNRS, SESSIONS

SABRE_NS = "http://webservices.sabre.com/sabreXML/2011/10"
STL_NS = "http://services.sabre.com/STL/v01"


def local(tag):
    return tag.rsplit("}", 1)[-1]


def find_all(element, name):
    return [e for e in element.iter() if local(e.tag) == name] if element is not None else []


def find(element, name):
    found = find_all(element, name)
    return found[0] if found else None


def text(element, name):
    found = find(element, name)
    return (found.text or "").strip() if found is not None else ""


def now():
    return datetime.datetime.now().replace(microsecond=0).isoformat()


def handle(request):
    content_type = {k.lower(): v for k, v in request["headers"].items()}.get("content-type", "")
    if request["method"] != "POST" or "xml" not in content_type:
        return None
    try:
        envelope = ET.fromstring(request["body"])
    except ET.ParseError:
        return None
    action = text(envelope, "Action")
    body_element = find(envelope, "Body")
    rq = list(body_element)[0] if body_element is not None and len(body_element) else None
    handler = HANDLERS.get(action)
    if handler is None or rq is None:
        return None
    token = text(envelope, "BinarySecurityToken")
    if not token:
        return 500, {"Content-Type": "text/xml; charset=utf-8"}, fault("Invalid or Expired binary security token: null")
    with LOCK:
        body = handler(rq, token)
    return 200, {"Content-Type": "text/xml; charset=utf-8"}, wrap(envelope, action, token, body)


def wrap(request_envelope, action, token, body):
    header = find(request_envelope, "MessageHeader")
    party = [text(p, "PartyId") for p in (find(header, "From"), find(header, "To"))]
    return ('<?xml version="1.0" encoding="UTF-8"?>'
            '<soap-env:Envelope xmlns:soap-env="http://schemas.xmlsoap.org/soap/envelope/"><soap-env:Header>'
            '<eb:MessageHeader xmlns:eb="http://www.ebxml.org/namespaces/messageHeader" eb:version="1.0">'
            f'<eb:From><eb:PartyId eb:type="URI">{escape(party[1])}</eb:PartyId></eb:From>'
            f'<eb:To><eb:PartyId eb:type="URI">{escape(party[0])}</eb:PartyId></eb:To>'
            f'<eb:CPAId>{escape(text(header, "CPAId"))}</eb:CPAId>'
            f'<eb:ConversationId>{escape(text(header, "ConversationId"))}</eb:ConversationId>'
            f'<eb:Service>{escape(text(header, "Service"))}</eb:Service>'
            f'<eb:Action>{escape(action[:-1] + "S")}</eb:Action>'
            f'<eb:MessageData><eb:MessageId>{uuid.uuid4()}</eb:MessageId><eb:Timestamp>{now()}</eb:Timestamp>'
            f'<eb:RefToMessageId>{escape(text(header, "MessageId"))}</eb:RefToMessageId></eb:MessageData>'
            '</eb:MessageHeader><wsse:Security xmlns:wsse="http://schemas.xmlsoap.org/ws/2002/12/secext">'
            f'<wsse:BinarySecurityToken valueType="String" EncodingType="wsse:Base64Binary">{escape(token)}'
            '</wsse:BinarySecurityToken></wsse:Security></soap-env:Header>'
            f'<soap-env:Body>{body}</soap-env:Body></soap-env:Envelope>')


def fault(message):
    return ('<?xml version="1.0" encoding="UTF-8"?><soap-env:Envelope xmlns:soap-env="http://schemas.xmlsoap.org/soap/envelope/">'
            '<soap-env:Body><soap-env:Fault><faultcode>soap-env:Client.InvalidSecurityToken</faultcode>'
            f'<faultstring>{escape(message)}</faultstring></soap-env:Fault></soap-env:Body></soap-env:Envelope>')


def results(error=None, host_commands=()):
    """ApplicationResults: Complete, echoing the host entries Sabre made of the request, or NotProcessed with the error."""
    if error is None and not host_commands:
        return f'<stl:ApplicationResults status="Complete"><stl:Success timeStamp="{now()}"/></stl:ApplicationResults>'
    if error is None:
        echo = "".join(f'<stl:HostCommand LNIATA="000000">{escape(c)}</stl:HostCommand>' for c in host_commands)
        return (f'<stl:ApplicationResults status="Complete"><stl:Success timeStamp="{now()}">'
                f'<stl:SystemSpecificResults>{echo}</stl:SystemSpecificResults></stl:Success></stl:ApplicationResults>')
    return (f'<stl:ApplicationResults status="NotProcessed"><stl:Error type="Application" timeStamp="{now()}">'
            f'<stl:SystemSpecificResults><stl:Message>{escape(error)}</stl:Message></stl:SystemSpecificResults>'
            '</stl:Error></stl:ApplicationResults>')


def session_pnr(token):
    return SESSIONS.setdefault(token, {"passengers": [], "phones": [], "emails": [], "segments": []})


def contacts(pnr):
    """CustomerInfo's phones and e-mails, as TravelItinerary answers list them."""
    phones = "".join(f'<ContactNumber Phone={quoteattr(phone_text(p))} RPH="{i:03d}"/>' for i, p in enumerate(pnr["phones"], 1))
    emails = "".join(f'<Email Address={quoteattr(e["address"] or "")} RPH="{i}" Type="TO"/>' for i, e in enumerate(pnr["emails"], 1))
    return f'<ContactNumbers>{phones}</ContactNumbers>{emails}'


def travel_itinerary_add_info(rq, token):
    head = f'<TravelItineraryAddInfoRS xmlns="{SABRE_NS}" xmlns:stl="{STL_NS}" Version={quoteattr(rq.get("Version", ""))}>'
    if any(not number.get("PhoneUseType") for number in find_all(rq, "ContactNumber")):
        return f'{head}{results("ERR.SWS.CLIENT.VALIDATION_FAILED")}</TravelItineraryAddInfoRS>'
    pnr = session_pnr(token)
    for number in find_all(rq, "ContactNumber"):
        pnr["phones"].append({"nameNumber": number.get("NameNumber"), "number": number.get("Phone"),
                              "type": number.get("PhoneUseType")})
    for email in find_all(rq, "Email"):
        pnr["emails"].append({"nameNumber": email.get("NameNumber"), "address": email.get("Address")})
    for name in find_all(rq, "PersonName"):
        pnr["passengers"].append({"nameNumber": name.get("NameNumber") or f"{len(pnr['passengers']) + 1}.1",
                                  "firstName": text(name, "GivenName"), "lastName": text(name, "Surname"),
                                  "type": name.get("PassengerType") or "ADT"})
    names = "".join(f'<PersonName NameNumber={quoteattr(p["nameNumber"])} PassengerType={quoteattr(p["type"])} '
                    f'RPH="{i}" WithInfant="false"><GivenName>{escape(p["firstName"])}</GivenName>'
                    f'<Surname>{escape(p["lastName"])}</Surname></PersonName>'
                    for i, p in enumerate(pnr["passengers"], 1))
    entries = ([f'-{text(n, "Surname")}/{text(n, "GivenName")}' for n in find_all(rq, "PersonName")]
               + [f'9{n.get("Phone")}-{n.get("PhoneUseType")}' for n in find_all(rq, "ContactNumber")]
               + [f'PE¥{e.get("Address")}¥' for e in find_all(rq, "Email")])
    return (f'{head}{results(host_commands=["§".join(entries)])}'
            f'<TravelItinerary><CustomerInfo>{contacts(pnr)}{names}'
            '</CustomerInfo><ItineraryRef AirExtras="false" InhibitCode="U" PartitionID="AA" PrimeHostID="1S"/>'
            '</TravelItinerary></TravelItineraryAddInfoRS>')


def air_book(rq, token):
    pnr = session_pnr(token)
    booked = []
    for flight in find_all(rq, "FlightSegment"):
        airline = find(flight, "MarketingAirline")
        segment = {"airline": airline.get("Code") if airline is not None else None,
                   "flightNumber": flight.get("FlightNumber"), "departure": flight.get("DepartureDateTime"),
                   "origin": find(flight, "OriginLocation").get("LocationCode"),
                   "destination": find(flight, "DestinationLocation").get("LocationCode"),
                   "bookingClass": flight.get("ResBookDesigCode"), "numberInParty": flight.get("NumberInParty")}
        if flight.get("ArrivalDateTime"):
            segment["arrival"] = flight.get("ArrivalDateTime")
        pnr["segments"].append(segment)
        booked.append(segment)
    options = "".join(
        f'<FlightSegment DepartureDateTime={quoteattr(s["departure"] or "")} FlightNumber={quoteattr(s["flightNumber"] or "")} '
        f'NumberInParty={quoteattr(s["numberInParty"] or "")} ResBookDesigCode={quoteattr(s["bookingClass"] or "")} '
        f'Status="NN" eTicket="true"><DestinationLocation LocationCode={quoteattr(s["destination"])}/>'
        f'<MarketingAirline Code={quoteattr(s["airline"] or "")} FlightNumber={quoteattr(s["flightNumber"] or "")}/>'
        f'<OriginLocation LocationCode={quoteattr(s["origin"])}/></FlightSegment>' for s in booked)
    return (f'<OTA_AirBookRS xmlns="{SABRE_NS}" xmlns:stl="{STL_NS}">{results()}'
            f'<OriginDestinationOption>{options}</OriginDestinationOption></OTA_AirBookRS>')


def end_transaction(rq, token):
    pnr = SESSIONS.get(token)
    if not pnr or not pnr["passengers"]:
        return f'<EndTransactionRS xmlns="{SABRE_NS}" xmlns:stl="{STL_NS}">{results("NEED NAME IN PNR")}</EndTransactionRS>'
    if not pnr.get("locator"):
        locator = "".join(random.choices(string.ascii_uppercase, k=6))
        while locator in PNRS:
            locator = "".join(random.choices(string.ascii_uppercase, k=6))
        pnr["locator"] = locator
    PNRS[pnr["locator"]] = pnr
    return (f'<EndTransactionRS xmlns="{SABRE_NS}" xmlns:stl="{STL_NS}" Version={quoteattr(rq.get("Version", ""))}>'
            f'{results()}<ItineraryRef ID="{pnr["locator"]}"><Source CreateDateTime="{now()}"/></ItineraryRef>'
            f'<Text>OK {datetime.datetime.now():%H%M} {pnr["locator"]}</Text></EndTransactionRS>')


def get_reservation(rq, token):
    locator = text(rq, "Locator")
    pnr = PNRS.get(locator) if locator else SESSIONS.get(token)
    head = '<stl19:GetReservationRS xmlns:stl19="http://webservices.sabre.com/pnrbuilder/v1_19" ' \
           'xmlns:or114="http://services.sabre.com/res/or/v1_14" Version="1.19.0">'
    if pnr is None:
        return (f'{head}<stl19:Errors><stl19:Error code="700102" severity="High" type="Application">'
                'PNR NOT FOUND</stl19:Error></stl19:Errors></stl19:GetReservationRS>')
    SESSIONS[token] = pnr
    return f'{head}{reservation(pnr)}</stl19:GetReservationRS>'


def phone_text(phone):
    return f'{phone["number"] or ""}-{phone["type"]}' if phone.get("type") else phone["number"] or ""


def name_id(name_number):
    first, _, second = (name_number or "1.1").partition(".")
    return f"{int(first):02d}.{int(second or 1):02d}"


def number_of(name_number):
    first, _, second = (name_number or "1.1").partition(".")
    return f"{int(first)}.{int(second or 1)}"


def passenger(pnr, name_number):
    return next((p for p in pnr["passengers"] if number_of(p["nameNumber"]) == number_of(name_number)), None)


def el(name, value):
    return f"<stl19:{name}>{escape(str(value))}</stl19:{name}>" if value not in (None, "") else ""


def screen_date(iso):
    try:
        return datetime.datetime.fromisoformat(iso)
    except (TypeError, ValueError):
        return None


def ddmmm(iso, year=""):
    date = screen_date(iso)
    return date.strftime("%d%b" + year).upper() if date else ""


def host_date(iso):
    return ddmmm(iso, "%Y") or iso or ""


def docs_text(doc):
    return "/".join([doc.get("type", "P"), doc.get("issueCountry", ""), doc.get("number", ""), doc.get("nationality", ""),
                     host_date(doc.get("dateOfBirth")), doc.get("gender", ""), host_date(doc.get("expiration")),
                     doc.get("surname", ""), doc.get("forename", "")])


def ssr_request(ssr):
    return (f'<stl19:GenericSpecialRequest type="G" msgType="{"O" if ssr["code"] == "OSI" else "S"}">'
            f'{el("Code", ssr["code"])}{el("FreeText", ssr.get("text"))}{el("ActionCode", ssr.get("status", "HK"))}'
            f'{el("NumberInParty", 1)}{el("AirlineCode", ssr.get("airline"))}{el("FullText", full_text(ssr))}'
            '</stl19:GenericSpecialRequest>')


def full_text(ssr):
    suffix = f'-{ssr["nameNumber"]}' if ssr.get("nameNumber") else ""
    return f'{ssr["code"]} {ssr.get("airline", "")} {ssr.get("status", "HK")}1 {ssr.get("text", "")}{suffix}'


def reservation(pnr):
    ssrs, documents, passengers = pnr.get("ssrs", []), pnr.get("documents", []), pnr["passengers"]
    by_name = {p["nameNumber"]: p for p in passengers}
    out = [f'<stl19:Reservation numberInParty="{len(passengers)}" numberOfInfants="0" '
           f'NumberInSegment="{len(pnr["segments"])}"><stl19:BookingDetails>{el("RecordLocator", pnr.get("locator"))}'
           '</stl19:BookingDetails><stl19:PassengerReservation><stl19:Passengers>']
    for i, p in enumerate(passengers, 1):
        special = "".join(ssr_request(s) for s in ssrs if s.get("nameNumber") == p["nameNumber"] and not s.get("segment"))
        special += "".join(
            f'<stl19:APISRequest><stl19:DOCSEntry type="G">{el("DocumentType", d.get("type", "P"))}'
            f'{el("CountryOfIssue", d.get("issueCountry"))}{el("DocumentNumber", d.get("number"))}'
            f'{el("DocumentNationalityCountry", d.get("nationality"))}{el("DateOfBirth", d.get("dateOfBirth"))}'
            f'{el("Gender", d.get("gender"))}{el("DocumentExpirationDate", d.get("expiration"))}'
            f'{el("Surname", d.get("surname"))}{el("Forename", d.get("forename"))}{el("PrimaryHolder", "false")}'
            f'{el("FreeText", docs_text(d))}{el("ActionCode", "HK")}{el("NumberInParty", 1)}'
            f'{el("VendorCode", d.get("airline"))}</stl19:DOCSEntry></stl19:APISRequest>'
            for d in documents if d.get("nameNumber") == p["nameNumber"])
        out.append(f'<stl19:Passenger id="{i}" nameType="S" passengerType={quoteattr(p.get("type") or "ADT")} '
                   f'nameId="{name_id(p["nameNumber"])}" nameAssocId="{i}" elementId="pnr-{i}.1">'
                   f'{el("LastName", p["lastName"])}{el("FirstName", p["firstName"])}<stl19:Seats/>'
                   f'<stl19:SpecialRequests>{special}</stl19:SpecialRequests></stl19:Passenger>')
    out.append('</stl19:Passengers><stl19:Segments>')
    for i, s in enumerate(pnr["segments"], 1):
        special = "".join(ssr_request(x) for x in ssrs if str(x.get("segment")) == str(i))
        out.append(f'<stl19:Segment sequence="{i}" id="{i}"><stl19:Air id="{i}" sequence="{i}">'
                   f'{el("DepartureAirport", s["origin"])}{el("ArrivalAirport", s["destination"])}'
                   f'{el("MarketingAirlineCode", s.get("airline"))}{el("MarketingFlightNumber", s.get("flightNumber"))}'
                   f'{el("ClassOfService", s.get("bookingClass"))}{el("DepartureDateTime", s.get("departure"))}'
                   f'{el("ArrivalDateTime", s.get("arrival"))}{el("ActionCode", "HK")}'
                   f'{el("NumberInParty", s.get("numberInParty"))}'
                   f'<stl19:SegmentSpecialRequests>{special}</stl19:SegmentSpecialRequests></stl19:Air></stl19:Segment>')
    out.append('</stl19:Segments><stl19:TicketingInfo>')
    for i, t in enumerate(pnr.get("tickets", []), 1):
        name = t["name"]
        original = f'TE {t["number"]} {name} {t.get("airline", "")} {i}/{datetime.date.today():%d%b}'.upper()
        out.append(f'<stl19:TicketDetails id="{i}" index="{i}">{el("OriginalTicketDetails", original)}'
                   f'{el("TransactionIndicator", "TE")}{el("TicketNumber", t["number"])}{el("PassengerName", name)}'
                   '</stl19:TicketDetails>')
    out.append('</stl19:TicketingInfo></stl19:PassengerReservation><stl19:PhoneNumbers>')
    out += [f'<stl19:PhoneNumber index="{i}">{el("Number", phone_text(p))}</stl19:PhoneNumber>'
            for i, p in enumerate(pnr["phones"], 1)]
    out.append('</stl19:PhoneNumbers><stl19:Remarks>')
    out += [f'<stl19:Remark index="{i}" type={quoteattr(r.get("type", "General"))}><stl19:RemarkLines><stl19:RemarkLine>'
            f'{el("Text", r["text"])}</stl19:RemarkLine></stl19:RemarkLines></stl19:Remark>'
            for i, r in enumerate(pnr.get("remarks", []), 1)]
    out.append('</stl19:Remarks><stl19:EmailAddresses>')
    out += [f'<stl19:EmailAddress index="{i}">{el("Address", e["address"])}</stl19:EmailAddress>'
            for i, e in enumerate(pnr["emails"], 1)]
    out.append('</stl19:EmailAddresses><stl19:OpenReservationElements>')
    services = [dict(s, serviceType="OSI" if s["code"] == "OSI" else "SSR") for s in ssrs]
    services += [{"code": "DOCS", "serviceType": "SSR", "text": "/" + docs_text(d), "nameNumber": d.get("nameNumber"),
                  "airline": d.get("airline")} for d in documents]
    for s in services:
        out.append(f'<or114:OpenReservationElement type="SRVC"><or114:ServiceRequest actionCode={quoteattr(s.get("status", "HK"))} '
                   f'airlineCode={quoteattr(s.get("airline") or "")} code={quoteattr(s["code"])} serviceType="{s["serviceType"]}">'
                   f'<or114:FreeText>{escape(s.get("text", ""))}</or114:FreeText>'
                   f'<or114:FullText>{escape(full_text(s))}</or114:FullText></or114:ServiceRequest>'
                   f'{name_association(by_name.get(s.get("nameNumber")))}</or114:OpenReservationElement>')
    out += [f'<or114:OpenReservationElement type="EMAIL"><or114:Email type="TO"><or114:Address>{escape(e["address"] or "")}'
            f'</or114:Address></or114:Email>{name_association(by_name.get(e.get("nameNumber")))}</or114:OpenReservationElement>'
            for e in pnr["emails"]]
    out.append('</stl19:OpenReservationElements></stl19:Reservation>')
    return "".join(out)


def name_association(passenger):
    if not passenger:
        return ""
    return (f'<or114:NameAssociation><or114:LastName>{escape(passenger["lastName"])}</or114:LastName>'
            f'<or114:FirstName>{escape(passenger["firstName"])}</or114:FirstName>'
            f'<or114:NameRefNumber>{name_id(passenger["nameNumber"])}</or114:NameRefNumber></or114:NameAssociation>')


HANDLERS = {
    "TravelItineraryAddInfoRQ": travel_itinerary_add_info,
    "OTA_AirBookLLSRQ": air_book,
    "EndTransactionLLSRQ": end_transaction,
    "GetReservationRQ": get_reservation,
}

import sabre_soap_host  # noqa: E402,F401  registers host entry messages into HANDLERS
import sabre_soap_docs  # noqa: E402,F401  registers its handlers into HANDLERS
