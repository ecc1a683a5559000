#!/usr/bin/env python3
"""Stand-in SNMP agent of the stand-in tower device (a radio of the vendor subtree that
SnmpClient.fetchLink reads), for SnmpClient's v1/v2c GET, GETNEXT and GETBULK over UDP.

It runs inside the device's network namespace (stubs/start.sh). The radio readings are this
stand-in device's state; sysUpTime counts from the boot time in --boot-file (the SSH stand-in's
reboot rewrites it), and the interface table and octet counters are read from /proc/net/dev of the
namespace it runs in. A request with another community gets no reply, as on a real agent.
"""
import argparse
import os
import socket
import time

VENDOR = (1, 3, 6, 1, 4, 1, 43356, 2, 1, 2)
INTEGER, OCTETS, OID, NULL, COUNTER64, TIMETICKS = 0x02, 0x04, 0x06, 0x05, 0x46, 0x43
NO_SUCH_OBJECT, END_OF_MIB = 0x80, 0x82
started = time.time()


def oid(dotted):
    return tuple(int(x) for x in dotted.split("."))


def radio():
    """The radio's scalars and its chain, stream and channel tables (dBm and dB in tenths)."""
    m = {
        (1, 3, 6, 1, 2, 1, 1, 1, 0): (OCTETS, "Mimosa B5c SW: 2.8.0 stand-in"),
        (1, 3, 6, 1, 2, 1, 1, 5, 0): (OCTETS, "tower-standin"),
        VENDOR + (1, 1, 0): (OCTETS, "Tower link A"),
        VENDOR + (1, 3, 0): (OCTETS, "2.8.0"),
        VENDOR + (1, 8, 0): (INTEGER, 452),
        VENDOR + (3, 1, 0): (OCTETS, "tower-link"),
        VENDOR + (4, 1, 0): (INTEGER, 2),
        VENDOR + (6, 4, 0): (INTEGER, 23),
        VENDOR + (6, 5, 0): (INTEGER, 220),
        VENDOR + (6, 6, 0): (INTEGER, -548),
        VENDOR + (6, 7, 0): (INTEGER, -550),
        VENDOR + (7, 1, 0): (INTEGER, 8540000),
        VENDOR + (7, 2, 0): (INTEGER, 31275000),
        VENDOR + (7, 3, 0): (INTEGER, 12),
        VENDOR + (7, 4, 0): (INTEGER, 35),
    }
    chains = {1: (200, -541, -910, 301, 5180), 2: (210, -556, -905, 289, 5180)}
    for idx, cols in chains.items():
        for col, v in enumerate(cols, start=2):
            m[VENDOR + (6, 1, 1, col, idx)] = (INTEGER, v)
    for idx, (tx, rx) in {1: (260, 390), 2: (240, 351)}.items():
        m[VENDOR + (6, 2, 1, 2, idx)] = (INTEGER, tx)
        m[VENDOR + (6, 2, 1, 5, idx)] = (INTEGER, rx)
    m[VENDOR + (6, 3, 1, 3, 1)] = (INTEGER, 40)
    m[VENDOR + (6, 3, 1, 5, 1)] = (INTEGER, 5190)
    return m


def mib(boot_file):
    m = radio()
    try:
        boot = float(open(boot_file).read().strip())
    except (OSError, ValueError):
        boot = started
    m[(1, 3, 6, 1, 2, 1, 1, 3, 0)] = (TIMETICKS, max(0, int((time.time() - boot) * 100)))
    with open("/proc/net/dev") as f:
        for i, line in enumerate(f.readlines()[2:], start=1):
            name, data = line.split(":", 1)
            fields = data.split()
            m[(1, 3, 6, 1, 2, 1, 2, 2, 1, 2, i)] = (OCTETS, name.strip())
            m[(1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 6, i)] = (COUNTER64, int(fields[0]))
            m[(1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 10, i)] = (COUNTER64, int(fields[8]))
    return m


# ---- BER ----
def length(n):
    if n < 0x80:
        return bytes([n])
    b = n.to_bytes((n.bit_length() + 7) // 8, "big")
    return bytes([0x80 | len(b)]) + b


def tlv(tag, content):
    return bytes([tag]) + length(len(content)) + content


def enc_int(v, tag=INTEGER, signed=True):
    n = max(1, (v.bit_length() + 8) // 8) if signed else max(1, (v.bit_length() + 7) // 8)
    b = v.to_bytes(n, "big", signed=signed)
    if not signed and b[0] & 0x80:
        b = b"\x00" + b
    return tlv(tag, b)


def enc_oid(o):
    out = bytearray([o[0] * 40 + o[1]])
    for arc in o[2:]:
        chunk = [arc & 0x7F]
        arc >>= 7
        while arc:
            chunk.append(0x80 | (arc & 0x7F))
            arc >>= 7
        out += bytes(reversed(chunk))
    return tlv(OID, bytes(out))


def enc_value(tag, v):
    if tag == OCTETS:
        return tlv(OCTETS, v.encode())
    if tag == INTEGER:
        return enc_int(v)
    if tag in (COUNTER64, TIMETICKS):
        return enc_int(v, tag, signed=False)
    return tlv(tag, b"")


def read(data, pos):
    tag = data[pos]
    n = data[pos + 1]
    pos += 2
    if n & 0x80:
        k = n & 0x7F
        n = int.from_bytes(data[pos:pos + k], "big")
        pos += k
    return tag, data[pos:pos + n], pos + n


def dec_oid(b):
    arcs = [b[0] // 40, b[0] % 40]
    v = 0
    for x in b[1:]:
        v = (v << 7) | (x & 0x7F)
        if not x & 0x80:
            arcs.append(v)
            v = 0
    return tuple(arcs)


def answer(packet, community, boot_file):
    _, msg, _ = read(packet, 0)
    _, ver, p = read(msg, 0)
    _, comm, p = read(msg, p)
    pdu_tag, pdu, _ = read(msg, p)
    if comm.decode(errors="replace") != community:
        return None
    v1 = int.from_bytes(ver, "big") == 0
    _, rid, p = read(pdu, 0)
    _, a, p = read(pdu, p)
    _, b, p = read(pdu, p)
    _, vbl, _ = read(pdu, p)
    names, p = [], 0
    while p < len(vbl):
        _, vb, p = read(vbl, p)
        _, o, _ = read(vb, 0)
        names.append(dec_oid(o))
    m = mib(boot_file)
    keys = sorted(m)
    error = index = 0
    out = []

    def successor(o):
        return next((k for k in keys if k > o), None)

    if pdu_tag == 0xA5 and not v1:
        non_rep, max_rep = int.from_bytes(a, "big"), int.from_bytes(b, "big")
        for i, o in enumerate(names):
            for _ in range(1 if i < non_rep else max(1, max_rep)):
                k = successor(o)
                if k is None:
                    out.append((o, (END_OF_MIB, None)))
                    break
                out.append((k, m[k]))
                o = k
    else:
        for i, o in enumerate(names, start=1):
            k = o if pdu_tag == 0xA0 else successor(o)
            if k is not None and k in m:
                out.append((k, m[k]))
            elif v1:
                error, index = 2, i  # noSuchName
                out = [(n, (NULL, None)) for n in names]
                break
            else:
                out.append((o, (NO_SUCH_OBJECT if pdu_tag == 0xA0 else END_OF_MIB, None)))
    body = b"".join(tlv(0x30, enc_oid(k) + enc_value(*val)) for k, val in out)
    reply = tlv(INTEGER, rid) + enc_int(error) + enc_int(index) + tlv(0x30, body)
    return tlv(0x30, tlv(INTEGER, ver) + tlv(OCTETS, comm) + tlv(0xA2, reply))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--host", default="0.0.0.0")
    ap.add_argument("--port", type=int, default=161)
    ap.add_argument("--community", default="public")
    ap.add_argument("--boot-file", default=os.path.join(os.path.dirname(__file__), "..", "target", "stubs", "device-boot"))
    args = ap.parse_args()
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((args.host, args.port))
    while True:
        data, peer = sock.recvfrom(65535)
        try:
            reply = answer(data, args.community, args.boot_file)
        except (IndexError, ValueError):
            reply = None
        if reply:
            sock.sendto(reply, peer)


if __name__ == "__main__":
    main()
