#!/usr/bin/env python3
"""Stand-in for Sabre, which cannot be had here: a plain HTTP server on 127.0.0.1.

It records every request it receives (GET /__stub/requests lists them as JSON, DELETE clears them) and
answers from what it received.  Modules beside this file (sabre_soap, sabre_kiosk, sabre_rest) answer the
messages they know from the data they keep in memory; any other request is echoed:
status 200 (or the one asked for in X-Stub-Status, with X-Stub-Location), its method, URI, headers (a repeated one
as its values joined by ", ") and body as JSON.  It never makes up tokens or names.

    python3 stubs/sabre_stub.py [port]      (default: $SABRE_STUB_PORT or 8090)
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import sabre_kiosk
import sabre_rest
import sabre_soap

RECEIVED = []
LOCK = threading.Lock()
HANDLERS = [sabre_soap.handle, sabre_kiosk.handle, sabre_rest.handle]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def _serve(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        if self.path.startswith("/__stub/requests"):
            with LOCK:
                if self.command == "DELETE":
                    RECEIVED.clear()
                return self._send(200, {"Content-Type": "application/json"}, json.dumps(RECEIVED))
        request = {"method": self.command, "uri": self.path, "headers": {key: ", ".join(self.headers.get_all(key)) for key in self.headers}, "body": body}
        with LOCK:
            RECEIVED.append(request)
        for handle in HANDLERS:
            answer = handle(request)
            if answer is not None:
                return self._send(*answer)
        headers = {"Content-Type": "application/json"}
        if "X-Stub-Location" in self.headers:
            headers["Location"] = self.headers["X-Stub-Location"]
        self._send(int(self.headers.get("X-Stub-Status", 200)), headers, json.dumps(request))

    def _send(self, status, headers, body):
        data = body.encode("utf-8")
        self.send_response(status)
        for key, value in headers.items():
            self.send_header(key, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = _serve

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else int(os.environ.get("SABRE_STUB_PORT", "8090"))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
