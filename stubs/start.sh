#!/usr/bin/env bash
# Starts every stand-in server in stubs/ in the background on this machine (idempotent); logs go
# to target/stubs/*.log. The tests and the start use them.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/tls.sh
(exec 3<>/dev/tcp/127.0.0.1/8443) 2>/dev/null || nohup python3 stubs/sas_panel.py >target/stubs/sas_panel.log 2>&1 &
(exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null || nohup python3 stubs/cloud.py >target/stubs/cloud.log 2>&1 &
(exec 3<>/dev/tcp/127.0.0.1/8085) 2>/dev/null || nohup python3 stubs/gateway.py >target/stubs/gateway.log 2>&1 &
bash stubs/device.sh
pgrep -f "snmp_agent.py --host 10.231.0.2" >/dev/null || nohup ip netns exec tower python3 stubs/snmp_agent.py --host 10.231.0.2 --boot-file target/stubs/device/boot >target/stubs/snmp.log 2>&1 &
