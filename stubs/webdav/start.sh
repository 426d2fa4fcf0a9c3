#!/bin/sh
# Stands in for a cloud WebDAV service (the hosts in am/am/cloud/MyCloud.get_link): Debian's
# apache2 with mod_dav/mod_dav_fs and basic auth, on 127.0.0.1 only.
# Usage: sh stubs/webdav/start.sh PORT [USER PASSWORD]   (defaults: tester secret)
# Needs: apt-get install apache2 (it brings apache2-utils' htpasswd). Writes its config, password
# file and data folder into a new temp dir, then replaces itself by apache2 in the foreground:
# the caller stops it by ending that process (SIGTERM).
set -e
PORT=${1:?port}
DAV_USER=${2:-tester}
DAV_PASS=${3:-secret}
DIR=$(mktemp -d /tmp/webdav.XXXXXX)
MODS=/usr/lib/apache2/modules
# data/dav: the box link (https://dav.box.com/dav) has the path /dav
mkdir -p "$DIR/data/dav" "$DIR/lock"
htpasswd -bc "$DIR/htpasswd" "$DAV_USER" "$DAV_PASS" 2>/dev/null
chmod 755 "$DIR"
chmod 644 "$DIR/htpasswd"
RUNAS=""
if [ "$(id -u)" = 0 ]; then
    RUNAS="User www-data
Group www-data"
    chown -R www-data:www-data "$DIR/data" "$DIR/lock"
fi
cat > "$DIR/httpd.conf" <<CONF
ServerRoot $DIR
ServerName 127.0.0.1
Listen 127.0.0.1:$PORT
PidFile $DIR/httpd.pid
ErrorLog $DIR/error.log
LogLevel warn
$RUNAS
LoadModule mpm_event_module $MODS/mod_mpm_event.so
LoadModule authz_core_module $MODS/mod_authz_core.so
LoadModule authn_core_module $MODS/mod_authn_core.so
LoadModule authn_file_module $MODS/mod_authn_file.so
LoadModule authz_user_module $MODS/mod_authz_user.so
LoadModule auth_basic_module $MODS/mod_auth_basic.so
LoadModule dav_module $MODS/mod_dav.so
LoadModule dav_fs_module $MODS/mod_dav_fs.so
DavLockDB $DIR/lock/DavLock
DocumentRoot $DIR/data
<Directory $DIR/data>
    Dav On
    AllowOverride None
    AuthType Basic
    AuthName "webdav"
    AuthUserFile $DIR/htpasswd
    Require valid-user
</Directory>
CONF
exec apache2 -f "$DIR/httpd.conf" -DFOREGROUND
