"""Sabre JSON API stand-in for sabre_stub.py: POST /v1/trip/orders/getBooking answers the booking of the
"confirmationId" from the PNRs that the SOAP messages left in sabre_pnrs, as they came (tokens)."""
import json

import sabre_pnrs


def handle(request):
    if request["method"] != "POST" or not request["uri"].split("?")[0].endswith("/trip/orders/getBooking"):
        return None
    locator = json.loads(request["body"] or "{}").get("confirmationId", "")
    with sabre_pnrs.LOCK:
        pnr = sabre_pnrs.PNRS.get(locator)
        if pnr is None:
            error = {"errors": [{"category": "NOT_FOUND", "type": "BOOKING_NOT_FOUND", "description": locator}]}
            return 404, {"Content-Type": "application/json"}, json.dumps(error)
        booking = {
            "bookingId": locator,
            "travelers": [{
                "givenName": p["firstName"],
                "surname": p["lastName"],
                "passengerCode": p.get("type", "ADT"),
                "emails": [e["address"] for e in pnr.get("emails", []) if e.get("nameNumber") == p["nameNumber"]],
                "phones": [{"number": f["number"]} for f in pnr.get("phones", []) if f.get("nameNumber") == p["nameNumber"]],
            } for p in pnr.get("passengers", [])],
            "contactInfo": {
                "emails": [e["address"] for e in pnr.get("emails", [])],
                "phones": [f["number"] for f in pnr.get("phones", [])],
            },
            "flights": [{"airlineCode": s.get("airline"), "flightNumber": s.get("flightNumber"),
                         "departureAirportCode": s.get("origin"), "arrivalAirportCode": s.get("destination")}
                        for s in pnr.get("segments", [])],
        }
    return 200, {"Content-Type": "application/json"}, json.dumps(booking)
