"""Memory of the Sabre stand-in (see sabre_stub.py): what the proxy sent it, as it came, which is tokens.

SESSIONS: BinarySecurityToken -> the session's PNR dict: the booking in progress (no locator yet), then the PNR
          that EndTransactionLLSRQ filed or GetReservationRQ retrieved in that session (the same dict as in PNRS).
PNRS:     locator -> PNR dict:
    {"locator": "ABCDEF",
     "passengers": [{"nameNumber": "1.1", "firstName": ..., "lastName": ..., "type": "ADT"}],
     "phones": [{"nameNumber": "1.1", "number": ...}], "emails": [{"nameNumber": "1.1", "address": ...}],
     "segments": [{"airline": "SU", "flightNumber": "1234", "departure": "2027-01-10T10:00",
                   "origin": "SVO", "destination": "LED"}],
     ...other lists that the messages add: "ssrs", "remarks", "documents", "tickets", "frequentFlyers", "queues"}
Optional keys that sabre_soap's GetReservationRS shows where present: phone "type" (H, M...), segment "arrival",
"bookingClass", "numberInParty"; and the items of the other lists:
     "ssrs":      [{"code": "CTCE", "text": "/...", "nameNumber": "1.1" or a "segment": 1, "airline": "SU", "status": "HK"}]
                  (code "OSI" for an OSI)
     "remarks":   [{"type": "General", "text": ...}]
     "documents": [{"nameNumber": "1.1", "type": "P", "issueCountry": ..., "number": ..., "nationality": ...,
                    "dateOfBirth": "1980-05-17", "gender": "M", "expiration": "2031-01-01", "surname": ..., "forename": ...,
                    "airline": "SU"}]
     "tickets":   [{"nameNumber": "1.1", "number": "5552100000001", "name": "SMITH/J" (as the ticket line shows it),
                    "airline": "SU", "endorsement": "PJOHN NONREF/NONEND"}]
     "queues":    ["100"] (the queues it was placed on)
"""
import threading

LOCK = threading.RLock()
SESSIONS = {}
PNRS = {}
