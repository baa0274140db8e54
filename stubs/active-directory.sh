#!/usr/bin/env bash
# Stand-in for Active Directory: UnboundID's in-memory LDAP server, with no schema so that
# Active Directory's attributes are accepted, on localhost:10389, base dc=example,dc=com,
# bind DN cn=admin / secret, loaded from stubs/directory.ldif. Runs until stopped (Ctrl-C).
set -e
cd "$(dirname "$0")/.."
exec mvn -q exec:java -Dexec.classpathScope=test \
	-Dexec.mainClass=com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
	-Dexec.args="--baseDN dc=example,dc=com --port 10389 --additionalBindDN cn=admin --additionalBindPassword secret --ldifFile stubs/directory.ldif"
