#!/usr/bin/env python3
"""Stand-in for the app maker's server, which this project can't have.

A plain HTTP server on this machine that answers the requests of the app's Retrofit interfaces
(unnamed/VersionApi.kt, unnamed/WebPageService.kt, with the headers of unnamed/HttpClientProvider.kt):
GET <base URL><path>, e.g. "android/version" (the version list, a JSON array of
{"versionCode", "versionName", "targeted"}) and "android/privacy/addsoundtovideo/<version>" (a page's
HTML). Each answer is the file at <data folder>/<path>, or that path plus ".json" or ".html";
a path with no file gets 404. The WebView's own fallback load of a page sends none of the app's
headers, so they are logged, not required.

    python3 stubs/server/maker_server.py [--port 8765] [--data stubs/server/data]
"""
import argparse
import os
from http.server import HTTPServer, BaseHTTPRequestHandler

TYPES = {".json": "application/json; charset=utf-8", ".html": "text/html; charset=utf-8"}
APP_HEADERS = ("Client-Key", "Connection-String", "Package-Name")


class MakerHandler(BaseHTTPRequestHandler):
    data = "."

    def find_file(self):
        root = os.path.realpath(self.data)
        path = os.path.realpath(os.path.join(root, self.path.split("?")[0].lstrip("/")))
        if path != root and not path.startswith(root + os.sep):
            return None
        for candidate in (path, path + ".json", path + ".html"):
            if os.path.isfile(candidate):
                return candidate
        return None

    def log_request(self, code="-", size="-"):
        headers = ", ".join("%s=%s" % (h, self.headers.get(h)) for h in APP_HEADERS if h in self.headers)
        self.log_message('"%s" %s [%s]', self.requestline, code, headers)

    def do_GET(self):
        found = self.find_file()
        if found is None:
            self.send_error(404)
            return
        with open(found, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", TYPES.get(os.path.splitext(found)[1], "text/plain; charset=utf-8"))
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app maker's server.")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    args = parser.parse_args()
    MakerHandler.data = args.data
    server = HTTPServer(("localhost", args.port), MakerHandler)
    print("maker server on port %d, data %s" % (args.port, os.path.abspath(args.data)), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
