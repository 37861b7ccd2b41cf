"""Memory of the Sabre stand-in (see sabre_stub.py): what the proxy sent it, as it came, which is tokens.

SESSIONS: BinarySecurityToken -> the booking in progress, a PNR dict without a locator yet.
PNRS:     locator -> PNR dict:
    {"locator": "ABCDEF",
     "passengers": [{"nameNumber": "1.1", "firstName": ..., "lastName": ..., "type": "ADT"}],
     "phones": [{"nameNumber": "1.1", "number": ...}], "emails": [{"nameNumber": "1.1", "address": ...}],
     "segments": [{"airline": "SU", "flightNumber": "1234", "departure": "2027-01-10T10:00",
                   "origin": "SVO", "destination": "LED"}],
     ...other lists that the messages add: "ssrs", "remarks", "documents", "tickets", "frequentFlyers"}
"""
import threading

LOCK = threading.RLock()
SESSIONS = {}
PNRS = {}
