#!/usr/bin/env python3
"""Stand-in for the SMS service that ReportingManager's Vonage client sends to (POST /sms/json).

Accepts each message (a form of api_key, api_secret, from, to, text), gives it an id and prints it as one
JSON line, {"id", "from", "to", "text"}, then answers the service's submission result. A message without api_key,
api_secret, to or text is refused with status "2" (missing parameters).
Point <ReportingSettings><SMSEndpoint>http://127.0.0.1:PORT</SMSEndpoint> at it.
Usage: sms.py [PORT]   binds 127.0.0.1; port 0 (the default) takes a free one. Prints "listening on PORT" first.
"""
import itertools
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

ids = itertools.count(1)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {k: v[0] for k, v in parse_qs(raw).items()}
        if self.path != "/sms/json":
            self.send_error(404)
            return
        if not all(form.get(k) for k in ("api_key", "api_secret", "to", "text")):
            result = {"status": "2", "error-text": "Missing parameters"}
        else:
            result = {"status": "0", "to": form["to"], "message-id": "%016X" % next(ids)}
            print(json.dumps({"id": result["message-id"], "from": form.get("from"), "to": form["to"],
                              "text": form["text"]}), flush=True)
        payload = json.dumps({"message-count": "1", "messages": [result]}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
print("listening on", server.server_address[1], flush=True)
server.serve_forever()
