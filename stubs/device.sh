#!/usr/bin/env bash
# Stand-in tower device (idempotent): netns "tower" with a veth pair (host 10.231.0.1/24, sector 10.231.0.2/24,
# the MikroTik 10.231.0.3 (user admin / admin-pass, whose login shell is stubs/device-bin/routeros),
# and the subscribers' dishes 10.231.0.10 and 10.231.0.11 that its station table lists; switch ports swp1, swp2),
# running Debian's sshd (stubs/sshd_config) for user ubnt / ubnt-pass; stubs/device-bin/ comes first on its PATH.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD; ST=$ROOT/target/stubs/device; mkdir -p "$ST"
ip netns list | grep -qw tower || ip netns add tower
if ! ip link show tw-host >/dev/null 2>&1; then
  ip link add tw-host type veth peer name tw-dev
  # inside, the device side is wifi0: its real counters are the devices' live traffic (/proc/net/dev)
  ip link set tw-dev netns tower; ip netns exec tower ip link set tw-dev name wifi0
  ip addr add 10.231.0.1/24 dev tw-host; ip link set tw-host up
  for a in 2 3 10 11; do ip netns exec tower ip addr add 10.231.0.$a/24 dev wifi0; done
  ip netns exec tower ip link set wifi0 up; ip netns exec tower ip link set lo up
  # Two switch ports for the switch monitor: swp1 with a link, swp2 without (its peer stays down).
  for n in 1 2; do ip netns exec tower ip link add swp$n type veth peer name p$n; ip netns exec tower ip link set swp$n up; done
  ip netns exec tower ip link set p1 up
fi
id ubnt >/dev/null 2>&1 || useradd -m -s /bin/bash ubnt
echo 'ubnt:ubnt-pass' | chpasswd
id admin >/dev/null 2>&1 || useradd -m admin
usermod -s "$ROOT/stubs/device-bin/routeros" admin; echo 'admin:admin-pass' | chpasswd
printf 'export PATH=%s:$PATH TOWER_STATE=%s\n' "$ROOT/stubs/device-bin" "$ST" > /home/ubnt/.bashrc
chmod 777 "$ST"; [ -f "$ST/boot" ] || date +%s > "$ST/boot"; chmod 666 "$ST/boot"
[ -f "$ST/ssh_host_ecdsa_key" ] || ssh-keygen -q -t ecdsa -b 256 -N '' -f "$ST/ssh_host_ecdsa_key"
sed -e "s#__STATE__#$ST#g" -e "s#__BIN__#$ROOT/stubs/device-bin#g" stubs/sshd_config > "$ST/sshd_config"
mkdir -p /run/sshd
if ! { [ -f "$ST/sshd.pid" ] && kill -0 "$(cat "$ST/sshd.pid")" 2>/dev/null; }; then
  ip netns exec tower /usr/sbin/sshd -f "$ST/sshd_config" -E "$ROOT/target/stubs/sshd.log"
fi
