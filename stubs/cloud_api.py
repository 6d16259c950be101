#!/usr/bin/env python3
"""Stand-in for the cloud REST API (the backend of cloudOrigin applications), for tests and local runs.

Serves the two calls CloudApiService makes, from a JSON data file that is read again on each request:
  GET /streams/KEY                               {"cloud": Cloud, "stream": Stream}, or 404 for an unknown key
  GET /streams?published=true&sourceType=PULL    {"list": [{"cloud": Cloud, "stream": Stream}, ...]}
Each request must carry "Authorization: Bearer TOKEN", or it gets 401.
Data file: {"clouds": [Cloud, ...], "streams": [Stream, ...]}; each stream names its cloud by "cloudId".
Usage: cloud_api.py DATAFILE TOKEN [PORT]   binds 127.0.0.1; port 0 (the default) takes a free one.
Prints "listening on PORT" once it accepts requests.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA, TOKEN = sys.argv[1], sys.argv[2]


def entry(data, stream):
    cloud = next((c for c in data["clouds"] if c["cloudId"] == stream["cloudId"]), None)
    return {"cloud": cloud, "stream": stream}


def matches(stream, query):
    if "published" in query and stream.get("isPublished", False) != (query["published"][0] == "true"):
        return False
    return "sourceType" not in query or stream.get("sourceType") == query["sourceType"][0]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.headers.get("Authorization") != "Bearer " + TOKEN:
            return self.answer(401, {"error": "unauthorized"})
        with open(DATA) as f:
            data = json.load(f)
        url = urlsplit(self.path)
        if url.path == "/streams":
            query = parse_qs(url.query)
            return self.answer(200, {"list": [entry(data, s) for s in data["streams"] if matches(s, query)]})
        if url.path.startswith("/streams/"):
            key = unquote(url.path[len("/streams/"):])
            for stream in data["streams"]:
                if stream["streamKey"] == key:
                    return self.answer(200, entry(data, stream))
        self.answer(404, {"error": "not found"})

    def answer(self, status, body):
        payload = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[3]) if len(sys.argv) > 3 else 0), Handler)
print("listening on", server.server_address[1], flush=True)
server.serve_forever()
