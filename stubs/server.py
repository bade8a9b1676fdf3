#!/usr/bin/env python3
"""Stand-in for jiff's server, which can't be had here: it answers the push event stream that
PushService reads and serves an update APK for PhoneCall.install.

GET /push/events answers 401 without a token_push cookie; with one it streams, as server-sent
events, each JSON event read from --events (a file, or - for standard input; one event a line),
--every seconds apart, with keep-alive comment lines in between. With --file, GET /<its name>
serves that file over https on --https-port, with a self-signed certificate for localhost and
127.0.0.1 that is written to --cert for the start to trust.
"""
import argparse, os, ssl, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

parser = argparse.ArgumentParser()
parser.add_argument('--port', type=int, default=8085)
parser.add_argument('--events', default='-')
parser.add_argument('--every', type=float, default=1.0)
parser.add_argument('--file')
parser.add_argument('--https-port', type=int, default=8443)
parser.add_argument('--cert', default='target/stub-cert.pem')
args = parser.parse_args()

events = []
arrived = threading.Condition()


def read():
    source = sys.stdin if args.events == '-' else open(args.events, encoding='utf-8')
    for line in source:
        if line.strip():
            with arrived:
                events.append(line.strip())
                arrived.notify_all()


class Push(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self):
        cookies = [c.strip().split('=', 1) for c in self.headers.get('Cookie', '').split(';') if '=' in c]
        if self.path.split('?')[0] != '/push/events':
            return self.send_error(404)
        if not any(name == 'token_push' and value for name, value in cookies):
            return self.send_error(401)
        self.send_response(200)
        self.send_header('Content-Type', 'text/event-stream')
        self.send_header('Cache-Control', 'no-cache')
        self.end_headers()
        sent = 0
        try:
            while True:
                with arrived:
                    arrived.wait_for(lambda: len(events) > sent, timeout=5)
                    ready = events[sent:sent + 1]
                if not ready:
                    self.wfile.write(b': keep-alive\n\n')
                else:
                    time.sleep(args.every)
                    self.wfile.write(b'data: ' + ready[0].encode() + b'\n\n')
                    sent += 1
                self.wfile.flush()
        except OSError:
            pass


class File(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.lstrip('/') != os.path.basename(args.file):
            return self.send_error(404)
        with open(args.file, 'rb') as f:
            body = f.read()
        self.send_response(200)
        self.send_header('Content-Type', 'application/vnd.android.package-archive')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if args.file:
    key = args.cert + '.key'
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '2', '-subj', '/CN=localhost',
                    '-addext', 'subjectAltName=DNS:localhost,IP:127.0.0.1', '-keyout', key, '-out', args.cert],
                   check=True, capture_output=True)
    files = ThreadingHTTPServer(('127.0.0.1', args.https_port), File)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, key)
    files.socket = context.wrap_socket(files.socket, server_side=True)
    threading.Thread(target=files.serve_forever, daemon=True).start()
threading.Thread(target=read, daemon=True).start()
print(f'push events on http://127.0.0.1:{args.port}/push/events', flush=True)
ThreadingHTTPServer(('127.0.0.1', args.port), Push).serve_forever()
