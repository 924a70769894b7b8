#!/usr/bin/env bash
# Installs, configures and starts the Firebird 3 server the program uses (Debian's firebird3.0-server).
# The program connects as SYSDBA/masterkey through Jaybird 2.2, which speaks only the legacy login,
# so the server takes Legacy_Auth and SYSDBA is made with the Legacy_UserManager. The server runs as
# user firebird under fbguard (no systemd needed). Safe to run again: each step checks first.
# Run as root.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive

CONF=/etc/firebird/3.0/firebird.conf
SECDB=/var/lib/firebird/3.0/system/security3.fdb
PIDFILE=/run/firebird3.0/fbguard.pid

# 1. install
if [ ! -x /usr/sbin/fbguard ] || [ ! -f "$CONF" ]; then
  apt-get update -q >/dev/null
  apt-get install -y -q firebird3.0-server >/dev/null
fi

# 2. legacy login for Jaybird 2.2
set_conf() {
  if grep -qE "^\s*$1\s*=" "$CONF"; then
    sed -i -E "s|^\s*$1\s*=.*|$1 = $2|" "$CONF"
  else
    echo "$1 = $2" >> "$CONF"
  fi
}
set_conf AuthServer "Legacy_Auth, Srp"
set_conf UserManager "Legacy_UserManager, Srp"
set_conf WireCrypt "Enabled"

port_open() {
  (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null
}

# 3. SYSDBA/masterkey in the legacy user manager (embedded access to the security database, done
#    while the server is down so the file isn't held)
if [ ! -f /var/lib/firebird/3.0/system/.legacy-sysdba ]; then
  if port_open; then
    # the server must be down: stop the one this script started (by its pid file) or the service
    if [ -f "$PIDFILE" ]; then
      kill "$(cat "$PIDFILE")" || true
    elif command -v systemctl >/dev/null; then
      systemctl stop firebird3.0 || true
    fi
    for i in $(seq 1 20); do port_open || break; sleep 0.5; done
  fi
  printf "create or alter user SYSDBA password 'masterkey' using plugin Legacy_UserManager;\ncommit;\n" \
    | isql-fb -q -user SYSDBA "$SECDB"
  chown firebird:firebird "$SECDB"
  touch /var/lib/firebird/3.0/system/.legacy-sysdba
fi

# 4. start the server as user firebird
if ! port_open; then
  mkdir -p /run/firebird3.0 && chown firebird:firebird /run/firebird3.0
  su -s /bin/sh firebird -c "/usr/sbin/fbguard -pidfile $PIDFILE -daemon -forever"
fi

# 5. wait until it answers on 3050
for i in $(seq 1 60); do
  if port_open; then
    echo "firebird: listening on 3050"
    exit 0
  fi
  sleep 0.5
done
echo "firebird: server did not open port 3050" >&2
exit 1
