#!/usr/bin/env bash
# Starts every stand-in server in stubs/ in the background on this machine (idempotent); logs go
# to target/stubs/*.log. The tests and the start use them.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/tls.sh
