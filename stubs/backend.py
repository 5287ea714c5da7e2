#!/usr/bin/env python3
"""Stand-in for the SDK's backend, which can't be had here: one small HTTPS server on 127.0.0.1:443.

POST /authenticate always refuses (it stands for the licence server).
POST /sdk checks the CRC-32 of the decoded archive against its checksum, stores the archive and a
record of the upload under DIR/uploads, and answers 200 (400 on a mismatch).
POST /tick records the tick in DIR/ticks.jsonl and answers 200.
Usage: backend.py DIR, where DIR holds the server's cert.pem and key.pem.
"""
import base64
import json
import os
import ssl
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

store = sys.argv[1]


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        try:
            request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        except ValueError:
            return self.answer(400, {'error': 'the body is not JSON'})
        if self.path == '/authenticate':
            return self.answer(401, {'error': 'API key refused'})
        if self.path == '/tick':
            with open(os.path.join(store, 'ticks.jsonl'), 'a') as ticks:
                ticks.write(json.dumps({k: request.get(k) for k in ('api_key', 'journey_uuid')}) + '\n')
            return self.answer(200, {'recorded': True})
        if self.path == '/sdk':
            archive = base64.b64decode(request.get('message', ''))
            checksum = '%08x' % zlib.crc32(archive)
            if checksum != request.get('checksum'):
                return self.answer(400, {'error': 'checksum mismatch', 'checksum': checksum})
            name = os.path.basename(request.get('file_name') or 'upload.tar.gz')
            uploads = os.path.join(store, 'uploads')
            os.makedirs(uploads, exist_ok=True)
            with open(os.path.join(uploads, name), 'wb') as stored:
                stored.write(archive)
            record = {k: request.get(k) for k in ('file_name', 'checksum', 'count', 'journey_uuid', 'device_uuid', 'os')}
            with open(os.path.join(uploads, name + '.json'), 'w') as stored:
                json.dump(record, stored)
            print('stored upload', json.dumps(record), flush=True)
            return self.answer(200, {'stored': name})
        self.answer(404, {'error': 'no such path'})


server = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(store, 'cert.pem'), os.path.join(store, 'key.pem'))
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
