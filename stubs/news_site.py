#!/usr/bin/env python3
"""Stand-in for the news.example server, which can't be had here.

Serves the folder news.example/ beside this file by request path on the loopback port given as
its argument. The app's JVM uses it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
-Dhttp.proxyPort=PORT), so the app's own URLs reach it unchanged: a request line then holds the
absolute URL, of which only the path is served.
"""
import functools
import http.server
import os
import sys
import urllib.parse


class Handler(http.server.SimpleHTTPRequestHandler):
    def translate_path(self, path):
        return super().translate_path(urllib.parse.urlsplit(path).path)


root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "news.example")
server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), functools.partial(Handler, directory=root))
server.serve_forever()
