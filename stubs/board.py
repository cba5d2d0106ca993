#!/usr/bin/env python3
"""Stand-in for the gimbal controller board: not the real device, only enough of it to let the
program run. It opens a pseudo-terminal, prints the path of its end (the port to type into the
program) as the first line, and answers the program's frames until killed. It answers only while
the port's speed, as the program set it, equals --baud; a pseudo-terminal shows no parity, so any
parity is taken. Frames are '>' id len header-checksum payload payload-checksum, each checksum
the sum of its bytes modulo 256."""
import argparse, math, os, select, struct, sys, termios, time

CMD_BOARD_INFO, CMD_BOARD_INFO_3 = ord('V'), 20
CMD_READ_PARAMS, CMD_READ_PARAMS_3 = ord('R'), 21
CMD_WRITE_PARAMS, CMD_WRITE_PARAMS_3 = ord('W'), 22
CMD_REALTIME_DATA, CMD_REALTIME_DATA_3 = ord('D'), 23
CMD_MOTORS_ON, CMD_MOTORS_OFF, CMD_CONFIRM = ord('M'), ord('m'), ord('C')
CONFIRMED = {ord(c) for c in 'AgGPF'}  # calibrate acc, gyro, ext gain, poles; use defaults
CMD_USE_DEFAULTS = ord('F')

# One char a byte of a profile's params, in their order: b a value, f a flag (0 or 1), p the current
# profile; upper case only in the layout of ids 21/22: X frame axis, Z filler, I the IMU.
PARAMS = ('bbbbfb' * 3 + 'b' + 'bb' + 'b' * 8 * 3 + 'bfbb' + 'bbb' + 'bbb' + 'b' * 6 + 'bb' + 'bbb'
          + 'bbb' + 'bb' + 'XX' + 'bbff' + 'b' * 12 + 'b' * 6 + 'b' + 'bb' + 'b' * 6 + 'f'
          + 'Z' * 25 + 'I' + 'p')
SPEEDS = {getattr(termios, 'B%d' % b): b for b in (9600, 19200, 38400, 57600, 115200)}


def default_params(profile):
    """The full layout's bytes of a profile, each profile with its own non-zero values."""
    values = {'b': lambda i: (profile * 37 + i) % 97 + 1, 'f': lambda i: (profile + i) % 2,
              'p': lambda i: 0, 'X': lambda i: profile + 1, 'Z': lambda i: 0, 'I': lambda i: 1}
    return bytearray(values[c](i) for i, c in enumerate(PARAMS))


def short_layout(full):
    return bytes(v for v, c in zip(full, PARAMS) if c.islower())


def from_short_layout(short, old):
    full, it = bytearray(old), iter(short)
    for i, c in enumerate(PARAMS):
        if c.islower():
            full[i] = next(it)
    return full


def frame(cmd_id, payload):
    header = bytes([cmd_id, len(payload)])
    return b'>' + header + bytes([sum(header) % 256]) + payload + bytes([sum(payload) % 256])


class Board:
    def __init__(self, args):
        self.args = args
        self.params = [default_params(p) for p in range(3)]
        self.motors = False
        self.started = time.time()

    def realtime(self, ext):
        t = time.time() - self.started
        angle = [int(30 * math.sin(t + i) / 0.021972656) for i in range(3)]
        rc_angle = [a // 2 for a in angle]
        data = struct.pack('<6h4h6h', 10, 1, 20, 2, 512, 3, 0, 0, 0, 0, *[1500 + i for i in range(6)])
        data += struct.pack('<3h', *angle) + (struct.pack('<3h', *angle) if ext else b'')
        data += struct.pack('<3h', *rc_angle)
        data += struct.pack('<hHBhB', 800 + int(t) % 10, 0, self.args.error, 1180, self.motors)
        data += (b'\x01' if ext else b'') + bytes([0]) + bytes([100 if self.motors else 0] * 3)
        return data

    def answer(self, cmd_id, payload):
        a = self.args
        if cmd_id == CMD_BOARD_INFO:
            return struct.pack('<BHBH', a.board_ver, a.frw, 0, a.features) + bytes(12)
        if cmd_id == CMD_BOARD_INFO_3:
            return bytes(range(1, 10)) + bytes(range(1, 13))
        if cmd_id in (CMD_READ_PARAMS, CMD_READ_PARAMS_3) and payload and payload[0] < 3:
            full = self.params[payload[0]]
            return payload[:1] + (bytes(full) if cmd_id == CMD_READ_PARAMS_3 else short_layout(full))
        if cmd_id in (CMD_WRITE_PARAMS, CMD_WRITE_PARAMS_3) and payload and payload[0] < 3:
            p = payload[0]
            if cmd_id == CMD_WRITE_PARAMS_3:
                self.params[p] = bytearray(payload[1:])
            else:
                self.params[p] = from_short_layout(payload[1:], self.params[p])
            return CMD_CONFIRM, bytes([cmd_id])
        if cmd_id in (CMD_REALTIME_DATA, CMD_REALTIME_DATA_3):
            return self.realtime(cmd_id == CMD_REALTIME_DATA_3)
        if cmd_id in (CMD_MOTORS_ON, CMD_MOTORS_OFF):
            self.motors = cmd_id == CMD_MOTORS_ON
            return CMD_CONFIRM, bytes([cmd_id])
        if cmd_id in CONFIRMED:
            if cmd_id == CMD_USE_DEFAULTS:
                self.params = [default_params(p) for p in range(3)]
            return CMD_CONFIRM, bytes([cmd_id])
        return None


def frames(buf):
    """Cuts the good frames off the front of buf; returns them and what is left."""
    out = []
    while True:
        start = buf.find(b'>')
        if start < 0:
            return out, bytearray()
        buf = buf[start:]
        if len(buf) < 4:
            return out, buf
        cmd_id, size, header_sum = buf[1], buf[2], buf[3]
        if (cmd_id + size) % 256 != header_sum:
            buf = buf[1:]
            continue
        if len(buf) < size + 5:
            return out, buf
        payload = bytes(buf[4:4 + size])
        if sum(payload) % 256 == buf[4 + size]:
            out.append((cmd_id, payload))
            buf = buf[size + 5:]
        else:
            buf = buf[1:]


def main():
    parser = argparse.ArgumentParser(description=__doc__.split('.')[0])
    parser.add_argument('--baud', type=int, default=115200)
    parser.add_argument('--frw', type=int, default=2301, help='firmware number, e.g. 2301 is 2.30b1')
    parser.add_argument('--board-ver', type=int, default=30)
    parser.add_argument('--features', type=int, default=3)
    parser.add_argument('--error', type=int, default=0, help='error code in the realtime data')
    args = parser.parse_args()

    master, slave = os.openpty()
    print(os.ttyname(slave), flush=True)
    board, buf = Board(args), bytearray()
    while True:
        select.select([master], [], [])
        buf += os.read(master, 4096)
        got, buf = frames(buf)
        # the master's termios are the port's, as the program set them
        if SPEEDS.get(termios.tcgetattr(master)[5]) != args.baud:
            continue
        for cmd_id, payload in got:
            reply = board.answer(cmd_id, payload)
            if isinstance(reply, tuple):
                os.write(master, frame(*reply))
            elif reply is not None:
                os.write(master, frame(cmd_id, reply))


if __name__ == '__main__':
    try:
        main()
    except KeyboardInterrupt:
        sys.exit(0)
