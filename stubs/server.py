#!/usr/bin/env python3
"""Stand-in for the two servers the app talks to, which can't be had here.

- The catalog backend (CatalogApi): /api/catalog/facets, /api/catalog/channels and
  /api/stream-proxy?url=, from channels.json, and the streams and logos those channels name:
  HLS playlists (master, variant, a live media playlist with a sliding window, a VOD one, and a
  live one whose segments trickle in far too slowly to play) over the real MPEG-TS segments in
  media/ (2 s each, H.264 and AAC), a 404 stream, a placeholder page, and logos drawn as PNGs.
- TheSportsDB (FixtureStore): eventsnextleague.php, eventsday.php and lookuptv.php under
  /sportsdb/, from events.json, with start times placed relative to the hour it runs in.

It listens on 127.0.0.1 twice: over http, and over https with a certificate made at start (the
app plays a stream straight from its URL only over https). The first line it prints is JSON with
both addresses and the certificate's path; the app is pointed at it by the system properties
dotstudiotv.catalog=<http> and dotstudiotv.sports=<http>/sportsdb/.
"""
import argparse, atexit, datetime, json, math, os, re, shutil, signal, ssl, struct, subprocess, sys, tempfile, threading, time, zlib
import urllib.error, urllib.parse, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA_PLAYLIST = 'application/vnd.apple.mpegurl'
CRICKET = ['4979', '5100', '5529', '4460', '5067', '5490']
FOOTBALL = ['4480', '4328', '4335']


def png(width, height, rgb):
    """A PNG of a filled disc in the colour, on a transparent ground."""
    rows = bytearray()
    radius = min(width, height) * 0.4
    for y in range(height):
        rows.append(0)
        for x in range(width):
            inside = (x + 0.5 - width / 2) ** 2 + (y + 0.5 - height / 2) ** 2 <= radius ** 2
            rows += bytes(rgb + (255,)) if inside else b'\0\0\0\0'

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(rows))) + chunk(b'IEND', b''))


def live_playlist(now):
    """A live media playlist: a 40 s window of 2 s segments that moves with the clock, looping
    over the three segment files with a discontinuity at each wrap."""
    first = int(now // 2) - 17
    lines = ['#EXTM3U', '#EXT-X-VERSION:3', '#EXT-X-TARGETDURATION:2',
             f'#EXT-X-MEDIA-SEQUENCE:{first}', f'#EXT-X-DISCONTINUITY-SEQUENCE:{first // 3}']
    for n in range(first, first + 20):
        if n % 3 == 0 and n != first:
            lines.append('#EXT-X-DISCONTINUITY')
        lines += ['#EXTINF:2.0,', f'seg{n % 3}.ts']
    return '\n'.join(lines) + '\n'


VOD_PLAYLIST = ('#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n'
                '#EXT-X-PLAYLIST-TYPE:VOD\n' + ''.join(f'#EXTINF:2.0,\nseg{n}.ts\n' for n in range(3))
                + '#EXT-X-ENDLIST\n')
MASTER_PLAYLIST = '#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=150000,RESOLUTION=160x90\nmedia.m3u8\n'
# The recording also offers a commentary track and subtitles in two languages.
SUBTITLES = {'en': 'English', 'fr': 'Fran\u00e7ais'}
VOD_MASTER_PLAYLIST = ('#EXTM3U\n'
    '#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="audio",NAME="Main",LANGUAGE="en",DEFAULT=YES,AUTOSELECT=YES\n'
    '#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="audio",NAME="Commentary",LANGUAGE="en",AUTOSELECT=YES,URI="media.m3u8"\n'
    + ''.join(f'#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",NAME="{name}",LANGUAGE="{code}",AUTOSELECT=YES,URI="subs-{code}.m3u8"\n'
              for code, name in SUBTITLES.items())
    + '#EXT-X-STREAM-INF:BANDWIDTH=150000,RESOLUTION=160x90,AUDIO="audio",SUBTITLES="subs"\nmedia.m3u8\n')


def subtitle_playlist(code):
    return ('#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n'
            + ''.join(f'#EXTINF:2.0,\n{code}{n}.vtt\n' for n in range(3)) + '#EXT-X-ENDLIST\n')


def subtitle_segment(code, n):
    return (f'WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:0,LOCAL:00:00:00.000\n\n'
            f'00:00:0{2 * n}.000 --> 00:00:0{2 * n + 2}.000\n{SUBTITLES[code]} {n + 1}\n')
PLACEHOLDER_PAGE = ('<!DOCTYPE html>\n<html><head><title>Channel offline</title></head><body>\n'
                    + '<p>This channel is not available in your region right now.</p>\n' * 12
                    + '</body></html>\n')


class Stub:
    def __init__(self, media, port, https_port):
        self.media = media
        # An entry with "repeat": n stands for n channels, numbered where it says {n}.
        self.channels = []
        for c in json.load(open(os.path.join(HERE, 'channels.json'))):
            count = c.pop('repeat', 0)
            self.channels += [json.loads(json.dumps(c).replace('{n}', str(n))) for n in range(1, count + 1)] or [c]
        self.events = json.load(open(os.path.join(HERE, 'events.json')))
        folder = tempfile.mkdtemp(prefix='dotstudiotv-stub-')
        atexit.register(shutil.rmtree, folder, True)
        self.cert, key = os.path.join(folder, 'cert.pem'), os.path.join(folder, 'key.pem')
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '7',
                        '-subj', '/CN=127.0.0.1', '-addext', 'subjectAltName=IP:127.0.0.1,DNS:localhost',
                        '-keyout', key, '-out', self.cert], check=True, capture_output=True)
        handler = type('Handler', (Handler,), {'stub': self})
        self.http = ThreadingHTTPServer(('127.0.0.1', port), handler)
        self.https = ThreadingHTTPServer(('127.0.0.1', https_port), handler)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(self.cert, key)
        self.https.socket = context.wrap_socket(self.https.socket, server_side=True)
        self.http_base = f'http://127.0.0.1:{self.http.server_port}'
        self.https_base = f'https://127.0.0.1:{self.https.server_port}'
        self.client_context = ssl.create_default_context(cafile=self.cert)

    def expand(self, value):
        """Channel data names this server's addresses as {http} and {https}."""
        if isinstance(value, str):
            return value.replace('{http}', self.http_base).replace('{https}', self.https_base)
        if isinstance(value, list):
            return [self.expand(v) for v in value]
        if isinstance(value, dict):
            return {k: self.expand(v) for k, v in value.items()}
        return value

    def serve(self):
        threading.Thread(target=self.https.serve_forever, daemon=True).start()
        print(json.dumps({'http': self.http_base, 'https': self.https_base, 'cert': self.cert}), flush=True)
        self.http.serve_forever()

    # The catalog

    def facets(self):
        countries, categories = {}, {}
        for c in self.channels:
            if c.get('country'):
                entry = countries.setdefault(c['country'], {'code': c['country'], 'name': c['countryName'],
                                                            'flag': c.get('flag'), 'count': 0})
                entry['count'] += 1
            for id in c['categories']:
                entry = categories.setdefault(id, {'id': id, 'name': id.upper() if id == 'xxx' else id.title(), 'count': 0})
                entry['count'] += 1
        by_count = lambda e: (-e['count'], e['name'])
        return {'countries': sorted(countries.values(), key=by_count),
                'categories': sorted(categories.values(), key=by_count), 'totalChannels': len(self.channels)}

    def page(self, query):
        one = lambda name: query.get(name, [''])[0]
        search, country, category = one('search').lower(), one('country'), one('category')
        page, size = int(one('page') or 1), int(one('pageSize') or 60)
        found = [c for c in self.channels
                 if search in c['name'].lower() and (not country or c.get('country') == country)
                 and (not category or category in c['categories'])]
        return {'channels': self.expand(found[(page - 1) * size:page * size]), 'total': len(found),
                'page': page, 'totalPages': math.ceil(len(found) / size)}

    def relay(self, handler, url):
        """Answers the stream proxy with what the URL answers: playlists with every URI pointing
        through the proxy again, anything else streamed through as it arrives."""
        try:
            answer = urllib.request.urlopen(url, timeout=15, context=self.client_context)
        except urllib.error.HTTPError as error:
            return handler.answer(error.code, 'text/plain', b'')
        except (urllib.error.URLError, OSError, ValueError):
            return handler.answer(502, 'text/plain', b'')
        with answer:
            kind = answer.headers.get('Content-Type', 'application/octet-stream')
            head = answer.read(64)
            if not head.lstrip().startswith(b'#EXTM3U'):
                handler.send_response(answer.status)
                handler.send_header('Content-Type', kind)
                handler.send_header('Content-Length', answer.headers.get('Content-Length', str(len(head))))
                handler.end_headers()
                while head:
                    handler.wfile.write(head)
                    head = answer.read1(16_384)
                return
            through = lambda uri: '/api/stream-proxy?url=' + urllib.parse.quote(urllib.parse.urljoin(answer.url, uri), safe='')
            lines = []
            for line in (head + answer.read()).decode('utf-8').splitlines():
                if line and not line.startswith('#'):
                    line = through(line.strip())
                else:
                    line = re.sub(r'URI="([^"]+)"', lambda m: f'URI="{through(m.group(1))}"', line)
                lines.append(line)
            handler.answer(answer.status, kind, ('\n'.join(lines) + '\n').encode('utf-8'))

    # TheSportsDB

    def fixtures(self):
        """The events with their start times placed from the top of the current hour."""
        hour = datetime.datetime.now(datetime.timezone.utc).replace(minute=0, second=0, microsecond=0)
        result = []
        for e in self.events:
            start = hour + datetime.timedelta(hours=e['startsInHours'])
            event = {k: v for k, v in e.items() if k not in ('startsInHours', 'tv')}
            event.update(strTimestamp=start.strftime('%Y-%m-%dT%H:%M:%S'), dateEvent=start.strftime('%Y-%m-%d'),
                         strTime=start.strftime('%H:%M:%S'))
            result.append((start, event, e.get('tv', [])))
        return result

    def sports(self, endpoint, query):
        one = lambda name: query.get(name, [''])[0]
        now = datetime.datetime.now(datetime.timezone.utc)
        all = self.fixtures()
        if endpoint == 'eventsnextleague.php':
            events = [e for start, e, _ in sorted(all, key=lambda f: f[0]) if e['idLeague'] == one('id') and start > now]
            return {'events': events or None}
        if endpoint == 'eventsday.php':
            events = [e for _, e, _ in all if e['dateEvent'] == one('d')
                      and (not one('s') or e['strSport'] == one('s')) and (not one('l') or e['idLeague'] == one('l'))]
            return {'events': events or None}
        if endpoint == 'lookuptv.php':
            listings = next((tv for _, e, tv in all if e['idEvent'] == one('id')), [])
            return {'tvevent': [dict(l, idEvent=one('id')) for l in listings] or None}
        return None


class Handler(BaseHTTPRequestHandler):
    stub = None
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args):
        pass

    def answer(self, status, kind, body):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def send_json(self, value):
        self.answer(200 if value is not None else 404, 'application/json', json.dumps(value).encode('utf-8'))

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        try:
            self.route()
        except (BrokenPipeError, ConnectionResetError):
            pass  # the client went away mid-answer, as players do when they move on

    def route(self):
        stub, url = self.stub, urllib.parse.urlparse(self.path)
        query, path = urllib.parse.parse_qs(url.query), url.path
        if path == '/api/catalog/facets':
            return self.send_json(stub.facets())
        if path == '/api/catalog/channels':
            return self.send_json(stub.page(query))
        if path == '/api/stream-proxy':
            return stub.relay(self, query.get('url', [''])[0])
        if path.startswith('/sportsdb/'):
            return self.send_json(stub.sports(path.rsplit('/', 1)[1], query))
        match = re.fullmatch(r'/hls/vod/(subs-(en|fr)\.m3u8|(en|fr)([0-2])\.vtt)', path)
        if match:
            name, playlist_code, code, n = match.groups()
            if playlist_code:
                return self.answer(200, MEDIA_PLAYLIST, subtitle_playlist(playlist_code).encode())
            return self.answer(200, 'text/vtt', subtitle_segment(code, int(n)).encode())
        match = re.fullmatch(r'/hls/(live|slow|vod)/(master\.m3u8|media\.m3u8|seg[0-2]\.ts)', path)
        if match:
            kind, name = match.groups()
            if name == 'master.m3u8':
                return self.answer(200, MEDIA_PLAYLIST, (VOD_MASTER_PLAYLIST if kind == 'vod' else MASTER_PLAYLIST).encode())
            if name == 'media.m3u8':
                playlist = VOD_PLAYLIST if kind == 'vod' else live_playlist(time.time())
                return self.answer(200, MEDIA_PLAYLIST, playlist.encode())
            segment = open(os.path.join(stub.media, name), 'rb').read()
            if kind != 'slow':
                return self.answer(200, 'video/mp2t', segment)
            # A congested stream: 1 KB a second, where playing needs about 13 KB a second.
            self.send_response(200)
            self.send_header('Content-Type', 'video/mp2t')
            self.send_header('Content-Length', str(len(segment)))
            self.end_headers()
            for start in range(0, len(segment), 256):
                self.wfile.write(segment[start:start + 256])
                self.wfile.flush()
                time.sleep(0.25)
            return
        if path.startswith('/offline/'):
            return self.answer(200, 'text/html', PLACEHOLDER_PAGE.encode())
        match = re.fullmatch(r'/logos/([0-9a-fA-F]{6})\.png', path)
        if match:
            rgb = tuple(bytes.fromhex(match.group(1)))
            return self.answer(200, 'image/png', png(160, 90, rgb))
        self.answer(404, 'text/plain', b'Not found\n')


if __name__ == '__main__':
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))  # so that atexit cleans up
    parser = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    parser.add_argument('--port', type=int, default=0, help='the http port (0: any free one)')
    parser.add_argument('--https-port', type=int, default=0, help='the https port (0: any free one)')
    parser.add_argument('--media', default=os.path.join(HERE, 'media'),
                        help='the folder holding seg0.ts, seg1.ts and seg2.ts')
    arguments = parser.parse_args()
    Stub(os.path.abspath(arguments.media), arguments.port, arguments.https_port).serve()
